/*
 * Drives the SDK's generate path end to end under Robolectric. HostApp builds a config and starts
 * the entry activity. The test then runs the generator activity from the intent that entry
 * activity launched, and hands results back through HostApp.handBack. The generated string is
 * checked as tag-length-value text with a trailing CRC, parsed back with TlvParser and
 * QrValidator, and its PNG is decoded with ZXing to prove the image carries the same text. Screen
 * text, saving to storage behind a permission and sharing through a chooser are checked on the
 * generator screen itself.
 */
package com.example.qrpaymentsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import app.qr.parse.QrValidator;
import app.qr.parse.TlvParser;
import app.qr.util.QrCodeUtils;

import com.example.qrpaymentsdk.activity.QRGeneratorActivity;
import com.example.qrpaymentsdk.activity.QRInitializationActivity;
import com.example.qrpaymentsdk.configuration.QRPaymentConfig;
import com.example.qrpaymentsdk.response.QRResponse;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

/** Generating a payment QR, saving and sharing its card. */
@RunWith(RobolectricTestRunner.class)
public class GenerateTest {

    /**
     * Runs create, start and resume on the generator with the intent the entry activity launched,
     * so the generator sees exactly the extras the SDK put into it.
     */
    private static QRGeneratorActivity generator(Intent launched) {
        return Robolectric.buildActivity(QRGeneratorActivity.class, launched).setup().get();
    }

    /** Runs the generator the SDK launched, presses Close and returns what the host gets. */
    private static QRResponse generateAndClose(QRPaymentConfig config) {
        QRInitializationActivity init = HostApp.start(config);
        Intent launched = HostApp.launched(init);
        QRGeneratorActivity generator = generator(launched);
        // Close is pressed before the result is read, so the result code and intent taken from the
        // generator are the ones it sets on closing.
        generator.findViewById(R.id.btn_close).performClick();
        return HostApp.handBack(init, launched, shadowOf(generator).getResultCode(), shadowOf(generator).getResultIntent());
    }

    /**
     * Turns a Base64 PNG back into text the way a scanner would. The bytes become a Bitmap, then a
     * row-major array of width times height ARGB ints, then a luminance source. HybridBinarizer
     * thresholds that source and MultiFormatReader tries its known formats. ZXing throws if it
     * finds no code, which fails the test.
     */
    private static String decodePng(String base64) throws Exception {
        byte[] png = Base64.decode(base64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void dynamicQrReachesHostAndScansBack() throws Exception {
        // 250.5 is written as its own text, so the amount field is tag 05 with length 05 in the
        // prefix below; the 3 days only change the expiry value, which is not pinned here.
        QRResponse response = generateAndClose(HostApp.dynamic(250.5, 3));
        assertEquals(QRResponse.Response.SUCCESS_QR_GENERATE, response.getResponse());
        String qr = response.getRawData();
        // Fields are a two-digit tag, a two-digit length, then the value: 00/02/02, 01/02/12,
        // 02/02/00, 04/24/the IBAN, 05/05/250.5. Tag 07 with length 12 follows, but its date
        // varies, so it is left out of the prefix.
        assertTrue(qr, qr.startsWith("0002020102120202000424" + HostApp.IBAN + "0505250.5" + "0712"));
        // The last four characters are the CRC in hex over everything before them, including the
        // tag and length of the CRC field itself.
        assertEquals(QrCodeUtils.crc16Hex(qr.substring(0, qr.length() - 4)), qr.substring(qr.length() - 4));
        // Validating the generated text with the same parser the scan path uses ties generation
        // and scanning to one format.
        QrValidator validator = new QrValidator(TlvParser.parseTlvs(qr));
        assertEquals(QRResponse.Response.SUCCESS_QR_SCAN, validator.validateQr().getResponse());
        assertEquals(250.5, validator.parsedData.amount, 0);
        assertEquals(HostApp.IBAN, validator.parsedData.merchantInfo);

        // Decoding the PNG and rescanning it checks that the image, not only the raw string,
        // carries a QR that passes the READ path.
        String scanned = decodePng(response.getQrBase64Image());
        assertEquals(qr, scanned);
        QRResponse scan = HostApp.scan(scanned);
        assertEquals(QRResponse.Response.SUCCESS_QR_SCAN, scan.getResponse());
        assertEquals(250.5, scan.getParsedQRData().amount, 0);
    }

    @Test
    public void dynamicScreenShowsTitleAmountAndExpiry() throws Exception {
        QRGeneratorActivity generator = generator(HostApp.launched(HostApp.start(HostApp.dynamic(1500, 2))));
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.DAY_OF_MONTH, 2);
        // The title is the account title plus the last four IBAN characters, 6702 here.
        assertEquals("Ali Khan - 6702", ((TextView) generator.findViewById(R.id.txt_account_title)).getText().toString());
        // 1500 is shown with a grouping comma and one decimal place.
        assertEquals("PKR 1,500.0", ((TextView) generator.findViewById(R.id.txt_amount)).getText().toString());
        // The expected expiry is today plus the configured 2 days, formatted dd-MM-yyyy with the
        // default locale and time zone.
        assertEquals("QR will expire on " + new SimpleDateFormat("dd-MM-yyyy").format(expiry.getTime()),
                ((TextView) generator.findViewById(R.id.txt_expiry)).getText().toString());
    }

    @Test
    public void staticQrWithLogoHasNoAmountOrExpiry() throws Exception {
        // A STATIC config needs no amount or expiry days, and the logo resource is drawn onto the
        // image.
        QRPaymentConfig config = HostApp.generate(QRPaymentConfig.QRTypeEnum.STATIC).setLogo(R.drawable.ic_flash_on).build();
        QRGeneratorActivity generator = generator(HostApp.launched(HostApp.start(config)));
        assertEquals(View.GONE, generator.findViewById(R.id.txt_amount).getVisibility());
        assertEquals(View.GONE, generator.findViewById(R.id.txt_expiry).getVisibility());
        // Keys are the numeric tags, so 5 and 7 are the amount and expiry fields that a static QR
        // must not carry.
        Map<Integer, ?> tlvs = TlvParser.parseTlvs(generator.rawQrData);
        assertFalse(tlvs.containsKey(5) || tlvs.containsKey(7));
        // Decoding must still succeed with the logo drawn over the code.
        assertEquals(generator.rawQrData, decodePng(generator.response.getQrBase64Image()));
    }

    @Test
    public void crcOfCheckValueIsKept() {
        // "123456789" is the usual CRC check input; 29B1 pins the exact CRC-16 variant and the
        // four-digit uppercase hex output that every generated and scanned string relies on.
        assertEquals("29B1", QrCodeUtils.crc16Hex("123456789"));
    }

    /**
     * Native graphics mode gives real bitmap drawing and PNG compression, which the saved-file
     * check below depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveAsksForStorageThenWritesCard() throws Exception {
        QRGeneratorActivity generator = generator(HostApp.launched(HostApp.start(HostApp.dynamic(1500, 2))));
        generator.findViewById(R.id.ll_save).performClick();
        // Without storage permission, Save asks for it with request code 11 instead of writing.
        assertEquals(11, shadowOf(generator).getLastRequestedPermission().requestCode);
        // Feeding a denial for code 11 back makes the activity show a toast and write nothing.
        generator.onRequestPermissionsResult(11, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Allow storage permission from settings", ShadowToast.getTextOfLatestToast());

        // Once the permission is granted, the same click writes straight away.
        shadowOf(generator.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        generator.findViewById(R.id.ll_save).performClick();
        assertEquals("Saved to Gallery", ShadowToast.getTextOfLatestToast());
        // Exactly one file in the shared Download folder, named from the account title, shows a
        // single save.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Download").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("Ali Khan - 6702"));
        // The first four bytes of any PNG are 0x89 then P, N, G; ISO-8859-1 maps each byte to the
        // char of the same value, so they compare as text.
        byte[] magic = new byte[4];
        try (FileInputStream in = new FileInputStream(saved[0])) {
            in.read(magic);
        }
        assertEquals("\u0089PNG", new String(magic, "ISO-8859-1"));
    }

    @Test
    public void shareSendsCardThroughFileProvider() throws Exception {
        QRGeneratorActivity generator = generator(HostApp.launched(HostApp.start(HostApp.dynamic(1500, 2))));
        generator.findViewById(R.id.ll_share).performClick();
        // Share first writes the card to images/QR_Image.png in the cache directory.
        assertTrue(new File(generator.getCacheDir(), "images/QR_Image.png").length() > 0);
        // The share goes out as a chooser wrapping an ACTION_SEND intent.
        Intent chooser = shadowOf(generator).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content URI from the package's FileProvider authority, not a file URI, carries the
        // PNG.
        assertEquals("content", stream.getScheme());
        assertEquals("com.example.qrpaymentsdk.fileprovider", stream.getAuthority());
    }
}

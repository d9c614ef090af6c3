/*
 * Checks the READ path: a scanned string is handed to the entry activity as the reader's result
 * and comes back as a QRResponse with a response code, the raw text and the parsed fields. Test
 * strings are built from a fixed header of tag-length-value fields, and withCrc appends the CRC
 * field so that only the rule under test fails. The reader activity is checked for its answer to a
 * refused camera permission, for picking a gallery image and for the torch button. Parcel round
 * trips and the result store cover how responses and configs travel between activities.
 */
package com.example.qrpaymentsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;

import app.qr.model.ParsedQrData;
import app.qr.util.QrCodeUtils;

import com.example.qrpaymentsdk.activity.QRInitializationActivity;
import com.example.qrpaymentsdk.activity.QRReaderActivity;
import com.example.qrpaymentsdk.configuration.QRPaymentConfig;
import com.example.qrpaymentsdk.response.QRResponse;
import com.example.qrpaymentsdk.response.QRResultIPC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Scanning by camera or gallery picture, the torch, and reading the response. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Tags 00, 01, 02 and 04 with their two-digit lengths; 01 carries 12 as in dynamic configs,
     * and 04 carries the 24-character IBAN.
     */
    private static final String HEAD = "0002020102120202000424" + HostApp.IBAN;
    /**
     * Adds amount 1500 as tag 05 length 04 and an expiry two days ahead as tag 07 length 12, then
     * the CRC field.
     */
    private static final String VALID = withCrc(HEAD + "05041500" + "0712" + QrCodeUtils.futureDateString(2));

    /**
     * The CRC is taken over the fields plus "1004", the tag and length of the CRC field itself,
     * and its four hex digits close the string, matching the check in GenerateTest.
     */
    private static String withCrc(String tlvs) {
        return tlvs + "1004" + QrCodeUtils.crc16Hex(tlvs + "1004");
    }

    @Test
    public void validDynamicQrGivesParsedData() throws Exception {
        QRResponse response = HostApp.scan(VALID);
        assertEquals(QRResponse.Response.SUCCESS_QR_SCAN, response.getResponse());
        assertEquals(VALID, response.getRawData());
        ParsedQrData data = response.getParsedQRData();
        assertEquals("02", data.payloadFormat);
        assertEquals("12", data.qrType);
        assertEquals("00", data.scheme);
        assertEquals(HostApp.IBAN, data.merchantInfo);
        assertEquals(1500, data.amount, 0);
        // The expiry value is the 12 characters before the final 8, which are "1004" and the four
        // CRC digits.
        assertEquals(VALID.substring(VALID.length() - 20, VALID.length() - 8), data.expiryDate);
    }

    @Test
    public void scannedTextRulesGiveTheirCodes() throws Exception {
        // Replacing the last CRC digit with a different one always gives a mismatch.
        String wrongCrc = VALID.substring(0, VALID.length() - 1) + (VALID.endsWith("0") ? "1" : "0");
        assertEquals(QRResponse.Response.INVALID_QR, HostApp.scan(wrongCrc).getResponse());
        // Cuts the header after tag 02 and puts 23 plus the IBAN without its first character where
        // tag 04 stood; even with a correct CRC the result is INVALID_QR.
        assertEquals(QRResponse.Response.INVALID_QR, HostApp.scan(withCrc(HEAD.substring(0, 18) + "23" + HostApp.IBAN.substring(1))).getResponse());
        // A two-character string is too short to hold even one tag and length.
        assertEquals(QRResponse.Response.INVALID_QR, HostApp.scan("12").getResponse());
        String expiry = "0712" + QrCodeUtils.futureDateString(2);
        // -100 as the amount (tag 05, length 04) is refused.
        assertEquals(QRResponse.Response.INVALID_QR, HostApp.scan(withCrc(HEAD + "0504-100" + expiry)).getResponse());
        // Infinity is refused as an amount; length 08 matches its eight characters, so only the
        // value breaks the rule.
        assertEquals(QRResponse.Response.INVALID_QR, HostApp.scan(withCrc(HEAD + "0508Infinity" + expiry)).getResponse());
        // A fixed expiry value that the validator treats as passed gives QR_EXPIRE rather than
        // INVALID_QR.
        assertEquals(QRResponse.Response.QR_EXPIRE, HostApp.scan(withCrc(HEAD + "05041500" + "0712" + "010120200000")).getResponse());
        // Changing tag 01 from 12 to 11 and dropping the amount and expiry gives a static QR that
        // scans with no amount.
        QRResponse statik = HostApp.scan(withCrc(HEAD.replace("010212", "010211")));
        assertEquals(QRResponse.Response.SUCCESS_QR_SCAN, statik.getResponse());
        assertNull(statik.getParsedQRData().amount);

        // A cancelled reader returns CANCELLATION both with no data and with an empty intent. Each
        // case needs a fresh entry activity because handBack expects it to finish.
        QRInitializationActivity init = HostApp.start(HostApp.read());
        assertEquals(QRResponse.Response.CANCELLATION, HostApp.handBack(init, HostApp.launched(init), Activity.RESULT_CANCELED, null).getResponse());
        init = HostApp.start(HostApp.read());
        assertEquals(QRResponse.Response.CANCELLATION, HostApp.handBack(init, HostApp.launched(init), Activity.RESULT_CANCELED, new Intent()).getResponse());
    }

    @Test
    public void refusedCameraGivesPermissionRequired() throws Exception {
        QRInitializationActivity init = HostApp.start(HostApp.read());
        Intent launched = HostApp.launched(init);
        // Camera permission is not granted here, so setup makes the reader request it.
        QRReaderActivity reader = Robolectric.buildActivity(QRReaderActivity.class, launched).setup().get();
        // The request code is read back rather than assumed, so the denial is routed to the same
        // request.
        int request = shadowOf(reader).getLastRequestedPermission().requestCode;
        reader.onRequestPermissionsResult(request, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(reader.isFinishing());
        QRResponse response = HostApp.handBack(init, launched, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        assertEquals(QRResponse.Response.CAMERA_PERMISSION_REQUIRED, response.getResponse());
    }

    /**
     * Grants the camera and registers one back-facing camera so setup can open a camera under
     * Robolectric.
     */
    private static QRReaderActivity reader(Intent launched) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        return Robolectric.buildActivity(QRReaderActivity.class, launched).setup().get();
    }

    /**
     * Writes the bitmap as a lossless PNG in the cache directory and returns a file URI to it for
     * the reader to load.
     */
    private static Uri png(Bitmap bitmap) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void galleryPictureIsScannedLikeTheCamera() throws Exception {
        QRInitializationActivity init = HostApp.start(HostApp.read());
        Intent launched = HostApp.launched(init);
        QRReaderActivity reader = reader(launched);
        // The gallery button asks for any image through ACTION_GET_CONTENT for a result.
        reader.findViewById(R.id.rl_gallery).performClick();
        Intent pick = HostApp.launched(reader);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // An all-white 100 by 100 image holds no code, so the reader shows a toast and stays open.
        Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xFFFFFFFF);
        shadowOf(reader).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(png(blank)));
        assertEquals("Unable to load image", ShadowToast.getTextOfLatestToast());

        // The bitmap is scaled 8 times without filtering, so each module stays a block of
        // hard-edged pixels the decoder can find.
        Bitmap qr = QrCodeUtils.renderQrBitmap(VALID);
        shadowOf(reader).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(png(Bitmap.createScaledBitmap(qr, qr.getWidth() * 8, qr.getHeight() * 8, false))));
        assertTrue(reader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        // The picked image yields the same SCAN_RESULT text a camera scan would, so the entry
        // activity handles both alike.
        assertEquals(VALID, shadowOf(reader).getResultIntent().getStringExtra("SCAN_RESULT"));
        QRResponse response = HostApp.handBack(init, launched, Activity.RESULT_OK, shadowOf(reader).getResultIntent());
        assertEquals(QRResponse.Response.SUCCESS_QR_SCAN, response.getResponse());
    }

    @Test
    public void flashTogglesTorchDrawables() throws Exception {
        QRReaderActivity reader = reader(HostApp.launched(HostApp.start(HostApp.read())));
        View flash = reader.findViewById(R.id.rl_flash);
        ImageView icon = reader.findViewById(R.id.img_flash);
        // Each click flips the torch; the icon and the button background switch between the on and
        // off drawables together.
        flash.performClick();
        assertEquals(R.drawable.ic_flash_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_circle_flash_on, shadowOf(flash.getBackground()).getCreatedFromResId());
        flash.performClick();
        assertEquals(R.drawable.ic_flash_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_circle_flash_off, shadowOf(flash.getBackground()).getCreatedFromResId());
    }

    /**
     * The read position must be reset to 0 after writing, or createFromParcel would start reading
     * at the end.
     */
    private static <T> T roundTrip(android.os.Parcelable value, android.os.Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void responseAndConfigSurviveParcels() throws Exception {
        // A scanned response keeps its code, raw text and parsed fields after a Parcel round trip.
        QRResponse response = roundTrip(HostApp.scan(VALID), QRResponse.CREATOR);
        assertEquals(QRResponse.Response.SUCCESS_QR_SCAN, response.getResponse());
        assertEquals(VALID, response.getRawData());
        assertEquals(HostApp.IBAN, response.getParsedQRData().merchantInfo);
        assertEquals(1500, response.getParsedQRData().amount, 0);
        // A response built from a code alone also survives.
        assertEquals(QRResponse.Response.QR_GENERATION_FAILED,
                roundTrip(new QRResponse(QRResponse.Response.QR_GENERATION_FAILED), QRResponse.CREATOR).getResponse());

        // Every config field set by HostApp.dynamic comes back unchanged.
        QRPaymentConfig config = roundTrip(HostApp.dynamic(99.5, 4), QRPaymentConfig.CREATOR);
        assertEquals(QRPaymentConfig.QRTypeEnum.DYNAMIC, config.qrType);
        assertEquals(QRPaymentConfig.SchemeIdentifierEnum.RAAST, config.schemeIdentifier);
        assertEquals(HostApp.IBAN, config.iban);
        assertEquals(99.5, config.amount, 0);
        assertEquals(4, config.expiryDays);
        assertEquals("Ali Khan", config.accountTitle);

        // setQRResponse stores a response and returns the int the host later passes to
        // getQRResponse.
        QRResultIPC ipc = QRResultIPC.getInstance();
        int old = ipc.setQRResponse(new QRResponse());
        QRResponse latest = new QRResponse();
        int code = ipc.setQRResponse(latest);
        assertSame(latest, ipc.getQRResponse(code));
        // An earlier response is not kept once a newer one is stored. Its int gives null, unless
        // it equals the new int, in which case it gives the newer response.
        assertSame(old == code ? latest : null, ipc.getQRResponse(old));
    }
}

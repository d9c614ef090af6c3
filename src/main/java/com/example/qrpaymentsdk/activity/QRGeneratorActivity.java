/*
 * Builds a payment QR string from the QRPaymentConfig in the intent, renders it as a bitmap, and
 * shows it with account, amount and expiry text. The payload is a chain of tag-length-value fields
 * from TagDefinitions. It closes with a CRC field whose value is the CRC16 of everything before
 * it, the same check QRInitializationActivity applies to scanned codes. When the config has a
 * logo, a rounded white badge holding it is painted over the centre of the code. The outcome is
 * held in response and handed back through finishWithResponse when the screen closes: success
 * carries the raw string and a Base64 PNG, failure carries a failure code. Save and share export a
 * capture of the on-screen QR card.
 */
package com.example.qrpaymentsdk.activity;

import app.qr.tags.TagDefinitions;
import app.qr.util.QrCodeUtils;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.example.qrpaymentsdk.R;
import com.example.qrpaymentsdk.configuration.QRPaymentConfig;
import com.example.qrpaymentsdk.response.QRResponse;
import com.google.zxing.WriterException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class QRGeneratorActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Read from the intent extra in onCreate; every payload field and every label on screen comes
     * from it.
     */
    public QRPaymentConfig paymentConfig;
    public ImageView qrImage, backButton;
    public TextView accountTitle, amountText, expiryText;
    public LinearLayout saveLayout, shareLayout, qrCanvasLayout;
    public Button closeButton;
    /**
     * Final rendered code with any logo badge; null after onCreate means generation failed.
     */
    public Bitmap qrBitmap;
    public String rawQrData;
    /**
     * Set in onCreate on both the success and failure paths, so finishWithResponse has a value to
     * return.
     */
    public QRResponse response;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrgenerator);
        paymentConfig = getIntent().getParcelableExtra(QRInitializationActivity.QR_PAYMENT_CONFIG);
        qrImage = findViewById(R.id.img_qr);
        accountTitle = findViewById(R.id.txt_account_title);
        amountText = findViewById(R.id.txt_amount);
        expiryText = findViewById(R.id.txt_expiry);
        saveLayout = findViewById(R.id.ll_save);
        shareLayout = findViewById(R.id.ll_share);
        qrCanvasLayout = findViewById(R.id.ll_qr_canvas);
        closeButton = findViewById(R.id.btn_close);
        backButton = findViewById(R.id.btn_back);

        saveLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // Build payload
        String payload = TagDefinitions.payloadFormatTag.tag
                + QrCodeUtils.padTwoDigits(TagDefinitions.payloadFormatTag.length)
                + this.paymentConfig.payloadFormatIndicator;

        // Each field is the tag, then its length passed through padTwoDigits, then the value,
        // appended in a fixed order.
        payload += TagDefinitions.qrTypeTag.tag
                + QrCodeUtils.padTwoDigits(TagDefinitions.qrTypeTag.length)
                + this.paymentConfig.qrType;


        payload += TagDefinitions.schemeTag.tag
                + QrCodeUtils.padTwoDigits(TagDefinitions.schemeTag.length)
                + this.paymentConfig.schemeIdentifier;

        // The merchant field carries subTagId where the other fields carry a length, followed by
        // the IBAN.
        payload += TagDefinitions.merchantTag.tag
                + TagDefinitions.merchantTag.subTagId
                + this.paymentConfig.iban;

        // Only dynamic codes carry an amount and an expiry; a static code goes straight from the
        // merchant field to the CRC field.
        if (this.paymentConfig.qrType == QRPaymentConfig.QRTypeEnum.DYNAMIC) {
            DecimalFormat df = QrCodeUtils.decimalFormatFor(this.paymentConfig.amount);
            String amount = df.format(this.paymentConfig.amount);
            // The length is taken from the formatted text, so a seven-character amount string
            // gives a length argument of 7.
            payload += TagDefinitions.amountTag.tag
                    + QrCodeUtils.padTwoDigits(amount.length())
                    + amount;

            // The expiry value is valuePrefix followed by the date string futureDateString returns
            // for expiryDays ahead.
            payload += TagDefinitions.expiryTag.tag
                    + TagDefinitions.expiryTag.valuePrefix
                    + QrCodeUtils.futureDateString(this.paymentConfig.expiryDays);
        }

        // The CRC tag and length go in before the checksum is computed, so the CRC covers its own
        // header. The reader strips only the trailing crcTag.length characters before recomputing.
        payload += TagDefinitions.crcTag.tag
                + QrCodeUtils.padTwoDigits(TagDefinitions.crcTag.length);

        // CRC
        String checksum = QrCodeUtils.crc16Hex(payload);

        String qrString = payload + checksum;
        Bitmap bitmap = null;
        boolean hasLogo = paymentConfig.logo != 0;
        // Each source pixel is blown up into a moduleSize square. A logo halves this, and the
        // overlay code below may enlarge the bitmap again.
        int moduleSize = hasLogo ? 10 : 20;

        try {
            Bitmap initialBitmap = QrCodeUtils.renderQrBitmap(qrString);
            int scaledWidth = initialBitmap.getWidth() * moduleSize;
            int scaledHeight = initialBitmap.getHeight() * moduleSize;
            // Filtering is off, so scaling copies pixels and module edges stay sharp; a 29-pixel
            // source becomes 290 pixels with a logo and 580 without.
            bitmap = Bitmap.createScaledBitmap(initialBitmap, scaledWidth, scaledHeight, false);
        } catch (WriterException e) {
            // On an encoding failure bitmap stays null, the overlay is skipped and the failure
            // response is returned below.
            Log.e("CuteR", "encodeAsBitmap: " + e);
        }

        // Overlay the logo on a rounded white badge in the centre of the QR
        if(bitmap != null && hasLogo) {
            int qrSize = bitmap.getWidth();
            Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), this.paymentConfig.logo);
            try {
                // The available area is the width minus an 80-pixel margin, 40 on each side, and
                // the badge is centred within it.
                int availPixel = qrSize - 80;

                // Example: a logo 100 pixels wide gives convPixel 400, which is under the 1080
                // cap.
                int convPixel = (int)(logoBitmap.getWidth() * 507.1f/126.7f);
                int pixel = Math.min(convPixel, 1080);
                int scaleFactor = moduleSize;
                // Example with a 290-pixel code: availPixel is 210, so pixel 400 exceeds it.
                // scaleFactor becomes 10*400/210 = 19 and the code is enlarged to 290*400/210 =
                // 552 pixels. When pixel fits, the logo width is ignored and pixel becomes
                // availPixel.
                if(pixel > availPixel) {
                    scaleFactor = moduleSize * pixel / availPixel;
                    int scaledWidth = bitmap.getWidth() * pixel / availPixel;
                    int scaledHeight = bitmap.getHeight() * pixel / availPixel;
                    bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
                }else {
                    pixel = availPixel;
                }

                Bitmap whiteLogo;
                // The white badge and the logo inside it are sized from pixel by fixed ratios; for
                // pixel 400 the badge is 110, the logo 99, and padding is 5.
                whiteLogo = Bitmap.createBitmap((int)(pixel * 140.7f/507.1f), (int)(pixel * 140.7f/507.1f), Bitmap.Config.ARGB_8888);

                int whiteLogoSize = (int)(pixel * 140.7f/507.1f);
                int logoSize = (int)(pixel * 126.7f/507.1f);

                int padding = (whiteLogoSize - logoSize) / 2;
                Canvas canvas = new Canvas(whiteLogo);
                canvas.drawColor(Color.WHITE);
                logoBitmap = Bitmap.createScaledBitmap(logoBitmap, logoSize, logoSize, false);
                // The logo's corners are rounded against white so they blend into the badge. The
                // badge is then rounded against transparency so the QR modules show around its
                // corners.
                logoBitmap = QrCodeUtils.roundBitmapCorners(logoBitmap, padding, Color.WHITE);
                canvas.drawBitmap(logoBitmap, padding, padding, null);
                canvas.save();

                whiteLogo = QrCodeUtils.roundBitmapCorners(whiteLogo, padding, Color.TRANSPARENT);

                Canvas qrCanvas = new Canvas(bitmap);

                int whiteOffset = pixel - whiteLogoSize;
                // The badge goes at the margin, 4*scaleFactor, plus half the leftover. In the
                // 552-pixel example that is 76 + 145 = 221, so the 110-pixel badge centres on 276,
                // the middle of the code.
                qrCanvas.drawBitmap(whiteLogo, 4*scaleFactor + whiteOffset/2, 4*scaleFactor + whiteOffset/2, null);
            } catch (Exception e) {
                bitmap = null;
            }
        }
        qrBitmap = bitmap;
        if (qrBitmap != null) {
            // Kept only on success, where it becomes the response's raw data.
            rawQrData = qrString;
            qrImage.setImageBitmap(qrBitmap);

            // Shows the account title followed by the last four characters of the IBAN.
            accountTitle.setText(this.paymentConfig.accountTitle + " - " + this.paymentConfig.iban.substring(this.paymentConfig.iban.length()- 4));
            if(this.paymentConfig.qrType == QRPaymentConfig.QRTypeEnum.STATIC) {
                amountText.setVisibility(View.GONE);
                expiryText.setVisibility(View.GONE);
            } else {
                amountText.setVisibility(View.VISIBLE);
                expiryText.setVisibility(View.VISIBLE);

                DecimalFormat amountFormat = new DecimalFormat("#,###.0");
                amountText.setText("PKR " + amountFormat.format(this.paymentConfig.amount));
                // The date is fetched again and reparsed from its ddMMyyyyHHmm form into
                // dd-MM-yyyy for display; a parse failure leaves the date in the message empty.
                String expiryDate = QrCodeUtils.futureDateString(this.paymentConfig.expiryDays);
                SimpleDateFormat inputFormat = new SimpleDateFormat("ddMMyyyyHHmm", Locale.getDefault());
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                String formattedDate;
                try {
                    formattedDate = outputFormat.format(inputFormat.parse(expiryDate));
                } catch (ParseException e) {
                    e.printStackTrace();
                    formattedDate = "";
                }
                expiryText.setText("QR will expire on " + formattedDate);
            }
            // The success response is only held here; it is returned when the close button, back
            // button or system back calls finishWithResponse. The Base64 image is the bare
            // qrBitmap, not the card capture.
            response = new QRResponse();
            response.setResponse(QRResponse.Response.SUCCESS_QR_GENERATE);
            response.setRawData(rawQrData);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            String base64Image = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            response.setQrBase64Image(base64Image);
        } else {
            // With no bitmap the screen finishes at once, before anything is shown.
            response = new QRResponse(QRResponse.Response.QR_GENERATION_FAILED);
            finishWithResponse();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.ll_save) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    String[] permissionsStorage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                    // Request code 11 is the one onRequestPermissionsResult checks.
                    ActivityCompat.requestPermissions(this, permissionsStorage, 11);
                } else {
                    // The file name is the displayed account title plus the current millis, so
                    // repeated saves do not overwrite each other.
                    String imgName = accountTitle.getText().toString();
                    Bitmap qrBitmapImg = captureQrBitmap();
                    File file = new File(Environment.getExternalStorageDirectory() + "/Download/");
                    if (!file.exists()) {
                        if (!file.mkdirs()) {
                            showToast("Unable to Save QR");
                        }
                    }
                    //img name with timestamp to get unique name to prevent replacing the img if same name.
                    //current time in millis
                    long currTimeMillis = System.currentTimeMillis();
                    file = new File(file, imgName + currTimeMillis + ".jpg");
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        qrBitmapImg.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();
                        // The written file is also registered with MediaStore so it shows up in
                        // the gallery.
                        MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
                        showToast("Saved to Gallery");
                    } catch (IOException e) {
                        showToast("Unable to Save QR");
                    }
                }
            }
        } else if (viewId == R.id.ll_share) {
            Bitmap qrBitmapImg = captureQrBitmap();
            // The share image lives in the cache folder images under one fixed name, overwritten
            // by each share.
            File imagePath = new File(getCacheDir(), "images");
            Uri uri = null;
            try {
                imagePath.mkdirs();
                File file = new File(imagePath, "QR_Image.png");
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    qrBitmapImg.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.flush();
                }
                // The authority must match a FileProvider declared for this package, or
                // getUriForFile throws and the toast shows the message.
                uri = FileProvider.getUriForFile(this, "com.example.qrpaymentsdk.fileprovider", file);
            } catch (Exception e) {
                Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_LONG).show();
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/png");
            Intent shareIntent = Intent.createChooser(intent, "Share Via");
            // Every app that can handle the chooser gets read and write access to the URI, because
            // the file sits in private cache storage.
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivity(shareIntent);
        } else if (viewId == R.id.btn_close || viewId == R.id.btn_back) {
            finishWithResponse();
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super, which may finish the activity at once.
        finishWithResponse();
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request gives an empty result array.
        if (requestCode == 11 && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            showToast("Allow storage permission from settings");
        }
    }

    /**
     * Reuses the launching intent as the result data and the response's own code as the result
     * code.
     */
    public final void finishWithResponse() {
        Intent resultIntent = getIntent();
        resultIntent.putExtra(QRInitializationActivity.QR_GENERATED_RESPONSE, response);
        setResult(response.getResponse().getResponseCode(), resultIntent);
        finish();
    }

    /**
     * Renders the QR card layout, background included, into a new bitmap at its current size. The
     * layout must already be laid out, because a zero width or height makes createBitmap throw.
     */
    public final Bitmap captureQrBitmap() {
        Bitmap screenshotBitmap = Bitmap.createBitmap(
                qrCanvasLayout.getWidth(),
                qrCanvasLayout.getHeight(),
                Bitmap.Config.ARGB_8888
        );

        Canvas screenshotCanvas = new Canvas(screenshotBitmap);
        Drawable backgroundDrawable = qrCanvasLayout.getBackground();

        // With no background drawable, the capture is filled white instead of staying transparent.
        if (backgroundDrawable != null) {
            backgroundDrawable.draw(screenshotCanvas);
        } else {
            screenshotCanvas.drawColor(Color.WHITE);
        }
        qrCanvasLayout.draw(screenshotCanvas);
        return screenshotBitmap;
    }

    public final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}

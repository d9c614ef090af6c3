/*
 * Entry screen that reads a QRPaymentConfig from its intent. In generate mode it opens
 * QRGeneratorActivity; otherwise it opens the ZXing scanner with QRReaderActivity as its capture
 * screen. A scanned string must pass a CRC16 check, then is parsed into TLVs and validated by
 * QrValidator, while a generated code comes back as a QRResponse extra. Either way the outcome
 * goes through QRResultIPC, is attached under QR_PAYMENT_RESPONSE, and is returned with the
 * response's code as the result code.
 */
package com.example.qrpaymentsdk.activity;

import app.qr.parse.QrValidator;
import app.qr.parse.TlvParser;
import app.qr.tags.TagDefinitions;
import app.qr.util.QrCodeUtils;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.example.qrpaymentsdk.R;
import com.example.qrpaymentsdk.configuration.QRPaymentConfig;
import com.example.qrpaymentsdk.response.QRResponse;
import com.example.qrpaymentsdk.response.QRResultIPC;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.Map;

public class QRInitializationActivity extends AppCompatActivity {
    /**
     * Intent extra keys: the config passed in, the generator's response sent back, and the final
     * response handed out to the caller.
     */
    public static final String QR_PAYMENT_CONFIG = "qr_payment_config";
    public static final String QR_PAYMENT_RESPONSE = "qr_payment_response";
    public static final String QR_GENERATED_RESPONSE = "qr_generated_response";
    public QRPaymentConfig paymentConfig;

    /**
     * Launchers are registered as field initialisers, before the activity starts, as the Activity
     * Result API requires.
     */
    public final ActivityResultLauncher<ScanOptions> scanLauncher = registerForActivityResult(new ScanContract(), result -> {
        handleScanResult(result);
    });
    public ActivityResultLauncher<Intent> generateLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A child result without data is reported as a cancellation.
                if (result.getData() != null) {
                    QRResponse response = result.getData().getParcelableExtra(QR_GENERATED_RESPONSE);
                    finishWithResponse(response);
                } else {
                    returnResponseCode(QRResponse.Response.CANCELLATION);
                }
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // Always call super first
        setContentView(R.layout.activity_qr_initialization);
        paymentConfig = this.getIntent().getParcelableExtra(QR_PAYMENT_CONFIG);
        if (this.paymentConfig != null) {
            // After a recreation the child screen is still open, and its result reaches the
            // restored launchers.
            if (savedInstanceState != null) {
                return;
            }
            if (this.paymentConfig.mode == QRPaymentConfig.QRMode.GENERATE) {
                Intent generateActivityIntent = new Intent(this, QRGeneratorActivity.class);
                generateActivityIntent.putExtra(QR_PAYMENT_CONFIG, this.paymentConfig);
                generateLauncher.launch(generateActivityIntent);
            } else {
                ScanOptions options = new ScanOptions();
                options.setOrientationLocked(true);
                options.setBeepEnabled(false);
                options.setCaptureActivity(QRReaderActivity.class);
                scanLauncher.launch(options);
            }
        } else {
            // A missing config fails the launch with an exception instead of returning a response.
            throw new IllegalArgumentException("QRPaymentConfig cannot be null");
        }
    }

    private void handleScanResult(ScanIntentResult result) {
        // A null scan is a cancellation unless its intent carries the missing-permission flag.
        if (result.getContents() == null) {
            Intent intent = result.getOriginalIntent();
            if (intent != null && intent.hasExtra("MISSING_CAMERA_PERMISSION")) {
                returnResponseCode(QRResponse.Response.CAMERA_PERMISSION_REQUIRED);
            } else {
                returnResponseCode(QRResponse.Response.CANCELLATION);
            }
        } else {
            String qrString = result.getContents();
            // The last crcTag.length characters are taken as the CRC; a shorter string is invalid.
            if (qrString.length() < TagDefinitions.crcTag.length) {
                returnResponseCode(QRResponse.Response.INVALID_QR);
                return;
            }
            // Example: if crcTag.length is 4, a string ending in ABCD gives ABCD as the incoming
            // CRC. The CRC16 of everything before those four characters must equal it.
            String incomingCRC = qrString.substring(qrString.length() - TagDefinitions.crcTag.length);
            String calculatedCRC = QrCodeUtils.crc16Hex(qrString.substring(0, qrString.length() - TagDefinitions.crcTag.length));

            if (incomingCRC.equals(calculatedCRC)) {
                try {
                    // Parse or validation exceptions are reported as INVALID_QR.
                    Map tlvs = TlvParser.parseTlvs(qrString);
                    QrValidator qrValidator = new QrValidator(tlvs);
                    TlvParser.printTlvs(tlvs);

                    QRResponse rsp = qrValidator.validateQr();
                    rsp.setRawData(qrString);
                    rsp.getResponse().getResponseMessage();
                    finishWithResponse(rsp);
                } catch (Exception e) {
                    returnResponseCode(QRResponse.Response.INVALID_QR);
                }
            } else {
                returnResponseCode(QRResponse.Response.INVALID_QR);
            }
        }
    }


    public void returnResponseCode(QRResponse.Response responseCode) {
        // Posted to the UI thread so the finish happens there, whichever thread delivered the
        // result.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QRResponse rsp = new QRResponse(responseCode);
                finishWithResponse(rsp);
            }
        });
    }

    public void finishWithResponse(QRResponse rsp) {
        Intent intent = getIntent();
        // The extra holds whatever setQRResponse returns, not necessarily rsp itself.
        intent.putExtra(QR_PAYMENT_RESPONSE, QRResultIPC.getInstance().setQRResponse(rsp));
        setResult(rsp.getResponse().getResponseCode(), intent);
        finish();
    }
}

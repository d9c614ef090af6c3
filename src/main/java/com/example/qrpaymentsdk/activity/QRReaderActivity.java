/*
 * Custom capture screen for the journeyapps scanner. A CaptureManager drives the live camera
 * decode and returns the scanned text to the ScanContract caller. This class adds a torch toggle,
 * a back button and decoding a QR from a picked gallery image. Lifecycle, state-saving and
 * permission callbacks are forwarded to the CaptureManager, which needs them to run and release
 * the camera. A gallery decode returns its text under SCAN_RESULT with RESULT_OK, the same shape
 * as the camera path, so QRInitializationActivity treats both alike.
 */
package com.example.qrpaymentsdk.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.example.qrpaymentsdk.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.InputStream;

public class QRReaderActivity extends AppCompatActivity implements DecoratedBarcodeView.TorchListener, View.OnClickListener {
    /**
     * Tracks the state the flash button last requested; the icon changes only from the torch
     * callbacks.
     */
    public boolean torchOn = false;
    public CaptureManager captureManager;
    public DecoratedBarcodeView barcodeView;
    public View borderView;
    public RelativeLayout flashToggle, galleryButton;
    public ImageView flashIcon;
    public ImageView backButton;

    public ActivityResultLauncher<Intent> galleryLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                handleGalleryResult(result);
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrreader);

        Window window = getWindow();
        // Together with the fullscreen layout flag, lets the content extend under a transparent
        // status bar.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        window.setStatusBarColor(Color.TRANSPARENT);
        borderView = findViewById(R.id.view_qr_scanner_border);
        barcodeView = findViewById(R.id.zxing_barcode_scanner);
        flashToggle = findViewById(R.id.rl_flash);
        galleryButton = findViewById(R.id.rl_gallery);
        flashIcon = findViewById(R.id.img_flash);
        backButton = findViewById(R.id.btn_back);

        // Listeners for UI interaction
        flashToggle.setOnClickListener(this);
        galleryButton.setOnClickListener(this);

        backButton.setOnClickListener(this);
        // Set listener for torch state changes
        barcodeView.setTorchListener(this);

        // Initialize CaptureManager
        captureManager = new CaptureManager(this, barcodeView);
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        // With the dialog off, a refused camera permission ends the scan with the
        // MISSING_CAMERA_PERMISSION extra. QRInitializationActivity turns that extra into
        // CAMERA_PERMISSION_REQUIRED.
        captureManager.setShowMissingCameraPermissionDialog(false);
        // Starts a single decode; the first code found finishes the activity with its result.
        captureManager.decode();

        // Set border drawable
        Drawable borderDrawable = ContextCompat.getDrawable(this, R.drawable.ic_qr_scanner_border);
        if (borderDrawable != null) {
            Drawable wrapped = DrawableCompat.wrap(borderDrawable);
            DrawableCompat.setTint(wrapped, Color.WHITE);
            borderView.setBackground(wrapped);
        }
    }

    @Override
    public void onTorchOff() {
        // Update UI when torch is off
        Drawable flashOffDrawable = ContextCompat.getDrawable(this, R.drawable.ic_flash_off);
        if (flashOffDrawable != null) {
            // Each torch callback swaps both the icon tint and the circle background: white on the
            // off state, black on the on state.
            flashOffDrawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        }
        flashIcon.setImageDrawable(flashOffDrawable);
        flashToggle.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_circle_flash_off));
    }

    @Override
    public void onTorchOn() {
        // Update UI when torch is on
        Drawable flashOnDrawable = ContextCompat.getDrawable(this, R.drawable.ic_flash_on);
        if (flashOnDrawable != null) {
            flashOnDrawable.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_ATOP);
        }
        flashIcon.setImageDrawable(flashOnDrawable);
        flashToggle.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_circle_flash_on));
    }

    @Override
    public void onResume() {
        super.onResume();
        // CaptureManager must mirror these lifecycle calls to start, pause and release the camera
        // preview.
        captureManager.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets initializeFromIntent restore the scanner state after recreation.
        captureManager.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The camera permission result goes to CaptureManager, which made the request.
        captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.rl_flash) {
            // Toggle flash
            torchOn = !torchOn;
            if (torchOn) {
                barcodeView.setTorchOn();
            } else {
                barcodeView.setTorchOff();
            }
        } else if (viewId == R.id.rl_gallery) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            galleryLauncher.launch(intent);
        } else if (viewId == R.id.btn_back) {
            // Finishing without a result gives the scan caller no contents, which
            // QRInitializationActivity reports as a cancellation.
            finish();
        }
    }

    private void handleGalleryResult(ActivityResult result) {
        // A cancelled picker returns no data and leaves the scanner running.
        if (result.getData() != null) {
            Intent data = result.getData();
            InputStream inputStream;
            try {
                // A null bitmap from an undecodable file throws below and is caught.
                inputStream = getContentResolver().openInputStream(data.getData());
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                // Example: a 1000 by 800 image fills an 800,000-entry ARGB array, which
                // RGBLuminanceSource turns into luminance for ZXing.
                int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                LuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
                // HybridBinarizer thresholds the luminance into black and white. MultiFormatReader
                // tries its supported formats and throws when no code is found.
                BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
                Reader reader = new MultiFormatReader();
                Result resultQR = reader.decode(binaryBitmap);

                Intent intent = new Intent();
                // SCAN_RESULT is the extra ScanContract reads as the scan contents.
                intent.putExtra("SCAN_RESULT", resultQR.getText());
                setResult(RESULT_OK, intent);
                finish();
            } catch (Exception e) {
                // Any failure to open, decode or find a code shows one toast and keeps the scanner
                // open.
                Toast.makeText(this, "Unable to load image", Toast.LENGTH_SHORT).show();
            }
        }
    }
}

/*
 * Plays the host app's side for the tests: builds GENERATE and READ configs, starts
 * QRInitializationActivity with the config as an extra, takes the intent it launched for a result,
 * and later feeds a result back to it. The SDK answers the host with an int under
 * QR_PAYMENT_RESPONSE, and handBack turns that int into a QRResponse through the QRResultIPC
 * singleton. scan chains all of this to return the response a camera read would produce.
 */
package com.example.qrpaymentsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.example.qrpaymentsdk.activity.QRInitializationActivity;
import com.example.qrpaymentsdk.configuration.QRPaymentConfig;
import com.example.qrpaymentsdk.exception.QRException;
import com.example.qrpaymentsdk.response.QRResponse;
import com.example.qrpaymentsdk.response.QRResultIPC;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What a host app does in the tests: builds configs, starts the SDK and reads its answer. */
public final class HostApp {
    /**
     * 24 characters; the builder rejects any other length, as StartTest shows with 23. Its last
     * four characters appear in the generated account title.
     */
    public static final String IBAN = "PK36SCBL0000001123456702";

    /**
     * Sets every field a STATIC config needs; DYNAMIC callers still add an amount and expiry days.
     */
    public static QRPaymentConfig.Builder generate(QRPaymentConfig.QRTypeEnum type) {
        return new QRPaymentConfig.Builder()
                .setQrMode(QRPaymentConfig.QRMode.GENERATE)
                .setPayloadFormatIndicatorEnum(QRPaymentConfig.PayloadFormatIndicator.P2P)
                .setQrTypeEnum(type)
                .setSchemeIdentifierEnum(QRPaymentConfig.SchemeIdentifierEnum.RAAST)
                .setIBAN(IBAN)
                .setAccountTitle("Ali Khan");
    }

    public static QRPaymentConfig dynamic(double amount, int days) throws QRException {
        return generate(QRPaymentConfig.QRTypeEnum.DYNAMIC).setAmount(amount).setExpiryDays(days).build();
    }

    public static QRPaymentConfig read() throws QRException {
        return new QRPaymentConfig.Builder().setQrMode(QRPaymentConfig.QRMode.READ).build();
    }

    /**
     * setup runs create, start and resume, during which the entry activity launches its next
     * screen for a result.
     */
    public static ActivityController<QRInitializationActivity> startController(QRPaymentConfig config) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRInitializationActivity.class)
                .putExtra(QRInitializationActivity.QR_PAYMENT_CONFIG, config);
        return Robolectric.buildActivity(QRInitializationActivity.class, intent).setup();
    }

    public static QRInitializationActivity start(QRPaymentConfig config) {
        return startController(config).get();
    }

    /** The intent the activity launched for a result. */
    public static Intent launched(Activity activity) {
        // Takes the intent off Robolectric's queue of started activities, so a second call sees
        // only later launches.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Hands a result back to the SDK's entry activity and reads the response it hands the host. */
    public static QRResponse handBack(QRInitializationActivity init, Intent launched, int resultCode, Intent data) {
        // The delivered result may be handled through posted work, so the main looper is run until
        // idle before the answer is read.
        shadowOf(init).receiveResult(launched, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = shadowOf(init).getResultIntent();
        // -1 is the fallback when the extra is missing; the response itself lives in the
        // QRResultIPC store, keyed by that int.
        QRResponse response = QRResultIPC.getInstance().getQRResponse(result.getIntExtra(QRInitializationActivity.QR_PAYMENT_RESPONSE, -1));
        // The entry activity must be finishing, and its result code must equal the response's own
        // code, or the host would see two answers that disagree.
        if (!init.isFinishing() || shadowOf(init).getResultCode() != response.getResponse().getResponseCode()) {
            throw new AssertionError("the SDK did not finish with " + response.getResponse());
        }
        return response;
    }

    /** Scans text as the camera would hand it back, through a READ config. */
    public static QRResponse scan(String text) throws QRException {
        QRInitializationActivity init = start(read());
        // SCAN_RESULT is the extra the reader puts decoded text in, so this matches what a real
        // scan returns.
        return handBack(init, launched(init), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }
}

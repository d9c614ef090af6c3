/*
 * Shows the whole host flow for a dynamic payment QR in one test. It builds and validates a
 * config, starts the SDK's entry activity and runs the generator screen that activity launched.
 * That screen's result goes back to the entry activity, and the answer is read through the int
 * code and the QRResultIPC store. It prints the result code, the response code and message, and
 * the raw QR string rather than asserting them.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.example.qrpaymentsdk.activity.QRGeneratorActivity;
import com.example.qrpaymentsdk.activity.QRInitializationActivity;
import com.example.qrpaymentsdk.configuration.QRPaymentConfig;
import com.example.qrpaymentsdk.response.QRResponse;
import com.example.qrpaymentsdk.response.QRResultIPC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A host app generating a payment QR, with Robolectric as Android:
 * mvn -B test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void generatePaymentQr() throws Exception {
        // The host builds a config and starts the SDK.
        QRPaymentConfig config = new QRPaymentConfig.Builder()
                .setQrMode(QRPaymentConfig.QRMode.GENERATE)
                .setPayloadFormatIndicatorEnum(QRPaymentConfig.PayloadFormatIndicator.P2P)
                .setQrTypeEnum(QRPaymentConfig.QRTypeEnum.DYNAMIC)
                .setSchemeIdentifierEnum(QRPaymentConfig.SchemeIdentifierEnum.RAAST)
                .setIBAN("PK36SCBL0000001123456702")
                .setAmount(1500)
                .setExpiryDays(3)
                .setAccountTitle("Ali Khan")
                .build();
        // The config travels as an extra under QR_PAYMENT_CONFIG; without it the entry activity
        // throws.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), QRInitializationActivity.class)
                .putExtra(QRInitializationActivity.QR_PAYMENT_CONFIG, config);
        // setup runs the entry activity to resumed, which launches the generator for a result.
        ActivityController<QRInitializationActivity> sdk = Robolectric.buildActivity(QRInitializationActivity.class, start).setup();

        // Android runs the generator screen the SDK launched; the user presses Close.
        Intent launched = shadowOf(sdk.get()).getNextStartedActivityForResult().intent;
        QRGeneratorActivity generator = Robolectric.buildActivity(QRGeneratorActivity.class, launched).setup().get();
        generator.findViewById(com.example.qrpaymentsdk.R.id.btn_close).performClick();
        // Robolectric does not pass results between activities by itself, so the generator's
        // result is delivered to the entry activity by hand.
        shadowOf(sdk.get()).receiveResult(launched, shadowOf(generator).getResultCode(), shadowOf(generator).getResultIntent());
        // Running the main looper to idle lets the entry activity finish handling that result
        // before its own result is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The host reads the response through the code it was handed.
        int code = shadowOf(sdk.get()).getResultIntent().getIntExtra(QRInitializationActivity.QR_PAYMENT_RESPONSE, -1);
        // The response object is held in the store; the result intent carries only its int code,
        // with -1 if that extra is missing.
        QRResponse response = QRResultIPC.getInstance().getQRResponse(code);
        System.out.println("Result code: " + shadowOf(sdk.get()).getResultCode());
        System.out.println("Response: " + response.getResponse().getResponseCode() + " " + response.getResponse().getResponseMessage());
        System.out.println("QR string: " + response.getRawData());
    }
}

/*
 * Checks how the SDK starts. QRPaymentConfig.Builder rejects a config that breaks one generate
 * rule with a fixed QRException message. The entry activity launches the generator or the reader
 * depending on the mode, passing the config along. Also covers an entry activity recreated while
 * waiting for a result, and starting with no config at all.
 */
package com.example.qrpaymentsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.example.qrpaymentsdk.activity.QRGeneratorActivity;
import com.example.qrpaymentsdk.activity.QRInitializationActivity;
import com.example.qrpaymentsdk.activity.QRReaderActivity;
import com.example.qrpaymentsdk.configuration.QRPaymentConfig;
import com.example.qrpaymentsdk.exception.QRException;
import com.example.qrpaymentsdk.response.QRResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Building a config and starting the SDK with it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * build must throw QRException with exactly this message, so each builder below breaks one
     * rule only.
     */
    private static void assertRejected(QRPaymentConfig.Builder builder, String message) {
        assertEquals(message, assertThrows(QRException.class, builder::build).getMessage());
    }

    @Test
    public void builderChecksEachGenerateRule() throws QRException {
        // READ mode needs no other field.
        assertEquals(QRPaymentConfig.QRMode.READ, HostApp.read().mode);
        assertRejected(new QRPaymentConfig.Builder(), "qrMode is required");
        // A dynamic config with an amount but no expiry days is refused; the next line swaps which
        // of the two is missing.
        assertRejected(HostApp.generate(QRPaymentConfig.QRTypeEnum.DYNAMIC).setAmount(10), "expiryDays is required and cannot be 0 or negative");
        assertRejected(HostApp.generate(QRPaymentConfig.QRTypeEnum.DYNAMIC).setExpiryDays(1), "amount should be greater than 0");
        // 23 characters, one short of the required 24.
        assertRejected(HostApp.generate(QRPaymentConfig.QRTypeEnum.STATIC).setIBAN("PK36SCBL000000112345670"), "IBAN length should be 24");
        assertRejected(HostApp.generate(QRPaymentConfig.QRTypeEnum.STATIC).setAccountTitle(""), "AccountTitle is required");
    }

    @Test
    public void generateConfigOpensGenerator() throws QRException {
        Intent launched = HostApp.launched(HostApp.start(HostApp.dynamic(1500, 2)));
        assertEquals(QRGeneratorActivity.class.getName(), launched.getComponent().getClassName());
        // The generator gets the config as a Parcelable extra under the same key the host used.
        QRPaymentConfig config = launched.getParcelableExtra(QRInitializationActivity.QR_PAYMENT_CONFIG);
        assertEquals(1500, config.amount, 0);
        assertEquals(HostApp.IBAN, config.iban);
    }

    @Test
    public void readConfigOpensReaderThroughScanContract() throws QRException {
        Intent launched = HostApp.launched(HostApp.start(HostApp.read()));
        assertEquals(QRReaderActivity.class.getName(), launched.getComponent().getClassName());
        // The reader is reached with the ZXing scan action, the same intent shape ZXing's scanner
        // uses.
        assertEquals("com.google.zxing.client.android.SCAN", launched.getAction());
    }

    @Test
    public void recreatedSdkLaunchesNothingMoreAndGetsTheResult() throws QRException {
        ActivityController<QRInitializationActivity> controller = HostApp.startController(HostApp.read());
        Intent launched = HostApp.launched(controller.get());
        // After recreate, the new instance must not launch the reader again, and the result of the
        // first launch must still reach it.
        controller.recreate();
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        QRResponse response = HostApp.handBack(controller.get(), launched, Activity.RESULT_CANCELED, null);
        assertEquals(QRResponse.Response.CANCELLATION, response.getResponse());
    }

    @Test
    public void noConfigThrows() {
        // putExtra with a null config leaves no config for the entry activity, which throws during
        // setup.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> HostApp.start(null));
        assertEquals("QRPaymentConfig cannot be null", e.getMessage());
    }
}

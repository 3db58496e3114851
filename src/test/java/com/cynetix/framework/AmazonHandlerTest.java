/*
 * Checks SNS registration through AmazonHandler and MessageReceivingService against a local
 * SnsStandIn server that each test starts afresh and stops afterwards. Tests either call register,
 * which returns the ARN left in saved_endpoint_arn, or drive the service's onNewToken. They then
 * wait with awaitBackground before reading the server's endpoints and subscriptions maps.
 */
package com.cynetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ymaa.acupressuremeridian.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.SnsStandIn;

@RunWith(RobolectricTestRunner.class)
public class AmazonHandlerTest {
    private static final String APPLICATION = "arn:aws:sns:us-east-1:000000000000:app/GCM/acme";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private SnsStandIn sns;

    @Before
    public void startSns() throws Exception {
        sns = new SnsStandIn();
        // commit writes synchronously, so the server's address is stored before any handler in the
        // test reads it.
        prefs.edit().putString("aws_sns_endpoint", sns.url()).commit();
    }

    @After
    public void stopSns() {
        sns.close();
    }

    /** Lets the service's background registration finish. */
    public static void awaitBackground() throws InterruptedException {
        // A countdown queued on AsyncTask.SERIAL_EXECUTOR runs only after every task queued there
        // before it, so the latch opens once earlier background work is done. Idling the main
        // looper then runs whatever that work posted back. The 60-second bound turns a stuck task
        // into a failed assertion instead of a hang.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String register(String token) {
        new AmazonHandler(context, "key", "secret", APPLICATION, new String[] {"arn:aws:sns:us-east-1:000000000000:news"})
                .registerWithSNS(token);
        return prefs.getString("saved_endpoint_arn", null);
    }

    @Test
    public void newTokenRegistersTheDevice() throws Exception {
        Robolectric.buildService(MessageReceivingService.class).create().get().onNewToken("token-1");
        awaitBackground();

        String arn = prefs.getString("saved_endpoint_arn", null);
        assertEquals("token-1", sns.endpoints.get(arn).get("Token"));
        for (String topic : context.getResources().getStringArray(R.array.aws_sns_topic_arn))
            assertEquals(Collections.singleton(arn), sns.subscriptions.get(topic));
    }

    @Test
    public void reusesAndUpdatesTheStoredEndpoint() {
        String arn = register("token-1");
        assertEquals(arn, register("token-1"));
        assertEquals(1, sns.endpoints.size());

        assertEquals(arn, register("token-2"));
        assertEquals("token-2", sns.endpoints.get(arn).get("Token"));

        sns.endpoints.get(arn).put("Enabled", "false");
        register("token-2");
        assertEquals("true", sns.endpoints.get(arn).get("Enabled"));
    }

    @Test
    public void replacesAGoneEndpointAndTakesAnExistingOneFromTheError() {
        String gone = register("token-1");
        // Emptying the server's map makes the saved ARN unknown, so the server answers 404
        // NotFound and register must create a different ARN.
        sns.endpoints.clear();
        String replaced = register("token-1");
        assertNotEquals(gone, replaced);
        assertEquals("token-1", sns.endpoints.get(replaced).get("Token"));

        sns.endpoints.get(replaced).put("Enabled", "false");
        // With no saved ARN the handler must create an endpoint. The server holds token-1 with
        // Enabled false, which differs from the new attributes {Token token-1, Enabled true}, so
        // it answers 400 InvalidParameter naming that ARN. The handler must then reuse that ARN
        // and re-enable it.
        prefs.edit().remove("saved_endpoint_arn").commit();
        assertEquals(replaced, register("token-1"));
        assertEquals(1, sns.endpoints.size());
        assertEquals("true", sns.endpoints.get(replaced).get("Enabled"));
    }

    @Test
    public void logsAFailedRegistration() throws Exception {
        // Closing the server first makes the HTTP call fail, and that failure must appear in the
        // service's log.
        sns.close();
        Robolectric.buildService(MessageReceivingService.class).create().get().onNewToken("token-1");
        awaitBackground();

        assertTrue(ShadowLog.getLogsForTag(MessageReceivingService.TAG).stream()
                .anyMatch(log -> log.msg.contains("Unable to execute HTTP request")));
    }
}

/*
 * Runs the app once end to end. It installs the billing store and a local SNS server, takes
 * MainActivity through its whole lifecycle, then has the push service register a new token and
 * waits for that background work. It passes if no step throws and both waits succeed.
 */
package com.ymaa.acupressuremeridian;

import android.preference.PreferenceManager;

import com.cynetix.framework.AmazonHandlerTest;
import com.cynetix.framework.MessageReceivingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.SnsStandIn;

/** Starts the app against the stand-ins: MainActivity through its lifecycle, then the push service with a new token. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsTheApp() throws Exception {
        // Logs print to standard output during this run, and the finally block resets the stream
        // so later tests don't print.
        ShadowLog.stream = System.out;
        MainActivityTest.store();
        try (SnsStandIn sns = new SnsStandIn()) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("aws_sns_endpoint", sns.url()).commit();
            MainActivityTest.start().pause().stop().destroy();

            Robolectric.buildService(MessageReceivingService.class).create().get().onNewToken("start-token");
            AmazonHandlerTest.awaitBackground();
        } finally {
            ShadowLog.stream = null;
        }
    }
}

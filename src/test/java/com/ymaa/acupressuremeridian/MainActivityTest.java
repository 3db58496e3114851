/*
 * Checks MainActivity's billing against PlayBillingStandIn, a Binder installed as the Play billing
 * service. store sells two products and can mark some as already bought. start runs setup and
 * waits for the "in-app details fetched" log. await and logged let tests wait on MainActivity's
 * log lines or on store state, because replies arrive on other threads as well as on the main
 * looper.
 */
package com.ymaa.acupressuremeridian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

import standin.PlayBillingStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ONE = "acme.lesson.one";
    private static final String TWO = "acme.lesson.two";

    /** Installs the store selling both products, the given ones already bought. */
    static PlayBillingStandIn store(String... held) throws Exception {
        PlayBillingStandIn store = PlayBillingStandIn.install(RuntimeEnvironment.getApplication());
        // Prices are in micros: 990000 / 1e6 = 0.99, shown as "$0.99", and 1990000 becomes
        // "$1.99".
        store.sell(ONE, 990000);
        store.sell(TWO, 1990000);
        for (String productId : held)
            store.hold(productId);
        return store;
    }

    /** Idles the main looper until the condition holds, as the library answers on its own threads too. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 1000 rounds of idling plus a 10 ms sleep, about 10 seconds, and the sleep
        // gives other threads time to reply. The final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** How often MainActivity has logged the line. */
    static long logged(String line) {
        // Counts exact matches only, so a test can require a line a given number of times.
        return ShadowLog.getLogsForTag("MainActivity").stream().filter(log -> log.msg.equals(line)).count();
    }

    static void awaitLog(String line) throws InterruptedException {
        await(() -> logged(line) > 0);
    }

    static ActivityController<MainActivity> start() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        awaitLog("in-app details fetched");
        return controller;
    }

    @Test
    public void fetchesDetailsAndAnswersPricesAndUniqueness() throws Exception {
        store();
        MainActivity activity = start().get();
        assertEquals("$0.99", activity.mInAppBilling.getProductPrice(ONE));
        assertEquals("$1.99", activity.mInAppBilling.getProductPrice(TWO));
        assertNull(activity.mInAppBilling.getProductPrice("acme.unknown"));
        assertTrue(activity.mInAppBilling.isInAppUnique(ONE));
        assertFalse(activity.mInAppBilling.isInAppUnique("acme.unknown"));
    }

    @Test
    public void buyingWithoutPayingIsCanceledAndAnUnknownProductNotReady() throws Exception {
        store();
        MainActivity activity = start().get();
        activity.mInAppBilling.addInappBuyRequest(ONE);
        // The store holds no purchase of ONE, so the buy ends with response 1, user canceled, and
        // is reported with a null product id.
        awaitLog("transaction complete: null Canceled");
        activity.mInAppBilling.addInappBuyRequest("acme.unknown");
        awaitLog("transaction complete: acme.unknown NotReady");
    }

    @Test
    public void buyingIsNotReadyWithoutAStore() throws Exception {
        // No store is installed here, so details never arrive and start() would time out; the buy
        // reports NotReady instead.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.mInAppBilling.addInappBuyRequest(ONE);
        awaitLog("transaction complete: " + ONE + " NotReady");
    }

    @Test
    public void restoresAndAcknowledgesHeldPurchasesOnce() throws Exception {
        PlayBillingStandIn store = store(ONE);
        ActivityController<MainActivity> controller = start();
        // The held purchase counts as acknowledged once the store's map turns true for it.
        await(() -> store.purchases.get(ONE));
        // Resuming reports the held purchase a second time, yet the store must still count a
        // single acknowledgement.
        controller.pause().resume();
        await(() -> logged("transaction complete: " + ONE + " Success") == 2);
        assertEquals(1, store.acknowledgements);

        store.hold(TWO);
        // TWO is already held, so the store answers the buy with response 7, and it must still end
        // as Success.
        controller.get().mInAppBilling.addInappBuyRequest(TWO);
        awaitLog("transaction complete: " + TWO + " Success");
    }

    @Test
    public void disconnectsOnDestroy() throws Exception {
        store();
        ActivityController<MainActivity> controller = start().destroy();
        // Destroy must unbind the one billing connection and leave the billing uninitialized.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertFalse(controller.get().mInAppBilling.isInitialized());
    }
}

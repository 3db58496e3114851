package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Play billing service, which lives in the Play Store app and isn't on these machines:
 * a Binder answering the IInAppBillingService calls that the billing library 4.0.0 sends, installed into
 * Robolectric as the service of package com.android.vending. It answers unpaid: it holds no purchase unless a
 * test's own call adds one, and a buy of a product it doesn't hold ends as a store dialog closed without paying.
 */
public class PlayBillingStandIn extends Binder {
    private final Application app;
    /** Product id to its price in micros of USD: what the store sells. */
    private final Map<String, Long> prices = new HashMap<>();
    /** Product id of each held purchase to whether it is acknowledged. */
    public final Map<String, Boolean> purchases = new HashMap<>();
    public int acknowledgements;

    private PlayBillingStandIn(Application app) {
        this.app = app;
    }

    public static PlayBillingStandIn install(Application app) throws PackageManager.NameNotFoundException {
        PlayBillingStandIn store = new PlayBillingStandIn(app);
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(app).setComponentNameAndServiceForBindService(service, store);
        return store;
    }

    public synchronized void sell(String productId, long priceMicros) {
        prices.put(productId, priceMicros);
    }

    /** A purchase made elsewhere, not yet acknowledged. */
    public synchronized void hold(String productId) {
        purchases.put(productId, false);
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface("com.android.vending.billing.IInAppBillingService");
        data.readInt();
        data.readString();
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        if (code == 1) {
            reply.writeNoException();
            reply.writeInt(0);
            return true;
        } else if (code == 901) {
            data.readString();
            ArrayList<String> details = new ArrayList<>();
            for (String id : readBundle(data).getStringArrayList("ITEM_ID_LIST"))
                if (prices.containsKey(id))
                    details.add(String.format("{\"productId\":\"%s\",\"type\":\"inapp\",\"price\":\"$%.2f\","
                            + "\"price_amount_micros\":%d,\"price_currency_code\":\"USD\",\"title\":\"%1$s\","
                            + "\"description\":\"%1$s\",\"skuDetailsToken\":\"token-%1$s\"}",
                            id, prices.get(id) / 1e6, prices.get(id)));
            answer.putStringArrayList("DETAILS_LIST", details);
        } else if (code == 11) {
            ArrayList<String> ids = new ArrayList<>(purchases.keySet());
            ArrayList<String> json = new ArrayList<>();
            for (String id : ids)
                json.add(String.format("{\"productId\":\"%s\",\"purchaseToken\":\"token-%1$s\",\"purchaseState\":0,"
                        + "\"acknowledged\":%b,\"orderId\":\"order-%1$s\",\"packageName\":\"%s\","
                        + "\"purchaseTime\":0,\"quantity\":1}", id, purchases.get(id), app.getPackageName()));
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ids);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", json);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(ids));
        } else if (code == 902) {
            String id = data.readString().substring("token-".length());
            if (purchases.containsKey(id)) {
                purchases.put(id, true);
                acknowledgements++;
            }
        } else if (code == 8) {
            String id = data.readString();
            if (purchases.containsKey(id)) {
                answer.putInt("RESPONSE_CODE", 7);
            } else {
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
                app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED")
                        .setPackage(app.getPackageName()).putExtra("RESPONSE_CODE", 1));
            }
        } else {
            return false;
        }
        reply.writeNoException();
        reply.writeInt(1);
        answer.writeToParcel(reply, 0);
        return true;
    }

    private static Bundle readBundle(Parcel data) {
        return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
    }
}

/*
 * Wires in-app billing into the app's activity. onCreate gives an InAppBilling bound to this
 * activity every id in the inapp_product_ids array, and calls init only after all of them are
 * added. onResume and onDestroy pass the lifecycle on to it. The two public callbacks each just
 * log one line, and MainActivityTest waits on exactly those lines.
 */
package com.ymaa.acupressuremeridian;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.cynetix.framework.InAppBilling;

public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";

    public enum TransactionState { Success, Failed, Canceled, NotReady }

    InAppBilling mInAppBilling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInAppBilling = new InAppBilling(this);
        for (String productId : getResources().getStringArray(R.array.inapp_product_ids))
            mInAppBilling.addInAppProductId(productId, true);
        mInAppBilling.init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mInAppBilling.onResume();
    }

    @Override
    protected void onDestroy() {
        mInAppBilling.onDestroy();
        super.onDestroy();
    }

    public void onTransactionComplete(String productId, TransactionState state) {
        Log.i(TAG, "transaction complete: " + productId + " " + state);
    }

    public void onInAppDetailsFetched() {
        Log.i(TAG, "in-app details fetched");
    }
}

/*
 * Drives Google Play Billing for one activity: it collects product ids, connects, loads their
 * details, launches purchase flows and reports every outcome back through the activity's
 * onTransactionComplete. Callers add products with addInAppProductId before init, because the
 * details query sends mProductIds once the connection succeeds. When details arrive, mInitialized
 * and mSkuDetails are set, the activity is told, and owned purchases are replayed. Purchases from
 * the flow callback, from onResume and from the already-owned case all pass through
 * handlePurchase, which reports a success and acknowledges it if needed.
 */
package com.cynetix.framework;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.ymaa.acupressuremeridian.MainActivity;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class InAppBilling implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
    private static final String TAG = "InAppBilling";

    private final MainActivity mActivity;
    private BillingClient mBillingClient;
    private BillingClientStateListener mBillingClientStateListener;
    /**
     * Set to true only by a successful details response, and never reset.
     */
    private boolean mInitialized;
    private final List<String> mProductIds;
    /**
     * A repeated id overwrites its flag here but appears twice in mProductIds.
     */
    private final Map<String, Boolean> mProductUniqueness;
    /**
     * Stays null until the first successful details query, so isInitialized rejects every lookup
     * before then.
     */
    private Map<String, SkuDetails> mSkuDetails;

    public InAppBilling(MainActivity activity) {
        mActivity = activity;
        mBillingClient =  null;
        mBillingClientStateListener = null;
        mInitialized = false;
        mProductIds = new LinkedList<>();
        mProductUniqueness = new Hashtable<>();
        mSkuDetails = null;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        switch (responseCode)
        {
        case BillingClient.BillingResponseCode.OK:
            if (purchases == null)
            {
                // An OK response with no purchase list is reported as a failure with a null
                // product id.
                mActivity.onTransactionComplete(null, MainActivity.TransactionState.Failed);
                break;
            }
            for (Purchase purchase : purchases)
            {
                handlePurchase(purchase);
            }
            break;
        case BillingClient.BillingResponseCode.USER_CANCELED:
            mActivity.onTransactionComplete(null, MainActivity.TransactionState.Canceled);
            break;
        case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            // For an already-owned item, owned purchases are re-queried so the activity gets a
            // Success for it. Failed is reported only when that query returns no list.
            if (!fetchPurchases())
                mActivity.onTransactionComplete(null, MainActivity.TransactionState.Failed);
            break;
        default:
            mActivity.onTransactionComplete(null, MainActivity.TransactionState.Failed);
            break;
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
    }

    public void addInAppProductId(String productId, boolean isUnique) {
        mProductIds.add(productId);
        mProductUniqueness.put(productId, isUnique);
    }

    /**
     * Every failure here is reported with the product id. A successful launch reports nothing now,
     * and the outcome arrives later in onPurchasesUpdated.
     */
    public void addInappBuyRequest(String productId) {
        if (!isInitialized()) {
            mActivity.onTransactionComplete(productId, MainActivity.TransactionState.NotReady);
            return;
        }
        SkuDetails skuDetails = mSkuDetails.get(productId);
        if (skuDetails == null) {
            // An id missing from the returned details, for example one Play did not recognise, is
            // reported as NotReady rather than Failed.
            mActivity.onTransactionComplete(productId, MainActivity.TransactionState.NotReady);
            return;
        }

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        BillingResult billingResult = mBillingClient.launchBillingFlow(mActivity, flowParams);
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK)
        {
            mActivity.onTransactionComplete(productId, MainActivity.TransactionState.Failed);
        }
    }

    public String getProductPrice(String productId) {
        if (!isInitialized())
            return null;
        SkuDetails skuDetails = mSkuDetails.get(productId);
        if (skuDetails != null)
            return skuDetails.getPrice();
        return null;
    }

    /**
     * Ids never registered return false instead of unboxing a null.
     */
    public boolean isInAppUnique(String productId) {
        Boolean isUnique = mProductUniqueness.get(productId);
        return (isUnique != null && isUnique);
    }

    public void init() {

        // With pending purchases enabled, a purchase can arrive not yet PURCHASED, and
        // handlePurchase ignores it until a later query shows it purchased.
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases().build();

        mBillingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    fetchProductsInfo();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Reconnect to Google Play right away.
                mBillingClient.startConnection(mBillingClientStateListener);
            }
        };
        mBillingClient.startConnection(mBillingClientStateListener);

    }


    public boolean isInitialized() {
        // All four conditions must hold, so this is false before details load and after onDestroy
        // nulls the client.
        return (mInitialized && mBillingClient != null && mBillingClient.isReady() && mSkuDetails != null);
    }


    public void onResume() {

        // Each resume replays owned purchases through handlePurchase, so owned items are reported
        // as Success again.
        if (isInitialized()) {
            fetchPurchases();
        }

    }

    public void onDestroy() {
        if (mBillingClient != null) {
            // Nulling the client makes isInitialized false, so later buy or price calls report
            // NotReady or null.
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    private void fetchProductsInfo() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(mProductIds).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // On an error or a null list the query is reissued at once.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    mInitialized = true;
                    // A fresh table replaces any earlier one, so details from a previous
                    // connection are dropped rather than merged.
                    mSkuDetails = new Hashtable<>();
                    for (SkuDetails skuDetails : skuDetailsList) {
                        mSkuDetails.put(skuDetails.getSku(), skuDetails);
                    }
                    mActivity.onInAppDetailsFetched();
                    fetchPurchases();
                }
                else
                {
                    // try again
                    fetchProductsInfo();
                }
            }
        });
    }

    private boolean fetchPurchases() {
        // This runs synchronously and returns only in-app purchases, not subscriptions.
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchases = result.getPurchasesList();
        if (purchases == null)
            return false;
        for (Purchase purchase : purchases)
            handlePurchase(purchase);
        return true;
    }

    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
        {
            // Grant entitlement to the user.
            mActivity.onTransactionComplete(purchase.getSkus().get(0), MainActivity.TransactionState.Success);

            // Acknowledge the purchase if it hasn't already been acknowledged.
            acknowledgePurchase(purchase);
        }
    }

    private void acknowledgePurchase(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            // The acknowledge result goes to onAcknowledgePurchaseResponse, which takes no action.
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
        }
    }

}

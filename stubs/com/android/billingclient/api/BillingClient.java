// Stand-in for Play Billing's class of that name (3.x API). By default it answers as a device
// without Play billing: setup and every operation report BILLING_UNAVAILABLE and nothing is ever
// bought. Every operation asks the current Store, which tests may replace with setStore.
// All callbacks run synchronously, on the calling thread, before the method returns.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

public class BillingClient {

    /**
     * Answers the operations of every client. Each method defaults to the no-billing answer, so
     * a test store overrides only what it needs.
     */
    public interface Store {

        default BillingResult connect() {
            return unavailable();
        }

        /** Must call listener.onSkuDetailsResponse once. */
        default void querySkuDetails(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            listener.onSkuDetailsResponse(unavailable(), null);
        }

        /** May call listener (the client's PurchasesUpdatedListener) with purchases. */
        default BillingResult launchBillingFlow(BillingFlowParams params,
                PurchasesUpdatedListener listener) {
            return unavailable();
        }

        default BillingResult acknowledgePurchase(AcknowledgePurchaseParams params) {
            return unavailable();
        }

        default BillingResult consume(ConsumeParams params) {
            return unavailable();
        }
    }

    private static final Store NO_BILLING = new Store() {
    };

    private static volatile Store store = NO_BILLING;

    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /** Sets the store that answers all clients; null restores the no-billing default. */
    public static void setStore(Store newStore) {
        store = newStore == null ? NO_BILLING : newStore;
    }

    private static BillingResult unavailable() {
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE,
                "Play billing is not available on this device");
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** True after the store's connect answered OK, until endConnection(). */
    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        BillingResult result = store.connect();
        ready = result.getResponseCode() == BillingResponseCode.OK;
        listener.onBillingSetupFinished(result);
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        store.querySkuDetails(params, listener);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return store.launchBillingFlow(params, purchasesListener);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(store.acknowledgePurchase(params));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        listener.onConsumeResponse(store.consume(params), params.getPurchaseToken());
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ERROR = 6;

        private BillingResponseCode() {
        }
    }
}

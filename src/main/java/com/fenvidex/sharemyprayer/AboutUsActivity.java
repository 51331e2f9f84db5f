/*
 * Shows an about page in a web view and offers one support button that buys through the Play
 * Billing client. onCreate reads two paid flags from default shared preferences to choose the
 * product type and id. getLocalPrices then connects and queries that product into mSkuList, which
 * enables the button. A tap goes through purchase and initiatePurchase, each of which rebuilds and
 * reconnects the client when it is not ready, and launches the billing flow from mSkuList. Results
 * arrive in onPurchasesUpdated, and handlePurchase acknowledges a bought item, then records a
 * subscription in preferences or consumes a one-time item before closing the screen.
 */
package com.fenvidex.sharemyprayer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Every billing client built here gets this activity as its purchase listener, so purchase results
 * reach onPurchasesUpdated whichever client launched the flow.
 */
public class AboutUsActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Replaced by a newly built and connected client whenever a method finds it not ready;
     * onDestroy ends only the client held at that moment.
     */
    private BillingClient billingClient;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Stays null until a product query returns a non-empty list; until then initiatePurchase
     * launches nothing and shows no message.
     */
    private List<SkuDetails> mSkuList;
    /**
     * Holds the most recently created acknowledge listener from handlePurchase.
     */
    private AcknowledgePurchaseResponseListener listener;

    Button support;
    /**
     * The product ids sent in the last query; handlePurchase only reacts to purchases whose sku is
     * in this list.
     */
    List<String> skuList;
    /**
     * Both type and paymentId are set once in onCreate, then used for the query, the click handler
     * and as a suffix on analytics event names.
     */
    String type;
    String paymentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Failing to get the window only skips full-screen mode; the rest of setup still runs.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager
                    .LayoutParams.FLAG_FULLSCREEN);
        } catch (NullPointerException e) {
        }

        setContentView(R.layout.activity_about_us);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(this);
        // Both flags default to false, so a fresh install is offered the subscription.
        boolean paidSub = sharedPref.getBoolean("PAID_SUB", false);
        boolean paidOne = sharedPref.getBoolean("PAID_ONE", false);

        support = findViewById(R.id.support);

        // A user already marked as paying for either product is offered the one-time in-app
        // product "onetime25"; anyone else is offered the subscription whose id comes from
        // resources. The else-if branch is reached exactly when both flags are false.
        if(paidSub || paidOne) {
            support.setText(R.string.aboutbuttonpaid);
            type = BillingClient.SkuType.INAPP;
            paymentId = "onetime25";
        } else if(!paidSub && !paidOne) {
            support.setText(R.string.aboutbuttonnotpaid);
            type = BillingClient.SkuType.SUBS;
            paymentId = getString(R.string.subscription);
        }

        WebView myWebView = findViewById(R.id.webview);
        myWebView.setWebViewClient(new WebViewClient());
        // A plain WebViewClient keeps link navigation inside this web view instead of handing it
        // to another app.
        myWebView.loadUrl(getString(R.string.aboutusurl));
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same event name is logged whichever product the button currently offers.
                mFirebaseAnalytics.logEvent("TapAboutPayOnetime25", null);
                purchase(paymentId);
            }
        });


        // This client is not connected here: getLocalPrices finds it not ready and replaces it
        // with a client it connects.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // Querying at start is what enables the support button once product details arrive.
        getLocalPrices();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Queries product details at once when the client is connected; otherwise builds a new client,
     * connects it and queries only after setup reports OK. A failed setup changes the button text
     * to not_available and shows a toast. The empty disconnect callback does no retry, so a lost
     * connection only shows up at the next isReady check.
     */
    void getLocalPrices() {
        if (billingClient.isReady()) {

            getSkuPrices();

        } else {
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                        getSkuPrices();

                    } else { //Some other error occured, check responseCode for details
                        support.setText(R.string.not_available);
                        showToast("Sorry In-App payments not available!");
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * Starts a purchase of skuId, first reconnecting the client when it is not ready; a failed
     * setup shows the billing debug message instead.
     */
    public void purchase(final String skuId) {
        if (billingClient.isReady()) {
            mFirebaseAnalytics.logEvent("PurchaseBillingClientisReady" + type, null);
            initiatePurchase(skuId);
        } else {
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                        initiatePurchase(skuId);

                    } else {
                        showToast("Error " + billingResult.getDebugMessage());
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * Finds skuId in mSkuList and launches the billing flow for that entry. The scan keeps the
     * last matching index and falls back to index 0 when nothing matches: with mSkuList [a, b] and
     * skuId b the flow is launched for index 1, with skuId c it is launched for a. The not-ready
     * branch reconnects and repeats the same lookup inside the setup callback.
     */
    private void initiatePurchase(String skuId) {

        if (billingClient.isReady()) {

            mFirebaseAnalytics.logEvent("PurchaseInitiateClient" + type, null);

            if (mSkuList != null && mSkuList.size() > 0) {

                int skuListPosition = 0;
                int i = 0;
                for (SkuDetails skuDetails : mSkuList) {
                    String sku = skuDetails.getSku();
                    if (sku.equals(skuId))
                        skuListPosition = i;
                    ++i;
                }

                // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(mSkuList.get(skuListPosition))
                        .build();
                billingClient.launchBillingFlow(this, flowParams);

            }

        } else {
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        if (mSkuList != null && mSkuList.size() > 0) {

                            int skuListPosition = 0;
                            int i = 0;
                            for (SkuDetails skuDetails : mSkuList) {
                                String sku = skuDetails.getSku();
                                if (sku.equals(skuId))
                                    skuListPosition = i;
                                ++i;
                            }

                            // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(mSkuList.get(skuListPosition))
                                    .build();

                            billingClient.launchBillingFlow(AboutUsActivity.this, flowParams);
                        }
                    } else {
                        showToast("Error " + billingResult.getDebugMessage());
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }

    }

    /**
     * Queries Play for the single product in paymentId with the current type. On OK with a
     * non-empty result the list is stored in mSkuList and the button is enabled and made fully
     * opaque; the loop sets the same state once per entry. OK with no result shows a not-found
     * toast, and any other response marks payments as not available.
     */
    void getSkuPrices() {
        // Gets the list of SKUs and SkuType from the Google Play
        skuList = new ArrayList<>();
        // skuList is rebuilt on every call, so it always holds just the current paymentId.
        skuList.add(paymentId);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(type);

        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                            mFirebaseAnalytics.logEvent("PurchaseBillingResponseOK" + type, null);

                            if(skuDetailsList != null && skuDetailsList.size() > 0) {
                                mSkuList = skuDetailsList;
                                for (SkuDetails details : skuDetailsList) {
                                    support.setEnabled(true);
                                    support.setAlpha(1f);
                                }
                            } else {
                                showToast("Purchase item not found: " + billingResult.getResponseCode() + " : " + skuDetailsList);
                            }
                        } else {
                            mFirebaseAnalytics.logEvent("PurchaseBillingNotAvailable" + type, null);
                            support.setText(R.string.not_available);
                            showToast("Sorry In-App payments not available!");
                        }
                    }
                });
    }

    /**
     * Matches the purchase against each queried id and acts on its state: PURCHASED leads to
     * acknowledgement, PENDING and UNSPECIFIED_STATE only show a toast. The thank-you toast, the
     * preference write and the consume all run inside the acknowledge callback, so they happen
     * only after Play confirms acknowledgement.
     */
    void handlePurchase(final Purchase purchase) {
        for (final String sku : skuList) {
            if (sku.equals(purchase.getSku()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                listener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            mFirebaseAnalytics.logEvent("PurchaseAcknowledged" + type, null);
                            showToast("God Bless you!");
                            // A subscription is remembered by setting PAID_SUB, which makes
                            // onCreate offer the one-time product on later visits.
                            if(type.equals(BillingClient.SkuType.SUBS)) {
                                SharedPreferences sharedPref =
                                        PreferenceManager.getDefaultSharedPreferences(AboutUsActivity.this);
                                boolean paidOne = sharedPref.getBoolean("PAID_SUB", false);
                                sharedPref.edit().putBoolean("PAID_SUB", true).apply();
                                finish();
                            } else {

                                // A one-time in-app purchase is consumed so the same product can
                                // be bought again; finish runs right after the request without
                                // waiting for its result.
                                ConsumeParams consumeParams =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();

                                ConsumeResponseListener listener = new ConsumeResponseListener() {
                                    @Override
                                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                                        }
                                    }
                                };

                                billingClient.consumeAsync(consumeParams, listener);

                                finish();
                            }
                        }
                    }
                };

                // Only unacknowledged purchases are sent for acknowledgement, so a purchase that
                // is already acknowledged gets no toast, no preference write and no consume here.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                            listener);
                }
            } else if (sku.equals(purchase.getSku()) && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                showToast("Purchase is Pending. Please wait or complete transaction if needed.");
            } else if (sku.equals(purchase.getSku()) && purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                showToast("Purchase Status Unknown");
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

        // A successful result with a purchase list hands each purchase to handlePurchase; a cancel
        // and every other code only show a toast.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
           }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            showToast("Purchase Canceled");
        } else {
            // Handle any other error codes.
            showToast("Something went wrong! Purchase not completed! " + billingResult.getDebugMessage());
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        // Centres the toast and enlarges the text of the toast view's first child to 18.
        toast.setGravity(Gravity.CENTER, 0, 0);
        ViewGroup group = (ViewGroup) toast.getView();
        TextView messageText = (TextView) group.getChildAt(0);
        messageText.setTextSize(18);
        toast.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only the client currently held is ended; clients replaced earlier by a reconnect are not
        // referenced any more.
        if (billingClient != null) {
            // When done with the billing client, be sure to release the
            // resources.
            billingClient.endConnection();
        }
    }
}

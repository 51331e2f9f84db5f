/*
 * Thank-you screen that offers a testimony web page, a list of other apps, closing once or for
 * good, and a one-time in-app support purchase. onCreate wires each button to a Firebase Analytics
 * event plus an action, builds a Google Play BillingClient with this activity as its purchase
 * listener, and calls getLocalPrices to load the product details. Whenever the shared
 * billingClient is not ready, getLocalPrices, purchase and initiatePurchase each replace it with a
 * new client and do their work once that client's setup reports OK. Details fetched by
 * getSkuPrices fill mSkuList, which initiatePurchase needs before it can launch the billing flow.
 * Completed purchases come back through onPurchasesUpdated to handlePurchase, which records a
 * preference flag and consumes the purchase.
 */
package com.fenvidex.sharemyprayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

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

public class ThanksActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Replaced by a freshly built client whenever a caller finds it not ready, so the callbacks
     * below read whichever instance the field holds at the moment they run.
     */
    private BillingClient billingClient;
    /**
     * Filled by getSkuPrices and stays null until that query returns OK with a non-empty list;
     * initiatePurchase launches nothing while it is null or empty.
     */
    private List<SkuDetails> mSkuList;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Kept as a field because the billing callbacks later enable it, or relabel it as not
     * available when billing setup or the details query fails.
     */
    Button support;
    /**
     * Ids sent in the details query; handlePurchase matches incoming purchases against this same
     * list, so it relies on getSkuPrices having run first.
     */
    List<String> skuList;

  @Override
    protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // getSupportActionBar returns null when the theme has no action bar; catching the exception
    // lets setContentView still run, though the fullscreen flag is then skipped as well.
    try {
      this.getSupportActionBar().hide();
      this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);
    } catch (NullPointerException e) {
    }

    setContentView(R.layout.activity_thanks);

    // [START shared_app_measurement]
    // Obtain the FirebaseAnalytics instance.
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    // [END shared_app_measurement]

    Button testimony = this.findViewById(R.id.testimony);
    Button allApps = this.findViewById(R.id.all_apps);
    Button close = this.findViewById(R.id.close);
    Button closeForever = this.findViewById(R.id.close_forever);
    support = this.findViewById(R.id.support_button);


    testimony.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         mFirebaseAnalytics.logEvent("TapThanksTestimonySupport", null);
         Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://author.example/about_me.html"));
        ThanksActivity.this.startActivity(intent);
      }
    });

    allApps.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mFirebaseAnalytics.logEvent("TapThanksAllApps", null);
        Intent i = new Intent(ThanksActivity.this, PromoActivity.class);
        ThanksActivity.this.startActivity(i);
      }
    });

    close.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
          mFirebaseAnalytics.logEvent("TapThanksClose", null);
          finish();
      }
    });

    closeForever.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mFirebaseAnalytics.logEvent("TapThanksCloseForever", null);
        confirmForever();
      }
    });


    // Passes the same id that getSkuPrices queries, so initiatePurchase can find its details in
    // mSkuList.
    support.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mFirebaseAnalytics.logEvent("TapThanksOnetime25", null);
        purchase("onetime25");
      }

    });

    //Instantiate the BillingClient
      billingClient = BillingClient.newBuilder(this)
              .enablePendingPurchases()
              .setListener(this)
              .build();

      //Get the SKU prices
      getLocalPrices();

    }

  /**
   * Asks before closing for good: YES stores CLOSED_FOREVER = true in the default shared
   * preferences and finishes the activity, while NO only dismisses the dialog. On Lollipop and
   * later the Material alert theme is used, and the title and button text are turned white.
   */
  public void confirmForever(){
    String message = getResources().getString(R.string.close_forever_alert);
    SpannableString spannableString = new SpannableString( message );
    AlertDialog.Builder dialog = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP?
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert):
        new AlertDialog.Builder(this);

    AlertDialog alertDialog = dialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            mFirebaseAnalytics.logEvent("TapThanksCloseForeverYes", null);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ThanksActivity.this);
            // apply() writes in the background, so the finish() call that follows does not wait
            // for the preference to reach disk.
            pref.edit().putBoolean("CLOSED_FOREVER", true).apply();


            dialog.cancel();
              finish();

          }
      })
      .setNegativeButton("NO", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          mFirebaseAnalytics.logEvent("TapThanksCloseForeverNo", null);
          dialog.cancel();
        }
      })
      .setIcon(R.drawable.photo_profile_64)
      .setMessage(spannableString)
      .setTitle(R.string.close_forever_title).create();
    // show() must come first: before it, the dialog's views are not created, so getButton and the
    // findViewById lookups below would return null.
    alertDialog.show();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
      Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
      int textColor = Color.WHITE;

      // The title view's id is resolved by name at runtime through getIdentifier, because there is
      // no public constant for it.
      TextView textView = alertDialog.findViewById(alertDialog.getContext().getResources().getIdentifier( "android:id/alertTitle", null, null ) );
      textView.setTextColor( textColor );

      positiveButton.setTextColor( textColor );
      negativeButton.setTextColor( textColor );

    }
    ((TextView)alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
  }

  //Attempt to get the prices from Google Play
  void getLocalPrices() {

    // A client only reports ready after startConnection succeeds, and the one built in onCreate
    // has not been connected, so the first call takes the rebuild branch.
    if (billingClient.isReady()) {

        getSkuPrices();
    } else {
            //Get a new BillingClient client
            billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
        // The setup result arrives asynchronously: OK goes on to the price query, while any other
        // code relabels the support button as not available and shows a toast.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                    getSkuPrices();

                } else {
                    support.setText(R.string.not_available);
                    showToast("Sorry In-App payments not available!");
                }
            }

            // Nothing reconnects here; the next purchase or price call rebuilds the client,
            // because isReady then reports false.
            @Override
            public void onBillingServiceDisconnected() {

            }
        });

    }

}

    //Attempt to Buy
    public void purchase(final String skuId){

        // A connected client goes straight to initiatePurchase. Otherwise a new client is built
        // and connected first, and a setup failure is shown as a toast with the library's debug
        // message.
        if (billingClient.isReady()){
            mFirebaseAnalytics.logEvent("PurchaseBillingClientisReadyThanks", null);
            initiatePurchase(skuId);

        } else {
            //Get a new BillingClient client
            billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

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
     * Looks up skuId in mSkuList and launches the purchase sheet for it; the outcome later arrives
     * in onPurchasesUpdated, not here.
     */
    private void initiatePurchase(String skuId) {
        if (billingClient.isReady()) {
            mFirebaseAnalytics.logEvent("PurchaseInitiateClientThanks", null);
            // The index defaults to 0, so an id that is missing from the list falls back to the
            // first entry. With mSkuList = [onetime25] and skuId onetime25, the loop sets
            // billingFlow to 0.
            int billingFlow = 0;
            if (mSkuList != null && mSkuList.size() > 0) {
                int count = 0;
                for (SkuDetails skuDetails : mSkuList) {
                    if (skuDetails.getSku().equals(skuId)) {
                        billingFlow = count; //the one we want
                    }
                    count++;
                }
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(mSkuList.get(billingFlow))
                        .build();
                billingClient.launchBillingFlow(ThanksActivity.this, flowParams);
            }

        } else {
            // Same lookup and launch as above, repeated inside the setup callback once the rebuilt
            // client connects with an OK result.
            billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        int billingFlow = 0;
                        if (mSkuList != null && mSkuList.size() > 0) {
                            int count = 0;
                            for (SkuDetails skuDetails : mSkuList) {
                                if (skuDetails.getSku().equals(skuId)) {
                                    billingFlow = count; //the one we want
                                }
                                count++;
                            }
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(mSkuList.get(billingFlow))
                                    .build();
                            billingClient.launchBillingFlow(ThanksActivity.this, flowParams);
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
     * Queries details for the single in-app product onetime25. The answer arrives on the listener,
     * which stores the list and enables the support button, or relabels the button when the code
     * is not OK.
     */
    void getSkuPrices(){

        skuList = new ArrayList<> ();
        skuList.add("onetime25");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            mFirebaseAnalytics.logEvent("PurchaseBillingResponseOKThanks", null);
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                // The loop body does the same thing for every entry, so a single
                                // returned entry is enough to leave the button enabled and fully
                                // opaque.
                                mSkuList = skuDetailsList;
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    support.setEnabled(true);
                                    support.setAlpha(1.0f);
                                }
                            } else {
                                // Reached only with an OK code and a null or empty list, so the
                                // code printed here is the OK value.
                                showToast ("Purchase item not found: " + billingResult.getResponseCode() + " : " + skuDetailsList);
                            }
                        } else {
                            mFirebaseAnalytics.logEvent("PurchaseBillingNotAvailableThanks", null);
                            support.setText(R.string.not_available);
                            showToast("Sorry In-App payments not available!");
                        }
                    }
                });
    }


    /**
     * Checks the purchase against each queried id and acts on its state. PURCHASED records
     * PAID_ONE, thanks the user and consumes the purchase; PENDING and UNSPECIFIED_STATE only show
     * a toast.
     */
    void handlePurchase(Purchase purchase){

        for (String skuDetails : skuList) {
            if ((skuDetails.equals(purchase.getSku())) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // finish() only schedules the activity to close; the rest of this block still
                // runs, including the consume call.
                finish();
                mFirebaseAnalytics.logEvent("PurchaseAcknowledgedThanks", null);
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                pref.getBoolean("PAID_ONE", false);
                pref.edit().putBoolean("PAID_ONE", true).apply();
                showToast("God Bless you!");

                    // Consuming the purchase makes the one-time item available to buy again; the
                    // listener below takes no action on either result.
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

            } else {
                if ((skuDetails.equals(purchase.getSku())) && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    showToast("Purchase is Pending. Please wait or complete transaction if needed.");
                } else {
                    if ((skuDetails.equals(purchase.getSku())) && purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                        showToast("Purchase Status Unknown");
                    }
                }
            }
            }
        }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Both conditions are needed, so an OK result with a null list drops through to the
        // generic error toast, since its code is not USER_CANCELED.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            showToast("Purchase Canceled");
        } else {
            showToast("Something went wrong! Purchase not completed! " + billingResult.getDebugMessage());
        }
    }

    /**
     * Shows a long, centered toast and sets its text to 18 sp by treating the toast's view as a
     * ViewGroup whose first child is the message TextView, which ties it to the default toast
     * layout.
     */
    private void showToast(String message){
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        View toastView = toast.getView();
        ViewGroup toastLayout = (ViewGroup) toastView;
        TextView toastTV = (TextView) toastLayout.getChildAt(0);
        toastTV.setTextSize(18);
        toast.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the connection of whichever client the field holds when the activity is destroyed.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }
}

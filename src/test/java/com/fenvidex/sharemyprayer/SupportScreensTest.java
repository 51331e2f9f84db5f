/*
 * Tests the support and thanks screens and the promo page, with Play billing answered by a
 * PlayStore that the test installs through BillingClient.setStore. open() installs a store and
 * then builds the screen; @After sets it back to null, so a test that installs none sees billing
 * unavailable. The store answers the billing flow inside the click, so each outcome (a stored
 * PAID_SUB or PAID_ONE flag, a consumed token, a toast or a finishing screen) is checked right
 * after performClick().
 */
package com.fenvidex.sharemyprayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SupportScreensTest {

    /**
     * The result every store call gives except the billing flow.
     */
    private static final BillingResult OK = new BillingResult(BillingClient.BillingResponseCode.OK, "");

    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Play billing as a test hands it: every SKU asked for is on sale, the flow answers as given. */
    private static class PlayStore implements BillingClient.Store {
        /**
         * Result for the billing flow; its debug message is what the error toast appends.
         */
        final BillingResult flowResult;
        /**
         * Handed to the listener on every flow, whatever the result code.
         */
        final List<Purchase> purchases;
        /**
         * Tokens of consumed purchases, in order, for tests to compare.
         */
        final List<String> consumed = new ArrayList<>();

        PlayStore(int flowCode, Purchase... purchases) {
            flowResult = new BillingResult(flowCode, "declined");
            this.purchases = Arrays.asList(purchases);
        }

        @Override
        public BillingResult connect() {
            return OK;
        }

        @Override
        public void querySkuDetails(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            // Each SKU asked for gets details, so any product the screen queries is on sale.
            List<SkuDetails> details = new ArrayList<>();
            for (String sku : params.getSkusList()) {
                details.add(new SkuDetails(sku));
            }
            listener.onSkuDetailsResponse(OK, details);
        }

        @Override
        public BillingResult launchBillingFlow(BillingFlowParams params, PurchasesUpdatedListener listener) {
            // The listener runs before this returns, so the purchase is handled within the click.
            listener.onPurchasesUpdated(flowResult, purchases);
            return flowResult;
        }

        @Override
        public BillingResult acknowledgePurchase(AcknowledgePurchaseParams params) {
            return OK;
        }

        @Override
        public BillingResult consume(ConsumeParams params) {
            consumed.add(params.getPurchaseToken());
            return OK;
        }
    }

    @After
    public void restoreNoBilling() {
        // Back to no billing, so a later test starts without a store unless it installs one.
        BillingClient.setStore(null);
    }

    private static String text(Activity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T open(Class<T> screen, PlayStore store) {
        // Set before building, since the screen reads the store during setup.
        BillingClient.setStore(store);
        return Robolectric.buildActivity(screen).setup().get();
    }

    @Test
    public void supportPageWithoutBillingSaysNotAvailable() {
        // No store installed, so billing is unavailable.
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();

        WebView page = about.findViewById(R.id.webview);
        assertEquals(about.getString(R.string.aboutusurl), shadowOf(page).getLastLoadedUrl());
        assertEquals(about.getString(R.string.not_available), text(about, R.id.support));
        assertEquals("Sorry In-App payments not available!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void supportButtonTextFollowsPaidState() {
        // No purchase is made; the store only lets the screen connect and query.
        AboutUsActivity unpaid = open(AboutUsActivity.class, new PlayStore(BillingClient.BillingResponseCode.OK));
        assertEquals(unpaid.getString(R.string.aboutbuttonnotpaid), text(unpaid, R.id.support));
        assertTrue(unpaid.findViewById(R.id.support).isEnabled());

        // With PAID_ONE set, a newly built screen shows the paid text.
        prefs.edit().putBoolean("PAID_ONE", true).apply();
        AboutUsActivity paid = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals(paid.getString(R.string.aboutbuttonpaid), text(paid, R.id.support));
    }

    @Test
    public void boughtSubscriptionStoresPaidSub() {
        AboutUsActivity about = open(AboutUsActivity.class, new PlayStore(BillingClient.BillingResponseCode.OK,
                new Purchase("subscription_monthly", Purchase.PurchaseState.PURCHASED, "t1", false)));
        // The flow answers inside this click: PAID_SUB is stored, a toast thanks the user and the
        // screen finishes.
        about.findViewById(R.id.support).performClick();

        assertTrue(prefs.getBoolean("PAID_SUB", false));
        assertEquals("God Bless you!", ShadowToast.getTextOfLatestToast());
        assertTrue(about.isFinishing());
    }

    @Test
    public void unfinishedPurchasesOnlyShowToasts() {
        // The same cases on both screens, each with its own button and product.
        assertToastsOnly(AboutUsActivity.class, R.id.support, "subscription_monthly");
        assertToastsOnly(ThanksActivity.class, R.id.support_button, "onetime25");
    }

    private void assertToastsOnly(Class<? extends Activity> screen, int button, String sku) {
        // Opened once; each case below installs a new store, and the expected toast shows the next
        // click is answered by it.
        Activity activity = open(screen, new PlayStore(BillingClient.BillingResponseCode.OK));
        // Per case: flow result code, purchase state, expected toast.
        Object[][] cases = {
                {BillingClient.BillingResponseCode.OK, Purchase.PurchaseState.PENDING,
                        "Purchase is Pending. Please wait or complete transaction if needed."},
                {BillingClient.BillingResponseCode.OK, Purchase.PurchaseState.UNSPECIFIED_STATE,
                        "Purchase Status Unknown"},
                {BillingClient.BillingResponseCode.USER_CANCELED, Purchase.PurchaseState.PURCHASED,
                        "Purchase Canceled"},
                {BillingClient.BillingResponseCode.ERROR, Purchase.PurchaseState.PURCHASED,
                        "Something went wrong! Purchase not completed! declined"}};
        for (Object[] c : cases) {
            BillingClient.setStore(new PlayStore((Integer) c[0], new Purchase(sku, (Integer) c[1], "t", false)));
            activity.findViewById(button).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // No case finishes the screen or sets either paid flag.
        assertFalse(activity.isFinishing());
        assertFalse(prefs.getBoolean("PAID_SUB", false) || prefs.getBoolean("PAID_ONE", false));
    }

    @Test
    public void thanksButtonsOpenTestimonyAndAppsAndClose() {
        ThanksActivity thanks = Robolectric.buildActivity(ThanksActivity.class).setup().get();

        // Testimony opens a web page with ACTION_VIEW.
        thanks.findViewById(R.id.testimony).performClick();
        Intent testimony = shadowOf(thanks).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, testimony.getAction());
        assertEquals("https://author.example/about_me.html", testimony.getDataString());
        thanks.findViewById(R.id.all_apps).performClick();
        assertEquals(PromoActivity.class.getName(),
                shadowOf(thanks).getNextStartedActivity().getComponent().getClassName());
        // Opening the other screens leaves this one running; only close finishes it.
        assertFalse(thanks.isFinishing());
        thanks.findViewById(R.id.close).performClick();
        assertTrue(thanks.isFinishing());
    }

    @Test
    public void closeForeverAsksFirst() {
        ThanksActivity thanks = Robolectric.buildActivity(ThanksActivity.class).setup().get();

        // The negative answer keeps the screen and stores nothing.
        answerCloseForever(thanks, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(thanks.isFinishing());
        assertFalse(prefs.getBoolean("CLOSED_FOREVER", false));

        // The positive answer stores CLOSED_FOREVER and finishes the screen.
        answerCloseForever(thanks, DialogInterface.BUTTON_POSITIVE);
        assertTrue(thanks.isFinishing());
        assertTrue(prefs.getBoolean("CLOSED_FOREVER", false));
    }

    private static void answerCloseForever(ThanksActivity thanks, int button) {
        thanks.findViewById(R.id.close_forever).performClick();
        // The close-forever tap must first show a confirmation dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Idling lets the click's dismissal run before isShowing() is checked.
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void oneTimePurchaseStoresPaidOneAndIsConsumed() {
        PlayStore store = new PlayStore(BillingClient.BillingResponseCode.OK,
                new Purchase("onetime25", Purchase.PurchaseState.PURCHASED, "t2", false));
        ThanksActivity thanks = open(ThanksActivity.class, store);
        // A one-time purchase sets PAID_ONE and consumes its token t2 exactly once.
        thanks.findViewById(R.id.support_button).performClick();

        assertTrue(prefs.getBoolean("PAID_ONE", false));
        assertEquals(Arrays.asList("t2"), store.consumed);
        assertTrue(thanks.isFinishing());
    }

    @Test
    public void promoScreenLoadsItsPage() {
        PromoActivity promo = Robolectric.buildActivity(PromoActivity.class).setup().get();
        WebView page = promo.findViewById(R.id.webview);
        // The page loads the URL from the promourl string resource.
        assertEquals(promo.getString(R.string.promourl), shadowOf(page).getLastLoadedUrl());
    }
}

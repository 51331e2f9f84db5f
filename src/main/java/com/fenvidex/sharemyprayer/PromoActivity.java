/*
 * Loads the page named by the promourl string resource into the layout's WebView, and closes the
 * screen when any menu or toolbar item is chosen.
 */
package com.fenvidex.sharemyprayer;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the author's other apps, a web page loaded in a WebView.
 */
public class PromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo);

        WebView myWebView = findViewById(R.id.webview);
        // A plain WebViewClient keeps links that are tapped on the page inside this WebView rather
        // than handing them to another app.
        myWebView.setWebViewClient(new WebViewClient());
        myWebView.loadUrl(getString(R.string.promourl));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including the Up arrow, just finishes the activity.
        finish();
        return true;
    }

}

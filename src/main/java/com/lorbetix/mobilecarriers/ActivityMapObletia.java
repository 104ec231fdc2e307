/*
 * Shows a toolbar with an up arrow and a WebView with JavaScript on, loading the URL that
 * Obletia.urlKPIMaps builds for this context.
 */
package com.lorbetix.mobilecarriers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obletia.client.Obletia;

/** The KPI map of the network statistics, opened on the last known position. */
public class ActivityMapObletia extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(Functions.getMyTheme(this));
        setContentView(R.layout.activity_map_obletia);
        setSupportActionBar(findViewById(R.id.toolbar_map));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(Obletia.urlKPIMaps(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up just finishes, returning to the screen that opened the map.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

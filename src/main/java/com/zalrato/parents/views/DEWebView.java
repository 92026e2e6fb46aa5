/*
 * Loads a web page given in the intent into an in-app WebView, under a toolbar titled from another
 * extra, and hides the progress bar once the first page has finished or when there is nothing to
 * load. The back key walks back through the WebView's own history before leaving the screen, while
 * the toolbar's up arrow closes it at once. Any failure while building the screen is reported
 * through DEBug and shown as an unexpected-error dialog.
 */
package com.zalrato.parents.views;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;

/**
 * In-app browser for a link document: opens the extra "urlToOpen" under the title "urlTitle".
 */
public class DEWebView extends AppCompatActivity {

    /**
     * Kept as a field so onBackPressed can use the page history; it stays null if onCreate failed
     * before the view was looked up.
     */
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.view_webview);

            Toolbar toolbar = findViewById(R.id.toolbar);
            String title = getIntent().getStringExtra("urlTitle");
            toolbar.setTitle(title == null ? "" : title);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            final View progressBar = findViewById(R.id.progress_bar_web);
            webView = findViewById(R.id.web_view);
            // Pages loaded from file URLs may not read other files or other origins, while
            // JavaScript and DOM storage are on for pages that need them.
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            // The bar is never made visible again, so it only covers the first load; hiding it on
            // each later page finish changes nothing.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    progressBar.setVisibility(View.GONE);
                    super.onPageFinished(view, url);
                }
            });

            String url = getIntent().getStringExtra("urlToOpen");
            // A null or empty extra loads nothing: the bar is hidden so the screen shows a blank
            // page rather than an endless spinner.
            if (url != null && !url.isEmpty()) {
                webView.loadUrl(url);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onCreate", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public void onBackPressed() {
        // The null check covers a failed onCreate; with no history left the default back behaviour
        // closes the screen.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unlike the back key, the up arrow skips the WebView history and finishes the activity
        // directly.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

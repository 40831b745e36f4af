/*
 * Hosts the marketplace site in one WebView, with a splash and progress bar while pages load and
 * an offline panel with a retry button when the main page fails to load. MarketplaceClient routes
 * every navigation: links carrying bearer parameters are dropped, Google authorization is opened
 * in an outside browser through the shared OAuthReturnFlow, marketplace URLs stay in the WebView
 * and all other URLs open outside. The browser comes back through the launch intent or a new
 * intent, and its data passes through consumeCallback before anything is loaded.
 */
package com.lanvario.plubuy;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MainActivity extends Activity {
    static final String HOME_URL = "https://marketplace.example/";
    private OAuthReturnFlow oauth;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The flow must exist before consumeCallback runs below and before the client can route a
        // Google link.
        oauth = new OAuthReturnFlow(this);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new MarketplaceClient());
        findViewById(R.id.retryButton).setOnClickListener(v -> {
            show(R.id.offlinePanel, false);
            webView.reload();
        });
        // A launch with no data, or with a callback the flow refuses, falls back to HOME_URL.
        Uri callback = oauth.consumeCallback(getIntent().getData());
        webView.loadUrl(callback != null ? callback.toString() : HOME_URL);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Unlike onCreate, a refused callback leaves the current page alone instead of going home.
        Uri callback = oauth.consumeCallback(intent.getData());
        if (callback != null) webView.loadUrl(callback.toString());
    }

    private void show(int id, boolean shown) { findViewById(id).setVisibility(shown ? View.VISIBLE : View.GONE); }

    /**
     * Returns false only when no app can handle the URI, so the sign-in path can cancel; the plain
     * outside-link path ignores the result.
     */
    private boolean openOutside(Uri uri) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException e) { return false; }
        return true;
    }

    private final class MarketplaceClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Returning true without loading anything drops the navigation entirely.
            if (OAuthReturnFlow.hasBearerParameters(uri)) return true;
            if (OAuthReturnFlow.isGoogleAuthorization(uri)) {
                // Google refuses sign-in inside a WebView, so the browser signs in.
                Uri authorization = oauth.prepareBrowserAuthorization(uri);
                // A null authorization opens nothing, and a failed open cancels the pending
                // sign-in.
                if (authorization != null && !openOutside(authorization)) oauth.cancel();
                return true;
            }
            // Returning false lets the WebView load the marketplace page itself.
            if (OAuthReturnFlow.isMarketplaceUrl(uri)) return false;
            openOutside(uri);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) { show(R.id.progressBar, true); }

        @Override
        public void onPageFinished(WebView view, String url) {
            show(R.id.progressBar, false);
            show(R.id.brandSplash, false);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failures of subresources such as images or scripts leave the page in place.
            if (request.isForMainFrame()) show(R.id.offlinePanel, true);
        }
    }
}

/*
 * Drives MainActivity under Robolectric by launching it with or without a VIEW intent and calling
 * its installed WebViewClient directly. The tests cover the splash, progress and offline panels,
 * link routing, and the Google sign-in round trip. Results are read from the shadow WebView's last
 * loaded URL and the activity's next started intent.
 */
package com.lanvario.plubuy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * AUTHORIZATION carries an S256 code challenge of 43 characters, and CALLBACK is the return
     * URL with a code.
     */
    private static final String AUTHORIZATION = "https://project-ref.supabase.example/auth/v1/authorize?provider=google"
            + "&code_challenge_method=S256&code_challenge=" + "a".repeat(43), CALLBACK = OAuthReturnFlow.CALLBACK_URL + "?code=c";
    private ActivityController<MainActivity> app;
    private WebView web;

    private void launch(String url) {
        // setup() runs the lifecycle through onCreate, so loaded() already shows the first URL
        // chosen; each call replaces both app and web.
        app = Robolectric.buildActivity(MainActivity.class, url == null ? Intent.makeMainActivity(null) : view(url)).setup();
        web = app.get().findViewById(R.id.webView);
    }

    private static Intent view(String url) { return new Intent(Intent.ACTION_VIEW, Uri.parse(url)); }

    /**
     * The proxy answers getUrl with the parsed URL and every other method with true, so
     * isForMainFrame reports a main-frame request.
     */
    private static WebResourceRequest mainFrame(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(Uri.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : true);
    }

    /**
     * True means the client kept the WebView from loading the URL.
     */
    private boolean keptOut(String url) { return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, mainFrame(url)); }

    private String loaded() { return shadowOf(web).getLastLoadedUrl(); }

    /**
     * Takes the next queued started intent, or null when none was started.
     */
    private Intent started() { return shadowOf(app.get()).getNextStartedActivity(); }

    private boolean shown(int id) { return app.get().findViewById(id).isShown(); }

    @Test
    public void startLoadsHomeUnderTheSplashAndShowsProgressWhileLoading() {
        launch(null);
        assertEquals(MainActivity.HOME_URL, loaded());
        assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled() && shown(R.id.brandSplash));
        shadowOf(web).getWebViewClient().onPageFinished(web, loaded());
        assertFalse(shown(R.id.brandSplash) || shown(R.id.progressBar));
        shadowOf(web).getWebViewClient().onPageStarted(web, loaded(), null);
        assertTrue(shown(R.id.progressBar));
    }

    @Test
    public void offlinePanelShowsWhenTheMainPageFailsAndRetryReloads() {
        launch(null);
        shadowOf(web).getWebViewClient().onReceivedError(web, mainFrame(loaded()), null);
        assertTrue(shown(R.id.offlinePanel));
        app.get().findViewById(R.id.retryButton).performClick();
        assertFalse(shown(R.id.offlinePanel));
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void marketplaceLinksStayOthersOpenOutsideAndTokenLinksNowhere() {
        launch(null);
        assertFalse(keptOut("https://marketplace.example/a"));
        // A token link is blocked, and nothing is opened outside either.
        assertTrue(keptOut("https://marketplace.example/#access_token=t"));
        assertNull(started());
        // Plain http on the marketplace host counts as outside and goes to an ACTION_VIEW intent.
        assertTrue(keptOut("http://marketplace.example/"));
        assertEquals(view("http://marketplace.example/").toUri(0), started().toUri(0));
    }

    @Test
    public void googleSignInOpensTheRewrittenAuthorizationInTheBrowser() {
        launch(null);
        // The authorization with a fragment is blocked, yet no browser is started for it.
        assertTrue(keptOut(AUTHORIZATION + "#f") && started() == null);
        assertTrue(keptOut(AUTHORIZATION + "&redirect_to=https://other.example/"));
        // A foreign redirect_to is replaced by the callback URL.
        assertEquals(OAuthReturnFlow.CALLBACK_URL, started().getData().getQueryParameter("redirect_to"));
        launch(CALLBACK);
        assertEquals(CALLBACK, loaded());
        // This makes startActivity throw ActivityNotFoundException when nothing resolves the
        // intent, driving the cancel path.
        shadowOf(app.get().getApplication()).checkActivities(true);
        keptOut(AUTHORIZATION);
        app.newIntent(view(CALLBACK + "2"));
        // After the cancel, the new callback is refused and the launch callback remains the last
        // load.
        assertEquals("no browser: cancelled", CALLBACK, loaded());
    }

    @Test
    public void signInReturnLoadsOnlyAFreshWellFormedCallbackOnce() {
        launch(null);
        // Begins a sign-in so that a callback is expected.
        keptOut(AUTHORIZATION);
        // Callbacks carrying an error, a state, a fragment or an encoded space are each refused,
        // and they do not stop the clean callback after them from loading.
        for (String refused : new String[] {"&error=e", "&state=s", "#f", "%20"}) app.newIntent(view(CALLBACK + refused));
        assertEquals(MainActivity.HOME_URL, loaded());
        app.newIntent(view(CALLBACK));
        assertEquals(CALLBACK, loaded());
        // Relaunching with the already used callback and no new sign-in yields the home page.
        launch(CALLBACK);
        assertEquals("used twice", MainActivity.HOME_URL, loaded());
    }
}

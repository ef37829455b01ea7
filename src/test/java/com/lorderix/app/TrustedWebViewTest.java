package com.lorderix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrustedWebViewTest extends PortalTestSupport {
    private static TrustedWebViewActivity open(Intent intent) {
        return Robolectric.buildActivity(TrustedWebViewActivity.class, intent).setup().get();
    }

    /**
     * Sets only the trusted_url extra; tests that need other extras build the Intent themselves
     * and use the other overload.
     */
    private TrustedWebViewActivity open(String url) {
        return open(new Intent(context, TrustedWebViewActivity.class).putExtra("trusted_url", url));
    }

    private static WebView webView(Activity activity) {
        return find(decor(activity), WebView.class);
    }

    private static ShadowWebView shadowWeb(Activity activity) {
        return shadowOf(webView(activity));
    }

    private static WebViewClient client(Activity activity) {
        return shadowWeb(activity).getWebViewClient();
    }

    /**
     * Every request is a main-frame GET with a user gesture and no headers, so only the URL
     * changes between calls.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void theLiveLandingOpensTheLiveClassPageWithTheSession() throws Exception {
        signIn("amina");
        LiveLandingActivity landing = Robolectric.buildActivity(LiveLandingActivity.class,
                LiveLandingActivity.createIntent(context)).setup().get();
        click(decor(landing), "Join live class");
        // The landing screen starts the web screen instead of loading the page itself, so the
        // started intent is what gets opened here.
        Intent web = shadowOf(landing).getNextStartedActivity();

        TrustedWebViewActivity page = open(web);
        assertEquals(PORTAL + "live_class.php", shadowWeb(page).getLastLoadedUrl());
        // Only the client's first cookie pair, the text before the first semicolon, must be in the
        // WebView's store; contains allows the store to hold other cookies as well.
        assertTrue(CookieManager.getInstance().getCookie("https://learning-portal.example/")
                .contains(new StudentApi(context).cookiesForTrustedPages().split(";")[0]));
        // The live page has no app header.
        assertNull(findDescription(decor(page), "Back"));
    }

    @Test
    public void aPortalPageHasItsHeaderAndKeepsTrustedLinksInside() {
        TrustedWebViewActivity page = open(PORTAL + "Results.php");
        // A portal page shows its title in the app header, while the live page above must have no
        // Back control.
        assertTrue(showsText(decor(page), "Results"));
        WebViewClient client = client(page);
        // A false result means the WebView loads the link itself, keeping the user inside the
        // screen.
        assertFalse(client.shouldOverrideUrlLoading(webView(page),
                request("https://learning-portal.example/quiz.php")));
        // A video link without a usable id stays a web page.
        assertFalse(client.shouldOverrideUrlLoading(webView(page),
                request(PORTAL + "view_video.php?id=0")));

        // A host that only begins with the portal's name must not count as trusted: true means the
        // client handled the link by starting an ACTION_VIEW for that host.
        assertTrue(client.shouldOverrideUrlLoading(webView(page),
                request("https://learning-portal.example.evil.example/quiz.php")));
        Intent outside = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("learning-portal.example.evil.example", outside.getData().getHost());
    }

    @Test
    public void nativePathsOpenTheirScreens() {
        // The uppercase SIGNUP.php still opens the native sign-up, with its ref query passed on as
        // the referral, so the path match is expected to ignore case.
        TrustedWebViewActivity signup = open(PORTAL + "SIGNUP.php?ref=AB12");
        Intent auth = shadowOf(signup).getNextStartedActivity();
        assertEquals("signup", auth.getStringExtra(AuthActivity.EXTRA_MODE));
        assertEquals("AB12", auth.getStringExtra(AuthActivity.EXTRA_REFERRAL));
        // The web screen finishes itself after the handoff, so back does not return to the web
        // page.
        assertTrue(signup.isFinishing());

        Intent forgot = shadowOf(open(PORTAL + "forgot_password.php")).getNextStartedActivity();
        assertEquals("forgot", forgot.getStringExtra(AuthActivity.EXTRA_MODE));
        Intent login = shadowOf(open(PORTAL + "login.php")).getNextStartedActivity();
        assertTrue(login.getBooleanExtra("open_native_login", false));
        Intent join = shadowOf(open(PORTAL + "join")).getNextStartedActivity();
        assertEquals(ContactJoinActivity.class.getName(), join.getComponent().getClassName());
        // This path has a subfolder and a query, yet it must still raise the open_live_landing
        // flag.
        Intent live = shadowOf(open(PORTAL + "x/Class_Live.php?id=3")).getNextStartedActivity();
        assertTrue(live.getBooleanExtra("open_live_landing", false));

        // Cookies given with the video page go both to the video screen's extras and into the
        // client's store, as the last assert checks with a new StudentApi.
        Intent video = shadowOf(open(new Intent(context, TrustedWebViewActivity.class)
                .putExtra("trusted_url", PORTAL + "view_video.php?id=5")
                .putExtra("trusted_cookies", "PHPSESSID=web1"))).getNextStartedActivity();
        assertEquals(5, video.getIntExtra("video_id", 0));
        assertEquals("PHPSESSID=web1", video.getStringExtra("video_cookies"));
        assertEquals("PHPSESSID=web1", new StudentApi(context).cookiesForTrustedPages());
    }

    @Test
    public void anUntrustedStartGoesToAnotherApp() {
        // This http URL on another host is not treated as trusted, so the screen finishes and
        // hands it to ACTION_VIEW.
        TrustedWebViewActivity page = open("http://www.student.learning-portal.example/fees.php");
        assertTrue(page.isFinishing());
        assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());
    }

    @Test
    public void offlineShowsTheLocalPageAndReloadsWhenBackOnline() {
        setOnline(false);
        TrustedWebViewActivity page = open(PORTAL + "fees.php");
        ShadowWebView web = shadowWeb(page);
        assertNull(web.getLastLoadedUrl());
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("app://settings"));

        WebViewClient client = client(page);
        // Assets on the appassets host are answered by shouldInterceptRequest: a webp file gets
        // image/webp, and a path that climbs with .. gets 404.
        WebResourceResponse image = client.shouldInterceptRequest(webView(page),
                request("https://appassets.androidplatform.net/assets/images/offline.webp"));
        assertEquals("image/webp", image.getMimeType());
        assertEquals(404, client.shouldInterceptRequest(webView(page),
                request("https://appassets.androidplatform.net/assets/../secret")).getStatusCode());
        client.shouldOverrideUrlLoading(webView(page), request("app://settings"));
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());

        // Starting the live class while still offline fails, and the offline page comes back.
        ShadowWebView.LoadDataWithBaseURL offlinePage = web.getLastLoadDataWithBaseURL();
        client.shouldOverrideUrlLoading(webView(page), request("app://start-live"));
        assertEquals(PORTAL + "live_class.php", web.getLastLoadedUrl());
        client.onReceivedError(webView(page), request(PORTAL + "live_class.php"), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
        });
        // assertNotSame compares object identity, so this passes even if the reloaded offline HTML
        // is the same text.
        assertNotSame(offlinePage, web.getLastLoadDataWithBaseURL());

        setOnline(true);
        // Running the main-looper tasks due within 1600 ms lets the screen act on the restored
        // connection; it must reload fees.php, the page it was opened with, not the live class.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(PORTAL + "fees.php", web.getLastLoadedUrl());
    }

    @Test
    public void theAuthFlowReturnsThePortalCookiesOnReachingHome() {
        // The cookie is placed in the WebView's store before the screen opens, so it is there for
        // the flow to return.
        CookieManager.getInstance().setCookie(PORTAL, "PHPSESSID=done42");
        TrustedWebViewActivity page = open(new Intent(context, TrustedWebViewActivity.class)
                .putExtra("trusted_url", PORTAL + "account.php").putExtra("auth_flow", true));
        WebView view = webView(page);
        // account.php is not the home page, so the flow must keep going.
        client(page).onPageFinished(view, PORTAL + "account.php");
        assertFalse(page.isFinishing());

        // index.php with a query counts as home: the screen must finish with RESULT_OK and hand
        // the store's cookies back in trusted_cookies.
        client(page).onPageFinished(view, PORTAL + "index.php?welcome=1");
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(shadowOf(page).getResultIntent().getStringExtra("trusted_cookies").contains("PHPSESSID=done42"));
    }
}

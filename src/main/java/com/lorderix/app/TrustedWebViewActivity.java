/*
 * Hosts portal pages in a WebView with a themed header, a fees loading overlay and an offline
 * fallback, routing some paths to native screens or other apps. onCreate checks the URL extra,
 * reroutes native paths, builds the views, seeds cookies, then loads the page or the offline page.
 * The WebViewClient repeats that routing for each navigation, serves local assets from a virtual
 * host and swaps in offline.html on main-frame failures. A network callback, a 1.5-second polling
 * task and onResume all lead to reloadPageWhenOnline, which acts only while resumed and offline.
 * In the auth flow, reaching the portal home returns its cookies.
 */
package com.lorderix.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

public final class TrustedWebViewActivity extends Activity {
    /**
     * Intent extra keys. EXTRA_COOKIES is read as an incoming semicolon-separated cookie string,
     * and finishAuthFlow also uses it as the key of the result extra.
     */
    static final String EXTRA_URL = "trusted_url";
    static final String EXTRA_TITLE = "trusted_title";
    static final String EXTRA_COOKIES = "trusted_cookies";
    static final String EXTRA_SHOW_APP_HEADER = "show_app_header";
    static final String EXTRA_AUTH_FLOW = "auth_flow";
    private static final String LIVE_CLASS_URL = "https://www.student.learning-portal.example/live_class.php";
    /**
     * Requests to this host never reach the network: interceptAppAsset answers them from the APK
     * assets. Local pages loaded with APP_ASSET_BASE_URL resolve their relative links under this
     * host.
     */
    private static final String APP_ASSET_HOST = "appassets.androidplatform.net";
    private static final String APP_ASSET_BASE_URL = "https://appassets.androidplatform.net/assets/";

    private WebView webView;
    private FrameLayout loadingOverlay;
    /**
     * Bound to the main looper, so offlineRetryTask runs on the UI thread where the WebView may be
     * touched.
     */
    private final Handler offlineRetryHandler = new Handler(Looper.getMainLooper());

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Gates all offline handling. In this class it is only ever set to true: in onCreate, and on
     * each main-frame navigation that passes isTrustedUri.
     */
    private boolean offlineFlow;
    /**
     * Set by showOfflinePage and cleared when a non-asset page finishes, a reload starts or the
     * offline page's start-live link is taken. While set, both back paths close the activity
     * instead of walking WebView history.
     */
    private boolean offlinePageVisible;
    private boolean activityResumed;
    private boolean liveFlow;
    private boolean feesFlow;
    private boolean authFlow;
    private boolean darkTheme;
    /**
     * firstPageUrl is the possibly rewritten start URL. offlineRetryUrl follows the latest portal
     * page started or finished, so a reconnect reloads where the user was.
     */
    private String firstPageUrl;
    private String offlineRetryUrl;
    // Polls for connectivity while the offline page is shown.
    private final Runnable offlineRetryTask = new Runnable() {
        @Override
        public void run() {
            // Does nothing when paused or when no offline page is shown. onResume re-arms the task
            // through scheduleOfflineRetry.
            if (!activityResumed || !offlinePageVisible || webView == null || isFinishing()) {
                return;
            }

            if (hasValidatedInternet()) {
                reloadPageWhenOnline();
            } else {
                // Reposts itself every 1500 ms until the active network is validated.
                offlineRetryHandler.postDelayed(this, 1500L);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A stored "dark" forces dark and "light" forces light, ignoring case. Any other value,
        // including the default "system", follows the night-mode bits, so "System" with night mode
        // on gives dark.
        SharedPreferences preferences = getSharedPreferences("lymon_app_theme", Context.MODE_PRIVATE);
        String selectedTheme = preferences.getString("theme", "system");
        darkTheme = "dark".equalsIgnoreCase(selectedTheme)
                || (!"light".equalsIgnoreCase(selectedTheme)
                && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES);
        int surface = surfaceColor();
        getWindow().setStatusBarColor(surface);
        getWindow().setNavigationBarColor(surface);
        // Dark icons on the system bars are requested only for the light theme. The navigation-bar
        // flag needs API 26.
        int systemUiFlags = darkTheme ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !darkTheme) {
            systemUiFlags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);

        String rawUrl = getIntent().getStringExtra(EXTRA_URL);
        Uri trustedUri = rawUrl == null ? null : Uri.parse(rawUrl);
        // A missing extra gives a null Uri. isTrustedUri rejects it and openOutsideApp returns
        // early on null, so the activity simply finishes.
        if (!isTrustedUri(trustedUri)) {
            openOutsideApp(trustedUri);
            finish();
            return;
        }
        // A class_live.php URL has its whole path replaced, so the next check sends it to the
        // native landing screen. For example, /x/class_live.php?id=3#top becomes /live_landing.php
        // with no query or fragment.
        if (isLiveHubUri(trustedUri)) {
            trustedUri = trustedUri.buildUpon()
                    .path("/live_landing.php")
                    .clearQuery()
                    .fragment(null)
                    .build();
        }
        if (isLiveLandingUri(trustedUri)) {
            openNativeLiveLanding();
            return;
        }
        // The hub and landing paths have already left the activity, so in practice only
        // live_class.php sets liveFlow here, and that hides the header.
        liveFlow = isLivePageUri(trustedUri);
        feesFlow = isFeesPageUri(trustedUri);
        offlineFlow = true;
        // Checked in order auth, video, contact/join. Each helper starts another activity and
        // returns true, and this activity then finishes without building any views.
        if (openNativeAuth(trustedUri)) {
            finish();
            return;
        }
        if (openNativeVideo(trustedUri)) {
            finish();
            return;
        }
        if (openNativeContactJoin(trustedUri)) {
            finish();
            return;
        }
        // The header shows unless the page is live or headerless, or the caller passed false. A
        // missing extra defaults to showing it.
        boolean showHeader = !(liveFlow || isHeaderlessTrustedPage(trustedUri)
                || !getIntent().getBooleanExtra(EXTRA_SHOW_APP_HEADER, true));
        authFlow = getIntent().getBooleanExtra(EXTRA_AUTH_FLOW, false);
        firstPageUrl = trustedUri.toString();
        offlineRetryUrl = firstPageUrl;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(surface);

        if (showHeader) {
            LinearLayout header = new LinearLayout(this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(dp(8), 0, dp(12), 0);
            header.setMinimumHeight(dp(54));
            header.setBackgroundColor(surface);

            ImageView back = new ImageView(this);
            back.setContentDescription("Back");
            back.setScaleType(ImageView.ScaleType.FIT_CENTER);
            back.setPadding(dp(8), dp(8), dp(8), dp(8));
            // Returning true consumes the long press, so it triggers no other handling.
            back.setOnLongClickListener(view -> true);
            // If the icon fails to load, the button stays without an image but keeps its click
            // handler.
            try (InputStream stream = getAssets().open("images/back.png")) {
                Bitmap icon = BitmapFactory.decodeStream(stream);
                if (icon != null) {
                    back.setImageDrawable(new BitmapDrawable(getResources(), icon));
                    back.setColorFilter(textColor());
                }
            } catch (Exception error) {
                Log.e("TrustedWebView", "Unable to load back icon.", error);
            }
            // While the offline page is visible, the back button closes the activity rather than
            // returning to the page that failed.
            back.setOnClickListener(view -> {
                if (!offlinePageVisible && webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            });
            header.addView(back, new LinearLayout.LayoutParams(dp(42), dp(46)));

            TextView title = new TextView(this);
            String requestedTitle = getIntent().getStringExtra(EXTRA_TITLE);
            // A null, empty or whitespace-only title extra falls back to titleForPage.
            title.setText(requestedTitle == null || requestedTitle.trim().isEmpty()
                    ? titleForPage(trustedUri)
                    : requestedTitle);
            title.setTextSize(15);
            title.setTextColor(textColor());
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setSingleLine(true);
            header.addView(title, new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f));

            page.addView(header, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(54)));
        }

        webView = new WebView(this);
        webView.setBackgroundColor(surface);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are on for portal pages. File and content URLs, mixed content
        // and script-opened windows are all blocked.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setDefaultTextEncodingName("UTF-8");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Every request passes through here, including subresources and requests from
                // other hosts. A null result lets the WebView load the request normally.
                return interceptAppAsset(request.getUrl());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Uri uri = Uri.parse(url);
                // Shows the fees overlay when a network page starts. Local asset pages such as
                // offline.html do not show it.
                setLoadingVisible(!isAppAssetUrl(uri));
                // Remembers the page being entered, so a later outage reloads this URL rather than
                // the first one.
                if (offlineFlow && isTrustedUri(uri)) {
                    offlineRetryUrl = url;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Auth completion is checked first. finishAuthFlow ends the activity, so no theme
                // script is injected.
                if (authFlow && isAuthComplete(url)) {
                    finishAuthFlow();
                    return;
                }
                Uri uri = Uri.parse(url);
                // A finished non-asset page means real content is showing, so offline state is
                // cleared and polling stops. The asset host is excluded so offline.html finishing
                // does not undo showOfflinePage.
                if (offlineFlow && !isAppAssetUrl(uri)) {
                    offlinePageVisible = false;
                    offlineRetryHandler.removeCallbacks(offlineRetryTask);
                    offlineRetryUrl = url;
                }
                // Injected into every finished page except about:blank, local pages included. It
                // sets data-theme-pref, data-theme and color-scheme on the root element to "dark"
                // or "light".
                if (!"about:blank".equals(url)) {
                    String preference = darkTheme ? "dark" : "light";
                    view.evaluateJavascript(
                            "(function(){var root=document.documentElement;"
                            + "root.setAttribute('data-theme-pref','" + preference + "');"
                            + "root.setAttribute('data-theme','" + preference + "');"
                            + "root.style.colorScheme='" + preference + "';})();",
                            null);
                }
                setLoadingVisible(false);
            }

            @Override
            public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error) {
                // Only main-frame failures replace the page. A failed image or script leaves the
                // page as it is.
                if (offlineFlow && request.isForMainFrame()) {
                    showOfflinePage();
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The legacy callback has no request object, so a failure counts only when its URL
                // equals the WebView's current URL.
                if (offlineFlow && failingUrl != null
                        && webView != null && failingUrl.equals(webView.getUrl())) {
                    showOfflinePage();
                }
            }

            @Override
            public void onReceivedHttpError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceResponse response) {
                // Server errors count as offline and client errors do not. A 503 shows
                // offline.html, while a 404 page stays as served.
                if (offlineFlow && request.isForMainFrame() && response.getStatusCode() >= 500) {
                    showOfflinePage();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Subframe navigations load without any routing.
                if (!request.isForMainFrame()) {
                    return false;
                }
                if (handleAppUri(view, uri)) {
                    return true;
                }
                if (isLiveLandingUri(uri) || isLiveHubUri(uri)) {
                    openNativeLiveLanding();
                    return true;
                }
                if (isTrustedUri(uri) && openNativeAuth(uri)) {
                    finish();
                    return true;
                }
                if (isTrustedUri(uri) && openNativeVideo(uri)) {
                    return true;
                }
                if (isTrustedUri(uri) && openNativeContactJoin(uri)) {
                    return true;
                }
                if (isTrustedUri(uri)) {
                    offlineFlow = true;
                    return false;
                }
                openOutsideApp(uri);
                return true;
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The legacy variant follows the same order. It has no request object, so it
                // cannot skip subframe navigations.
                Uri uri = Uri.parse(url);
                if (handleAppUri(view, uri)) {
                    return true;
                }
                if (isLiveLandingUri(uri) || isLiveHubUri(uri)) {
                    openNativeLiveLanding();
                    return true;
                }
                if (isTrustedUri(uri) && openNativeAuth(uri)) {
                    finish();
                    return true;
                }
                if (isTrustedUri(uri) && openNativeVideo(uri)) {
                    return true;
                }
                if (isTrustedUri(uri) && openNativeContactJoin(uri)) {
                    return true;
                }
                if (isTrustedUri(uri)) {
                    offlineFlow = true;
                    return false;
                }
                openOutsideApp(uri);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Below 100 percent the overlay shows, and at 100 it hides. This has an effect
                // only in the fees flow.
                if (progress >= 100) {
                    setLoadingVisible(false);
                } else {
                    setLoadingVisible(true);
                }
            }
        });

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        String sessionCookies = getIntent().getStringExtra(EXTRA_COOKIES);
        if (sessionCookies != null && !sessionCookies.isEmpty()) {
            // For example, "a=1; b=2" yields "a=1" and "b=2", and each is stored with the domain,
            // path, Secure, HttpOnly and SameSite attributes. Empty pieces and pieces without "="
            // are skipped, and flush persists the result.
            for (String rawPair : sessionCookies.split(";\\s*")) {
                if (!rawPair.isEmpty() && rawPair.contains("=")) {
                    cookies.setCookie(
                            "https://learning-portal.example/",
                            rawPair + "; Domain=.learning-portal.example; Path=/; Secure; HttpOnly; SameSite=Lax");
                }
            }
            cookies.flush();
        }

        FrameLayout webContainer = new FrameLayout(this);
        webContainer.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        loadingOverlay = new FrameLayout(this);
        loadingOverlay.setBackgroundColor(surface);
        // For fees, the overlay holds a second WebView with JavaScript off, showing a CSS-only
        // spinner. It starts visible because the main page has not loaded yet. In other flows the
        // overlay is empty and stays GONE.
        if (feesFlow) {
            WebView loadingSpinner = new WebView(this);
            loadingSpinner.setBackgroundColor(surface);
            loadingSpinner.setOverScrollMode(View.OVER_SCROLL_NEVER);
            loadingSpinner.setVerticalScrollBarEnabled(false);
            loadingSpinner.getSettings().setJavaScriptEnabled(false);
            loadingSpinner.loadDataWithBaseURL(
                    null,
                    feesLoadingHtml(),
                    "text/html",
                    "UTF-8",
                    null);
            loadingOverlay.addView(loadingSpinner, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        loadingOverlay.setVisibility(feesFlow ? View.VISIBLE : View.GONE);
        webContainer.addView(loadingOverlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        page.addView(webContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f));
        setContentView(page);
        // Registration must come before the check below. It is what sets connectivityManager, and
        // without it hasValidatedInternet always returns false and the offline page would always
        // show.
        if (offlineFlow) {
            registerNetworkCallback();
        }
        // With no validated network, the offline page shows instead. offlineRetryUrl already holds
        // firstPageUrl, so a reconnect loads the requested page.
        if (!hasValidatedInternet()) {
            showOfflinePage();
        } else {
            webView.loadUrl(firstPageUrl);
        }
    }

    private WebResourceResponse interceptAppAsset(Uri uri) {
        if (!APP_ASSET_HOST.equalsIgnoreCase(uri.getHost())) {
            return null;
        }
        String path = uri.getPath();
        // Only paths under /assets/ are served, with that prefix stripped. For example,
        // /assets/images/back.png opens images/back.png as image/png. An empty result or any ".."
        // gives a 404.
        String assetPath = path != null && path.startsWith("/assets/")
                ? path.substring("/assets/".length())
                : "";
        if (assetPath.isEmpty() || assetPath.contains("..")) {
            return notFoundResponse();
        }
        try {
            // The encoding is left null and the open asset stream is handed to the WebView to
            // read.
            return new WebResourceResponse(
                    mimeType(assetPath),
                    null,
                    getAssets().open(assetPath));
        } catch (IOException error) {
            Log.e("TrustedWebView", "Unable to load local web asset.", error);
            return notFoundResponse();
        }
    }

    /**
     * An explicit empty 404, so a bad asset request still gets a response from this method instead
     * of falling through to a normal load.
     */
    private WebResourceResponse notFoundResponse() {
        return new WebResourceResponse(
                "text/plain",
                "UTF-8",
                404,
                "Not Found",
                Collections.emptyMap(),
                new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Matching ignores case, so "Logo.PNG" gives image/png. Any extension not listed, such as .svg
     * or .json, is served as text/html.
     */
    private String mimeType(String assetPath) {
        String normalized = assetPath.toLowerCase(Locale.ROOT);
        if (normalized.endsWith(".png")) return "image/png";
        if (normalized.endsWith(".webp")) return "image/webp";
        if (normalized.endsWith(".css")) return "text/css";
        if (normalized.endsWith(".js")) return "application/javascript";
        return "text/html";
    }

    private boolean isAppAssetUrl(Uri uri) {
        return uri != null && APP_ASSET_HOST.equalsIgnoreCase(uri.getHost());
    }

    /**
     * Copies the whole asset in 4 KB chunks, then decodes it as UTF-8. Both streams are closed by
     * try-with-resources.
     */
    private String readAssetText(String assetPath) throws IOException {
        try (InputStream stream = getAssets().open(assetPath);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The asset base URL makes relative links in the local page resolve to the asset host, where
     * interceptAppAsset serves them. A read failure only logs and shows a toast, and any offline
     * flag set by the caller stays set.
     */
    private void loadLocalAssetPage(String assetPath) {
        if (webView == null || isFinishing()) {
            return;
        }
        try {
            webView.loadDataWithBaseURL(
                    APP_ASSET_BASE_URL,
                    readAssetText(assetPath),
                    "text/html",
                    "UTF-8",
                    null);
        } catch (IOException error) {
            Log.e("TrustedWebView", "Unable to load local live page.", error);
            Toast.makeText(this, "Unable to load the live page.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The flag is set before the load, so repeated errors during one outage load offline.html only
     * once.
     */
    private void showOfflinePage() {
        if (!offlineFlow || offlinePageVisible || webView == null || isFinishing()) {
            return;
        }

        setLoadingVisible(false);
        offlinePageVisible = true;
        loadLocalAssetPage("offline.html");
        scheduleOfflineRetry();
    }

    /**
     * Only the fees flow has an overlay. Elsewhere this does nothing.
     */
    private void setLoadingVisible(boolean visible) {
        if (feesFlow && loadingOverlay != null) {
            loadingOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Removing first keeps at most one pending task. Nothing is posted while paused, and onResume
     * calls this again.
     */
    private void scheduleOfflineRetry() {
        offlineRetryHandler.removeCallbacks(offlineRetryTask);
        if (activityResumed) {
            offlineRetryHandler.postDelayed(offlineRetryTask, 1500L);
        }
    }

    /**
     * The request matches any network with INTERNET capability. These callbacks may arrive off the
     * main thread, so UI work is posted, either here via webView.post or inside
     * reloadPageWhenOnline.
     */
    private void registerNetworkCallback() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            Log.e("TrustedWebView", "Network service is unavailable.");
            return;
        }
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                reloadPageWhenOnline();
            }

            @Override
            public void onLost(Network network) {
                // Losing one network may leave another one validated. The offline page shows only
                // if the active network is no longer validated.
                if (!hasValidatedInternet() && webView != null) {
                    webView.post(TrustedWebViewActivity.this::showOfflinePage);
                }
            }

            @Override
            public void onCapabilitiesChanged(
                    Network network,
                    NetworkCapabilities capabilities) {
                // onAvailable can fire before validation completes. Gaining VALIDATED triggers
                // another reload attempt, and reloadPageWhenOnline checks again anyway.
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    reloadPageWhenOnline();
                }
            }
        };
        try {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            connectivityManager.registerNetworkCallback(request, networkCallback);
        } catch (RuntimeException error) {
            Log.e("TrustedWebView", "Unable to monitor network availability.", error);
            networkCallback = null;
        }
    }

    /**
     * Requires both INTERNET and VALIDATED on the active network. Returns false when there is no
     * manager, no active network or no capabilities.
     */
    private boolean hasValidatedInternet() {
        if (connectivityManager == null) {
            return false;
        }
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null
                ? null
                : connectivityManager.getNetworkCapabilities(network);
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * State can change before the posted block runs, so it checks again there. If the network is
     * still not validated but the offline page shows, polling is re-armed.
     */
    private void reloadPageWhenOnline() {
        if (!activityResumed
                || !offlinePageVisible
                || webView == null
                || isFinishing()) {
            return;
        }
        webView.post(() -> {
            if (!offlinePageVisible || !hasValidatedInternet() || webView == null) {
                if (offlinePageVisible) {
                    scheduleOfflineRetry();
                }
                return;
            }
            offlinePageVisible = false;
            offlineRetryHandler.removeCallbacks(offlineRetryTask);
            // Drops back history, then loads the last recorded portal page, or firstPageUrl if
            // none was recorded.
            webView.clearHistory();
            webView.loadUrl(offlineRetryUrl == null ? firstPageUrl : offlineRetryUrl);
        });
    }

    // Handles app:// links from the local pages (e.g. the offline page).
    private boolean handleAppUri(WebView view, Uri uri) {
        if (uri == null || !"app".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String action = uri.getHost();
        if ("start-live".equalsIgnoreCase(action)) {
            // Leaving the offline page, so a failed load shows it again.
            offlinePageVisible = false;
            view.loadUrl(LIVE_CLASS_URL);
            return true;
        }
        if ("settings".equalsIgnoreCase(action)) {
            openNetworkSettings();
            return true;
        }
        return false;
    }

    /**
     * A device without a wireless settings screen gets a toast instead of a crash.
     */
    private void openNetworkSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        } catch (ActivityNotFoundException error) {
            Toast.makeText(
                    this,
                    "Network settings are unavailable.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Path checks here and below lowercase the path and ignore the query and host. For example,
     * /Student/Class_Live.php?x=1 matches.
     */
    private boolean isLiveHubUri(Uri uri) {
        String path = uri == null ? null : uri.getPath();
        return path != null && path.toLowerCase(Locale.ROOT).endsWith("/class_live.php");
    }

    private boolean isLivePageUri(Uri uri) {
        String path = uri == null ? null : uri.getPath();
        if (path == null) {
            return false;
        }
        String normalizedPath = path.toLowerCase(Locale.ROOT);
        return normalizedPath.endsWith("/live_landing.php")
                || normalizedPath.endsWith("/live_class.php")
                || normalizedPath.endsWith("/class_live.php");
    }

    private boolean isFeesPageUri(Uri uri) {
        String path = uri == null ? null : uri.getPath();
        return path != null && path.toLowerCase(Locale.ROOT).endsWith("/fees.php");
    }

    /**
     * The first matching suffix wins, and the live paths are checked last. A null or unmatched
     * path gets "Student Account".
     */
    private String titleForPage(Uri uri) {
        String path = uri == null ? null : uri.getPath();
        if (path == null) {
            return "Student Account";
        }
        String normalizedPath = path.toLowerCase(Locale.ROOT);
        if (normalizedPath.endsWith("/fees.php")) {
            return "Fees";
        }
        if (normalizedPath.endsWith("/library_books.php")) {
            return "Library Books";
        }
        if (normalizedPath.endsWith("/library_papers.php")) {
            return "Past Papers";
        }
        if (normalizedPath.endsWith("/papers_zip.php")) {
            return "Past Papers ZIP";
        }
        if (normalizedPath.endsWith("/syllabus.php")) {
            return "Syllabus";
        }
        if (normalizedPath.endsWith("/quiz.php")) {
            return "Practice Quiz";
        }
        if (normalizedPath.endsWith("/ai.php")) {
            return "AI Study Help";
        }
        if (normalizedPath.endsWith("/results.php")) {
            return "Results";
        }
        if (isLivePageUri(uri)) {
            return "Live Lessons";
        }
        return "Student Account";
    }

    /**
     * NEW_TASK with CLEAR_TASK replaces the whole task with MainActivity. Transition animations
     * are turned off and this activity finishes.
     */
    private void openNativeLiveLanding() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("open_live_landing", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    private boolean isLiveLandingUri(Uri uri) {
        String path = uri == null ? null : uri.getPath();
        return path != null && path.toLowerCase(Locale.ROOT).endsWith("/live_landing.php");
    }

    private boolean isLiveClassPageUri(Uri uri) {
        String path = uri == null ? null : uri.getPath();
        return path != null && path.toLowerCase(Locale.ROOT).endsWith("/live_class.php");
    }

    /**
     * Pages whose path ends with one of these names open without the app header.
     */
    private boolean isHeaderlessTrustedPage(Uri uri) {
        String path = uri == null ? null : uri.getPath();
        if (path == null) {
            return false;
        }
        String normalizedPath = path.toLowerCase(Locale.ROOT);
        return normalizedPath.endsWith("/favorites.php")
                || normalizedPath.endsWith("/downloads.php")
                || normalizedPath.endsWith("/assignments.php")
                || normalizedPath.endsWith("/programs.php")
                || normalizedPath.endsWith("/adverts.php");
    }

    /**
     * Forgot-password and signup open AuthActivity, and login restarts the task into MainActivity.
     * Signup passes referral_code, or ref when that is absent or empty, so the value may be null.
     * The caller finishes this activity when true is returned.
     */
    private boolean openNativeAuth(Uri uri) {
        String path = uri == null ? null : uri.getPath();
        if (path == null) {
            return false;
        }
        String normalizedPath = path.toLowerCase(Locale.ROOT);
        if (normalizedPath.endsWith("/forgot_password.php")) {
            startActivity(AuthActivity.createIntent(this, "forgot"));
            return true;
        }
        if (normalizedPath.endsWith("/signup.php")) {
            String referral = uri.getQueryParameter("referral_code");
            if (referral == null || referral.isEmpty()) {
                referral = uri.getQueryParameter("ref");
            }
            startActivity(AuthActivity.createIntent(
                    this,
                    "signup",
                    referral));
            return true;
        }
        if (normalizedPath.endsWith("/login.php")) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("open_native_login", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Accepts only https and a host equal to the portal domain or ending with a dot plus that
     * domain. A subdomain passes, while a host that merely ends with the domain text without the
     * dot, or uses http, fails.
     */
    private boolean isTrustedUri(Uri uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return "learning-portal.example".equals(host) || host.endsWith(".learning-portal.example");
    }

    /**
     * Unlike the other path checks, this suffix match is case-sensitive. A missing id makes
     * parseInt throw, so ?id=abc, a missing id or ?id=0 all return false and the URL loads in the
     * WebView.
     */
    private boolean openNativeVideo(Uri uri) {
        String path = uri == null ? null : uri.getPath();
        if (path == null || !path.endsWith("/view_video.php")) {
            return false;
        }
        final int videoId;
        try {
            videoId = Integer.parseInt(uri.getQueryParameter("id"));
        } catch (NumberFormatException | NullPointerException ignored) {
            return false;
        }
        if (videoId <= 0) {
            return false;
        }
        // Prefers the WebView's current cookies for this URL and falls back to the cookies passed
        // in the intent.
        String cookieHeader = CookieManager.getInstance().getCookie(uri.toString());
        if (cookieHeader == null || cookieHeader.isEmpty()) {
            cookieHeader = getIntent().getStringExtra(EXTRA_COOKIES);
        }
        StudentApi api = new StudentApi(this);
        // If the session import fails, a toast is shown but the video screen still opens.
        try {
            api.replaceCookiesFromHeader(cookieHeader);
        } catch (IOException error) {
            Log.e("TrustedWebView", "Unable to import the website session.", error);
            Toast.makeText(
                    this,
                    "Unable to synchronize your sign-in session.",
                    Toast.LENGTH_LONG).show();
        }
        Intent intent = new Intent(this, VideoDetailActivity.class);
        intent.putExtra("video_id", videoId);
        intent.putExtra("video_cookies",
                api.cookiesForTrustedPages());
        startActivity(intent);
        return true;
    }

    private boolean openNativeContactJoin(Uri uri) {
        String path = uri == null ? null : uri.getPath();
        if (path == null) {
            return false;
        }
        String normalizedPath = path.toLowerCase(Locale.ROOT);
        // Matches the bare "/contact" or "/join" paths exactly, or any path ending in contact.php
        // or join.php.
        if ("/contact".equals(normalizedPath) || normalizedPath.endsWith("/contact.php")) {
            startActivity(ContactJoinActivity.contactIntent(this));
            return true;
        }
        if ("/join".equals(normalizedPath) || normalizedPath.endsWith("/join.php")) {
            startActivity(ContactJoinActivity.joinIntent(this));
            return true;
        }
        return false;
    }

    /**
     * Hands the URI to whichever app handles ACTION_VIEW, and shows a toast when none can.
     */
    private void openOutsideApp(Uri uri) {
        if (uri == null) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException error) {
            Toast.makeText(
                    this,
                    "No app can open this link.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Surface and text colors follow darkTheme. feesLoadingHtml reuses them so the spinner page
     * matches the native views.
     */
    private int surfaceColor() {
        return darkTheme ? Color.BLACK : Color.WHITE;
    }

    private int textColor() {
        return darkTheme ? Color.rgb(245, 245, 245) : Color.rgb(31, 41, 55);
    }

    /**
     * The spinner is pure CSS animation, so it runs in the overlay WebView with JavaScript
     * disabled. The track and arc colors switch with the theme.
     */
    private String feesLoadingHtml() {
        String spinnerTrack = darkTheme ? "#263445" : "#DBEAFE";
        String spinnerPrimary = darkTheme ? "#6AA8FF" : "#2563EB";
        return "<!doctype html><html><head>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>"
                + "html,body{width:100%;height:100%;margin:0;}"
                + "body{display:grid;place-items:center;background:" + htmlColor(surfaceColor())
                + ";color:" + htmlColor(textColor())
                + ";font-family:Arial,sans-serif;}"
                + ".status{text-align:center;padding:24px;}"
                + ".spinner{width:44px;height:44px;margin:0 auto 16px;"
                + "border:4px solid " + spinnerTrack + ";border-top-color:" + spinnerPrimary + ";"
                + "border-radius:50%;animation:spin .8s linear infinite;}"
                + "p{margin:0;font-size:15px;font-weight:600;}"
                + "@keyframes spin{to{transform:rotate(360deg);}}"
                + "</style></head><body>"
                + "<main class=\"status\" role=\"status\" aria-live=\"polite\">"
                + "<div class=\"spinner\"></div>"
                + "<p>Please wait while the fees page loads.</p>"
                + "</main></body></html>";
    }

    /**
     * Masking drops the alpha byte. Color.WHITE gives "#FFFFFF" and rgb(31, 41, 55) gives
     * "#1F2937".
     */
    private String htmlColor(int color) {
        return String.format(Locale.ROOT, "#%06X", 0xFFFFFF & color);
    }

    /**
     * Counts as home when the URL passes isTrustedUri and its path is empty, "/" or ends with
     * /index.php. Any query is ignored.
     */
    private boolean isAuthComplete(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        return isTrustedUri(uri)
                && path != null
                && (path.isEmpty()
                || "/".equals(path)
                || path.endsWith("/index.php"));
    }

    /**
     * The guard keeps repeated onPageFinished calls from setting the result twice. Cookies are
     * flushed, then read for the student host, and a null header becomes an empty string.
     */
    private void finishAuthFlow() {
        if (isFinishing()) {
            return;
        }
        CookieManager.getInstance().flush();
        String cookieHeader = CookieManager.getInstance()
                .getCookie("https://www.student.learning-portal.example/");
        Intent result = new Intent();
        result.putExtra(EXTRA_COOKIES, cookieHeader == null ? "" : cookieHeader);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Rounds to the nearest pixel. At a density of 2.75, dp(54) is 148.5, which becomes 149.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming with the offline page shown tries a reload at once and also restarts polling.
        activityResumed = true;
        if (offlinePageVisible) {
            reloadPageWhenOnline();
            scheduleOfflineRetry();
        }
    }

    @Override
    protected void onPause() {
        // Clearing activityResumed also makes network callbacks and pending reloads return early
        // while paused.
        activityResumed = false;
        offlineRetryHandler.removeCallbacks(offlineRetryTask);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Mirrors the header back button: it closes while offline, otherwise steps back through
        // WebView history.
        if (offlinePageVisible) {
            finish();
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending retries are removed and the callback unregistered before the WebView is
        // destroyed. Nulling webView makes any late posted work return early on its null checks.
        offlineRetryHandler.removeCallbacks(offlineRetryTask);
        if (connectivityManager != null && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}

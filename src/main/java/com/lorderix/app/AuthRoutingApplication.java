/*
 * Watches the MainActivity window through application-wide lifecycle callbacks and, on every
 * layout pass of its decor view, reads the activity's private screen state by reflection. It uses
 * that state to send some screens to separate Activities (subscription, live landing, sign-up,
 * referral, join and two web pages) and to patch the view tree in place. Per-window state sits in
 * WeakHashMaps keyed by the decor view. One-shot launch guards are plain fields shared by all
 * windows. A detour hides the content view and records a return screen, onActivityResumed restores
 * both, and onActivityDestroyed clears all state and detaches the listener.
 */
package com.lorderix.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

/** Routes the existing native shell to app-owned authentication and selected trusted pages. */
public final class AuthRoutingApplication extends Application
        implements Application.ActivityLifecycleCallbacks {
    /**
     * Keeps the exact listener instance added in onActivityCreated so onActivityDestroyed can
     * remove that same object; weak keys let an entry disappear once its decor view is collected.
     */
    private final WeakHashMap<View, ViewTreeObserver.OnGlobalLayoutListener> listeners =
            new WeakHashMap<>();
    /**
     * Holds the first child of the content view seen on the last pass for each decor; while it
     * stays the same object, the registration wiring at the end of routeNativeScreens is
     * skipped.
     */
    private final WeakHashMap<View, View> contentRoots = new WeakHashMap<>();
    /**
     * Maps a decor to the Home contents layout that currently carries the ads view; the entry is
     * dropped when the ads are removed or the screen is not HOME.
     */
    private final WeakHashMap<View, View> homeAdsViews = new WeakHashMap<>();
    /**
     * Most recent screen name per decor other than LOGIN and SIGNUP, used as the destination after
     * a live or web-page detour.
     */
    private final WeakHashMap<View, String> lastNativeScreens = new WeakHashMap<>();
    /**
     * Screen to show again when the web-page Activity returns; onActivityResumed reads and removes
     * it.
     */
    private final WeakHashMap<View, String> trustedReturnScreens = new WeakHashMap<>();
    /**
     * Screen to show again when the live landing Activity returns, with the same read-and-remove
     * handling in onActivityResumed.
     */
    private final WeakHashMap<View, String> liveReturnScreens = new WeakHashMap<>();
    /**
     * Marks that this decor's intent already had its live extra acted on; the intent stays the
     * same across layout passes, so without this mark every pass would reroute.
     */
    private final WeakHashMap<View, Boolean> liveDeepLinkHandled = new WeakHashMap<>();
    /**
     * Same once-per-decor mark for the EXTRA_NATIVE_SCREEN deep link.
     */
    private final WeakHashMap<View, Boolean> nativeDeepLinkHandled = new WeakHashMap<>();
    /**
     * Set when AuthActivity is opened for the detected registration form, and cleared once the
     * form is gone, so each appearance of the form launches sign-up only once.
     */
    private boolean signupScreenRouted;
    /**
     * Guards against starting SubscriptionActivity again on each layout pass while the screen
     * stays SUBSCRIPTION.
     */
    private boolean subscriptionScreenRouted;
    /**
     * True from launching LiveLandingActivity until the next resume of MainActivity, which treats
     * it as the signal to restore the return screen.
     */
    private boolean liveLandingRouted;
    /**
     * Name of the web page last launched, or null; a non-null value tells onActivityResumed that a
     * page detour is being returned from.
     */
    private String trustedPageRouted;

    /** Intent extras used to ask the launcher Activity to open a native destination. */
    static final String EXTRA_NATIVE_SCREEN = "lymon_native_screen";
    /**
     * Path written into MainActivity's materialPath before the requested screen is shown; null or
     * empty values are ignored.
     */
    static final String EXTRA_NATIVE_MATERIAL_PATH = "lymon_native_material_path";
    /**
     * Read with a default of 0, so a missing extra and any value of zero or below leave the
     * assignment untouched.
     */
    static final String EXTRA_NATIVE_ASSIGNMENT_ID = "lymon_native_assignment_id";
    /**
     * Only used together with EXTRA_NATIVE_RESOURCE_ID; a type without a positive id is ignored.
     */
    static final String EXTRA_NATIVE_RESOURCE_TYPE = "lymon_native_resource_type";
    static final String EXTRA_NATIVE_RESOURCE_ID = "lymon_native_resource_id";

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here, before any Activity exists, means the first MainActivity is already
        // seen by onActivityCreated.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only MainActivity, matched by exact class name, gets a layout listener; every other
        // Activity passes through untouched.
        if (!isMainActivity(activity)) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        // The lambda captures this activity and decor and runs on every global layout, so each
        // branch it reaches must be guarded or harmless to repeat.
        ViewTreeObserver.OnGlobalLayoutListener listener =
                () -> routeNativeScreens(activity, decor);
        listeners.put(decor, listener);
        decor.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    /**
     * Checks cases in a fixed priority, and most of them return early: subscription, live deep
     * link, native deep link, LIVE screen, web page, then in-place view patches. For example, a
     * FEES screen never reaches the referral or ads steps on that pass.
     */
    private void routeNativeScreens(Activity activity, View decor) {
        // Switches the launcher to SETTINGS before opening SubscriptionActivity, so SETTINGS, not
        // SUBSCRIPTION, is showing underneath; the guard is reset on the first pass where the
        // screen is no longer SUBSCRIPTION.
        if (isSubscriptionScreen(activity)) {
            if (!subscriptionScreenRouted) {
                subscriptionScreenRouted = true;
                showMainActivityScreen(activity, "SETTINGS");
                activity.startActivity(SubscriptionActivity.createIntent(activity));
            }
            return;
        }
        subscriptionScreenRouted = false;

        // A live deep link goes through the native login request for LIVE instead of opening the
        // live landing directly.
        if (activity.getIntent().getBooleanExtra("open_live_landing", false)
                && !liveDeepLinkHandled.containsKey(decor)) {
            liveDeepLinkHandled.put(decor, true);
            requestMainActivityLogin(activity, "LIVE");
            return;
        }

        String requestedScreen = activity.getIntent().getStringExtra(EXTRA_NATIVE_SCREEN);
        // The detail fields are written before showScreen so the destination can read them when it
        // renders.
        if (requestedScreen != null && !nativeDeepLinkHandled.containsKey(decor)) {
            nativeDeepLinkHandled.put(decor, true);
            String requestedMaterialPath =
                    activity.getIntent().getStringExtra(EXTRA_NATIVE_MATERIAL_PATH);
            if (requestedMaterialPath != null && !requestedMaterialPath.isEmpty()) {
                setMainActivityMaterialPath(activity, requestedMaterialPath);
            }
            int requestedAssignmentId =
                    activity.getIntent().getIntExtra(EXTRA_NATIVE_ASSIGNMENT_ID, 0);
            if (requestedAssignmentId > 0) {
                setMainActivityAssignmentId(activity, requestedAssignmentId);
            }
            String requestedResourceType =
                    activity.getIntent().getStringExtra(EXTRA_NATIVE_RESOURCE_TYPE);
            int requestedResourceId =
                    activity.getIntent().getIntExtra(EXTRA_NATIVE_RESOURCE_ID, 0);
            // Requires an actual MainActivity instance because this is a direct call, and needs
            // both a type and a positive id.
            if (activity instanceof MainActivity && requestedResourceType != null
                    && requestedResourceId > 0) {
                ((MainActivity) activity).setNativeResourceDetail(
                        requestedResourceType, requestedResourceId);
            }
            showMainActivityScreen(activity, requestedScreen);
            return;
        }

        String nativeScreen = currentScreenName(activity);
        // While on LIVE and logged out, every layout pass requests login again; once logged in,
        // the landing is opened a single time until the next resume clears liveLandingRouted.
        if ("LIVE".equals(nativeScreen)) {
            if (!isMainActivityLoggedIn(activity)) {
                requestMainActivityLogin(activity, "LIVE");
                return;
            }
            if (!liveLandingRouted) {
                liveLandingRouted = true;
                String returnScreen = lastNativeScreens.get(decor);
                // Falls back to HOME when no earlier screen was recorded for this decor.
                liveReturnScreens.put(decor, returnScreen != null ? returnScreen : "HOME");
                View content = activity.findViewById(android.R.id.content);
                if (content != null) {
                    // Hides the native content so the LIVE screen does not show behind the landing
                    // Activity; onActivityResumed makes it visible again.
                    content.setVisibility(View.INVISIBLE);
                }
                activity.startActivity(LiveLandingActivity.createIntent(activity));
                // Zero animations make the switch to the landing Activity appear immediate.
                activity.overridePendingTransition(0, 0);
            }
            return;
        }

        // The return screen is recorded and the content hidden on every pass while on FEES or
        // DOWNLOADS, but the Activity starts only when the page differs from trustedPageRouted.
        String trustedPage = trustedPageFor(activity);
        if (trustedPage != null) {
            String returnScreen = lastNativeScreens.get(decor);
            trustedReturnScreens.put(decor, returnScreen != null ? returnScreen : "HOME");
            View content = activity.findViewById(android.R.id.content);
            if (content != null) {
                content.setVisibility(View.INVISIBLE);
            }
            if (!trustedPage.equals(trustedPageRouted)) {
                trustedPageRouted = trustedPage;
                Intent intent = new Intent(activity, TrustedWebViewActivity.class);
                intent.putExtra("trusted_url",
                        "https://www.student.learning-portal.example/" + trustedPage);
                intent.putExtra("trusted_cookies",
                        new StudentApi(activity).cookiesForTrustedPages());
                intent.putExtra("show_app_header", false);
                activity.startActivity(intent);
            }
            return;
        }
        // Reaching this point means no page screen is showing, so the guard is reset and the same
        // page can be launched again later.
        trustedPageRouted = null;
        // Login and sign-up screens are never stored, so a detour never returns to an auth screen.
        if (nativeScreen != null && !"LOGIN".equals(nativeScreen)
                && !"SIGNUP".equals(nativeScreen)) {
            lastNativeScreens.put(decor, nativeScreen);
        }

        View content = activity.findViewById(android.R.id.content);
        ViewGroup contentGroup = content instanceof ViewGroup ? (ViewGroup) content : null;
        // An empty or non-ViewGroup content view leaves root null.
        View root = contentGroup != null && contentGroup.getChildCount() > 0
                ? contentGroup.getChildAt(0) : null;
        // Runs on every Settings pass; the avatar label stops matching after its text is replaced,
        // and info texts are skipped once tagged.
        if (isSettingsScreen(activity)) {
            applySettingsVisualFixes(activity, decor, settingsPrimaryColor(activity));
        }
        View referral = findText(decor, "Referral & Earn");
        // The tag marks a wired view, so the listener is attached once; the parent gets the same
        // listener so taps on the surrounding row also open referrals.
        if (referral instanceof TextView && !isReferralRouted(referral)) {
            View.OnClickListener openReferrals =
                    view -> activity.startActivity(ReferralActivity.createIntent(activity));
            referral.setTag("lymon-referral-route");
            referral.setOnClickListener(openReferrals);
            if (referral.getParent() instanceof View) {
                ((View) referral.getParent()).setOnClickListener(openReferrals);
            }
        }

        View joinHeading = findText(decor, "Learn, share and discuss together");
        // Tagging before launching means a later pass with the same heading view does not open the
        // join screen again; switching to PROFILE leaves that screen showing underneath.
        if (joinHeading instanceof TextView && !isRoutedJoin(joinHeading)) {
            joinHeading.setTag("lymon-join-route");
            showMainActivityProfile(activity);
            activity.startActivity(ContactJoinActivity.joinIntent(activity));
        }

        View helpTitle = findText(decor, "Help and Support");
        if (helpTitle instanceof TextView && helpTitle.getParent() instanceof ViewGroup) {
            ViewGroup header = (ViewGroup) helpTitle.getParent();
            // With a title, a back control and a trailing label, the header has 3 children, so the
            // last is removed; it then has 2, so later passes leave it alone.
            if (header.getChildCount() > 2) {
                View language = header.getChildAt(header.getChildCount() - 1);
                if (language instanceof TextView) {
                    header.removeView(language);
                }
            }
        }

        if (isHomeScreen(activity)) {
            View homeContents = findHomeContents(decor);
            if (homeContents instanceof LinearLayout) {
                LinearLayout contents = (LinearLayout) homeContents;
                View existingAds = findHomeAdsView(contents);
                // Ads show only on HOME with subject "All" (any case) and search closed; the view
                // is inserted at index 0 once and found again by its tag afterward.
                if (isAllSubjectSelected(activity) && !isHomeSearchOpen(activity)) {
                    if (existingAds == null) {
                        HomeAdsView ads = new HomeAdsView(activity);
                        ads.setTag("lymon-home-ads");
                        contents.addView(ads, 0, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        existingAds = ads;
                    }
                    existingAds.setVisibility(View.VISIBLE);
                    homeAdsViews.put(decor, homeContents);
                } else {
                    if (existingAds != null) {
                        contents.removeView(existingAds);
                    }
                    homeAdsViews.remove(decor);
                }
            }
        } else {
            homeAdsViews.remove(decor);
        }

        // Compares by reference; every step below runs only when the content root changed, and a
        // null root with no stored entry also returns here.
        if (contentRoots.get(decor) == root) {
            return;
        }
        contentRoots.put(decor, root);

        View registration = findText(decor, "Register here");
        // The tag prevents rewiring; the parent also opens sign-up so the whole link row responds.
        if (registration instanceof TextView && !isRouted(registration)) {
            View.OnClickListener openRegistration =
                    view -> activity.startActivity(AuthActivity.createIntent(activity, "signup"));
            registration.setTag("lymon-auth-route");
            registration.setOnClickListener(openRegistration);
            if (registration.getParent() instanceof View) {
                ((View) registration.getParent()).setOnClickListener(openRegistration);
            }
        }

        // The registration form counts as showing only when both labels are found.
        boolean onRegistration = findText(decor, "Create Account") != null
                && findText(decor, "Education Level") != null;
        if (onRegistration && !signupScreenRouted) {
            signupScreenRouted = true;
            activity.startActivity(AuthActivity.createIntent(activity, "signup"));
        } else if (!onRegistration) {
            signupScreenRouted = false;
        }
    }

    /**
     * Only FEES and DOWNLOADS map to a page; any other screen, or an unreadable one, gives null.
     */
    private String trustedPageFor(Activity activity) {
        String screen = currentScreenName(activity);
        if (screen == null) {
            return null;
        }
        if ("FEES".equals(screen)) {
            return "fees.php";
        }
        if ("DOWNLOADS".equals(screen)) {
            return "downloads.php";
        }
        return null;
    }

    /**
     * Reads the private isLoggedIn field; any failure counts as logged out, so LIVE falls back to
     * a login request.
     */
    private boolean isMainActivityLoggedIn(Activity activity) {
        try {
            Field loggedIn = activity.getClass().getDeclaredField("isLoggedIn");
            loggedIn.setAccessible(true);
            return loggedIn.getBoolean(activity);
        } catch (ReflectiveOperationException | RuntimeException error) {
            Log.e("AuthRoutingApplication", "Unable to verify the login state before opening Live.", error);
            return false;
        }
    }

    /**
     * Looks up the constant named screenName on the runtime class of currentScreen's value and
     * passes it to requestLoginFor, whose parameter type is the field's declared type. A null
     * current screen throws inside the try, which leads to the LOGIN fallback.
     */
    private void requestMainActivityLogin(Activity activity, String screenName) {
        try {
            Field currentScreenField = activity.getClass().getDeclaredField("currentScreen");
            currentScreenField.setAccessible(true);
            Object currentScreen = currentScreenField.get(activity);
            Field screenField = currentScreen.getClass().getDeclaredField(screenName);
            screenField.setAccessible(true);
            // The constant is a static field, so it is read with a null instance.
            Object screen = screenField.get(null);
            Method method = activity.getClass()
                    .getDeclaredMethod("requestLoginFor", currentScreenField.getType());
            method.setAccessible(true);
            method.invoke(activity, screen);
        } catch (ReflectiveOperationException | RuntimeException error) {
            Log.e("AuthRoutingApplication", "Unable to route the Live request through native login.", error);
            showMainActivityScreen(activity, "LOGIN");
        }
    }

    /**
     * A failure is only logged; showMainActivityScreen still runs afterward without the path.
     */
    private void setMainActivityMaterialPath(Activity activity, String materialPath) {
        try {
            Field field = activity.getClass().getDeclaredField("materialPath");
            field.setAccessible(true);
            field.set(activity, materialPath);
        } catch (ReflectiveOperationException | RuntimeException error) {
            Log.e("AuthRoutingApplication", "Unable to open the requested native materials page.", error);
        }
    }

    /**
     * Same as setMainActivityMaterialPath: a failure only skips the assignment, and navigation
     * continues.
     */
    private void setMainActivityAssignmentId(Activity activity, int assignmentId) {
        try {
            Field field = activity.getClass().getDeclaredField("activeAssignmentId");
            field.setAccessible(true);
            field.setInt(activity, assignmentId);
        } catch (ReflectiveOperationException | RuntimeException error) {
            Log.e("AuthRoutingApplication", "Unable to open the requested native assignment.", error);
        }
    }

    /**
     * Returns the current screen's toString (the constant name for an enum that does not override
     * it), or null when the screen is unset or the field cannot be read.
     */
    private String currentScreenName(Activity activity) {
        try {
            Field field = activity.getClass().getDeclaredField("currentScreen");
            field.setAccessible(true);
            Object screen = field.get(activity);
            return screen != null ? screen.toString() : null;
        } catch (ReflectiveOperationException | RuntimeException error) {
            Log.e("AuthRoutingApplication", "Unable to determine the active app screen.", error);
            return null;
        }
    }

    private boolean isRouted(View view) {
        // The tag values act as markers, so a view that was already wired is recognised on later
        // layout passes.
        return "lymon-auth-route".equals(view.getTag());
    }

    private boolean isReferralRouted(View view) {
        return "lymon-referral-route".equals(view.getTag());
    }

    private boolean isRoutedJoin(View view) {
        return "lymon-join-route".equals(view.getTag());
    }

    private boolean isHomeScreen(Activity activity) {
        try {
            Field field = activity.getClass().getDeclaredField("currentScreen");
            field.setAccessible(true);
            Object screen = field.get(activity);
            return screen != null && "HOME".equals(screen.toString());
        } catch (ReflectiveOperationException | RuntimeException error) {
            Log.e("AuthRoutingApplication", "Unable to determine the active app screen.", error);
            return false;
        }
    }

    /**
     * Requires selectedSubject to be a String; any other type or null counts as not "All".
     */
    private boolean isAllSubjectSelected(Activity activity) {
        try {
            Field field = activity.getClass().getDeclaredField("selectedSubject");
            field.setAccessible(true);
            Object subject = field.get(activity);
            return subject instanceof String && "All".equalsIgnoreCase((String) subject);
        } catch (ReflectiveOperationException | RuntimeException error) {
            Log.e("AuthRoutingApplication", "Unable to determine the selected Home subject.", error);
            return false;
        }
    }

    /**
     * A failure reads as search closed, which on its own allows the ads to be added.
     */
    private boolean isHomeSearchOpen(Activity activity) {
        try {
            Field field = activity.getClass().getDeclaredField("searchOpen");
            field.setAccessible(true);
            return field.getBoolean(activity);
        } catch (ReflectiveOperationException | RuntimeException error) {
            Log.e("AuthRoutingApplication", "Unable to determine whether Home search is active.",
                    error);
            return false;
        }
    }

    private boolean isSubscriptionScreen(Activity activity) {
        try {
            Field field = activity.getClass().getDeclaredField("currentScreen");
            field.setAccessible(true);
            Object screen = field.get(activity);
            return screen != null && "SUBSCRIPTION".equals(screen.toString());
        } catch (ReflectiveOperationException | RuntimeException error) {
            Log.e("AuthRoutingApplication", "Unable to determine whether the subscription screen is active.", error);
            return false;
        }
    }

    private boolean isSettingsScreen(Activity activity) {
        try {
            Field field = activity.getClass().getDeclaredField("currentScreen");
            field.setAccessible(true);
            Object screen = field.get(activity);
            return screen != null && "SETTINGS".equals(screen.toString());
        } catch (ReflectiveOperationException | RuntimeException error) {
            Log.e("AuthRoutingApplication", "Unable to determine whether the Settings screen is active.", error);
            return false;
        }
    }

    /**
     * Walks the whole tree depth-first from the decor. The avatar "TAP TO CHANGE" label becomes an
     * icon glyph in the bundled font, drawn on a primary-colored circle, and the listed info
     * paragraphs are made to wrap fully.
     */
    private void applySettingsVisualFixes(Activity activity, View root, int primary) {
        if (root instanceof TextView) {
            TextView textView = (TextView) root;
            String value = textView.getText().toString().trim();
            if ("TAP TO CHANGE".equals(value)) {
                textView.setText("\uf304");
                textView.setTypeface(Typeface.createFromAsset(
                        activity.getAssets(), "fonts/fa-solid-900.ttf"));
                textView.setTextSize(16);
                textView.setTextColor(Color.WHITE);
                textView.setGravity(Gravity.CENTER);
                textView.setContentDescription("Edit profile picture");
                textView.setClickable(true);
                textView.setFocusable(true);
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(primary);
                // Sizes go through dp: at density 2.0, the 2 dp stroke is 4 px and the 34 dp badge
                // is 68 px.
                circle.setStroke(dp(activity, 2), Color.WHITE);
                textView.setBackground(circle);
                View avatarBoundary = textView.getParent() instanceof View
                        ? (View) textView.getParent() : null;
                // Only a FrameLayout parent lets the badge sit at the bottom-end corner; taps are
                // forwarded to the parent so the avatar's own click handling runs.
                if (avatarBoundary instanceof FrameLayout) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            dp(activity, 34), dp(activity, 34), Gravity.END | Gravity.BOTTOM);
                    params.setMargins(0, 0, dp(activity, 2), dp(activity, 2));
                    textView.setLayoutParams(params);
                    textView.setOnClickListener(view -> avatarBoundary.performClick());
                }
                textView.setTag("lymon-avatar-edit");
            } else if (isSettingsInfo(value) && !"lymon-settings-info".equals(textView.getTag())) {
                textView.setSingleLine(false);
                textView.setMaxLines(Integer.MAX_VALUE);
                textView.setEllipsize(null);
                textView.setHorizontallyScrolling(false);
                textView.setLineSpacing(dp(activity, 2), 1f);
                if (textView.getParent() instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) textView.getParent();
                    // Turning off clipping keeps the extra wrapped lines from being cut at the
                    // parent's bounds.
                    group.setClipChildren(false);
                    group.setClipToPadding(false);
                }
                textView.setTag("lymon-settings-info");
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) {
                applySettingsVisualFixes(activity, group.getChildAt(index), primary);
            }
        }
    }

    private boolean isSettingsInfo(String value) {
        // Prefix matches, so each paragraph is still recognised whatever text follows its opening
        // words.
        return value.startsWith("Biometric login uses your device's fingerprint")
                || value.startsWith("These are the devices currently signed in")
                || value.startsWith("Choose the language you'd like your video lessons")
                || value.startsWith("Choose how the app looks.");
    }

    /**
     * Calls the activity's private settingsPrimary method; any failure, including a null result,
     * returns the fixed fallback color.
     */
    private int settingsPrimaryColor(Activity activity) {
        try {
            Method method = activity.getClass().getDeclaredMethod("settingsPrimary");
            method.setAccessible(true);
            return (Integer) method.invoke(activity);
        } catch (ReflectiveOperationException | RuntimeException error) {
            Log.e("AuthRoutingApplication", "Unable to read the Settings primary color; using the PHP default.", error);
            return Color.rgb(26, 115, 232);
        }
    }

    private int dp(Activity activity, int value) {
        // Rounds to the nearest pixel: at density 2.625, 34 dp gives 89.25, which becomes 89.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private void showMainActivityProfile(Activity activity) {
        showMainActivityScreen(activity, "PROFILE");
    }

    /**
     * Uses the same constant lookup as requestMainActivityLogin but calls showScreen; a failure is
     * only logged and leaves the current screen in place.
     */
    private void showMainActivityScreen(Activity activity, String screenName) {
        try {
            Field currentScreenField = activity.getClass().getDeclaredField("currentScreen");
            currentScreenField.setAccessible(true);
            Object currentScreen = currentScreenField.get(activity);
            Field screenField = currentScreen.getClass().getDeclaredField(screenName);
            screenField.setAccessible(true);
            Object screen = screenField.get(null);
            Method method = activity.getClass()
                    .getDeclaredMethod("showScreen", currentScreenField.getType());
            method.setAccessible(true);
            method.invoke(activity, screen);
        } catch (ReflectiveOperationException | RuntimeException error) {
            Log.e("AuthRoutingApplication", "Unable to return the launcher to " + screenName + ".", error);
        }
    }

    private View findHomeAdsView(LinearLayout contents) {
        // Checks direct children only, which matches where the ads view is inserted.
        for (int index = 0; index < contents.getChildCount(); index++) {
            View child = contents.getChildAt(index);
            if ("lymon-home-ads".equals(child.getTag())) {
                return child;
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first ScrollView whose first child is a LinearLayout; a
     * ScrollView with another kind of child is searched further down.
     */
    private View findHomeContents(View view) {
        if (view instanceof ScrollView) {
            View child = ((ScrollView) view).getChildAt(0);
            if (child instanceof LinearLayout) {
                return child;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = findHomeContents(group.getChildAt(index));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search returning the first TextView whose trimmed text equals expected exactly,
     * case-sensitive, or null.
     */
    private View findText(View view, String expected) {
        if (view instanceof TextView && expected.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = findText(group.getChildAt(index), expected);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private boolean isMainActivity(Activity activity) {
        // Exact name match, so a subclass of MainActivity would not be routed.
        return "com.lorderix.app.MainActivity".equals(activity.getClass().getName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!isMainActivity(activity)) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        // The live detour is checked before the page detour: both show their recorded screen (HOME
        // by default), make the content visible and store that screen as the latest native screen.
        if (liveLandingRouted) {
            String returnScreen = liveReturnScreens.remove(decor);
            if (returnScreen == null) {
                returnScreen = "HOME";
            }
            liveLandingRouted = false;
            View content = activity.findViewById(android.R.id.content);
            if (content != null) {
                content.setVisibility(View.VISIBLE);
            }
            lastNativeScreens.put(decor, returnScreen);
            showMainActivityScreen(activity, returnScreen);
            return;
        }
        // Nothing to restore when no page detour is pending, as on an ordinary resume.
        if (trustedPageRouted == null) {
            return;
        }
        String returnScreen = trustedReturnScreens.remove(decor);
        if (returnScreen == null) {
            returnScreen = "HOME";
        }
        trustedPageRouted = null;
        View content = activity.findViewById(android.R.id.content);
        if (content != null) {
            content.setVisibility(View.VISIBLE);
        }
        lastNativeScreens.put(decor, returnScreen);
        showMainActivityScreen(activity, returnScreen);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (!isMainActivity(activity)) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        // Clears every per-decor entry for this window and detaches its listener, but only while
        // the observer is still alive.
        ViewTreeObserver.OnGlobalLayoutListener listener = listeners.remove(decor);
        contentRoots.remove(decor);
        homeAdsViews.remove(decor);
        lastNativeScreens.remove(decor);
        trustedReturnScreens.remove(decor);
        liveReturnScreens.remove(decor);
        liveDeepLinkHandled.remove(decor);
        nativeDeepLinkHandled.remove(decor);
        if (listener != null && decor.getViewTreeObserver().isAlive()) {
            decor.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
        // The guards are shared fields, so they are reset here for all windows, not only this one.
        signupScreenRouted = false;
        subscriptionScreenRouted = false;
        liveLandingRouted = false;
        trustedPageRouted = null;
    }
}

/*
 * Drives MainActivity, the shell, from a plain launch or from an intent naming a native screen.
 * Each test asserts the private currentScreen value, the views the shell builds, and the
 * activities it starts. Tests that check a start happens only once call nextStarted a second time
 * and expect null. controller keeps the last launch, so tests can pause and resume the same
 * activity to simulate coming back from a started one.
 */
package com.lorderix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ShellRoutingTest extends PortalTestSupport {
    /**
     * Set by launch and used by pause().resume() to bring the shell back to the foreground.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Idles the main looper after setup so work the shell posts while starting has run before any
     * assertion.
     */
    private MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return controller.get();
    }

    private MainActivity launch() {
        return launch(new Intent(context, MainActivity.class));
    }

    /**
     * Reads the private currentScreen field by reflection, and DeepLinkTest uses it too.
     * String.valueOf turns a null screen into "null". A reflection failure becomes an
     * AssertionError, so the test fails instead of throwing a checked exception.
     */
    static String screen(Activity activity) {
        try {
            Field field = activity.getClass().getDeclaredField("currentScreen");
            field.setAccessible(true);
            return String.valueOf(field.get(activity));
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    /**
     * Finds, depth first, the first ScrollView whose first child is a LinearLayout, and returns
     * that layout's first child. This is the top block of the home page, and the result is null
     * when no such scroll exists.
     */
    private static View homeFirstChild(View view) {
        View scroll = first(view, candidate -> candidate instanceof ScrollView
                && ((ScrollView) candidate).getChildAt(0) instanceof LinearLayout);
        return scroll == null ? null : ((LinearLayout) ((ScrollView) scroll).getChildAt(0)).getChildAt(0);
    }

    /**
     * Idles first so starts posted to the looper are recorded. Each call consumes one started
     * intent, and it returns null when none is left.
     */
    private Intent nextStarted(Activity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherOpensHomeWithAdsThatLeaveWithSearchOrAnotherSubject() {
        MainActivity activity = launch();
        assertEquals("HOME", screen(activity));
        // The ads view must end up as the top block of the home scroll, and its slides must load
        // from the portal.
        waitUntil("home ads", () -> homeFirstChild(decor(activity)) instanceof HomeAdsView);
        waitUntil("ad slides", () -> showsText(decor(activity), "Invite a friend"));

        // The search button, found by its content description, replaces the ads block. "Close
        // search" brings it back.
        View search = findDescription(decor(activity), "Search");
        search.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(homeFirstChild(decor(activity)) instanceof HomeAdsView);
        findDescription(decor(activity), "Close search").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(homeFirstChild(decor(activity)) instanceof HomeAdsView);

        // Choosing a subject also removes the ads block and shows that subject's lessons.
        click(decor(activity), "Biology");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(homeFirstChild(decor(activity)) instanceof HomeAdsView);
        assertTrue(showsText(decor(activity), "Biology lessons"));
    }

    @Test
    public void subscriptionOpensItsActivityWithSettingsUnderneath() {
        MainActivity activity = launch();
        // The shell starts SubscriptionActivity and switches itself to SETTINGS underneath. The
        // second nextStarted proves it was started only once.
        click(decor(activity), "Subscription");
        Intent started = nextStarted(activity);
        assertEquals(SubscriptionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("SETTINGS", screen(activity));
        assertNull("opened once", nextStarted(activity));
    }

    @Test
    public void liveAsksForSignInThenOpensTheLandingAndReturns() {
        MainActivity activity = launch();
        // Live needs a session, so without one the shell shows LOGIN first.
        click(decor(activity), "Live");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("LOGIN", screen(activity));

        type(decor(activity), "Username or email", "amina");
        type(decor(activity), "Password", "amina-pass");
        click(decor(activity), "Sign In");
        // peekNextStartedActivity leaves the intent in place, so polling does not consume it.
        waitUntil("the landing", () -> {
            Intent intent = shadowOf(activity).peekNextStartedActivity();
            return intent != null && LiveLandingActivity.class.getName().equals(intent.getComponent().getClassName());
        });
        // The shell's content is invisible while the landing is in front. After pause and resume
        // it is back on HOME and visible.
        assertEquals(View.INVISIBLE, activity.findViewById(android.R.id.content).getVisibility());

        controller.pause().resume();
        assertEquals("HOME", screen(activity));
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.content).getVisibility());
    }

    @Test
    public void feesAndDownloadsOpenTheirTrustedPagesAndReturnOnResume() {
        MainActivity activity = launch();
        click(decor(activity), "Fees");
        Intent fees = nextStarted(activity);
        assertEquals(TrustedWebViewActivity.class.getName(), fees.getComponent().getClassName());
        // The fees page is opened without the app header, and assertOpensInApp checks that the
        // page loads in the web view instead of leaving the app.
        assertFalse(fees.getBooleanExtra("show_app_header", true));
        assertOpensInApp(fees, "fees.php");
        controller.pause().resume();
        assertEquals("HOME", screen(activity));

        click(decor(activity), "Downloads");
        Intent downloads = nextStarted(activity);
        assertOpensInApp(downloads, "downloads.php");
        controller.pause().resume();
        assertEquals("HOME", screen(activity));
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.content).getVisibility());
    }

    @Test
    public void profileReferralJoinAndRegistrationOpenTheirActivitiesOnce() {
        MainActivity activity = launch();
        click(decor(activity), "Profile");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // From Profile, "Referral & Earn" starts ReferralActivity. After going Back, Join starts
        // ContactJoinActivity while the shell stays on PROFILE, with exactly one start.
        click(decor(activity), "Referral & Earn");
        assertEquals(ReferralActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        click(decor(activity), "Back");
        click(decor(activity), "Join");
        Intent join = nextStarted(activity);
        assertEquals(ContactJoinActivity.class.getName(), join.getComponent().getClassName());
        assertEquals("PROFILE", screen(activity));
        assertNull(nextStarted(activity));

        click(decor(activity), "Sign in");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(decor(activity), "Register here");
        Intent signup = nextStarted(activity);
        assertEquals(AuthActivity.class.getName(), signup.getComponent().getClassName());
        // "Register here" starts AuthActivity in signup mode.
        assertEquals("signup", signup.getStringExtra(AuthActivity.EXTRA_MODE));
    }

    @Test
    public void signupFormOpensAuthActivityOnce() {
        // Asking for the SIGNUP screen makes the shell start AuthActivity straight away.
        Intent intent = new Intent(context, MainActivity.class)
                .putExtra(AuthRoutingApplication.EXTRA_NATIVE_SCREEN, "SIGNUP");
        MainActivity activity = launch(intent);
        Intent signup = nextStarted(activity);
        assertEquals(AuthActivity.class.getName(), signup.getComponent().getClassName());
        assertEquals("SIGNUP", screen(activity));
        // Another layout pass must not start a second AuthActivity.
        decor(activity).requestLayout();
        assertNull(nextStarted(activity));
    }

    @Test
    public void helpHeaderAndSettingsArePatched() {
        MainActivity activity = launch(new Intent(context, MainActivity.class)
                .putExtra(AuthRoutingApplication.EXTRA_NATIVE_SCREEN, "CONTACT"));
        // The help header row is expected to hold exactly two children, and no "English" label
        // appears.
        TextView title = findText(decor(activity), "Help and Support");
        assertEquals(2, ((ViewGroup) title.getParent()).getChildCount());
        assertNull(findText(decor(activity), "English"));

        click(decor(activity), "Back");
        click(decor(activity), "Settings");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The settings page shows no "TAP TO CHANGE" label. It has a tagged avatar badge inside a
        // FrameLayout.
        assertNull(findText(decor(activity), "TAP TO CHANGE"));
        TextView badge = decor(activity).findViewWithTag("lymon-avatar-edit");
        assertTrue(badge.getParent() instanceof FrameLayout);
        assertEquals("Edit profile picture", badge.getContentDescription());
        // Counts the labels tagged lymon-settings-info. All four must have an unlimited line
        // count, Integer.MAX_VALUE.
        int wrapped = 0;
        for (TextView text : texts(decor(activity))) {
            if ("lymon-settings-info".equals(text.getTag())) {
                wrapped++;
                assertEquals(Integer.MAX_VALUE, text.getMaxLines());
            }
        }
        assertEquals(4, wrapped);
    }

    @Test
    public void settingsThemeChoiceIsStored() {
        MainActivity activity = launch(new Intent(context, MainActivity.class)
                .putExtra(AuthRoutingApplication.EXTRA_NATIVE_SCREEN, "SETTINGS"));
        click(decor(activity), "Dark");
        // The choice is stored as "dark" under the key theme in the lymon_app_theme preferences.
        // Mode 0 is MODE_PRIVATE.
        assertEquals("dark", context.getSharedPreferences("lymon_app_theme", 0).getString("theme", ""));
    }

    @Test
    public void signInRefusesEmptyFieldsAndShowsThePortalsMessage() {
        // The open_native_login extra opens the shell directly on LOGIN.
        MainActivity activity = launch(new Intent(context, MainActivity.class).putExtra("open_native_login", true));
        assertEquals("LOGIN", screen(activity));
        // Empty fields are refused on screen. A wrong password gets the portal's message.
        click(decor(activity), "Sign In");
        assertTrue(showsText(decor(activity), "Enter your username and password."));

        type(decor(activity), "Username or email", "amina");
        type(decor(activity), "Password", "wrong");
        click(decor(activity), "Sign In");
        waitUntil("the portal's refusal", () -> showsText(decor(activity), "Invalid username or password."));
        // After the failed sign-in, no cookies are kept for trusted pages, so the returned string
        // is empty.
        assertEquals("", new StudentApi(context).cookiesForTrustedPages());
    }
}

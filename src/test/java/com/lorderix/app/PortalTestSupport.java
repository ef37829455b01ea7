package com.lorderix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.lorderix.stub.PortalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Starts a fresh stub portal for each test, points StudentApi at it and reports the device online. */
public abstract class PortalTestSupport {
    /** The portal's own pages, which TrustedWebViewActivity keeps in the app. */
    protected static final String PORTAL = "https://www.student.learning-portal.example/";

    protected PortalServer portal;
    protected Context context;

    @Before
    public void startPortal() throws Exception {
        portal = PortalServer.start(0, Paths.get("stubs/portal-data.json"));
        System.setProperty(StudentApi.API_BASE_PROPERTY, portal.apiBase());
        context = RuntimeEnvironment.getApplication();
        setOnline(true);
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    protected void setOnline(boolean online) {
        reportOnline(context, online);
    }

    static void reportOnline(Context context, boolean online) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Signs in through the portal as the app does, leaving the session in StudentApi. */
    protected void signIn(String username) throws Exception {
        signIn(context, username);
    }

    static void signIn(Context context, String username) throws Exception {
        JSONObject body = new JSONObject().put("username", username).put("password", username + "-pass");
        new StudentApi(context).post("auth/login", body);
    }

    protected static View decor(android.app.Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Runs the main looper until the condition holds, while the app's workers answer. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** The labels (not fields being typed in) showing exactly this text. */
    private static List<TextView> labels(View view, String text) {
        List<TextView> found = new ArrayList<>();
        for (TextView candidate : texts(view)) {
            if (!(candidate instanceof android.widget.EditText) && candidate.getText().toString().trim().equals(text)) {
                found.add(candidate);
            }
        }
        return found;
    }

    protected static TextView findText(View view, String text) {
        List<TextView> found = labels(view, text);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first shown label (not a field being typed in) containing this text, or null. */
    protected static TextView shownText(View view, String part) {
        for (TextView candidate : texts(view)) {
            if (!(candidate instanceof android.widget.EditText) && candidate.isShown()
                    && candidate.getText().toString().contains(part)) {
                return candidate;
            }
        }
        return null;
    }

    protected static boolean showsText(View view, String part) {
        return shownText(view, part) != null;
    }

    /** Types into the field with this hint, as a user would. */
    protected static void type(View root, String hint, String value) {
        for (TextView candidate : texts(root)) {
            if (candidate instanceof android.widget.EditText && hint.equals(String.valueOf(candidate.getHint()))) {
                candidate.setText(value);
                return;
            }
        }
        fail("No field " + hint);
    }

    /** Clicks the view showing this text, or described by it, or the nearest parent that takes the click. */
    protected static void click(View root, String text) {
        List<View> candidates = new ArrayList<>(labels(root, text));
        View described = findDescription(root, text);
        if (described != null) {
            candidates.add(described);
        }
        for (View candidate : candidates) {
            for (View view = candidate; view != null;
                    view = view.getParent() instanceof View ? (View) view.getParent() : null) {
                if (view.performClick()) {
                    return;
                }
            }
        }
        fail("Nothing that takes a click shows " + text);
    }

    protected static View findDescription(View view, String description) {
        return first(view, candidate -> description.contentEquals(String.valueOf(candidate.getContentDescription())));
    }

    /** The first view of this type in the tree, depth first. */
    static <T extends View> T find(View view, Class<T> type) {
        return type.cast(first(view, type::isInstance));
    }

    /** The first view in the tree that matches, depth first, or null. */
    static View first(View view, Predicate<View> matches) {
        if (matches.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = first(group.getChildAt(index), matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static List<TextView> texts(View view) {
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                found.addAll(texts(group.getChildAt(index)));
            }
        }
        return found;
    }

    /** Opens a started page intent in TrustedWebViewActivity and checks that the page stays in the app. */
    static void assertOpensInApp(Intent started, String page) {
        TrustedWebViewActivity web = Robolectric.buildActivity(TrustedWebViewActivity.class, started).setup().get();
        assertFalse(web.isFinishing());
        assertNull(shadowOf(web).getNextStartedActivity());
        assertEquals(PORTAL + page,
                shadowOf(find(decor(web), WebView.class)).getLastLoadedUrl());
    }
}

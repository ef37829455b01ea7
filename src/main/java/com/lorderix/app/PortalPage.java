/*
 * The page frame that the app's own form screens (sign-up, contact and join, referral, live
 * landing) share: theme from lymon_app_theme, a header with the back icon and the title, a
 * scrolling column for the content, and the small builders and background call they use.
 */
package com.lorderix.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each screen builds one instance in onCreate. The constructor replaces the activity's content
 * view, the add methods append to body in call order, and the owner calls close when the screen is
 * destroyed.
 */
final class PortalPage {
    /** Answers a portal call on the main thread: the JSON, or null with the error's message. */
    interface Callback {
        void done(JSONObject response, String failure);
    }

    /** Runs one portal call. */
    interface Call {
        JSONObject run(StudentApi api) throws Exception;
    }

    private final Activity activity;
    /**
     * Set once here; views built later take their colours from it, so a theme change afterwards
     * does not restyle the page.
     */
    private final boolean darkTheme;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so portal calls run one at a time in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    final StudentApi api;
    final LinearLayout body;

    PortalPage(Activity activity, String title) {
        this.activity = activity;
        String theme = activity.getSharedPreferences("lymon_app_theme", Context.MODE_PRIVATE)
                .getString("theme", "system");
        // "dark" or "light" in any letter case decides the theme; any other value, including the
        // default "system", follows the device night mode. For example, "System" with night mode
        // on gives the dark theme.
        darkTheme = "dark".equalsIgnoreCase(theme)
                || (!"light".equalsIgnoreCase(theme)
                && (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        api = new StudentApi(activity);
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(darkTheme ? Color.BLACK : Color.WHITE);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), 0, dp(12), 0);
        ImageView back = new ImageView(activity);
        back.setContentDescription("Back");
        back.setPadding(dp(8), dp(8), dp(8), dp(8));
        // If the asset cannot be read, the icon stays empty, but the click listener below is still
        // set, so the 42 by 46 dp area still goes back.
        try (InputStream stream = activity.getAssets().open("images/back.png")) {
            back.setImageBitmap(BitmapFactory.decodeStream(stream));
            back.setColorFilter(textColor());
        } catch (Exception error) {
            back.setImageDrawable(null);
        }
        back.setOnClickListener(view -> activity.onBackPressed());
        header.addView(back, new LinearLayout.LayoutParams(dp(42), dp(46)));
        // -2 is WRAP_CONTENT; a width of 0 with weight 1 gives the title all the width the icon
        // leaves.
        header.addView(text(title, 17, true), new LinearLayout.LayoutParams(0, -2, 1f));
        page.addView(header, new LinearLayout.LayoutParams(-1, dp(54)));
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(8), dp(16), dp(16));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        // A height of 0 with weight 1 makes the scroll view fill what the 54 dp header leaves, so
        // long forms scroll under a fixed header.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        activity.setContentView(page);
    }

    TextView text(String value, int size, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(textColor());
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        view.setPadding(0, dp(6), 0, dp(6));
        return view;
    }

    TextView addText(String value, int size, boolean bold) {
        TextView view = text(value, size, bold);
        body.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    EditText addField(String hint, int inputType) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setTextColor(textColor());
        body.addView(field, new LinearLayout.LayoutParams(-1, -2));
        return field;
    }

    Button addButton(String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        // The action is wrapped once; calling setOnClickListener on the returned button replaces
        // it, as ReferralActivity does.
        button.setOnClickListener(view -> action.run());
        body.addView(button, new LinearLayout.LayoutParams(-1, -2));
        return button;
    }

    /** Runs the call off the main thread and answers on it, unless the screen has closed. */
    void call(Call call, Callback callback) {
        worker.execute(() -> {
            JSONObject response = null;
            String failure = null;
            try {
                response = call.run(api);
                // A response with no "success" field also counts as a failure; the callback then
                // gets null and the portal's "error" text, or the fixed message when that is
                // absent.
                if (!response.optBoolean("success", false)) {
                    failure = response.optString("error", "The student portal could not do that.");
                    response = null;
                }
            } catch (Exception error) {
                // ApiException from StudentApi already holds the server's message, which passes
                // through unchanged; only an exception without a message gets the network text.
                failure = error.getMessage() == null ? "Network error. Please try again." : error.getMessage();
            }
            JSONObject finalResponse = response;
            String finalFailure = failure;
            mainHandler.post(() -> {
                // An answer that arrives after the screen closes is dropped, so callbacks can
                // touch views without checking.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    callback.done(finalResponse, finalFailure);
                }
            });
        });
    }

    void close() {
        // Interrupts a running call and discards queued ones, whose callbacks are then never
        // posted.
        worker.shutdownNow();
    }

    private int textColor() {
        return darkTheme ? Color.rgb(245, 245, 245) : Color.rgb(31, 41, 55);
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: at density 2.75, dp(42) is 115.5, which becomes 116.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}

/*
 * Builds a home-screen panel that shows an optional time-of-day greeting first and then a
 * horizontally scrolling carousel of up to five advertisement slides fetched from the "home/ads"
 * endpoint. The content request and the image downloads run on one background thread, and their
 * results are posted to a main-looper Handler. That Handler also drives the greeting timeout, the
 * slide rotation and the retry timers. A failed content request reschedules loadAds with a
 * doubling delay. On success, displayContent replaces the ad list, rebuilds the slides and chooses
 * whether the greeting or the carousel appears first. Detaching from the window sets disposed,
 * clears pending callbacks and stops the worker, and queued work checks that flag before touching
 * views.
 */
package com.lorderix.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HomeAdsView extends LinearLayout {
    private static final String TAG = "HomeAdsView";
    /**
     * The greeting stays up this long before showAds runs, but the timer is only armed when there
     * are ads to follow it.
     */
    private static final long GREETING_DURATION_MS = 10_000L;
    /**
     * Pause between automatic slide advances, and also the pause restarted after the user lifts a
     * finger from the carousel.
     */
    private static final long AD_INTERVAL_MS = 6_000L;
    /**
     * Entries past this count in the response's "ads" array are ignored.
     */
    private static final int MAX_ADS = 5;
    /**
     * Attempts are numbered 0 to 2, so each image is downloaded at most three times.
     */
    private static final int MAX_IMAGE_RETRIES = 2;
    /**
     * The refresh backoff starts here and doubles after each failure, capped below: 5 s, 10 s, 20
     * s, 40 s, 60 s, 60 s and so on.
     */
    private static final long INITIAL_REFRESH_DELAY_MS = 5_000L;
    private static final long MAX_REFRESH_DELAY_MS = 60_000L;

    private final Activity activity;
    private final StudentApi api;
    /**
     * A single thread, so the ads request and every image download run one at a time in submission
     * order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Built in step with ads: createSlides makes one slide per ad in order, so index i in both
     * lists refers to the same advertisement.
     */
    private final List<FrameLayout> slides = new ArrayList<>();
    private final List<JSONObject> ads = new ArrayList<>();
    private final boolean darkTheme;
    private final int primary;
    private final int greetingBackground;
    private final int greetingBorder;
    private final int greetingText;
    private final int greetingStrong;
    private final Typeface greetingTypeface;
    /**
     * Kept as fields so removeCallbacks can cancel exactly these pending posts; a new lambda
     * instance would not match them.
     */
    private final Runnable showAdsRunnable = this::showAds;
    private final Runnable advanceAdRunnable = this::advanceAd;
    private final Runnable refreshRunnable = this::loadAds;

    private LinearLayout greeting;
    private TextView greetingLabel;
    private HorizontalScrollView carousel;
    private LinearLayout slideStrip;
    /**
     * Index of the slide scrolled into view, wrapping modulo slides.size().
     */
    private int currentAd;
    /**
     * Delay used by the next failure retry; it is reset to the initial value after a successful
     * load.
     */
    private long refreshDelayMs = INITIAL_REFRESH_DELAY_MS;
    private boolean hasGreeting;
    /**
     * Volatile because worker-thread tasks in loadImage read it, while the main thread writes it.
     */
    private volatile boolean disposed;

    HomeAdsView(Activity activity) {
        super(activity);
        this.activity = activity;
        this.api = new StudentApi(activity);
        // "dark" forces the dark palette and "light" forces the light one; any other stored value,
        // including the default "system", follows the system night-mode bits.
        String preferredTheme = activity.getSharedPreferences("lymon_app_theme", Activity.MODE_PRIVATE)
            .getString("theme", "system");
        int systemNight = activity.getResources().getConfiguration().uiMode
            & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        darkTheme = "dark".equalsIgnoreCase(preferredTheme)
            || (!"light".equalsIgnoreCase(preferredTheme) && systemNight == android.content.res.Configuration.UI_MODE_NIGHT_YES);
        primary = darkTheme ? Color.rgb(77, 148, 255) : Color.rgb(37, 99, 235);
        greetingBackground = darkTheme ? Color.rgb(10, 10, 10) : Color.rgb(229, 231, 235);
        greetingBorder = darkTheme ? Color.rgb(38, 38, 38) : Color.rgb(209, 213, 219);
        greetingText = darkTheme ? Color.rgb(229, 229, 229) : Color.rgb(31, 41, 55);
        greetingStrong = darkTheme ? Color.WHITE : Color.rgb(17, 24, 39);
        greetingTypeface = loadGreetingTypeface();
        setOrientation(VERTICAL);
        // The greeting is added before the carousel, so it sits above it in this vertical layout.
        // Both views must exist before loadAds, because the posted displayContent writes into
        // them.
        buildGreeting();
        buildCarousel();
        loadAds();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Set first so that worker tasks and posted runnables still in flight bail out instead of
        // touching detached views.
        disposed = true;
        // A null token removes every pending runnable on this handler: the greeting timeout, slide
        // advance, refresh and image retries.
        handler.removeCallbacksAndMessages(null);
        // Interrupts a running download and drops queued tasks, so no new results get posted after
        // detach.
        worker.shutdownNow();
        super.onDetachedFromWindow();
    }

    private void buildGreeting() {
        greeting = new LinearLayout(activity);
        greeting.setGravity(Gravity.CENTER);
        greeting.setPadding(dp(18), dp(12), dp(18), dp(12));
        GradientDrawable background = new GradientDrawable();
        background.setColor(greetingBackground);
        background.setStroke(dp(1), greetingBorder);
        float smallRadius = dp(18);
        float largeRadius = dp(28);
        // Radii come as four x/y pairs in the order top-left, top-right, bottom-right,
        // bottom-left, which gives 18dp top corners and 28dp bottom corners.
        background.setCornerRadii(new float[] {
            smallRadius, smallRadius, smallRadius, smallRadius,
            largeRadius, largeRadius, largeRadius, largeRadius
        });
        greeting.setBackground(background);
        LinearLayout.LayoutParams greetingParams = new LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        greetingParams.bottomMargin = dp(12);
        addView(greeting, greetingParams);

        greetingLabel = new TextView(activity);
        greetingLabel.setGravity(Gravity.CENTER);
        greetingLabel.setTextColor(greetingText);
        // Text size scales with the screen width, kept on a single line.
        int screenWidthDp = Math.round(activity.getResources().getDisplayMetrics().widthPixels
            / activity.getResources().getDisplayMetrics().density);
        // Example: a 360dp-wide screen gets 13sp; 600dp gives 600 * 0.026 = 15.6sp; 800dp gives
        // 20.8, which is clamped to 17sp.
        float greetingSize = screenWidthDp <= 480 ? 13
            : Math.max(14f, Math.min(17f, screenWidthDp * 0.026f));
        greetingLabel.setTextSize(greetingSize);
        greetingLabel.setTypeface(greetingTypeface);
        greetingLabel.setMaxLines(1);
        greetingLabel.setEllipsize(TextUtils.TruncateAt.END);
        greeting.addView(greetingLabel, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        // Stays hidden until displayContent finds the greeting enabled.
        greeting.setVisibility(GONE);
    }

    private void buildCarousel() {
        carousel = new HorizontalScrollView(activity);
        carousel.setHorizontalScrollBarEnabled(false);
        // The strip keeps its natural width, and each slide is one screen wide, so scrolling by a
        // slide's width moves exactly one slide.
        carousel.setFillViewport(false);
        carousel.setOverScrollMode(View.OVER_SCROLL_NEVER);
        slideStrip = new LinearLayout(activity);
        slideStrip.setOrientation(HORIZONTAL);
        carousel.addView(slideStrip, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        carousel.setVisibility(GONE);
        addView(carousel, new LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        // Lifting a finger restarts the pending advance, so auto-rotation waits a full interval.
        // Returning false leaves the scroll gesture itself to the scroll view.
        carousel.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                handler.removeCallbacks(advanceAdRunnable);
                handler.postDelayed(advanceAdRunnable, AD_INTERVAL_MS);
            }
            return false;
        });
    }

    private void loadAds() {
        // Runs off the main thread; views and shared lists are only touched inside the runnable
        // posted at the end.
        worker.execute(() -> {
            final boolean showGreeting;
            final String greetingName;
            final List<JSONObject> loadedAds;
            try {
                JSONObject result = api.get("home/ads");
                // A response without success true takes the same backoff path as a network
                // failure, with the server's error text as the exception message.
                if (!result.optBoolean("success", false)) {
                    throw new IOException(result.optString("error", "The home content service returned an error."));
                }
                JSONArray rawAds = result.optJSONArray("ads");
                JSONObject rawGreeting = result.optJSONObject("greeting");
                loadedAds = new ArrayList<>();
                if (rawAds != null) {
                    // Example: with 8 entries, only the first 5 are examined. Non-object entries
                    // among those 5 are skipped, so fewer than 5 ads can result.
                    for (int index = 0; index < Math.min(rawAds.length(), MAX_ADS); index++) {
                        JSONObject ad = rawAds.optJSONObject(index);
                        if (ad != null) {
                            loadedAds.add(ad);
                        }
                    }
                }
                greetingName = rawGreeting == null || rawGreeting.isNull("full_name")
                        ? "" : rawGreeting.optString("full_name", "");
                // The greeting appears only when the object is present with enabled true; a
                // missing or null name becomes "" and makeGreeting then substitutes "User".
                showGreeting = rawGreeting != null && rawGreeting.optBoolean("enabled", false);
            } catch (IOException | JSONException exception) {
                Log.w(TAG, "Home content request failed; refreshing automatically.", exception);
                // The greeting and ads from the last success, if any, stay on screen while the
                // retry waits.
                scheduleRefresh();
                return;
            }
            postToMainThread(() -> {
                // After a success the backoff starts over, so a later failure waits 5 s again.
                refreshDelayMs = INITIAL_REFRESH_DELAY_MS;
                displayContent(showGreeting, greetingName, loadedAds);
            });
        });
    }

    private void scheduleRefresh() {
        // Posted so refreshDelayMs is only read and written on the main thread, where the disposed
        // and activity checks are also made.
        handler.post(() -> {
            if (disposed || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // The current delay is used before doubling, so the first failure waits 5 s and the
            // second waits 10 s.
            long delay = refreshDelayMs;
            refreshDelayMs = Math.min(refreshDelayMs * 2, MAX_REFRESH_DELAY_MS);
            // Removing first keeps at most one pending refresh when failures overlap.
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, delay);
        });
    }

    private void displayContent(boolean showGreeting, String fullName, List<JSONObject> loadedAds) {
        // The activity may have finished while the request was running on the worker.
        if (disposed || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        ads.clear();
        ads.addAll(loadedAds);
        hasGreeting = showGreeting;
        if (hasGreeting) {
            greetingLabel.setText(makeGreeting(fullName));
            greeting.setVisibility(VISIBLE);
            // With no ads, the greeting stays indefinitely, with no click handler and no timeout.
            if (!ads.isEmpty()) {
                greeting.setOnClickListener(view -> showAds());
                handler.postDelayed(showAdsRunnable, GREETING_DURATION_MS);
            }
        }
        createSlides();
        // Without a greeting the carousel appears at once; with one, showAds runs on a tap or
        // after GREETING_DURATION_MS.
        if (!hasGreeting && !ads.isEmpty()) {
            showAds();
        }
    }

    private CharSequence makeGreeting(String fullName) {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String salutation;
        // Hours 5–11 give morning and 12–16 give afternoon; everything else, including midnight to
        // 4, gives evening.
        if (hour >= 5 && hour < 12) {
            salutation = "Good morning";
        } else if (hour >= 12 && hour < 17) {
            salutation = "Good afternoon";
        } else {
            salutation = "Good evening";
        }
        String name = fullName == null || fullName.trim().isEmpty() ? "User" : fullName.trim();
        SpannableString message = new SpannableString(
            salutation + ", " + name + " —  Welcome Back");
        // The name is shown bold and in the stronger colour.
        int strongStart = salutation.length() + 2;
        // Example: "Good morning" has 12 characters, and adding 2 for ", " puts the start at 14; a
        // 5-letter name then ends the span at 19.
        int strongEnd = strongStart + name.length();
        message.setSpan(new StyleSpan(Typeface.BOLD), strongStart, strongEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.setSpan(new ForegroundColorSpan(greetingStrong), strongStart, strongEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return message;
    }

    private void createSlides() {
        slideStrip.removeAllViews();
        slides.clear();
        int viewportWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Slide height is 9/16 of the screen width, clamped to 140–200dp. Example: 1080px at
        // density 3 gives 607.5, which rounds to 608, but dp(200) is 600, so 600px is used.
        int slideHeight = Math.max(dp(140), Math.min(dp(200), Math.round(viewportWidth * 9f / 16f)));
        for (JSONObject ad : ads) {
            FrameLayout slide = new FrameLayout(activity);
            slide.setBackgroundColor(Color.BLACK);
            slideStrip.addView(slide, new LinearLayout.LayoutParams(viewportWidth, slideHeight));
            slides.add(slide);
            // image_url is preferred and image_path is the fallback, with the result trimmed; a
            // blank value shows the icon fallback instead.
            String imageUrl = ad.optString("image_url", "").trim();
            if (imageUrl.isEmpty()) {
                imageUrl = ad.optString("image_path", "").trim();
            }
            if (!imageUrl.isEmpty()) {
                loadImage(slide, imageUrl);
            } else {
                addFallback(slide);
            }
            // The overlays go on now, and the downloaded image is later inserted at index 0, so it
            // stays beneath the name and the button.
            addNameOverlay(slide, ad.optString("name", ""), ad.optString("text_color", ""));
            addActionButton(slide, ad);
        }
        // While a greeting is shown, the carousel stays hidden until showAds makes it visible.
        carousel.setVisibility(slides.isEmpty() || hasGreeting ? GONE : VISIBLE);
    }

    private void loadImage(FrameLayout slide, String imageUrl) {
        loadImage(slide, imageUrl, 0);
    }

    private void loadImage(FrameLayout slide, String imageUrl, int attempt) {
        worker.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // A URL that cannot be parsed throws MalformedURLException, which is an
                // IOException, so it takes the same retry path as a failed download.
                connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                connection.setConnectTimeout(12_000);
                connection.setReadTimeout(20_000);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("User-Agent", StudentApi.nativeUserAgent());
                try (InputStream input = connection.getInputStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    // decodeStream returns null for data it cannot decode; throwing here routes
                    // that case into the retry logic.
                    if (bitmap == null) {
                        throw new IOException("Advertisement image could not be decoded.");
                    }
                    postToMainThread(() -> {
                        // If the view detached before this post ran, the bitmap is freed instead
                        // of being attached.
                        if (disposed) {
                            bitmap.recycle();
                            return;
                        }
                        ImageView image = new ImageView(activity);
                        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        image.setImageBitmap(bitmap);
                        slide.addView(image, 0, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    });
                }
            } catch (IOException exception) {
                if (attempt < MAX_IMAGE_RETRIES && !disposed) {
                    // Exponential backoff between retries.
                    long delay = 1_000L << attempt;
                    handler.postDelayed(() -> {
                        // The retry is skipped if a later createSlides removed this slide from the
                        // strip.
                        if (!disposed && slide.getParent() != null) {
                            loadImage(slide, imageUrl, attempt + 1);
                        }
                    }, delay);
                } else {
                    Log.w(TAG, "Advertisement image request failed after retries.", exception);
                    postToMainThread(() -> {
                        if (!disposed && slide.getParent() != null) {
                            addFallback(slide);
                        }
                    });
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    private void addFallback(FrameLayout slide) {
        TextView fallback = new TextView(activity);
        // A single glyph drawn with the icon font returned by loadSolidIcons.
        fallback.setText("\uf0a1");
        fallback.setTypeface(loadSolidIcons());
        fallback.setTextSize(36);
        fallback.setTextColor(Color.WHITE);
        fallback.setGravity(Gravity.CENTER);
        fallback.setBackgroundColor(Color.rgb(26, 26, 26));
        // Index 0 keeps it beneath the name and the button when it replaces a failed image.
        slide.addView(fallback, 0, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private Typeface loadSolidIcons() {
        try {
            // createFromAsset throws a RuntimeException when the asset is missing or unreadable;
            // the default typeface is used then.
            return Typeface.createFromAsset(activity.getAssets(), "fonts/fa-solid-900.ttf");
        } catch (RuntimeException error) {
            Log.e(TAG, "Unable to load the advertisement icon font.", error);
            return Typeface.DEFAULT;
        }
    }

    private Typeface loadGreetingTypeface() {
        try {
            return Typeface.createFromAsset(
                activity.getAssets(), "fonts/PlayfairDisplay-SemiBold.ttf");
        } catch (RuntimeException error) {
            Log.e(TAG, "Unable to load the PHP-matching greeting font.", error);
            // Falls back to the platform serif family when the bundled font cannot be loaded.
            return Typeface.create("serif", Typeface.NORMAL);
        }
    }

    private void addNameOverlay(FrameLayout slide, String name, String requestedColor) {
        if (name == null || name.trim().isEmpty()) {
            return;
        }
        TextView label = new TextView(activity);
        label.setText(name);
        label.setTextSize(14);
        label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setShadowLayer(dp(3), 0, dp(1), 0x99000000);
        try {
            // A blank colour gives black. Color.parseColor throws IllegalArgumentException for
            // strings it does not recognise, and the catch below also falls back to black.
            label.setTextColor(requestedColor == null || requestedColor.trim().isEmpty()
                ? Color.BLACK : Color.parseColor(requestedColor.trim()));
        } catch (IllegalArgumentException error) {
            Log.w(TAG, "Ignoring invalid advertisement text color.", error);
            label.setTextColor(Color.BLACK);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.START | Gravity.BOTTOM);
        params.leftMargin = dp(14);
        params.bottomMargin = dp(14);
        // The wide right margin leaves room for the action button anchored at the bottom-end
        // corner.
        params.rightMargin = dp(160);
        slide.addView(label, params);
    }

    private void addActionButton(FrameLayout slide, JSONObject ad) {
        String link = ad.optString("link", "").trim();
        String label = ad.optString("button_label", "").trim();
        // The button is added only when both link and label are non-blank.
        if (link.isEmpty() || label.isEmpty()) {
            return;
        }
        TextView button = new TextView(activity);
        button.setText(label);
        button.setTextSize(12);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(16), dp(8), dp(16), dp(8));
        button.setBackgroundColor(primary);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.END | Gravity.BOTTOM);
        params.rightMargin = dp(14);
        params.bottomMargin = dp(14);
        slide.addView(button, params);
        button.setOnClickListener(view -> openAdLink(link));
    }

    private void openAdLink(String link) {
        try {
            // "referral.php" or "referral", in any letter case, opens the in-app referral screen
            // instead of an external viewer.
            if ("referral.php".equalsIgnoreCase(link.trim())
                || "referral".equalsIgnoreCase(link.trim())) {
                activity.startActivity(ReferralActivity.createIntent(activity));
                return;
            }
            Uri uri = Uri.parse(link);
            // Relative links are resolved against the student site.
            if (uri.getScheme() == null) {
                // Leading slashes are stripped before appending, so "/news/item" and "news/item"
                // resolve to the same path under the base.
                uri = Uri.parse("https://student.school.example/").buildUpon()
                    .appendEncodedPath(link.replaceFirst("^/+", ""))
                    .build();
            }
            // Only ActivityNotFoundException is caught here; a missing handler shows the toast
            // below.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException error) {
            Log.e(TAG, "Unable to open advertisement link.", error);
            Toast.makeText(activity, "No app can open this advertisement link.",
                Toast.LENGTH_LONG).show();
        }
    }

    private void showAds() {
        // Cancelling the pending timeout stops a tap followed by the timer from running this
        // twice.
        handler.removeCallbacks(showAdsRunnable);
        if (ads.isEmpty() || disposed) {
            return;
        }
        if (hasGreeting) {
            greeting.setVisibility(GONE);
        }
        carousel.setVisibility(VISIBLE);
        // Restarts the rotation timer, so the first advance comes a full interval after the
        // carousel appears.
        handler.removeCallbacks(advanceAdRunnable);
        handler.postDelayed(advanceAdRunnable, AD_INTERVAL_MS);
    }

    private void advanceAd() {
        // Returning here does not repost, so rotation stops until showAds or a touch posts it
        // again.
        if (disposed || slides.size() < 2 || carousel.getVisibility() != VISIBLE) {
            return;
        }
        // A manual swipe moves the strip, so the advance starts from the slide now shown.
        int shownWidth = slides.get(0).getWidth();
        if (shownWidth > 0) {
            currentAd = Math.round(carousel.getScrollX() / (float) shownWidth);
        }
        // Example: with 3 slides the index cycles 0, 1, 2, 0.
        currentAd = (currentAd + 1) % slides.size();
        int width = slides.get(currentAd).getWidth();
        // Width is 0 before the first layout pass; the scroll is skipped, but the index has still
        // moved and the next advance is still scheduled.
        if (width > 0) {
            carousel.smoothScrollTo(currentAd * width, 0);
        }
        handler.postDelayed(advanceAdRunnable, AD_INTERVAL_MS);
    }

    private void postToMainThread(Runnable action) {
        handler.post(action);
    }

    private int dp(float value) {
        // Converts dp to pixels. Example: 18dp at density 2.75 is 49.5, which rounds to 50px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

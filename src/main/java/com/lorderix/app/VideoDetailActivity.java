/*
 * Shows one video lesson on a screen built entirely in code: a player frame, the title and
 * statistics, a collapsible description, a list of related videos and a bottom bar of actions.
 * onCreate reads the intent extras, builds the views, fills them from anything already stored (a
 * cached video file or cached API responses) and then fetches fresh detail and watch responses on
 * a worker pool. Those responses set shared fields such as hasAccess, authenticated, suspended,
 * detailsLoaded, streamUrl and streamFallbackAvailable. updateActionButtons turns these fields
 * into the Watch button label, and ensurePlayback uses them to choose among playing a cached file,
 * downloading to private storage and then playing, streaming, or opening the watch URL in another
 * app. Background tasks hand their results to the main thread through mainHandler, and onDestroy
 * stops the pollers, the running download and the pool.
 */
package com.lorderix.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native video details, cached playback, actions, and related videos.
 */
public final class VideoDetailActivity extends Activity {
    /**
     * Intent extra keys. The id is read as an int and becomes 0 when absent. The cookies extra is
     * a header string used only for the video download. The JSON extra is an object string from
     * which video_name, thumbnail and category are read. openRelatedVideo sets all four keys when
     * it opens another lesson.
     */
    static final String EXTRA_VIDEO_ID = "video_id";
    static final String EXTRA_TITLE = "video_title";
    static final String EXTRA_COOKIES = "video_cookies";
    static final String EXTRA_VIDEO_JSON = "video_json";

    /**
     * videoId keys every cache lookup and both API paths. mainVideoId starts equal to it, but
     * applyDetailData replaces it with main_video_id, and only the Ask chat uses it.
     */
    private int videoId;
    private int mainVideoId;
    private String title = "Video lesson";
    /**
     * streamUrl is a direct media address that is downloaded or streamed, and watchUrl is opened
     * in an outside viewer. Both come from the watch response, and an empty string means the value
     * is not known yet.
     */
    private String streamUrl = "";
    private String watchUrl = "";
    /**
     * Attached to the download request only when the stream host passes the host check in
     * cacheVideo, so the same string is never sent to other hosts.
     */
    private String cookies = "";
    private String thumbnailUrl = "";
    private String category = "";
    private JSONObject initialVideo;

    /**
     * authenticated and suspended come only from the detail response. hasAccess is also set true
     * by a cached file or a successful watch response, and set false by a 403 on the watch
     * request.
     */
    private boolean authenticated;
    private boolean suspended;
    private boolean hasAccess;
    /**
     * Becomes true once there is a cached file, a successful detail response or a successful watch
     * response. While it is false and no file is cached, the Watch button reads Loading and is
     * disabled, and refreshVideoStats does nothing.
     */
    private boolean detailsLoaded;
    private boolean liked;
    private boolean favorite;
    /**
     * The counts shown by renderStats. They are refreshed by the stats poll and by a successful
     * like toggle.
     */
    private long currentViewCount;
    private long currentLikeCount;
    /**
     * Main-thread guards. statsRefreshInFlight stops polls from overlapping. likeRequestInFlight
     * disables the like button and pauses polling, so a poll cannot overwrite liked or the like
     * count while a toggle is on its way.
     */
    private boolean statsRefreshInFlight;
    private boolean likeRequestInFlight;
    /**
     * Set after a failed download. From then on, ensurePlayback streams streamUrl directly instead
     * of trying to cache it again, and the Watch button reads Stream Online.
     */
    private boolean streamFallbackAvailable;
    /**
     * Set by the Watch button, which also unlocks orientation. updateScreenMode lays the screen
     * out fullscreen only when this is true and the device is also in landscape, and both back
     * controls clear it before they would finish the activity.
     */
    private boolean fullscreenRequested;
    private boolean darkTheme;
    /**
     * The latest successful detail response. loadVideoData reads its related_videos when a fresh
     * load fails, to decide whether to show the offline placeholder.
     */
    private JSONObject detailData;
    private StudentApi api;

    private LinearLayout root;
    private LinearLayout page;
    private ScrollView scroll;
    /**
     * Holds a stack of layers: the VideoView (inserted at index 0 so it sits behind everything),
     * the poster, the status strip, the play button, back, the category badge, the controls
     * overlay and, while a download runs, a spinner. Its tag holds the controls overlay so that
     * showControls can find it.
     */
    private FrameLayout playerFrame;
    private ImageView poster;
    private TextView playButton;
    private VideoView videoView;
    private TextView currentTime;
    private TextView totalTime;
    private SeekBar seekBar;
    private TextView playerStatus;
    private ProgressBar downloadProgress;

    private TextView titleView;
    private TextView statsView;
    private LinearLayout statsRow;
    private TextView viewCountText;
    private TextView likeCountText;
    private TextView categoryBadge;
    private TextView descriptionView;
    private TextView descriptionToggle;
    private LinearLayout detailsContainer;
    private TextView watchButton;
    private TextView relatedTitle;

    /**
     * Source video size in pixels, taken in the prepared listener. It stays 0 until then, and
     * fitVideoToFrame does nothing while either value is 0.
     */
    private int videoSourceWidth;
    private int videoSourceHeight;

    private LinearLayout relatedList;
    private LinearLayout bottomBar;
    private TextView likeButton;
    private TextView favoriteButton;
    private View askButton;
    private Typeface fontAwesomeTypeface;

    /**
     * Palette used by the view helpers. text() substitutes TEXT when asked for pure black, so
     * black is never used as a text color.
     */
    private static final int BLUE = Color.rgb(26, 115, 232);
    private static final int TEXT = Color.rgb(31, 41, 55);
    private static final int MUTED = Color.rgb(107, 114, 128);

    /**
     * Request code for the sign-in screen, checked in onActivityResult.
     */
    private static final int REQUEST_AUTH_PAGE = 8301;
    /**
     * Three threads shared by detail loads, stats polls, like and favorite posts, image loads and
     * the video download, so a long download leaves two threads free for the rest. shutdownNow in
     * onDestroy interrupts whatever is still running.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The download connection, published so onDestroy can disconnect it from the main thread. It
     * is volatile because a worker thread writes it and the main thread reads it.
     */
    private volatile HttpURLConnection activeConnection;

    /**
     * Copies the playback position, in milliseconds, into the seek bar and the time label, and
     * reposts itself every 500 ms only while the video is playing. When playback pauses or ends it
     * stops on its own, and it is posted again when playback starts or a drag ends.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (videoView != null && videoView.isPlaying() && seekBar != null) {
                int position = videoView.getCurrentPosition();
                seekBar.setProgress(position);
                currentTime.setText(formatTime(position));
                mainHandler.postDelayed(this, 500);
            }
        }
    };
    /**
     * Polls the counts every 15 s while the activity is resumed. onResume schedules the first run
     * and onPause cancels it, and refreshVideoStats skips any run that finds a request already
     * pending or no connection.
     */
    private final Runnable statsPoll = new Runnable() {
        @Override public void run() {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            refreshVideoStats();
            mainHandler.postDelayed(this, 15000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved value of dark forces the dark theme and light forces the light one. Any other
        // value, including the default system, follows the device night mode. For example, system
        // together with a UI mode of UI_MODE_NIGHT_YES gives darkTheme true.
        SharedPreferences themePreferences = getSharedPreferences("lymon_app_theme", MODE_PRIVATE);
        String savedTheme = themePreferences.getString("theme", "system");
        darkTheme = "dark".equalsIgnoreCase(savedTheme)
            || (!"light".equalsIgnoreCase(savedTheme)
            && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES);
        // Must run after darkTheme is set, because the bar colors come from surfaceColor.
        configureThemeSystemBars();
        // FLAG_SECURE treats the window content as secure, so the system keeps it out of
        // screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The screen starts locked to portrait, and only onWatchButtonPressed unlocks it, to allow
        // landscape fullscreen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        videoId = getIntent().getIntExtra(EXTRA_VIDEO_ID, 0);
        // May be null when the extra is missing. The check further down replaces a null or empty
        // title with the default.
        title = getIntent().getStringExtra(EXTRA_TITLE);
        String passedCookies = getIntent().getStringExtra(EXTRA_COOKIES);
        cookies = passedCookies == null ? "" : passedCookies;
        String initialVideoJson = getIntent().getStringExtra(EXTRA_VIDEO_JSON);
        if (initialVideoJson != null) {
            try {
                initialVideo = new JSONObject(initialVideoJson);
                // A video_name in the JSON extra overrides the title extra. When the key is
                // absent, optString falls back to the current title.
                title = initialVideo.optString("video_name", title);
                thumbnailUrl = initialVideo.optString("thumbnail", "");
                category = initialVideo.optString("category", "");
            } catch (JSONException exception) {
                // Invalid JSON only leaves the thumbnail and category empty. The lesson still
                // loads by id.
                Log.w("VideoDetail", "Initial video information is invalid.", exception);
            }
        }
        if (TextUtils.isEmpty(title)) {
            title = "Video lesson";
        }
        // Stays equal to videoId until a detail response names the main video.
        mainVideoId = videoId;
        api = new StudentApi(this);
        // Order matters here. buildPage creates the views that bindInitialVideo and loadVideoData
        // write into; titleView, for example, would still be null if either ran first.
        buildPage();
        bindInitialVideo();
        loadVideoData();
    }

    private void buildPage() {
        // The root is a vertical column with a weighted ScrollView over a fixed 48dp bottom bar.
        // The scroll holds page, which is the player frame followed by the details.
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(surfaceColor());

        scroll = new ScrollView(this);
        // Fill-viewport starts on. updateScreenMode later sets it to match the fullscreen state.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(surfaceColor());

        playerFrame = new FrameLayout(this);
        playerFrame.setBackgroundColor(Color.BLACK);
        poster = new ImageView(this);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setBackgroundColor(Color.BLACK);
        playerFrame.addView(poster, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        // Status strip along the bottom of the player. It stays hidden until setStatus gets a
        // non-empty message.
        playerStatus = text("", 12, Color.WHITE, false);
        playerStatus.setGravity(Gravity.CENTER);
        playerStatus.setPadding(dp(20), dp(12), dp(20), dp(12));
        playerStatus.setBackgroundColor(Color.argb(150, 0, 0, 0));
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        );
        playerStatus.setVisibility(View.GONE);
        playerFrame.addView(playerStatus, statusParams);

        // Round button centered over the poster. onPlayButtonPressed decides whether it toggles
        // playback, starts playback or opens the outside player.
        playButton = fontAwesomeIcon(0xf04b, 23, Color.WHITE);
        playButton.setGravity(Gravity.CENTER);
        playButton.setBackground(circle(Color.argb(190, 0, 0, 0), 0));
        playButton.setContentDescription("Play video");
        playButton.setOnClickListener(v -> onPlayButtonPressed());
        FrameLayout.LayoutParams playParams = new FrameLayout.LayoutParams(
            dp(64),
            dp(64),
            Gravity.CENTER
        );
        playerFrame.addView(playButton, playParams);

        ImageView back = imageAsset("images/back.png", "Back");
        back.setPadding(dp(8), dp(8), dp(8), dp(8));
        back.setBackground(circle(Color.argb(235, 255, 255, 255), 0));
        // Inside fullscreen mode, back only leaves fullscreen, matching onBackPressed. Otherwise
        // it closes the screen.
        back.setOnClickListener(v -> {
            if (fullscreenRequested) {
                exitFullscreen();
            } else {
                finish();
            }
        });
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(
            dp(36), dp(36), Gravity.TOP | Gravity.LEFT
        );
        backParams.setMargins(dp(12), dp(12), 0, 0);
        playerFrame.addView(back, backParams);

        // Stays hidden here. updateCategoryBadge shows it once category is non-blank.
        categoryBadge = text("", 10, Color.WHITE, true);
        categoryBadge.setGravity(Gravity.CENTER);
        categoryBadge.setPadding(dp(12), dp(4), dp(12), dp(4));
        categoryBadge.setBackground(roundRect(Color.argb(190, 0, 0, 0), 30, 0));
        FrameLayout.LayoutParams categoryParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP | Gravity.RIGHT
        );
        categoryParams.setMargins(0, dp(12), dp(12), 0);
        playerFrame.addView(categoryBadge, categoryParams);

        // A transparent overlay that fills the frame, with the time and seek row at its bottom. It
        // stays hidden until showControls first runs after the video is prepared.
        FrameLayout controls = new FrameLayout(this);
        controls.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout controlRow = new LinearLayout(this);
        controlRow.setGravity(Gravity.CENTER_VERTICAL);
        controlRow.setPadding(dp(12), dp(3), dp(12), dp(3));
        controlRow.setBackgroundColor(Color.argb(160, 0, 0, 0));
        currentTime = text("0:00", 10, Color.WHITE, true);
        totalTime = text("0:00", 10, Color.WHITE, true);
        seekBar = new SeekBar(this);
        // A max of 1 avoids a zero range before a video is prepared. onPrepared later sets the max
        // to the duration in milliseconds, so progress values are positions in milliseconds.
        seekBar.setMax(1);
        seekBar.setProgressTintList(ColorStateList.valueOf(Color.rgb(236, 72, 153)));
        seekBar.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(100, 255, 255, 255)));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags update the label here, because progressUpdater already sets the
                // label when it moves the bar.
                if (fromUser && videoView != null) {
                    currentTime.setText(formatTime(progress));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {
                // Stops the updater during a drag so that it cannot pull the thumb back to the
                // playing position.
                mainHandler.removeCallbacks(progressUpdater);
            }
            @Override public void onStopTrackingTouch(SeekBar bar) {
                if (videoView != null) {
                    // Seeks to the released position and restarts the updater, which stops again
                    // at once if the video is paused.
                    videoView.seekTo(bar.getProgress());
                    mainHandler.post(progressUpdater);
                }
            }
        });
        controlRow.addView(currentTime, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        controlRow.addView(seekBar, new LinearLayout.LayoutParams(
            0,
            dp(32),
            1
        ));
        controlRow.addView(totalTime, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        FrameLayout.LayoutParams controlParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            dp(42),
            Gravity.BOTTOM
        );
        controls.addView(controlRow, controlParams);
        controls.setVisibility(View.GONE);
        playerFrame.addView(controls, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        // showControls reads this tag back to reach the overlay without storing it in a field.
        playerFrame.setTag(controls);

        // Height comes from playerHeight, which is 16:9 of the screen width but never less than
        // 220dp.
        page.addView(playerFrame, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            playerHeight()
        ));

        detailsContainer = new LinearLayout(this);
        detailsContainer.setOrientation(LinearLayout.VERTICAL);
        detailsContainer.setPadding(dp(12), dp(8), dp(12), dp(14));

        titleView = text(title, 16, TEXT, true);
        titleView.setLineSpacing(0, 1.3f);
        detailsContainer.addView(titleView, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // Placeholder text. renderStats hides it and shows statsRow once counts are known.
        statsView = text("Loading video details...", 11, MUTED, false);
        LinearLayout.LayoutParams statsParams = marginParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            0, 6, 0, 6
        );
        detailsContainer.addView(statsView, statsParams);

        statsRow = new LinearLayout(this);
        statsRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView viewsIcon = fontAwesomeIcon(0xf06e, 11, MUTED);
        viewsIcon.setContentDescription("Views");
        statsRow.addView(viewsIcon, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        viewCountText = text("0 views", 11, MUTED, false);
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        viewParams.setMargins(dp(5), 0, dp(14), 0);
        statsRow.addView(viewCountText, viewParams);
        TextView likesIcon = fontAwesomeIcon(0xf164, 11, MUTED);
        likesIcon.setContentDescription("Likes");
        statsRow.addView(likesIcon, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        likeCountText = text("0 likes", 11, MUTED, false);
        LinearLayout.LayoutParams likeParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        likeParams.setMargins(dp(5), 0, 0, 0);
        statsRow.addView(likeCountText, likeParams);
        statsRow.setVisibility(View.GONE);
        detailsContainer.addView(statsRow, marginParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            0, 6, 0, 6));

        descriptionView = text("", 11, TEXT, false);
        descriptionView.setLineSpacing(0, 1.5f);
        // Collapsed to five lines. toggleDescription compares maxLines with 5 to tell which state
        // the view is in.
        descriptionView.setMaxLines(5);
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        Linkify.addLinks(
            descriptionView,
            Linkify.WEB_URLS
        );
        detailsContainer.addView(descriptionView, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        // Hidden until applyDetailData has measured the laid-out description.
        descriptionToggle = text("View More", 10, BLUE, true);
        descriptionToggle.setPadding(0, dp(6), 0, dp(4));
        descriptionToggle.setVisibility(View.GONE);
        descriptionToggle.setOnClickListener(v -> toggleDescription());
        detailsContainer.addView(descriptionToggle, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // Heading text is switched to Other Parts by applyDetailData when the lesson is a
        // sub-video.
        relatedTitle = text("Related Videos", 13, TEXT, true);
        relatedTitle.setPadding(0, dp(8), 0, dp(4));
        detailsContainer.addView(relatedTitle, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        // Filled by updateRelated, or by showRelatedOfflineState when no related data can be
        // shown.
        relatedList = new LinearLayout(this);
        relatedList.setOrientation(LinearLayout.VERTICAL);
        detailsContainer.addView(relatedList, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        page.addView(detailsContainer, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        scroll.addView(page, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        // Height 0 with weight 1 lets the scroll take all space left above the fixed-height bottom
        // bar.
        root.addView(scroll, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1
        ));
        bottomBar = buildBottomBar();
        root.addView(bottomBar, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(48)
        ));
        setContentView(root);
    }

    private LinearLayout buildBottomBar() {
        // Builds the like, favorite, share and Ask actions on the left and the Watch button on the
        // right. likeButton, favoriteButton, askButton and watchButton are stored in fields for
        // updateActionButtons, while the share button stays local because its look never changes.
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12), 0, dp(12), 0);
        bar.setBackgroundColor(surfaceColor());
        bar.setElevation(dp(4));

        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        likeButton = fontAwesomeIcon(0xf164, 16, MUTED);
        likeButton.setGravity(Gravity.CENTER);
        likeButton.setContentDescription("Like");
        favoriteButton = fontAwesomeIcon(0xf004, 16, MUTED);
        favoriteButton.setGravity(Gravity.CENTER);
        favoriteButton.setContentDescription("Favorite");
        TextView shareButton = fontAwesomeIcon(0xf1e0, 16, MUTED);
        shareButton.setGravity(Gravity.CENTER);
        shareButton.setContentDescription("Share");
        LinearLayout askAction = new LinearLayout(this);
        askAction.setGravity(Gravity.CENTER);
        askAction.setPadding(dp(7), 0, dp(7), 0);
        TextView askIcon = fontAwesomeIcon(0xf059, 12, BLUE);
        askIcon.setContentDescription("Ask a question");
        askAction.addView(askIcon, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        TextView askText = text("Ask", 12, BLUE, true);
        LinearLayout.LayoutParams askTextParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        askTextParams.leftMargin = dp(5);
        askAction.addView(askText, askTextParams);
        askButton = askAction;
        askButton.setContentDescription("Ask a question");
        // These backgrounds are only initial ones, since updateActionButtons replaces them.
        // roundRect turns a white fill into the surface color, so in the dark theme they appear
        // black.
        likeButton.setBackground(roundRect(Color.WHITE, 30, Color.rgb(229, 231, 235)));
        favoriteButton.setBackground(roundRect(Color.WHITE, 30, Color.rgb(229, 231, 235)));
        shareButton.setBackground(roundRect(Color.WHITE, 30, Color.rgb(229, 231, 235)));
        askButton.setBackground(roundRect(Color.WHITE, 16, BLUE));
        // Each icon button is 28dp wide with an 8dp gap after it. The Ask button is 62dp wide and
        // has no gap after it.
        addActionButton(actions, likeButton, 28, 8);
        addActionButton(actions, favoriteButton, 28, 8);
        addActionButton(actions, shareButton, 28, 8);
        addActionButton(actions, askButton, 62, 0);
        // Like and favorite share one handler. The action string is posted as the request body to
        // the detail endpoint.
        likeButton.setOnClickListener(v -> toggleAction("toggle_like"));
        favoriteButton.setOnClickListener(v -> toggleAction("toggle_favorite"));
        shareButton.setOnClickListener(v -> shareVideo());
        askButton.setOnClickListener(v -> {
            // Not signed in leads to the sign-in screen, and suspended shows a notice. Otherwise a
            // chat opens about mainVideoId, which for a part is the main lesson rather than this
            // part.
            if (!authenticated) {
                openAuthPage();
            } else if (suspended) {
                showMessage("Your account is suspended.");
            } else {
                Intent chat = AdminChatActivity.createIntent(
                    this,
                    mainVideoId,
                    title,
                    thumbnailUrl
                );
                startActivity(chat);
            }
        });
        bar.addView(actions, new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1
        ));
        // Label and enabled state are set by updateActionButtons. The click goes through
        // onWatchButtonPressed, which repeats the same checks before acting.
        watchButton = text("Watch", 10, Color.WHITE, true);
        watchButton.setGravity(Gravity.CENTER);
        watchButton.setPadding(dp(12), 0, dp(12), 0);
        watchButton.setBackground(roundRect(BLUE, 40, 0));
        watchButton.setOnClickListener(v -> onWatchButtonPressed());
        bar.addView(watchButton, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            dp(28)
        ));
        return bar;
    }

    /**
     * Lays out one bottom-bar action at a fixed 28dp height, with width and end gap given in dp.
     */
    private void addActionButton(
        LinearLayout parent,
        View button,
        int widthDp,
        int marginEndDp
    ) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            dp(widthDp), dp(28)
        );
        params.setMargins(0, 0, dp(marginEndDp), 0);
        parent.addView(button, params);
    }

    /**
     * Shows what the intent supplied before any response arrives. A cached video file counts as
     * access and as loaded details, so the lesson can play offline before, or without, the network
     * answering.
     */
    private void bindInitialVideo() {
        titleView.setText(title);
        updateCategoryBadge();
        setThumbnail(thumbnailUrl);
        File cached = VideoCache.findCachedFile(this, videoId);
        if (cached != null) {
            hasAccess = true;
            detailsLoaded = true;
            setStatus("");
        } else {
            setStatus("Loading video details...");
        }
        updateActionButtons();
    }

    private void loadVideoData() {
        // Cached API responses are applied first so the screen fills at once. A cached watch
        // response counts only when its success flag is true.
        String detailPath = detailPath();
        JSONObject cachedDetail = api.cached(detailPath);
        if (cachedDetail != null) {
            applyDetailData(cachedDetail);
        }
        JSONObject cachedWatch = api.cached(watchPath());
        if (cachedWatch != null && cachedWatch.optBoolean("success", false)) {
            applyWatchData(cachedWatch);
        }
        // When offline, no request is made. The missing-connection status appears only when no
        // file is cached, and the placeholder appears only when the cached detail had no related
        // videos, since applyDetailData has already drawn any list it had.
        if (!isOnline()) {
            File cached = VideoCache.findCachedFile(this, videoId);
            if (cached == null) {
                setStatus("Connect to the internet to watch the video.");
            }
            JSONArray related = cachedDetail == null
                ? null
                : cachedDetail.optJSONArray("related_videos");
            if (related == null || related.length() == 0) {
                showRelatedOfflineState();
            }
            return;
        }
        // Both requests run one after the other in a single task. When both fail, the detail error
        // is the one kept for the status message.
        worker.execute(() -> {
            JSONObject detail = null;
            JSONObject watch = null;
            Exception failure = null;
            try {
                detail = api.get(detailPath);
            } catch (Exception error) {
                failure = error;
            }
            try {
                watch = api.get(watchPath());
            } catch (Exception error) {
                if (failure == null) {
                    failure = error;
                }
            }
            JSONObject finalDetail = detail;
            JSONObject finalWatch = watch;
            Exception finalFailure = failure;
            // UI work runs on the main thread, and it is skipped if the activity is already
            // finishing.
            mainHandler.post(() -> {
                if (isFinishing()) {
                    return;
                }
                if (finalDetail != null) {
                    applyDetailData(finalDetail);
                }
                // A successful watch response is applied after the detail response, so its
                // hasAccess true wins. A missing watch response caused by HTTP 403 marks the
                // lesson as locked, while other watch failures leave the earlier state untouched.
                if (finalWatch != null && finalWatch.optBoolean("success", false)) {
                    applyWatchData(finalWatch);
                } else if (finalWatch == null
                    && finalFailure instanceof StudentApi.ApiException
                    && ((StudentApi.ApiException) finalFailure).statusCode == 403) {
                    hasAccess = false;
                    updateActionButtons();
                    setStatus("This lesson requires an active subscription.");
                }
                // Only a failed detail request changes the status here. The placeholder replaces
                // the related list only if no earlier detail response, cached or fresh, supplied
                // related videos.
                if (finalDetail == null && finalFailure != null) {
                    setStatus(finalFailure.getMessage());
                    JSONArray related = detailData == null
                        ? null
                        : detailData.optJSONArray("related_videos");
                    if (related == null || related.length() == 0) {
                        showRelatedOfflineState();
                    }
                }
            });
        });
    }

    private void applyDetailData(JSONObject data) {
        // A response whose success flag is false only shows its error and the offline placeholder.
        // It returns before any access or login flag is changed.
        if (!data.optBoolean("success", false)) {
            String error = data.optString("error", "Unable to load video details.");
            setStatus(error);
            showRelatedOfflineState();
            return;
        }
        detailData = data;
        detailsLoaded = true;
        JSONObject video = data.optJSONObject("video");
        if (video != null) {
            title = video.optString("video_name", title);
            category = video.optString("category", category);
            // An empty thumbnail in the response keeps the one taken from the intent.
            String responseThumbnail = video.optString("thumbnail", "");
            if (!TextUtils.isEmpty(responseThumbnail)) {
                thumbnailUrl = responseThumbnail;
                setThumbnail(thumbnailUrl);
            }
            titleView.setText(title);
            descriptionView.setText(video.optString("description", ""));
            // A description made only of whitespace counts as empty and hides the view.
            final boolean hasDescription = !TextUtils.isEmpty(
                video.optString("description", "").trim()
            );
            descriptionView.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
            descriptionToggle.setVisibility(View.GONE);
            // The line count is only known after layout, so the check is posted to run after it.
            // The toggle appears only when getLineCount reports more than five lines.
            descriptionView.post(() -> descriptionToggle.setVisibility(
                hasDescription && descriptionView.getLineCount() > 5
                    ? View.VISIBLE
                    : View.GONE
            ));
        }
        // Falls back to this lesson's own id when the response names no main video.
        mainVideoId = data.optInt("main_video_id", videoId);
        authenticated = data.optBoolean("authenticated", false);
        suspended = data.optBoolean("is_suspended", false);
        // Replaced on every detail response. A later successful watch response sets it back to
        // true.
        hasAccess = data.optBoolean("has_access", false);
        liked = data.optBoolean("is_liked", false);
        favorite = data.optBoolean("is_favorite", false);
        currentViewCount = data.optLong("view_count", 0);
        currentLikeCount = data.optLong("like_count", 0);
        renderStats();
        updateCategoryBadge();
        // is_subvideo true changes the heading to Other Parts.
        relatedTitle.setText(data.optBoolean("is_subvideo", false)
            ? "Other Parts"
            : "Related Videos");
        updateRelated(data.optJSONArray("related_videos"));
        updateActionButtons();
        // Suspension is reported first. A locked lesson is reported only when no cached file
        // exists, because a cached file can still be played.
        if (suspended) {
            setStatus("Account suspended. Contact support.");
        } else if (!hasAccess && VideoCache.findCachedFile(this, videoId) == null) {
            setStatus(authenticated
                ? "Pay fees to unlock this lesson."
                : "Sign in to watch this lesson.");
        }
    }

    private void renderStats() {
        // formatNumber shortens the counts, so a count of 1500 shows as 1.5K views. The
        // placeholder line is then swapped for the icon row.
        viewCountText.setText(formatNumber(currentViewCount) + " views");
        likeCountText.setText(formatNumber(currentLikeCount) + " likes");
        statsView.setVisibility(View.GONE);
        statsRow.setVisibility(View.VISIBLE);
    }

    private void refreshVideoStats() {
        // Skipped until details have loaded, while a like toggle or another refresh is pending,
        // and when there is no connection. Skipping keeps the flag false.
        if (!detailsLoaded || likeRequestInFlight
                || statsRefreshInFlight || !isOnline()) {
            return;
        }
        statsRefreshInFlight = true;
        worker.execute(() -> {
            try {
                // api.get runs on the worker thread. Any exception it throws goes to the catch
                // below, which clears the guard.
                JSONObject detail = api.get(detailPath());
                mainHandler.post(() -> {
                    // The guard is cleared before the finishing check, so it is reset even if the
                    // screen is closing.
                    statsRefreshInFlight = false;
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    if (!detail.optBoolean("success", false)) {
                        Log.w("VideoDetail", "Unable to refresh video statistics: "
                            + detail.optString("error", "Unknown server response."));
                        return;
                    }
                    // Only the counts and the liked state are refreshed. favorite and the access
                    // flags keep their values until the next full load.
                    detailData = detail;
                    currentViewCount = detail.optLong("view_count", currentViewCount);
                    currentLikeCount = detail.optLong("like_count", currentLikeCount);
                    liked = detail.optBoolean("is_liked", liked);
                    renderStats();
                    updateActionButtons();
                });
            } catch (Exception error) {
                // The flag is posted back to the main thread rather than written here, because it
                // is only read and written on the main thread.
                mainHandler.post(() -> statsRefreshInFlight = false);
                Log.w("VideoDetail", "Unable to refresh video statistics.", error);
            }
        });
    }

    /**
     * Any successful watch response grants access and counts as loaded. When the server marks the
     * video as not offline-available, its message, or a default, stays in the status strip.
     */
    private void applyWatchData(JSONObject data) {
        streamUrl = data.optString("stream_url", "");
        watchUrl = data.optString("watch_url", "");
        boolean offlineAvailable = data.optBoolean("offline_available", false);
        hasAccess = true;
        detailsLoaded = true;
        updateActionButtons();
        if (offlineAvailable) {
            setStatus("");
        } else {
            setStatus(data.optString(
                "message",
                "This embedded video is online-only and cannot be cached."
            ));
        }
    }

    private void updateRelated(JSONArray related) {
        // Rebuilds the list from scratch. A null or empty array hides it. Each object becomes a
        // row with a 96x56dp thumbnail, a title of up to two lines and a lock icon when locked is
        // true, and a 1dp divider follows every index except the last.
        relatedList.removeAllViews();
        if (related == null || related.length() == 0) {
            relatedList.setVisibility(View.GONE);
            return;
        }
        relatedList.setVisibility(View.VISIBLE);
        for (int i = 0; i < related.length(); i++) {
            JSONObject item = related.optJSONObject(i);
            if (item == null) {
                continue;
            }
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(6), dp(6), dp(6), dp(6));

            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackground(roundRect(
                Color.rgb(229, 231, 235),
                10,
                Color.rgb(229, 231, 235)
            ));
            image.setClipToOutline(true);
            // Loads the thumbnail in the background. The URL stored in the view's tag keeps a late
            // result for another URL from being drawn here.
            setImageFromCache(image, item.optString("thumbnail", ""));
            row.addView(image, new LinearLayout.LayoutParams(dp(96), dp(56)));

            LinearLayout details = new LinearLayout(this);
            details.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
            );
            detailsParams.leftMargin = dp(10);
            row.addView(details, detailsParams);
            TextView itemTitle = text(item.optString("video_name", "Video lesson"), 11, TEXT, false);
            itemTitle.setMaxLines(2);
            itemTitle.setEllipsize(TextUtils.TruncateAt.END);
            details.addView(itemTitle, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            // Locked rows stay clickable. The opened screen checks access for itself.
            if (item.optBoolean("locked", false)) {
                TextView lock = fontAwesomeIcon(0xf023, 13, MUTED);
                row.addView(lock, new LinearLayout.LayoutParams(
                    dp(24), dp(32)
                ));
            }
            // Each lambda captures its own item, so every row opens the video it shows.
            row.setOnClickListener(v -> openRelatedVideo(item));
            relatedList.addView(row, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            if (i + 1 < related.length()) {
                View divider = new View(this);
                divider.setBackgroundColor(Color.rgb(238, 242, 246));
                relatedList.addView(divider, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(1)
                ));
            }
        }
    }

    /**
     * Replaces the list with an image and a message. It is used whenever no related data can be
     * shown, whether because the device is offline or because the response was an error.
     */
    private void showRelatedOfflineState() {
        relatedList.removeAllViews();
        relatedList.setVisibility(View.VISIBLE);

        LinearLayout state = new LinearLayout(this);
        state.setOrientation(LinearLayout.VERTICAL);
        state.setGravity(Gravity.CENTER);
        state.setPadding(dp(20), dp(24), dp(20), dp(24));

        ImageView offline = imageAsset(
            "images/offline.webp",
            "Related videos are unavailable offline"
        );
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dp(112), dp(112));
        imageParams.bottomMargin = dp(12);
        state.addView(offline, imageParams);

        TextView message = text("You'll see related videos when you're back online.", 12, MUTED, false);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, dp(10), 0, 0);
        state.addView(message, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        relatedList.addView(state, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));
    }

    private void openRelatedVideo(JSONObject item) {
        // optInt returns 0 for a missing or unreadable id, and any id of 0 or less is ignored. A
        // valid id opens a new instance of this screen with the item's JSON and the cookies from
        // the API.
        int id = item.optInt("id");
        if (id <= 0) {
            return;
        }
        Intent intent = new Intent(this, VideoDetailActivity.class);
        intent.putExtra(EXTRA_VIDEO_ID, id);
        intent.putExtra(EXTRA_TITLE, item.optString("video_name", "Video lesson"));
        intent.putExtra(EXTRA_VIDEO_JSON, item.toString());
        intent.putExtra(EXTRA_COOKIES, api.cookiesForTrustedPages());
        startActivity(intent);
    }

    private void updateActionButtons() {
        // Returns early until buildBottomBar has created the buttons. Watch label rules are
        // checked in order, and the first match wins: Loading, Unavailable, Pay Fees or Login to
        // Watch, Open Online, Stream Online, Watch. For example, a signed-in user without access
        // and with no cached file gets Pay Fees, enabled.
        if (likeButton == null || favoriteButton == null
            || askButton == null || watchButton == null) {
            return;
        }
        likeButton.setContentDescription(liked ? "Unlike video" : "Like video");
        likeButton.setTextColor(liked ? BLUE : MUTED);
        favoriteButton.setTextColor(favorite ? Color.rgb(220, 38, 38) : MUTED);
        likeButton.setBackground(roundRect(
            liked ? (darkTheme ? Color.rgb(16, 34, 63) : Color.rgb(239, 246, 255)) : Color.WHITE,
            30,
            liked ? BLUE : borderColor()
        ));
        // Disabled while a like toggle is pending or the account is suspended. The favorite button
        // stays enabled, and toggleAction checks suspension itself.
        likeButton.setEnabled(!likeRequestInFlight && !suspended);
        likeButton.setAlpha(suspended ? 0.65f : 1f);
        favoriteButton.setBackground(roundRect(
            favorite
                ? (darkTheme ? Color.rgb(46, 10, 10) : Color.rgb(254, 242, 242))
                : Color.WHITE,
            30,
            favorite ? Color.rgb(220, 38, 38) : borderColor()
        ));
        askButton.setBackground(roundRect(
            darkTheme ? Color.rgb(16, 34, 63) : Color.rgb(239, 246, 255),
            16,
            borderColor()
        ));
        // Shown only to signed-in users who are not suspended.
        askButton.setVisibility(authenticated && !suspended
            ? View.VISIBLE
            : View.GONE);

        // Looked up again on every update, so a file that was just cached changes the label right
        // away.
        File cached = VideoCache.findCachedFile(this, videoId);
        if (!detailsLoaded && cached == null) {
            watchButton.setText("Loading");
            watchButton.setEnabled(false);
        } else if (suspended) {
            watchButton.setText("Unavailable");
            watchButton.setEnabled(false);
        } else if (!hasAccess && cached == null) {
            watchButton.setText(authenticated ? "Pay Fees" : "Login to Watch");
            watchButton.setEnabled(true);
        } else if (TextUtils.isEmpty(streamUrl) && cached == null
            && !TextUtils.isEmpty(watchUrl)) {
            watchButton.setText("Open Online");
            watchButton.setEnabled(true);
        } else if (streamFallbackAvailable) {
            watchButton.setText("Stream Online");
            watchButton.setEnabled(true);
        } else {
            watchButton.setText("Watch");
            watchButton.setEnabled(true);
        }
    }

    private void onPlayButtonPressed() {
        // Unlike the Watch button, this never requests fullscreen. The outside player is used only
        // when there is a watch URL but neither a stream URL nor a cached file.
        if (videoView != null) {
            togglePlayback();
        } else if (TextUtils.isEmpty(streamUrl) && !TextUtils.isEmpty(watchUrl)
            && VideoCache.findCachedFile(this, videoId) == null) {
            openOnlinePlayer();
        } else {
            ensurePlayback();
        }
    }

    private void onWatchButtonPressed() {
        // Checks run in order: suspended, offline with no file, no access with no file, and no
        // stream URL with no file. The paid-fees page is opened for signed-in users and the
        // sign-in screen for everyone else.
        if (suspended) {
            showMessage("Account suspended. Contact support.");
            return;
        }
        if (VideoCache.findCachedFile(this, videoId) == null && !isOnline()) {
            setStatus("Connect to the internet to watch the video.");
            return;
        }
        if (!hasAccess && VideoCache.findCachedFile(this, videoId) == null) {
            if (authenticated) {
                openSitePage("fees.php");
            } else {
                openAuthPage();
            }
            return;
        }
        if (TextUtils.isEmpty(streamUrl)
            && VideoCache.findCachedFile(this, videoId) == null) {
            if (!TextUtils.isEmpty(watchUrl)) {
                openOnlinePlayer();
            } else {
                showMessage("The video source is not available yet.");
            }
            return;
        }
        // Unlocking orientation alone does not change the layout. It turns fullscreen only once
        // the device reports landscape, in updateScreenMode.
        if (!fullscreenRequested) {
            fullscreenRequested = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            updateScreenMode();
        }
        ensurePlayback();
    }

    private void ensurePlayback() {
        // Plays a cached file before any network or access check, so it works offline. Otherwise
        // it requires a connection, access and a stream URL, then streams if a download failed
        // earlier and downloads otherwise.
        if (suspended) {
            setStatus("Account suspended. Contact support.");
            return;
        }
        File cached = VideoCache.findCachedFile(this, videoId);
        if (cached != null) {
            // Stamps the file with the current time as its modification time before playing it.
            cached.setLastModified(System.currentTimeMillis());
            playFile(cached);
            return;
        }
        if (!isOnline()) {
            setStatus("Connect to the internet to watch the video.");
            return;
        }
        if (!hasAccess) {
            setStatus(authenticated
                ? "Pay fees to unlock this lesson."
                : "Sign in to watch this lesson.");
            return;
        }
        if (TextUtils.isEmpty(streamUrl)) {
            if (!TextUtils.isEmpty(watchUrl)) {
                openOnlinePlayer();
            } else {
                setStatus("The native video source is not available.");
            }
            return;
        }
        if (streamFallbackAvailable) {
            streamOnline();
            return;
        }
        cacheVideo();
    }

    private void cacheVideo() {
        // A non-null spinner means a download is already running, so a second press is ignored.
        // The spinner is removed on both success and failure.
        if (downloadProgress != null) {
            return;
        }
        downloadProgress = new ProgressBar(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            dp(42),
            dp(42),
            Gravity.CENTER
        );
        playerFrame.addView(downloadProgress, params);
        playButton.setVisibility(View.GONE);

        worker.execute(() -> {
            // Downloads into a temporary file in the private files area and renames it to the
            // final name only after the whole body has been read and size and space checks have
            // passed. The final path is never left holding a partial video.
            final File privateDir = new File(getFilesDir(), "offline-video-cache");
            final File temporaryFile = VideoCache.temporaryFile(this, videoId);
            final File finalFile = VideoCache.cachedFile(this, videoId, streamUrl);
            HttpURLConnection connection = null;
            try {
                if (!privateDir.exists() && !privateDir.mkdirs()) {
                    throw new IOException("Unable to create private video storage.");
                }
                // A temporary file left from an earlier attempt is deleted so that the download
                // starts from zero.
                if (temporaryFile.exists() && !temporaryFile.delete()) {
                    throw new IOException("Unable to restart the video cache.");
                }
                URL url = new URL(streamUrl);
                connection = (HttpURLConnection) url.openConnection();
                activeConnection = connection;
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("User-Agent", StudentApi.nativeUserAgent());
                Uri streamUri = Uri.parse(streamUrl);
                String streamHost = streamUri.getHost();
                // Session cookies are only sent to the school's own hosts.
                if (streamHost != null && (streamHost.equalsIgnoreCase("school.example")
                    || streamHost.toLowerCase(Locale.ROOT).endsWith(".school.example"))
                    && !cookies.isEmpty()) {
                    connection.setRequestProperty("Cookie", cookies);
                }
                int statusCode = connection.getResponseCode();
                // Any status outside 200 to 299 becomes an IOException and follows the failure
                // path below.
                if (statusCode < 200 || statusCode >= 300) {
                    throw new IOException("The video server returned HTTP " + statusCode + ".");
                }
                // getContentLength returns -1 when the length is unknown, so this rejects only a
                // declared length above 1 GiB. The byte count is checked again while reading.
                long contentLength = connection.getContentLength();
                if (contentLength > 1073741824L) {
                    throw new IOException("This video is too large for the offline cache.");
                }
                long total = 0;
                // Space is checked every 512 KiB written. If each read fills the 64 KiB buffer,
                // the first check runs after the eighth read, at 524,288 bytes, and the next
                // threshold becomes 1,048,576.
                long nextSpaceCheck = 512L * 1024L;
                try (InputStream input = new BufferedInputStream(connection.getInputStream());
                     FileOutputStream output = new FileOutputStream(temporaryFile)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        total += read;
                        if (total > 1073741824L) {
                            throw new IOException(
                                "This video is too large for the offline cache."
                            );
                        }
                        output.write(buffer, 0, read);
                        if (total >= nextSpaceCheck) {
                            nextSpaceCheck = total + 512L * 1024L;
                            if (!VideoCache.makeRoom(this, temporaryFile)) {
                                throw new IOException(
                                    "Not enough private storage for the offline cache."
                                );
                            }
                        }
                    }
                    output.flush();
                }
                // A successful status with an empty body is treated as a failure.
                if (total == 0) {
                    throw new IOException("The video file was empty.");
                }
                // One more space check on the finished file before it is moved to its final name.
                if (!VideoCache.makeRoom(this, temporaryFile)) {
                    throw new IOException(
                        "Not enough private storage for the offline cache."
                    );
                }
                // Any older saved copy is removed first, so the rename does not fail because the
                // target exists.
                if (finalFile.exists() && !finalFile.delete()) {
                    throw new IOException("Unable to replace the saved video.");
                }
                if (!temporaryFile.renameTo(finalFile)) {
                    throw new IOException("Unable to finish saving the video cache.");
                }
                mainHandler.post(() -> {
                    if (isFinishing()) {
                        return;
                    }
                    // Once the file exists, updateActionButtons and later presses take the
                    // cached-file path.
                    removeDownloadProgress();
                    setStatus("");
                    updateActionButtons();
                    playFile(finalFile);
                });
            } catch (Exception error) {
                // Every failure, including an interrupt from shutdownNow, deletes the partial
                // file. It also switches later attempts to streaming and shows the play button
                // again.
                if (temporaryFile.exists() && !temporaryFile.delete()) {
                    Log.w("VideoDetail", "Unable to remove incomplete video cache.");
                }
                String message = error.getMessage() == null
                    ? "Unable to cache this video."
                    : error.getMessage();
                mainHandler.post(() -> {
                    if (isFinishing()) {
                        return;
                    }
                    removeDownloadProgress();
                    setStatus(message);
                    streamFallbackAvailable = true;
                    updateActionButtons();
                    playButton.setVisibility(View.VISIBLE);
                });
            } finally {
                // Always disconnects and clears the shared reference, whatever the outcome.
                if (connection != null) {
                    connection.disconnect();
                }
                activeConnection = null;
            }
        });
    }

    private void playFile(File file) {
        // Playback starts in the prepared listener, not here.
        createVideoView();
        videoView.setVideoPath(file.getAbsolutePath());
    }

    private void streamOnline() {
        // Checked again because the connection may have dropped since ensurePlayback ran.
        if (!isOnline() || TextUtils.isEmpty(streamUrl)) {
            setStatus("Connect to the internet to stream this video.");
            return;
        }
        setStatus("");
        createVideoView();
        videoView.setVideoURI(Uri.parse(streamUrl));
    }

    private void createVideoView() {
        // Only one VideoView is ever created, and later files or streams reuse it. Index 0 places
        // it under the status strip, the buttons and the controls.
        if (videoView != null) {
            return;
        }
        poster.setVisibility(View.GONE);
        videoView = new VideoView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        playerFrame.addView(videoView, 0, params);
        videoView.setOnPreparedListener(player -> {
            // Keeps the screen on during playback. The source size, duration and seek range are
            // recorded before playback starts, and the video is fitted after the frame is laid
            // out.
            player.setScreenOnWhilePlaying(true);
            videoSourceWidth = player.getVideoWidth();
            videoSourceHeight = player.getVideoHeight();
            totalTime.setText(formatTime(player.getDuration()));
            seekBar.setMax(Math.max(1, player.getDuration()));
            videoView.start();
            playerFrame.post(this::fitVideoToFrame);
            setStatus("");
            // Switches the button glyph away from the one it was created with. The button is then
            // hidden until showControls or a pause shows it.
            playButton.setText("\uf04c");
            playButton.setVisibility(View.GONE);
            showControls();
            mainHandler.post(progressUpdater);
        });
        videoView.setOnCompletionListener(player -> {
            playButton.setText("\uf04b");
            playButton.setVisibility(View.VISIBLE);
            showControls();
        });
        videoView.setOnErrorListener((player, what, extra) -> {
            // Returning true marks the error as handled, so VideoView shows no dialog of its own
            // and only this status appears.
            setStatus("This video format cannot be played on this device.");
            playButton.setVisibility(View.VISIBLE);
            return true;
        });
        videoView.setOnClickListener(v -> togglePlayback());
    }

    private void togglePlayback() {
        // Before any VideoView exists, a toggle starts playback through the normal checks.
        if (videoView == null) {
            ensurePlayback();
            return;
        }
        if (videoView.isPlaying()) {
            videoView.pause();
            playButton.setText("\uf04b");
            playButton.setVisibility(View.VISIBLE);
            showControls();
        } else {
            videoView.start();
            playButton.setVisibility(View.GONE);
            mainHandler.post(progressUpdater);
        }
    }

    private void showControls() {
        // The overlay is read from the frame's tag. While playing, the play button is also shown
        // with the glyph set in the prepared listener.
        View controls = (View) playerFrame.getTag();
        controls.setVisibility(View.VISIBLE);
        if (videoView != null && videoView.isPlaying()) {
            playButton.setText("\uf04c");
            playButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Safe to call when no download is running, because it does nothing when the spinner is null.
     */
    private void removeDownloadProgress() {
        if (downloadProgress != null) {
            playerFrame.removeView(downloadProgress);
            downloadProgress = null;
        }
    }

    private void updateScreenMode() {
        // Fullscreen needs both the request and landscape orientation. It hides the details and
        // the bottom bar and gives the player and page the full height; leaving it restores the
        // 16:9 height and scrolls back to the top.
        boolean fullscreen = fullscreenRequested
            && getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE;
        detailsContainer.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        bottomBar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        ViewGroup.LayoutParams frame = playerFrame.getLayoutParams();
        frame.height = fullscreen
            ? ViewGroup.LayoutParams.MATCH_PARENT
            : playerHeight();
        playerFrame.setLayoutParams(frame);
        ViewGroup.LayoutParams pageParams = page.getLayoutParams();
        pageParams.height = fullscreen
            ? ViewGroup.LayoutParams.MATCH_PARENT
            : ViewGroup.LayoutParams.WRAP_CONTENT;
        page.setLayoutParams(pageParams);
        scroll.setFillViewport(fullscreen);
        if (!fullscreen && scroll != null) {
            scroll.scrollTo(0, 0);
        }
        if (videoView != null) {
            // Posted so the frame has its new size before fitVideoToFrame reads it.
            playerFrame.post(this::fitVideoToFrame);
        }
    }

    private void fitVideoToFrame() {
        // Scales the video to the largest size that fits inside the frame while keeping its aspect
        // ratio, and centers it. For example, a 1280x720 video in a 2340x1080 frame gives scales
        // of 1.828 and 1.5, so 1.5 is used and the video becomes 1920x1080.
        int containerWidth = playerFrame.getWidth();
        int containerHeight = playerFrame.getHeight();
        if (videoView == null || videoSourceWidth <= 0 || videoSourceHeight <= 0
            || containerWidth <= 0 || containerHeight <= 0) {
            return;
        }
        float scale = Math.min(
            containerWidth / (float) videoSourceWidth,
            containerHeight / (float) videoSourceHeight
        );
        int width = Math.max(1, Math.round(videoSourceWidth * scale));
        int height = Math.max(1, Math.round(videoSourceHeight * scale));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            width,
            height,
            Gravity.CENTER
        );
        videoView.setLayoutParams(params);
    }

    private void exitFullscreen() {
        // Locks the screen back to portrait. updateScreenMode then restores the normal layout,
        // because the request flag is now false.
        fullscreenRequested = false;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        updateScreenMode();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateScreenMode();
    }

    private void toggleDescription() {
        // Expands to unlimited lines without an ellipsis, or collapses back to five lines with
        // one. The maxLines value itself records which state is current.
        if (descriptionView.getMaxLines() == 5) {
            descriptionView.setMaxLines(Integer.MAX_VALUE);
            descriptionView.setEllipsize(null);
            descriptionToggle.setText("View Less");
        } else {
            descriptionView.setMaxLines(5);
            descriptionView.setEllipsize(TextUtils.TruncateAt.END);
            descriptionToggle.setText("View More");
        }
    }

    private void toggleAction(String action) {
        // Checks run in order: suspended, offline, then not signed in, which opens sign-in. Only
        // likes have an in-flight guard, so favorite requests can overlap.
        if (suspended) {
            showMessage("Your account is suspended.");
            return;
        }
        if (!isOnline()) {
            showMessage("Connect to the internet to update this action.");
            return;
        }
        if (!authenticated) {
            openAuthPage();
            return;
        }
        final boolean isLike = "toggle_like".equals(action);
        if (isLike && likeRequestInFlight) {
            return;
        }
        if (isLike) {
            likeRequestInFlight = true;
            updateActionButtons();
        }
        JSONObject body = new JSONObject();
        try {
            // The request body is a single action field holding toggle_like or toggle_favorite.
            body.put("action", action);
        } catch (JSONException error) {
            if (isLike) {
                likeRequestInFlight = false;
                updateActionButtons();
            }
            showMessage("Unable to update this action.");
            return;
        }
        worker.execute(() -> {
            try {
                JSONObject response = api.post(detailPath(), body);
                mainHandler.post(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    // On failure the server error, or a default, is shown, and the like guard is
                    // released so the button works again.
                    if (!response.optBoolean("success", false)) {
                        if (isLike) {
                            likeRequestInFlight = false;
                            updateActionButtons();
                        }
                        showMessage(response.optString(
                            "error",
                            "Unable to update this action."
                        ));
                        return;
                    }
                    // A like response updates the liked state and the count and clears the guard.
                    // A favorite response updates only its flag. Keys missing from the response
                    // keep their current values.
                    if (isLike) {
                        liked = response.optBoolean("is_liked", liked);
                        currentLikeCount = response.optLong(
                            "like_count",
                            currentLikeCount
                        );
                        likeRequestInFlight = false;
                        renderStats();
                    } else {
                        favorite = response.optBoolean("is_favorite", favorite);
                    }
                    updateActionButtons();
                    Toast.makeText(
                        this,
                        response.optString("message", "Updated."),
                        Toast.LENGTH_SHORT
                    ).show();
                });
            } catch (Exception error) {
                mainHandler.post(() -> {
                    // Network or parsing failures release the like guard and show the exception
                    // message when there is one.
                    if (isLike) {
                        likeRequestInFlight = false;
                        updateActionButtons();
                    }
                    showMessage(error.getMessage() == null
                        ? "Unable to update this action."
                        : error.getMessage());
                });
            }
        });
    }

    private void shareVideo() {
        // Plain-text share of the title and a link built from videoId, offered through the system
        // chooser.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(
            Intent.EXTRA_TEXT,
            "Watch \"" + title + "\" on Example Academy: https://www.student.school.example/view_video.php?id="
                + videoId
        );
        startActivity(Intent.createChooser(share, "Share video"));
    }

    private void openOnlinePlayer() {
        // Hands watchUrl to whatever app handles ACTION_VIEW. When no app can, a notice is shown
        // instead of a crash.
        if (TextUtils.isEmpty(watchUrl)) {
            showMessage("The online player is not available.");
            return;
        }
        if (!isOnline()) {
            setStatus("This video is hosted by Wistia and needs an internet connection.");
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(watchUrl)));
        } catch (ActivityNotFoundException error) {
            showMessage("No browser can open the online player.");
        }
    }

    private void openSitePage(String page) {
        // Opens a path relative to the site root in the in-app web view, passing the cookies from
        // the API and turning its header off.
        Intent intent = new Intent(this, TrustedWebViewActivity.class);
        intent.putExtra("trusted_url", "https://www.student.learning-portal.example/" + page);
        intent.putExtra("trusted_cookies", api.cookiesForTrustedPages());
        intent.putExtra("show_app_header", false);
        startActivity(intent);
    }

    private void openAuthPage() {
        // Opens the main activity's native sign-in flow and asks for a result. The result is
        // handled in onActivityResult.
        if (!isOnline()) {
            showMessage("Connect to the internet to sign in.");
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("open_native_login", true);
        intent.putExtra("return_login_result", true);
        startActivityForResult(intent, REQUEST_AUTH_PAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful sign-in, authenticated is cleared and both responses are fetched
        // again, so the new ones decide login and access state. Any other result is ignored.
        if (requestCode == REQUEST_AUTH_PAGE && resultCode == RESULT_OK) {
            authenticated = false;
            loadVideoData();
        }
    }

    private void setThumbnail(String url) {
        // Uses the private disk cache first and downloads only when the image is missing and the
        // device is online. The tag holds the latest requested URL, so an older load that finishes
        // late cannot replace a newer poster.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String absoluteUrl = resolveUrl(url);
        poster.setTag(absoluteUrl);
        worker.execute(() -> {
            Bitmap bitmap = readCachedImage(absoluteUrl);
            if (bitmap == null && isOnline()) {
                bitmap = downloadImage(absoluteUrl);
                if (bitmap != null) {
                    writeCachedImage(absoluteUrl, bitmap);
                }
            }
            final Bitmap finalBitmap = bitmap;
            mainHandler.post(() -> {
                if (!isFinishing() && finalBitmap != null
                    && absoluteUrl.equals(poster.getTag())) {
                    poster.setImageDrawable(
                        new BitmapDrawable(getResources(), finalBitmap)
                    );
                }
            });
        });
    }

    /**
     * Same loading path as setThumbnail, but for any ImageView, such as a related-video row.
     */
    private void setImageFromCache(ImageView image, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String absoluteUrl = resolveUrl(url);
        image.setTag(absoluteUrl);
        worker.execute(() -> {
            Bitmap bitmap = readCachedImage(absoluteUrl);
            if (bitmap == null && isOnline()) {
                bitmap = downloadImage(absoluteUrl);
                if (bitmap != null) {
                    writeCachedImage(absoluteUrl, bitmap);
                }
            }
            final Bitmap finalBitmap = bitmap;
            mainHandler.post(() -> {
                if (!isFinishing() && finalBitmap != null
                    && absoluteUrl.equals(image.getTag())) {
                    image.setImageDrawable(
                        new BitmapDrawable(getResources(), finalBitmap)
                    );
                }
            });
        });
    }

    private Bitmap readCachedImage(String absoluteUrl) {
        // Returns null when nothing is cached or when the file cannot be decoded.
        File cacheFile = imageCacheFile(absoluteUrl);
        if (!cacheFile.isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
    }

    private Bitmap downloadImage(String absoluteUrl) {
        // Returns null on any failure: a bad URL, timeouts of 7 s to connect or 10 s to read, an
        // error status or a body that is not an image.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(absoluteUrl).openConnection();
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", StudentApi.nativeUserAgent());
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception error) {
            Log.d("VideoDetail", "Thumbnail unavailable.", error);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void writeCachedImage(String absoluteUrl, Bitmap bitmap) {
        // Creates missing parent directories, and gives up silently if that fails. For PNG the
        // quality argument is ignored because the format is lossless.
        File cacheFile = imageCacheFile(absoluteUrl);
        File parent = cacheFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return;
        }
        try (FileOutputStream output = new FileOutputStream(cacheFile)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        } catch (Exception error) {
            Log.w("VideoDetail", "Unable to cache video thumbnail.", error);
        }
    }

    private File imageCacheFile(String absoluteUrl) {
        // The hex SHA-256 of the URL is always 64 characters, so any URL gives a fixed-length file
        // name directly inside the files directory.
        return new File(getFilesDir(), "image-" + sha256(absoluteUrl) + ".png");
    }

    private String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder();
            for (byte item : digest) {
                // Masking with 0xff turns each signed byte into 0 to 255 before formatting, so a
                // byte of -1 becomes ff rather than a sign-extended value.
                output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return output.toString();
        } catch (Exception error) {
            throw new IllegalStateException("SHA-256 is unavailable.", error);
        }
    }

    private String resolveUrl(String value) {
        // Absolute http and https values are returned unchanged. Other values lose their leading
        // slashes and are appended to the site base, so /uploads/a.jpg and uploads/a.jpg resolve
        // to the same address.
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        if (value.startsWith("http://") || value.startsWith("https://")) {
            return value;
        }
        return "https://www.student.school.example/" + value.replaceFirst("^/+", "");
    }

    private ImageView imageAsset(String assetName, String contentDescription) {
        // Loads a bitmap from the app's assets. If the asset is missing or cannot be decoded, the
        // error is logged and an empty ImageView is returned.
        ImageView image = new ImageView(this);
        image.setContentDescription(contentDescription);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try (InputStream input = getAssets().open(assetName)) {
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            if (bitmap != null) {
                image.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
            }
        } catch (IOException error) {
            Log.e("VideoDetail", "Unable to load image asset: " + assetName, error);
        }
        return image;
    }

    private void updateCategoryBadge() {
        // Does nothing until buildPage has created the badge. The category is trimmed and shown in
        // upper case, using the root locale so the result does not depend on the device language.
        if (categoryBadge == null) {
            return;
        }
        String badge = category.trim();
        if (badge.isEmpty()) {
            categoryBadge.setVisibility(View.GONE);
        } else {
            categoryBadge.setVisibility(View.VISIBLE);
            categoryBadge.setText(badge.toUpperCase(Locale.ROOT));
        }
    }

    private void setStatus(String message) {
        // An empty or null message hides the strip rather than showing an empty bar.
        if (playerStatus == null) {
            return;
        }
        if (TextUtils.isEmpty(message)) {
            playerStatus.setVisibility(View.GONE);
        } else {
            playerStatus.setText(message);
            playerStatus.setVisibility(View.VISIBLE);
        }
    }

    private void showMessage(String message) {
        // Long toast. An empty or null message is replaced by a general failure text.
        Toast.makeText(
            this,
            TextUtils.isEmpty(message) ? "Unable to complete this action." : message,
            Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Relative endpoint paths. StudentApi resolves them and also uses them as its cache keys.
     */
    private String detailPath() {
        return "videos/detail?id=" + videoId;
    }

    private String watchPath() {
        return "videos/watch?id=" + videoId;
    }

    private boolean isOnline() {
        // Requires both the internet capability and validation, so a connected network whose
        // internet access has not been validated counts as offline.
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        Network network = manager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        return capabilities != null
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private int playerHeight() {
        // 16:9 of the screen width, with a minimum of 220dp. On a 1080 px wide screen at density 3
        // this gives max(660, 607), which is 660 px.
        int width = getResources().getDisplayMetrics().widthPixels;
        return Math.max(dp(220), width * 9 / 16);
    }

    private String formatTime(int milliseconds) {
        // Formats minutes and seconds without hours. 125,400 ms gives 2:05, and 3,725,000 ms gives
        // 62:05, while negative input becomes 0:00.
        int seconds = Math.max(0, milliseconds / 1000);
        int minutes = seconds / 60;
        seconds %= 60;
        return minutes + ":" + String.format(Locale.ROOT, "%02d", seconds);
    }

    private String formatNumber(long value) {
        // One decimal place with a K or M suffix from one thousand upward. For example, 999 stays
        // 999, 1000 becomes 1.0K and 2,340,000 becomes 2.3M.
        if (value >= 1_000_000) {
            return String.format(Locale.ROOT, "%.1fM", value / 1_000_000D);
        }
        if (value >= 1000) {
            return String.format(Locale.ROOT, "%.1fK", value / 1000D);
        }
        return Long.toString(value);
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        // Size is in sp. Pure black is swapped for TEXT so that callers cannot pass a color that
        // disappears on the dark surface.
        view.setTextColor(color == Color.BLACK ? TEXT : color);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    private TextView fontAwesomeIcon(int codePoint, int sp, int color) {
        // The icon font is loaded from assets once and shared by every icon view. The code point
        // becomes the view's only character.
        if (fontAwesomeTypeface == null) {
            fontAwesomeTypeface = Typeface.createFromAsset(getAssets(), "fonts/fa-solid-900.ttf");
        }
        TextView view = text(new String(Character.toChars(codePoint)), sp, color, false);
        view.setTypeface(fontAwesomeTypeface);
        return view;
    }

    private GradientDrawable circle(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(fill);
        // A stroke value of 0 means no outline. Any other color draws a 1dp ring.
        if (stroke != 0) {
            drawable.setStroke(dp(1), stroke);
        }
        return drawable;
    }

    private GradientDrawable roundRect(int fill, int radiusDp, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        // A white fill is replaced by the surface color, so the same call gives white in the light
        // theme and black in the dark one. A stroke of 0 means no border.
        drawable.setColor(fill == Color.WHITE ? surfaceColor() : fill);
        drawable.setCornerRadius(dp(radiusDp));
        if (stroke != 0) {
            drawable.setStroke(dp(1), stroke);
        }
        return drawable;
    }

    private int surfaceColor() {
        return darkTheme ? Color.BLACK : Color.WHITE;
    }

    private int borderColor() {
        return darkTheme ? Color.rgb(38, 38, 38) : Color.rgb(229, 231, 235);
    }

    private void configureThemeSystemBars() {
        int color = surfaceColor();
        getWindow().setStatusBarColor(color);
        getWindow().setNavigationBarColor(color);
        // Dark icons on light bars are requested only in the light theme. The navigation bar flag
        // is added only on API 26 and above.
        int flags = darkTheme
            ? 0
            : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !darkTheme) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    private LinearLayout.LayoutParams marginParams(
        int width,
        int height,
        int left,
        int top,
        int right,
        int bottom
    ) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        // Margins are given in dp and converted here.
        params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
        return params;
    }

    private int dp(int value) {
        // Converts dp to pixels with the display density, rounded to the nearest pixel.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onBackPressed() {
        // Leaves fullscreen first. A second back press then closes the screen.
        if (fullscreenRequested) {
            exitFullscreen();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing the callback first keeps repeated resumes from queuing more than one poll.
        mainHandler.removeCallbacks(statsPoll);
        mainHandler.postDelayed(statsPoll, 15000);
    }

    @Override
    protected void onPause() {
        mainHandler.removeCallbacks(statsPoll);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the UI callbacks, disconnects a running download so its blocked read fails,
        // releases the player and then interrupts the worker tasks.
        mainHandler.removeCallbacks(progressUpdater);
        mainHandler.removeCallbacks(statsPoll);
        if (activeConnection != null) {
            activeConnection.disconnect();
        }
        if (videoView != null) {
            videoView.stopPlayback();
        }
        worker.shutdownNow();
        super.onDestroy();
    }
}

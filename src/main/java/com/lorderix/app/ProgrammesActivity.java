/*
 * Builds a screen of university programmes entirely in code. The screen has a header with back,
 * title and search controls, a row of university filter chips, and a scrolling list of university
 * sections made of school headings and programme cards. On creation it picks a light or dark
 * palette, builds the view tree and shows a spinner. loadProgrammes then fetches JSON on a single
 * background thread, falling back to StudentApi's cache when offline or after a network-type
 * failure, and parses the result into University, School and Program holders. The parsed list is
 * handed to the main thread, which builds the filters and renders the sections. Search mode
 * switches the body between a prompt panel and a debounced, university-filtered result list; all
 * view and list state is changed only on the main thread.
 */
package com.lorderix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the worker thread, the main-thread handler and every view. Views are created once in
 * onCreate and later only shown, hidden or refilled.
 */
public final class ProgrammesActivity extends Activity {
    /**
     * The same path is passed to StudentApi.get and StudentApi.cached, so the live request and the
     * cached copy are looked up by one key.
     */
    private static final String API_PATH = "materials/programmes";
    /**
     * Sentinel key for the unfiltered view. It is the tag of the first chip and is compared
     * against selectedUniversity by the section, chip and search code.
     */
    private static final String ALL_UNIVERSITIES = "all";
    private static final String TAG = "ProgrammesActivity";

    /**
     * A single thread runs loads one after another, so a retry queues behind any load still
     * running instead of overlapping it. It is shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Carries the search debounce and delayed render runnables, so each can be removed by
     * reference before it fires.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced wholesale on the main thread after each successful load, and read there by the
     * filters, the sections and the search.
     */
    private final List<University> universities = new ArrayList<>();
    /**
     * Chips in display order, matching the children of filtersRow. Each chip's tag holds its
     * university key.
     */
    private final List<TextView> filterButtons = new ArrayList<>();

    private StudentApi api;
    /**
     * Page block from the last successful response, or an empty object when the response had none.
     * Only applyPageMetadata reads it.
     */
    private JSONObject pageMetadata = new JSONObject();
    /**
     * Either ALL_UNIVERSITIES or a University.key. It survives reloads, so if a reload no longer
     * contains that key, no section matches and the empty state is shown instead.
     */
    private String selectedUniversity = ALL_UNIVERSITIES;
    private boolean darkTheme;

    private LinearLayout root;
    private FrameLayout body;
    private LinearLayout headerTop;
    private TextView pageTitle;
    private ImageView backButton;
    private ImageView searchToggle;
    private LinearLayout searchBar;
    private EditText searchInput;
    private HorizontalScrollView filtersScroll;
    private LinearLayout filtersRow;
    private ScrollView contentScroll;
    private LinearLayout contentColumn;
    private LinearLayout searchPrompt;
    private ScrollView searchResultsScroll;
    private LinearLayout searchResultsColumn;
    private TextView searchResultsTitle;
    /**
     * True from openSearch until closeSearch. It decides what the back key does, whether typing
     * schedules a search, and whether the delayed keyboard request still fires.
     */
    private boolean searchMode;
    /**
     * Raised around programmatic setText("") calls so that clearing the field does not trigger the
     * text watcher's search.
     */
    private boolean suppressSearchChanges;

    /**
     * Palette assigned once in initTheme. Views copy these ints when they are built, so changing a
     * field later does not restyle views that already exist.
     */
    private int backgroundColor;
    private int elevatedColor;
    private int subtleColor;
    private int borderColor;
    private int borderSoftColor;
    private int textColor;
    private int headingColor;
    private int bodyTextColor;
    private int mutedColor;
    private int faintColor;
    private int secondaryColor;
    private int primaryColor;
    private int badgeBackgroundColor;
    private int badgeTextColor;
    private int codeBackgroundColor;
    private int codeTextColor;
    private int durationBackgroundColor;
    private int durationTextColor;
    private int spaceBackgroundColor;
    private int spaceTextColor;

    /**
     * Defaults shown until applyPageMetadata replaces them with values from the response's page
     * block.
     */
    private String searchPlaceholder = "Search programmes, codes, subjects...";
    private String searchPromptTitle = "Search Programmes";
    private String searchPromptText = "Type a programme name, code, subject or university to filter the list.";
    /**
     * Paths inside the app's assets. applyPageMetadata maps server image names onto one of these
     * two bundled files.
     */
    private String backImageAsset = "images/programmes-arrow-left.png";
    private String searchImageAsset = "images/search.png";
    /**
     * Pending debounce and render runnables, kept so they can be removed from mainHandler. Each is
     * null when nothing is pending.
     */
    private Runnable searchDebounce;
    private Runnable searchRender;

    /**
     * Launch intent with no extras; the screen fetches all its data itself.
     */
    static Intent createIntent(Context context) {
        return new Intent(context, ProgrammesActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTheme();
        applySystemBars();
        api = new StudentApi(this);
        buildPage();
        showLoading();
        loadProgrammes();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a load in progress. Clearing mainHandler drops pending debounced
        // searches and delayed renders. Results posted through runOnUiThread use a different
        // queue, so each of them checks isFinishing itself.
        worker.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (searchMode) closeSearch();
        else super.onBackPressed();
    }

    /* -------------------------------------------------------------------- */
    /* Theme, page shell, and app bar                                        */
    /* -------------------------------------------------------------------- */
    private void initTheme() {
        // A stored "dark" or "light", matched case-insensitively, forces that theme. Any other
        // value, including the default "system", follows the device's night-mode bit. For example,
        // a stored "Dark" forces the dark palette.
        String stored = getSharedPreferences("lymon_app_theme", MODE_PRIVATE).getString("theme", "system");
        darkTheme = "dark".equalsIgnoreCase(stored) || (!"light".equalsIgnoreCase(stored)
                && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        // Every palette entry is a pair of constant hex strings, chosen by darkTheme, so
        // parseColor always receives valid input here.
        backgroundColor = color(darkTheme ? "#000000" : "#ffffff");
        elevatedColor = color(darkTheme ? "#0a0a0a" : "#ffffff");
        subtleColor = color(darkTheme ? "#121212" : "#f3f4f6");
        borderColor = color(darkTheme ? "#262626" : "#e5e7eb");
        borderSoftColor = color(darkTheme ? "#1a1a1a" : "#eceff3");
        textColor = color(darkTheme ? "#f5f5f5" : "#0f172a");
        headingColor = color(darkTheme ? "#ffffff" : "#1f2937");
        bodyTextColor = color(darkTheme ? "#cbd5e1" : "#475569");
        mutedColor = color(darkTheme ? "#a3a3a3" : "#6b7280");
        faintColor = color(darkTheme ? "#6b6b6b" : "#9ca3af");
        secondaryColor = color(darkTheme ? "#94a3b8" : "#64748b");
        primaryColor = color(darkTheme ? "#4d94ff" : "#2563eb");
        badgeBackgroundColor = color(darkTheme ? "#10223f" : "#dbeafe");
        badgeTextColor = color(darkTheme ? "#93c5fd" : "#1e40af");
        codeBackgroundColor = color(darkTheme ? "#1a1a1a" : "#f1f5f9");
        codeTextColor = color(darkTheme ? "#cbd5e1" : "#334155");
        durationBackgroundColor = color(darkTheme ? "#0a2540" : "#e0f2fe");
        durationTextColor = color(darkTheme ? "#7dd3fc" : "#0369a1");
        spaceBackgroundColor = color(darkTheme ? "#0a2e1f" : "#dcfce7");
        spaceTextColor = color(darkTheme ? "#34d399" : "#166534");
    }

    private void applySystemBars() {
        // Both system bars take the page background so the screen reads as one surface.
        getWindow().setStatusBarColor(backgroundColor);
        getWindow().setNavigationBarColor(backgroundColor);
        // The light-status-bar flag requests dark icons on the light background, while the dark
        // theme clears all flags so the icons stay light. The matching navigation-bar flag exists
        // only from API 26, hence the version check.
        int flags = darkTheme ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !darkTheme) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * The root stacks the header, a divider added in buildHeader, and the body. Content is built
     * after the header so the body sits below it.
     */
    private void buildPage() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(backgroundColor);
        buildHeader();
        body = new FrameLayout(this);
        // A height of 0 with weight 1 makes the body take exactly the height the header and
        // divider leave.
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1f));
        buildContent();
        setContentView(root);
    }

    /**
     * Builds two rows. The search bar shares the first row with the back button, title and search
     * toggle; openSearch and closeSearch swap their visibility so only one set shows at a time.
     */
    private void buildHeader() {
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setBackgroundColor(backgroundColor);
        header.setPadding(dp(0), dp(12), dp(0), dp(10));
        root.addView(header, new LinearLayout.LayoutParams(-1, -2));

        /* Header row: back, title, and search toggle share one 40dp line. */
        headerTop = new LinearLayout(this);
        headerTop.setGravity(Gravity.CENTER_VERTICAL);
        headerTop.setOrientation(LinearLayout.HORIZONTAL);
        headerTop.setPadding(dp(16), 0, dp(16), 0);
        header.addView(headerTop, new LinearLayout.LayoutParams(-1, dp(40)));

        // imageButton pads each side by (button - glyph) / 2 dp, so both 34 with 20 and 32 with 18
        // give 7 dp of padding.
        int iconButtonSize = isSmallScreen() ? 32 : 34;
        int iconGlyphSize = isSmallScreen() ? 18 : 20;
        backButton = imageButton(backImageAsset, "Back to materials", iconButtonSize, iconGlyphSize);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(dp(iconButtonSize), dp(iconButtonSize));
        backParams.rightMargin = dp(8);
        headerTop.addView(backButton, backParams);
        backButton.setOnClickListener(v -> finish());

        pageTitle = label("University Programmes", isSmallScreen() ? 17f : 19f, headingColor, true);
        pageTitle.setSingleLine(true);
        pageTitle.setEllipsize(TextUtils.TruncateAt.END);
        pageTitle.setLetterSpacing(-0.01f);
        headerTop.addView(pageTitle, new LinearLayout.LayoutParams(0, -2, 1f));

        // The search toggle is larger than the back button but uses the same glyph size, so 38 dp
        // with a 20 dp glyph gives 9 dp of padding per side.
        int searchButtonSize = isSmallScreen() ? 34 : 38;
        searchToggle = imageButton(searchImageAsset, "Open search", searchButtonSize, iconGlyphSize);
        headerTop.addView(searchToggle, new LinearLayout.LayoutParams(dp(searchButtonSize), dp(searchButtonSize)));
        searchToggle.setOnClickListener(v -> openSearch());

        searchBar = new LinearLayout(this);
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        searchBar.setOrientation(LinearLayout.HORIZONTAL);
        searchBar.setPadding(dp(14), dp(4), dp(8), dp(4));
        searchBar.setBackground(roundRect(subtleColor, borderColor, 44, 1));
        // Weight 1 lets the bar fill the width that the hidden title and buttons free up while
        // search is open.
        headerTop.addView(searchBar, new LinearLayout.LayoutParams(0, -1, 1f));
        TextView searchGlyph = icon("\uf002", 14f, mutedColor);
        LinearLayout.LayoutParams glyphParams = new LinearLayout.LayoutParams(dp(18), -2);
        glyphParams.rightMargin = dp(8);
        searchBar.addView(searchGlyph, glyphParams);
        searchInput = new EditText(this);
        searchInput.setSingleLine(true);
        searchInput.setTextSize(16f);
        searchInput.setTextColor(textColor);
        searchInput.setHintTextColor(faintColor);
        searchInput.setHint(searchPlaceholder);
        searchInput.setPadding(0, 0, 0, 0);
        searchInput.setBackgroundColor(Color.TRANSPARENT);
        // The search IME action turns the keyboard's enter key into the action handled by the
        // editor listener below.
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchBar.addView(searchInput, new LinearLayout.LayoutParams(0, -1, 1f));
        TextView closeSearchButton = label("×", 20f, mutedColor, false);
        closeSearchButton.setGravity(Gravity.CENTER);
        closeSearchButton.setBackground(rippleBackground());
        closeSearchButton.setContentDescription("Close search");
        searchBar.addView(closeSearchButton, new LinearLayout.LayoutParams(dp(24), dp(24)));
        closeSearchButton.setOnClickListener(v -> closeSearch());
        searchBar.setVisibility(View.GONE);

        // A keystroke schedules a debounced search only in search mode and only when the change is
        // not a programmatic clear.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!suppressSearchChanges && searchMode) scheduleSearch(s.toString());
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        // The keyboard's search action cancels the 150 ms debounce, searches at once and hides the
        // keyboard. Returning true consumes the action; other actions fall through to default
        // handling.
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                cancelSearchDebounce();
                runSearch(searchInput.getText().toString());
                hideKeyboard();
                return true;
            }
            return false;
        });
        // headerTop received its LayoutParams when it was added above, so this cast and margin
        // change must come after that addView.
        LinearLayout.LayoutParams topParams = (LinearLayout.LayoutParams) headerTop.getLayoutParams();
        topParams.bottomMargin = dp(8);
        headerTop.setLayoutParams(topParams);

        /* Filter row: horizontal chips, left-anchored. */
        filtersScroll = new HorizontalScrollView(this);
        filtersScroll.setHorizontalScrollBarEnabled(false);
        filtersScroll.setFillViewport(false);
        filtersScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        filtersRow = new LinearLayout(this);
        filtersRow.setOrientation(LinearLayout.HORIZONTAL);
        filtersRow.setGravity(Gravity.CENTER_VERTICAL);
        filtersRow.setPadding(dp(16), dp(2), dp(16), 0);
        filtersScroll.addView(filtersRow, new FrameLayout.LayoutParams(-2, -2));
        header.addView(filtersScroll, new LinearLayout.LayoutParams(-1, -2));

        // Added to root rather than to the header, so the line sits between the header and the
        // body.
        View divider = new View(this);
        divider.setBackgroundColor(borderColor);
        root.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
    }

    /* -------------------------------------------------------------------- */
    /* Programme content and search                                          */
    /* -------------------------------------------------------------------- */
    private void buildContent() {
        // The body is a FrameLayout that stacks three full-size panels: content, search prompt and
        // search results. The search methods switch them so that exactly one is visible; content
        // is the one visible at start.
        contentScroll = createScrollView();
        contentColumn = createContentColumn();
        attachCenteredContent(contentScroll, contentColumn);
        body.addView(contentScroll, new FrameLayout.LayoutParams(-1, -1));

        searchPrompt = new LinearLayout(this);
        searchPrompt.setGravity(Gravity.CENTER);
        searchPrompt.setOrientation(LinearLayout.VERTICAL);
        searchPrompt.setPadding(dp(24), dp(48), dp(24), dp(48));
        body.addView(searchPrompt, new FrameLayout.LayoutParams(-1, -1));
        searchPrompt.setVisibility(View.GONE);

        searchResultsScroll = createScrollView();
        searchResultsColumn = createContentColumn();
        attachCenteredContent(searchResultsScroll, searchResultsColumn);
        body.addView(searchResultsScroll, new FrameLayout.LayoutParams(-1, -1));
        searchResultsScroll.setVisibility(View.GONE);
    }

    private ScrollView createScrollView() {
        ScrollView scroll = new ScrollView(this);
        // fillViewport lets short content, such as the loading or empty states, stretch to the
        // viewport height.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        return scroll;
    }

    private LinearLayout createContentColumn() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(10), dp(12), dp(10), dp(30));
        return column;
    }

    /**
     * Centres a column no wider than 780 dp. The width is read from the display when the view is
     * built; for example, 1080 px at density 2.625 caps at 2048 px, so the column keeps the full
     * 1080 px.
     */
    private void attachCenteredContent(ScrollView scroll, LinearLayout column) {
        FrameLayout frame = new FrameLayout(this);
        scroll.addView(frame, new FrameLayout.LayoutParams(-1, -2));
        int availableWidth = getResources().getDisplayMetrics().widthPixels;
        int contentWidth = Math.min(availableWidth, dp(780));
        frame.addView(column, new FrameLayout.LayoutParams(contentWidth, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    private void loadProgrammes() {
        // The whole body runs on the worker thread. Every UI update is posted with runOnUiThread
        // and skipped if the activity is already finishing.
        worker.execute(() -> {
            // Without a validated connection the live request is skipped and only the cache is
            // tried; a cache miss shows the offline error.
            boolean offline = !hasValidatedInternet();
            JSONObject response;
            if (offline) {
                response = api.cached(API_PATH);
                if (response == null) {
                    Log.i(TAG, "University programmes are unavailable offline.");
                    runOnUiThread(() -> { if (!isFinishing()) showLoadError(true); });
                    return;
                }
            } else {
                // A network-type failure falls back to the cache and marks the load offline. Any
                // other IO or JSON error shows the generic error without trying the cache.
                try {
                    response = api.get(API_PATH);
                } catch (IOException | JSONException error) {
                    if (!isNetworkFailure(error)) {
                        Log.e(TAG, "Unable to load university programmes.", error);
                        runOnUiThread(() -> { if (!isFinishing()) showLoadError(false); });
                        return;
                    }
                    response = api.cached(API_PATH);
                    if (response == null) {
                        Log.e(TAG, "University programmes are unavailable offline.", error);
                        runOnUiThread(() -> { if (!isFinishing()) showLoadError(true); });
                        return;
                    }
                    // From here on, offline only decides which error variant to show if the cached
                    // body fails the checks below.
                    offline = true;
                }
            }
            try {
                // Each check throws JSONException so that bad live and bad cached bodies share the
                // single error path below.
                if (!response.optBoolean("success", false)) {
                    throw new JSONException("The programmes API did not return success.");
                }
                JSONObject universitiesJson = response.optJSONObject("universities");
                if (universitiesJson == null) {
                    throw new JSONException("The programmes API response has no universities.");
                }
                // Parsing happens on the worker into a fresh list. The shared universities field
                // is touched only inside the main-thread lambda.
                List<University> loaded = parseUniversities(universitiesJson, response.optJSONArray("university_order"));
                if (loaded.isEmpty()) {
                    throw new JSONException("The programmes API returned no universities.");
                }
                JSONObject pageJson = response.optJSONObject("page");
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    // The metadata, the university list and the chips are replaced together.
                    // buildFilters must run after the list is refilled because it creates one chip
                    // per university.
                    pageMetadata = pageJson == null ? new JSONObject() : pageJson;
                    applyPageMetadata();
                    universities.clear();
                    universities.addAll(loaded);
                    buildFilters();
                    renderUniversitySections();
                });
            } catch (JSONException error) {
                Log.e(TAG, "Unable to load university programmes.", error);
                // offline is reassigned above, so it is copied into a local the lambda can
                // capture.
                boolean showOffline = offline;
                runOnUiThread(() -> { if (!isFinishing()) showLoadError(showOffline); });
            }
        });
    }

    /**
     * Returns true only when the active network both offers internet and has passed the system's
     * validation. A network with INTERNET but without VALIDATED therefore counts as offline.
     */
    private boolean hasValidatedInternet() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Walks the cause chain and tests each throwable by class-name suffix and by lowercase message
     * fragments, so a wrapped network error is also recognised. For example, an IOException caused
     * by an UnknownHostException matches on the second step.
     */
    private boolean isNetworkFailure(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            String type = current.getClass().getName();
            if (type.endsWith("UnknownHostException")
                    || type.endsWith("ConnectException")
                    || type.endsWith("SocketTimeoutException")
                    || type.endsWith("NoRouteToHostException")
                    || type.endsWith("SocketException")) {
                return true;
            }
            String message = current.getMessage();
            if (message != null) {
                // Locale.ROOT keeps lower-casing independent of the device language.
                String detail = message.toLowerCase(Locale.ROOT);
                if (detail.contains("unable to resolve")
                        || detail.contains("failed to connect")
                        || detail.contains("network is unreachable")
                        || detail.contains("connection timed out")
                        || detail.contains("connection reset")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The key order comes from university_order, keeping only entries present in source. If the
     * array is absent or none of its entries match, the object's own key order is used. For
     * example, order ["b","x"] with keys {a,b} yields only b, and ["b","b"] yields b twice.
     */
    private List<University> parseUniversities(JSONObject source, JSONArray order) throws JSONException {
        List<University> parsed = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        if (order != null) {
            for (int index = 0; index < order.length(); index++) {
                // optString gives "" for a missing index and converts non-string entries; such a
                // value is kept only if source really has that key.
                String key = order.optString(index);
                if (source.has(key)) keys.add(key);
            }
        }
        if (keys.isEmpty()) {
            Iterator<String> keyIterator = source.keys();
            while (keyIterator.hasNext()) keys.add(keyIterator.next());
        }

        for (String key : keys) {
            JSONObject universityJson = source.optJSONObject(key);
            // Entries that are not objects are skipped, so the result can be empty. The caller
            // treats an empty result as an error.
            if (universityJson == null) continue;
            University university = new University();
            university.key = key;
            // Both the display name and the short name fall back to the key itself.
            university.name = universityJson.optString("name", key);
            university.shortName = universityJson.optString("short", key);
            university.intro = universityJson.optString("intro", "");
            JSONObject schoolsJson = universityJson.optJSONObject("schools");
            if (schoolsJson != null) {
                // Schools follow the JSON object's key order. A school whose value is not an array
                // is dropped, while an array with no valid objects still produces a school heading
                // with no cards.
                Iterator<String> schoolKeys = schoolsJson.keys();
                while (schoolKeys.hasNext()) {
                    String schoolName = schoolKeys.next();
                    JSONArray programmesJson = schoolsJson.optJSONArray(schoolName);
                    if (programmesJson == null) continue;
                    School school = new School();
                    school.name = schoolName;
                    for (int index = 0; index < programmesJson.length(); index++) {
                        JSONObject programmeJson = programmesJson.optJSONObject(index);
                        if (programmeJson == null) continue;
                        Program programme = new Program();
                        // Missing fields become "" or 0. buildProgrammeCard hides the code tag
                        // when the code is empty and the duration and space tags when they are not
                        // positive.
                        programme.name = programmeJson.optString("name", "");
                        programme.code = programmeJson.optString("code", "");
                        programme.duration = programmeJson.optInt("duration", 0);
                        programme.spaces = programmeJson.optInt("space", 0);
                        programme.requirements = programmeJson.optString("req", "");
                        // The search text is built once per programme from six fields joined by
                        // spaces and lowercased, so matching a lowercased query is
                        // case-insensitive. A query that contains a space can match across two
                        // adjacent fields.
                        programme.searchBlob = (programme.name + " " + programme.code + " "
                                + schoolName + " " + university.name + " "
                                + university.shortName + " " + programme.requirements)
                                .toLowerCase(Locale.ROOT);
                        // The same Program object goes into both lists: the school's list drives
                        // the grouped sections and the university's flat list drives search.
                        school.programmes.add(programme);
                        university.programmes.add(programme);
                    }
                    university.schools.add(school);
                }
            }
            parsed.add(university);
        }
        return parsed;
    }

    /**
     * Runs on the main thread after each successful load. Missing keys fall back to the built-in
     * texts, so a response without a page block restores the defaults.
     */
    private void applyPageMetadata() {
        pageTitle.setText(pageMetadata.optString("title", "University Programmes"));
        String academicYear = pageMetadata.optString("academic_year", "");
        if (!academicYear.isEmpty()) {
            // The spoken label is changed only when an academic year is present; otherwise it
            // keeps whatever it had.
            pageTitle.setContentDescription("University Programmes, academic year " + academicYear);
        }
        searchPlaceholder = pageMetadata.optString("search_placeholder", "Search programmes, codes, subjects...");
        searchPromptTitle = pageMetadata.optString("search_prompt_title", "Search Programmes");
        searchPromptText = pageMetadata.optString("search_prompt_text",
                "Type a programme name, code, subject or university to filter the list.");
        searchInput.setHint(searchPlaceholder);
        // Icons always come from bundled assets. The server's path only chooses between the two
        // local files, and the default "images/arrow-left.png" maps to the programmes arrow.
        backImageAsset = localAssetForPageImage(pageMetadata.optString("back_image", "images/arrow-left.png"),
                "images/programmes-arrow-left.png");
        searchImageAsset = localAssetForPageImage(pageMetadata.optString("search_image", "images/search.png"),
                "images/search.png");
        backButton.setImageBitmap(loadAssetBitmap(backImageAsset));
        searchToggle.setImageBitmap(loadAssetBitmap(searchImageAsset));
        tintPageImage(backButton);
        tintPageImage(searchToggle);
    }

    /**
     * Matches by suffix, testing arrow-left first. For example, "img/ui/arrow-left.png" gives
     * "images/programmes-arrow-left.png", while "logo.png" gives the fallback.
     */
    private String localAssetForPageImage(String pagePath, String fallback) {
        if (pagePath.endsWith("arrow-left.png")) return "images/programmes-arrow-left.png";
        if (pagePath.endsWith("search.png")) return "images/search.png";
        return fallback;
    }

    /**
     * Rebuilds the chips from scratch, so repeated loads leave no stale chips; "All Universities"
     * is always first.
     */
    private void buildFilters() {
        filtersRow.removeAllViews();
        filterButtons.clear();
        addFilter(ALL_UNIVERSITIES, "All Universities");
        for (University university : universities) addFilter(university.key, university.shortName);
        refreshFilterStyles();
    }

    /**
     * The key is stored in the chip's tag, so both the click handler and refreshFilterStyles can
     * identify the chip from the view alone.
     */
    private void addFilter(String key, String label) {
        TextView filter = label(label, 10f, mutedColor, true);
        filter.setSingleLine(true);
        filter.setPadding(dp(12), dp(5), dp(12), dp(5));
        filter.setBackground(rippleBackground());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.rightMargin = dp(6);
        filtersRow.addView(filter, params);
        filterButtons.add(filter);
        filter.setTag(key);
        // A click updates the selection, restyles the chips and rebuilds the sections, which stay
        // hidden while searching. If a query is showing it searches again under the new filter;
        // runSearch re-checks the trimmed length itself.
        filter.setOnClickListener(v -> {
            selectedUniversity = (String) v.getTag();
            refreshFilterStyles();
            renderUniversitySections();
            if (searchMode && searchInput.getText().length() >= 2) runSearch(searchInput.getText().toString());
        });
    }

    private void refreshFilterStyles() {
        for (TextView filter : filterButtons) {
            // Exactly one chip is highlighted when the selection is "all" or a loaded key;
            // otherwise none is.
            boolean active = selectedUniversity.equals(filter.getTag());
            filter.setTextColor(active ? Color.WHITE : mutedColor);
            filter.setBackground(active ? roundRect(primaryColor, primaryColor, 30, 1) : roundRect(elevatedColor, borderColor, 30, 1));
        }
    }

    /**
     * Rebuilds the whole list on every call. When no loaded university matches the selection, the
     * empty state with 60 dp vertical padding is shown.
     */
    private void renderUniversitySections() {
        contentColumn.removeAllViews();
        int rendered = 0;
        for (University university : universities) {
            if (!ALL_UNIVERSITIES.equals(selectedUniversity) && !selectedUniversity.equals(university.key)) continue;
            rendered++;
            contentColumn.addView(buildUniversitySection(university), new LinearLayout.LayoutParams(-1, -2));
        }
        if (rendered == 0) contentColumn.addView(buildEmptyState("No programmes found", "Try a different keyword or clear the filters.", 60));
    }

    /**
     * The heading puts the name and a short-name badge in a FlowLayout, so the badge wraps below a
     * long name. Under it come the intro, a divider, and then each school's label followed by its
     * cards.
     */
    private View buildUniversitySection(University university) {
        LinearLayout section = new LinearLayout(this);
        section.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(-1, -2);
        sectionParams.bottomMargin = dp(26);
        section.setLayoutParams(sectionParams);

        LinearLayout heading = new LinearLayout(this);
        heading.setOrientation(LinearLayout.VERTICAL);
        heading.setPadding(0, dp(12), 0, dp(10));
        // Gaps of 8 dp between items and 2 dp between wrapped lines.
        FlowLayout nameRow = new FlowLayout(this, dp(8), dp(2));
        nameRow.addView(label(university.name, 15f, headingColor, true));
        TextView shortName = label(university.shortName, 9f, badgeTextColor, true);
        shortName.setLetterSpacing(0.05f);
        shortName.setPadding(dp(8), dp(2), dp(8), dp(2));
        shortName.setBackground(roundRect(badgeBackgroundColor, badgeBackgroundColor, 10, 0));
        nameRow.addView(shortName);
        heading.addView(nameRow, new LinearLayout.LayoutParams(-1, -2));
        TextView intro = label(university.intro, 11f, secondaryColor, false);
        intro.setLineSpacing(0f, 1.5f);
        LinearLayout.LayoutParams introParams = new LinearLayout.LayoutParams(-1, -2);
        introParams.topMargin = dp(4);
        heading.addView(intro, introParams);
        section.addView(heading, new LinearLayout.LayoutParams(-1, -2));
        addDivider(section, borderColor);

        for (School school : university.schools) {
            TextView schoolLabel = label(school.name.toUpperCase(Locale.ROOT), 10f, primaryColor, true);
            schoolLabel.setLetterSpacing(0.06f);
            schoolLabel.setPadding(0, dp(14), 0, dp(4));
            section.addView(schoolLabel, new LinearLayout.LayoutParams(-1, -2));
            for (int index = 0; index < school.programmes.size(); index++) {
                section.addView(buildProgrammeCard(school.programmes.get(index)), new LinearLayout.LayoutParams(-1, -2));
                // Dividers go only between cards: three programmes get two dividers.
                if (index < school.programmes.size() - 1) addDivider(section, borderSoftColor);
            }
        }
        return section;
    }

    /**
     * Used both by the university sections and by the search results, so a programme looks the
     * same in either place.
     */
    private View buildProgrammeCard(Program programme) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(0, dp(12), 0, dp(12));
        TextView name = label(programme.name, isSmallScreen() ? 12.5f : 13f, textColor, true);
        name.setLineSpacing(0f, 1.35f);
        card.addView(name, new LinearLayout.LayoutParams(-1, -2));

        // Tags wrap with 6 dp gaps. Each tag appears only when its field is set; a programme
        // without any of them keeps an empty tag row that still applies its margins.
        FlowLayout tags = new FlowLayout(this, dp(6), dp(6));
        if (!programme.code.isEmpty()) tags.addView(buildTag("\uf292", programme.code, codeBackgroundColor, codeTextColor));
        // For example, a duration of 4 gives "4 Years", which buildTag upper-cases to "4 YEARS".
        if (programme.duration > 0) tags.addView(buildTag("\uf017", programme.duration + " Years", durationBackgroundColor, durationTextColor));
        if (programme.spaces > 0) tags.addView(buildTag("\uf0c0", programme.spaces + " Spaces", spaceBackgroundColor, spaceTextColor));
        LinearLayout.LayoutParams tagsParams = new LinearLayout.LayoutParams(-1, -2);
        tagsParams.topMargin = dp(6);
        tagsParams.bottomMargin = dp(8);
        card.addView(tags, tagsParams);

        TextView requirements = label(programme.requirements, isSmallScreen() ? 10.5f : 11f, bodyTextColor, false);
        requirements.setLineSpacing(0f, 1.55f);
        card.addView(requirements, new LinearLayout.LayoutParams(-1, -2));
        return card;
    }

    /**
     * Draws a rounded chip with no border, a glyph and upper-cased text, both in the foreground
     * colour.
     */
    private View buildTag(String glyph, String text, int background, int foreground) {
        LinearLayout tag = new LinearLayout(this);
        tag.setGravity(Gravity.CENTER_VERTICAL);
        tag.setOrientation(LinearLayout.HORIZONTAL);
        tag.setPadding(dp(8), dp(3), dp(8), dp(3));
        tag.setBackground(roundRect(background, background, 10, 0));
        TextView iconView = icon(glyph, 8f, foreground);
        tag.addView(iconView, new LinearLayout.LayoutParams(-2, -2));
        TextView textView = label(text.toUpperCase(Locale.ROOT), 9f, foreground, true);
        textView.setLetterSpacing(0.03f);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2);
        textParams.leftMargin = dp(4);
        tag.addView(textView, textParams);
        return tag;
    }

    /* -------------------------------------------------------------------- */
    /* Search states                                                         */
    /* -------------------------------------------------------------------- */
    private void openSearch() {
        searchMode = true;
        pageTitle.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        searchToggle.setVisibility(View.GONE);
        searchBar.setVisibility(View.VISIBLE);
        filtersScroll.setVisibility(View.GONE);
        contentScroll.setVisibility(View.GONE);
        searchResultsScroll.setVisibility(View.GONE);
        searchPrompt.setVisibility(View.VISIBLE);
        suppressSearchChanges = true;
        searchInput.setText("");
        suppressSearchChanges = false;
        showSearchPrompt();
        searchInput.requestFocus();
        searchInput.postDelayed(() -> {
            if (searchMode) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        }, 80);
    }

    /**
     * Both pending runnables are cancelled first so a late debounce or render cannot repaint
     * results after leaving. The results panel keeps its old views while hidden, and the next
     * runSearch clears them.
     */
    private void closeSearch() {
        cancelSearchDebounce();
        cancelSearchRender();
        searchMode = false;
        pageTitle.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        searchToggle.setVisibility(View.VISIBLE);
        searchBar.setVisibility(View.GONE);
        filtersScroll.setVisibility(View.VISIBLE);
        searchPrompt.setVisibility(View.GONE);
        searchResultsScroll.setVisibility(View.GONE);
        contentScroll.setVisibility(View.VISIBLE);
        suppressSearchChanges = true;
        searchInput.setText("");
        suppressSearchChanges = false;
        hideKeyboard();
    }

    /**
     * Hides the keyboard for the window holding the field and drops focus, so the cursor no longer
     * shows.
     */
    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        searchInput.clearFocus();
    }

    /**
     * Each keystroke replaces the pending runnable, so only the last value typed within 150 ms is
     * searched; typing "law" quickly runs a single search. The runnable clears its own field
     * first, which makes a later cancel harmless.
     */
    private void scheduleSearch(String value) {
        cancelSearchDebounce();
        searchDebounce = () -> { searchDebounce = null; runSearch(value); };
        mainHandler.postDelayed(searchDebounce, 150L);
    }

    /**
     * Works in two phases: it shows a header and placeholder bars at once, then renders the real
     * matches 300 ms later. A query shorter than two characters after trimming returns to the
     * prompt; for example, " a " trims to "a".
     */
    private void runSearch(String value) {
        String query = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // Cancelling first means a render scheduled for an older query can never replace the state
        // set up for a newer one.
        cancelSearchRender();
        if (query.length() < 2) {
            searchResultsScroll.setVisibility(View.GONE);
            searchPrompt.setVisibility(View.VISIBLE);
            return;
        }
        searchPrompt.setVisibility(View.GONE);
        searchResultsScroll.setVisibility(View.VISIBLE);
        searchResultsColumn.removeAllViews();
        searchResultsTitle = label("Searching...", 13f, headingColor, true);
        addSearchResultHeader(searchResultsTitle);
        // Six 11 dp placeholder bars; the first has a 12 dp top margin and the rest have 14 dp.
        for (int index = 0; index < 6; index++) {
            View line = new View(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(11));
            params.topMargin = dp(index == 0 ? 12 : 14);
            line.setBackground(roundRect(borderColor, borderColor, 5, 0));
            searchResultsColumn.addView(line, params);
        }
        // Matching uses the lowercased query, while messages show the trimmed text with the user's
        // original case.
        String displayedQuery = value == null ? "" : value.trim();
        searchRender = () -> renderSearchResults(query, displayedQuery);
        mainHandler.postDelayed(searchRender, 300L);
    }

    /**
     * Applies the same chip filter as the sections, then a plain substring test on each
     * searchBlob. Results follow the university order, then each university's programmes in parse
     * order.
     */
    private void renderSearchResults(String query, String displayedQuery) {
        List<Program> matches = new ArrayList<>();
        for (University university : universities) {
            if (!ALL_UNIVERSITIES.equals(selectedUniversity) && !selectedUniversity.equals(university.key)) continue;
            for (Program programme : university.programmes) {
                if (programme.searchBlob.contains(query)) matches.add(programme);
            }
        }
        searchResultsColumn.removeAllViews();
        if (matches.isEmpty()) {
            // The user's trimmed text is shown in quotes so an empty result names what was
            // searched.
            searchResultsTitle = label("No results for \"" + displayedQuery + "\"", 13f, headingColor, true);
            addSearchResultHeader(searchResultsTitle);
            searchResultsColumn.addView(buildEmptyState("No programmes found",
                    "We couldn't find any programmes matching \"" + displayedQuery + "\"", 40));
            TextView hint = label("Try different keywords", 10f, faintColor, false);
            hint.setGravity(Gravity.CENTER);
            searchResultsColumn.addView(hint);
            return;
        }
        // For example, 1 match gives "1 programme found" and 3 give "3 programmes found".
        searchResultsTitle = label(matches.size() + " programme" + (matches.size() == 1 ? "" : "s") + " found", 13f, headingColor, true);
        addSearchResultHeader(searchResultsTitle);
        for (int index = 0; index < matches.size(); index++) {
            searchResultsColumn.addView(buildProgrammeCard(matches.get(index)), new LinearLayout.LayoutParams(-1, -2));
            if (index < matches.size() - 1) addDivider(searchResultsColumn, borderSoftColor);
        }
    }

    /**
     * The title takes the remaining width through weight 1, with a Close chip beside it. The
     * margin is changed after addView because the header has no LayoutParams until then.
     */
    private void addSearchResultHeader(TextView title) {
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setOrientation(LinearLayout.HORIZONTAL);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        header.addView(title);
        TextView clear = label("Close", 11f, mutedColor, true);
        clear.setPadding(dp(12), dp(5), dp(12), dp(5));
        clear.setBackground(roundRect(elevatedColor, borderColor, 30, 1));
        // Close clears the query and results but stays in search mode; the × button and back key
        // leave search.
        clear.setOnClickListener(v -> clearSearchResults());
        header.addView(clear, new LinearLayout.LayoutParams(-2, -2));
        searchResultsColumn.addView(header, new LinearLayout.LayoutParams(-1, -2));
        addDivider(searchResultsColumn, borderColor);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) header.getLayoutParams();
        params.bottomMargin = dp(6);
        header.setLayoutParams(params);
    }

    /**
     * Returns to the prompt with an empty field and refocuses it. The keyboard request is delayed
     * and checked against searchMode, as in openSearch.
     */
    private void clearSearchResults() {
        cancelSearchRender();
        suppressSearchChanges = true;
        searchInput.setText("");
        suppressSearchChanges = false;
        searchResultsScroll.setVisibility(View.GONE);
        searchPrompt.setVisibility(View.VISIBLE);
        searchInput.requestFocus();
        searchInput.postDelayed(() -> {
            if (searchMode) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        }, 80);
    }

    /**
     * Safe to call repeatedly; once the runnable is null it does nothing.
     */
    private void cancelSearchDebounce() {
        if (searchDebounce != null) {
            mainHandler.removeCallbacks(searchDebounce);
            searchDebounce = null;
        }
    }

    private void cancelSearchRender() {
        if (searchRender != null) {
            mainHandler.removeCallbacks(searchRender);
            searchRender = null;
        }
    }

    /**
     * Rebuilt on every open so it picks up the prompt texts and the search asset set by
     * applyPageMetadata. It uses the bundled bitmap when decoding succeeds and otherwise a 46 by
     * 60 dp font glyph; either one is drawn at half opacity.
     */
    private void showSearchPrompt() {
        searchPrompt.removeAllViews();
        ImageView promptImage = new ImageView(this);
        Bitmap promptBitmap = loadAssetBitmap(searchImageAsset);
        if (promptBitmap != null) {
            promptImage.setImageBitmap(promptBitmap);
            tintPageImage(promptImage);
        } else {
            TextView promptIcon = icon("\uf002", 46f, mutedColor);
            promptIcon.setAlpha(0.5f);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(46), dp(60));
            params.bottomMargin = dp(14);
            searchPrompt.addView(promptIcon, params);
        }
        if (promptBitmap != null) {
            promptImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            promptImage.setAlpha(0.5f);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(46), dp(46));
            params.bottomMargin = dp(14);
            searchPrompt.addView(promptImage, params);
        }
        TextView title = label(searchPromptTitle, 16f, headingColor, true);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.bottomMargin = dp(6);
        searchPrompt.addView(title, titleParams);
        TextView text = label(searchPromptText, 12f, faintColor, false);
        text.setGravity(Gravity.CENTER);
        text.setLineSpacing(0f, 1.45f);
        searchPrompt.addView(text, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Shared by the section list, which uses 60 dp padding, and the search results, which use 40
     * dp.
     */
    private View buildEmptyState(String title, String description, int topPadding) {
        LinearLayout state = new LinearLayout(this);
        state.setGravity(Gravity.CENTER);
        state.setOrientation(LinearLayout.VERTICAL);
        state.setPadding(dp(20), dp(topPadding), dp(20), dp(topPadding));
        TextView iconView = icon("\uf002", 28f, primaryColor);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(40), dp(40));
        iconParams.bottomMargin = dp(12);
        state.addView(iconView, iconParams);
        TextView titleView = label(title, 15f, headingColor, true);
        titleView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.bottomMargin = dp(4);
        state.addView(titleView, titleParams);
        TextView descriptionView = label(description, 12f, mutedColor, false);
        descriptionView.setGravity(Gravity.CENTER);
        state.addView(descriptionView, new LinearLayout.LayoutParams(-1, -2));
        return state;
    }

    /* -------------------------------------------------------------------- */
    /* Shared views and drawing helpers                                      */
    /* -------------------------------------------------------------------- */
    private void showLoading() {
        contentColumn.removeAllViews();
        FrameLayout loading = new FrameLayout(this);
        ProgressBar spinner = new ProgressBar(this);
        FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER);
        loading.addView(spinner, spinnerParams);
        contentColumn.addView(loading, new LinearLayout.LayoutParams(-1, dp(160)));
    }

    /**
     * The offline variant shows a bundled image where the other variant shows a title. Both end
     * with a message and a Retry button that restores the spinner and queues another load on the
     * same worker.
     */
    private void showLoadError(boolean offline) {
        contentColumn.removeAllViews();
        LinearLayout error = new LinearLayout(this);
        error.setGravity(Gravity.CENTER_HORIZONTAL);
        error.setOrientation(LinearLayout.VERTICAL);
        error.setPadding(dp(20), dp(28), dp(20), dp(24));
        if (offline) {
            ImageView icon = new ImageView(this);
            icon.setImageBitmap(loadAssetBitmap("images/offline.webp"));
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setContentDescription("Offline");
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(112), dp(112));
            iconParams.bottomMargin = dp(12);
            error.addView(icon, iconParams);
        } else {
            TextView title = label("Couldn't load programmes", 15f, headingColor, true);
            title.setGravity(Gravity.CENTER);
            error.addView(title, new LinearLayout.LayoutParams(-1, -2));
        }
        TextView text = label(offline ? "Network error. Please connect to the internet and try again." : "Please try again.", 12f, mutedColor, false);
        text.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-1, -2);
        textParams.topMargin = dp(5);
        error.addView(text, textParams);
        TextView retry = label("Retry", 12f, Color.WHITE, true);
        retry.setGravity(Gravity.CENTER);
        retry.setPadding(dp(18), dp(8), dp(18), dp(8));
        retry.setBackground(roundRect(primaryColor, primaryColor, 30, 1));
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(-2, -2);
        retryParams.topMargin = dp(16);
        error.addView(retry, retryParams);
        retry.setOnClickListener(v -> {
            showLoading();
            loadProgrammes();
        });
        contentColumn.addView(error, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Pads all four sides by (size - imageSize) / 2 dp using integer division; for example, 34 and
     * 20 give 7 dp. The tint is applied here so the icon matches the theme from the start.
     */
    private ImageView imageButton(String asset, String contentDescription, int size, int imageSize) {
        ImageView button = new ImageView(this);
        button.setImageBitmap(loadAssetBitmap(asset));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setPadding(dp((size - imageSize) / 2), dp((size - imageSize) / 2), dp((size - imageSize) / 2), dp((size - imageSize) / 2));
        button.setContentDescription(contentDescription);
        button.setBackground(rippleBackground());
        tintPageImage(button);
        return button;
    }

    /**
     * Returns null when the asset cannot be opened, and BitmapFactory also returns null for data
     * it cannot decode. try-with-resources closes the stream either way; showSearchPrompt checks
     * for null, and the other callers pass the result straight to setImageBitmap.
     */
    private Bitmap loadAssetBitmap(String asset) {
        try (InputStream input = getAssets().open(asset)) {
            return BitmapFactory.decodeStream(input);
        } catch (IOException error) {
            Log.e(TAG, "Unable to load image asset: " + asset, error);
            return null;
        }
    }

    /**
     * SRC_IN keeps each pixel's alpha but replaces its colour with white, turning dark icons into
     * white shapes. The light theme removes any filter so the asset's own colours show.
     */
    private void tintPageImage(ImageView image) {
        if (darkTheme) image.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        else image.clearColorFilter();
    }

    /**
     * Text size is in sp, so it scales with the user's font setting.
     */
    private TextView label(CharSequence text, float sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Loads the typeface from assets on each call; the glyph string must be a code point that font
     * contains.
     */
    private TextView icon(String glyph, float sp, int color) {
        TextView view = label(glyph, sp, color, false);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/fa-solid-900.ttf"));
        return view;
    }

    /**
     * Radius and stroke are given in dp. A stroke width of 0 means no border, in which case the
     * stroke colour is ignored.
     */
    private GradientDrawable roundRect(int fill, int stroke, int radiusDp, int strokeWidthDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        if (strokeWidthDp > 0) drawable.setStroke(dp(strokeWidthDp), stroke);
        return drawable;
    }

    /**
     * The mask keeps the ripple inside a 32 dp rounded shape, and null content means no resting
     * background. The ripple has alpha 25 of 255, white in dark theme and black in light.
     */
    private RippleDrawable rippleBackground() {
        GradientDrawable mask = roundRect(Color.WHITE, Color.WHITE, 32, 0);
        int rippleColor = Color.argb(25, darkTheme ? 255 : 0, darkTheme ? 255 : 0, darkTheme ? 255 : 0);
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), null, mask);
    }

    private void addDivider(LinearLayout parent, int color) {
        View divider = new View(this);
        divider.setBackgroundColor(color);
        parent.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
    }

    /**
     * Converts pixel width to dp; 1080 px at density 3.0 is 360 dp, which counts as small. The 480
     * dp threshold is inclusive.
     */
    private boolean isSmallScreen() {
        return getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density <= 480;
    }

    /**
     * Rounds to the nearest pixel; 1 dp at density 2.625 becomes 3 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static int color(String value) {
        return Color.parseColor(value);
    }

    /**
     * Holds the schools for grouped display and a flat programme list for search; both refer to
     * the same Program objects.
     */
    private static final class University {
        String key;
        String name;
        String shortName;
        String intro;
        final List<School> schools = new ArrayList<>();
        final List<Program> programmes = new ArrayList<>();
    }

    /**
     * A heading name and its programmes in source order.
     */
    private static final class School {
        String name;
        final List<Program> programmes = new ArrayList<>();
    }

    /**
     * Plain data holder filled in parseUniversities. searchBlob is the precomputed lowercase text
     * that search matches against.
     */
    private static final class Program {
        String name;
        String code;
        int duration;
        int spaces;
        String requirements;
        String searchBlob;
    }

    /**
     * A wrapping row: children are placed left to right, and a new line starts when the next child
     * would not fit. horizontalGap separates children on a line and verticalGap separates lines.
     * Child params are always MarginLayoutParams, because the generate and check overrides convert
     * any other kind.
     */
    private static final class FlowLayout extends ViewGroup {
        private final int horizontalGap;
        private final int verticalGap;

        FlowLayout(Context context, int horizontalGap, int verticalGap) {
            super(context);
            this.horizontalGap = horizontalGap;
            this.verticalGap = verticalGap;
        }

        /**
         * Inflation-style constructor with zero gaps; the attributes are not read.
         */
        FlowLayout(Context context, AttributeSet attributes) {
            this(context, 0, 0);
        }

        @Override protected ViewGroup.LayoutParams generateDefaultLayoutParams() { return new MarginLayoutParams(-2, -2); }
        @Override public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attributes) {
            return new MarginLayoutParams(getContext(), attributes);
        }
        @Override protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
            return new MarginLayoutParams(params);
        }
        /**
         * Returning false for other param types makes ViewGroup convert them through
         * generateLayoutParams, so the MarginLayoutParams casts in measure and layout hold.
         */
        @Override protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
            return params instanceof MarginLayoutParams;
        }

        /**
         * Simulates wrapping to find the size. For example, with a 200 px limit, no padding, a 6
         * px gap and children 100, 80 and 50 wide: 100, then 186, then 242 exceeds the limit, so
         * the third child starts line two. The height is then line one, the gap, and line two.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthLimit = MeasureSpec.getSize(widthMeasureSpec);
            // In UNSPECIFIED mode the line limit is unbounded, so every child stays on one line.
            int maximumLineWidth = widthMode == MeasureSpec.UNSPECIFIED
                    ? Integer.MAX_VALUE : widthLimit - getPaddingLeft() - getPaddingRight();
            int lineWidth = 0;
            int lineHeight = 0;
            int measuredHeight = 0;
            int maximumUsedWidth = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child.getVisibility() == GONE) continue;
                // measureChild accounts for the parent padding only; each child's margins are
                // added to its size separately below.
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
                int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
                int childHeight = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
                int candidateWidth = lineWidth == 0 ? childWidth : lineWidth + horizontalGap + childWidth;
                // A child is never wrapped onto a new line when the current line is empty, so a
                // child wider than the limit sits alone on its line.
                if (lineWidth > 0 && candidateWidth > maximumLineWidth) {
                    measuredHeight += lineHeight + verticalGap;
                    lineWidth = childWidth;
                    lineHeight = childHeight;
                } else {
                    lineWidth = candidateWidth;
                    lineHeight = Math.max(lineHeight, childHeight);
                }
                maximumUsedWidth = Math.max(maximumUsedWidth, lineWidth);
            }
            // EXACTLY uses the given width. Otherwise the widest line plus padding is used, capped
            // by the limit.
            int width = widthMode == MeasureSpec.EXACTLY
                    ? widthLimit : Math.min(widthLimit, getPaddingLeft() + maximumUsedWidth + getPaddingRight());
            // The loop only adds completed lines, so the last line's height is added here.
            int height = measuredHeight + lineHeight + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
        }

        /**
         * Places children using the final width. Lines are top-aligned, and each line's height is
         * the tallest child including its vertical margins.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int availableWidth = right - left - getPaddingLeft() - getPaddingRight();
            int x = getPaddingLeft();
            int y = getPaddingTop();
            int lineHeight = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child.getVisibility() == GONE) continue;
                MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                int occupiedWidth = params.leftMargin + childWidth + params.rightMargin;
                // A wrap happens only when something is already on the line, and, as in onMeasure,
                // when the child and the gap before it do not fit; otherwise the gap is added
                // before the next child.
                if (x > getPaddingLeft()
                        && x - getPaddingLeft() + horizontalGap + occupiedWidth > availableWidth) {
                    x = getPaddingLeft();
                    y += lineHeight + verticalGap;
                    lineHeight = 0;
                } else if (x > getPaddingLeft()) {
                    x += horizontalGap;
                }
                x += params.leftMargin;
                // The child sits at its top margin inside the line; its left margin was added to x
                // just above.
                child.layout(x, y + params.topMargin, x + childWidth, y + params.topMargin + childHeight);
                x += childWidth + params.rightMargin;
                lineHeight = Math.max(lineHeight, params.topMargin + childHeight + params.bottomMargin);
            }
        }
    }
}

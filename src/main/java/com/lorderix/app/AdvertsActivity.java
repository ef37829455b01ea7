/*
 * Builds, entirely in code, a screen that lists advert and application notices loaded as JSON,
 * with status filter chips, a text search mode and one card per advert. onCreate resolves the
 * theme colours, builds the view tree once, and then starts loadAdverts, which fetches on a
 * background pool and hands the parsed list back on the UI thread. Every chip tap, search
 * keystroke, search open or close, and load result ends in renderAdverts. It rebuilds the visible
 * list from the shared adverts, activeFilter, searchMode and offlineError fields. Each card may
 * start its own image download, which later resizes the card's image frame.
 */
package com.lorderix.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native page listing advert and application notices from the materials/adverts endpoint.
 */
public final class AdvertsActivity extends Activity {
    /**
     * One key serves both the live request and the cache lookup, so the offline fallback reads the
     * saved copy of the same endpoint.
     */
    private static final String API_PATH = "materials/adverts";

    /**
     * The screen reads no extras, so a plain explicit intent is enough to open it.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, AdvertsActivity.class);
    }

    /**
     * The advert fetch and every card image download share these three threads. onDestroy
     * interrupts them, and each UI-thread callback also checks isFinishing/isDestroyed before
     * touching views.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(3);
    /**
     * Holds the unfiltered result of the last successful load. loadAdverts replaces it wholesale
     * on the UI thread, and renderAdverts only reads it, so filtering and searching never remove
     * entries.
     */
    private final List<JSONObject> adverts = new ArrayList<>();
    /**
     * Set once in onCreate. Every colour field below is derived from it there, so a theme change
     * is picked up only when the activity is created again.
     */
    private boolean darkTheme;
    /**
     * Theme colours in ARGB form, assigned in onCreate before buildPage reads them.
     */
    private int surface;
    private int text;
    private int muted;
    private int border;
    private ProgressBar progress;
    private TextView message;
    private LinearLayout list;
    private EditText search;
    private HorizontalScrollView filters;
    private LinearLayout filterRow;
    /**
     * Holds one of the keys from the filter chips: "all", "open", "closing" or "expired".
     * matchesFilter maps the key onto advert deadline states.
     */
    private String activeFilter = "all";

    private int primary;
    private int borderSoft;
    private int imageBackground;
    /**
     * True between openSearch and closeSearch. It decides which header row is shown, whether the
     * search prompt replaces the list, and what the back button does.
     */
    private boolean searchMode;
    /**
     * Set when a load fails with no usable cache and the failure looks like a lost connection.
     * renderAdverts then draws the retry screen instead of the list. Each loadAdverts call clears
     * it first.
     */
    private boolean offlineError;
    private LinearLayout root;
    private LinearLayout normalHeader;
    private LinearLayout searchHeader;
    private LinearLayout searchPrompt;
    private LinearLayout resultsHeader;
    private TextView searchResultsTitle;
    private TextView searchResultsClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored preference defaults to "system". Only "dark" or "light" (any case) override
        // the device, and any other value follows the system night mode.
        String mode = getSharedPreferences("lymon_app_theme", MODE_PRIVATE).getString("theme", "system");
        // For example, with mode "system" and the device in night mode, darkTheme becomes true.
        // With mode "light", it is false whatever the device setting.
        darkTheme = "dark".equalsIgnoreCase(mode)
                || (!"light".equalsIgnoreCase(mode)
                && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES);
        surface = darkTheme ? 0xff000000 : 0xffffffff;
        text = darkTheme ? 0xfff5f5f5 : 0xff0f172a;
        muted = darkTheme ? 0xffa3a3a3 : 0xff6b7280;
        border = darkTheme ? 0xff262626 : 0xffe5e7eb;
        primary = darkTheme ? 0xff4d94ff : 0xff2563eb;
        borderSoft = darkTheme ? 0xff1a1a1a : 0xffeceff3;
        imageBackground = darkTheme ? 0xff1a1a1a : 0xfff1f5f9;
        // The status and navigation bars are painted with the page surface, so the page runs into
        // them without a visible band.
        getWindow().setStatusBarColor(surface);
        getWindow().setNavigationBarColor(surface);
        // In light theme the light-status-bar flag asks for dark status icons on the white
        // surface. In dark theme zero clears every flag, so the icons stay light.
        int flags = darkTheme ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // The light-navigation-bar flag is added only on API 26+ and only in light theme. Setting
        // it on older releases is avoided.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !darkTheme) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
        // buildPage must run first, because loadAdverts immediately writes to the progress and
        // message views it creates.
        buildPage();
        loadAdverts();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves search mode, which restores the normal header and filters. Only a
        // second back finishes the activity.
        if (searchMode) {
            closeSearch();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Creates the whole view tree once. Inside root, the header holds the two overlapping header
     * rows and the chip strip, followed by a divider. The main column below holds the search
     * prompt, results header, progress spinner, status message and scrolling list. It also stores
     * the views that later calls show, hide and fill.
     */
    private void buildPage() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(surface);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(dp(16), dp(12), dp(16), dp(10));
        header.setBackgroundColor(surface);


        FrameLayout headerStack = new FrameLayout(this);

        normalHeader = new LinearLayout(this);
        normalHeader.setGravity(Gravity.CENTER_VERTICAL);
        // Screens 480dp wide or less get smaller header buttons, text and list padding.
        // addAdvertCard makes its own compact check from the display metrics.
        int width = getResources().getConfiguration().screenWidthDp;
        boolean compact = width <= 480;
        int headerButton = compact ? 32 : 34;
        int searchButton = compact ? 34 : 38;
        int headerIcon = compact ? 18 : 20;
        ImageView back = assetImage("images/back.png", "Back to materials");
        // This padding centres the icon in its square button. For example, a compact 32dp button
        // with an 18dp icon gets 7dp on every side.
        int backPadding = (headerButton - headerIcon) / 2;
        back.setPadding(dp(backPadding), dp(backPadding), dp(backPadding), dp(backPadding));
        normalHeader.addView(back, new LinearLayout.LayoutParams(dp(headerButton), dp(headerButton)));
        back.setOnClickListener(view -> finish());

        TextView title = new TextView(this);
        title.setText("Adverts & Applications");
        title.setTextSize(compact ? 17f : 19f);
        title.setTextColor(darkTheme ? 0xffffffff : 0xff1f2937);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setLetterSpacing(-0.01f);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = dp(8);
        normalHeader.addView(title, titleParams);

        ImageView searchIcon = assetImage("images/search.png", "Search adverts");
        int searchPadding = (searchButton - headerIcon) / 2;
        searchIcon.setPadding(dp(searchPadding), dp(searchPadding), dp(searchPadding), dp(searchPadding));
        normalHeader.addView(searchIcon, new LinearLayout.LayoutParams(dp(searchButton), dp(searchButton)));
        searchIcon.setOnClickListener(view -> openSearch());
        // Both header rows sit in the same 40dp FrameLayout slot. openSearch and closeSearch keep
        // exactly one of them visible.
        headerStack.addView(normalHeader, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));

        searchHeader = new LinearLayout(this);
        searchHeader.setGravity(Gravity.CENTER_VERTICAL);
        searchHeader.setPadding(dp(14), 0, dp(8), 0);
        // A corner radius of 44dp is more than half the 40dp row height, so the search field takes
        // a full pill shape.
        searchHeader.setBackground(roundRect(darkTheme ? 0xff121212 : 0xfff3f4f6, border, dp(44)));
        ImageView searchGlass = assetImage("images/search.png", "Search");
        searchHeader.addView(searchGlass, new LinearLayout.LayoutParams(dp(18), dp(18)));
        search = new EditText(this);
        search.setSingleLine(true);
        search.setTextSize(16f);
        search.setHint("Search university, title...");
        search.setHintTextColor(darkTheme ? 0xff6b6b6b : 0xff9ca3af);
        search.setTextColor(text);
        search.setPadding(dp(8), 0, dp(4), 0);
        search.setBackgroundColor(Color.TRANSPARENT);
        // The search key does not trigger filtering, because the text watcher already re-renders
        // on each change. The editor-action listener below only hides the keyboard.
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchHeader.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        TextView close = new TextView(this);
        close.setText("×");
        close.setTextSize(22f);
        close.setTextColor(muted);
        close.setGravity(Gravity.CENTER);
        searchHeader.addView(close, new LinearLayout.LayoutParams(dp(24), dp(28)));
        close.setOnClickListener(view -> closeSearch());
        searchHeader.setVisibility(View.GONE);
        headerStack.addView(searchHeader, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));
        header.addView(headerStack, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));


        filters = new HorizontalScrollView(this);
        filters.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams filtersParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        filtersParams.topMargin = dp(8);
        header.addView(filters, filtersParams);
        filterRow = new LinearLayout(this);
        filterRow.setGravity(Gravity.CENTER_VERTICAL);
        // Each pair is a filter key and its chip label. The "expired" key is labelled Overdue, and
        // matchesFilter pairs it with the "overdue" deadline state.
        String[][] filterItems = {{"all", "All"}, {"open", "Open"}, {"closing", "Closing Soon"}, {"expired", "Overdue"}};
        // Chip order follows filterItems, and updateChips relies on this when it pairs each child
        // index with items[i].
        for (String[] item : filterItems) {
            TextView chip = new TextView(this);
            chip.setText(item[1]);
            chip.setTextSize(10f);
            chip.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(dp(12), dp(5), dp(12), dp(5));
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            chipParams.rightMargin = dp(6);
            filterRow.addView(chip, chipParams);
            // Each listener captures its own item, so a tap stores that chip's key, repaints every
            // chip and re-renders the list.
            chip.setOnClickListener(view -> {
                activeFilter = item[0];
                updateChips(filterRow, filterItems);
                renderAdverts();
            });
        }
        // The chips sit in a horizontal scroller, so on narrow screens they scroll instead of
        // wrapping.
        filters.addView(filterRow);
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addDivider(root);

        searchPrompt = new LinearLayout(this);
        searchPrompt.setOrientation(LinearLayout.VERTICAL);
        searchPrompt.setGravity(Gravity.CENTER);
        searchPrompt.setPadding(dp(24), dp(48), dp(24), dp(48));
        ImageView promptIcon = assetImage("images/search.png", "Search");
        promptIcon.setAlpha(0.5f);
        searchPrompt.addView(promptIcon, new LinearLayout.LayoutParams(dp(46), dp(46)));
        TextView promptTitle = new TextView(this);
        promptTitle.setText("Search Adverts");
        promptTitle.setTextColor(darkTheme ? 0xffffffff : 0xff1f2937);
        promptTitle.setTextSize(16f);
        promptTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams promptTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        promptTitleParams.topMargin = dp(14);
        searchPrompt.addView(promptTitle, promptTitleParams);
        TextView promptText = new TextView(this);
        promptText.setText("Type a university name, advert title or keyword to filter the list.");
        promptText.setTextColor(darkTheme ? 0xff6b6b6b : 0xff9ca3af);
        promptText.setTextSize(12f);
        promptText.setGravity(Gravity.CENTER);
        promptText.setMaxWidth(dp(280));
        promptText.setLineSpacing(dp(2), 1.15f);
        LinearLayout.LayoutParams promptTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        promptTextParams.topMargin = dp(6);
        searchPrompt.addView(promptText, promptTextParams);
        searchPrompt.setVisibility(View.GONE);

        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        // The prompt and the list scroller both take weight 1. renderAdverts shows the prompt only
        // while the list is hidden, so whichever is visible fills the remaining height.
        main.addView(searchPrompt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        resultsHeader = new LinearLayout(this);
        resultsHeader.setGravity(Gravity.CENTER_VERTICAL);
        resultsHeader.setPadding(dp(12), 0, dp(12), dp(10));
        searchResultsTitle = new TextView(this);
        searchResultsTitle.setText("Search Results");
        searchResultsTitle.setTextColor(text);
        searchResultsTitle.setTextSize(13f);
        searchResultsTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        resultsHeader.addView(searchResultsTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        searchResultsClose = new TextView(this);
        searchResultsClose.setText("Close");
        searchResultsClose.setTextColor(muted);
        searchResultsClose.setTextSize(11f);
        searchResultsClose.setGravity(Gravity.CENTER);
        searchResultsClose.setPadding(dp(12), dp(5), dp(12), dp(5));
        searchResultsClose.setBackground(roundRect(darkTheme ? 0xff000000 : 0xffffffff, border, dp(30)));
        searchResultsClose.setOnClickListener(view -> closeSearch());
        resultsHeader.addView(searchResultsClose);
        resultsHeader.setVisibility(View.GONE);
        main.addView(resultsHeader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42)));

        // The spinner starts out visible. renderAdverts returns early while it is visible, so chip
        // taps or keystrokes during a load draw nothing.
        progress = new ProgressBar(this);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(36), dp(36));
        progressParams.gravity = Gravity.CENTER_HORIZONTAL;
        progressParams.setMargins(0, dp(28), 0, dp(12));
        main.addView(progress, progressParams);
        message = new TextView(this);
        message.setTextColor(muted);
        message.setTextSize(13f);
        message.setGravity(Gravity.CENTER);
        main.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        int listPadding = compact ? 10 : 12;
        list.setPadding(dp(listPadding), 0, dp(listPadding), dp(compact ? 30 : 40));
        scroll.addView(list);
        main.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(main, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Any text change, including the reset in closeSearch, triggers a full re-render.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { renderAdverts(); }
            @Override public void afterTextChanged(Editable s) { }
        });
        setContentView(root);
        // Paints the chips for the initial "all" filter. Until this call the chips have no
        // background or text colour.
        updateChips(filterRow, filterItems);
        // The search key only dismisses the keyboard and drops focus, while the typed text stays.
        // Returning true consumes the action.
        search.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                }
                search.clearFocus();
                return true;
            }
            return false;
        });
    }

    /**
     * Child i of the row is paired with items[i], and the loop stops at the shorter of the two.
     * Each call replaces every chip's background, giving the active chip the primary fill and
     * stroke.
     */
    private void updateChips(LinearLayout row, String[][] items) {
        for (int i = 0; i < row.getChildCount() && i < items.length; i++) {
            TextView chip = (TextView) row.getChildAt(i);
            boolean active = activeFilter.equals(items[i][0]);
            chip.setTextColor(active ? 0xffffffff : muted);
            chip.setBackground(roundRect(active ? primary : (darkTheme ? 0xff0a0a0a : 0xffffffff), active ? primary : border, dp(30)));
        }
    }

    /**
     * Entering search hides the filter chips, but activeFilter still applies. A search typed while
     * "Open" is selected searches only open adverts.
     */
    private void openSearch() {
        searchMode = true;
        normalHeader.setVisibility(View.GONE);
        searchHeader.setVisibility(View.VISIBLE);
        filters.setVisibility(View.GONE);
        renderAdverts();
        search.requestFocus();
        // The keyboard is requested 80ms after focus is given. The guard skips it if search was
        // closed or the activity started finishing during the delay.
        search.postDelayed(() -> {
            if (!isFinishing() && searchMode) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 80);
    }

    /**
     * searchMode is cleared before the text is reset, so the watcher's render sees normal mode.
     * The final renderAdverts runs after the headers and filters are restored.
     */
    private void closeSearch() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && search != null) {
            imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
        }
        searchMode = false;
        if (search != null) {
            search.setText("");
            search.clearFocus();
        }
        normalHeader.setVisibility(View.VISIBLE);
        searchHeader.setVisibility(View.GONE);
        filters.setVisibility(View.VISIBLE);
        renderAdverts();
    }

    /**
     * Marks the page as loading on the UI thread and then runs the fetch on the worker pool. The
     * result is applied back on the UI thread, where renderAdverts redraws once the spinner is
     * hidden.
     */
    private void loadAdverts() {
        offlineError = false;
        progress.setVisibility(View.VISIBLE);
        message.setText("Loading adverts...");

        worker.execute(() -> {
            JSONObject payload = null;
            IOException networkFailure = null;
            StudentApi api = new StudentApi(this);
            // With no validated connection, the network is skipped and only the cached copy is
            // tried.
            boolean startedOffline = !hasValidatedInternet();
            if (startedOffline) {
                JSONObject cached = api.cached(API_PATH);
                // A cached payload is used only if its "success" flag is true. Otherwise payload
                // stays null and the offline screen follows.
                if (cached != null && cached.optBoolean("success")) {
                    payload = cached;
                }
            } else {
                try {
                    payload = api.get(API_PATH);
                    // An unsuccessful response becomes an IOException that carries the server's
                    // "error" text. The same catch path then falls back to the cache.
                    if (!payload.optBoolean("success")) {
                        throw new IOException(payload.optString("error", "The adverts service returned an unsuccessful response."));
                    }
                } catch (IOException | JSONException exception) {
                    // A JSON parse failure is wrapped in an IOException so later code deals with a
                    // single failure type.
                    networkFailure = exception instanceof IOException
                            ? (IOException) exception
                            : new IOException("The adverts service returned invalid JSON.", exception);
                    payload = null;
                    JSONObject cached = api.cached(API_PATH);
                    if (cached != null && cached.optBoolean("success")) {
                        payload = cached;
                    }
                }
            }

            // The results are copied into effectively final locals so the UI-thread lambda can
            // capture them.
            JSONObject result = payload;
            IOException failure = networkFailure;
            runOnUiThread(() -> {
                // Results that arrive after the activity has started finishing are dropped, so no
                // detached views are touched.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // The spinner must be hidden before any renderAdverts call, or the render would
                // return without drawing.
                progress.setVisibility(View.GONE);
                if (result == null) {
                    // && binds tighter than ||, so the offline screen appears when the load
                    // started offline, or when a failure's cause chain looks like a network error.
                    // Any other failure with no cache shows only a text message and leaves the
                    // previous adverts unchanged.
                    if (startedOffline || failure != null && isNetworkFailure(failure)) {
                        offlineError = true;
                        message.setText("");
                        renderAdverts();
                    } else {
                        message.setText("Unable to load adverts. Please try again.");
                    }
                    return;
                }
                // If the "adverts" array is missing, an error message is shown and the earlier
                // list stays as it was.
                JSONArray payloadAdverts = result.optJSONArray("adverts");
                if (payloadAdverts == null) {
                    message.setText("The adverts service returned an invalid response.");
                    return;
                }
                // Entries that are not JSON objects are skipped, so the list holds only objects.
                adverts.clear();
                for (int index = 0; index < payloadAdverts.length(); index++) {
                    JSONObject advert = payloadAdverts.optJSONObject(index);
                    if (advert != null) {
                        adverts.add(advert);
                    }
                }
                // The message notes that saved data is shown when the cache stood in after a
                // failure or offline start. A live success clears it.
                message.setText((failure != null || startedOffline) ? "Showing saved adverts while offline." : "");
                renderAdverts();
            });
        });
    }

    /**
     * Returns true only when the active network reports both internet capability and system
     * validation. A missing manager, no active network or missing capabilities all count as
     * offline.
     */
    private boolean hasValidatedInternet() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Clears and rebuilds the list from the shared state on every call. It also sets which of
     * prompt, results header and list is visible. It does nothing before buildPage has run or
     * while a load is in progress.
     */
    private void renderAdverts() {
        if (list == null || progress == null || progress.getVisibility() == View.VISIBLE) {
            return;
        }
        list.removeAllViews();
        // The offline screen overrides both search and filters, and hides the prompt and results
        // header.
        if (offlineError) {
            searchPrompt.setVisibility(View.GONE);
            resultsHeader.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            LinearLayout state = new LinearLayout(this);
            state.setOrientation(LinearLayout.VERTICAL);
            state.setGravity(Gravity.CENTER);
            state.setPadding(dp(20), dp(28), dp(20), dp(12));
            ImageView offlineImage = assetImage("images/offline.webp", "Offline", false);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dp(112), dp(112));
            imageParams.bottomMargin = dp(12);
            state.addView(offlineImage, imageParams);
            TextView messageView = label("Network error. Please connect to the internet and try again.", muted, 13f, false);
            messageView.setGravity(Gravity.CENTER);
            messageView.setLineSpacing(dp(2), 1.1f);
            state.addView(messageView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView retry = label("Try again", 0xffffffff, 13f, true);
            retry.setGravity(Gravity.CENTER);
            retry.setPadding(dp(18), dp(9), dp(18), dp(9));
            retry.setBackground(roundRect(primary, primary, dp(30)));
            // Retry calls loadAdverts, which clears offlineError and shows the spinner. The
            // offline screen stays on screen until that load reports back.
            retry.setOnClickListener(view -> loadAdverts());
            LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            retryParams.topMargin = dp(16);
            state.addView(retry, retryParams);
            list.addView(state, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(280)));
            return;
        }
        // The query is trimmed and lowercased with the root locale, matching the lowercasing of
        // the searchable text below.
        String query = search == null ? "" : search.getText().toString().trim().toLowerCase(Locale.ROOT);
        // Results appear only from two characters onward. For example, "a" keeps the prompt
        // visible, while "ab" filters the list.
        boolean showResults = searchMode && query.length() >= 2;
        searchPrompt.setVisibility(searchMode && !showResults ? View.VISIBLE : View.GONE);
        resultsHeader.setVisibility(showResults ? View.VISIBLE : View.GONE);
        list.setVisibility(!searchMode || showResults ? View.VISIBLE : View.GONE);
        if (showResults) {
            searchResultsTitle.setText("Search Results");
        }
        // In prompt state the method returns with the list already emptied and hidden.
        if (searchMode && !showResults) {
            return;
        }
        List<JSONObject> visibleAdverts = new ArrayList<>();
        for (JSONObject advert : adverts) {
            // The state comes from deadline_status.state. It falls back to "none" when the object
            // or the field is missing, and "none" passes only the "all" filter.
            String status = advert.optJSONObject("deadline_status") == null ? "none" : advert.optJSONObject("deadline_status").optString("state", "none");
            // The status filter is applied before the text search, so an advert must pass both to
            // be shown.
            if (!"all".equals(activeFilter) && !matchesFilter(status)) {
                continue;
            }
            // Title, institution and description are joined with spaces and matched as one
            // substring. The query "eng" matches an advert titled "Engineering Intake".
            String searchable = (advert.optString("title", "") + " "
                    + advert.optString("institution", "") + " "
                    + advert.optString("description", "")).toLowerCase(Locale.ROOT);
            if (query.isEmpty() || searchable.contains(query)) {
                visibleAdverts.add(advert);
            }
        }
        // Every card except the last is followed by a divider.
        for (int index = 0; index < visibleAdverts.size(); index++) {
            JSONObject advert = visibleAdverts.get(index);
            String status = advert.optJSONObject("deadline_status") == null ? "none" : advert.optJSONObject("deadline_status").optString("state", "none");
            addAdvertCard(advert, status, index < visibleAdverts.size() - 1);
        }
        // The title counts the matches. One match shows "1 result found", and three show "3
        // results found".
        if (showResults) {
            searchResultsTitle.setText(visibleAdverts.isEmpty()
                    ? "No results for \"" + search.getText().toString().trim() + "\""
                    : visibleAdverts.size() + " result" + (visibleAdverts.size() == 1 ? "" : "s") + " found");
        }
        if (visibleAdverts.isEmpty()) {
            TextView empty = new TextView(this);
            // A keyword in search mode gets a keyword message. An empty load says that none exist
            // yet. Otherwise the filters removed every advert.
            String emptyMessage = !query.isEmpty() && searchMode
                    ? "No adverts found for \"" + search.getText().toString().trim() + "\". Try different keywords."
                    : (adverts.isEmpty()
                    ? "No adverts yet\nNew university and college notices will appear here soon."
                    : "No adverts found\nTry a different keyword or clear the filters.");
            empty.setText(emptyMessage);
            empty.setTextColor(muted);
            empty.setTextSize(13f);
            empty.setGravity(Gravity.CENTER);
            empty.setLineSpacing(dp(4), 1.15f);
            empty.setPadding(dp(20), dp(40), dp(20), dp(40));
            list.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(180)));
        }
    }

    /**
     * Called only when activeFilter is not "all". "open" accepts open, soon, closing and today,
     * and "closing" accepts closing and today. "expired" accepts only overdue, and any other key
     * or state matches nothing.
     */
    private boolean matchesFilter(String status) {
        if ("open".equals(activeFilter)) {
            return "open".equals(status) || "soon".equals(status) || "closing".equals(status) || "today".equals(status);
        }
        if ("closing".equals(activeFilter)) {
            return "closing".equals(status) || "today".equals(status);
        }
        return "expired".equals(activeFilter) && "overdue".equals(status);
    }

    /**
     * Appends one advert card to the list. In order, it adds an optional status stamp, image,
     * institution and title with a deadline badge, deadline row, clamped description, and a row of
     * action buttons. A divider follows when requested, and the status decides the colours and
     * whether the buttons work.
     */
    private void addAdvertCard(JSONObject advert, String status, boolean showDivider) {
        // Overdue adverts get the red treatment and closing or today adverts the amber one. Every
        // other state is drawn plainly.
        boolean expired = "overdue".equals(status);
        boolean closingSoon = "closing".equals(status) || "today".equals(status);
        // Width is worked out in dp from the display metrics, using the same 480dp compact
        // threshold as buildPage.
        float widthDp = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density;
        boolean compact = widthDp <= 480;
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(0, dp(16), 0, dp(16));
        card.setBackgroundColor(surface);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Highlighted cards use -12dp side margins with 12dp inner padding. The tint extends
        // outward while the text stays where a plain card's text sits.
        if (expired || closingSoon) {
            cardParams.leftMargin = -dp(12);
            cardParams.rightMargin = -dp(12);
            card.setPadding(dp(12), dp(16), dp(12), dp(16));
            int fadeColor = expired ? (darkTheme ? 0xff2e0a0a : 0xfffef2f2) : (darkTheme ? 0xff2e2306 : 0xfffffbeb);
            GradientDrawable fade = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{fadeColor, fadeColor, surface});
            // The gradient stops keep the tint at the top, fade it to the surface colour by 40% of
            // the card height, and stay on the surface colour below that.
            fade.setColors(new int[]{fadeColor, surface, surface}, new float[]{0f, 0.4f, 1f});
            fade.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            // Layer 1 is a 3dp-wide full-height colour bar pinned to the left edge over the
            // gradient.
            GradientDrawable leftBar = roundedColor(expired ? 0xffdc2626 : 0xfff59e0b, 0);
            LayerDrawable background = new LayerDrawable(new Drawable[]{fade, leftBar});
            background.setLayerSize(1, dp(3), ViewGroup.LayoutParams.MATCH_PARENT);
            background.setLayerGravity(1, Gravity.LEFT);
            card.setBackground(background);
        }
        list.addView(card, cardParams);

        if (expired || closingSoon) {
            LinearLayout stamp = new LinearLayout(this);
            stamp.setOrientation(LinearLayout.HORIZONTAL);
            stamp.setGravity(Gravity.CENTER_VERTICAL);
            stamp.setPadding(dp(9), dp(3), dp(9), dp(3));
            stamp.setBackground(roundedColor(expired ? 0xffdc2626 : 0xfff59e0b, dp(4)));
            TextView stampIcon = label(expired ? "\uf06a" : "\uf252", 0xffffffff, 8f, false);
            setIconTypeface(stampIcon);
            stamp.addView(stampIcon, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView stampText = label(expired ? "OVERDUE — CLOSED" : "CLOSING SOON", 0xffffffff, 9f, true);
            stampText.setLetterSpacing(0.11f);
            LinearLayout.LayoutParams stampTextParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            stampTextParams.leftMargin = dp(5);
            stamp.addView(stampText, stampTextParams);
            LinearLayout.LayoutParams stampParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            stampParams.bottomMargin = dp(8);
            card.addView(stamp, stampParams);
        }

        // image_url is preferred. Otherwise a relative "image" value is reduced to its last path
        // segment, encoded, and appended to the fixed uploads base. A value of "files/a b.png"
        // becomes ".../a%20b.png".
        String imageUrl = advert.optString("image_url", "").trim();
        if (imageUrl.isEmpty()) {
            imageUrl = advert.optString("image", "").trim();
            if (!imageUrl.isEmpty() && !imageUrl.startsWith("http://") && !imageUrl.startsWith("https://")) {
                imageUrl = "https://learning-hub.example/uploads/adverts/"
                        + Uri.encode(Uri.parse(imageUrl).getLastPathSegment());
            }
        }
        // The frame is added only when the advert reports an image and a URL was resolved. It
        // keeps a fixed 160 or 220dp placeholder height until a download resizes it.
        if ((advert.optBoolean("image_available") || !advert.optString("image", "").trim().isEmpty()) && !imageUrl.isEmpty()) {
            FrameLayout mediaFrame = new FrameLayout(this);
            mediaFrame.setBackground(roundedColor(imageBackground, dp(8)));
            // Clipping to the rounded background outline gives the loaded image the frame's 8dp
            // corners.
            mediaFrame.setClipToOutline(true);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(compact ? 160 : 220));
            imageParams.bottomMargin = dp(12);
            card.addView(mediaFrame, imageParams);
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mediaFrame.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER));
            loadImage(image, mediaFrame, imageUrl, expired, compact);
        }

        // The deadline label comes from deadline_status and the raw date from "deadline". Either
        // one can appear without the other.
        String institution = advert.optString("institution", "");
        JSONObject deadlineInfo = advert.optJSONObject("deadline_status");
        String deadlineText = deadlineInfo == null ? "" : deadlineInfo.optString("label", "");
        String deadline = advert.optString("deadline", "");
        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams topRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topRowParams.bottomMargin = dp(6);
        card.addView(topRow, topRowParams);
        LinearLayout advertCopy = new LinearLayout(this);
        advertCopy.setOrientation(LinearLayout.VERTICAL);
        topRow.addView(advertCopy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (!institution.isEmpty()) {
            int institutionColor = expired ? (darkTheme ? 0xfffca5a5 : 0xff991b1b)
                    : (closingSoon ? (darkTheme ? 0xfffcd34d : 0xff92400e) : primary);
            // The institution is shown uppercase, in red, amber or the primary colour according to
            // the status.
            TextView institutionText = label(institution.toUpperCase(Locale.ROOT), institutionColor, 10f, true);
            institutionText.setLetterSpacing(0.05f);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = dp(4);
            advertCopy.addView(institutionText, params);
        }
        int titleColor = expired ? (darkTheme ? 0xfffecaca : 0xff7f1d1d)
                : (closingSoon ? (darkTheme ? 0xfffde68a : 0xff78350f)
                : text);
        if (!expired && !closingSoon) {
            titleColor = darkTheme ? 0xffffffff : 0xff1f2937;
        }
        TextView title = label(advert.optString("title", "Advert"), titleColor, compact ? 13f : 14f, true);
        title.setLineSpacing(dp(2), 1.0f);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.bottomMargin = dp(8);
        advertCopy.addView(title, titleParams);

        if (!deadlineText.isEmpty() || !deadline.isEmpty()) {
            if (!deadlineText.isEmpty()) {
                // Palette index 0 is the badge fill, 1 the icon and text colour, and 2 the stroke.
                int[] palette = deadlineBadgeColors(status);
                LinearLayout badge = new LinearLayout(this);
                badge.setOrientation(LinearLayout.HORIZONTAL);
                badge.setGravity(Gravity.CENTER_VERTICAL);
                badge.setPadding(dp(compact ? 10 : 12), dp(compact ? 4 : 5), dp(compact ? 10 : 12), dp(compact ? 4 : 5));
                badge.setBackground(roundRect(palette[0], palette[2], dp(20)));
                TextView badgeIcon = label("\uf017", palette[1], 10f, false);
                setIconTypeface(badgeIcon);
                badge.addView(badgeIcon, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                TextView badgeText = label(deadlineText, palette[1], compact ? 10f : 11f, true);
                badgeText.setLetterSpacing(0.02f);
                LinearLayout.LayoutParams badgeTextParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                badgeTextParams.leftMargin = dp(5);
                badge.addView(badgeText, badgeTextParams);
                LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                badgeParams.leftMargin = dp(10);
                topRow.addView(badge, badgeParams);
            }
            // The raw deadline is shown through friendlyDate, and its icon and text follow the
            // card's status colours.
            if (!deadline.isEmpty()) {
                int deadlineColor = expired ? (darkTheme ? 0xfffca5a5 : 0xff991b1b)
                        : (closingSoon ? (darkTheme ? 0xfffcd34d : 0xff92400e) : muted);
                LinearLayout deadlineRow = new LinearLayout(this);
                deadlineRow.setOrientation(LinearLayout.HORIZONTAL);
                deadlineRow.setGravity(Gravity.CENTER_VERTICAL);
                TextView deadlineIcon = label("\uf073", expired ? 0xffdc2626 : (closingSoon ? 0xfff59e0b : muted), 10f, false);
                setIconTypeface(deadlineIcon);
                deadlineRow.addView(deadlineIcon, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                TextView deadlineValue = label("Deadline: " + friendlyDate(deadline), deadlineColor, 11f, false);
                LinearLayout.LayoutParams deadlineValueParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                deadlineValueParams.leftMargin = dp(6);
                deadlineRow.addView(deadlineValue, deadlineValueParams);
                LinearLayout.LayoutParams deadlineRowParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                deadlineRowParams.bottomMargin = dp(10);
                card.addView(deadlineRow, deadlineRowParams);
            }
        }

        String description = advert.optString("description", "").trim();
        if (!description.isEmpty()) {
            TextView body = label(description, darkTheme ? 0xffcbd5e1 : 0xff475569, compact ? 11.5f : 12f, false);
            body.setLineSpacing(dp(4), 1.0f);
            // Descriptions start clamped to four lines with an ellipsis.
            body.setMaxLines(4);
            body.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bodyParams.bottomMargin = dp(12);
            card.addView(body, bodyParams);
            // A "View more" link is offered only for text over 180 characters or with three or
            // more newlines, since anything shorter is unlikely to exceed four lines. It stays
            // hidden until the layout check below confirms a cut.
            if (description.length() > 180 || countNewlines(description) >= 3) {
                TextView viewMore = label("View more", primary, 11f, true);
                LinearLayout.LayoutParams viewMoreParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                viewMoreParams.topMargin = -dp(8);
                viewMoreParams.bottomMargin = dp(12);
                card.addView(viewMore, viewMoreParams);
                viewMore.setOnClickListener(view -> {
                    // The current line limit sets the toggle's direction, so each tap switches
                    // between four lines and no limit.
                    boolean expand = body.getMaxLines() == 4;
                    body.setMaxLines(expand ? Integer.MAX_VALUE : 4);
                    viewMore.setText(expand ? "View less" : "View more");
                });
                viewMore.setVisibility(View.GONE);
                // Only offer "View more" when the text is actually cut off after four lines.
                body.post(() -> {
                    // The post runs after layout. The text counts as cut when exactly four lines
                    // are shown and the fourth ends before the last character. Three newlines in
                    // short text give four complete lines, so no link appears.
                    if (body.getLayout() != null && body.getLayout().getLineCount() == 4 && body.getLayout().getLineEnd(3) < body.length()) {
                        viewMore.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        // The buttons are collected in display order: apply, download, then share, which is always
        // added.
        List<LinearLayout> actions = new ArrayList<>();
        String applicationLink = advert.optString("application_link", "");
        String applicationFile = advert.optString("application_file_url", "");
        if (!applicationLink.isEmpty()) {
            // On an overdue advert the button reads "Closed" in grey, gets no click listener, and
            // is made non-clickable by actionButton.
            String applyLabel = expired ? "Closed" : "Apply Online";
            int applyBackground = expired ? expiredBackground() : primary;
            int applyText = expired ? expiredForeground() : 0xffffffff;
            int applyStroke = expired ? expiredBackground() : primary;
            LinearLayout apply = actionButton("\uf35d", applyLabel, applyBackground, applyText, applyStroke, compact, expired);
            if (!expired) {
                apply.setOnClickListener(view -> openExternal(applicationLink));
            }
            actions.add(apply);
        }
        if (!applicationFile.isEmpty()) {
            LinearLayout download = actionButton("\uf019", expired ? "Closed" : "Download Form",
                    expired ? expiredBackground() : (darkTheme ? 0xff0a0a0a : 0xffffffff),
                    expired ? expiredForeground() : primary,
                    expired ? expiredBackground() : primary,
                    compact,
                    expired);
            if (!expired) {
                download.setOnClickListener(view -> openExternal(applicationFile));
            }
            actions.add(download);
        }
        // Share stays active for every status.
        LinearLayout share = actionButton("\uf1e0", "Share", darkTheme ? 0xff1a1a1a : 0xfff1f5f9,
                darkTheme ? 0xffe5e7eb : 0xff334155, darkTheme ? 0xff262626 : 0xffe2e8f0, compact, false);
        share.setOnClickListener(view -> shareAdvert(advert));
        actions.add(share);
        if (!actions.isEmpty()) {
            LinearLayout actionRows = new LinearLayout(this);
            actionRows.setOrientation(LinearLayout.VERTICAL);
            card.addView(actionRows, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addFlowButtons(actionRows, actions);
        }
        if (showDivider) {
            View divider = new View(this);
            divider.setBackgroundColor(borderSoft);
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
            list.addView(divider, dividerParams);
        }
    }

    /**
     * Downloads a card image off the UI thread and, on success, resizes the frame to the scaled
     * bitmap height. The host is checked on the requested URL and again on the final URL after
     * redirects. Any rejection or failure leaves the placeholder frame empty.
     */
    private void loadImage(ImageView image, FrameLayout frame, String url, boolean expired, boolean compact) {
        Uri uri = Uri.parse(url);
        // Images are only fetched over HTTPS from the school's own host.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || !"learning-hub.example".equalsIgnoreCase(uri.getHost())) {
            return;
        }
        worker.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Connecting is limited to 10 seconds and reading to 15 seconds.
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(15_000);
                connection.setRequestProperty("User-Agent", StudentApi.nativeUserAgent());
                connection.setInstanceFollowRedirects(true);
                // Any status other than 200 leaves the frame as an empty placeholder.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return;
                }
                // getURL returns the address after redirects are followed. It must still be https
                // on the fixed host or its www form before the body is read.
                URL redirectedUrl = connection.getURL();
                String redirectedHost = redirectedUrl.getHost();
                if (!"https".equalsIgnoreCase(redirectedUrl.getProtocol())
                        || (!"learning-hub.example".equalsIgnoreCase(redirectedHost)
                        && !"www.learning-hub.example".equalsIgnoreCase(redirectedHost))) {
                    return;
                }
                final Bitmap decodedBitmap;
                try (InputStream input = connection.getInputStream()) {
                    decodedBitmap = BitmapFactory.decodeStream(input);
                }
                if (decodedBitmap == null) {
                    return;
                }
                // The bitmap is scaled to fit inside the list width and a 320 or 500dp height cap,
                // and only the height is used. For example, at 1080px wide and density 3, a
                // compact screen gets 1008 by 960px, so a 2000×1000 bitmap scales by 0.504 to
                // 504px.
                int requestedWidth = getResources().getDisplayMetrics().widthPixels - dp(24);
                int requestedHeight = dp(compact ? 320 : 500);
                float scale = Math.min((float) requestedWidth / decodedBitmap.getWidth(),
                        (float) requestedHeight / decodedBitmap.getHeight());
                // Height is kept at one pixel or more, so extreme aspect ratios cannot collapse
                // the frame to zero.
                int finalHeight = Math.max(1, Math.round(decodedBitmap.getHeight() * scale));
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    image.setImageBitmap(decodedBitmap);
                    image.setLayoutParams(new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, finalHeight, Gravity.CENTER));
                    LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, finalHeight);
                    frameParams.bottomMargin = dp(12);
                    frame.setLayoutParams(frameParams);
                    // Overdue images are partly desaturated to 65% colour.
                    if (expired) {
                        ColorMatrix grayscale = new ColorMatrix();
                        grayscale.setSaturation(0.65f);
                        image.setColorFilter(new ColorMatrixColorFilter(grayscale));
                    }
                });
            } catch (IOException error) {
                // Read or connection errors are logged and the image stays blank.
                Log.w("AdvertsActivity", "Unable to load advert image.", error);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Shares the title and the advert's own URL on separate lines, through a chooser. A general
     * adverts page is used when the advert has no "url".
     */
    private void shareAdvert(JSONObject advert) {
        String title = advert.optString("title", "Advert");
        String shareUrl = advert.optString("url", "https://learning-hub.example/adverts.php");
        Intent sharing = new Intent(Intent.ACTION_SEND);
        sharing.setType("text/plain");
        sharing.putExtra(Intent.EXTRA_SUBJECT, title);
        sharing.putExtra(Intent.EXTRA_TEXT, title + "\n" + shareUrl);
        startActivity(Intent.createChooser(sharing, "Share advert"));
    }

    private void openExternal(String url) {
        Uri uri = Uri.parse(url);
        // Links other than http or https produce a toast instead of an intent.
        if (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())) {
            Toast.makeText(this, "This advert link is invalid.", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
            // Devices with no app for the link get a toast instead of a crash.
            Toast.makeText(this, "No app can open this link.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates a plain TextView with a colour, a size in sp and optional bold weight. The card
     * builders share it.
     */
    private TextView label(String value, int color, float sp, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(sp);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    /**
     * Builds a pill button with an icon glyph and a label, both in the content colour. Disabled
     * buttons are not clickable or focusable, and they keep full opacity, so only the colours the
     * caller passes make them look inactive.
     */
    private LinearLayout actionButton(String icon, String title, int background, int content, int border, boolean compact, boolean disabled) {
        LinearLayout button = new LinearLayout(this);
        button.setOrientation(LinearLayout.HORIZONTAL);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(compact ? 12 : 14), dp(compact ? 7 : 8), dp(compact ? 12 : 14), dp(compact ? 7 : 8));
        button.setBackground(roundRect(background, border, dp(20)));
        TextView iconView = label(icon, content, compact ? 10f : 11f, false);
        setIconTypeface(iconView);
        button.addView(iconView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView labelView = label(title, content, compact ? 10f : 11f, true);
        labelView.setLetterSpacing(0.02f);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.leftMargin = dp(6);
        button.addView(labelView, labelParams);
        button.setClickable(!disabled);
        button.setFocusable(!disabled);
        button.setAlpha(1f);
        return button;
    }

    /**
     * Loads the icon font from assets on each call. If loading fails, the view keeps its default
     * typeface and the failure is logged.
     */
    private void setIconTypeface(TextView view) {
        try {
            view.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/fa-solid-900.ttf"));
        } catch (RuntimeException error) {
            Log.w("AdvertsActivity", "Unable to load advert icons.", error);
        }
    }

    /**
     * Dark-theme white tinting is on by default for header icons.
     */
    private ImageView assetImage(String path, String contentDescription) {
        return assetImage(path, contentDescription, true);
    }

    /**
     * If the asset is missing or cannot be decoded, an empty ImageView is returned and the error
     * is logged. The tint applies only in dark theme and only when darkThemeTint is set, which the
     * offline illustration turns off.
     */
    private ImageView assetImage(String path, String contentDescription, boolean darkThemeTint) {
        ImageView image = new ImageView(this);
        image.setContentDescription(contentDescription);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try (InputStream input = getAssets().open(path)) {
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
                if (darkTheme && darkThemeTint) {
                    image.setColorFilter(Color.WHITE);
                }
            }
        } catch (IOException error) {
            Log.w("AdvertsActivity", "Unable to load " + path + ".", error);
        }
        return image;
    }

    /**
     * Walks the cause chain. A link counts as a network failure when its class name ends in a
     * listed socket-level exception name, or its message contains a listed connectivity phrase. An
     * IOException wrapping an UnknownHostException matches at the second link. A server's
     * unsuccessful-response message matches only if it contains one of those phrases.
     */
    private boolean isNetworkFailure(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            String name = current.getClass().getName();
            if (name.endsWith("UnknownHostException")
                    || name.endsWith("ConnectException")
                    || name.endsWith("SocketTimeoutException")
                    || name.endsWith("NoRouteToHostException")
                    || name.endsWith("SocketException")) {
                return true;
            }
            String detail = current.getMessage();
            if (detail != null) {
                String normalized = detail.toLowerCase(Locale.ROOT);
                if (normalized.contains("unable to resolve")
                        || normalized.contains("failed to connect")
                        || normalized.contains("network is unreachable")
                        || normalized.contains("connection timed out")
                        || normalized.contains("connection reset")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Packs buttons into rows greedily, left to right. Each button is measured at its natural
     * width and a new row starts when adding it plus the 8dp gap would pass the screen width minus
     * 24dp. With a 1000px limit, a 24px gap and buttons of 400, 400 and 300px, the third button
     * starts a second row.
     */
    private void addFlowButtons(LinearLayout container, List<LinearLayout> buttons) {
        int maxWidth = getResources().getDisplayMetrics().widthPixels - dp(24);
        LinearLayout row = null;
        int rowWidth = 0;
        for (LinearLayout button : buttons) {
            button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int buttonWidth = button.getMeasuredWidth();
            int gap = dp(8);
            if (row == null || rowWidth + gap + buttonWidth > maxWidth) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only rows after the first get the 8dp top margin.
                if (container.getChildCount() > 0) {
                    rowParams.topMargin = dp(8);
                }
                container.addView(row, rowParams);
                rowWidth = 0;
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (rowWidth > 0) {
                params.leftMargin = gap;
                rowWidth += gap;
            }
            row.addView(button, params);
            rowWidth += buttonWidth;
        }
    }

    /**
     * Returns fill, text and stroke colours for a deadline state. Overdue and today share the
     * solid red style, closing uses amber, and soon uses blue with a primary stroke. Any other
     * state falls back to pale blue.
     */
    private int[] deadlineBadgeColors(String status) {
        if ("overdue".equals(status)) {
            return new int[]{
                    darkTheme ? 0xfff87171 : 0xffdc2626,
                    0xffffffff,
                    darkTheme ? 0xfff87171 : 0xffdc2626
            };
        }
        if ("today".equals(status)) {
            return new int[]{
                    darkTheme ? 0xfff87171 : 0xffdc2626,
                    0xffffffff,
                    darkTheme ? 0xfff87171 : 0xffdc2626
            };
        }
        if ("closing".equals(status)) {
            return darkTheme
                    ? new int[]{0xff2e2306, 0xfffcd34d, 0xff92400e}
                    : new int[]{0xfffef3c7, 0xff92400e, 0xfffcd34d};
        }
        if ("soon".equals(status)) {
            return darkTheme
                    ? new int[]{0xff1e3a8a, 0xff93c5fd, primary}
                    : new int[]{0xffbfdbfe, 0xff1e40af, primary};
        }
        return darkTheme
                ? new int[]{0xff10223f, 0xff93c5fd, 0xff1e3a8a}
                : new int[]{0xffeff6ff, 0xff1e40af, 0xffbfdbfe};
    }

    /**
     * Reformats a leading yyyy-MM-dd prefix as day, short month and year, with any time part after
     * the first ten characters dropped. Shorter strings and prefixes that fail to parse are
     * returned unchanged.
     */
    private String friendlyDate(String value) {
        if (value.length() < 10) {
            return value;
        }
        try {
            SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat output = new SimpleDateFormat("d MMM yyyy", Locale.US);
            return output.format(input.parse(value.substring(0, 10)));
        } catch (ParseException error) {
            Log.w("AdvertsActivity", "Unable to format advert deadline.", error);
            return value;
        }
    }

    /**
     * The count feeds the "View more" check on descriptions.
     */
    private int countNewlines(String value) {
        int count = 0;
        for (int index = 0; index < value.length(); index++) {
            if (value.charAt(index) == '\n') {
                count++;
            }
        }
        return count;
    }

    /**
     * Greyed fill and stroke for disabled buttons on overdue adverts.
     */
    private int expiredBackground() {
        return darkTheme ? 0xff1a1a1a : 0xfff3f4f6;
    }

    /**
     * Greyed text and icon colour for disabled buttons on overdue adverts.
     */
    private int expiredForeground() {
        return darkTheme ? 0xff6b6b6b : 0xff9ca3af;
    }

    /**
     * Creates a filled rounded shape with no stroke, used for the status stamp, image frame and
     * left status bar.
     */
    private GradientDrawable roundedColor(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Creates a filled rounded shape with a 1dp stroke, used for chips, the search field, badges
     * and buttons.
     */
    private GradientDrawable roundRect(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Draws the 1dp line in the border colour below the header.
     */
    private void addDivider(LinearLayout parent) {
        View divider = new View(this);
        divider.setBackgroundColor(border);
        parent.addView(divider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. At density 2.75, 12dp gives 33px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        // Pending downloads are interrupted here. Callbacks already queued still run, but their
        // isFinishing/isDestroyed checks stop them from touching views.
        worker.shutdownNow();
        super.onDestroy();
    }
}

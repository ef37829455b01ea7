/*
 * The launcher's native shell. Every screen is a page built in code under a header with its
 * title, and showScreen replaces the content view with the requested page. AuthRoutingApplication
 * watches this window and reads or drives its private fields and methods by reflection
 * (currentScreen, showScreen, requestLoginFor, isLoggedIn, materialPath, activeAssignmentId,
 * searchOpen, selectedSubject, settingsPrimary), so their names and types stay as they are. The
 * session belongs to StudentApi: signing in posts the credentials to the portal, which sets the
 * session cookies, and isLoggedIn follows the stored session.
 */
package com.lorderix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds a single current Screen and rebuilds the whole content view on every showScreen call.
 * Per-screen state lives in fields set before that call: the material path, the assignment id, the
 * resource type and id, the search flag and the subject. Network loads run on one worker thread
 * and post back to the main looper. There each result is dropped if the activity is destroyed or a
 * different screen is showing. Sign-in takes the same path, then shows screenAfterLogin, or
 * finishes with RESULT_OK when the launching intent asked for a login result. The theme is read
 * once in onCreate; picking a theme saves it and recreates the activity.
 */
public final class MainActivity extends Activity {
    enum Screen {
        HOME, MATERIALS, LIBRARY_BOOKS, MATERIAL_LIST, BOOK_DETAIL, FAVORITES, ASSIGNMENTS,
        ASSIGNMENT_DETAIL, RESULTS, HISTORY, FREE_VIDEOS, FEES, LEARNING_FEES, SETTINGS, PROFILE,
        CHATS, NOTIFICATIONS, LOGIN, SIGNUP, ABOUT, TERMS, PRIVACY, FAQ, CONTACT, REFERRAL,
        DOWNLOADS, JOIN, OUR_TEAM, LIVE, SUBSCRIPTION
    }

    /**
     * The first entry, "All", is the default selectedSubject, and selecting it shows no subject
     * heading on home.
     */
    private static final String[] SUBJECTS = {"All", "Mathematics", "Biology", "Chemistry", "Physics"};

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs every list, detail and sign-in request, one after another; onDestroy stops
     * it with shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private StudentApi api;
    private Screen currentScreen = Screen.HOME;
    /** Shown after a successful sign-in; HOME when nothing asked for the sign-in. */
    private Screen screenAfterLogin = Screen.HOME;
    /**
     * Recomputed from whether StudentApi holds stored cookies, in onCreate and after each sign-in
     * attempt, rather than being set directly.
     */
    private boolean isLoggedIn;
    /**
     * When the launching intent sets return_login_result, back leaves the activity from any
     * screen, and a successful sign-in finishes with RESULT_OK instead of showing a screen.
     */
    private boolean returnLoginResult;
    private String materialPath;
    private int activeAssignmentId;
    private String resourceType;
    private int resourceId;
    private boolean searchOpen;
    private String selectedSubject = "All";
    private boolean darkTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing preference defaults to "system".
        String theme = getSharedPreferences("lymon_app_theme", Context.MODE_PRIVATE)
                .getString("theme", "system");
        // "dark" forces the dark theme and "light" forces light. "system" or any other value
        // follows the device's night flag, so theme "system" on a device in night mode gives
        // darkTheme true.
        darkTheme = "dark".equalsIgnoreCase(theme)
                || (!"light".equalsIgnoreCase(theme)
                && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES);
        api = new StudentApi(this);
        // Any non-empty cookie string counts as signed in; no request checks the session here.
        isLoggedIn = !api.cookiesForTrustedPages().isEmpty();
        returnLoginResult = getIntent().getBooleanExtra("return_login_result", false);
        // open_native_login starts on the sign-in page with screenAfterLogin still HOME, so a
        // plain sign-in then lands on HOME.
        showScreen(getIntent().getBooleanExtra("open_native_login", false) ? Screen.LOGIN : Screen.HOME);
    }

    @Override
    protected void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back from any non-home screen goes straight to HOME rather than to the previous screen,
        // since no history is kept.
        if (currentScreen != Screen.HOME && !returnLoginResult) {
            showScreen(Screen.HOME);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only stores the pair. BOOK_DETAIL reads it when built, so this must run before
     * showScreen(Screen.BOOK_DETAIL).
     */
    public void setNativeResourceDetail(String type, int id) {
        resourceType = type;
        resourceId = id;
    }

    /**
     * Remembers the target only when signed out; signIn consumes it and resets it to HOME.
     */
    private void requestLoginFor(Screen screen) {
        if (isLoggedIn) {
            showScreen(screen);
            return;
        }
        screenAfterLogin = screen;
        showScreen(Screen.LOGIN);
    }

    private void showScreen(Screen screen) {
        // Set before the builders run, so any load they start captures this screen as the one its
        // result belongs to.
        currentScreen = screen;
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(8), dp(16), dp(16));
        switch (screen) {
            case HOME: buildHome(body); break;
            case MATERIALS:
                addRow(body, "Past Papers", () -> openMaterialList("materials/papers"));
                addRow(body, "Past Papers ZIP", () -> openMaterialList("materials/zip-papers"));
                addRow(body, "Syllabus", () -> openMaterialList("materials/syllabus"));
                addRow(body, "Library Books", () -> showScreen(Screen.LIBRARY_BOOKS));
                break;
            case LIBRARY_BOOKS: loadList(body, "materials/books", "book"); break;
            case MATERIAL_LIST:
                addText(body, materialPath == null ? "No materials chosen." : materialPath, 12, false);
                if (materialPath != null) {
                    // The type follows the path: "materials/zip-papers" contains "zip" and gives
                    // "zip", and other paths give "paper". Both kinds open BOOK_DETAIL through
                    // openItem.
                    loadList(body, materialPath, materialPath.contains("zip") ? "zip" : "paper");
                }
                break;
            case BOOK_DETAIL:
                addText(body, resourceType + " #" + resourceId, 12, false);
                // Built from the fields set by setNativeResourceDetail; type "book" with id 7
                // requests materials/detail?type=book&id=7.
                loadDetail(body, "materials/detail?type=" + resourceType + "&id=" + resourceId);
                break;
            case ASSIGNMENTS: loadList(body, "assignments", "assignment"); break;
            case ASSIGNMENT_DETAIL:
                addText(body, "Assignment #" + activeAssignmentId, 12, false);
                loadDetail(body, "assignments/detail?id=" + activeAssignmentId);
                break;
            case FREE_VIDEOS: loadList(body, "videos/free", "video"); break;
            case SETTINGS: buildSettings(body); break;
            case PROFILE: buildProfile(body); break;
            case REFERRAL: addRow(body, "Referral & Earn", null); break;
            case CHATS:
                addRow(body, "Ask an administrator",
                        () -> startActivity(AdminChatActivity.createIntent(this, 0, null, null)));
                break;
            case JOIN: addText(body, "Learn, share and discuss together", 18, true); break;
            case CONTACT:
                addText(body, "Questions about your account, fees or lessons? Write to us.", 14, false);
                addRow(body, "Send a message",
                        () -> startActivity(ContactJoinActivity.contactIntent(this)));
                break;
            case LOGIN: buildLogin(body); break;
            case SIGNUP:
                addText(body, "Create Account", 20, true);
                addText(body, "Education Level", 13, false);
                addRow(body, "Continue", () -> startActivity(AuthActivity.createIntent(this, "signup")));
                break;
            default:
                // Screens with no builder of their own, such as FAQ or OUR_TEAM, show only their
                // derived title.
                addText(body, titleFor(screen), 16, false);
                break;
        }
        ScrollView scroll = new ScrollView(this);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(surfaceColor());
        page.addView(header(screen), new LinearLayout.LayoutParams(-1, dp(54)));
        // A zero height with weight 1 lets the scroll view fill whatever space the 54dp header
        // leaves.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(page);
    }

    private View header(Screen screen) {
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), 0, dp(12), 0);
        if (screen != Screen.HOME) {
            ImageView back = assetIcon("images/back.png", "Back");
            // The back icon runs the same logic as the system back button, including the
            // return_login_result case.
            back.setOnClickListener(view -> onBackPressed());
            header.addView(back, new LinearLayout.LayoutParams(dp(42), dp(46)));
        } else {
            ImageView logo = assetIcon("images/logo.webp", "Student Portal");
            header.addView(logo, new LinearLayout.LayoutParams(dp(42), dp(46)));
        }
        // CONTACT is the only screen whose header title differs from titleFor.
        TextView title = label(screen == Screen.CONTACT ? "Help and Support" : titleFor(screen), 17, true);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
        if (screen == Screen.HOME) {
            ImageView search = assetIcon("images/search.png", searchOpen ? "Close search" : "Search");
            search.setOnClickListener(view -> {
                // Toggling rebuilds home, so the search field appears or disappears and the icon's
                // description switches.
                searchOpen = !searchOpen;
                showScreen(Screen.HOME);
            });
            header.addView(search, new LinearLayout.LayoutParams(dp(42), dp(46)));
        } else if (screen == Screen.CONTACT) {
            header.addView(label("English", 13, false));
        }
        return header;
    }

    private void buildHome(LinearLayout body) {
        if (searchOpen) {
            EditText search = field("Search lessons and materials", InputType.TYPE_CLASS_TEXT);
            body.addView(search, new LinearLayout.LayoutParams(-1, -2));
        }
        LinearLayout chips = new LinearLayout(this);
        for (String subject : SUBJECTS) {
            TextView chip = label(subject, 13, subject.equals(selectedSubject));
            chip.setPadding(dp(14), dp(8), dp(14), dp(8));
            // Only the selected chip gets a filled background. The others are transparent and keep
            // the primary-colour border from rounded.
            chip.setBackground(rounded(subject.equals(selectedSubject) ? settingsPrimary() : Color.TRANSPARENT));
            if (subject.equals(selectedSubject)) {
                chip.setTextColor(Color.WHITE);
            }
            chip.setOnClickListener(view -> {
                // A selection changes the chip highlight and the heading; the rows listed below
                // stay the same for every subject.
                selectedSubject = subject;
                showScreen(Screen.HOME);
            });
            chips.addView(chip);
        }
        HorizontalScrollView chipScroll = new HorizontalScrollView(this);
        chipScroll.addView(chips);
        body.addView(chipScroll);
        if (!"All".equals(selectedSubject)) {
            addText(body, selectedSubject + " lessons", 16, true);
        }
        // Rows follow the enum's order and leave out HOME itself, the screens that need a chosen
        // item, and the sign-in and sign-up screens.
        for (Screen screen : Screen.values()) {
            if (screen != Screen.HOME && screen != Screen.MATERIAL_LIST && screen != Screen.BOOK_DETAIL
                    && screen != Screen.ASSIGNMENT_DETAIL && screen != Screen.LOGIN && screen != Screen.SIGNUP) {
                addRow(body, titleFor(screen), () -> showScreen(screen));
            }
        }
        addRow(body, "University Programmes", () -> startActivity(ProgrammesActivity.createIntent(this)));
        addRow(body, "Adverts", () -> startActivity(AdvertsActivity.createIntent(this)));
        // When signed out, this goes through the login page and lands on PROFILE after sign-in;
        // when signed in, it opens PROFILE directly.
        addRow(body, isLoggedIn ? "Signed in" : "Sign in", () -> requestLoginFor(Screen.PROFILE));
    }

    private void buildSettings(LinearLayout body) {
        FrameLayout avatar = new FrameLayout(this);
        TextView initial = label("S", 30, true);
        initial.setGravity(Gravity.CENTER);
        initial.setTextColor(Color.WHITE);
        initial.setBackground(circle(settingsPrimary()));
        avatar.addView(initial, new FrameLayout.LayoutParams(dp(88), dp(88)));
        avatar.addView(label("TAP TO CHANGE", 9, true),
                new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        avatar.setOnClickListener(view -> Toast.makeText(this,
                "Change your profile picture on the portal.", Toast.LENGTH_SHORT).show());
        body.addView(avatar, new LinearLayout.LayoutParams(dp(92), dp(92)));
        addRow(body, "Subscription", () -> showScreen(Screen.SUBSCRIPTION));
        addText(body, "Biometric login uses your device's fingerprint or face unlock to sign you in.", 13, false);
        addText(body, "These are the devices currently signed in to your account.", 13, false);
        addText(body, "Choose the language you'd like your video lessons to play in.", 13, false);
        addText(body, "Choose how the app looks. System follows your device setting.", 13, false);
        // Same preference file and key that onCreate reads, so the checked option matches the
        // theme now in use.
        SharedPreferences preferences = getSharedPreferences("lymon_app_theme", Context.MODE_PRIVATE);
        String selected = preferences.getString("theme", "system");
        RadioGroup themes = new RadioGroup(this);
        for (String theme : new String[] {"light", "dark", "system"}) {
            RadioButton option = new RadioButton(this);
            // Capitalises the first letter, so "light" becomes "Light".
            option.setText(theme.substring(0, 1).toUpperCase(Locale.ROOT) + theme.substring(1));
            option.setTextColor(textColor());
            themes.addView(option);
            option.setChecked(theme.equals(selected));
            option.setOnClickListener(view -> {
                preferences.edit().putString("theme", theme).apply();
                // recreate reruns onCreate, which rereads the theme but starts again at HOME, or
                // at LOGIN if the intent asks for it.
                recreate();
            });
        }
        body.addView(themes);
    }

    private void buildProfile(LinearLayout body) {
        addText(body, isLoggedIn ? "You are signed in." : "You are not signed in.", 14, false);
        addRow(body, "Referral & Earn", null);
        addRow(body, "Settings", () -> showScreen(Screen.SETTINGS));
        if (!isLoggedIn) {
            addRow(body, "Sign in", () -> requestLoginFor(Screen.PROFILE));
        }
    }

    private void buildLogin(LinearLayout body) {
        addText(body, "Sign in to your student account", 18, true);
        EditText username = field("Username or email", InputType.TYPE_CLASS_TEXT);
        EditText password = field("Password",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        body.addView(username, new LinearLayout.LayoutParams(-1, -2));
        body.addView(password, new LinearLayout.LayoutParams(-1, -2));
        TextView status = addText(body, "", 13, false);
        Button signIn = new Button(this);
        signIn.setText("Sign In");
        // The username is trimmed; the password is passed as typed.
        signIn.setOnClickListener(view -> signIn(username.getText().toString().trim(),
                password.getText().toString(), status, signIn));
        body.addView(signIn, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout register = new LinearLayout(this);
        register.addView(label("No account yet? ", 13, false));
        register.addView(label("Register here", 13, true));
        // Opens the in-shell SIGNUP screen, whose Continue row then opens the AuthActivity form.
        register.setOnClickListener(view -> showScreen(Screen.SIGNUP));
        body.addView(register);
        addRow(body, "Forgot password?", () -> startActivity(AuthActivity.createIntent(this, "forgot")));
    }

    private void signIn(String username, String password, TextView status, Button button) {
        // The username was trimmed by the caller, so spaces alone count as empty.
        if (username.isEmpty() || password.isEmpty()) {
            status.setText("Enter your username and password.");
            return;
        }
        button.setEnabled(false);
        status.setText("Signing in...");
        worker.execute(() -> {
            String failure = null;
            try {
                JSONObject body = new JSONObject();
                body.put("username", username);
                body.put("password", password);
                JSONObject response = api.post("auth/login", body);
                // A response without success true fails, showing its error text or a fixed
                // message.
                if (!response.optBoolean("success", false)) {
                    failure = response.optString("error", "Unable to sign in.");
                }
            } catch (Exception error) {
                // Network or parsing failures show their own message when they have one.
                failure = error.getMessage() == null ? "Unable to sign in." : error.getMessage();
            }
            String finalFailure = failure;
            mainHandler.post(() -> {
                // The worker can finish after the activity has closed; its buttons and status view
                // are then no longer shown.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // The session is judged by the stored cookies, not only by the success flag. A
                // success answer that leaves no cookies still fails with "The portal did not start
                // a session."
                isLoggedIn = !api.cookiesForTrustedPages().isEmpty();
                if (finalFailure != null || !isLoggedIn) {
                    button.setEnabled(true);
                    status.setText(finalFailure != null ? finalFailure : "The portal did not start a session.");
                    return;
                }
                if (returnLoginResult) {
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
                // Read and reset before showing, so a later sign-in that nothing asked for lands
                // on HOME.
                Screen next = screenAfterLogin;
                screenAfterLogin = Screen.HOME;
                showScreen(next);
            });
        });
    }

    private void openMaterialList(String path) {
        materialPath = path;
        showScreen(Screen.MATERIAL_LIST);
    }

    /** Loads {items: [{id, title}]} from the path; a tap opens the item's own screen. */
    private void loadList(LinearLayout body, String path, String type) {
        TextView status = addText(body, "Loading...", 13, false);
        // Captured so that a result arriving after the user moved to another screen is dropped,
        // and no rows are added to a page that is no longer shown.
        Screen expected = currentScreen;
        worker.execute(() -> {
            JSONArray items = null;
            String failure = null;
            try {
                // A response without an items array leaves items null. That shows "Nothing here
                // yet." the same way as an empty array.
                items = api.get(path).optJSONArray("items");
            } catch (Exception error) {
                failure = error.getMessage();
            }
            JSONArray finalItems = items;
            String finalFailure = failure;
            mainHandler.post(() -> {
                if (isDestroyed() || currentScreen != expected) {
                    return;
                }
                if (finalFailure != null || finalItems == null || finalItems.length() == 0) {
                    status.setText(finalFailure != null ? finalFailure : "Nothing here yet.");
                    return;
                }
                status.setText("");
                for (int index = 0; index < finalItems.length(); index++) {
                    JSONObject item = finalItems.optJSONObject(index);
                    if (item != null) {
                        // A missing id reads as 0, and a missing title falls back to "Item " plus
                        // the id, such as "Item 0".
                        int id = item.optInt("id");
                        addRow(body, item.optString("title", "Item " + id), () -> openItem(type, id));
                    }
                }
            });
        });
    }

    private void openItem(String type, int id) {
        // Videos open in their own activity with the session cookies, and assignments use
        // ASSIGNMENT_DETAIL. Every other type, such as book, paper or zip, goes to BOOK_DETAIL.
        if ("video".equals(type)) {
            Intent intent = new Intent(this, VideoDetailActivity.class);
            intent.putExtra("video_id", id);
            intent.putExtra("video_cookies", api.cookiesForTrustedPages());
            startActivity(intent);
        } else if ("assignment".equals(type)) {
            activeAssignmentId = id;
            showScreen(Screen.ASSIGNMENT_DETAIL);
        } else {
            setNativeResourceDetail(type, id);
            showScreen(Screen.BOOK_DETAIL);
        }
    }

    /** Loads {item: {title, description}} from the path into the page. */
    private void loadDetail(LinearLayout body, String path) {
        TextView title = addText(body, "Loading...", 18, true);
        TextView description = addText(body, "", 14, false);
        Screen expected = currentScreen;
        worker.execute(() -> {
            JSONObject item = null;
            String failure = null;
            try {
                item = api.get(path).optJSONObject("item");
            } catch (Exception error) {
                failure = error.getMessage();
            }
            JSONObject finalItem = item;
            String finalFailure = failure;
            mainHandler.post(() -> {
                if (isDestroyed() || currentScreen != expected) {
                    return;
                }
                // Only a missing item counts as a failure; an item without title or description
                // shows empty text, since optString returns "".
                if (finalItem == null) {
                    title.setText(finalFailure != null ? finalFailure : "This item could not be found.");
                    return;
                }
                title.setText(finalItem.optString("title"));
                description.setText(finalItem.optString("description"));
            });
        });
    }

    private String titleFor(Screen screen) {
        // OUR_TEAM lowercases to "our_team", splits into "our" and "team", and is rebuilt as "Our
        // Team"; LEARNING_FEES gives "Learning Fees".
        String[] words = screen.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder title = new StringBuilder();
        for (String word : words) {
            title.append(title.length() > 0 ? " " : "")
                    .append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return title.toString();
    }

    private Integer settingsPrimary() {
        return darkTheme ? Color.rgb(77, 148, 255) : Color.rgb(26, 115, 232);
    }

    private int surfaceColor() {
        return darkTheme ? Color.BLACK : Color.WHITE;
    }

    private int textColor() {
        return darkTheme ? Color.rgb(245, 245, 245) : Color.rgb(31, 41, 55);
    }

    private void addRow(LinearLayout body, String text, Runnable action) {
        TextView row = label(text, 15, false);
        row.setPadding(dp(4), dp(14), dp(4), dp(14));
        // A null action leaves the row without a click listener, as for Referral & Earn.
        if (action != null) {
            row.setOnClickListener(view -> action.run());
        }
        body.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    private TextView addText(LinearLayout body, String text, int size, boolean bold) {
        TextView view = label(text, size, bold);
        view.setPadding(0, dp(6), 0, dp(6));
        body.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    private TextView label(String text, int size, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(textColor());
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    private EditText field(String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setTextColor(textColor());
        return field;
    }

    private ImageView assetIcon(String path, String description) {
        ImageView icon = new ImageView(this);
        icon.setContentDescription(description);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setPadding(dp(8), dp(8), dp(8), dp(8));
        // try-with-resources closes the stream; a missing or unreadable asset leaves the icon
        // blank instead of failing the screen.
        try (InputStream stream = getAssets().open(path)) {
            icon.setImageBitmap(BitmapFactory.decodeStream(stream));
        } catch (Exception error) {
            icon.setImageDrawable(null);
        }
        return icon;
    }

    private GradientDrawable rounded(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(16));
        drawable.setStroke(dp(1), settingsPrimary());
        return drawable;
    }

    private GradientDrawable circle(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels, rounded to the nearest; 16 at density 2.0
        // gives 32.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

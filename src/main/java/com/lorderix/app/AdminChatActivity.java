/*
 * Runs a chat screen where a student picks an administrator and then talks with them about a video
 * lesson, which can be attached to the first message. onCreate reads the theme and the video
 * extras, shows the contact picker and starts loadAdmins on a worker thread. Tapping a contact
 * calls openChat, which swaps in the chat view and starts a poll loop that fetches messages and
 * typing status every 2.5 s while the screen is resumed. peerId is the shared state: 0 means the
 * picker is showing, and every asynchronous callback compares it with a captured value so it can
 * drop results for a conversation that is no longer open. Three atomic flags allow only one poll,
 * one send and one delete request at a time. Message ids link the bubble maps, the selection set,
 * the selection bar and the delete dialog.
 */
package com.lorderix.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds both screens in code rather than from layout XML, and rebuilds the whole view tree each
 * time it switches between the picker and the chat.
 */
public final class AdminChatActivity extends Activity {
    private static final String TAG = "AdminChat";
    /**
     * These extra keys are shared by createIntent, which writes them, and onCreate, which reads
     * them back.
     */
    private static final String EXTRA_VIDEO_ID = "ask_video_id";
    private static final String EXTRA_VIDEO_TITLE = "ask_video_title";
    private static final String EXTRA_VIDEO_THUMBNAIL = "ask_video_thumbnail";
    /**
     * Avatar palette indexed by the contact id modulo its eight entries, so a given id always gets
     * the same colour.
     */
    private static final String[] AVATAR_COLORS = {
            "#1a73e8", "#7c3aed", "#059669", "#d97706",
            "#dc2626", "#0891b2", "#db2777", "#4f46e5"
    };
    /**
     * The flags make the match case-insensitive and let '.' span newlines, so card markup split
     * over several lines still matches. The reluctant .*? stops at the first </a>, so two adjacent
     * cards give two matches. The same pattern both extracts the cards and strips them from the
     * visible HTML.
     */
    private static final Pattern OG_CARD_PATTERN = Pattern.compile(
            "(?is)<a\\s+class=[\"']og-card[\"'][^>]*>.*?</a>");

    /**
     * Package-level factory for callers. A videoId of 0 or less means no video is attached,
     * because onCreate clamps negatives to 0 and later code tests for videoId > 0.
     */
    static Intent createIntent(Context context, int videoId, String videoTitle, String thumbnailUrl) {
        Intent intent = new Intent(context, AdminChatActivity.class);
        intent.putExtra(EXTRA_VIDEO_ID, videoId);
        intent.putExtra(EXTRA_VIDEO_TITLE, videoTitle);
        intent.putExtra(EXTRA_VIDEO_THUMBNAIL, thumbnailUrl);
        return intent;
    }

    /**
     * Bound to the main looper. Every view update, the poll loop and the typing debounce run here,
     * and worker results are posted back through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Up to three background tasks run at once, so polls, sends or deletes, typing pings and
     * thumbnail downloads can overlap. onDestroy shuts the pool down.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(3);
    /**
     * Each flag is taken with compareAndSet on the UI thread and cleared in the result runnable
     * posted back to the handler. A second request of the same kind is ignored while the first is
     * pending.
     */
    private final AtomicBoolean pollInFlight = new AtomicBoolean();
    private final AtomicBoolean sendInFlight = new AtomicBoolean();
    private final AtomicBoolean deleteInFlight = new AtomicBoolean();
    private final List<JSONObject> contacts = new ArrayList<>();
    /**
     * Holds the ids the user has long-pressed. After each render it is pruned to the ids that are
     * still shown.
     */
    private final Set<Integer> selectedMessageIds = new HashSet<>();
    /**
     * The three maps are keyed by message id, filled together in messageRow and cleared together
     * in renderMessages. Because of this, any id in messageBubbles also has a base colour and an
     * ownership entry.
     */
    private final Map<Integer, LinearLayout> messageBubbles = new HashMap<>();
    private final Map<Integer, Integer> messageBubbleColors = new HashMap<>();
    private final Map<Integer, Boolean> messageOwnership = new HashMap<>();
    private StudentApi api;
    private boolean darkTheme;
    /**
     * Set only between onResume and onPause. pollTask and pollChat read it before they run or
     * reschedule.
     */
    private boolean activityResumed;
    /**
     * Replaced by each showContactPicker or showChat call. In picker mode its tag holds the
     * contact list container.
     */
    private LinearLayout root;
    private LinearLayout chatHeader;
    private TextView contactStatus;
    private TextView chatStatus;
    private LinearLayout messageList;
    private ScrollView messageScroll;
    private EditText composer;
    private TextView typingLabel;
    private ImageView sendButton;
    private TextView selectionCount;
    private String videoTitle = "Video lesson";
    private String videoThumbnail = "";

    /**
     * 0 while the picker is showing and the id of the open contact once a chat is open. Async
     * callbacks compare it with a captured copy to discard results from an earlier conversation.
     */
    private int peerId;
    private String peerName = "Administrator";
    /**
     * Sent URL-encoded as the type parameter by chatPath.
     */
    private String peerType = "admin";
    /**
     * The JSON text of the last message array that was rendered, used to skip redraws when nothing
     * changed. Setting it to "" forces the next poll to re-render, and while it is empty pollChat
     * knows no load has succeeded yet.
     */
    private String lastMessagesPayload = "";

    /**
     * Cleared after the first successful send. The video is therefore shared once, and later
     * rebuilds of the chat omit the banner.
     */
    private int videoId;

    /**
     * All theme colours are assigned in onCreate before any view is built. Every builder method
     * reads them.
     */
    private int pageColor;
    private int cardColor;
    private int textColor;
    private int mutedColor;
    private int borderColor;
    private int primary;

    /**
     * The guard makes a stale post harmless if it fires after onPause, after returning to the
     * picker, or while the activity is finishing.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (!activityResumed || peerId <= 0 || isFinishing() || isDestroyed()) {
                return;
            }
            pollChat();
        }
    };
    /**
     * Both tasks are debounced by the composer's TextWatcher, which reposts them on every text
     * change.
     */
    private final Runnable typingPingTask = () -> sendTypingAction("typing_ping");
    private final Runnable stopTypingTask = () -> sendTypingAction("typing_stop");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A stored value of "dark" or "light" forces that theme. Any other value, including the
        // default "system", follows the device night mode. For example, "system" with
        // UI_MODE_NIGHT_YES gives the dark palette.
        SharedPreferences prefs = getSharedPreferences("lymon_app_theme", MODE_PRIVATE);
        String themeMode = prefs.getString("theme", "system");
        int nightMode = getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        darkTheme = "dark".equalsIgnoreCase(themeMode)
                || (!"light".equalsIgnoreCase(themeMode)
                && nightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES);

        primary = darkTheme ? Color.rgb(77, 148, 255) : Color.rgb(26, 115, 232);
        textColor = darkTheme ? Color.rgb(245, 245, 245) : Color.rgb(31, 41, 55);
        mutedColor = darkTheme ? Color.rgb(163, 163, 163) : Color.rgb(107, 114, 128);
        borderColor = darkTheme ? Color.rgb(38, 38, 38) : Color.rgb(229, 231, 235);
        pageColor = darkTheme ? Color.rgb(10, 10, 10) : Color.WHITE;
        cardColor = darkTheme ? Color.rgb(17, 17, 17) : Color.WHITE;

        // A missing extra reads as 0 and a negative one is clamped to 0. Both mean no video is
        // attached.
        videoId = Math.max(0, getIntent().getIntExtra(EXTRA_VIDEO_ID, 0));
        videoTitle = getIntent().getStringExtra(EXTRA_VIDEO_TITLE);
        if (TextUtils.isEmpty(videoTitle)) {
            videoTitle = "Video lesson";
        }
        videoThumbnail = getIntent().getStringExtra(EXTRA_VIDEO_THUMBNAIL);
        if (videoThumbnail == null) {
            videoThumbnail = "";
        }

        // The picker is built before loadAdmins runs, so contactStatus already exists when a load
        // error needs somewhere to appear.
        api = new StudentApi(this);
        showContactPicker();
        loadAdmins();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed = true;
        // Restarts the loop at once when returning to an open chat. Removing callbacks first keeps
        // only one pollTask pending.
        if (peerId > 0) {
            handler.removeCallbacks(pollTask);
            handler.post(pollTask);
        }
    }

    @Override
    protected void onPause() {
        // Clearing the flag first means a poll that finishes later will not reschedule itself. The
        // pending typing ping is dropped, and the immediate typing_stop keeps the peer from seeing
        // a stale typing state while this screen is away.
        activityResumed = false;
        handler.removeCallbacks(pollTask);
        handler.removeCallbacks(typingPingTask);
        handler.removeCallbacks(stopTypingTask);
        if (peerId > 0) {
            sendTypingAction("typing_stop");
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops every pending runnable and interrupts the worker threads. The poll, send and
        // delete results that still get posted check isDestroyed before touching any views.
        handler.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Back unwinds one level at a time: first it clears an active selection, then it leaves the
     * chat for the picker, and only then does it finish the activity.
     */
    @Override
    public void onBackPressed() {
        if (!selectedMessageIds.isEmpty()) {
            clearMessageSelection();
        } else if (peerId > 0) {
            sendTypingAction("typing_stop");
            // Resetting peerId to 0 stops the poll loop through pollTask's guard. It also makes
            // any in-flight result fail the expectedPeer check.
            peerId = 0;
            peerName = "Administrator";
            peerType = "admin";
            lastMessagesPayload = "";
            showContactPicker();
            loadAdmins();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds a fresh picker tree and makes it the content view. contactStatus is recreated here,
     * so later errors from loadAdmins land in the visible view.
     */
    private void showContactPicker() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(pageColor);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(16), dp(10), dp(16), dp(10));
        header.setBackgroundColor(cardColor);
        // The picker's back button finishes the activity directly. It does not go through
        // onBackPressed.
        header.addView(backButton(this::finish), new LinearLayout.LayoutParams(dp(32), dp(32)));
        TextView heading = label("Ask About Video", 16, textColor, true);
        heading.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams headingLp = new LinearLayout.LayoutParams(
                0, dp(40), 1f);
        // The 40 dp right margin balances the back button on the left, so the weighted, centred
        // heading sits near the middle of the bar.
        headingLp.rightMargin = dp(40);
        header.addView(heading, headingLp);
        root.addView(header, new LinearLayout.LayoutParams(-1, dp(60)));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, dp(8), 0, dp(24));

        LinearLayout banner = videoBanner("Asking about", videoTitle, videoThumbnail);
        content.addView(banner, marginParams(-1, dp(64), dp(16), dp(8), dp(16), dp(4)));

        TextView sectionTitle = label("Choose Admin", 16, textColor, true);
        LinearLayout.LayoutParams section = marginParams(-1, -2, dp(20), dp(14), dp(20), dp(8));
        content.addView(sectionTitle, section);

        contactStatus = label("Loading administrators...", 14, mutedColor, false);
        contactStatus.setGravity(Gravity.CENTER);
        contactStatus.setPadding(dp(20), dp(32), dp(20), dp(32));
        content.addView(contactStatus, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout contactList = new LinearLayout(this);
        contactList.setOrientation(LinearLayout.VERTICAL);
        content.addView(contactList, new LinearLayout.LayoutParams(-1, -2));
        scroll.addView(content);
        // A height of 0 with weight 1 makes the scroll area fill whatever the header leaves.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        // The contact list is kept on the root so showAdmins can fill it later.
        root.setTag(contactList);
    }

    /**
     * Checks connectivity first, then fetches on a worker thread and posts the filtered list back
     * to the UI thread. On any failure the server's message is shown, or a generic text when the
     * message is null.
     */
    private void loadAdmins() {
        if (!isOnline()) {
            showContactError("Connect to the internet to choose an administrator.");
            return;
        }
        worker.execute(() -> {
            try {
                JSONObject response = api.getUncached("messages/contacts?type=admin&purpose=ask_video");
                JSONArray items = response.optJSONArray("contacts");
                List<JSONObject> loaded = new ArrayList<>();
                if (items != null) {
                    for (int index = 0; index < items.length(); index++) {
                        JSONObject item = items.optJSONObject(index);
                        // Entries that are not objects, or that lack a positive id, are dropped,
                        // because the id becomes peerId and the poll guard requires it to be above
                        // 0.
                        if (item != null && item.optInt("id") > 0) {
                            loaded.add(item);
                        }
                    }
                }
                runOnUiThread(() -> showAdmins(loaded));
            } catch (Exception error) {
                Log.e(TAG, "Unable to load administrators for a video question.", error);
                runOnUiThread(() -> showContactError(error.getMessage() == null
                        ? "Administrators could not be loaded. Please try again."
                        : error.getMessage()));
            }
        });
    }

    /**
     * Guarded because it runs asynchronously and the activity may already be closing. An empty
     * result shows the error text instead of rows.
     */
    private void showAdmins(List<JSONObject> loaded) {
        if (isFinishing() || isDestroyed() || root == null) {
            return;
        }
        contacts.clear();
        contacts.addAll(loaded);
        LinearLayout list = (LinearLayout) root.getTag();
        list.removeAllViews();
        if (contacts.isEmpty()) {
            showContactError("No admins available to ask right now.");
            return;
        }
        contactStatus.setVisibility(View.GONE);
        for (JSONObject contact : contacts) {
            int id = contact.optInt("id");
            // Uses full_name after trimming. When that is blank it falls back to name, and to
            // "Administrator" when that key is missing. For example, a full_name of "  " uses the
            // name field.
            String name = contact.optString("full_name", "").trim();
            if (name.isEmpty()) {
                name = contact.optString("name", "Administrator");
            }
            list.addView(contactRow(id, name, contact.optString("type", "admin")));
        }
    }

    /**
     * The avatar shows the name's initial on a colour chosen by id. The role line reads
     * "Administrator" for the type admin in any letter case, and the raw type string otherwise.
     */
    private View contactRow(int id, String name, String type) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(20), dp(10), dp(20), dp(10));
        row.setBackgroundColor(pageColor);

        TextView avatar = label(initial(name), 17, Color.WHITE, true);
        avatar.setGravity(Gravity.CENTER);
        // A corner radius equal to the 44 dp side length makes the background draw as a circle.
        avatar.setBackground(roundRect(avatarColor(id), dp(44), 0));
        row.addView(avatar, new LinearLayout.LayoutParams(dp(44), dp(44)));

        LinearLayout copy = new LinearLayout(this);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.setPadding(dp(14), 0, dp(8), 0);
        copy.addView(label(name, 14, textColor, true));
        TextView role = label(type.equalsIgnoreCase("admin") ? "Administrator" : type,
                12, mutedColor, false);
        LinearLayout.LayoutParams roleLp = new LinearLayout.LayoutParams(-1, -2);
        roleLp.topMargin = dp(3);
        copy.addView(role, roleLp);
        row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));

        TextView arrow = label("›", 26, mutedColor, false);
        arrow.setGravity(Gravity.CENTER);
        row.addView(arrow, new LinearLayout.LayoutParams(dp(24), dp(36)));
        row.setOnClickListener(view -> openChat(id, name, type));
        return row;
    }

    /**
     * Falls back to a toast when no picker status view exists.
     */
    private void showContactError(String message) {
        if (contactStatus != null) {
            contactStatus.setText(message);
            contactStatus.setVisibility(View.VISIBLE);
        } else {
            showMessage(message);
        }
    }

    /**
     * peerId and peerName must be set before showChat runs, because the header reads them.
     * Clearing lastMessagesPayload makes the first poll render even if its payload matches an
     * earlier chat.
     */
    private void openChat(int id, String name, String type) {
        peerId = id;
        peerName = name;
        peerType = TextUtils.isEmpty(type) ? "admin" : type;
        lastMessagesPayload = "";
        showChat();
        handler.removeCallbacks(pollTask);
        handler.post(pollTask);
    }

    /**
     * Rebuilds the whole chat tree, and is called again after every successful send. Because of
     * that, composer, sendButton, messageList and the other view fields refer to new instances
     * after each call.
     */
    private void showChat() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(pageColor);

        chatHeader = new LinearLayout(this);
        chatHeader.setGravity(Gravity.CENTER_VERTICAL);
        chatHeader.setPadding(dp(16), dp(12), dp(16), dp(12));
        chatHeader.setBackgroundColor(cardColor);
        chatHeader.addView(backButton(this::onBackPressed), new LinearLayout.LayoutParams(dp(32), dp(32)));

        TextView avatar = label(initial(peerName), 16, Color.WHITE, true);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(roundRect(avatarColor(peerId), dp(38), 0));
        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(dp(38), dp(38));
        avatarLp.leftMargin = dp(12);
        chatHeader.addView(avatar, avatarLp);

        LinearLayout peerCopy = new LinearLayout(this);
        peerCopy.setOrientation(LinearLayout.VERTICAL);
        peerCopy.setPadding(dp(10), 0, 0, 0);
        TextView title = label(peerName, 17, textColor, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        peerCopy.addView(title);
        typingLabel = label("", 11, primary, true);
        peerCopy.addView(typingLabel);
        chatHeader.addView(peerCopy, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(chatHeader, new LinearLayout.LayoutParams(-1, dp(66)));

        // Built here but only attached while a selection exists. updateMessageSelection swaps it
        // with chatHeader at index 0 of root.
        selectionBar = createSelectionBar();

        messageScroll = new ScrollView(this);
        messageScroll.setFillViewport(true);
        messageScroll.setVerticalScrollBarEnabled(false);
        messageList = new LinearLayout(this);
        messageList.setOrientation(LinearLayout.VERTICAL);
        messageList.setPadding(dp(16), dp(12), dp(16), dp(12));
        // Placed as the first child of messageList. The first successful render removes it when it
        // clears the list.
        chatStatus = label("Loading messages...", 12, mutedColor, false);
        chatStatus.setGravity(Gravity.CENTER);
        messageList.addView(chatStatus, new LinearLayout.LayoutParams(-1, -2));
        messageScroll.addView(messageList);
        root.addView(messageScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // Shown only while a video is still waiting to be shared, which is why it disappears after
        // the first send clears videoId.
        if (videoId > 0) {
            LinearLayout banner = videoBanner("Asking about", videoTitle, videoThumbnail);
            // videoBanner already applies this same background, so the fill and border here are
            // identical.
            banner.setBackground(roundRect(darkTheme ? Color.rgb(16, 34, 63) : Color.rgb(232, 240, 254),
                    dp(12), borderColor));
            root.addView(banner, marginParams(-1, dp(64), dp(16), dp(4), dp(16), dp(4)));
        }

        LinearLayout inputRow = new LinearLayout(this);
        inputRow.setGravity(Gravity.BOTTOM);
        inputRow.setPadding(dp(16), dp(10), dp(16), dp(12));
        inputRow.setBackgroundColor(pageColor);

        composer = new EditText(this);
        composer.setTextColor(textColor);
        composer.setHintTextColor(mutedColor);
        composer.setHint("Type a message...");
        composer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        composer.setGravity(Gravity.TOP | Gravity.START);
        composer.setMinHeight(dp(40));
        composer.setMaxHeight(dp(120));
        composer.setPadding(dp(10), dp(10), dp(10), dp(10));
        composer.setBackground(roundRect(cardColor, dp(6), borderColor));
        composer.setSingleLine(false);
        composer.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        inputRow.addView(composer, new LinearLayout.LayoutParams(0, -2, 1));

        sendButton = assetImageView("images/send.png", "Send message");
        sendButton.setPadding(dp(11), dp(11), dp(11), dp(11));
        sendButton.setColorFilter(Color.WHITE);
        sendButton.setBackground(roundRect(primary, dp(22), 0));
        LinearLayout.LayoutParams sendLp = new LinearLayout.LayoutParams(dp(42), dp(40));
        sendLp.leftMargin = dp(8);
        inputRow.addView(sendButton, sendLp);
        sendButton.setOnClickListener(view -> sendMessage());
        // Every edit resets both timers. With keystrokes 200 ms apart the ping never fires. It
        // fires 350 ms after typing pauses, and typing_stop follows 2.5 s after the last change.
        composer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                handler.removeCallbacks(stopTypingTask);
                handler.postDelayed(stopTypingTask, 2500);
                handler.removeCallbacks(typingPingTask);
                handler.postDelayed(typingPingTask, 350);
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        });
        root.addView(inputRow, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
    }

    /**
     * Runs as a single request at a time through pollInFlight. It captures the peer and paths on
     * the UI thread, makes two sequential GETs on a worker, then applies the result and
     * reschedules itself on the main thread. If the messages request throws, the typing request is
     * skipped and the whole round counts as a failure.
     */
    private void pollChat() {
        if (peerId <= 0 || !pollInFlight.compareAndSet(false, true)) {
            return;
        }
        int expectedPeer = peerId;
        String chatPath = chatPath("fetch_messages=1");
        String typingPath = chatPath("typing_check=1");
        worker.execute(() -> {
            JSONObject messageResponse = null;
            JSONObject typingResponse = null;
            Exception failure = null;
            try {
                messageResponse = api.getUncached(chatPath);
                typingResponse = api.getUncached(typingPath);
            } catch (Exception error) {
                failure = error;
            }
            JSONObject finalMessages = messageResponse;
            JSONObject finalTyping = typingResponse;
            Exception finalFailure = failure;
            handler.post(() -> {
                // The flag is cleared before the staleness check, so a new conversation can poll
                // even when this result is discarded. A stale result starts the open chat's poll,
                // because openChat's own poll was refused while this one ran.
                pollInFlight.set(false);
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (peerId != expectedPeer) {
                    handler.removeCallbacks(pollTask);
                    handler.post(pollTask);
                    return;
                }
                if (finalFailure != null) {
                    Log.w(TAG, "Unable to refresh the conversation.", finalFailure);
                    // The retry text appears only before any load has succeeded. After that,
                    // failures are only logged and the loop keeps trying.
                    if (chatStatus != null && TextUtils.isEmpty(lastMessagesPayload)) {
                        chatStatus.setText("Messages could not be loaded. Retrying...");
                    }
                } else {
                    renderMessages(finalMessages.optJSONArray("messages"));
                    if (chatStatus != null) {
                        chatStatus.setText("");
                    }
                    if (typingLabel != null && finalTyping != null) {
                        typingLabel.setText(finalTyping.optBoolean("typing", false) ? "typing..." : "");
                    }
                }
                // Removing any pending pollTask keeps one scheduled poll even when pollChat was
                // called directly, as after a send or delete.
                handler.removeCallbacks(pollTask);
                if (activityResumed) {
                    handler.postDelayed(pollTask, 2500);
                }
            });
        });
    }

    /**
     * Skips work when the array's JSON text is identical to the last render. Otherwise it records
     * whether the user was near the bottom, rebuilds every row with day separators, prunes the
     * selection and scrolls down only if the user had been at the bottom.
     */
    private void renderMessages(JSONArray messages) {
        if (messages == null) {
            return;
        }
        String payload = messages.toString();
        if (payload.equals(lastMessagesPayload)) {
            return;
        }
        // The user counts as at the bottom within 80 dp of the end. At density 1, with content
        // 2000 px tall and an 800 px viewport, a scrollY of 1150 gives 1950, which is at least
        // 1920, so the view follows new messages.
        boolean wasAtBottom = messageScroll.getChildCount() == 0
                || messageScroll.getScrollY() + messageScroll.getHeight()
                >= messageScroll.getChildAt(0).getHeight() - dp(80);
        lastMessagesPayload = payload;
        messageList.removeAllViews();
        messageBubbles.clear();
        messageBubbleColors.clear();
        messageOwnership.clear();
        // A separator is added only when the yyyy-MM-dd prefix changes. Messages whose timestamp
        // is shorter than 10 characters get none and leave previousDay unchanged.
        String previousDay = "";
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            if (message == null) {
                continue;
            }
            String day = dayKey(message.optString("created_at", ""));
            if (!day.isEmpty() && !day.equals(previousDay)) {
                TextView separator = label(dayLabel(day), 11, mutedColor, true);
                separator.setGravity(Gravity.CENTER);
                separator.setPadding(0, dp(8), 0, dp(8));
                messageList.addView(separator, new LinearLayout.LayoutParams(-1, -2));
                previousDay = day;
            }
            messageList.addView(messageRow(message));
        }
        // Drops selected ids whose messages are gone from this render, so the count and any delete
        // request cover only visible messages.
        selectedMessageIds.retainAll(messageBubbles.keySet());
        updateMessageSelection();
        if (messages.length() == 0) {
            TextView empty = label("Start the conversation", 13, mutedColor, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(20), dp(36), dp(20), dp(36));
            messageList.addView(empty, new LinearLayout.LayoutParams(-1, -2));
        }
        if (wasAtBottom) {
            // Posted so that fullScroll runs after the new rows have been laid out.
            messageScroll.post(() -> messageScroll.fullScroll(View.FOCUS_DOWN));
        }
    }

    /**
     * A message is the student's own when sender_type is "student" in any letter case. A deleted
     * message, with deleted_for_everyone equal to 1, shows italic placeholder text and skips its
     * HTML and cards.
     */
    private View messageRow(JSONObject message) {
        boolean mine = "student".equalsIgnoreCase(message.optString("sender_type", ""));
        boolean deleted = message.optInt("deleted_for_everyone", 0) == 1;
        LinearLayout row = new LinearLayout(this);
        row.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
        row.setPadding(0, dp(2), 0, dp(2));

        LinearLayout bubble = new LinearLayout(this);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setPadding(dp(8), dp(5), dp(8), dp(5));
        // Deleted messages take the peer's grey fill whoever sent them. Only live messages from
        // the student get the green fill.
        int bubbleColor = deleted
                ? (darkTheme ? Color.rgb(31, 44, 52) : Color.rgb(240, 242, 245))
                : (mine
                ? (darkTheme ? Color.rgb(7, 94, 84) : Color.rgb(217, 253, 211))
                : (darkTheme ? Color.rgb(31, 44, 52) : Color.rgb(240, 242, 245)));
        int messageId = message.optInt("id");
        // Messages without a positive id are not registered in the maps and get no click handlers,
        // so they cannot be selected or deleted.
        if (messageId > 0) {
            messageBubbles.put(messageId, bubble);
            messageBubbleColors.put(messageId, bubbleColor);
            messageOwnership.put(messageId, mine);
        }
        bubble.setBackground(roundRect(bubbleColor, dp(9), 0));

        String html = deleted ? "" : message.optString("body_html", "");
        List<JSONObject> sharedVideos = html.isEmpty()
                ? new ArrayList<>()
                : extractOpenGraphCards(html);
        String body = deleted ? "This message was deleted"
                : message.optString("message", "");
        TextView bodyView = label(body, 12, deleted ? mutedColor : textColor, false);
        // Caps the text at 78% of the screen width. For example, a 1080 px screen gives 842 px.
        bodyView.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.78f));
        if (deleted) {
            bodyView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        } else if (!html.isEmpty()) {
            // Card anchors are cut out of the text because they are drawn below it as separate
            // card views.
            String visibleHtml = OG_CARD_PATTERN.matcher(html).replaceAll("");
            bodyView.setText(Html.fromHtml(visibleHtml));
            bodyView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // Plain messages only have web URLs made clickable. HTML bodies keep their own links
            // through Html.fromHtml.
            bodyView.setAutoLinkMask(android.text.util.Linkify.WEB_URLS);
            bodyView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // A deleted message always passes this check, because its placeholder body is not empty.
        if (!TextUtils.isEmpty(body) || !html.isEmpty()) {
            bubble.addView(bodyView, new LinearLayout.LayoutParams(-2, -2));
        }
        for (JSONObject sharedVideo : sharedVideos) {
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(-2, -2);
            cardLp.topMargin = dp(6);
            cardLp.bottomMargin = dp(4);
            bubble.addView(messageOpenGraphCard(sharedVideo), cardLp);
        }

        LinearLayout meta = new LinearLayout(this);
        meta.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        TextView time = label(timeLabel(message.optString("created_at", "")), 10, mutedColor, false);
        meta.addView(time);
        if (mine && !deleted) {
            // The ticks are tinted with the primary colour once is_read is 1, and muted otherwise.
            TextView ticks = label("✓✓", 10,
                    message.optInt("is_read", 0) == 1 ? primary : mutedColor, true);
            ticks.setLetterSpacing(-0.2f);
            LinearLayout.LayoutParams tickLp = new LinearLayout.LayoutParams(-2, -2);
            tickLp.leftMargin = dp(4);
            meta.addView(ticks, tickLp);
        }
        LinearLayout.LayoutParams metaLp = new LinearLayout.LayoutParams(-1, -2);
        metaLp.topMargin = dp(3);
        bubble.addView(meta, metaLp);

        row.addView(bubble, new LinearLayout.LayoutParams(-2, -2));
        if (messageId > 0) {
            // A tap only toggles selection once selection mode is active. A long press is what
            // starts it.
            row.setOnClickListener(view -> {
                if (!selectedMessageIds.isEmpty()) {
                    toggleMessageSelection(messageId);
                }
            });
            row.setOnLongClickListener(view -> {
                // Rejects a row whose id is missing from the current render's map, so a long press
                // on a stale row cannot add an id that has no bubble.
                if (!messageBubbles.containsKey(messageId)) {
                    return false;
                }
                selectedMessageIds.add(messageId);
                updateMessageSelection();
                return true;
            });
            // The body text gets the same long-press handler so that pressing on the text itself
            // also selects the message.
            bodyView.setOnLongClickListener(view -> {
                if (!messageBubbles.containsKey(messageId)) {
                    return false;
                }
                selectedMessageIds.add(messageId);
                updateMessageSelection();
                return true;
            });
        }
        return row;
    }

    /**
     * For each card anchor, reads the digits that follow view_video.php?id= to get the video id,
     * then pulls the title, description and thumbnail from the markup. For example,
     * "view_video.php?id=42&x" gives id 42. Cards with no marker or no digits are skipped, and a
     * digit run too long for an int throws NumberFormatException, which is logged and skips that
     * card.
     */
    private List<JSONObject> extractOpenGraphCards(String html) {
        List<JSONObject> cards = new ArrayList<>();
        Matcher matcher = OG_CARD_PATTERN.matcher(html);
        while (matcher.find()) {
            String card = matcher.group();
            String marker = "view_video.php?id=";
            int markerIndex = card.indexOf(marker);
            if (markerIndex < 0) {
                continue;
            }
            int idStart = markerIndex + marker.length();
            int idEnd = idStart;
            while (idEnd < card.length() && Character.isDigit(card.charAt(idEnd))) {
                idEnd++;
            }
            if (idEnd == idStart) {
                continue;
            }
            try {
                JSONObject video = new JSONObject();
                video.put("id", Integer.parseInt(card.substring(idStart, idEnd)));
                video.put("name", markupField(card, "og-card-title"));
                video.put("description", markupField(card, "og-card-desc"));
                video.put("thumbnail", markupThumbnail(card));
                cards.add(video);
            } catch (JSONException | NumberFormatException error) {
                Log.w(TAG, "Unable to parse a shared video preview.", error);
            }
        }
        return cards;
    }

    /**
     * Finds the class attribute in double or single quotes, then takes the text from the next '>'
     * up to the next </div>. Html.fromHtml strips tags and decodes entities. Returns "" when the
     * class or the closing div is missing.
     */
    private String markupField(String card, String className) {
        int classIndex = card.indexOf("class=\"" + className + "\"");
        if (classIndex < 0) {
            classIndex = card.indexOf("class='" + className + "'");
        }
        if (classIndex < 0) {
            return "";
        }
        int start = card.indexOf('>', classIndex);
        int end = start < 0 ? -1 : card.indexOf("</div>", start);
        if (end < 0) {
            return "";
        }
        return Html.fromHtml(card.substring(start + 1, end)).toString().trim();
    }

    /**
     * Reads the value inside background-image:url(…): it skips leading quotes and stops at the
     * first quote or ')'. For example, url('a.jpg') gives a.jpg. Returns "" when the marker is
     * absent or the value is empty.
     */
    private String markupThumbnail(String card) {
        String marker = "background-image:url(";
        int start = card.indexOf(marker);
        if (start < 0) {
            return "";
        }
        start += marker.length();
        while (start < card.length()
                && (card.charAt(start) == '\'' || card.charAt(start) == '"')) {
            start++;
        }
        int end = start;
        while (end < card.length()
                && card.charAt(end) != '\''
                && card.charAt(end) != '"'
                && card.charAt(end) != ')') {
            end++;
        }
        return end > start ? card.substring(start, end) : "";
    }

    private View messageOpenGraphCard(JSONObject video) {
        // The card is 240 dp wide, or narrower on small screens, and its thumbnail frame is 16:9
        // with integer division. In dp terms, a 240-wide card gets a 135-tall frame.
        int width = Math.min(dp(240), getResources().getDisplayMetrics().widthPixels - dp(72));
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(roundRect(cardColor, dp(10), borderColor));
        card.setClipToOutline(true);
        card.setOnClickListener(view -> openVideoCard(video));

        FrameLayout thumbnailFrame = new FrameLayout(this);
        thumbnailFrame.setBackgroundColor(Color.BLACK);
        ImageView thumbnail = new ImageView(this);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String thumbnailUrl = video.optString("thumbnail", "");
        if (!thumbnailUrl.isEmpty()) {
            // The tag records the URL this view wants, so loadThumbnail only applies a bitmap to a
            // view still tagged with that URL.
            thumbnail.setTag(thumbnailUrl);
            thumbnail.post(() -> loadThumbnail(thumbnail, thumbnailUrl));
        }
        thumbnailFrame.addView(thumbnail, new FrameLayout.LayoutParams(-1, -1));
        TextView play = label("▶", 20, Color.WHITE, true);
        play.setGravity(Gravity.CENTER);
        thumbnailFrame.addView(play, new FrameLayout.LayoutParams(-1, -1));
        card.addView(thumbnailFrame, new LinearLayout.LayoutParams(width, width * 9 / 16));

        LinearLayout copy = new LinearLayout(this);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.setPadding(dp(10), dp(8), dp(10), dp(10));
        TextView domain = label("◉  STUDENT.SCHOOL.EXAMPLE", 9, mutedColor, true);
        copy.addView(domain);
        TextView title = label(video.optString("name", "Video"), 12, textColor, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(title, marginParams(-1, -2, 0, 3, 0, 0));
        String description = video.optString("description", "").trim();
        if (!description.isEmpty()) {
            TextView descriptionView = label(description, 11, mutedColor, false);
            descriptionView.setMaxLines(2);
            descriptionView.setEllipsize(TextUtils.TruncateAt.END);
            copy.addView(descriptionView, marginParams(-1, -2, 0, 0, 0, 4));
        }
        // The link line is rebuilt from the parsed id rather than taken from the card's markup.
        TextView link = label("view_video.php?id=" + video.optInt("id"), 10, mutedColor, false);
        copy.addView(link);
        card.addView(copy);
        return card;
    }

    /**
     * Ignores cards without a positive id. It passes the video id, title, a JSON object and the
     * api's cookie string as extras to VideoDetailActivity.
     */
    private void openVideoCard(JSONObject card) {
        int id = card.optInt("id");
        if (id <= 0) {
            return;
        }
        // Only the id, name, thumbnail and description are copied, with name stored under the key
        // video_name.
        JSONObject safeVideo = new JSONObject();
        try {
            safeVideo.put("id", id);
            safeVideo.put("video_name", card.optString("name", "Video lesson"));
            safeVideo.put("thumbnail", card.optString("thumbnail", ""));
            safeVideo.put("description", card.optString("description", ""));
        } catch (JSONException error) {
            showMessage("Unable to open this shared video.");
            return;
        }
        Intent intent = new Intent(this, VideoDetailActivity.class);
        intent.putExtra("video_id", id);
        intent.putExtra("video_title",
                card.optString("name", "Video lesson"));
        intent.putExtra("video_json", safeVideo.toString());
        intent.putExtra("video_cookies",
                api.cookiesForTrustedPages());
        startActivity(intent);
    }

    private LinearLayout selectionBar;

    /**
     * The close control clears the selection, the count label is updated by
     * updateMessageSelection, and the delete control opens the delete dialog. The delete control's
     * glyph comes from a bundled font asset.
     */
    private LinearLayout createSelectionBar() {
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(8), dp(10), dp(12), dp(10));
        bar.setBackgroundColor(cardColor);

        TextView close = label("×", 25, textColor, false);
        close.setGravity(Gravity.CENTER);
        bar.addView(close, new LinearLayout.LayoutParams(dp(40), dp(40)));
        close.setOnClickListener(view -> clearMessageSelection());

        // The initial "1 selected" text is replaced as soon as updateMessageSelection runs with a
        // non-empty selection.
        selectionCount = label("1 selected", 17, textColor, true);
        LinearLayout.LayoutParams countLp = new LinearLayout.LayoutParams(0, -2, 1);
        countLp.leftMargin = dp(8);
        bar.addView(selectionCount, countLp);

        TextView delete = label("\uf2ed", 17, textColor, false);
        delete.setGravity(Gravity.CENTER);
        delete.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/fa-solid-900.ttf"));
        bar.addView(delete, new LinearLayout.LayoutParams(dp(42), dp(42)));
        delete.setContentDescription("Delete selected messages");
        delete.setOnClickListener(view -> showDeleteDialog());
        return bar;
    }

    private void toggleMessageSelection(int messageId) {
        if (selectedMessageIds.contains(messageId)) {
            selectedMessageIds.remove(messageId);
        } else {
            selectedMessageIds.add(messageId);
        }
        updateMessageSelection();
    }

    private void clearMessageSelection() {
        selectedMessageIds.clear();
        updateMessageSelection();
    }

    /**
     * Repaints every registered bubble: selected ones get the highlight fill and a primary border,
     * others go back to their stored base colour. It then swaps chatHeader and selectionBar at
     * index 0 of root depending on whether anything is selected.
     */
    private void updateMessageSelection() {
        int selectedColor = darkTheme ? Color.rgb(27, 58, 92) : Color.rgb(207, 227, 243);
        for (Map.Entry<Integer, LinearLayout> entry : messageBubbles.entrySet()) {
            int id = entry.getKey();
            // The unboxed lookup cannot be null, because messageRow adds an id's colour whenever
            // it adds its bubble.
            int fill = selectedMessageIds.contains(id)
                    ? selectedColor
                    : messageBubbleColors.get(id);
            entry.getValue().setBackground(roundRect(fill, dp(9),
                    selectedMessageIds.contains(id) ? primary : 0));
        }
        // The count is left alone when the selection is empty, because the bar is detached then.
        if (selectionCount != null && !selectedMessageIds.isEmpty()) {
            selectionCount.setText(selectedMessageIds.size() + " selected");
        }
        // Returns early before any chat has been built, because chatHeader and selectionBar are
        // still null at that point.
        if (root == null || chatHeader == null || selectionBar == null) {
            return;
        }
        if (selectedMessageIds.isEmpty()) {
            if (selectionBar.getParent() == root) {
                root.removeView(selectionBar);
            }
            if (chatHeader.getParent() != root) {
                root.addView(chatHeader, 0, new LinearLayout.LayoutParams(-1, dp(66)));
            }
        } else {
            if (chatHeader.getParent() == root) {
                root.removeView(chatHeader);
            }
            if (selectionBar.getParent() != root) {
                root.addView(selectionBar, 0, new LinearLayout.LayoutParams(-1, dp(64)));
            }
        }
    }

    /**
     * "Delete for everyone" is offered only when every selected id is the student's own. An id
     * with no ownership entry counts as not owned. For example, selecting one own message and one
     * of the peer's leaves only "Delete for me" and Cancel.
     */
    private void showDeleteDialog() {
        if (selectedMessageIds.isEmpty()) {
            return;
        }
        boolean canDeleteForEveryone = true;
        for (int id : selectedMessageIds) {
            Boolean mine = messageOwnership.get(id);
            if (!Boolean.TRUE.equals(mine)) {
                canDeleteForEveryone = false;
                break;
            }
        }
        Dialog dialog = new Dialog(this);
        LinearLayout sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(0, 0, 0, dp(8));
        sheet.setBackground(roundRect(cardColor, dp(20), 0));
        View handle = new View(this);
        handle.setBackground(roundRect(borderColor, dp(2), 0));
        LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(dp(40), dp(4));
        handleLp.gravity = Gravity.CENTER_HORIZONTAL;
        handleLp.topMargin = dp(10);
        sheet.addView(handle, handleLp);
        TextView title = label("Delete message?", 17, textColor, true);
        title.setGravity(Gravity.CENTER);
        title.setPadding(dp(20), dp(16), dp(20), dp(6));
        sheet.addView(title, new LinearLayout.LayoutParams(-1, -2));
        TextView caption = label("Choose how to delete this message.", 13, mutedColor, false);
        caption.setGravity(Gravity.CENTER);
        caption.setPadding(dp(20), 0, dp(20), dp(14));
        sheet.addView(caption, new LinearLayout.LayoutParams(-1, -2));

        addDeleteOption(sheet, "Delete for me", textColor, () ->
                deleteSelectedMessages(false, dialog));
        if (canDeleteForEveryone) {
            addDeleteOption(sheet, "Delete for everyone",
                    darkTheme ? Color.rgb(248, 113, 113) : Color.rgb(211, 47, 47),
                    () -> deleteSelectedMessages(true, dialog));
        }
        addDeleteOption(sheet, "Cancel", mutedColor, dialog::dismiss);
        dialog.setContentView(sheet);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Set after show: the transparent window lets the sheet's rounded corners show, and the
        // full width and bottom gravity make it a bottom sheet over a 45% dim.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(-1, -2);
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.45f;
            window.setAttributes(params);
        }
    }

    /**
     * Each option gets a divider line above it, so the list reads as separated rows under the
     * caption.
     */
    private void addDeleteOption(LinearLayout sheet, String text, int color, Runnable action) {
        View divider = new View(this);
        divider.setBackgroundColor(borderColor);
        sheet.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        TextView option = label(text, 15, color, true);
        option.setGravity(Gravity.CENTER);
        sheet.addView(option, new LinearLayout.LayoutParams(-1, dp(54)));
        option.setOnClickListener(view -> action.run());
    }

    /**
     * Joins the selected ids with commas, for example 12 and 7 become "12,7" in HashSet iteration
     * order. It posts them under delete_for_everyone or delete_messages. On success it clears the
     * selection, empties lastMessagesPayload to force a redraw and polls at once.
     */
    private void deleteSelectedMessages(boolean forEveryone, Dialog dialog) {
        if (deleteInFlight.get() || selectedMessageIds.isEmpty()) {
            return;
        }
        if (!isOnline()) {
            showMessage("Network error. Please connect to the internet and try again.");
            return;
        }
        // The earlier get is a cheap early exit. This compareAndSet actually reserves the flag,
        // and every later return path must clear it.
        if (!deleteInFlight.compareAndSet(false, true)) {
            return;
        }
        List<Integer> selectedIds = new ArrayList<>(selectedMessageIds);
        StringBuilder ids = new StringBuilder();
        for (Integer id : selectedIds) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(id);
        }
        JSONObject body = new JSONObject();
        try {
            body.put(forEveryone ? "delete_for_everyone" : "delete_messages", "1");
            body.put("ids", ids.toString());
        } catch (JSONException error) {
            deleteInFlight.set(false);
            showMessage("Unable to prepare the delete request.");
            return;
        }
        int expectedPeer = peerId;
        String path = chatPath("");
        // The dialog is closed before the request starts. The selection stays until the server
        // confirms.
        dialog.dismiss();
        worker.execute(() -> {
            Exception failure = null;
            try {
                JSONObject response = api.post(path, body);
                // A response without ok set to true is turned into an exception carrying the
                // server's msg, so it takes the same error path as a network failure.
                if (!response.optBoolean("ok", false)) {
                    throw new IllegalStateException(response.optString("msg",
                            "Unable to delete the selected messages."));
                }
            } catch (Exception error) {
                failure = error;
            }
            Exception finalFailure = failure;
            handler.post(() -> {
                deleteInFlight.set(false);
                if (isFinishing() || isDestroyed() || peerId != expectedPeer) {
                    return;
                }
                if (finalFailure != null) {
                    Log.w(TAG, "Unable to delete chat messages.", finalFailure);
                    showMessage(finalFailure.getMessage() == null
                            ? "Unable to delete the selected messages."
                            : finalFailure.getMessage());
                } else {
                    clearMessageSelection();
                    lastMessagesPayload = "";
                    // If a poll is already in flight, this call returns at once and the next
                    // scheduled poll renders the change.
                    pollChat();
                }
            });
        });
    }

    /**
     * Sends the trimmed composer text, plus the video id while one is still attached. The send
     * button is disabled and dimmed for the request. On success it clears the composer, drops the
     * video, rebuilds the chat without the banner, polls and reopens the keyboard.
     */
    private void sendMessage() {
        if (sendInFlight.get()) {
            return;
        }
        String text = composer == null ? "" : composer.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        if (!isOnline()) {
            showMessage("Connect to the internet to send your message.");
            return;
        }
        if (!sendInFlight.compareAndSet(false, true)) {
            return;
        }
        sendButton.setEnabled(false);
        sendButton.setAlpha(0.6f);

        JSONObject body = new JSONObject();
        try {
            body.put("send_message", "1");
            body.put("message", text);
            if (videoId > 0) {
                body.put("share_video", videoId);
            }
        } catch (JSONException error) {
            sendInFlight.set(false);
            sendButton.setEnabled(true);
            showMessage("Unable to prepare the message.");
            return;
        }

        int expectedPeer = peerId;
        String path = chatPath("");
        worker.execute(() -> {
            Exception failure = null;
            try {
                JSONObject response = api.post(path, body);
                // Success requires both ok set to true and a message object in the response.
                // Anything else is reported with the server's msg, or a default text.
                if (!response.optBoolean("ok", false) || response.optJSONObject("message") == null) {
                    throw new IllegalStateException(response.optString("msg",
                            "Unable to send your message."));
                }
            } catch (Exception error) {
                failure = error;
            }
            Exception finalFailure = failure;
            handler.post(() -> {
                sendInFlight.set(false);
                if (isFinishing() || isDestroyed() || peerId != expectedPeer) {
                    return;
                }
                sendButton.setEnabled(true);
                sendButton.setAlpha(1f);
                if (finalFailure != null) {
                    Log.w(TAG, "Unable to send a message.", finalFailure);
                    showMessage(finalFailure.getMessage() == null
                            ? "Unable to send your message."
                            : finalFailure.getMessage());
                } else {
                    composer.setText("");
                    // Clearing the composer is no typing, so the ping its text change queued is
                    // dropped.
                    handler.removeCallbacks(typingPingTask);
                    // Clearing videoId stops later sends and chatPath from carrying share_video.
                    // The rebuilt chat then has no banner.
                    videoId = 0;
                    // showChat replaces composer with a new, empty EditText, so the focus and
                    // keyboard calls below target the new view.
                    showChat();
                    pollChat();
                    if (composer != null) {
                        composer.requestFocus();
                        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        input.showSoftInput(composer, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
        });
    }

    /**
     * Posts {key: "1"} in the background and only logs failures. It sends nothing when no chat is
     * open, the activity is closing, or there is no network.
     */
    private void sendTypingAction(String key) {
        if (peerId <= 0 || isFinishing() || isDestroyed() || !isOnline()) {
            return;
        }
        String path = chatPath("");
        worker.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put(key, "1");
                api.post(path, body);
            } catch (Exception error) {
                Log.w(TAG, "Unable to update chat typing status.", error);
            }
        });
    }

    /**
     * For example, peerId 5, type admin, videoId 42 and the query "fetch_messages=1" give
     * "chatroom?with=5&type=admin&share_video=42&fetch_messages=1". An empty query adds nothing.
     */
    private String chatPath(String query) {
        String path = "chatroom?with=" + peerId + "&type=" + Uri.encode(peerType);
        if (videoId > 0) {
            path += "&share_video=" + videoId;
        }
        if (!TextUtils.isEmpty(query)) {
            path += "&" + query;
        }
        return path;
    }

    /**
     * The thumbnail view is added only when a URL is given. The label is upper-cased with
     * Locale.ROOT so the result does not depend on the device language.
     */
    private LinearLayout videoBanner(String label, String title, String thumbnailUrl) {
        LinearLayout banner = new LinearLayout(this);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(dp(12), dp(10), dp(12), dp(10));
        banner.setBackground(roundRect(darkTheme ? Color.rgb(16, 34, 63) : Color.rgb(232, 240, 254),
                dp(12), borderColor));

        if (!TextUtils.isEmpty(thumbnailUrl)) {
            ImageView thumbnail = new ImageView(this);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setBackground(roundRect(Color.BLACK, dp(6), 0));
            banner.addView(thumbnail, new LinearLayout.LayoutParams(dp(56), dp(40)));
            thumbnail.setTag(thumbnailUrl);
            thumbnail.post(() -> loadThumbnail(thumbnail, thumbnailUrl));
        }

        LinearLayout copy = new LinearLayout(this);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.setPadding(dp(10), 0, 0, 0);
        copy.addView(label(label.toUpperCase(Locale.ROOT), 10, primary, true));
        TextView titleView = label(title, 12, textColor, true);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-1, -2);
        titleLp.topMargin = dp(2);
        copy.addView(titleView, titleLp);
        banner.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        return banner;
    }

    /**
     * Downloads and decodes on a worker thread with an 8 s connect and 10 s read timeout,
     * following redirects. The bitmap is applied only when the view's tag is still the same String
     * object that was passed in. On failure the image stays blank and the error is logged.
     */
    private void loadThumbnail(ImageView image, String url) {
        worker.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URL imageUrl = new URL(url);
                connection = (HttpURLConnection) imageUrl.openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(10000);
                connection.setInstanceFollowRedirects(true);
                try (InputStream stream = connection.getInputStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    if (bitmap != null) {
                        handler.post(() -> {
                            if (image.getTag() == url) {
                                image.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            } catch (Exception error) {
                Log.w(TAG, "Unable to load the video thumbnail.", error);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    private ImageView backButton(Runnable action) {
        ImageView button = assetImageView("images/back.png", "Back");
        button.setPadding(dp(6), dp(6), dp(6), dp(6));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Decodes a bundled asset. If the asset is missing or cannot be decoded, the error is logged
     * and an empty image view is returned.
     */
    private ImageView assetImageView(String path, String description) {
        ImageView image = new ImageView(this);
        image.setContentDescription(description);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try (InputStream stream = getAssets().open(path)) {
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
            }
        } catch (Exception error) {
            Log.e(TAG, "Unable to load bundled image: " + path, error);
        }
        return image;
    }

    private TextView label(String text, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    /**
     * A stroke colour of 0 means no border. Any other value draws a 1 dp border in that colour.
     * Radius is in pixels, so callers pass dp values.
     */
    private GradientDrawable roundRect(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (stroke != 0) {
            drawable.setStroke(dp(1), stroke);
        }
        return drawable;
    }

    private LinearLayout.LayoutParams marginParams(int width, int height,
                                                   int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.setMargins(left, top, right, bottom);
        return params;
    }

    /**
     * Uses the absolute id modulo the palette size. For example, id 13 gives index 5, which is
     * "#0891b2".
     */
    private int avatarColor(int id) {
        return Color.parseColor(AVATAR_COLORS[Math.abs(id) % AVATAR_COLORS.length]);
    }

    /**
     * Returns the first character after trimming, upper-cased, or "?" for a null or blank name.
     * For example, " bob" gives "B".
     */
    private String initial(String name) {
        String safeName = name == null ? "" : name.trim();
        return safeName.isEmpty() ? "?" : safeName.substring(0, 1).toUpperCase(Locale.ROOT);
    }

    /**
     * Takes the first ten characters of the timestamp, which is the yyyy-MM-dd prefix. Shorter
     * values give "", and no separator is drawn for them.
     */
    private String dayKey(String value) {
        return value.length() >= 10 ? value.substring(0, 10) : "";
    }

    /**
     * Compares the day string with today and yesterday, formatted in the device time zone. Other
     * days use the "EEE, MMM d" pattern in the device locale. Text that cannot be parsed is
     * returned unchanged.
     */
    private String dayLabel(String value) {
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            Date date = input.parse(value);
            if (date == null) {
                return value;
            }
            SimpleDateFormat comparison = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String today = comparison.format(new Date());
            if (today.equals(value)) {
                return "Today";
            }
            // 86,400,000 ms is 24 hours, so this is the calendar date one full day before now.
            if (comparison.format(new Date(System.currentTimeMillis() - 86_400_000L)).equals(value)) {
                return "Yesterday";
            }
            return new SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(date);
        } catch (ParseException error) {
            return value;
        }
    }

    /**
     * Tries three patterns in order: an ISO offset such as +05:30, an RFC offset such as +0530,
     * then a plain timestamp read in the device time zone. The first one that parses is shown as
     * "h:mm a" in the device locale, and "" is returned when none match.
     */
    private String timeLabel(String value) {
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd HH:mm:ss"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat input = new SimpleDateFormat(pattern, Locale.US);
                Date date = input.parse(value);
                if (date != null) {
                    return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(date);
                }
            } catch (ParseException ignored) {
            }
        }
        return "";
    }

    /**
     * Null or empty text falls back to a generic message, so a failure never shows a blank toast.
     */
    private void showMessage(String message) {
        Toast.makeText(this, TextUtils.isEmpty(message)
                ? "Unable to complete this action." : message, Toast.LENGTH_LONG).show();
    }

    /**
     * True only when there is an active network that has the INTERNET capability. It does not
     * check whether the network is validated.
     */
    private boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (manager == null || manager.getActiveNetwork() == null) {
            return false;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Converts dp to pixels with rounding. For example, at density 2.75, dp(16) gives 44.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

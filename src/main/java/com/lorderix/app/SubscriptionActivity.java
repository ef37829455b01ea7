/*
 * Shows a signed-in student's subscription history or a single printable receipt, depending on
 * whether the launching intent carries a receipt id. onCreate picks the mode, builds a shared page
 * shell, then runs one API request on a single background thread and posts the JSON result back to
 * the main thread. The result replaces whatever is in the content column: a spinner, an error, the
 * history rows, or the receipt card. On the receipt screen, the same card view that is shown on
 * screen is measured and drawn onto a one-page PDF when the student prints.
 */
package com.lorderix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.text.Layout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SubscriptionActivity extends Activity {

    /**
     * Intent extra key. Its mere presence, whatever its value, switches the activity into receipt
     * mode.
     */
    private static final String EXTRA_RECEIPT_ID = "subscription_receipt_id";

    /**
     * A single-thread executor, so API requests run one at a time and off the main thread. It is
     * shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Posts background results back to the main thread, because views may only be changed there.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Outer vertical column. It holds the optional header, the scroll area and, on the receipt
     * screen, the bottom action bar.
     */
    private LinearLayout root;
    /**
     * Column inside the scroll view. Every loading, error and result state clears it and refills
     * it.
     */
    private LinearLayout content;
    /**
     * Set only by renderReceipt. It stays null when the receipt failed to load, and printReceipt
     * checks for that.
     */
    private LinearLayout receiptCard;
    private StudentApi api;
    private boolean darkTheme;
    /**
     * True when the intent has the receipt extra at all. receiptId alone cannot tell "no extra"
     * apart from an extra whose value is 0.
     */
    private boolean receiptScreen;
    private int receiptId;

    static Intent createIntent(Context context) {
        return new Intent(context, SubscriptionActivity.class);
    }

    /**
     * Any id is stored as given. onCreate treats ids of 0 or below as a receipt that cannot be
     * found.
     */
    static Intent createReceiptIntent(Context context, int receiptId) {
        return createIntent(context).putExtra(EXTRA_RECEIPT_ID, receiptId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is read once here. Every color helper below depends on it, so a later theme
        // change only shows after the activity is recreated.
        darkTheme = isDarkTheme();
        receiptScreen = getIntent().hasExtra(EXTRA_RECEIPT_ID);
        receiptId = getIntent().getIntExtra(EXTRA_RECEIPT_ID, 0);
        api = new StudentApi(this);
        applySystemBars();
        buildPage();

        // There are three cases. A positive id loads that receipt. No extra at all loads the
        // history. An extra with a value of 0 or less, for example createReceiptIntent(ctx, 0),
        // goes straight to the not-found error without a request.
        if (receiptId > 0) {
            loadReceipt();
        } else if (!receiptScreen) {
            loadSubscriptions();
        } else {
            showReceiptError("This receipt could not be found or does not belong to your account.");
        }
    }

    /**
     * The stored "theme" preference wins when it is "dark" or "light", in any letter case. Any
     * other value, including the "system" default, falls back to the device's night-mode bit.
     */
    private boolean isDarkTheme() {
        SharedPreferences prefs = getSharedPreferences("lymon_app_theme", MODE_PRIVATE);
        String mode = prefs.getString("theme", "system");
        if ("dark".equalsIgnoreCase(mode)) {
            return true;
        }
        if ("light".equalsIgnoreCase(mode)) {
            return false;
        }
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Paints both system bars in the page background. setSystemUiVisibility replaces all flags, so
     * the dark theme passes 0 and clears any light-bar flags, which keeps the bar icons light.
     */
    private void applySystemBars() {
        getWindow().setStatusBarColor(pageBackgroundColor());
        getWindow().setNavigationBarColor(pageBackgroundColor());
        int flags = darkTheme ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // The light navigation bar flag exists only from API 26 (O), so older devices get only the
        // light status bar flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !darkTheme) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Builds the shell that both modes share. The history mode gets a 56dp header with a centered
     * title and a back arrow that closes the activity. The receipt mode has no header, and its
     * actions are appended below the scroll area later.
     */
    private void buildPage() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(pageBackgroundColor());

        // The title fills the whole header and is centered across it. The back button sits on top
        // of it at the left, so the title stays centered on the full width.
        if (!receiptScreen) {
            FrameLayout header = new FrameLayout(this);
            header.setBackgroundColor(surfaceColor());
            header.setPadding(dp(16), dp(8), dp(16), dp(8));

            TextView title = label("Subscription History", 15, strongTextColor(), true);
            title.setGravity(Gravity.CENTER);
            header.addView(title, new FrameLayout.LayoutParams(-1, -1));

            ImageView back = assetImage("images/back.png", "Back");
            back.setPadding(dp(10), dp(10), dp(10), dp(10));
            back.setColorFilter(strongTextColor());
            back.setBackground(selectableBackground());
            FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.LEFT | Gravity.CENTER_VERTICAL);
            header.addView(back, backParams);
            back.setOnClickListener(v -> finish());

            root.addView(header, new LinearLayout.LayoutParams(-1, dp(56)));

            View divider = new View(this);
            divider.setBackgroundColor(borderColor());
            root.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        }

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);

        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        // The receipt screen uses narrower side padding (14dp) than the history (18dp).
        // renderReceipt relies on that 14dp when it sizes the card.
        int horizontalPadding = receiptScreen ? 14 : 18;
        content.setPadding(
                dp(horizontalPadding),
                dp(receiptScreen ? 24 : 18),
                dp(horizontalPadding),
                dp(receiptScreen ? 100 : 28) + getBottomInset()
        );

        // The column is capped at 720dp for the history and 728dp for the receipt, and it is
        // centered on wider screens. On a phone narrower than the cap, it takes the full screen
        // width in pixels.
        int availableWidth = Math.min(getResources().getDisplayMetrics().widthPixels, dp(receiptScreen ? 728 : 720));
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(availableWidth, -2);
        contentParams.gravity = Gravity.CENTER_HORIZONTAL;
        scroll.addView(content, contentParams);

        // With a height of 0 and a weight of 1, the scroll view takes all the space left under the
        // header and above any action bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }

    /**
     * Shows a spinner, fetches the history page on the worker thread, then renders on the main
     * thread. A thrown IOException or JSONException, or a response without success=true, both end
     * in the same generic history error.
     */
    private void loadSubscriptions() {
        showLoading("Loading subscription history...");

        worker.execute(() -> {
            JSONObject result = null;
            Exception error = null;

            try {
                result = api.get("profile/pages?page=subscription");
            } catch (IOException | JSONException e) {
                error = e;
            }

            // Copies into effectively final locals so the main-thread lambda can capture them.
            JSONObject finalResult = result;
            Exception finalError = error;

            mainHandler.post(() -> {
                // The activity may have been closed while the request ran. Touching its views then
                // would be pointless, so the result is dropped.
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                if (finalError != null) {
                    Log.e("SubscriptionActivity", "Unable to load subscription history.", finalError);
                    showSubscriptionError();
                    return;
                }

                if (!finalResult.optBoolean("success", false)) {
                    showSubscriptionError();
                    return;
                }

                // A missing or non-array "subscriptions" value gives null, which
                // renderSubscriptions shows as the empty-state message.
                renderSubscriptions(finalResult.optJSONArray("subscriptions"));
            });
        });
    }

    /**
     * Clears the content and writes a heading and an intro line. It then adds one entry per JSON
     * object in the array, in the order the server sent them. Array elements that are not objects
     * are skipped silently.
     */
    private void renderSubscriptions(JSONArray subscriptions) {
        content.removeAllViews();
        addText("Subscriptions", 18, strongTextColor(), true);

        TextView intro = label("Your active and expired subscription records, newest first.", 12, mutedTextColor(), false);
        intro.setLineSpacing(dp(2), 1f);
        LinearLayout.LayoutParams introParams = new LinearLayout.LayoutParams(-1, -2);
        introParams.topMargin = dp(5);
        introParams.bottomMargin = dp(16);
        content.addView(intro, introParams);

        if (subscriptions == null || subscriptions.length() == 0) {
            addStateMessage("No active or expired subscription records were found.", false);
            return;
        }

        // There is a single border above the first entry. Each entry adds its own border below
        // itself, so every row ends up framed on both sides.
        View topBorder = new View(this);
        topBorder.setBackgroundColor(rowBorderColor());
        content.addView(topBorder, new LinearLayout.LayoutParams(-1, dp(1)));

        for (int i = 0; i < subscriptions.length(); i++) {
            JSONObject item = subscriptions.optJSONObject(i);
            if (item != null) {
                addSubscriptionEntry(item);
            }
        }
    }

    /**
     * Builds one history row. The top line holds the plan name, amount and an optional points note
     * on the left and a status pill on the right. Below that is a grid of dates and references,
     * then a receipt button that opens this activity again in receipt mode for the row's id.
     */
    private void addSubscriptionEntry(JSONObject item) {
        LinearLayout entry = new LinearLayout(this);
        entry.setOrientation(LinearLayout.VERTICAL);
        entry.setPadding(dp(2), dp(16), dp(2), dp(16));

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.TOP);
        top.setPadding(0, 0, 0, dp(12));

        // optString falls back to "Subscription" only when the key is absent. An empty plan string
        // is caught by capitalize instead. For example, "monthly" becomes "Monthly plan".
        String plan = capitalize(item.optString("plan", "Subscription")) + " plan";
        LinearLayout planColumn = new LinearLayout(this);
        planColumn.setOrientation(LinearLayout.VERTICAL);
        TextView planName = label(plan, 15, strongTextColor(), true);
        planColumn.addView(planName);
        TextView amount = label("MK " + formatAmount(item.optDouble("amount", 0)), 13, bodyTextColor(), true);
        LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(-2, -2);
        amountParams.topMargin = dp(4);
        planColumn.addView(amount, amountParams);
        // The "Redeemed with Points" note appears only when payment_method equals
        // "referral_points", ignoring case.
        if ("referral_points".equalsIgnoreCase(item.optString("payment_method"))) {
            TextView redeemed = label("(Redeemed with Points)", 11, successColor(), true);
            planColumn.addView(redeemed);
        }
        top.addView(planColumn, new LinearLayout.LayoutParams(0, -2, 1));

        // Only a status equal to "active" (any case) gets the green colors. Every other value,
        // including the "expired" default, is drawn muted.
        String status = item.optString("status", "expired");
        TextView badge = label(status, 10, "active".equalsIgnoreCase(status) ? activeStatusTextColor() : mutedTextColor(), true);
        badge.setPadding(dp(9), dp(4), dp(9), dp(4));
        badge.setBackground(shape("active".equalsIgnoreCase(status) ? activeStatusBackground() : mutedBackground(), 0, 0, dp(20)));
        top.addView(badge, new LinearLayout.LayoutParams(-2, -2));
        entry.addView(top);

        ArrayList<SubscriptionDetail> details = new ArrayList<>();
        // The server's preformatted display string wins when present. formatDate still runs every
        // time, because Java evaluates the fallback argument before optString is called.
        details.add(new SubscriptionDetail("Start date", item.optString("start_date_display", formatDate(item.optString("start_date", "")))));
        details.add(new SubscriptionDetail("Expiry date", item.optString("expiry_date_display", formatDate(item.optString("expiry_date", "")))));
        // The payment reference and transaction id rows appear only when they are non-empty. The
        // two dates are always shown, even as "Not available".
        addOptionalDetail(details, "Payment reference", item.optString("payment_ref", ""));
        addOptionalDetail(details, "Transaction ID", item.optString("transaction_id", ""));
        addDetailGrid(entry, details);

        TextView receiptButton = label("Print / Save receipt as PDF", 11, primaryColor(), true);
        receiptButton.setGravity(Gravity.CENTER);
        receiptButton.setPadding(dp(12), dp(7), dp(12), dp(7));
        receiptButton.setMinHeight(dp(36));
        receiptButton.setBackground(shape(surfaceColor(), receiptButtonBorder(), dp(1), 0));
        LinearLayout.LayoutParams receiptParams = new LinearLayout.LayoutParams(-2, -2);
        receiptParams.topMargin = dp(13);
        entry.addView(receiptButton, receiptParams);

        // A missing or non-numeric id gives 0. The button then shows a toast instead of opening a
        // receipt that could never load.
        int historyId = item.optInt("id", 0);
        receiptButton.setOnClickListener(v -> {
            if (historyId > 0) {
                startActivity(createReceiptIntent(this, historyId));
            } else {
                Toast.makeText(this, "This receipt is unavailable.", Toast.LENGTH_LONG).show();
            }
        });

        content.addView(entry, new LinearLayout.LayoutParams(-1, -2));

        View rowBorder = new View(this);
        rowBorder.setBackgroundColor(rowBorderColor());
        content.addView(rowBorder, new LinearLayout.LayoutParams(-1, dp(1)));
    }

    /**
     * Lays the details out in rows of one column at 360dp screen width or less, and two columns
     * above that. For example, three details on a 411dp screen give rows [Start, Expiry] and
     * [Payment reference, spacer]. The spacer keeps the lone cell at half width instead of
     * stretching.
     */
    private void addDetailGrid(LinearLayout parent, ArrayList<SubscriptionDetail> details) {
        float screenDp = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density;
        int columns = screenDp <= 360 ? 1 : 2;

        // The loop steps by the column count, so i is the index of the first detail in each row.
        for (int i = 0; i < details.size(); i += columns) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            rowParams.topMargin = dp(11);
            parent.addView(row, rowParams);

            for (int column = 0; column < columns; column++) {
                int index = i + column;
                if (index < details.size()) {
                    addDetailCell(row, details.get(index), columns == 2);
                } else if (columns == 2) {
                    View empty = new View(this);
                    row.addView(empty, new LinearLayout.LayoutParams(0, 1, 1));
                }
            }
        }
    }

    /**
     * Each cell gets an equal weight share of the row. In two-column mode a 16dp right margin
     * separates the cells; the second cell also keeps it, so the row ends 16dp short of the edge.
     */
    private void addDetailCell(LinearLayout row, SubscriptionDetail detail, boolean split) {
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, -2, 1);
        if (split) {
            cellParams.rightMargin = dp(16);
        }
        row.addView(cell, cellParams);

        cell.addView(label(detail.label, 10, mutedTextColor(), false));
        TextView value = label(detail.value, 11, bodyTextColor(), true);
        // High-quality breaking helps long references and transaction ids wrap more evenly within
        // the narrow cell.
        value.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(-1, -2);
        valueParams.topMargin = dp(3);
        cell.addView(value, valueParams);
    }

    /**
     * Works like loadSubscriptions, but the receipt id is appended to the query. The error text
     * depends on the failure: a 404 means not found or not the student's own receipt, and any
     * other exception means try again later.
     */
    private void loadReceipt() {
        showLoading("Loading receipt...");

        worker.execute(() -> {
            JSONObject result = null;
            Exception error = null;

            try {
                result = api.get("profile/pages?page=subscription_receipt&id=" + receiptId);
            } catch (IOException | JSONException e) {
                error = e;
            }

            JSONObject finalResult = result;
            Exception finalError = error;

            mainHandler.post(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                if (finalError != null) {
                    Log.e("SubscriptionActivity", "Unable to load receipt.", finalError);
                    // StudentApi.ApiException must extend IOException or JSONException to reach
                    // this catch. Only its 404 status is singled out here.
                    String message = (finalError instanceof StudentApi.ApiException)
                            && ((StudentApi.ApiException) finalError).statusCode == 404
                            ? "This receipt could not be found or does not belong to your account."
                            : "The receipt could not be loaded. Please try again later.";
                    showReceiptError(message);
                    return;
                }

                if (!finalResult.optBoolean("success", false)) {
                    showReceiptError("This receipt could not be found or does not belong to your account.");
                    return;
                }

                // A success response with no "receipt" object is treated the same as a failure.
                JSONObject receipt = finalResult.optJSONObject("receipt");
                if (receipt == null) {
                    showReceiptError("This receipt could not be found or does not belong to your account.");
                    return;
                }

                renderReceipt(receipt);
            });
        });
    }

    /**
     * Builds the bordered receipt card: the brand block, the title and receipt number, a status
     * pill, two labelled sections of rows, a highlighted amount paid, and a closing notice. Last
     * it appends the bottom action bar. The same card view is later drawn into the PDF.
     */
    private void renderReceipt(JSONObject receipt) {
        content.removeAllViews();

        receiptCard = new LinearLayout(this);
        receiptCard.setOrientation(LinearLayout.VERTICAL);
        float screenDp = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density;
        // Screens of 520dp or less get the compact layout, with 18dp side and 24dp vertical
        // padding, a 62dp logo and a 19sp title. Wider screens get 38dp and 34dp padding, a 76dp
        // logo and a 22sp title.
        int horizontalPadding = screenDp <= 520 ? 18 : 38;
        int topPadding = horizontalPadding == 18 ? 24 : 34;
        int bottomPadding = horizontalPadding == 18 ? 24 : 34;
        receiptCard.setPadding(dp(horizontalPadding), dp(topPadding), dp(horizontalPadding), dp(bottomPadding));
        receiptCard.setBackground(shape(receiptCardColor(), receiptBorderColor(), dp(1), 0));

        // Subtracting 28dp accounts for the 14dp content padding on each side in receipt mode. For
        // example, a 400dp-wide screen at density 2 gives min(800 − 56, 1400) = 744px.
        int receiptWidth = Math.min(getResources().getDisplayMetrics().widthPixels - dp(28), dp(700));
        content.addView(receiptCard, new LinearLayout.LayoutParams(receiptWidth, -2));

        LinearLayout brand = new LinearLayout(this);
        brand.setOrientation(LinearLayout.VERTICAL);
        brand.setGravity(Gravity.CENTER);
        ImageView logo = assetImage("images/logo.webp", "LYMON Online School");
        int logoSize = screenDp <= 520 ? 62 : 76;
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The corner radius equals the full logo size, which is at least half the size, so the
        // outline is a circle. setClipToOutline then crops the image to that circle.
        logo.setBackground(shape(receiptCardColor(), logoBorderColor(), dp(2), dp(logoSize)));
        logo.setClipToOutline(true);
        brand.addView(logo, new LinearLayout.LayoutParams(dp(logoSize), dp(logoSize)));

        TextView schoolName = label("LYMON ONLINE SCHOOL", 16, strongTextColor(), true);
        schoolName.setLetterSpacing(0.02f);
        LinearLayout.LayoutParams schoolNameParams = new LinearLayout.LayoutParams(-1, -2);
        schoolNameParams.topMargin = dp(10);
        brand.addView(schoolName, schoolNameParams);
        TextView tagline = label("Learn Anywhere, Anytime", 11, mutedTextColor(), false);
        tagline.setLineSpacing(dp(2), 1f);
        brand.addView(tagline);
        receiptCard.addView(brand);

        addDivider(receiptCard, primaryColor(), 2, 22);

        TextView title = label("Subscription Receipt", screenDp <= 520 ? 19 : 22, strongTextColor(), true);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = dp(26);
        receiptCard.addView(title, titleParams);

        TextView titleSubtitle = label("Payment and subscription confirmation", 12, mutedTextColor(), false);
        titleSubtitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleSubtitleParams = new LinearLayout.LayoutParams(-1, -2);
        titleSubtitleParams.topMargin = dp(5);
        receiptCard.addView(titleSubtitle, titleSubtitleParams);

        // optInt("id") gives 0 when the id is absent, so the label would read "#LYM-0".
        TextView metadata = label("Receipt #LYM-" + receipt.optInt("id") + "\nIssued "
                + receipt.optString("issued_date", "Not available"), 11, bodyTextColor(), true);
        metadata.setGravity(Gravity.CENTER);
        metadata.setLineSpacing(dp(2), 1f);
        LinearLayout.LayoutParams metadataParams = new LinearLayout.LayoutParams(-1, -2);
        metadataParams.topMargin = dp(12);
        receiptCard.addView(metadata, metadataParams);

        // Here the test is the reverse of the history list. Only "expired" is muted, and any other
        // value, including unknown ones, gets the active colors.
        String status = receipt.optString("receipt_status", "active");
        TextView badge = label(status, 10, "expired".equalsIgnoreCase(status) ? mutedTextColor() : activeStatusTextColor(), true);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(10), dp(5), dp(10), dp(5));
        badge.setBackground(shape("expired".equalsIgnoreCase(status) ? mutedBackground() : activeStatusBackground(), 0, 0, dp(20)));
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
        badgeParams.gravity = Gravity.CENTER_HORIZONTAL;
        badgeParams.topMargin = dp(8);
        receiptCard.addView(badge, badgeParams);

        addReceiptSection("Student details");
        addReceiptRow("Student name", receipt.optString("full_name", ""));
        addReceiptRow("Username", receipt.optString("username", "Not available"));
        addReceiptRow("Email or phone", receipt.optString("email_phone", "Not available"));
        addReceiptRow("Education level", receipt.optString("education_display", "Not available"));

        addReceiptSection("Subscription details");
        addReceiptRow("Plan", capitalize(receipt.optString("plan", "Subscription")));
        addReceiptRow("Start date", receipt.optString("start_date_display", formatDate(receipt.optString("start_date", ""))));
        addReceiptRow("Expiry date", receipt.optString("expiry_date_display", formatDate(receipt.optString("expiry_date", ""))));
        addReceiptRow("Payment method", receipt.optString("payment_method_display", "Not available"));
        addOptionalReceiptRow("Payment reference", receipt.optString("payment_ref", ""));
        addOptionalReceiptRow("Transaction ID", receipt.optString("transaction_id", ""));

        LinearLayout amountRow = new LinearLayout(this);
        amountRow.setGravity(Gravity.CENTER_VERTICAL);
        amountRow.setPadding(dp(16), dp(15), dp(16), dp(15));
        amountRow.setBackgroundColor(receiptPrimarySoftColor());
        LinearLayout.LayoutParams amountRowParams = new LinearLayout.LayoutParams(-1, -2);
        amountRowParams.topMargin = dp(20);
        receiptCard.addView(amountRow, amountRowParams);
        amountRow.addView(label("Amount paid", 14, strongTextColor(), true), new LinearLayout.LayoutParams(0, -2, 1));
        TextView amount = label("MK " + formatAmount(receipt.optDouble("amount", 0)), 14, strongTextColor(), true);
        amountRow.addView(amount);

        TextView notice = label("This receipt was generated from the Lymon Online School subscription records. Keep it for your personal records.", 10, mutedTextColor(), false);
        notice.setGravity(Gravity.CENTER);
        notice.setLineSpacing(dp(2), 1f);
        LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(-1, -2);
        noticeParams.topMargin = dp(22);
        receiptCard.addView(notice, noticeParams);

        addReceiptActions();
    }

    /**
     * Writes an upper-cased section heading in the primary color with a 1dp rule under it.
     * Locale.ROOT keeps the upper-casing the same regardless of the device language.
     */
    private void addReceiptSection(String title) {
        TextView sectionTitle = label(title.toUpperCase(Locale.ROOT), 12, primaryColor(), true);
        sectionTitle.setLetterSpacing(0.04f);
        sectionTitle.setPadding(0, 0, 0, dp(7));
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(-1, -2);
        sectionParams.topMargin = dp(22);
        receiptCard.addView(sectionTitle, sectionParams);
        addDivider(receiptCard, dividerColor(), 1, 0);
    }

    /**
     * Label and value split the row 38% to 62% by weight, with the value right-aligned. A null or
     * empty value shows "Not available", and a soft divider follows every row.
     */
    private void addReceiptRow(String labelText, String value) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.TOP);
        row.setPadding(0, dp(10), 0, dp(10));
        row.addView(label(labelText, 12, mutedTextColor(), false), new LinearLayout.LayoutParams(0, -2, 0.38f));
        TextView valueView = label(value == null || value.isEmpty() ? "Not available" : value, 12, bodyTextColor(), true);
        valueView.setGravity(Gravity.RIGHT);
        valueView.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        row.addView(valueView, new LinearLayout.LayoutParams(0, -2, 0.62f));
        receiptCard.addView(row);
        addDivider(receiptCard, dividerSoftColor(), 1, 0);
    }

    /**
     * Unlike addReceiptRow, this skips the row completely when the value is empty, rather than
     * printing "Not available".
     */
    private void addOptionalReceiptRow(String labelText, String value) {
        if (value != null && !value.isEmpty()) {
            addReceiptRow(labelText, value);
        }
    }

    /**
     * The bar is added to root, not to content, so it stays pinned below the scroll area instead
     * of scrolling with the card. It is used by both the receipt and the receipt-error screens.
     */
    private void addReceiptActions() {
        addDivider(root, actionsBorderColor(), 1, 0);
        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);
        actions.setPadding(dp(14), dp(12), dp(14), dp(12) + getBottomInset());
        actions.setBackgroundColor(actionsBackground());
        TextView back = actionButton("Back to subscriptions", false);
        TextView print = actionButton("Print / Save as PDF", true);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(0, dp(40), 1);
        backParams.rightMargin = dp(5);
        actions.addView(back, backParams);
        LinearLayout.LayoutParams printParams = new LinearLayout.LayoutParams(0, dp(40), 1);
        printParams.leftMargin = dp(5);
        actions.addView(print, printParams);
        root.addView(actions, new LinearLayout.LayoutParams(-1, -2));

        // Starts a fresh history screen and closes this receipt, rather than just finishing.
        back.setOnClickListener(v -> {
            startActivity(createIntent(this));
            finish();
        });
        print.setOnClickListener(v -> printReceipt());
    }

    /**
     * The primary variant is a filled button with white text. The other is an outlined button on
     * the surface color.
     */
    private TextView actionButton(String value, boolean primary) {
        TextView button = label(value, 12, primary ? Color.WHITE : bodyTextColor(), true);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        button.setBackground(shape(primary ? primaryColor() : surfaceColor(), primary ? primaryColor() : outlineBorderColor(), dp(1), 0));
        return button;
    }

    /**
     * Hands ReceiptPrintAdapter to the system print framework with A4, 300×300 dpi and default
     * minimum margins. The margins are given in mils (thousandths of an inch), so 590 is 0.59 inch
     * on each side.
     */
    private void printReceipt() {
        PrintManager manager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        // receiptCard is null on the receipt error screen, so the print action there ends in this
        // toast.
        if (manager == null || receiptCard == null) {
            Toast.makeText(this, "Printing is unavailable on this device.", Toast.LENGTH_LONG).show();
            return;
        }

        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("lymon", "LYMON", 300, 300))
                .setMinMargins(new PrintAttributes.Margins(590, 590, 590, 590))
                .build();
        manager.print("Subscription receipt", new ReceiptPrintAdapter(), attributes);
    }

    /**
     * Replaces the content with a 180dp-tall centered spinner and message. Every later render or
     * error call clears it again with removeAllViews.
     */
    private void showLoading(String message) {
        content.removeAllViews();
        LinearLayout state = new LinearLayout(this);
        state.setOrientation(LinearLayout.VERTICAL);
        state.setGravity(Gravity.CENTER);
        ProgressBar progress = new ProgressBar(this);
        state.addView(progress, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView status = label(message, 13, mutedTextColor(), false);
        status.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
        statusParams.topMargin = dp(12);
        state.addView(status, statusParams);
        content.addView(state, new LinearLayout.LayoutParams(-1, dp(180)));
    }

    private void showSubscriptionError() {
        content.removeAllViews();
        addStateMessage("We couldn’t load your subscription history. Please try again later.", true);
    }

    /**
     * Replaces the content with a centered message and still adds the action bar, so the student
     * can go back or press print.
     */
    private void showReceiptError(String message) {
        content.removeAllViews();
        TextView error = label(message, 14, bodyTextColor(), false);
        error.setGravity(Gravity.CENTER);
        error.setPadding(dp(24), dp(24), dp(24), dp(24));
        error.setBackgroundColor(receiptCardColor());
        content.addView(error, new LinearLayout.LayoutParams(-1, -2));
        addReceiptActions();
    }

    /**
     * Error messages use the danger color, and informational ones such as the empty history use
     * the muted color.
     */
    private void addStateMessage(String message, boolean error) {
        TextView state = label(message, 13, error ? dangerColor() : mutedTextColor(), false);
        state.setGravity(Gravity.CENTER);
        state.setLineSpacing(dp(2), 1f);
        state.setPadding(dp(4), dp(22), dp(4), dp(22));
        content.addView(state, new LinearLayout.LayoutParams(-1, -2));
    }

    private void addText(String value, int size, int color, boolean bold) {
        content.addView(label(value, size, color, bold));
    }

    private void addOptionalDetail(ArrayList<SubscriptionDetail> items, String label, String value) {
        if (value != null && !value.isEmpty()) {
            items.add(new SubscriptionDetail(label, value));
        }
    }

    /**
     * Always two decimals with US grouping, whatever the device locale. For example, 15000 becomes
     * "15,000.00" and 0 becomes "0.00".
     */
    private String formatAmount(double amount) {
        NumberFormat amountFormat = NumberFormat.getNumberInstance(Locale.US);
        amountFormat.setMinimumFractionDigits(2);
        amountFormat.setMaximumFractionDigits(2);
        return amountFormat.format(amount);
    }

    /**
     * Tries each pattern in turn with strict parsing and returns the first that succeeds, as full
     * month name, day and four-digit year. Blank input, or input that matches no pattern, gives
     * "Not available".
     */
    private String formatDate(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "Not available";
        }

        // parse(String) accepts trailing text after a match. A date-only string fails the first
        // two patterns for lack of text and is caught by the last one.
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            SimpleDateFormat input = new SimpleDateFormat(pattern, Locale.US);
            input.setLenient(false);
            try {
                Date parsed = input.parse(value);
                return new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(parsed);
            } catch (ParseException ignored) {
                // Try the next date pattern.
            }
        }
        return "Not available";
    }

    /**
     * Only the first character is upper-cased, and the rest is kept as is. Null or empty input
     * returns "Subscription" rather than an empty plan name.
     */
    private String capitalize(String value) {
        if (value == null || value.isEmpty()) {
            return "Subscription";
        }
        return value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1);
    }

    /**
     * Creates a TextView with its size given in sp, as setTextSize(float) expects. Every text
     * element on both screens is built through here.
     */
    private TextView label(String text, float sizeSp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        view.setIncludeFontPadding(true);
        return view;
    }

    /**
     * Always returns an ImageView, which is blank if the asset is missing or cannot be decoded. An
     * undecodable stream makes decodeStream return null, which is turned into an IOException so
     * both failures are logged in one place.
     */
    private ImageView assetImage(String path, String description) {
        ImageView image = new ImageView(this);
        image.setContentDescription(description);
        try (InputStream input = getAssets().open(path)) {
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            if (bitmap == null) {
                throw new IOException("Image asset could not be decoded: " + path);
            }
            image.setImageBitmap(bitmap);
        } catch (IOException error) {
            Log.e("SubscriptionActivity", "Unable to load image asset: " + path, error);
        }
        return image;
    }

    /**
     * Height and top margin are given in dp and converted here. A height of 1 gives a hairline
     * rule at any density.
     */
    private void addDivider(LinearLayout parent, int color, int height, int topMargin) {
        View divider = new View(this);
        divider.setBackgroundColor(color);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(height));
        params.topMargin = dp(topMargin);
        parent.addView(divider, params);
    }

    /**
     * Fills a rounded rectangle and adds a stroke only when strokeWidth is above 0. Badges pass 0,
     * 0 to get a borderless pill.
     */
    private GradientDrawable shape(int color, int strokeColor, int strokeWidth, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    /**
     * Uses the theme's ripple background when the attribute resolves. Otherwise it falls back to a
     * plain rounded shape with no press feedback.
     */
    private Drawable selectableBackground() {
        TypedValue value = new TypedValue();
        boolean resolved = getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        if (resolved) {
            return getDrawable(value.resourceId);
        }
        return shape(surfaceColor(), Color.TRANSPARENT, 0, dp(20));
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, at density 2.75, dp(16)
     * gives 44 and dp(1) gives 3.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns 0 when the decor view has no root insets yet.
     */
    private int getBottomInset() {
        WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
        return insets == null ? 0 : insets.getSystemWindowInsetBottom();
    }

    /**
     * On the light receipt screen the page is a pale grey, set apart from the white receipt card.
     * Otherwise it matches the surface color.
     */
    private int pageBackgroundColor() {
        return receiptScreen && !darkTheme ? Color.rgb(243, 246, 250) : surfaceColor();
    }

    /**
     * Like every color helper below, this picks one of two fixed values from darkTheme.
     */
    private int surfaceColor() {
        return darkTheme ? Color.BLACK : Color.WHITE;
    }

    private int receiptCardColor() {
        return darkTheme ? Color.rgb(10, 10, 10) : Color.WHITE;
    }

    private int strongTextColor() {
        return darkTheme ? Color.WHITE : Color.rgb(15, 43, 61);
    }

    private int bodyTextColor() {
        return darkTheme ? Color.rgb(203, 213, 225) : Color.rgb(51, 65, 85);
    }

    private int mutedTextColor() {
        return darkTheme ? Color.rgb(163, 163, 163) : Color.rgb(100, 116, 139);
    }

    private int borderColor() {
        return darkTheme ? Color.rgb(38, 38, 38) : Color.rgb(237, 240, 244);
    }

    private int rowBorderColor() {
        return darkTheme ? Color.rgb(26, 26, 26) : Color.rgb(229, 231, 235);
    }

    private int dividerColor() {
        return darkTheme ? Color.rgb(38, 38, 38) : Color.rgb(226, 232, 240);
    }

    private int dividerSoftColor() {
        return darkTheme ? Color.rgb(26, 26, 26) : Color.rgb(241, 245, 249);
    }

    private int primaryColor() {
        return darkTheme ? Color.rgb(77, 148, 255) : Color.rgb(21, 101, 192);
    }

    private int receiptPrimarySoftColor() {
        return darkTheme ? Color.rgb(16, 34, 63) : Color.rgb(241, 247, 255);
    }

    private int successColor() {
        return darkTheme ? Color.rgb(52, 211, 153) : Color.rgb(16, 185, 129);
    }

    private int activeStatusBackground() {
        return darkTheme ? Color.rgb(10, 46, 31) : Color.rgb(220, 252, 231);
    }

    private int activeStatusTextColor() {
        return darkTheme ? Color.rgb(52, 211, 153) : Color.rgb(22, 101, 52);
    }

    private int mutedBackground() {
        return darkTheme ? Color.rgb(26, 26, 26) : Color.rgb(241, 245, 249);
    }

    private int dangerColor() {
        return darkTheme ? Color.rgb(252, 165, 165) : Color.rgb(185, 28, 28);
    }

    private int receiptBorderColor() {
        return darkTheme ? Color.rgb(38, 38, 38) : Color.rgb(226, 232, 240);
    }

    private int logoBorderColor() {
        return darkTheme ? Color.rgb(30, 58, 138) : Color.rgb(229, 238, 249);
    }

    private int actionsBackground() {
        return darkTheme ? Color.rgb(10, 10, 10) : Color.WHITE;
    }

    private int actionsBorderColor() {
        return darkTheme ? Color.rgb(38, 38, 38) : Color.rgb(226, 232, 240);
    }

    private int outlineBorderColor() {
        return darkTheme ? Color.rgb(51, 51, 51) : Color.rgb(219, 227, 236);
    }

    private int receiptButtonBorder() {
        return darkTheme ? Color.rgb(30, 58, 138) : Color.rgb(219, 234, 254);
    }

    /**
     * shutdownNow interrupts a request still running. A result posted before that is still ignored
     * by the isDestroyed check.
     */
    @Override
    protected void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Label and value pair for one cell in the history detail grid.
     */
    private static final class SubscriptionDetail {
        final String label;
        final String value;

        SubscriptionDetail(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    /**
     * Renders the on-screen receipt card as a single PDF page for the print framework. onLayout
     * saves the chosen attributes, and onWrite needs them to size the page, so onLayout must run
     * first, as the framework does. Both callbacks run on the main thread, which lets onWrite
     * measure and draw the view.
     */
    private final class ReceiptPrintAdapter extends PrintDocumentAdapter {
        private PrintAttributes printAttributes;

        @Override
        public void onLayout(PrintAttributes oldAttributes,
                             PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal,
                             LayoutResultCallback callback,
                             Bundle metadata) {
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            // Saved for onWrite, which builds the PrintedPdfDocument page size and margins from
            // these attributes.
            printAttributes = newAttributes;
            PrintDocumentInfo info = new PrintDocumentInfo.Builder("subscription-receipt.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(1)
                    .build();
            // Always reports exactly one page. true says the layout changed, so the framework asks
            // for a fresh write after each attribute change.
            callback.onLayoutFinished(info, true);
        }

        @Override
        public void onWrite(PageRange[] pages,
                            ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal,
                            WriteResultCallback callback) {
            // The requested pages argument is ignored. Page 0 is always written, and ALL_PAGES is
            // reported at the end.
            PrintedPdfDocument pdf = new PrintedPdfDocument(SubscriptionActivity.this, printAttributes);
            try {
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    return;
                }

                PdfDocument.Page page = pdf.startPage(0);
                // The content rect is the page minus its margins, in PDF points. The card's sizes
                // are in pixels, so it is laid out as wide as that width in dp, and its height
                // grows to fit its rows.
                Rect contentRect = page.getInfo().getContentRect();
                int cardWidth = Math.round(contentRect.width() * getResources().getDisplayMetrics().density);
                receiptCard.measure(
                        View.MeasureSpec.makeMeasureSpec(cardWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                );
                // Lays out the same view that is shown on screen at the page width, so the PDF
                // mirrors the current receipt content.
                receiptCard.layout(0, 0, cardWidth, receiptCard.getMeasuredHeight());

                // Scales evenly down to the page width, and further when the card is taller than
                // the page, so the whole receipt fits on a single page undistorted.
                float scale = Math.min(contentRect.width() / (float) Math.max(1, cardWidth),
                        contentRect.height() / (float) Math.max(1, receiptCard.getMeasuredHeight()));
                Canvas canvas = page.getCanvas();
                canvas.save();
                // Moves the origin to the top-left of the printable area so the card starts inside
                // the margins.
                canvas.translate(contentRect.left, contentRect.top);
                canvas.scale(scale, scale);
                receiptCard.draw(canvas);
                canvas.restore();
                pdf.finishPage(page);

                // The stream is closed right after writing. The destination descriptor itself
                // still belongs to the framework.
                try (FileOutputStream output = new FileOutputStream(destination.getFileDescriptor())) {
                    pdf.writeTo(output);
                }
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (IOException error) {
                Log.e("SubscriptionActivity", "Unable to print receipt.", error);
                callback.onWriteFailed("Unable to create the receipt PDF.");
            } finally {
                // The PDF is closed on every path, including cancellation and failure, to release
                // its native pages.
                pdf.close();
            }
        }
    }
}

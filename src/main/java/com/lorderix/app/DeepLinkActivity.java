/*
 * Turns an incoming https link into an in-app screen, then closes itself without showing any UI of
 * its own. onCreate checks the link's scheme and host, normalises its path, and compares that path
 * against a fixed chain of routes, each leading to one launch helper. Most routes open
 * MainActivity with a screen-name extra, and list routes also carry a material path. Detail routes
 * carry a numeric id from parsePositiveId and fall back to the matching list screen when the id is
 * missing or not positive. Each intent built in this class clears the existing task.
 */
package com.lorderix.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Locale;

public final class DeepLinkActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Links that fail the check (no data, a scheme other than https, or an unknown host) end
        // the activity at once with nothing launched.
        Uri uri = getIntent().getData();
        if (!isSupportedUri(uri)) {
            finish();
            return;
        }

        // A missing or empty path, as in a bare host link, is treated as "/" so it reaches the
        // home route.
        String path = uri.getPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        // Lower-casing with Locale.ROOT makes matching independent of the device language. For
        // example, "/Subscription.PHP" becomes "/subscription.php" here and then "/subscription"
        // after the suffix strip below.
        path = path.toLowerCase(Locale.ROOT);
        // Only a trailing ".php" is removed (the last four characters), so script-style page links
        // share routes with clean paths.
        if (path.endsWith(".php")) {
            path = path.substring(0, path.length() - 4);
        }
        // Each branch compares the whole normalised path exactly, so a subpath such as
        // "/materials/x" matches nothing and falls through to the final HOME default.
        if ("/subscription".equals(path)) {
            startActivity(SubscriptionActivity.createIntent(this));
        } else if ("/subscription_receipt".equals(path)) {
            // A missing or non-numeric id arrives as -1 and is passed to createReceiptIntent
            // unchanged.
            int receiptId = parsePositiveId(uri.getQueryParameter("id"));
            startActivity(SubscriptionActivity.createReceiptIntent(this, receiptId));
        } else if ("/live_landing".equals(path) || "/class_live".equals(path)) {
            Intent liveIntent = new Intent(this, MainActivity.class);
            liveIntent.putExtra("open_live_landing", true);
            liveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(liveIntent);
            // Passing 0 for both animations makes the switch to the live landing appear instant.
            overridePendingTransition(0, 0);
        } else if ("/materials".equals(path)) {
            startNativeMaterialsScreen("MATERIALS", null);
        } else if ("/programs".equals(path)) {
            startActivity(ProgrammesActivity.createIntent(this));
        } else if ("/adverts".equals(path)) {
            startActivity(AdvertsActivity.createIntent(this));
        } else if ("/library_books".equals(path)) {
            startNativeMaterialsScreen("LIBRARY_BOOKS", null);
        } else if ("/library_papers".equals(path)) {
            // These three list routes share the MATERIAL_LIST screen and differ only in the
            // material path extra.
            startNativeMaterialsScreen("MATERIAL_LIST", "materials/papers");
        } else if ("/papers_zip".equals(path)) {
            startNativeMaterialsScreen("MATERIAL_LIST", "materials/zip-papers");
        } else if ("/syllabus".equals(path)) {
            startNativeMaterialsScreen("MATERIAL_LIST", "materials/syllabus");
        } else if ("/book_detail".equals(path)) {
            startNativeResourceDetail("book", uri.getQueryParameter("id"));
        } else if ("/paper_detail".equals(path)) {
            startNativeResourceDetail("paper", uri.getQueryParameter("id"));
        } else if ("/view_zip_paper".equals(path)) {
            startNativeResourceDetail("zip", uri.getQueryParameter("id"));
        } else if ("/view_video".equals(path) || "/video_detail".equals(path)) {
            startNativeVideoDetail(uri);
        } else if ("/favorites".equals(path)) {
            startNativeMaterialsScreen("FAVORITES", null);
        } else if ("/assignments".equals(path)) {
            startNativeMaterialsScreen("ASSIGNMENTS", null);
        } else if ("/assignment_details".equals(path)) {
            // Ids below 1 are handled inside the helper by falling back to the assignments list.
            startNativeAssignmentDetail(parsePositiveId(uri.getQueryParameter("id")));
        } else if ("/results".equals(path)) {
            startNativeMaterialsScreen("RESULTS", null);
        } else if ("/history".equals(path)) {
            startNativeMaterialsScreen("HISTORY", null);
        } else if ("/free_videos".equals(path) || "/free-videos".equals(path)) {
            startNativeMaterialsScreen("FREE_VIDEOS", null);
        } else if ("/videos".equals(path) || "/all_videos".equals(path) || "/all-videos".equalsIgnoreCase(path) || "/".equals(path) || "/index".equals(path)) {
            startNativeMaterialsScreen("HOME", null);
        } else if ("/fees".equals(path)) {
            startNativeMaterialsScreen("FEES", null);
        } else if ("/learning_fees".equals(path) || "/pricing".equals(path) || "/learning-fees".equals(path)) {
            startNativeMaterialsScreen("LEARNING_FEES", null);
        } else if ("/settings".equals(path)) {
            startNativeMaterialsScreen("SETTINGS", null);
        } else if ("/profile".equals(path) || "/my_account".equals(path)) {
            startNativeMaterialsScreen("PROFILE", null);
        } else if ("/messages".equals(path) || "/chat".equals(path)) {
            startNativeMaterialsScreen("CHATS", null);
        } else if ("/notifications".equals(path)) {
            startNativeMaterialsScreen("NOTIFICATIONS", null);
        } else if ("/login".equals(path)) {
            startNativeMaterialsScreen("LOGIN", null);
        } else if ("/signup".equals(path) || "/register".equals(path)) {
            startNativeMaterialsScreen("SIGNUP", null);
        } else if ("/about".equals(path)) {
            startNativeMaterialsScreen("ABOUT", null);
        } else if ("/terms".equals(path) || "/terms_and_conditions".equals(path)) {
            startNativeMaterialsScreen("TERMS", null);
        } else if ("/privacy".equals(path) || "/privacy_policy".equals(path)) {
            startNativeMaterialsScreen("PRIVACY", null);
        } else if ("/faq".equals(path)) {
            startNativeMaterialsScreen("FAQ", null);
        } else if ("/contact".equals(path) || "/contact_us".equals(path)) {
            startNativeMaterialsScreen("CONTACT", null);
        } else if ("/referral".equals(path)) {
            startNativeMaterialsScreen("REFERRAL", null);
        } else if ("/downloads".equals(path)) {
            startNativeMaterialsScreen("DOWNLOADS", null);
        } else if ("/join".equals(path)) {
            startNativeMaterialsScreen("JOIN", null);
        } else if ("/team".equals(path) || "/our_team".equals(path)) {
            startNativeMaterialsScreen("OUR_TEAM", null);
        } else if ("/live_class".equals(path)) {
            startNativeMaterialsScreen("LIVE", null);
        } else {
            // An unrecognised path opens the home screen rather than closing without launching
            // anything.
            startNativeMaterialsScreen("HOME", null);
        }

        // Finishing after the launch keeps this activity from staying behind; it shows no content
        // itself.
        finish();
    }

    /**
     * The material path extra is attached only when non-null, so the receiver finds no key rather
     * than a null value. NEW_TASK together with CLEAR_TASK replaces whatever was already in the
     * target task.
     */
    private void startNativeMaterialsScreen(String screen, String materialPath) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("lymon_native_screen", screen);
        if (materialPath != null) {
            intent.putExtra("lymon_native_material_path", materialPath);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Precondition for the detail screen is an id of at least 1; for example, 0 or -1 opens the
     * ASSIGNMENTS list instead.
     */
    private void startNativeAssignmentDetail(int assignmentId) {
        if (assignmentId < 1) {
            startNativeMaterialsScreen("ASSIGNMENTS", null);
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("lymon_native_screen", "ASSIGNMENT_DETAIL");
        intent.putExtra("lymon_native_assignment_id", assignmentId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * All three resource types use the BOOK_DETAIL screen, with the type extra telling them apart.
     * On a bad id, "book" falls back to LIBRARY_BOOKS, "zip" to the zip-papers list, and any other
     * type to the papers list. For example, "/paper_detail?id=abc" parses to -1 and opens
     * MATERIAL_LIST with "materials/papers".
     */
    private void startNativeResourceDetail(String type, String value) {
        int resourceId = parsePositiveId(value);
        if (resourceId < 1) {
            if ("book".equals(type)) {
                startNativeMaterialsScreen("LIBRARY_BOOKS", null);
            } else {
                startNativeMaterialsScreen("MATERIAL_LIST", "zip".equals(type) ? "materials/zip-papers" : "materials/papers");
            }
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("lymon_native_screen", "BOOK_DETAIL");
        intent.putExtra("lymon_native_resource_type", type);
        intent.putExtra("lymon_native_resource_id", resourceId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void startNativeVideoDetail(Uri uri) {
        String value = uri.getQueryParameter("id");
        // "video_id" is consulted only when "id" is absent. An empty or invalid "id" does not fall
        // through: "?id=&video_id=7" gives "", which fails to parse, so the home screen opens.
        if (value == null) {
            value = uri.getQueryParameter("video_id");
        }
        int videoId = parsePositiveId(value);
        if (videoId < 1) {
            startNativeMaterialsScreen("HOME", null);
            return;
        }
        // Video detail goes straight to VideoDetailActivity rather than through MainActivity, with
        // the value from cookiesForTrustedPages attached under "video_cookies".
        Intent intent = new Intent(this, VideoDetailActivity.class);
        intent.putExtra("video_id", videoId);
        intent.putExtra("video_cookies", new StudentApi(this).cookiesForTrustedPages());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private boolean isSupportedUri(Uri uri) {
        // The scheme is compared ignoring case, so "HTTPS" passes, while "http" and any other
        // scheme are rejected.
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        // The host is lower-cased before an exact match against four fixed names, so any other
        // subdomain is rejected. Port, path and query play no part in this check.
        host = host.toLowerCase(Locale.ROOT);
        return "learnsite.example".equals(host)
            || "www.learnsite.example".equals(host)
            || "student.learnsite.example".equals(host)
            || "www.student.learnsite.example".equals(host);
    }

    /**
     * Returns the parsed value only when it is strictly positive. Null, non-numeric text, zero,
     * negatives and values beyond int range (which throw NumberFormatException) all give -1: "42"
     * gives 42, "0" gives -1, and "3000000000" gives -1.
     */
    private int parsePositiveId(String value) {
        if (value == null) {
            return -1;
        }
        try {
            int id = Integer.parseInt(value);
            return id > 0 ? id : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }
}

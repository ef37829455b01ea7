/*
 * Robolectric tests that open DeepLinkActivity with a VIEW intent for a portal link and inspect
 * the single activity it starts before finishing. That activity is either MainActivity, carrying
 * extras that name a native screen and its ids or material path, or a dedicated activity such as
 * SubscriptionActivity. Several tests then hand the forwarded intent to MainActivity and wait for
 * content from the stub portal that PortalTestSupport starts for each test. Foreign links start
 * nothing. Screens that need a session only load after signIn.
 */
package com.lorderix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest extends PortalTestSupport {
    /**
     * Builds DeepLinkActivity through setup with the link as the intent data. Every link must make
     * it finish at once. It returns the intent it started, or null when it started none, which the
     * foreign-link test relies on.
     */
    private Intent open(String link) {
        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * getShortClassName gives a leading-dot name such as ".SubscriptionActivity" for classes in
     * the app's package. Removing the dots leaves "SubscriptionActivity".
     */
    private static String target(Intent intent) {
        return intent.getComponent().getShortClassName().replace(".", "");
    }

    @Test
    public void aLinkOpensTheShellOnItsScreenAndTheShellShowsIt() {
        // The path is mixed case with a .PHP suffix on a www host, yet it is expected to route to
        // the paper's detail screen with type paper and id 31.
        Intent intent = open("https://www.learnsite.example/Paper_Detail.PHP?id=31");
        assertEquals("BOOK_DETAIL", intent.getStringExtra("lymon_native_screen"));
        assertEquals("paper", intent.getStringExtra("lymon_native_resource_type"));
        assertEquals(31, intent.getIntExtra("lymon_native_resource_id", 0));

        // The forwarded intent goes straight to MainActivity as its launch intent. waitUntil polls
        // because the paper's title only appears once the stub portal has answered.
        MainActivity shell = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitUntil("the paper", () -> showsText(decor(shell), "Mathematics Paper 1 (2025)"));
        // screen reads MainActivity's private currentScreen field reflectively.
        assertEquals("BOOK_DETAIL", ShellRoutingTest.screen(shell));
    }

    @Test
    public void listAndAssignmentRoutesCarryTheirExtras() throws Exception {
        // A list route carries a material path instead of an id, and the shell loads that list
        // from the portal.
        Intent syllabus = open("https://student.learnsite.example/syllabus");
        assertEquals("MATERIAL_LIST", syllabus.getStringExtra("lymon_native_screen"));
        assertEquals("materials/syllabus", syllabus.getStringExtra("lymon_native_material_path"));
        MainActivity shell = Robolectric.buildActivity(MainActivity.class, syllabus).setup().get();
        waitUntil("the syllabus", () -> showsText(decor(shell), "Form Four syllabus"));

        Intent assignment = open("https://learnsite.example/assignment_details.php?id=71");
        assertEquals("ASSIGNMENT_DETAIL", assignment.getStringExtra("lymon_native_screen"));
        assertEquals(71, assignment.getIntExtra("lymon_native_assignment_id", 0));
        // Signs in before the shell is built, so the assignment request carries the session
        // StudentApi keeps.
        signIn("amina");
        MainActivity detail = Robolectric.buildActivity(MainActivity.class, assignment).setup().get();
        waitUntil("the assignment", () -> showsText(decor(detail), "Algebra revision sheet"));
    }

    @Test
    public void badIdsFallBackToTheirLists() {
        // An id of 0 falls back to the assignments list, and a non-numeric id falls back to the
        // library list. A zip-paper link with no id still gets its material path. An empty id next
        // to a video_id goes HOME.
        assertEquals("ASSIGNMENTS", open("https://learnsite.example/assignment_details?id=0").getStringExtra("lymon_native_screen"));
        assertEquals("LIBRARY_BOOKS", open("https://learnsite.example/book_detail?id=x").getStringExtra("lymon_native_screen"));
        assertEquals("materials/zip-papers",
                open("https://learnsite.example/view_zip_paper").getStringExtra("lymon_native_material_path"));
        assertEquals("HOME", open("https://learnsite.example/view_video?id=&video_id=7").getStringExtra("lymon_native_screen"));
    }

    @Test
    public void activityRoutesOpenTheirActivities() {
        // Subscription links are matched despite upper-case path letters and the .PHP suffix.
        assertEquals("SubscriptionActivity", target(open("https://learnsite.example/Subscription.PHP")));
        Intent receipt = open("https://learnsite.example/subscription_receipt?id=abc");
        assertEquals("SubscriptionActivity", target(receipt));
        // A receipt id that is not a number, here abc, is sent as -1 rather than omitted, so the 0
        // default is never returned.
        assertEquals(-1, receipt.getIntExtra("subscription_receipt_id", 0));
        assertEquals("ProgrammesActivity", target(open("https://learnsite.example/programs")));
        assertEquals("AdvertsActivity", target(open("https://learnsite.example/adverts.php")));
        Intent video = open("https://learnsite.example/video_detail?video_id=11");
        assertEquals("VideoDetailActivity", target(video));
        assertEquals(11, video.getIntExtra("video_id", 0));
        // The live route is only checked for its boolean flag asking the target to open the live
        // landing.
        Intent live = open("https://learnsite.example/class_live.php");
        assertTrue(live.getBooleanExtra("open_live_landing", false));
    }

    @Test
    public void unknownPathsGoHomeAndForeignLinksOpenNothing() {
        // On a portal host, an unknown path and an empty path both go HOME. An http link and a
        // host that merely ends with the portal's name start nothing, so open returns null.
        assertEquals("HOME", open("https://www.student.learnsite.example/materials/x").getStringExtra("lymon_native_screen"));
        assertEquals("HOME", open("https://learnsite.example").getStringExtra("lymon_native_screen"));
        assertNull(open("http://learnsite.example/subscription"));
        assertNull(open("https://evil-learnsite.example/subscription"));
    }

    @Test
    public void aLiveLinkSignsInFirst() {
        // No one is signed in here, so once the main looper has run the shell's posted work, the
        // live link lands on the LOGIN screen.
        Intent live = open("https://learnsite.example/live_landing");
        MainActivity shell = Robolectric.buildActivity(MainActivity.class, live).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("LOGIN", ShellRoutingTest.screen(shell));
    }
}

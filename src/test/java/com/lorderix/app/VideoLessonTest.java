/*
 * Walks lesson screens as students with and without a subscription. It saves a lesson and plays
 * the saved copy offline, and signs in through the main shell to come back to an unlocked lesson.
 * It also covers the subscription prompt that leads to fees, and like and favourite toggles that
 * last across screens. Tests wait for text because lesson data arrives after setup. They then read
 * the VideoView's path or the next started intent to see where the screen went.
 */
package com.lorderix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoLessonTest extends PortalTestSupport {
    private VideoDetailActivity open(int videoId) {
        return Robolectric.buildActivity(VideoDetailActivity.class,
                new Intent(context, VideoDetailActivity.class).putExtra("video_id", videoId)).setup().get();
    }

    private static VideoView player(View view) {
        return find(view, VideoView.class);
    }

    @Test
    public void aSubscriberSavesTheLessonAndPlaysItAgainOffline() throws Exception {
        signIn("amina");
        VideoDetailActivity lesson = open(12);
        waitUntil("the lesson", () -> showsText(decor(lesson), "Simultaneous equations")
                && showsText(decor(lesson), "Watch"));
        click(decor(lesson), "Watch");
        waitUntil("the saved copy", () -> player(decor(lesson)) != null);
        File saved = VideoCache.findCachedFile(context, 12);
        // The saved file must be exactly 600 * 1024 = 614,400 bytes.
        assertEquals(600 * 1024, saved.length());
        // Playback must use the saved file's path, not a stream URL.
        assertEquals(saved.getAbsolutePath(), shadowOf(player(decor(lesson))).getVideoPath());

        click(decor(lesson), "Quadratic equations");
        // Tapping a related lesson must start a new detail screen for id 11 instead of reloading
        // this one.
        assertEquals(11, shadowOf(lesson).getNextStartedActivity().getIntExtra("video_id", 0));

        setOnline(false);
        VideoDetailActivity again = open(12);
        // Offline, the title must be on screen after a single idle of the main looper, without
        // polling.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(showsText(decor(again), "Simultaneous equations"));
        click(decor(again), "Watch");
        // The offline Watch must play the same saved path as before.
        assertEquals(saved.getAbsolutePath(), shadowOf(player(decor(again))).getVideoPath());
    }

    @Test
    public void signingInThroughTheShellReturnsAndReloadsTheLesson() {
        VideoDetailActivity lesson = open(12);
        waitUntil("the sign-in button", () -> showsText(decor(lesson), "Login to Watch"));
        click(decor(lesson), "Login to Watch");
        Intent login = shadowOf(lesson).getNextStartedActivity();
        assertTrue(login.getBooleanExtra("open_native_login", false));

        // The login intent is launched as-is in MainActivity, and its form is filled and
        // submitted; the shell must finish with RESULT_OK once signed in.
        MainActivity shell = Robolectric.buildActivity(MainActivity.class, login).setup().get();
        type(decor(shell), "Username or email", "amina");
        type(decor(shell), "Password", "amina-pass");
        click(decor(shell), "Sign In");
        waitUntil("the sign-in", shell::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(shell).getResultCode());

        // receiveResult hands the login result to the lesson, which must then reload and show
        // Watch in place of the sign-in button.
        shadowOf(lesson).receiveResult(login, Activity.RESULT_OK, null);
        waitUntil("the lesson to unlock", () -> showsText(decor(lesson), "Watch")
                && !showsText(decor(lesson), "Login to Watch"));
    }

    @Test
    public void aStudentWithoutASubscriptionIsSentToTheFees() throws Exception {
        // This student is expected to have no active subscription, so the lesson shows the
        // subscription message.
        signIn("brian");
        VideoDetailActivity lesson = open(12);
        waitUntil("the 403 answer", () -> showsText(decor(lesson), "This lesson requires an active subscription."));
        click(decor(lesson), "Pay Fees");
        Intent fees = shadowOf(lesson).getNextStartedActivity();
        assertOpensInApp(fees, "fees.php");
        // No file may be saved for a lesson the student cannot watch.
        assertNull(VideoCache.findCachedFile(context, 12));
    }

    @Test
    public void likeAndFavouriteChangeWhatThePortalKeeps() throws Exception {
        signIn("amina");
        VideoDetailActivity lesson = open(12);
        // The count starts at 8; one tap must raise it to 9 and show the Liked toast.
        waitUntil("the stats", () -> showsText(decor(lesson), "8 likes"));
        findDescription(decor(lesson), "Like video").performClick();
        waitUntil("the like", () -> showsText(decor(lesson), "9 likes"));
        assertEquals("Liked.", ShadowToast.getTextOfLatestToast());
        findDescription(decor(lesson), "Favorite").performClick();
        waitUntil("the favourite", () -> "Added to favourites.".equals(ShadowToast.getTextOfLatestToast()));

        // A new screen for the same lesson must show the kept like: the button reads Unlike video
        // and the count stays at 9.
        VideoDetailActivity again = open(12);
        waitUntil("the kept like", () -> findDescription(decor(again), "Unlike video") != null
                && showsText(decor(again), "9 likes"));
        assertNotNull(findDescription(decor(again), "Unlike video"));
    }
}

/*
 * Tests the home screen's ads block against the stub portal. The greeting header expands, after a
 * click, into slides whose buttons start either ReferralActivity or a VIEW intent for a portal
 * page. A second test stops the portal and checks when the ads request is retried. advance mixes
 * looper time with real sleeps, because the ads request runs on a worker that needs wall-clock
 * time to answer.
 */
package com.lorderix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorderix.stub.PortalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeAdsTest extends PortalTestSupport {
    /** Moves the clock on in small steps, giving the ads worker real time to answer between them. */
    private static void advance(long millis) throws InterruptedException {
        // Always moves in whole 250 ms steps, with a 50 ms real pause after each. For example,
        // advance(7000) idles 28 times and advance(6500) idles 26 times.
        for (long passed = 0; passed < millis; passed += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
    }

    @Test
    public void homeGreetsTheStudentThenShowsTheSlidesWhoseButtonsOpenTheirLinks() throws Exception {
        signIn("amina");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The greeting only appears once the signed-in student's name has loaded, hence the wait.
        waitUntil("the greeting", () -> shownText(decor(home), "Amina Njeri —  Welcome Back") != null);
        // Only the "Good " prefix of the greeting label is asserted.
        assertTrue(shownText(decor(home), "Amina Njeri").getText().toString().startsWith("Good "));
        // Slides stay hidden until the greeting header is clicked.
        assertEquals(null, shownText(decor(home), "Invite a friend"));

        ((View) shownText(decor(home), "Amina Njeri").getParent()).performClick();
        // The slide's first child becomes an ImageView only after its image has loaded, so the
        // test waits for it.
        TextView slideName = shownText(decor(home), "Invite a friend");
        ViewGroup slide = (ViewGroup) slideName.getParent();
        waitUntil("the slide image", () -> slide.getChildAt(0) instanceof ImageView);

        // The two slide buttons lead to different kinds of start: "Invite" starts
        // ReferralActivity, and "Practise" starts a VIEW intent for the portal's quiz page.
        click(decor(home), "Invite");
        assertEquals(ReferralActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        click(decor(home), "Practise");
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse(PORTAL + "quiz.php"), link.getData());
    }

    @Test
    public void aFailedRequestIsRetriedAfterADoublingDelay() throws Exception {
        // Keeps the stub's port, so the restarted portal listens where the API base property set
        // in startPortal still points.
        int port = Uri.parse(portal.apiBase()).getPort();
        portal.stop();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first request fails at once and the retry 5 s later fails too; the portal is back
        // before the next one, which waits 10 s more.
        advance(7000);
        portal = PortalServer.start(port, Paths.get("stubs/portal-data.json"));
        // By 7 s the portal is back, and by 13.5 s the retry due at 15 s has not yet run, so no
        // slides appear. At 19.5 s that retry has succeeded.
        advance(6500);
        assertFalse(showsText(decor(home), "Invite a friend"));
        advance(6000);
        waitUntil("the slides", () -> showsText(decor(home), "Invite a friend"));
    }
}

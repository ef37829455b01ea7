/*
 * Tests ProgrammesActivity against the stub portal. It lists programmes, filters them by
 * university chip and searches after a pause in typing. When offline, it shows either an error
 * with Retry or the list saved by an earlier load. The offline test relies on that saved list
 * outliving the first activity within the same test.
 */
package com.lorderix.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProgrammesTest extends PortalTestSupport {
    /**
     * Returns the decor view, because the tests only look at and click text inside it.
     */
    private View open() {
        return Robolectric.buildActivity(ProgrammesActivity.class, ProgrammesActivity.createIntent(context))
                .setup().get().getWindow().getDecorView();
    }

    @Test
    public void programmesAreListedByUniversityAndSearchedOnceTypingPauses() {
        View page = open();
        waitUntil("the programmes", () -> showsText(page, "Bachelor of Civil Engineering"));
        assertTrue(showsText(page, "Bachelor of Science in Nursing"));

        // The LU chip keeps nursing and hides civil engineering. "All Universities" brings the
        // full list back before the search.
        click(page, "LU");
        assertTrue(showsText(page, "Bachelor of Science in Nursing"));
        assertFalse(showsText(page, "Bachelor of Civil Engineering"));
        click(page, "All Universities");

        click(page, "Open search");
        type(page, "Search programmes, codes, subjects...", "engineering");
        // 200 ms of looper time after typing, the search is still pending. 300 ms later, two
        // engineering programmes are found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(showsText(page, "Searching..."));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(showsText(page, "2 programmes found"));
        assertTrue(showsText(page, "Bachelor of Electrical Engineering"));
        assertFalse(showsText(page, "Bachelor of Science in Nursing"));
    }

    @Test
    public void offlineShowsTheSavedListOrTheOfflineError() {
        // With no validated internet, the first open shows the error. Retry after going back
        // online loads the list.
        setOnline(false);
        View first = open();
        waitUntil("the offline error", () -> showsText(first, "Network error. Please connect to the internet"));
        setOnline(true);
        click(first, "Retry");
        waitUntil("the programmes", () -> showsText(first, "Bachelor of Civil Engineering"));

        setOnline(false);
        // A second activity opened offline still shows the programmes from the load above.
        View second = open();
        waitUntil("the saved programmes", () -> showsText(second, "Bachelor of Civil Engineering"));
    }
}

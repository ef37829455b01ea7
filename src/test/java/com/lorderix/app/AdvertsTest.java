/*
 * Drives AdvertsActivity under Robolectric. One test checks the list's status filters, search and
 * the Apply Online link. The other checks offline behaviour: the retry panel when nothing is
 * saved, and the saved list once an online load has happened.
 */
package com.lorderix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertsTest extends PortalTestSupport {
    /**
     * The exact text of the offline panel, checked before any list has loaded.
     */
    private static final String OFFLINE = "Network error. Please connect to the internet and try again.";

    /**
     * setup runs the full create, start and resume lifecycle, so loading begins as it would on a
     * device.
     */
    private AdvertsActivity open() {
        return Robolectric.buildActivity(AdvertsActivity.class, AdvertsActivity.createIntent(context)).setup().get();
    }

    @Test
    public void advertsAreListedFilteredByStatusAndSearched() {
        AdvertsActivity adverts = open();
        View page = decor(adverts);
        waitUntil("the adverts", () -> showsText(page, "Engineering Scholarship 2027"));
        assertTrue(showsText(page, "Nursing Diploma Intake"));
        assertTrue(showsText(page, "Teaching Internship"));

        click(page, "Closing Soon");
        assertTrue(showsText(page, "Nursing Diploma Intake"));
        assertFalse(showsText(page, "Engineering Scholarship 2027"));
        click(page, "Overdue");
        assertTrue(showsText(page, "Teaching Internship"));
        assertFalse(showsText(page, "Nursing Diploma Intake"));
        // Overdue adverts have no Apply Online button.
        assertFalse("an overdue advert takes no application", showsText(page, "Apply Online"));

        // The filter goes back to All before searching, so the later Apply Online tap finds the
        // engineering advert again.
        click(page, "All");
        click(page, "Search adverts");
        assertTrue(showsText(page, "Search Adverts"));
        // "lakeside" matches only the nursing advert, though its title does not contain the word.
        type(page, "Search university, title...", "lakeside");
        assertTrue(showsText(page, "1 result found"));
        assertTrue(showsText(page, "Nursing Diploma Intake"));
        assertFalse(showsText(page, "Engineering Scholarship 2027"));
        click(page, "Close");

        click(page, "Apply Online");
        Intent apply = shadowOf(adverts).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, apply.getAction());
        // Applying opens the advert's link as a plain VIEW intent with the link's address as data.
        assertEquals(Uri.parse("https://apply.highland.example/engineering"), apply.getData());
    }

    @Test
    public void offlineShowsTheSavedListOrThePanelThatRetries() {
        setOnline(false);
        View first = decor(open());
        waitUntil("the offline panel", () -> showsText(first, OFFLINE));
        // The retry only works after going back online; this successful load is what lets the
        // second offline open show the saved list.
        setOnline(true);
        click(first, "Try again");
        waitUntil("the adverts", () -> showsText(first, "Engineering Scholarship 2027"));

        setOnline(false);
        View second = decor(open());
        // With a saved copy, offline shows the list with a notice instead of the retry panel.
        waitUntil("the saved adverts", () -> showsText(second, "Showing saved adverts while offline."));
        assertTrue(showsText(second, "Engineering Scholarship 2027"));
    }
}

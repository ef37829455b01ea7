/*
 * Drives the subscription history and receipt screens as a signed-in student, then checks that the
 * receipt prints as one A4 page. The print manager shadow keeps the adapter that the screen hands
 * to PrintManager.print, so the test can call its onLayout directly. That field is static, so it
 * is cleared before the click that should fill it. The other tests check that a receipt of another
 * account or with id 0 shows the not-found text, and that the history without a session shows the
 * load error.
 */
package com.lorderix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SubscriptionTest.CapturingPrintManager.class)
public class SubscriptionTest extends PortalTestSupport {
    private static final String NOT_FOUND = "This receipt could not be found or does not belong to your account.";

    /** The host has no print service; this keeps what the app hands to it. */
    @Implements(PrintManager.class)
    public static class CapturingPrintManager {
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter printAdapter, PrintAttributes attributes) {
            // Returning null instead of a PrintJob is enough here because the test only reads the
            // captured adapter.
            adapter = printAdapter;
            return null;
        }
    }

    private static SubscriptionActivity open(Intent intent) {
        // Robolectric's setup runs create, start, post-create and resume, and makes the activity
        // visible, so its views exist when this returns.
        return Robolectric.buildActivity(SubscriptionActivity.class, intent).setup().get();
    }

    @Test
    public void historyOpensAReceiptThatPrintsAsOnePage() throws Exception {
        signIn("amina");
        SubscriptionActivity history = open(SubscriptionActivity.createIntent(context));
        // The test waits for the first plan name before checking the other rows, which appear only
        // once the history has loaded.
        waitUntil("the history", () -> showsText(decor(history), "Monthly plan"));
        assertTrue(showsText(decor(history), "MK 15,000.00"));
        assertTrue(showsText(decor(history), "Weekly plan"));
        // This reference belongs to another student's record, so its absence shows that the
        // history holds only the signed-in account's plans.
        assertFalse("another student's record", showsText(decor(history), "PLM22QA1"));

        click(decor(history), "Print / Save receipt as PDF");
        // The button starts a new activity instead of changing this screen, so the receipt is
        // opened from the intent the history tried to start.
        SubscriptionActivity receipt = open(shadowOf(history).getNextStartedActivity());
        waitUntil("the receipt", () -> showsText(decor(receipt), "Receipt #LYM-7"));
        assertTrue(showsText(decor(receipt), "Amina Njeri"));
        assertTrue(showsText(decor(receipt), "QKX81TR2"));

        // Cleared first so that an adapter from an earlier print cannot make the check pass; if
        // the click stores none, onLayout below throws on null.
        CapturingPrintManager.adapter = null;
        click(decor(receipt), "Print / Save as PDF");
        int[] pages = new int[1];
        // The old attributes and the extras are passed as null, and only the callback's page count
        // is read; the assert below relies on onLayoutFinished being called before onLayout
        // returns.
        CapturingPrintManager.adapter.onLayout(null, new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build(), new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        pages[0] = info.getPageCount();
                    }
                }, null);
        assertEquals(1, pages[0]);
    }

    @Test
    public void receiptsThatAreNotTheStudentsOrNotThereShowTheNotFoundMessage() throws Exception {
        signIn("amina");
        // Receipt 9 is expected to belong to another student and id 0 to match no receipt; both
        // give the same message.
        SubscriptionActivity other = open(SubscriptionActivity.createReceiptIntent(context, 9));
        waitUntil("the not-found message", () -> showsText(decor(other), NOT_FOUND));
        SubscriptionActivity none = open(SubscriptionActivity.createReceiptIntent(context, 0));
        // There is no wait here: the id 0 message must already be on screen when setup returns.
        assertTrue(showsText(decor(none), NOT_FOUND));
    }

    @Test
    public void historyWithoutASessionShowsTheLoadError() {
        // There is no signIn, so the history request carries no session.
        SubscriptionActivity history = open(SubscriptionActivity.createIntent(context));
        waitUntil("the error", () -> showsText(decor(history), "load your subscription history"));
    }
}

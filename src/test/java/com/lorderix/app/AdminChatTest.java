/*
 * Drives AdminChatActivity under Robolectric against the stub portal that the PortalTestSupport
 * helpers reach. Each test signs in as amina and opens Grace Wanjiru's empty chat through
 * openChatWithGrace. The tests cover four cases: a question asked from a lesson carries that video
 * on its first message only and can then be deleted for everyone; the typing notice is posted and
 * then withdrawn; a chat opened while a poll hangs still loads; and blank or offline messages are
 * not sent. Time passes by idling the main looper's clock while waitUntil waits for each result.
 */
package com.lorderix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class AdminChatTest extends PortalTestSupport {
    /**
     * Requires the stub's administrator list to include both names, and returns with the chat open
     * and still empty, which the later tests rely on.
     */
    private static AdminChatActivity openChatWithGrace(Intent intent) {
        AdminChatActivity chat = Robolectric.buildActivity(AdminChatActivity.class, intent).setup().get();
        waitUntil("the administrators", () -> showsText(decor(chat), "Grace Wanjiru"));
        // An administrator without a full name is listed by name.
        assertTrue(showsText(decor(chat), "Support Desk"));
        click(decor(chat), "Grace Wanjiru");
        waitUntil("the empty chat", () -> showsText(decor(chat), "Start the conversation"));
        return chat;
    }

    /**
     * The hint text finds the input field and the "Send message" label finds the send control.
     */
    private static void send(AdminChatActivity chat, String text) {
        type(decor(chat), "Type a message...", text);
        click(decor(chat), "Send message");
    }

    @Test
    public void aQuestionAboutAVideoCarriesItThenCanBeDeletedForEveryone() throws Exception {
        signIn("amina");
        VideoDetailActivity lesson = Robolectric.buildActivity(VideoDetailActivity.class,
                new Intent(context, VideoDetailActivity.class).putExtra("video_id", 12)).setup().get();
        waitUntil("the lesson", () -> showsText(decor(lesson), "Simultaneous equations"));
        click(decor(lesson), "Ask a question");
        // The intent that the lesson's "Ask a question" started is replayed into the chat, so
        // whatever the lesson put in it reaches the chat screen.
        AdminChatActivity chat = openChatWithGrace(shadowOf(lesson).getNextStartedActivity());

        send(chat, "How do I eliminate y?");
        waitUntil("the sent question", () -> showsText(decor(chat), "How do I eliminate y?"));
        waitUntil("the video card", () -> showsText(decor(chat), "view_video.php?id=12"));
        send(chat, "Thank you");
        waitUntil("the second message", () -> showsText(decor(chat), "Thank you"));
        // Exactly one card after two messages: the video link is attached to the first message
        // only.
        assertEquals("only the first message carries the video", 1, portalVideoCards(chat));

        click(decor(chat), "view_video.php?id=12");
        Intent video = shadowOf(chat).getNextStartedActivity();
        assertEquals(12, video.getIntExtra("video_id", 0));

        // A long click enters selection mode, which the "1 selected" count confirms.
        findText(decor(chat), "Thank you").performLongClick();
        assertTrue(showsText(decor(chat), "1 selected"));
        click(decor(chat), "Delete selected messages");
        // The delete options open as a dialog, so the next click searches that dialog's views
        // rather than the activity's.
        Dialog sheet = ShadowDialog.getLatestDialog();
        click(sheet.getWindow().getDecorView(), "Delete for everyone");
        waitUntil("the deleted message", () -> showsText(decor(chat), "This message was deleted"));
        assertFalse(showsText(decor(chat), "Thank you"));
    }

    /**
     * Counts only TextViews whose whole text is the card link, so a message that merely contains
     * the link is not counted.
     */
    private static int portalVideoCards(AdminChatActivity chat) {
        int cards = 0;
        for (android.widget.TextView text : texts(decor(chat))) {
            if (text.getText().toString().equals("view_video.php?id=12")) {
                cards++;
            }
        }
        return cards;
    }

    @Test
    public void typingIsAnnouncedAndWithdrawnAfterAPause() throws Exception {
        signIn("amina");
        AdminChatActivity chat = openChatWithGrace(AdminChatActivity.createIntent(context, 0, null, null));
        type(decor(chat), "Type a message...", "Hel");
        // Advancing the looper 400 ms lets the app's delayed typing announcement run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        waitUntil("the typing notice", () -> portal.typing("amina", 5));
        long noticed = System.currentTimeMillis();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2200));
        waitUntil("the notice to end", () -> !portal.typing("amina", 5));
        // Looper time and wall time differ: the 2200 ms idle is simulated, so under 3000 real ms
        // shows the notice ended because the app withdrew it.
        assertTrue("withdrawn by the app, not left to expire", System.currentTimeMillis() - noticed < 3000);
    }

    @Test
    public void anotherChatOpenedWhileAPollIsRunningStillLoads() throws Exception {
        signIn("amina");
        AdminChatActivity chat = openChatWithGrace(AdminChatActivity.createIntent(context, 0, null, null));
        // The next poll reaches a portal that takes the request and leaves it unanswered.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(10000);
            // StudentApi reads the base on every request, so the next poll goes to the silent
            // socket.
            System.setProperty(StudentApi.API_BASE_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort() + "/api/");
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2500));
            Socket poll = silent.accept();
            // The base is restored before anything else runs, so only the held poll stays
            // unanswered and the next chat loads from the stub.
            System.setProperty(StudentApi.API_BASE_PROPERTY, portal.apiBase());
            chat.onBackPressed();
            waitUntil("the administrators", () -> showsText(decor(chat), "Support Desk"));
            click(decor(chat), "Support Desk");
            // Closing the socket ends the held poll only after the second chat has been opened,
            // which is the overlap under test.
            poll.close();
        }
        waitUntil("the second chat", () -> showsText(decor(chat), "Start the conversation"));
    }

    @Test
    public void aMessageIsSentOnlyWhenThereIsOneAndTheDeviceIsOnline() throws Exception {
        signIn("amina");
        AdminChatActivity chat = openChatWithGrace(AdminChatActivity.createIntent(context, 0, null, null));
        send(chat, "   ");
        // Real sleep and then a looper idle give any background answer time to post a toast before
        // the check.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull("the portal refuses an empty message with a notice", ShadowToast.getTextOfLatestToast());

        setOnline(false);
        send(chat, "Hello");
        assertEquals("Connect to the internet to send your message.", ShadowToast.getTextOfLatestToast());
        // The offline send leaves the conversation empty.
        assertTrue(showsText(decor(chat), "Start the conversation"));
    }
}

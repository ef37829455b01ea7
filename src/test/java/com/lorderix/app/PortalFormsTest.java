/*
 * Fills in the referral, password-reset, contact and community-join forms against the stub portal.
 * Each test first checks the local message for empty input, then a refusal from the portal, and
 * then success. Successful submissions are confirmed by reading the portal's state back through
 * StudentApi, which shares the session signIn leaves behind, or through the stub's stored contact
 * messages.
 */
package com.lorderix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortalFormsTest extends PortalTestSupport {
    /**
     * setup runs the activity through create, start and resume, so its views exist before the test
     * reads them.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void aSharedReferralLinkSignsAFriendUpWithTheCode() throws Exception {
        // Signs in as amina so the referral page loads her code and points.
        signIn("amina");
        ReferralActivity referral = open(ReferralActivity.class, ReferralActivity.createIntent(context));
        waitUntil("the code", () -> showsText(decor(referral), "AMINA25"));
        assertTrue(showsText(decor(referral), "120 points"));
        click(decor(referral), "Share my link");
        // The share button starts a chooser, and the actual share intent is carried in the
        // chooser's EXTRA_INTENT.
        Intent shared = shadowOf(referral).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        String link = text.substring(text.indexOf("https://"));

        // Opening the shared link in the in-app web activity makes it start AuthActivity. That
        // started intent is then used to build the sign-up screen.
        TrustedWebViewActivity web = open(TrustedWebViewActivity.class,
                new Intent(context, TrustedWebViewActivity.class).putExtra("trusted_url", link));
        AuthActivity signup = open(AuthActivity.class, shadowOf(web).getNextStartedActivity());
        // A form with blank fields is refused on screen, and the message leaves out the referral
        // code.
        click(decor(signup), "Create Account");
        assertTrue(showsText(decor(signup), "Fill in every field except the referral code."));

        type(decor(signup), "Full name", "Chris Mwangi");
        type(decor(signup), "Email or phone", "chris@student.example");
        // brian is already a username in the stub data, so the portal refuses the sign-up.
        type(decor(signup), "Username", "brian");
        type(decor(signup), "Password", "chris-pass");
        type(decor(signup), "For example Form Four", "Form Three");
        click(decor(signup), "Create Account");
        waitUntil("the portal's refusal", () -> showsText(decor(signup), "That username is already taken."));

        type(decor(signup), "Username", "chris");
        click(decor(signup), "Create Account");
        // Success finishes AuthActivity and starts MainActivity. After this the session belongs to
        // chris, so the next call reads his own code.
        waitUntil("the shell", signup::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
        assertEquals("CHRIS10", new StudentApi(context).get("referral").getString("referral_code"));
        signIn("amina");
        // Signing back in as amina shows her points rising from 120 to 170, which is 50 for the
        // friend who signed up with her code.
        assertEquals(170, new StudentApi(context).get("referral").getInt("points"));
    }

    @Test
    public void passwordResetAsksThePortalForAKnownEmail() {
        // The "forgot" mode opens the password-reset form directly.
        AuthActivity forgot = open(AuthActivity.class, AuthActivity.createIntent(context, "forgot"));
        click(decor(forgot), "Send reset link");
        assertTrue(showsText(decor(forgot), "Enter your email."));
        type(decor(forgot), "Email", "nobody@student.example");
        click(decor(forgot), "Send reset link");
        // An email the portal does not know is refused with a message naming it. A known email
        // gets a confirmation naming the address.
        waitUntil("the refusal", () -> showsText(decor(forgot), "No account uses nobody@student.example."));
        type(decor(forgot), "Email", "amina@student.example");
        click(decor(forgot), "Send reset link");
        waitUntil("the answer", () -> showsText(decor(forgot), "A reset link was sent to amina@student.example."));
    }

    @Test
    public void contactMessagesReachThePortalAndJoiningNeedsASession() throws Exception {
        ContactJoinActivity contact = open(ContactJoinActivity.class, ContactJoinActivity.contactIntent(context));
        click(decor(contact), "Send");
        assertTrue(showsText(decor(contact), "Fill in your name, contact and message."));
        type(decor(contact), "Your name", "Amina");
        type(decor(contact), "Email or phone", "amina@student.example");
        type(decor(contact), "Message", "When does the next live class start?");
        click(decor(contact), "Send");
        waitUntil("the confirmation", () -> showsText(decor(contact), "Thank you, Amina."));
        // The stub keeps the messages it received, so index 0 is the one just sent.
        assertEquals("When does the next live class start?", portal.contactMessages().getJSONObject(0).getString("message"));

        // No signIn has happened yet in this test, so the portal refuses the join. The same form
        // succeeds after amina signs in.
        ContactJoinActivity signedOut = open(ContactJoinActivity.class, ContactJoinActivity.joinIntent(context));
        click(decor(signedOut), "Join the community");
        waitUntil("the refusal", () -> showsText(decor(signedOut), "Please sign in first."));
        signIn("amina");
        ContactJoinActivity join = open(ContactJoinActivity.class, ContactJoinActivity.joinIntent(context));
        click(decor(join), "Join the community");
        waitUntil("the welcome", () -> showsText(decor(join), "Welcome to the community, Amina Njeri!"));
    }
}

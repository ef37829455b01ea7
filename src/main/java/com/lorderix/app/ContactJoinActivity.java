/*
 * The contact form and the join page of the student community. The contact message is posted to
 * the portal and its confirmation shown; the join action asks the portal to add the signed-in
 * student and shows its answer.
 */
package com.lorderix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Builds either the join page or the contact form on a PortalPage, chosen by a boolean extra that
 * only joinIntent sets. Both paths send their request through page.call and show the result in one
 * status line: the failure text, or the response's message with a fixed fallback. The page built
 * in onCreate is closed in onDestroy.
 */
public final class ContactJoinActivity extends Activity {
    /**
     * Private key; callers choose the page through contactIntent or joinIntent rather than setting
     * the extra themselves.
     */
    private static final String EXTRA_JOIN = "contact_join";

    private PortalPage page;

    static Intent contactIntent(Context context) {
        return new Intent(context, ContactJoinActivity.class);
    }

    static Intent joinIntent(Context context) {
        return new Intent(context, ContactJoinActivity.class).putExtra(EXTRA_JOIN, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as false, so the plain intent from contactIntent shows the contact
        // form.
        if (getIntent().getBooleanExtra(EXTRA_JOIN, false)) {
            page = new PortalPage(this, "Join");
            page.addText("Learn, share and discuss together", 18, true);
            page.addText("Join the student community to talk with classmates and tutors.", 14, false);
            TextView status = page.addText("", 13, false);
            // The join request posts an empty JSON object. The page has no input to check, and the
            // button stays enabled, so each tap sends a request.
            page.addButton("Join the community", () -> page.call(
                    api -> api.post("community/join", new JSONObject()),
                    (response, failure) -> status.setText(failure != null
                            ? failure : response.optString("message", "You have joined."))));
            // Returning here keeps the contact form from being built below the join page.
            return;
        }
        page = new PortalPage(this, "Contact Us");
        EditText name = page.addField("Your name", InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        EditText email = page.addField("Email or phone", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText message = page.addField("Message",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        TextView status = page.addText("", 13, false);
        page.addButton("Send", () -> {
            // Each field is trimmed before the check, so whitespace alone counts as empty, and all
            // three are required.
            if (name.getText().toString().trim().isEmpty() || email.getText().toString().trim().isEmpty()
                    || message.getText().toString().trim().isEmpty()) {
                status.setText("Fill in your name, contact and message.");
                return;
            }
            status.setText("Sending...");
            page.call(api -> {
                JSONObject body = new JSONObject();
                body.put("name", name.getText().toString().trim());
                body.put("email_phone", email.getText().toString().trim());
                body.put("message", message.getText().toString().trim());
                return api.post("contact", body);
            }, (response, failure) -> {
                // On success the portal's message is shown, or "Your message was sent." when the
                // response carries none.
                status.setText(failure != null
                        ? failure : response.optString("message", "Your message was sent."));
                // Only a successful send clears the message. Name and contact stay filled, and
                // after a failure the typed message is kept for another try.
                if (failure == null) {
                    message.setText("");
                }
            });
        });
    }

    @Override
    protected void onDestroy() {
        page.close();
        super.onDestroy();
    }
}

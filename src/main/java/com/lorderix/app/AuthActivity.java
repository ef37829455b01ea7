/*
 * The app's own sign-up and password-reset forms, opened by the shell's routing and by portal
 * links. Sign-up posts the student's details (with a referral code when one came with the link);
 * the portal answers with its session cookies, which StudentApi keeps, and the shell then opens
 * signed in. The reset form asks the portal to mail a reset link.
 */
package com.lorderix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Builds one of two forms in code on a PortalPage, chosen once in onCreate from the mode extra:
 * "forgot" gives the reset form, and any other value or none gives sign-up. Each form checks its
 * own fields when its button is tapped, then hands page.call two lambdas. The first builds a JSON
 * body and posts it through the api. The second gets the response or a failure text and updates
 * the status line. The page built in onCreate is closed in onDestroy.
 */
public final class AuthActivity extends Activity {
    static final String EXTRA_MODE = "auth_mode";
    static final String EXTRA_REFERRAL = "auth_referral_code";

    private PortalPage page;

    /**
     * Overload with no referral, so the sign-up form starts with an empty referral field.
     */
    static Intent createIntent(Context context, String mode) {
        return createIntent(context, mode, null);
    }

    static Intent createIntent(Context context, String mode, String referral) {
        Intent intent = new Intent(context, AuthActivity.class);
        intent.putExtra(EXTRA_MODE, mode);
        // A null referral is stored as it is; buildSignup turns a missing or null extra into empty
        // text.
        intent.putExtra(EXTRA_REFERRAL, referral);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the exact string "forgot" picks the reset form; null, "signup" or any other mode
        // falls through to sign-up.
        if ("forgot".equals(getIntent().getStringExtra(EXTRA_MODE))) {
            buildForgot();
        } else {
            buildSignup();
        }
    }

    @Override
    protected void onDestroy() {
        if (page != null) {
            page.close();
        }
        super.onDestroy();
    }

    private void buildSignup() {
        page = new PortalPage(this, "Create Account");
        EditText fullName = page.addField("Full name", InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        EditText email = page.addField("Email or phone", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText username = page.addField("Username", InputType.TYPE_CLASS_TEXT);
        EditText password = page.addField("Password",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        page.addText("Education Level", 13, false);
        EditText education = page.addField("For example Form Four", InputType.TYPE_CLASS_TEXT);
        EditText referral = page.addField("Referral code (optional)", InputType.TYPE_CLASS_TEXT);
        // Prefills the referral code that came with the link; the student can still edit or clear
        // it.
        String referralCode = getIntent().getStringExtra(EXTRA_REFERRAL);
        referral.setText(referralCode == null ? "" : referralCode);
        TextView status = page.addText("", 13, false);
        // The button is added with an empty action and given its real listener next, because that
        // listener disables and re-enables this same button, which exists only once addButton
        // returns.
        Button submit = page.addButton("Create Account", () -> { });
        submit.setOnClickListener(view -> {
            // Referral is left out of this check, so an empty code passes; a field holding only
            // spaces counts as empty, since "  " trims to "".
            EditText[] required = {fullName, email, username, password, education};
            for (EditText field : required) {
                if (field.getText().toString().trim().isEmpty()) {
                    status.setText("Fill in every field except the referral code.");
                    return;
                }
            }
            // Disabled before the request so a second tap cannot post a second sign-up; only the
            // failure path enables it again.
            submit.setEnabled(false);
            status.setText("Creating your account...");
            page.call(api -> {
                JSONObject body = new JSONObject();
                body.put("full_name", fullName.getText().toString().trim());
                body.put("email_phone", email.getText().toString().trim());
                body.put("username", username.getText().toString().trim());
                // The password is sent as typed and not trimmed like the other fields, so leading
                // or trailing spaces stay part of it.
                body.put("password", password.getText().toString());
                body.put("education_level", education.getText().toString().trim());
                // An empty referral code is still sent, as "", rather than left out of the body.
                body.put("referral_code", referral.getText().toString().trim());
                return api.post("auth/signup", body);
            }, (response, failure) -> {
                if (failure != null) {
                    submit.setEnabled(true);
                    status.setText(failure);
                    return;
                }
                // The portal's answer carries the new session, so the shell opens signed in.
                Intent shell = new Intent(this, MainActivity.class);
                // Clearing the task starts a new shell, whose onCreate reads the stored session.
                // An older shell would still hold the isLoggedIn value from when it was created.
                shell.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(shell);
                finish();
            });
        });
    }

    private void buildForgot() {
        page = new PortalPage(this, "Reset Password");
        page.addText("Enter the email of your account and we will send you a reset link.", 14, false);
        EditText email = page.addField("Email", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        TextView status = page.addText("", 13, false);
        // This button is not disabled while a request runs; each tap with a non-empty address
        // sends its own request.
        page.addButton("Send reset link", () -> {
            String address = email.getText().toString().trim();
            if (address.isEmpty()) {
                status.setText("Enter your email.");
                return;
            }
            status.setText("Sending...");
            // The reply shows the failure text, or on success the portal's message, falling back
            // to "Check your email." when the response has none.
            page.call(api -> {
                JSONObject body = new JSONObject();
                body.put("email", address);
                return api.post("auth/forgot", body);
            }, (response, failure) -> status.setText(
                    failure != null ? failure : response.optString("message", "Check your email.")));
        });
    }
}

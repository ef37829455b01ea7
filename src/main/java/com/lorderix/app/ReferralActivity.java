/*
 * The signed-in student's referral code and points, from the portal, with a share action whose
 * link opens the portal's sign-up with that code.
 */
package com.lorderix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

public final class ReferralActivity extends Activity {
    static final String SIGNUP_URL = "https://www.student.learning-portal.example/signup.php?referral_code=";

    private PortalPage page;

    static Intent createIntent(Context context) {
        return new Intent(context, ReferralActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = new PortalPage(this, "Referral & Earn");
        page.addText("Invite friends with your code and earn points towards your subscription.", 14, false);
        TextView code = page.addText("Loading...", 22, true);
        TextView points = page.addText("", 14, false);
        // Starts as a no-op and disabled; the real share listener is set only once the code has
        // loaded.
        Button share = page.addButton("Share my link", () -> { });
        share.setEnabled(false);
        // StudentApi.get also stores this answer in its response cache under "referral".
        page.call(api -> api.get("referral"), (response, failure) -> {
            // On failure the message replaces "Loading...", the points line stays empty and
            // sharing stays disabled.
            if (failure != null) {
                code.setText(failure);
                return;
            }
            String referralCode = response.optString("referral_code");
            code.setText(referralCode);
            // optInt gives 0 when the portal sends no points value.
            points.setText(response.optInt("points") + " points");
            share.setEnabled(true);
            share.setOnClickListener(view -> {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, "Join me on the student portal: "
                        + SIGNUP_URL + android.net.Uri.encode(referralCode));
                startActivity(Intent.createChooser(send, "Share referral link"));
            });
        });
    }

    @Override
    protected void onDestroy() {
        // Shuts down the page's worker, so a pending referral call does not outlive the screen.
        page.close();
        super.onDestroy();
    }
}

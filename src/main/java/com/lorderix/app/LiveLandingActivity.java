/*
 * The live lessons landing. Its action opens the portal's live class page in the trusted web
 * view with the StudentApi session; back returns to the shell, which restores its screen.
 */
package com.lorderix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class LiveLandingActivity extends Activity {
    static final String LIVE_CLASS_URL = "https://www.student.learning-portal.example/live_class.php";

    private PortalPage page;

    static Intent createIntent(Context context) {
        return new Intent(context, LiveLandingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = new PortalPage(this, "Live Lessons");
        page.addText("Join your class live, ask questions and learn with your tutor in real time.", 14, false);
        page.addButton("Join live class", () -> {
            Intent intent = new Intent(this, TrustedWebViewActivity.class);
            intent.putExtra(TrustedWebViewActivity.EXTRA_URL, LIVE_CLASS_URL);
            intent.putExtra(TrustedWebViewActivity.EXTRA_COOKIES, page.api.cookiesForTrustedPages());
            startActivity(intent);
        });
    }

    @Override
    protected void onDestroy() {
        page.close();
        super.onDestroy();
    }
}

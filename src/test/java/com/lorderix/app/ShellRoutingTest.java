package com.lorderix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShellRoutingTest extends PortalTestSupport {
    private View homeContentsFirstChild(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        return first(decor);
    }

    private static View first(View view) {
        if (view instanceof ScrollView && ((ScrollView) view).getChildAt(0) instanceof LinearLayout) {
            return ((LinearLayout) ((ScrollView) view).getChildAt(0)).getChildAt(0);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = first(group.getChildAt(index));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void launcherOpensHomeWithAds() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitUntil("home ads", () -> homeContentsFirstChild(activity) instanceof HomeAdsView);
        waitUntil("ad slides", () -> showsText(activity.getWindow().getDecorView(), "Invite a friend"));
    }
}

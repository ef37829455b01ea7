package com.lorderix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric hosts the app and launches one activity the way the system would, with
 * the network online and StudentApi pointed at the stub portal, then prints the window's visible
 * texts and writes start-output/screen.png. Run by the README's start command (not by mvn test).
 *   -Dportal=URL       the stub's API base (default http://127.0.0.1:8089/api/)
 *   -Dactivity=NAME    an activity of com.lorderix.app (default MainActivity)
 *   -Dextras=k=v,k=v   extras for it (whole numbers go as int)
 *   -Dlink=URL         a deep link, opened through DeepLinkActivity instead
 *   -Duser=NAME        sign in as this stub student first
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty(StudentApi.API_BASE_PROPERTY, System.getProperty("portal", "http://127.0.0.1:8089/api/"));
        PortalTestSupport.reportOnline(app, true);
        String user = System.getProperty("user", "");
        if (!user.isEmpty()) {
            PortalTestSupport.signIn(app, user);
        }
        Intent intent;
        String link = System.getProperty("link", "");
        if (!link.isEmpty()) {
            Robolectric.buildActivity(DeepLinkActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
            intent = shadowOf(app).getNextStartedActivity();
            if (intent == null) {
                System.out.println("The link opened nothing.");
                return;
            }
        } else {
            intent = new Intent(app, Class.forName("com.lorderix.app." + System.getProperty("activity", "MainActivity")));
            for (String pair : System.getProperty("extras", "").split(",")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2) {
                    if (parts[1].matches("-?\\d+")) {
                        intent.putExtra(parts[0], Integer.parseInt(parts[1]));
                    } else {
                        intent.putExtra(parts[0], parts[1]);
                    }
                }
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        long settle = System.currentTimeMillis() + 3000;
        PortalTestSupport.waitUntil("the screen to settle", () -> System.currentTimeMillis() > settle);
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName());
        for (TextView text : PortalTestSupport.texts(decor)) {
            if (text.isShown() && text.getText().length() > 0) {
                System.out.println(text.getText());
            }
        }
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        File output = new File("start-output/screen.png");
        output.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(output)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + output.getAbsolutePath());
    }
}

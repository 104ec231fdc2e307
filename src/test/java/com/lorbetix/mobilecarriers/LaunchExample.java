/*
 * Starts the stub lookup server, points both the remote-config and the lookup URL properties at
 * it, and walks a first launch. The main drawer starts the intro. The intro's done button leads to
 * the permission screen, and its continue button returns to the drawer, with each next screen
 * built from the intent read off the drawer's shadow. save captures each screen after the main
 * looper is idled, and the walk ends only once "PREFERENCE" holds the R.string.SLA key.
 */
package com.lorbetix.mobilecarriers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.LookupServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The launch example (not part of the test run): starts the replacement server, launches the app
 * as a first-time user would, goes through the intro and the permission screen to the drawer and
 * saves a PNG of each screen under target/screens. Run: mvn -B -q test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ru-rRU-w360dp-h640dp-xhdpi")
public class LaunchExample {

    private static void save(Activity activity, String name) throws Exception {
        // Pending layout and posted work run first, so the captured frame is the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's measured size; createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    @Test
    public void launch() throws Exception {
        HttpServer server = LookupServer.start(0, "stubs/server/data.properties");
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("firebase.remoteconfig.url", base + "/remote-config");
        System.setProperty("mnp.api.url", base + "/s/");
        try {
            ActivityMainDrawer drawer = Robolectric.buildActivity(ActivityMainDrawer.class).setup().get();
            Intent intro = shadowOf(drawer).getNextStartedActivity();
            ActivityIntro introScreen = Robolectric.buildActivity(ActivityIntro.class, intro).setup().get();
            save(introScreen, "1-intro");
            introScreen.findViewById(R.id.btnIntroDone).performClick();
            Intent permission = shadowOf(drawer).getNextStartedActivity();
            ActivityPermission permissionScreen = Robolectric.buildActivity(ActivityPermission.class, permission).setup().get();
            save(permissionScreen, "2-permission");
            permissionScreen.findViewById(R.id.btnPermissionPhone).performClick();
            permissionScreen.findViewById(R.id.btnPermissionContinue).performClick();
            // Polls until the drawer has stored the R.string.SLA value, so the last screenshot is
            // not taken before it exists.
            TestUtil.waitFor(() -> drawer.getSharedPreferences("PREFERENCE", 0).contains(drawer.getString(R.string.SLA)));
            save(drawer, "3-drawer");
        } finally {
            server.stop(0);
        }
    }
}

package org.belrera.lppbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StandInServer;

/**
 * The app's start (also the README's start command): StartupActivity routes to the screen that the
 * settings name, which opens with the stand-in servers behind it; a PNG of it goes to
 * target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServers() throws Exception {
        server = new StandInServer(0);
        System.setProperty("lpp.api", "http://127.0.0.1:" + server.getPort() + "/api");
        System.setProperty("lppbus.url", "http://127.0.0.1:" + server.getPort() + "/lppbus.php");
    }

    @AfterClass
    public static void stopServers() {
        server.stop();
    }

    /** Starts StartupActivity and the activity it opens, resumed and laid out. */
    static Activity start() throws Exception {
        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertTrue(startup.isFinishing());
        return openNext(startup);
    }

    /** Opens the activity that the given one started last, as the system would, and lets it settle. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T openNext(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    @Test
    public void startOpensTheMapWithItsMarkers() throws Exception {
        Activity screen = start();
        System.out.println("screen opened: " + screen.getClass().getSimpleName());
        assertEquals(MainActivity.class, screen.getClass());

        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/start.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}

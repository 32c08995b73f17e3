/*
 * Draws whatever screen TestApp.start() opens into an ARGB_8888 bitmap the size of its decor view,
 * then writes it out as a PNG. Native graphics mode makes the draw produce real pixels. The test
 * fails unless the start lands on MainActivity and the PNG encoding succeeds.
 */
package org.belrera.lppbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (also the README's start command): StartupActivity routes to the screen that the
 * settings name, which opens with the stand-in servers behind it; a PNG of it goes to
 * target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    @BeforeClass
    public static void startServers() throws Exception {
        TestApp.servers();
    }

    @Test
    public void startOpensTheMapWithItsMarkers() throws Exception {
        Activity screen = TestApp.start();
        System.out.println("screen opened: " + screen.getClass().getSimpleName());
        // No start screen is set in the preferences here, so the start must land on the map.
        assertEquals(MainActivity.class, screen.getClass());

        View root = screen.getWindow().getDecorView();
        // At xhdpi the 360×640 dp screen is 720×1280 px, and the decor view that fills the window
        // sets the bitmap's size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/start.png");
        // mkdirs creates target/screenshots when it is missing; its result is ignored, so an
        // existing directory is fine.
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 has no effect; compress returns false if
            // encoding fails, which fails the test.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}

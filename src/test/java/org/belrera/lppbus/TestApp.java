/*
 * Drives the app under Robolectric the way a user would. servers() starts one StandInServer for
 * the whole JVM and puts its port into the lpp.api and lppbus.url system properties. start() and
 * openNext() follow the intents an activity fires, and open() builds the activity an explicit
 * intent names. The idle helpers advance the paused main looper's clock, and waitFor keeps idling
 * in real time until background work has posted its results.
 */
package org.belrera.lppbus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubserver.StandInServer;

/** Runs the app as a user would: the stand-in servers behind it, screens opened by the intents the app sends. */
final class TestApp {
    /**
     * Shared by every test class in the JVM; it is created lazily under the class lock, so
     * concurrent callers still get a single server.
     */
    private static StandInServer server;

    /** Starts the stand-in servers once and points the app at them. */
    static synchronized StandInServer servers() throws Exception {
        if (server == null) {
            // Port 0 lets the OS pick a free port; getPort() then reads back the real one for both
            // URLs.
            server = new StandInServer(0);
            System.setProperty("lpp.api", "http://127.0.0.1:" + server.getPort() + "/api");
            System.setProperty("lppbus.url", "http://127.0.0.1:" + server.getPort() + "/lppbus.php");
        }
        return server;
    }

    /** Starts StartupActivity and the activity it opens. */
    static Activity start() throws Exception {
        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // StartupActivity must hand off and finish during setup; the test fails if it is still
        // open.
        assertTrue(startup.isFinishing());
        return openNext(startup);
    }

    /** Opens the activity that the given one started last, as the system would, and lets it settle. */
    static <T extends Activity> T openNext(Activity from) throws Exception {
        // getNextStartedActivity consumes the most recent unconsumed intent; if nothing was
        // started it returns null, and open then fails with a NullPointerException.
        return open(shadowOf(from).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        // The class comes from the intent's explicit component, so an intent without a component
        // fails here; the cast holds only if the caller's T matches that class.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // setup() runs create through resume; idling afterwards runs work those callbacks posted.
        idle();
        return activity;
    }

    static void idle() {
        // Runs every main-looper task that falls due within 100 ms of virtual time.
        idleFor(100);
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, as background loads finish. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls about every 20 ms of real time for at most 10 s; each round idles the looper,
        // because results posted from background threads only run when the looper is advanced.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }
}

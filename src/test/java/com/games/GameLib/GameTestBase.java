package com.games.GameLib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.GameServer;

/** The game server stand-in on port 8088 (holding version 2, newer than the manifest's 1) and the app as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    /**
     * JUnit makes a new instance per test, so each test gets its own server on port 8088;
     * stopServer frees the port for the next.
     */
    protected GameServer server = new GameServer(2);
    protected AppActivity activity;

    @Before
    public void startServer() throws Exception {
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected AppActivity launch() {
        // setup() runs onCreate through onResume, so the update check has already started when
        // this returns.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        return activity;
    }

    /** Runs the main looper until done holds, as the app's threads post to it. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s; after that the assert below fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Runs what other threads posted to the main looper, which does not run on its own
            // here.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The scripts that reached the engine through Js.eval. */
    protected static List<String> scripts() {
        // Robolectric clears these logs between tests, so the list holds only this test's scripts.
        return ShadowLog.getLogsForTag("@.@").stream().map(log -> log.msg).collect(Collectors.toList());
    }
}

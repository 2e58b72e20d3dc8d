package com.fenlalin.homebound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.fenlalin.homebound.logic.CheckInService;
import com.fenlalin.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs each test against a fresh stand-in server at the address R.string.API_SERVER_URL names, and
 * lets tests wait for the app's worker threads while the main looper keeps running.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandInServer.start(Uri.parse(app.getString(R.string.API_SERVER_URL)).getPort());
    }

    /**
     * App statics outlive a test, so the check loop is stopped and the test waits (20 s at most)
     * until no other thread runs app code, so that nothing of this test reaches the next one.
     */
    @After
    public void finishBackgroundWork() throws Exception {
        Thread loop = CheckInService.checkThread;
        CheckInService.stopCheckThread();
        if (loop != null) loop.join(5000);
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = runsAppCode() ? 0 : quiet + 1;
            Thread.sleep(20);
        }
        StandInServer.stop();
    }

    private static boolean runsAppCode() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.fenlalin.homebound.")) return true;
            }
        }
        return false;
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    protected void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Lets worker threads and the main looper run for a while, for checks that nothing happened. */
    protected void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}

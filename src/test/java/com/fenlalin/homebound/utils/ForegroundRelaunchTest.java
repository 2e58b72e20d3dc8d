/*
 * Starts StartVPNForegroundService through Robolectric and steps the main looper's clock to check
 * timing. A foreground notification with id 10805 must appear at once. At 2900 ms nothing may have
 * been started and the service must not have stopped itself. At 3000 ms a SplashActivity Intent
 * with FLAG_ACTIVITY_NEW_TASK must be started, the foreground state removed, and the service
 * stopped by its own call.
 */
package com.fenlalin.homebound.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fenlalin.homebound.AppTestBase;
import com.fenlalin.homebound.ui.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;

/** J24: StartVPNForegroundService goes to the foreground, opens SplashActivity after 3 s and stops. */
public class ForegroundRelaunchTest extends AppTestBase {
    @Test
    public void notifiesThenOpensSplashAfterThreeSecondsAndStops() {
        StartVPNForegroundService service = Robolectric.buildService(StartVPNForegroundService.class)
                .create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(service);
        assertEquals(10805, shadow.getLastForegroundNotificationId());
        assertNotNull(shadow.getLastForegroundNotification());

        // idleFor runs only the tasks due within the given time. 2900 ms stays just short of a
        // 3000 ms delay, and the next 100 ms reach it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(shadow.isStoppedBySelf());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // The flag is checked because starting an activity from a context outside any activity
        // task requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.isStoppedBySelf());
    }
}

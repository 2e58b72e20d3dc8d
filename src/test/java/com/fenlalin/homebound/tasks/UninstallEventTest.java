/*
 * Tests that SendUninstallationEventTask, built from a running MainActivity, marks this paired
 * phone's client record as uninstalling on StandInServer.
 */
package com.fenlalin.homebound.tasks;

import com.fenlalin.homebound.ui.activities.MainActivity;
import com.fenlalin.standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Executors;

/** J23: SendUninstallationEventTask tells the server this phone is uninstalling Homebound. */
public class UninstallEventTest extends PairedTestBase {

    @Test
    public void serverRecordsUninstalling() throws Exception {
        pair();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Executors.newSingleThreadExecutor().submit(new SendUninstallationEventTask(activity));
        // The flag is read with optBoolean, so a record without it counts as false until the task
        // lands.
        await("uninstalling recorded", () -> StandInServer.client(MAC).optBoolean("uninstalling"));
    }
}

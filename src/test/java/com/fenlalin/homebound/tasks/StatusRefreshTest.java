/*
 * Tests GetHomeboundEssentialStatus on a paired phone. It must copy the router-online, access and
 * subscription flags from StandInServer into the preferences, and disconnect a connected VPN once
 * the subscription has ended. The task only fetches when HomeboundEssentialsTaskTime is more than
 * five minutes old. A failed fetch must reset that time to 0 so the next run tries again.
 */
package com.fenlalin.homebound.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.standin.StandInServer;

import org.junit.Test;
import org.strongswan.android.logic.VpnStateService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** J20: GetHomeboundEssentialStatus stores the router, access and subscription flags and re-checks the VPN. */
public class StatusRefreshTest extends PairedTestBase {

    @Test
    public void storesFlagsAndDropsVpnWhenSubscriptionEnded() throws Exception {
        pair();
        Bundle profile = new Bundle();
        // The engine connects by the stored profile's UUID, passed under the "_uuid" key.
        profile.putString("_uuid", profiles().get(0).getUUID().toString());
        engine.connect(profile, true);
        // Local router status is set false and subscription true, the opposite of what the server
        // reports, so the asserts below show the values came from the fetch.
        ApplicationPreferences.setRouterOnlineStatus(app, false);
        ApplicationPreferences.setSubscriptionStatus(app, true);
        StandInServer.setRouter("subscription_status", false);
        Executors.newSingleThreadExecutor().submit(new GetHomeboundEssentialStatus(app, false));
        await("VPN disconnected", () -> engine.getState() == VpnStateService.State.DISABLED);
        assertTrue(ApplicationPreferences.getRouterOnlineStatus(app));
        assertTrue(ApplicationPreferences.getAccessStatus(app));
        assertFalse(ApplicationPreferences.getSubscriptionStatus(app));
    }

    @Test
    public void fetchesEveryFiveMinutesAndRetriesAfterFailure() throws Exception {
        pair();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        StandInServer.setRouter("subscription_status", false);
        ApplicationPreferences.setSubscriptionStatus(app, true);
        // Four minutes is inside the five-minute interval, so nothing is fetched and the local
        // true stays.
        ApplicationPreferences.setHomeboundEssentialsTaskTime(app, System.currentTimeMillis() - 4 * 60000);
        executor.submit(new GetHomeboundEssentialStatus(app, false)).get();
        assertTrue(ApplicationPreferences.getSubscriptionStatus(app));
        // Six minutes is past the interval, so this run fetches and stores the server's false.
        ApplicationPreferences.setHomeboundEssentialsTaskTime(app, System.currentTimeMillis() - 6 * 60000);
        executor.submit(new GetHomeboundEssentialStatus(app, false)).get();
        assertFalse(ApplicationPreferences.getSubscriptionStatus(app));
        StandInServer.stop();
        // The no-argument constructor is the one used for the failing run after the server is
        // stopped.
        executor.submit(new GetHomeboundEssentialStatus()).get();
        assertEquals(0, ApplicationPreferences.getHomeboundEssentialsTaskTime(app));
    }
}

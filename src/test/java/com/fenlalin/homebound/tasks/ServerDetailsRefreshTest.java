/*
 * Tests GetNewServerDetailsTask on a paired phone. When StandInServer's router reports a new VPN
 * password, the task must leave exactly one profile carrying it and install the server certificate
 * into LocalCertificateStore. When no profile is stored, it must insert one. The plain task only
 * fetches once ServerDetailsFetchLastTime is more than an hour old. The tests pass true as the
 * second argument wherever a fetch has to follow another at once. A failed fetch must reset the
 * stored time to 0.
 */
package com.fenlalin.homebound.tasks;

import static org.junit.Assert.assertEquals;

import com.fenlalin.homebound.data.VpnProfile;
import com.fenlalin.homebound.data.VpnProfileDataSource;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.standin.StandInServer;

import org.junit.Test;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** J19: GetNewServerDetailsTask fetches the VPN credentials at most hourly and rebuilds the profile on new ones. */
public class ServerDetailsRefreshTest extends PairedTestBase {

    @Test
    public void newCredentialsInstallCertificateAndRecreateProfile() throws Exception {
        pair();
        StandInServer.setRouter("vpn/password", "rotated-pass-1");
        // The future is not awaited here; the polls below wait for the effects instead.
        Executors.newSingleThreadExecutor().submit(new GetNewServerDetailsTask(app));
        await("profile recreated", () -> {
            List<VpnProfile> stored = profiles();
            // Exactly one profile must remain, so new credentials replace the stored profile
            // rather than adding a second one.
            return stored.size() == 1 && "rotated-pass-1".equals(stored.get(0).getPassword());
        });
        VpnProfile profile = profiles().get(0);
        assertEquals("127.0.0.1", profile.getGateway());
        assertEquals("hb-client-000187", profile.getUsername());
        // The expected certificate is read from a file relative to the test's working directory.
        Certificate expected = CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream("stubs/standin-cert.pem"));
        KeyStore store = KeyStore.getInstance("LocalCertificateStore");
        await("certificate installed", () -> {
            // The store is reloaded on every poll, so entries installed after the first look are
            // seen.
            store.load(null, null);
            for (String alias : Collections.list(store.aliases())) {
                if (expected.equals(store.getCertificate(alias))) return true;
            }
            return false;
        });

        // new credentials while no profile is stored yet: one is inserted
        VpnProfileDataSource profileStore = new VpnProfileDataSource(app).open();
        // Removing the only profile exercises the case where new credentials arrive with nothing
        // stored.
        profileStore.deleteVpnProfile(profile);
        profileStore.close();
        StandInServer.setRouter("vpn/password", "rotated-pass-3");
        Executors.newSingleThreadExecutor().submit(new GetNewServerDetailsTask(app, true)).get();
        assertEquals("rotated-pass-3", profiles().get(0).getPassword());
    }

    @Test
    public void fetchesHourlyKeepsSameCredentialsAndRetriesAfterFailure() throws Exception {
        pair();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // 59 minutes is under the hour, so no fetch happens and the stored password stays empty.
        ApplicationPreferences.setServerDetailsFetchLastTime(app, System.currentTimeMillis() - 59 * 60000);
        executor.submit(new GetNewServerDetailsTask(app)).get();
        assertEquals("", ApplicationPreferences.getPassword(app));
        // 61 minutes is over the hour, so this run fetches and stores the router's password.
        ApplicationPreferences.setServerDetailsFetchLastTime(app, System.currentTimeMillis() - 61 * 60000);
        executor.submit(new GetNewServerDetailsTask(app)).get();
        assertEquals("vpn-pass-000187", ApplicationPreferences.getPassword(app));
        // Fetching unchanged credentials must keep the same profile, which the unchanged UUID
        // shows.
        UUID kept = profiles().get(0).getUUID();
        executor.submit(new GetNewServerDetailsTask(app, true)).get();
        assertEquals(kept, profiles().get(0).getUUID());
        StandInServer.setRouter("vpn/password", "rotated-pass-2");
        executor.submit(new GetNewServerDetailsTask(app, true)).get();
        assertEquals("rotated-pass-2", ApplicationPreferences.getPassword(app));
        // With the server stopped the fetch fails, and the stored time goes back to 0 so the next
        // run tries again.
        StandInServer.stop();
        executor.submit(new GetNewServerDetailsTask(app, true)).get();
        assertEquals(0, ApplicationPreferences.getServerDetailsFetchLastTime(app));
    }
}

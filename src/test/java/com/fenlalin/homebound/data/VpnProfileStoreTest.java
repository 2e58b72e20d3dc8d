/*
 * Stores one IKEv2 EAP profile through VpnProfileDataSource, closes the store and reopens it. It
 * then checks that the profile can be read back by UUID string and by row id with every set field
 * intact, and deletes it. Each open is paired with a close, and the store is empty both at the
 * start and at the end.
 */
package com.fenlalin.homebound.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenlalin.homebound.AppTestBase;

import org.junit.Test;

import java.util.UUID;

/** The VPN profile store (issue 4): a profile kept across close and reopen, found and deleted. */
public class VpnProfileStoreTest extends AppTestBase {
    @Test
    public void storedProfileSurvivesReopenAndIsDeleted() {
        VpnProfileDataSource store = new VpnProfileDataSource(app).open();
        assertTrue(store.getAllVpnProfiles().isEmpty());
        VpnProfile profile = new VpnProfile();
        profile.setName("Home");
        profile.setGateway("127.0.0.1");
        profile.setUsername("hb-client-000187");
        profile.setPassword("vpn-pass-000187");
        profile.setVpnType(VpnType.IKEV2_EAP);
        profile.setUUID(UUID.randomUUID());
        // The id from the insert result is the key for the numeric lookup after reopening.
        long id = store.insertProfile(profile).getId();
        store.close();

        store = new VpnProfileDataSource(app).open();
        VpnProfile byUuid = store.getVpnProfile(profile.getUUID().toString());
        assertEquals(profile.getUUID(), byUuid.getUUID());
        assertEquals("Home", byUuid.getName());
        assertEquals("127.0.0.1", byUuid.getGateway());
        assertEquals("hb-client-000187", byUuid.getUsername());
        assertEquals("vpn-pass-000187", byUuid.getPassword());
        assertEquals(VpnType.IKEV2_EAP, byUuid.getVpnType());
        assertEquals(profile.getUUID(), store.getVpnProfile(id).getUUID());
        assertEquals(1, store.getAllVpnProfiles().size());

        // Deletion reports true, and afterwards the UUID lookup gives null and the list is empty.
        assertTrue(store.deleteVpnProfile(byUuid));
        assertNull(store.getVpnProfile(profile.getUUID().toString()));
        assertTrue(store.getAllVpnProfiles().isEmpty());
        store.close();
    }
}

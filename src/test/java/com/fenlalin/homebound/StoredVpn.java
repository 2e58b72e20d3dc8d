/*
 * Builds a VPN profile and stores it in the app's profile database, then makes the VPN permission
 * check report that no consent is needed. It also registers one VpnStateService instance as what
 * binding to that service returns, so the app binds to the same object the test inspects.
 * withAccess and connected return this, so calls can be chained after the constructor.
 */
package com.fenlalin.homebound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;

import com.fenlalin.homebound.data.VpnProfile;
import com.fenlalin.homebound.data.VpnProfileDataSource;
import com.fenlalin.homebound.data.VpnType;
import com.fenlalin.homebound.utils.ApplicationPreferences;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.VpnStateService;

import java.util.UUID;

/**
 * A stored VPN profile with the VPN permission granted, and the VpnStateService that
 * VpnProfileControl's bindService reaches.
 */
public class StoredVpn {
    public final VpnProfile profile = new VpnProfile();
    public final VpnStateService service;

    public StoredVpn(Application app) {
        profile.setName("Home");
        profile.setGateway("127.0.0.1");
        profile.setVpnType(VpnType.IKEV2_EAP);
        profile.setUUID(UUID.randomUUID());
        new VpnProfileDataSource(app).open().insertProfile(profile);
        // With a null result, VpnService.prepare reports the permission as already granted, so no
        // consent screen is started.
        ShadowVpnService.setPrepareResult(null);
        ServiceController<VpnStateService> controller = Robolectric.buildService(VpnStateService.class);
        service = controller.get();
        // Any bindService for VpnStateService now receives this instance's binder, so app code and
        // the test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VpnStateService.class), service.onBind(null));
        // The service's onCreate runs only here, after its binder has been registered.
        controller.create();
    }

    /** Subscription, access and router-online on, with "Fenlalin-Home" as the home SSID. */
    public StoredVpn withAccess(Application app) {
        ApplicationPreferences.setSubscriptionStatus(app, true);
        ApplicationPreferences.setAccessStatus(app, true);
        ApplicationPreferences.setRouterOnlineStatus(app, true);
        ApplicationPreferences.setPrimarySsid(app, "Fenlalin-Home");
        return this;
    }

    /** Brings the tunnel up directly, for tests of what takes it down. */
    public StoredVpn connected() {
        Bundle info = new Bundle();
        // The profile is named by its UUID under the "_uuid" key, so it must match the stored
        // profile.
        info.putString("_uuid", profile.getUUID().toString());
        service.connect(info, true);
        return this;
    }

    public boolean isConnected() {
        // A CONNECTED state alone is not enough; the service must also hold a profile equal to the
        // stored one.
        return service.getState() == VpnStateService.State.CONNECTED && profile.equals(service.getProfile());
    }

    public boolean isDown() {
        // Only DISABLED counts as down, so a state between connected and disabled makes both this
        // and isConnected false.
        return service.getState() == VpnStateService.State.DISABLED;
    }
}

/*
 * Stand-in for org.strongswan.android.logic.VpnStateService of the strongSwan Android VPN
 * library and its charon IKE engine (not available from any registry). It opens no tunnel:
 * connect() loads the stored profile named by the bundle's "_uuid", goes CONNECTING then
 * CONNECTED and writes the engine's "installing new virtual IP <address>" line to
 * files/charon.log (read by GetLocalIPLogTask); disconnect() goes back to DISABLED.
 */
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.fenlalin.homebound.data.VpnProfile;
import com.fenlalin.homebound.data.VpnProfileDataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;

public class VpnStateService extends Service {
	private final IBinder mBinder = new LocalBinder();
	private VpnProfile mProfile;
	private State mState = State.DISABLED;
	private ErrorState mError = ErrorState.NO_ERROR;

	public enum State {
		DISABLED,
		CONNECTING,
		CONNECTED,
		DISCONNECTING,
	}

	public enum ErrorState {
		NO_ERROR,
		AUTH_FAILED,
		PEER_AUTH_FAILED,
		LOOKUP_FAILED,
		UNREACHABLE,
		GENERIC_ERROR,
	}

	/**
	 * Binder handed to clients, returns this service
	 */
	public class LocalBinder extends Binder {
		public VpnStateService getService() {
			return VpnStateService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public State getState() {
		return mState;
	}

	public ErrorState getErrorState() {
		return mError;
	}

	/**
	 * The profile of the current (or last attempted) connection, null when disconnected
	 */
	public VpnProfile getProfile() {
		return mProfile;
	}

	/**
	 * Connects the stored profile whose UUID is the bundle's "_uuid". The stand-in has no retry
	 * state, so fromScratch changes nothing.
	 */
	public void connect(Bundle profileInfo, boolean fromScratch) {
		VpnProfileDataSource dataSource = new VpnProfileDataSource(this);
		dataSource.open();
		mProfile = dataSource.getVpnProfile(profileInfo.getString("_uuid"));
		dataSource.close();
		mError = ErrorState.NO_ERROR;
		if (mProfile == null) {
			mState = State.DISABLED;
			mError = ErrorState.GENERIC_ERROR;
			return;
		}
		mState = State.CONNECTING;
		/* the only address the stand-in hands out is the loopback address */
		String address = InetAddress.getLoopbackAddress().getHostAddress();
		try {
			FileWriter log = new FileWriter(new File(getFilesDir(), "charon.log"), true);
			try {
				log.write("installing new virtual IP " + address + "\n");
			} finally {
				log.close();
			}
		} catch (IOException e) {
			mState = State.DISABLED;
			mError = ErrorState.GENERIC_ERROR;
			return;
		}
		mState = State.CONNECTED;
	}

	public void disconnect() {
		mState = State.DISABLED;
		mError = ErrorState.NO_ERROR;
		mProfile = null;
	}
}

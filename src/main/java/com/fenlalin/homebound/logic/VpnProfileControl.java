/*
 * Runs a start or disconnect request against the strongSwan VpnStateService. execute stores the
 * context, action and profile ID and binds to the service, and the connection callback then routes
 * to the start or disconnect path. Starting loads the profile from VpnProfileDataSource and packs
 * its UUID, credentials and name into a Bundle. It then either has VpnProfileControlActivity ask
 * the system for VPN permission or hands the Bundle straight to the service. When a session is
 * already connected or connecting, no new connect is made: the class broadcasts whether the phone
 * is on the primary SSID and disconnects if it is.
 */
package com.fenlalin.homebound.logic;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.data.VpnProfile;
import com.fenlalin.homebound.data.VpnProfileDataSource;
import com.fenlalin.homebound.data.VpnType;
import com.fenlalin.homebound.ui.VpnProfileControlActivity;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.homebound.utils.Utilities;

import org.strongswan.android.logic.StrongSwanApplication;
import org.strongswan.android.logic.VpnStateService;

public class VpnProfileControl    {

	private static final String DIALOG_TAG = "Dialog";
	private static final int PREPARE_VPN_SERVICE = 0;
	/**
	 * Bundle passed to mService.connect; while a permission request is pending, later calls
	 * replace it, so the latest request is the one kept.
	 */
	private Bundle mProfileInfo;
	/**
	 * Set when the permission activity is launched and cleared only if that launch fails, so later
	 * prepare calls on this object only overwrite mProfileInfo.
	 */
	private boolean mWaitingForResult;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; the reconnect branch of
	 * startVpnProfile reads it without a null check only because isConnected has already found it
	 * non-null.
	 */
	private VpnStateService mService;
	private static final String PROFILE_NAME = "PROFILE_NAME";
    /**
     * Bundle keys read by the service's connect, alongside the literal "_uuid", "username" and
     * "password" keys.
     */
    private static final String PROFILE_REQUIRES_PASSWORD = "REQUIRES_PASSWORD";
	private static final String PROFILE_RECONNECT = "RECONNECT";
	private static final String PROFILE_DISCONNECT = "DISCONNECT";

	/**
	 * Public action strings matched by handleIntent and reused as the action of the permission
	 * activity's intent.
	 */
	public static final String START_PROFILE = "com.fenlalin.homebound.action.START_PROFILE";
	public static final String DISCONNECT = "com.fenlalin.homebound.action.DISCONNECT";
	public static final String EXTRA_VPN_PROFILE_ID = "com.fenlalin.homebound.VPN_PROFILE_ID";
	private static final String WAITING_FOR_RESULT = "WAITING_FOR_RESULT";
	public String TAG = "VpnProfileControl";
	Context mContext;
	/**
	 * Empty until execute sets them; an action matching neither public constant makes handleIntent
	 * do nothing.
	 */
	String action= "";
	String profileID= "";


	/**
	 * Callers create the object and then call this. It only stores the action and profile ID and
	 * binds. handleIntent runs from onServiceConnected, so these fields must be set before
	 * bindService is called.
	 */
	public void execute(Context context,String action,String profileID) {
		mContext = context;
		this.action = action;
		this.profileID = profileID;

		Intent serviceIntent = new Intent(context, VpnStateService.class);
		// Binding is asynchronous: nothing below runs the request, which starts only when
		// onServiceConnected receives the binder.
		context.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}





	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			//We've bound to VpnStateService, cast the IBinder and get the service instance
			VpnStateService.LocalBinder binder = (VpnStateService.LocalBinder)service;
			mService = binder.getService();
			// Dispatch only after mService is assigned, since both the start and disconnect paths
			// read it.
			handleIntent();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			mService = null;
		}
	};


	private void handleIntent() {
		Utilities.logI("VPNProfileControl action received is : "+action);
		if (START_PROFILE.equals(action)) {
			startVpnProfile( profileID);
		} else if (DISCONNECT.equals(action)) {
			disconnect( profileID);
		}
	}

	/**
	 * Looks the profile up by its ID string, then acts only when the service is connected or
	 * connecting. Both inner branches end in mService.disconnect(); the comparison with the active
	 * profile only selects what is logged.
	 */
	private void disconnect(String profileID) {
		VpnProfile profile= null;
		if(profileID!=null) {
			VpnProfileDataSource dataSource = new VpnProfileDataSource(mContext);
			dataSource.open();
			profile = dataSource.getVpnProfile(profileID);
			dataSource.close();
		}
		if (mService != null) {
				if ((mService.getState() == VpnStateService.State.CONNECTED ||
						mService.getState() == VpnStateService.State.CONNECTING)) {
					if (profile != null && profile.equals(mService.getProfile())) {
							mService.disconnect();

							Utilities.logI(TAG+" : Calling mService.disconnect");


						Utilities.logI(TAG+" : Calling mService.disconnect and Calling finish activity");
					} else{
						Bundle profileInfo = new Bundle();
						profileInfo.putBoolean(PROFILE_DISCONNECT, true);
						if (mService != null) {
							mService.disconnect();
						}
					}
				}
		}
	}

	/**
	 * A non-null ID is looked up by its string form; a missing profile produces a toast and an
	 * error log instead of a start.
	 */
	private void startVpnProfile(String profileID) {
		VpnProfileDataSource dataSource = new VpnProfileDataSource(mContext);
		dataSource.open();
		VpnProfile profile;
		if(profileID!=null)
		{
			 profile = dataSource.getVpnProfile(profileID);
		}
		else {

			long id = profileID == null ? 0 : Long.parseLong(profileID);
			if (id > 0) {
				profile = dataSource.getVpnProfile(id);
			} else {
				profile = null;
			}
		}
		// The data source is closed before starting so the database is not held open during the
		// connect path.
		dataSource.close();
		if (profile != null) {
			startVpnProfile(profile);
		} else {

			Toast.makeText(mContext, R.string.profile_not_found, Toast.LENGTH_LONG).show();
			Utilities.logErrors(TAG+"  :  "+mContext.getString(R.string.profile_not_found));

		}
	}

	/**
	 * Builds the Bundle the service's connect expects: "_uuid", credentials, whether the VPN type
	 * needs user and password, and the display name.
	 */
	public void startVpnProfile(VpnProfile profile) {

		Utilities.logI("startVpnProfile :"+profile.getUsername()+"    "+profile.getGateway());

		Bundle profileInfo = new Bundle();
		profileInfo.putString("_uuid", profile.getUUID().toString());
		profileInfo.putString("username", profile.getUsername());
		profileInfo.putString("password", profile.getPassword());
		profileInfo.putBoolean(PROFILE_REQUIRES_PASSWORD, profile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS));
		profileInfo.putString(PROFILE_NAME, profile.getName());

		// Unbound, errored and disconnected states all count as not connected here; the stored
		// local IP is cleared before the permission and connect path.
		if (!isConnected()) {
			ApplicationPreferences.setVPNLocalIp(StrongSwanApplication.getContext(), "");
			startVpnProfile(profileInfo);
		} else {

			// PROFILE_RECONNECT is true when the requested profile's UUID equals the one the
			// service is running.
			profileInfo.putBoolean(PROFILE_RECONNECT ,
					mService.getProfile().getUUID().equals(profile.getUUID()));
			Intent i = new Intent("LocalIP.DataReceiver");
			String currentSSID  =Utilities.getCurrentSsid(StrongSwanApplication.getContext());
			// Example: on the primary SSID the broadcast carries type "Same" and the running VPN
			// is disconnected; on any other SSID only a "Other" broadcast is sent and the tunnel
			// stays up.
			if(currentSSID.equals(ApplicationPreferences.getPrimarySsid(StrongSwanApplication.getContext()))) {
				Utilities.logI("Mobile is connected to Same network");
				try {
					i.putExtra("notification", "showmac");
					i.putExtra("type", "Same");
					StrongSwanApplication.getContext().sendBroadcast(i);
				}catch (Exception ex){}

				if (mService != null) {


					mService.disconnect();

				}
			}
			else{
				Utilities.logI("Mobile is connected to Other network + "+currentSSID+"   "
						+ApplicationPreferences.getPrimarySsid(StrongSwanApplication.getContext()));

				try {
					i.putExtra("notification", "showmac");
					i.putExtra("type", "Other");
					StrongSwanApplication.getContext().sendBroadcast(i);
				}catch (Exception ex){}

			}
		}
	}

	private void startVpnProfile(Bundle profileInfo) {
		prepareVpnService(profileInfo);
	}


	/**
	 * VpnService.prepare returns null when the app already holds VPN consent, and the Bundle then
	 * goes straight to mService.connect; a non-null intent means consent is missing, so
	 * VpnProfileControlActivity is launched with the profile ID.
	 */
	protected void prepareVpnService(Bundle profileInfo) {

		if (mWaitingForResult) {
			/* already waiting for the permission result, just update information */
			mProfileInfo = profileInfo;
			return;
		}

		Intent intent;
		try {
			intent = VpnService.prepare(mContext);
		} catch (IllegalStateException ex) {
			/* this happens if the always-on VPN feature is activated */
			Utilities.showAlert(mContext, mContext.getResources().getString(R.string.vpn_not_supported_during_lockdown));
			Utilities.logErrors(TAG+"  :  "+mContext.getString(R.string.vpn_not_supported_during_lockdown));

			return;
		} catch (NullPointerException ex) {
			Utilities.showAlert(mContext, mContext.getResources().getString(R.string.vpn_not_supported));
			Utilities.logErrors(TAG+"  :  "+mContext.getString(R.string.vpn_not_supported));

			return;
		}
		// Stored before branching so the null-intent branch can connect with it.
		mProfileInfo = profileInfo;
		if (intent != null) {
			try {
				mWaitingForResult = true;
				Utilities.logI(TAG + "   Calling  VpnProfileControlActivity ");
				// the activity asks the user for the VPN permission
				Intent vpnintent = new Intent(mContext, VpnProfileControlActivity.class);
				vpnintent.setAction(START_PROFILE);
				vpnintent.putExtra(EXTRA_VPN_PROFILE_ID,profileID);
				// NEW_TASK is needed because mContext need not be an Activity.
				vpnintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(vpnintent);

			} catch (ActivityNotFoundException ex) {
				Utilities.showAlert(mContext, mContext.getResources().getString(R.string.vpn_not_supported));
				Utilities.logErrors(TAG+"  :  "+mContext.getString(R.string.vpn_not_supported));
				// Cleared so the next prepare call tries the launch again instead of only
				// replacing mProfileInfo.
				mWaitingForResult = false;
			}
		} else {
			if (mProfileInfo != null) {
				if (mService != null) {
					mService.connect(mProfileInfo, true);

					Utilities.logI(TAG+" : Calling mService.connect");

				}

				Utilities.logI(TAG+" : Calling mService.connect and Calling finish activity");
			}

		}
	}

	/**
	 * Any error state counts as not connected, so a failed session takes the fresh-start path
	 * rather than the reconnect branch.
	 */
	private boolean isConnected() {
		if (mService == null) {
			return false;
		} else if (mService.getErrorState() != VpnStateService.ErrorState.NO_ERROR) {
			return false;
		}
		return (mService.getState() == VpnStateService.State.CONNECTED ||
				mService.getState() == VpnStateService.State.CONNECTING);
	}

}

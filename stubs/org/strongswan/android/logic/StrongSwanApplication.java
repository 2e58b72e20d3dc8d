/*
 * Stand-in for org.strongswan.android.logic.StrongSwanApplication of the strongSwan Android VPN
 * library (not available from any registry). It is the app's Application: it keeps the
 * application context, initialises Firebase and registers the "LocalCertificateStore" KeyStore
 * type the app imports its VPN root certificate into.
 */
package org.strongswan.android.logic;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;

import org.strongswan.android.security.LocalCertificateKeyStoreProvider;

import java.security.Security;

public class StrongSwanApplication extends Application {
	private static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		StrongSwanApplication.mContext = getApplicationContext();

		/* the manifest's FirebaseInitProvider does not run everywhere (e.g. under Robolectric) */
		if (FirebaseApp.getApps(this).isEmpty()) {
			FirebaseApp.initializeApp(this);
		}

		/* does nothing if a provider of that name is already installed */
		Security.addProvider(new LocalCertificateKeyStoreProvider());
	}

	/**
	 * Returns the current application context
	 */
	public static Context getContext() {
		return StrongSwanApplication.mContext;
	}
}

/*
 * Stand-in for org.strongswan.android.logic.TrustedCertificateManager of the strongSwan Android
 * VPN library (not available from any registry). The library caches the trusted certificates it
 * has read; the app only calls reset() after importing a certificate so that the next read sees it.
 * Nothing in the app reads the certificates, so the stand-in keeps only the loaded state.
 */
package org.strongswan.android.logic;

public class TrustedCertificateManager {
	private static TrustedCertificateManager sInstance;
	private boolean mLoaded;

	private TrustedCertificateManager() {
	}

	public static synchronized TrustedCertificateManager getInstance() {
		if (sInstance == null) {
			sInstance = new TrustedCertificateManager();
		}
		return sInstance;
	}

	/**
	 * Forgets the loaded certificates, they are read again on the next access
	 */
	public synchronized void reset() {
		mLoaded = false;
	}
}

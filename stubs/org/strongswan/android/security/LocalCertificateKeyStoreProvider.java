/*
 * Stand-in for the KeyStore provider of the strongSwan Android VPN library (not available from
 * any registry). It provides the "LocalCertificateStore" KeyStore type, implemented by
 * LocalCertificateKeyStoreSpi.
 */
package org.strongswan.android.security;

import java.security.Provider;

public class LocalCertificateKeyStoreProvider extends Provider {
	public LocalCertificateKeyStoreProvider() {
		super("LocalCertificateKeyStoreProvider", 1.0, "KeyStore for local certificates");
		put("KeyStore.LocalCertificateStore", LocalCertificateKeyStoreSpi.class.getName());
	}
}

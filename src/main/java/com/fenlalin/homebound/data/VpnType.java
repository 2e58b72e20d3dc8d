package com.fenlalin.homebound.data;

import java.util.EnumSet;

/**
 * The kinds of VPN profile the app stores. Each type carries the features it needs, which the
 * profile list and VpnProfileControl ask for with has().
 */
public enum VpnType {
	/* user name and password (EAP), the type the app builds for the router's VPN server */
	IKEV2_EAP(EnumSet.of(VpnTypeFeature.USER_PASS)),
	/* client certificate */
	IKEV2_CERT(EnumSet.of(VpnTypeFeature.CERTIFICATE));

	/**
	 * Features of a VPN type
	 */
	public enum VpnTypeFeature {
		/** the user authenticates with a certificate */
		CERTIFICATE,
		/** the user authenticates with a user name and password */
		USER_PASS;
	}

	private final EnumSet<VpnTypeFeature> mFeatures;

	VpnType(EnumSet<VpnTypeFeature> features) {
		mFeatures = features;
	}

	/**
	 * Checks whether this type has the given feature
	 */
	public boolean has(VpnTypeFeature feature) {
		return mFeatures.contains(feature);
	}
}

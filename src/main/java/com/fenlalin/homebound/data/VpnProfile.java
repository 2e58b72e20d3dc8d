package com.fenlalin.homebound.data;

import java.util.UUID;

/**
 * A stored VPN profile. Two profiles are equal when they have the same UUID, so the profile read
 * from the store matches the one VpnStateService is connected with.
 */
public class VpnProfile {
	private long mId = -1;
	private UUID mUUID;
	private String mName, mGateway, mUsername, mPassword, mLocalId, mUserCertificateAlias;
	private VpnType mVpnType;

	public VpnProfile() {
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		this.mId = id;
	}

	public UUID getUUID() {
		return mUUID;
	}

	public void setUUID(UUID uuid) {
		this.mUUID = uuid;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getGateway() {
		return mGateway;
	}

	public void setGateway(String gateway) {
		this.mGateway = gateway;
	}

	public VpnType getVpnType() {
		return mVpnType;
	}

	public void setVpnType(VpnType type) {
		this.mVpnType = type;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		this.mUsername = username;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}

	public String getLocalId() {
		return mLocalId;
	}

	public void setLocalId(String localId) {
		this.mLocalId = localId;
	}

	public String getUserCertificateAlias() {
		return mUserCertificateAlias;
	}

	public void setUserCertificateAlias(String alias) {
		this.mUserCertificateAlias = alias;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof VpnProfile) {
			VpnProfile other = (VpnProfile) o;
			return this.mUUID != null && this.mUUID.equals(other.getUUID());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return mUUID == null ? 0 : mUUID.hashCode();
	}
}

/*
 * Stand-in for org.strongswan.android.logic.imc.RemediationInstruction of the strongSwan Android
 * VPN library (not available from any registry): one remediation instruction (title,
 * description, header and the list of items) that the remediation screens show.
 */
package org.strongswan.android.logic.imc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RemediationInstruction implements Parcelable {
	private final String mTitle;
	private final String mDescription;
	private final String mHeader;
	private final List<String> mItems;

	public RemediationInstruction(String title, String description, String header, List<String> items) {
		mTitle = title;
		mDescription = description;
		mHeader = header;
		mItems = items;
	}

	private RemediationInstruction(Parcel source) {
		mTitle = source.readString();
		mDescription = source.readString();
		mHeader = source.readString();
		mItems = new ArrayList<String>();
		source.readStringList(mItems);
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getHeader() {
		return mHeader;
	}

	public List<String> getItems() {
		return mItems;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mTitle);
		dest.writeString(mDescription);
		dest.writeString(mHeader);
		dest.writeStringList(mItems);
	}

	public static final Parcelable.Creator<RemediationInstruction> CREATOR = new Parcelable.Creator<RemediationInstruction>() {
		@Override
		public RemediationInstruction createFromParcel(Parcel source) {
			return new RemediationInstruction(source);
		}

		@Override
		public RemediationInstruction[] newArray(int size) {
			return new RemediationInstruction[size];
		}
	};
}

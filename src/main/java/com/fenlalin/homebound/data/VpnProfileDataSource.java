package com.fenlalin.homebound.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The app's store of VPN profiles, one row per profile in an SQLite database. open() must be
 * called before the other methods; it returns the data source so calls can be chained.
 */
public class VpnProfileDataSource {
	private static final String KEY_ID = "_id";
	private static final String KEY_UUID = "_uuid";
	private static final String KEY_NAME = "name";
	private static final String KEY_GATEWAY = "gateway";
	private static final String KEY_VPN_TYPE = "vpn_type";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_LOCAL_ID = "local_id";
	private static final String KEY_USER_CERTIFICATE = "user_certificate";

	private static final String DATABASE_NAME = "homebound.db";
	private static final String TABLE_VPNPROFILE = "vpnprofile";
	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_CREATE =
			"CREATE TABLE " + TABLE_VPNPROFILE + " (" +
			KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
			KEY_UUID + " TEXT UNIQUE," +
			KEY_NAME + " TEXT," +
			KEY_GATEWAY + " TEXT," +
			KEY_VPN_TYPE + " TEXT," +
			KEY_USERNAME + " TEXT," +
			KEY_PASSWORD + " TEXT," +
			KEY_LOCAL_ID + " TEXT," +
			KEY_USER_CERTIFICATE + " TEXT" +
			");";

	private static final String[] ALL_COLUMNS = new String[] {
			KEY_ID, KEY_UUID, KEY_NAME, KEY_GATEWAY, KEY_VPN_TYPE,
			KEY_USERNAME, KEY_PASSWORD, KEY_LOCAL_ID, KEY_USER_CERTIFICATE,
	};

	private final Context mContext;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDatabase;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			database.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public VpnProfileDataSource(Context context) {
		mContext = context;
	}

	/**
	 * Opens the database (once; later calls reuse it)
	 */
	public VpnProfileDataSource open() {
		if (mDbHelper == null) {
			mDbHelper = new DatabaseHelper(mContext);
			mDatabase = mDbHelper.getWritableDatabase();
		}
		return this;
	}

	public void close() {
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}

	/**
	 * Inserts the profile and sets its row id, returns null if that failed
	 */
	public VpnProfile insertProfile(VpnProfile profile) {
		long insertId = mDatabase.insert(TABLE_VPNPROFILE, null, contentValuesFromVpnProfile(profile));
		if (insertId == -1) {
			return null;
		}
		profile.setId(insertId);
		return profile;
	}

	public boolean deleteVpnProfile(VpnProfile profile) {
		return mDatabase.delete(TABLE_VPNPROFILE, KEY_ID + " = ?",
				new String[] { String.valueOf(profile.getId()) }) > 0;
	}

	public VpnProfile getVpnProfile(long id) {
		return getVpnProfile(KEY_ID + " = ?", String.valueOf(id));
	}

	public VpnProfile getVpnProfile(String uuid) {
		return getVpnProfile(KEY_UUID + " = ?", uuid);
	}

	public List<VpnProfile> getAllVpnProfiles() {
		List<VpnProfile> vpnProfiles = new ArrayList<VpnProfile>();
		Cursor cursor = mDatabase.query(TABLE_VPNPROFILE, ALL_COLUMNS, null, null, null, null, null);
		while (cursor.moveToNext()) {
			vpnProfiles.add(vpnProfileFromCursor(cursor));
		}
		cursor.close();
		return vpnProfiles;
	}

	private VpnProfile getVpnProfile(String selection, String arg) {
		VpnProfile profile = null;
		Cursor cursor = mDatabase.query(TABLE_VPNPROFILE, ALL_COLUMNS, selection,
				new String[] { arg }, null, null, null);
		if (cursor.moveToFirst()) {
			profile = vpnProfileFromCursor(cursor);
		}
		cursor.close();
		return profile;
	}

	private VpnProfile vpnProfileFromCursor(Cursor cursor) {
		VpnProfile profile = new VpnProfile();
		profile.setId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ID)));
		profile.setUUID(UUID.fromString(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UUID))));
		profile.setName(cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME)));
		profile.setGateway(cursor.getString(cursor.getColumnIndexOrThrow(KEY_GATEWAY)));
		profile.setVpnType(VpnType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(KEY_VPN_TYPE))));
		profile.setUsername(cursor.getString(cursor.getColumnIndexOrThrow(KEY_USERNAME)));
		profile.setPassword(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PASSWORD)));
		profile.setLocalId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LOCAL_ID)));
		profile.setUserCertificateAlias(cursor.getString(cursor.getColumnIndexOrThrow(KEY_USER_CERTIFICATE)));
		return profile;
	}

	private ContentValues contentValuesFromVpnProfile(VpnProfile profile) {
		ContentValues values = new ContentValues();
		values.put(KEY_UUID, profile.getUUID().toString());
		values.put(KEY_NAME, profile.getName());
		values.put(KEY_GATEWAY, profile.getGateway());
		values.put(KEY_VPN_TYPE, profile.getVpnType().name());
		values.put(KEY_USERNAME, profile.getUsername());
		values.put(KEY_PASSWORD, profile.getPassword());
		values.put(KEY_LOCAL_ID, profile.getLocalId());
		values.put(KEY_USER_CERTIFICATE, profile.getUserCertificateAlias());
		return values;
	}
}

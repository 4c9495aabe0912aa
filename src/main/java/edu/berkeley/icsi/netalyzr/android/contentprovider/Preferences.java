package edu.berkeley.icsi.netalyzr.android.contentprovider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Helper class for getting preferences for a Netalyzr application.
 * 
 */
public final class Preferences {

	/** List of legal preferences to use as keys */
	public static final String TERMS_ACCEPTED = "terms_accepted";

	/**
	 * Stores the default preference values.  Should only be called from the
	 * edu.berkeley.icsi.netalyzr.android.contentprovider package.
	 * 
	 * @param db
	 */
	static void initializePrefs(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put(NetalyzrDBHelper.PREF_KEY, TERMS_ACCEPTED);
		values.put(NetalyzrDBHelper.PREF_VALUE, Boolean.toString(false));
		// Terms start out not accepted; insert here skips the provider, so no change notification
		// is sent.
		db.insert(NetalyzrDBHelper.PREFS_TABLE_NAME, null, values);
	}

}

/*
 * Defines the SQLite schema behind the content provider: a results table for finished test
 * sessions and a key/value prefs table. SQLiteOpenHelper calls onCreate on the first open and
 * onUpgrade when DATABASE_VERSION is above the stored version. The provider reaches both tables
 * through the table and column names declared here.
 */
package edu.berkeley.icsi.netalyzr.android.contentprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public final class NetalyzrDBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "netalyzr_db";
	
	/**
	 * Raising this number makes onUpgrade run on the next open of the database.
	 */
	private static final int DATABASE_VERSION = 4;
	
	public static final String RESULTS_TABLE_NAME = "results_table";
	public static final String RESULT_ID = "result_id";
	public static final String RESULT_TIMESTAMP = "result_timestamp";
	public static final String RESULT_URL = "result_url";
	public static final String RESULT_JSON = "result_json";
	public static final String RESULT_ERROR_LOG = "result_error_log";
	public static final String RESULT_DEBUG_LOG = "result_debug_log";
	/**
	 * Both result_id and result_url are UNIQUE, so a second insert with the same URL fails, and so
	 * does any other URL whose text after its last '=' is the same. The two log columns are the
	 * only ones that may be null.
	 */
	private static final String CREATE_RESULTS_TABLE = "CREATE TABLE " 
					+ RESULTS_TABLE_NAME + " (" 
					+ BaseColumns._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, "  
					+ RESULT_ID
					+ "  TEXT UNIQUE NOT NULL, "
					+ RESULT_TIMESTAMP
					+ " INTEGER NOT NULL, "
					+ RESULT_URL 
					+ " TEXT UNIQUE NOT NULL, " 
					+ RESULT_JSON 
					+ " TEXT NOT NULL, "
					+ RESULT_ERROR_LOG
					+ " TEXT, "
					+ RESULT_DEBUG_LOG
					+ " TEXT );"; 
			
	static final String PREFS_TABLE_NAME = "prefs_table";
	static final String PREF_KEY = "pref_key";
	static final String PREF_VALUE = "pref_value";	
	/**
	 * pref_key is UNIQUE, so when the provider writes a pref through replace, the existing row for
	 * that key is swapped out and no second row is added.
	 */
	private static final String CREATE_PREFS_TABLE = "CREATE TABLE "
					+ PREFS_TABLE_NAME + " ("
					+ BaseColumns._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ PREF_KEY 
					+ " TEXT UNIQUE, "
					+ PREF_VALUE
					+ " TEXT );";	
	
	public NetalyzrDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_RESULTS_TABLE);
		db.execSQL(CREATE_PREFS_TABLE);
		// Seeds terms_accepted with "false" so that a first read of that pref finds a row.
		Preferences.initializePrefs(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The tables are dropped rather than migrated, so every stored result and pref is lost.
		// onCreate then rebuilds both tables and reseeds the default pref.
		db.execSQL("DROP TABLE IF EXISTS " + RESULTS_TABLE_NAME + ";");
		db.execSQL("DROP TABLE IF EXISTS " + PREFS_TABLE_NAME + ";");
		onCreate(db);
	}

}

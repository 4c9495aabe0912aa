package edu.berkeley.icsi.netalyzr.android.contentprovider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * A static utils class that can be imported to easily make calls to the
 * Netalyzr content provider.
 *
 */
public final class NetalyzrProviderUtils {

	/**
	 * Newest first, since the AUTOINCREMENT _ID grows with each insert.
	 */
	public static final String SORT_ORDER = NetalyzrDBHelper.RESULTS_TABLE_NAME +
										"." + BaseColumns._ID + " DESC";
	
	/**
	 * This utility method returns true if there is an entry in the 
	 * results table with the incoming row id.  Otherwise
	 * it returns false.
	 * 
	 * @param testID - the row id of the stored result
	 * @param resolver - a content resolver
	 * @return true if the test is stored, false otherwise
	 */
	public static boolean testResultTableContainsTestID(long testID, ContentResolver resolver){
		// testID is the table's _ID, not RESULT_ID; negative ids give a null cursor, and getCount
		// then throws.
		Cursor results = resolver.query(ContentUris.withAppendedId(NetalyzrProvider.RESULTS_URI, 
										testID), null, null, null, null);
		int resultsFound = results.getCount();
		results.close();
		return resultsFound > 0;
	}

	public static String getPref(String key, ContentResolver resolver){
		String toReturn = null;
		Cursor queryResult = resolver.query(NetalyzrProvider.PREFS_URI, null, NetalyzrDBHelper.PREF_KEY + " = ?",
																			new String[]{String.valueOf(key)}, null);
		// A null value is returned both when the key is absent and when more than one row matches.
		if(queryResult.getCount() != 1){
			queryResult.close();
		} else {
			queryResult.moveToFirst();
			int index = queryResult.getColumnIndex(NetalyzrDBHelper.PREF_VALUE);
			toReturn = queryResult.getString(index);
			queryResult.close();
		}
		return toReturn;
	}
	
	
	public static boolean setPref(String key, String value, ContentResolver resolver){
		ContentValues values = new ContentValues();
		values.put(NetalyzrDBHelper.PREF_KEY, key);
		values.put(NetalyzrDBHelper.PREF_VALUE, value);
		// This goes through the provider's replace path, so an existing key is overwritten; a
		// failed replace still returns a URI ending in /-1, so the result is never null here.
		Uri result = resolver.insert(NetalyzrProvider.PREFS_URI, values);
		return result != null;
	}

	public static ContentValues toContentValues(TestResult result){
		ContentValues values = new ContentValues();
		// RESULT_ID is taken from the text after the last '=' in the result URL.
		values.put(NetalyzrDBHelper.RESULT_ID, result.getAgentID());
		values.put(NetalyzrDBHelper.RESULT_TIMESTAMP, result.getTimestamp());
		values.put(NetalyzrDBHelper.RESULT_URL, result.getResultUrl());
		values.put(NetalyzrDBHelper.RESULT_JSON, result.getJSONString());
		values.put(NetalyzrDBHelper.RESULT_ERROR_LOG, result.getErrorLog());
		values.put(NetalyzrDBHelper.RESULT_DEBUG_LOG, result.getDebugLog());
		return values;
	}
	
	/**
	 * Utility method that constructs a TestResult object from the row the
	 * cursor currently points at.  Returns null if the cursor is closed, not
	 * on a row, or the row cannot be read.
	 */
	public static TestResult resultFromCursor(Cursor cursor){
		
		
		TestResult resultToReturn = null;
		// The cursor is not moved here; the caller must have positioned it on a row.
		if(cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast()){
			return resultToReturn;
		}
		
		// Indices start at -1 so that if a column is missing, the read fails inside the try and
		// null is returned.
		int timeIndex = -1;
		int urlIndex = -1;
		int jsonIndex = -1;
		int errorIndex = -1;
		int debugIndex = -1;
		try{
			timeIndex = cursor.getColumnIndex(NetalyzrDBHelper.RESULT_TIMESTAMP);
			long timestamp = cursor.getLong(timeIndex);
			
			urlIndex = cursor.getColumnIndex(NetalyzrDBHelper.RESULT_URL);
			String resultURL = cursor.getString(urlIndex);
			
			jsonIndex = cursor.getColumnIndex(NetalyzrDBHelper.RESULT_JSON);
			String json = cursor.getString(jsonIndex);
			
			errorIndex = cursor.getColumnIndex(NetalyzrDBHelper.RESULT_ERROR_LOG);
			String errorLog = cursor.getString(errorIndex);
			
			debugIndex = cursor.getColumnIndex(NetalyzrDBHelper.RESULT_DEBUG_LOG);
			String debugLog = cursor.getString(debugIndex);
			
			resultToReturn = new TestResult(timestamp, resultURL, json, errorLog, debugLog);
		} catch(Exception e){
			// We should never get here
			return resultToReturn;
		}
		return resultToReturn;
	}
	
}

/*
 * Exposes the Netalyzr database to other components as a ContentProvider with three URI shapes:
 * the results collection, one result by row id, and the prefs collection. Each public operation
 * matches the URI with uriMatcher. It then hands the table name, the writable database opened in
 * onCreate and the content resolver to NetalyzrProviderHelper, which runs the SQL and sends change
 * notifications. Results rows can be inserted, queried and deleted but never updated. Prefs are
 * written through replace, so one row per key remains.
 */
package edu.berkeley.icsi.netalyzr.android.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

public class NetalyzrProvider extends ContentProvider {

	/** For operations on the results table */
	private static final int RESULTS = 1;
	/**
	 * Matched by results/<number>, where the trailing number is the row's _id column.
	 */
	private static final int SINGLE_RESULT_ID = 2;
	
	/** For operations on the prefs table */
	private static final int PREFS = 3;
	
	/** Required constants for the contentprovider API */
	public static final String AUTHORITY = "edu.berkeley.icsi.netalyzr.android.contentprovider";
	public static final String CONTENT_PREFIX = "content://";
	public static final String SLASH = "/";
	
	static final String RESULTS_PATH = "results";
	public static final String RESULTS_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.netalyzr.testresult";
	public static final String RESULT_CONTENT_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.netalyzr.testresult";
	public static final Uri RESULTS_URI = Uri.parse(CONTENT_PREFIX + AUTHORITY + SLASH + RESULTS_PATH);
	
	static final String PREFS_PATH = "prefs";
	public static final String PREFS_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.netalyzr.pref";
	public static final String PREF_CONTENT_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.netalyzr.pref";
	public static final Uri PREFS_URI = Uri.parse(CONTENT_PREFIX + AUTHORITY + SLASH + PREFS_PATH);
	
	/** A uri matcher utility to find the path of a given URI */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	static{
		uriMatcher.addURI(AUTHORITY, RESULTS_PATH, RESULTS);
		// '#' matches only a numeric segment, so results/12 maps to SINGLE_RESULT_ID, while
		// results/abc returns NO_MATCH and makes every operation throw IllegalArgumentException.
		// No single-row pattern exists for prefs, so prefs/3 is unsupported too.
		uriMatcher.addURI(AUTHORITY, RESULTS_PATH + SLASH + "#", SINGLE_RESULT_ID);
		uriMatcher.addURI(AUTHORITY, PREFS_PATH, PREFS);
	}
	
	/** The database used by the Netalyzr content provider */
	private SQLiteDatabase database;
	
	/** The content resolver associated with the application's context */
	private ContentResolver resolver;
	
	@Override
	public boolean onCreate() {
		Context context = getContext();
		NetalyzrDBHelper helper = new NetalyzrDBHelper(context);
		// The writable database is opened once here and kept for the provider's lifetime. On the
		// very first open this runs NetalyzrDBHelper.onCreate, which seeds the default pref.
		database = helper.getWritableDatabase();
		// Passed to the helper so it can notify observers after writes and register returned
		// cursors for change notifications.
		resolver = context.getContentResolver();
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch(uriMatcher.match(uri)){
			case RESULTS:
				return RESULTS_CONTENT_TYPE;
			case SINGLE_RESULT_ID:
				return RESULT_CONTENT_TYPE;
			case PREFS:
				return PREFS_CONTENT_TYPE;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri uriToReturn = null;
		switch(uriMatcher.match(uri)){
			case RESULTS:
				// With autoKey true, any caller-supplied _id is removed so that SQLite assigns the
				// key. If the insert fails, for example on a duplicate result URL, the helper
				// returns null instead of a URI.
				uriToReturn = NetalyzrProviderHelper.insert(RESULTS_URI, NetalyzrDBHelper.RESULTS_TABLE_NAME, 
																	values, database, resolver, true);
				break;
			case PREFS:
				// Replace deletes any row with the same pref_key before inserting. Setting an
				// existing key therefore overwrites its value under a new _id and does not fail on
				// the UNIQUE constraint.
				uriToReturn = NetalyzrProviderHelper.replace(PREFS_URI, NetalyzrDBHelper.PREFS_TABLE_NAME,
																	values, database, resolver, true);
																	
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
		}
		
		return uriToReturn;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		Cursor cursorToReturn = null;
		int matchType = uriMatcher.match(uri);
		switch(matchType){
			case RESULTS:
				// The selection, arguments and sort order go straight to the results table, and
				// the returned cursor watches the URI it was queried with.
				cursorToReturn = NetalyzrProviderHelper.queryResultsTableBySelection(uri, selection, selectionArgs, 
															sortOrder, database, resolver);
				break;
			case SINGLE_RESULT_ID:
				// The row id is parsed from the last path segment and compared with _id;
				// projection, selection and sort order are not passed on.
				cursorToReturn = NetalyzrProviderHelper.queryByIDMatch(uri, NetalyzrDBHelper.RESULTS_TABLE_NAME, database, resolver);
				break;
			case PREFS:
				cursorToReturn = NetalyzrProviderHelper.queryBySelection(uri, NetalyzrDBHelper.PREFS_TABLE_NAME,
										selection, selectionArgs, sortOrder, database, resolver);
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
		}
		return cursorToReturn;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		
		int matchType = uriMatcher.match(uri);
		switch(matchType){
			case RESULTS:
			case SINGLE_RESULT_ID:
				// Result rows are immutable once stored; only prefs accept updates.
				throw new IllegalArgumentException("Stored session data never change: " + uri.toString());
			case PREFS:
				// The helper first reads the ids matching the selection, then runs the update. It
				// notifies each matching row's URI, or only PREFS_URI when the updated count
				// differs from that match count.
				return NetalyzrProviderHelper.updateBySelection(PREFS_URI, NetalyzrDBHelper.PREFS_TABLE_NAME, 
														values, selection, selectionArgs, database, resolver);
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		int rowsDeleted = 0;
		int matchType = uriMatcher.match(uri);
		switch(matchType){
			case RESULTS:
				// The count returned is the number of rows that matched the selection before
				// deletion, as read by the helper.
				rowsDeleted = NetalyzrProviderHelper.deleteBySelection(uri, NetalyzrDBHelper.RESULTS_TABLE_NAME, 
													selection, selectionArgs, database, resolver);
				break;
			case SINGLE_RESULT_ID:
				// Deletes the row whose _id is the URI's trailing number and notifies that URI
				// only when a row was removed. With no such row it returns 0.
				rowsDeleted = NetalyzrProviderHelper.deleteByIDMatch(uri, NetalyzrDBHelper.RESULTS_TABLE_NAME, database, resolver);								
				break;
			case PREFS:
				rowsDeleted = NetalyzrProviderHelper.deleteBySelection(uri, NetalyzrDBHelper.PREFS_TABLE_NAME, 
																		selection, selectionArgs, database, resolver);
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri.toString());
		}
		
		return rowsDeleted;
	}

	@Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// ContentProvider.openFileHelper looks up the file path in the _data column that query
		// returns for this URI and opens it in the given mode.
		return openFileHelper(uri, mode);
    }

}

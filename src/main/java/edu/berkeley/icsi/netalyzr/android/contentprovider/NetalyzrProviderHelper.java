package edu.berkeley.icsi.netalyzr.android.contentprovider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Shared table-agnostic operations for the provider; each one notifies the resolver about the rows
 * it touched.
 */
public final class NetalyzrProviderHelper {
	
	/**
	 * The insert method accomplishes two things.  It inserts the values into the database, and
	 * it builds/returns the URI of the new value.  The logic for insert is the same for any table.  
	 * The only non-generic variables are the table name and the base URI for the given content
	 * provider, so both are taken as explicit parameters.
	 * 
	 * @param baseURI - the base of the new URI
	 * @param valuesForDB - the ContentValues being inserted
	 * @return the new URI
	 */
	static Uri insert(Uri baseURI, String tableName, ContentValues valuesForDB, SQLiteDatabase db, 
																	ContentResolver resolver, boolean autoKey){
		
		// With autoKey any caller-supplied _ID is dropped so SQLite assigns the key.
		Long idKey = valuesForDB.getAsLong(BaseColumns._ID);
		long rowID = -1;
		if(autoKey){
			if(idKey != null){
				valuesForDB.remove(BaseColumns._ID);
			}
			rowID = db.insert(tableName, null, valuesForDB);
		} else {
			// Without autoKey the caller must supply the key; if SQLite stores the row under a
			// different id the row is removed again and null is returned.
			if(idKey == null || idKey <= -1){
				return null;
			} else {
				rowID = db.insert(tableName, null, valuesForDB);
				if(rowID != idKey){
					// db.insert returns -1 on failure, so this delete then matches nothing.
					db.delete(tableName, BaseColumns._ID + "='" + rowID + "'", null);
					return null;
				}
			}
		}
		// A failed autoKey insert yields -1: no row was added, so there is no URI to notify.
		if(rowID == -1){
			return null;
		}
		Uri uri = ContentUris.withAppendedId(baseURI, rowID);
		resolver.notifyChange(uri, null);
		return uri;
	}

	static Uri replace(Uri baseURI, String tableName, ContentValues valuesForDB, SQLiteDatabase db, 
											ContentResolver resolver, boolean autoKey){
		long rowID = -1;
		Long idKey = valuesForDB.getAsLong(BaseColumns._ID);
		if(autoKey){
			if(idKey != null){
				valuesForDB.remove(BaseColumns._ID);
			}
			rowID = db.replace(tableName, null, valuesForDB);
		} else {
			if(idKey == null || idKey <= -1){
				return null;
			} else {
				rowID = db.replace(tableName, null, valuesForDB);
				if(rowID != idKey){
					db.delete(tableName, BaseColumns._ID + "='" + rowID + "'", null);
					return null;
				}
			}
		}
		Uri uri = ContentUris.withAppendedId(baseURI, rowID);
		resolver.notifyChange(uri, null);
		return uri;
	}
	static Cursor queryByIDMatch(Uri uri, String tableName, SQLiteDatabase db, ContentResolver resolver){

		Cursor cursorToReturn = null;
		long lID = ContentUris.parseId(uri);
		// parseId returns -1 when the last segment is missing, and the method then returns null
		// instead of a cursor.
		if(lID >= 0){
				cursorToReturn = db.query(tableName, null, 
						BaseColumns._ID + " = '" + lID + "'", null, null, null, null);
				cursorToReturn.setNotificationUri(resolver, uri);
		}
		return cursorToReturn;
	}
	
	static Cursor queryBySelection(Uri baseURI, String tableName, String selection, 
								String[] selectionArgs, String sortOrder, SQLiteDatabase db, ContentResolver resolver){
		
		Cursor cursorToReturn = db.query(tableName, null, selection, selectionArgs, null, null, sortOrder);
		cursorToReturn.setNotificationUri(resolver, baseURI);
		return cursorToReturn;
		
	}
	
	static Cursor queryResultsTableBySelection(Uri baseURI, String selection, String[] selectionArgs,
			String sortOrder, SQLiteDatabase db, ContentResolver resolver){
		
		Cursor cursorToReturn = db.query(NetalyzrDBHelper.RESULTS_TABLE_NAME, null, selection, selectionArgs, null, null, sortOrder);
		cursorToReturn.setNotificationUri(resolver, baseURI);
		return cursorToReturn;
		
	}
	
	static int updateByID(Uri uri, String tableName, ContentValues valuesForDB, SQLiteDatabase db, 
																			ContentResolver resolver){
		Long lID = ContentUris.parseId(uri);
		int rowsAffected = 0;
		if(lID < 0){
			return rowsAffected;
		} else {
			rowsAffected = db.update(tableName, valuesForDB, 
					BaseColumns._ID + " = '" + lID + "'", null);
			if(rowsAffected > 0){
				resolver.notifyChange(uri, null);
			}
			return rowsAffected;
		}
	
	}
	
	static int updateBySelection(Uri baseURI, String tableName, ContentValues valuesForDB, 
						String selection, String[] selectionArgs, SQLiteDatabase db, ContentResolver resolver){

		long[] matchingIDs = getMatchingIDs(tableName, selection, selectionArgs, db);
		// The ids are read before the update because the selection may match different rows once
		// the update has run.
		int rowsMatched = matchingIDs.length;
		int rowsAffected = db.update(tableName, valuesForDB, selection, selectionArgs);
		// If the counts differ, the ids read first can't be trusted, so the whole table URI is
		// notified instead of each row.
		if(rowsMatched != rowsAffected){
			resolver.notifyChange(baseURI, null);
		} else {
			for(int ii=0; ii<rowsMatched; ++ii){
				resolver.notifyChange(ContentUris.withAppendedId(baseURI, matchingIDs[ii]), null);
			}
		}
		return rowsAffected;
	}

	static int deleteByIDMatch(Uri uri, String tableName, SQLiteDatabase db, ContentResolver resolver){

		long lID = ContentUris.parseId(uri);
		int rowsDeleted = 0;
		if(lID < 0){
			return rowsDeleted;
		} else {
			rowsDeleted = db.delete(tableName, BaseColumns._ID + " = '" + lID + "'", null);
			if(rowsDeleted > 0){
				resolver.notifyChange(uri, null);
			}
			return rowsDeleted;
		}
	}
	
	static int deleteBySelection(Uri baseURI, String tableName, String selection, 
											String[] selectionArgs, SQLiteDatabase db, ContentResolver resolver){

		long[] idsToDelete = getMatchingIDs(tableName, selection, selectionArgs, db);
		int rowsMatched = idsToDelete.length;
		int rowsAffected = db.delete(tableName, selection, selectionArgs);
		if(rowsMatched != rowsAffected){
			resolver.notifyChange(baseURI, null);
		} else {
			for(int ii=0; ii<rowsMatched; ++ii){
				resolver.notifyChange(ContentUris.withAppendedId(baseURI, idsToDelete[ii]), null);
			}
		}
		// Returns the number of rows matched beforehand, not the number delete reported.
		return rowsMatched;
	}
	
	
	
	/**
	 * Utility method to find IDs of tuples that match your query.  Necessary because the delete 
	 * method does not return an array of IDs.
	 * 
	 * @return - a long array of IDs that match the selection argument you pass in.  It will return
	 * 			an empty array if no results matched.
	 */
	private static long[] getMatchingIDs(String tableName, String selection, String[] selectionArgs,
																			SQLiteDatabase db){
		// Reads every column only to pick out _ID; a null selection matches the whole table.
		Cursor idCursor = db.query(tableName, null, selection, selectionArgs, null, null, null);
		int numMatches = idCursor.getCount();
		long[] toReturn = null;
		if(numMatches == 0){
			toReturn = new long[0];
			idCursor.close();
		} else {
			toReturn = new long[numMatches];
			idCursor.moveToFirst();
			int key = idCursor.getColumnIndex(BaseColumns._ID);
			for(int ii=0; ii < numMatches; ++ii){
				toReturn[ii] = idCursor.getLong(key);
				// Stops advancing on the last row so the cursor is never moved past the end.
				if(ii < (numMatches-1)){
					idCursor.moveToNext();
				}
			}
			idCursor.close();
		}
		return toReturn;
	}
	
}

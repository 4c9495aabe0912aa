package edu.berkeley.icsi.netalyzr.android.model;

import android.app.Activity;
import android.database.Cursor;

import edu.berkeley.icsi.netalyzr.android.contentprovider.NetalyzrProvider;
import edu.berkeley.icsi.netalyzr.android.contentprovider.NetalyzrProviderUtils;

/**
 * The stored results, newest first. The activity manages the cursor, so it is closed with it.
 */
public class ResultListModel {
  private final Cursor cursor;

  @SuppressWarnings("deprecation")
  public ResultListModel(Activity activity) {
    // No projection, filter or selection arguments, so this returns every column of every result.
    // managedQuery ties the cursor to the activity's lifecycle.
    cursor = activity.managedQuery(NetalyzrProvider.RESULTS_URI, null, null, null,
            NetalyzrProviderUtils.SORT_ORDER);
  }

  public Cursor getCursor() {
    return cursor;
  }
}

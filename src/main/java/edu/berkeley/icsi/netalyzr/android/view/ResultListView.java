/*
 * Builds the screen that lists saved results. It creates a ResultCursorAdapter from the model's
 * cursor, inflates the list layout with that adapter's inflater and attaches the adapter to the
 * ListView inside it. Callers place the root returned by getView themselves.
 */
package edu.berkeley.icsi.netalyzr.android.view;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import edu.berkeley.icsi.netalyzr.android.R;
import edu.berkeley.icsi.netalyzr.android.model.ResultListModel;

public class ResultListView {
  private final View view;
  final ResultCursorAdapter cursorAdapter;

  public ResultListView(Activity activity, ResultListModel resultListModel) {
    this.cursorAdapter = new ResultCursorAdapter(activity, resultListModel);
    view = cursorAdapter.getLayoutInflater().inflate(R.layout.result_list_layout, null);
    ListView listView = (ListView) view.findViewById(R.id.result_list_view);
    listView.setAdapter(cursorAdapter);
  }

  public View getView() {
    return view;
  }
}

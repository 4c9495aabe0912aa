/*
 * Shows the saved result list on its own screen by pairing a ResultListModel with a
 * ResultListView.
 */
package edu.berkeley.icsi.netalyzr.android.activities;

import android.app.Activity;
import android.os.Bundle;

import edu.berkeley.icsi.netalyzr.android.model.ResultListModel;
import edu.berkeley.icsi.netalyzr.android.view.ResultListView;

public class ResultListActivity extends Activity {
	ResultListModel resultListModel;
	ResultListView resultListView;
	
	public static final String RESULT_URL = "result_url";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		resultListModel = new ResultListModel(this);
		resultListView = new ResultListView(this, resultListModel);
		// The view's root becomes the whole content, so the view must be built before this call.
		setContentView(resultListView.getView());
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}

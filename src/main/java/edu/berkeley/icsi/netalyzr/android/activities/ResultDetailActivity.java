/*
 * Creates a ResultDetailModel and ResultDetailView pair on start and exposes the key string
 * RESULT.
 */
package edu.berkeley.icsi.netalyzr.android.activities;

import android.app.Activity;
import android.os.Bundle;

import edu.berkeley.icsi.netalyzr.android.model.ResultDetailModel;
import edu.berkeley.icsi.netalyzr.android.view.ResultDetailView;

public class ResultDetailActivity extends Activity {
    ResultDetailModel resultDetailModel;
    ResultDetailView resultDetailView;

    public static final String RESULT  = "result";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resultDetailModel = new ResultDetailModel();
        resultDetailView = new ResultDetailView();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}

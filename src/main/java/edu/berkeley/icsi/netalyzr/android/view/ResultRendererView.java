/*
 * Inflates the result renderer layout when constructed and makes it the activity's content view.
 * The root stays reachable through the public layout field.
 */
package edu.berkeley.icsi.netalyzr.android.view;

import android.app.Activity;
import android.view.View;

import edu.berkeley.icsi.netalyzr.android.R;

public class ResultRendererView {

  public final View layout;

  public ResultRendererView(Activity activity) {
    this.layout = activity.getLayoutInflater().inflate(R.layout.result_renderer_layout, null);
    activity.setContentView(layout);
  }
}

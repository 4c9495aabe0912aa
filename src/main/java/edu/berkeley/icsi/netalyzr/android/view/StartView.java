/*
 * Holds the start screen's inflated layout and its new-test button, whose enabled state follows
 * the model's connectivity. The constructor only inflates the layout, so the button keeps its
 * layout default until updateView is called. Callers call updateView whenever connectivity may
 * have changed.
 */
package edu.berkeley.icsi.netalyzr.android.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

import edu.berkeley.icsi.netalyzr.android.R;
import edu.berkeley.icsi.netalyzr.android.model.StartModel;

public class StartView {
  private final View view;
  private final StartModel startModel;
  final ImageButton newTestButton;

  public StartView(Activity activity, StartModel startModel) {
    this.startModel = startModel;
    // Load layout
    view = activity.getLayoutInflater().inflate(R.layout.start_layout, null);
    newTestButton = (ImageButton) view.findViewById(R.id.new_test_button);
  }

  public void updateView() {
    newTestButton.setEnabled(startModel.hasConnectivity());
  }

  public View getView() {
    return view;
  }
}

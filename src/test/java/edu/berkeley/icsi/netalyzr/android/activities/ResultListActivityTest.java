/*
 * Stores two results through the content provider and checks three things: the list shows the
 * newer one first, its summary comes from the stored JSON, and tapping it opens the result page.
 */
package edu.berkeley.icsi.netalyzr.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import edu.berkeley.icsi.netalyzr.android.R;
import edu.berkeley.icsi.netalyzr.android.contentprovider.NetalyzrProvider;
import edu.berkeley.icsi.netalyzr.android.contentprovider.NetalyzrProviderUtils;
import edu.berkeley.icsi.netalyzr.android.contentprovider.TestResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResultListActivityTest {

  /**
   * Inserts a result stamped with the current time, with the two trailing fields left empty.
   */
  static void store(String url, String json) {
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    resolver.insert(NetalyzrProvider.RESULTS_URI,
        NetalyzrProviderUtils.toContentValues(new TestResult(System.currentTimeMillis(), url, json, "", "")));
  }

  @Test
  public void storedResultsAreListedNewestFirstAndATapOpensTheResultPage() {
    // The older result is stored first, so its timestamp is earlier than or equal to the newer
    // one's.
    store("http://node1.backend.example/summary/id=older", "{\"params\":{\"ip\":\"192.0.2.1\"}}");
    String url = "http://node1.backend.example/summary/id=newer";
    store(url, "{\"params\":{\"fqdn\":\"host.example\"}}");

    ResultListActivity activity = Robolectric.setupActivity(ResultListActivity.class);
    ListView list = (ListView) activity.findViewById(R.id.result_list_view);
    assertEquals(2, list.getAdapter().getCount());
    View row = list.getAdapter().getView(0, null, list);
    // The newer result's params hold an fqdn, and that is what the row shows.
    assertEquals("host.example", ((TextView) row.findViewById(R.id.result_summary)).getText().toString());

    row.performClick();
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(ResultRendererActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals(url, opened.getDataString());
    // The id extra is the part of the URL after id=, here "newer".
    assertEquals("newer", opened.getStringExtra("result_id"));
  }
}

/*
 * Opens ResultRendererActivity for one stored result URL and checks its buttons and where it loads
 * the page from. Share and Contact us must pass the URL on in their intents. Delete must remove
 * only the matching stored row and return to the main screen, and a saved copy of the summary must
 * take precedence over the network.
 */
package edu.berkeley.icsi.netalyzr.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import edu.berkeley.icsi.netalyzr.android.R;
import edu.berkeley.icsi.netalyzr.android.contentprovider.NetalyzrDBHelper;
import edu.berkeley.icsi.netalyzr.android.contentprovider.NetalyzrProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResultRendererActivityTest {

  private static final String URL = "http://node1.backend.example/summary/id=abc123";

  /**
   * The activity receives the result URL as intent data and its id as the result_id extra.
   */
  private static ResultRendererActivity open() {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL), RuntimeEnvironment.getApplication(),
        ResultRendererActivity.class).putExtra("result_id", "abc123");
    return Robolectric.buildActivity(ResultRendererActivity.class, intent).setup().get();
  }

  @Test
  public void shareAndContactButtonsHandOnTheirIntents() {
    ResultRendererActivity activity = open();

    FirstLaunchTest.click(activity, "Share");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps the real share intent as its EXTRA_INTENT.
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(URL));

    FirstLaunchTest.click(activity, "Contact us");
    Intent mail = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    // The subject carries the session id from the result_id extra.
    assertEquals("[android-help] Session: abc123", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(URL));
  }

  @Test
  public void deleteRemovesTheStoredResultAndOpensTheMainScreen() {
    // Two rows are stored to show that Delete removes only the one whose id is abc123.
    ResultListActivityTest.store(URL, "{}");
    ResultListActivityTest.store("http://node1.backend.example/summary/id=other", "{}");
    ResultRendererActivity activity = open();

    FirstLaunchTest.click(activity, "Delete");
    Cursor rows = activity.getContentResolver().query(NetalyzrProvider.RESULTS_URI, null, null, null, null);
    assertEquals(1, rows.getCount());
    rows.moveToFirst();
    // The remaining row's id is the part of its URL after id=.
    assertEquals("other", rows.getString(rows.getColumnIndex(NetalyzrDBHelper.RESULT_ID)));
    rows.close();
    Intent main = shadowOf(activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void aSavedSummaryIsLoadedFromItsFileInsteadOfTheNetwork() throws Exception {
    // as the page-finished client saves it (API 19 and above)
    File saved = new File(Environment.getExternalStorageDirectory(), "Netalyzr/Sabc123.mhtml");
    saved.getParentFile().mkdirs();
    // An empty file is enough, since only its presence at this path (S, then the result id, then
    // .mhtml) is checked.
    new FileOutputStream(saved).close();
    ResultRendererActivity activity = open();

    WebView page = (WebView) activity.findViewById(R.id.result_webview);
    assertEquals("file://" + saved.getAbsolutePath(), shadowOf(page).getLastLoadedUrl());
  }
}

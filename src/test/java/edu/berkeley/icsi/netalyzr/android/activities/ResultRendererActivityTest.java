package edu.berkeley.icsi.netalyzr.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResultRendererActivityTest {

  private static final String URL = "http://node1.backend.example/summary/id=abc123";

  @Test
  public void shareContactAndDeleteButtonsAct() {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL), RuntimeEnvironment.getApplication(),
        ResultRendererActivity.class).putExtra("result_id", "abc123");
    ResultRendererActivity activity = Robolectric.buildActivity(ResultRendererActivity.class, intent).setup().get();

    FirstLaunchTest.click(activity, "Share");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(URL));

    FirstLaunchTest.click(activity, "Contact us");
    Intent mail = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertEquals("[android-help] Session: abc123", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(URL));

    // Deleting is a no-op in the renderer: the page stays and nothing is started.
    FirstLaunchTest.click(activity, "Delete");
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertFalse(activity.isFinishing());
  }
}

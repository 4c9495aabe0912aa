/*
 * Tests WebArchiveReader on hand-built archive XML whose url, mimeType, textEncoding and data
 * fields are each Base64-encoded. readWebArchive parses the stream and reports whether a main page
 * was found; loadToWebView then loads that page into a WebView with its own URL as base and calls
 * onFinished, which the anonymous subclass records in finishedWith. A reader that found no page
 * loads nothing and never calls onFinished.
 */
package edu.berkeley.icsi.netalyzr.android.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebArchiveReaderTest {

  /**
   * The non-ASCII body checks that data is decoded with its UTF-8 text encoding and comes back
   * unchanged.
   */
  private static final String PAGE = "<html><head><title>Summary</title></head><body>Grüße</body></html>";

  /**
   * Set only by onFinished, and JUnit builds a new instance per test, so it stays null when
   * loadToWebView fails.
   */
  private WebView finishedWith;

  private final WebArchiveReader reader = new WebArchiveReader() {
    @Override
    public void onFinished(WebView webView) {
      finishedWith = webView;
    }
  };

  /**
   * Base64.DEFAULT wraps output longer than 76 characters with newlines, so encoded fields here
   * may span lines.
   */
  private static String b64(String s) throws Exception {
    return Base64.encodeToString(s.getBytes("UTF-8"), Base64.DEFAULT);
  }

  /**
   * Wraps a single ArchiveResource under the given element, mainResource or subresources, so a
   * test can build an archive holding only one of them.
   */
  private static InputStream resource(String tag, String url, String page) throws Exception {
    return new ByteArrayInputStream(("<?xml version=\"1.0\"?><Archive><" + tag + "><ArchiveResource>"
        + "<url>" + b64(url) + "</url><mimeType>" + b64("text/html") + "</mimeType>"
        + "<textEncoding>" + b64("UTF-8") + "</textEncoding><data>" + b64(page) + "</data>"
        + "</ArchiveResource></" + tag + "></Archive>").getBytes("UTF-8"));
  }

  @Test
  public void loadsTheMainResourceAtItsOwnAddressThenCallsOnFinished() throws Exception {
    String url = "http://node1.backend.example/summary/id=abc";
    // A subresource ahead of the main one must not be taken for the page.
    String xml = "<?xml version=\"1.0\"?><Archive><subresources><ArchiveResource><url>" + b64("http://x/a.png")
        + "</url><data>" + b64("PNG") + "</data></ArchiveResource></subresources><mainResource><ArchiveResource><url>"
        + b64(url) + "</url><mimeType>" + b64("text/html") + "</mimeType><textEncoding>" + b64("UTF-8")
        + "</textEncoding><data>" + b64(PAGE) + "</data></ArchiveResource></mainResource></Archive>";
    WebView webView = new WebView(RuntimeEnvironment.getApplication());

    assertTrue(reader.readWebArchive(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
    // Loads the page kept by the successful readWebArchive call above, so the two calls must come
    // in this order on the same reader.
    assertTrue(reader.loadToWebView(webView));

    ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView).getLastLoadDataWithBaseURL();
    // The base URL is the decoded url of the resource inside mainResource, not the earlier
    // subresource's.
    assertEquals(url, loaded.baseUrl);
    assertEquals(PAGE, loaded.data);
    assertEquals("text/html", loaded.mimeType);
    assertSame(webView, finishedWith);
  }

  @Test
  public void rejectsArchivesWithoutAPageAndLoadsNothing() throws Exception {
    WebView webView = new WebView(RuntimeEnvironment.getApplication());
    // Input that is not archive XML at all yields false rather than an exception.
    assertFalse(reader.readWebArchive(new ByteArrayInputStream("<html>not an archive".getBytes("UTF-8"))));
    // An archive whose only resource is a subresource has no page and is rejected too.
    assertFalse(reader.readWebArchive(resource("subresources", "http://x/", PAGE)));
    // After only failed reads there is no page, so nothing reaches the WebView and onFinished is
    // not called.
    assertFalse(reader.loadToWebView(webView));
    assertEquals(null, finishedWith);
    assertEquals(null, shadowOf(webView).getLastLoadDataWithBaseURL());
  }
}

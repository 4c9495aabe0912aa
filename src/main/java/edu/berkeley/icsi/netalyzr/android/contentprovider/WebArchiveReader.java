package edu.berkeley.icsi.netalyzr.android.contentprovider;

import android.util.Base64;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Shows a page saved by WebView.saveWebArchive before KitKat: an XML Archive whose mainResource
 * holds the page's url, mimeType, textEncoding and data, each field Base64-encoded. Only the main
 * resource is shown; the page's images and styles load from its own address when online.
 */
public abstract class WebArchiveReader {

	private String url;
	private String mimeType;
	private String encoding;
	private byte[] data;

	/** Called after the page has been handed to the WebView. */
	public abstract void onFinished(WebView webView);

	/**
	 * Reads the archive and closes the stream.
	 * @return false if the XML cannot be parsed or has no main resource with data
	 */
	public boolean readWebArchive(InputStream is) {
		// Cleared first, so after a failed read loadToWebView returns false instead of showing an
		// earlier page.
		data = null;
		try {
			NodeList mains = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is)
					.getElementsByTagName("mainResource");
			if (mains.getLength() == 0) {
				return false;
			}
			// Only the first mainResource is used if the archive holds several.
			Element main = (Element) mains.item(0);
			url = text(main, "url");
			mimeType = text(main, "mimeType");
			encoding = text(main, "textEncoding");
			data = field(main, "data");
			// url, mimeType and encoding may each be null; only data is required.
			return data != null;
		} catch (Exception e) {
			// Any parse or Base64 decoding error counts as an unreadable archive.
			return false;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Loads the page read by readWebArchive, then calls onFinished.
	 * @return false if nothing has been read
	 */
	public boolean loadToWebView(WebView webView) {
		if (data == null) {
			return false;
		}
		String charset = (encoding == null || encoding.length() == 0) ? "UTF-8" : encoding;
		String page;
		try {
			page = new String(data, charset);
		} catch (UnsupportedEncodingException e) {
			// For an unknown charset the bytes are decoded with the platform default, but the
			// WebView is still given the archive's name.
			page = new String(data);
		}
		// url is both the base URL, so relative links resolve against the page's own address, and
		// the history URL.
		webView.loadDataWithBaseURL(url, page, (mimeType == null) ? "text/html" : mimeType, charset, url);
		onFinished(webView);
		return true;
	}

	/** The decoded content of the first element named tag below parent, or null. */
	private static byte[] field(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return (nodes.getLength() == 0) ? null : Base64.decode(nodes.item(0).getTextContent().trim(), Base64.DEFAULT);
	}

	private static String text(Element parent, String tag) throws UnsupportedEncodingException {
		byte[] bytes = field(parent, tag);
		return (bytes == null) ? null : new String(bytes, "UTF-8");
	}
}

package edu.berkeley.icsi.netalyzr.tests.proxy;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;
import edu.berkeley.icsi.netalyzr.tests.http.HttpResponse;

import java.io.IOException;

/**
 * Requests the www.google.com index page over raw HTTP and checks whether
 * a proxy on the path returns altered content or an unexpected redirect.
 * Bad content is uploaded to the server.
 */
public class LowerCaseProxyBugTest extends Test
{
	/**
	 * Declared but never returned; runImpl returns only 4 or 0.
	 */
	public static final int TEST_INVALID_CONTENT = 64;
	String cookie;
	boolean badContent;

	public LowerCaseProxyBugTest(String name)
	{
		super(name);
	}

	@Override
	public void init()
	{
		this.idleMsg = Localization.getLocalString(testName);
		badContent = false;
	}

/** Fetch a query and analyze the returned content.  This is the real work of the test class
 * @param req				The request line to send
 * @param headers			The request headers to send
 * @param keySuffix				Suffix for the upload key of bad content
 * @throws IOException
 */
public void testQuery(String req, String headers[], String keySuffix)
		throws IOException
{
		String query = req;
		Debug.debug("Fetching query :" + query);
		for (int i = 0; i < headers.length; i++) {
			query += "\r\n" + headers[i];
			Debug.debug("header: " + headers[i]);
		}
		query += "\r\n\r\n";

		HttpResponse httpResponse = new HttpResponse();
		// Only a checkRawHTTP result of exactly 4 counts as a usable response; anything else skips
		// the analysis, and badContent keeps its earlier value.
		if (HTTPUtils.checkRawHTTP(TestState.serverName, TestState.serverPort,
				query, httpResponse) 
				!= TEST_SUCCESS)  {
			Debug.debug("Proxy test had content rejected");
			return;
		}

		Debug.debug("Raw content:");
		Debug.debug(new String(httpResponse.getRawContent()));
		httpResponse.getContentLength();
		byte[] content = httpResponse.getEntity();
		String loc = httpResponse.getHeader("location");

		Debug.debug("Got result code " + httpResponse.getResponseCode());
		// A 302 whose Location mentions google is treated as a proxy redirecting to a different
		// page rather than serving the one requested.
		if (loc != null && loc.indexOf("google") != -1) {
			if (httpResponse.getResponseCode() == 302) { // bad redirect
				Debug.debug("Got a 302 redirect to a different google page");
				badContent = true;
			}
		}
		if (content != null) {
			String[] lines = new String(content).split("\n");
			/* A bit of a hack to check for a normal result */
			String ref = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">";
			// The page is judged normal only if its first line is exactly this doctype. Otherwise
			// it is marked bad only if some line holds the Google title, meaning the page arrived
			// in an altered form.
			if (!lines[0].equals(ref)) {
				for (int i = 0; i < lines.length; i++){
					if (lines[i].contains("<title>Google</title>"))
						badContent = true;
				}
				Debug.debug("Unexpected response of " + lines[0]);
			}
			else
				Debug.debug("Got expected response of " + lines[0]);
		}
		// badContent is never reset between the two queries, so once the first query sets it, the
		// second also uploads its response.
		if (badContent) {
			Debug.debug("Content was bad.  Attempting to post bad content to the server");
			HTTPUtils.doHTTPPost("http://" + HTTPUtils.getHTTPServerName() + "/upload/id=" + TestState.agentID + "/key=proxy_bug_" + keySuffix, new String(httpResponse.getRawContent()));
			Debug.debug("Successfully posted changed content");
		}
}

/** Run the proxy bug test.  This is the main entry to the test
 * (non-Javadoc)
 * @see edu.berkeley.icsi.netalyzr.tests.Test#runImpl()
 */
	@Override
	public int runImpl() throws IOException
	{
		int my_result = 0;
		if (!TestState.canDoRawHTTP) {
			this.ignoreResult = true;
		}
		else {
			String headers[] = { "Host: www.google.com",
				"User-Agent: " + TestState.userAgent,
				"Accept: " + TestState.accept,
				"Accept-Language: " + TestState.acceptLanguage,
				"Accept-Encoding: " + TestState.acceptEncoding,
				"AccepT-Charset: " + TestState.acceptCharset,
				"Connection: keep-alive" };
			// The same headers are sent twice, first with an origin-form request line and then
			// with an absolute URL, to see how a proxy treats each one.
			testQuery("GET / HTTP/1.1", headers, "_proxy_bug_1");
			testQuery("GET http://www.google.com/ HTTP/1.1", headers, "_proxy_bug_2");

			return TEST_SUCCESS;
		}
		return my_result;
	}

	@Override
	public String getPostResults()
	{
		String ret = "";
		if (badContent)
		ret += "\nmanBadContent=True\n";
		return ret;
	}
}

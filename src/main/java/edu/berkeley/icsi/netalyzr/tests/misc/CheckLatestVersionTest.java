/*
 * Asks the HTTP server for the current build number, sending mode, agent ID and local build in the
 * URL path, and compares the numeric reply with TestState.shell's build number. A larger server
 * number clears TestState.isLatestVersion, while an equal or smaller one leaves it untouched.
 * runImpl returns TEST_SUCCESS in both cases, and other codes when the URL is malformed or the
 * reply lacks a length or ends early.
 */
package edu.berkeley.icsi.netalyzr.tests.misc;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Checks with the server to verify that we are running the latest Netalyzr
 * version. If the server reports a newer build number, the client is marked
 * as not being the latest version.
 */
public class CheckLatestVersionTest extends Test {

	public CheckLatestVersionTest(String name) {
		super(name);
	}

	public void init() {
		idleMsg = Localization.getLocalString(testName);
	}

    /**
     * check netalyzer version against server
     */
	public int runImpl() throws IOException {
		Debug.debug("My version is " + TestState.shell.getBuildNumber());
		Debug.debug("Getting connection for");
		try {
		    URL url;
			Debug.debug("http://" + HTTPUtils.getHTTPServerName() + "/version/m=" + TestState.mode.getName() + "/id=" + TestState.agentID +
					"/ver=" + TestState.shell.getBuildNumber());
		    url = new URL("http://" + HTTPUtils.getHTTPServerName() + "/version/m=" + TestState.mode.getName()
					+ "/id=" + TestState.agentID + "/ver=" + TestState.shell.getBuildNumber());
		    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// An IOException from connecting or reading is not caught here and propagates out of
			// runImpl.
			InputStream is = conn.getInputStream();
		
		    // read the whole thing
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			int len = conn.getContentLength();
			
			// A body is read only when the server declares its length; a reply without one returns
			// 66.
			if (len < 0) {
				Debug.debug("No content length received.");
				return 66;
			}
			
	        byte[] dest = new byte[4096];
	        // Reads until at least len bytes are buffered; e.g. len 4 is met by one read of four
	        // bytes, while a stream ending after two returns 34.
	        while (buf.size() < len) {
	            int res = is.read(dest);
	            if (res < 0) {
					Debug.debug("Error while reading document.");
					return 34;
	            }
	            buf.write(dest, 0, res);
	        }

		    // trim drops surrounding whitespace such as a trailing newline before parsing.
		    String verString = buf.toString().trim();
		    int ver = Utils.parseInt(verString);

		    if ( ver > TestState.shell.getBuildNumber() ) {
				TestState.isLatestVersion = false;
				Debug.debug("Netalyzr version mismatch, we have " + TestState.shell.getBuildNumber() +
						", should be " + ver);
				Debug.debug("*** Aborting. ***");
	        } else {
				Debug.debug("Netalyzr version verified.");
	        }
		}
		catch (MalformedURLException mue) {
			Debug.debug("Error!");
			return 66;
		}
		return TEST_SUCCESS;
	}

	public static final int TEST_ERROR_MALFORMED_URL = 64;
}

/*
 * Checks whether downloads of executable, MP3 and torrent test files arrive intact over raw HTTP.
 * runImpl creates one FilterTestResult per file type, and each constructor does its fetch at once,
 * comparing the body length with the expected length from the shell parameters. A length mismatch
 * marks the file modified and uploads the received bytes back to the server, while a failed fetch
 * marks it filtered. getPostResults joins each result's report lines, or posts a single
 * no-modifications line when none has anything to report.
 */
package edu.berkeley.icsi.netalyzr.tests.connectivity;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;
import edu.berkeley.icsi.netalyzr.tests.http.HttpResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * class ContentFiltersTest Check whether fetched files of certain types
 * are filtered or modified on the way
 * 
 */

public class ContentFiltersTest extends Test {
	/**
	 * One entry per file type, filled by runImpl in the order exe, mp3, torrent.
	 */
	FilterTestResult[] filterTests;

	public ContentFiltersTest(String name) {
		super(name);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
	}

	public int runImpl() {
		// Without raw HTTP the fetches cannot be made, so no results are created and the test is
		// marked to be ignored.
		if (!TestState.canDoRawHTTP) {
			ignoreResult = true;
			return TEST_NOT_EXECUTED;
		}

		// Each constructor call below runs its fetch synchronously, so the three downloads happen
		// here one after another.
		filterTests = new FilterTestResult[3];
		filterTests[0] = new FilterTestResult("exe", "EXE");
		filterTests[1] = new FilterTestResult("mp3", "MP3");
		filterTests[2] = new FilterTestResult("torrent", "TORRENT");
		return TEST_SUCCESS;
	}

	/**
	 * getPostResults() formats and returns a string to append to the data posted
	 * to the server for this test
	 */
	public String getPostResults() {
		int i;
		String output = "";

		for (i = 0; i < filterTests.length; i++) {
			if (filterTests[i] != null) {
				output += filterTests[i].getPostResults();
			}
		}

		// Empty output means every file type arrived at its expected length.
		if (output.equals(""))
			output += "\nnoFiletypeModifications=True\n";

		return output + "\n";
	}

	/**
	 * Fetch-and-compare result for one file type: the constructor does all the work and
	 * getPostResults turns the flags into posted lines. filtered and modified never both end up
	 * true, because each path that sets filtered returns before any length check.
	 */
	class FilterTestResult {
		String testName;

		String fileName;

		int fileLength;

		boolean modified;

		boolean filtered;

		String encoding;

		int length;

		public FilterTestResult(String name, String lookup) {
			testName = name;
			// Parameters are looked up by the upper-case key, so EXE gives EXE_FILE and
			// EXE_LENGTH.
			fileName = TestState.shell.getParameter(lookup + "_FILE");
			fileLength = Integer.parseInt(TestState.shell
					.getParameter(lookup + "_LENGTH"));
			Debug.debug("\nFetching file " + fileName + " of length "
					+ fileLength);

			modified = false;
			filtered = false;
			encoding = null;
			length = 0;

			// The request line carries an absolute URL naming the agent ID and the file.
			String query = "GET http://"
					+ HTTPUtils.getHTTPServerName()
					+ "/file/id=" + TestState.agentID + "/name=" + fileName
					+ " HTTP/1.1";

			Debug.debug("query is " + query);

			int i;

			// Header names are sent in exactly the mixed case written here, one per CRLF-separated
			// line.
			String[] sendHeaders = {
					"HoSt: " + TestState.serverName + ":" + TestState.serverPort,
					"User-AgEnt: " + TestState.userAgent,
					"AcCept: " + TestState.accept,
					"AccEpt-Language: " + TestState.acceptLanguage,
					"AccEPt-Encoding: " + TestState.acceptEncoding,
					"AccEPT-Charset: " + TestState.acceptCharset,
					"CooKIE: netAlyzer=FoO", "ConnEction: keep-alive" };

			for (i = 0; i < sendHeaders.length; i++) {
				query += "\r\n" + sendHeaders[i];
			}

			// The blank line ends the header block; the request has no body.
			query += "\r\n\r\n";

			HttpResponse response = new HttpResponse();

			try {
				// Any non-success result or I/O error counts as the file being blocked in transit.
				if (HTTPUtils.checkRawHTTP(TestState.serverName, TestState.serverPort,
						query, response) != TEST_SUCCESS) {
					Debug.debug("Fetch failed");
					filtered = true;
					return;
				}
			} catch (IOException e) {
				Debug.debug("Got I/O exception on file fetch");
				filtered = true;
				return;
			}

			long len = response.getContentLength();

			Debug.debug("Got response code "
					+ response.getResponseCode() + ", length is " + len);

			byte[] data = response.getEntity();

			if (data != null) {
				List headerList = response.getHeaderList();
				response.getHeaderFields();

				for (i = 0; i < headerList.size(); i++) {
					Debug.debug("Header " + i + " is "
							+ headerList.get(i));
				}

				length = data.length;

				// Only the body length is compared; for example, 1000 bytes received for an
				// expected 2000 marks the file modified.
				if (data.length != fileLength) {
					Debug.debug("File fetched, but length returned is "
							+ data.length + " rather than "
							+ fileLength);

					modified = true;
					// encoding stays null if the response has no Content-Encoding header, which
					// changes the report format in getPostResults.
					encoding = response.getHeader("content-encoding");

					Debug.debug("Uploading response");

					String uploadURL = "http://"
							+ HTTPUtils.getHTTPServerName()
							+ "/upload/id=" + TestState.agentID
							+ "/key=modified_" + fileName + "/dummy=ignore.txt";

					// The raw received content is posted back under a key built from the file
					// name, and the shared transcode counter is raised.
					HTTPUtils.doHTTPPost(uploadURL, response.getRawContent(),
							"application/octet-stream");

					TestState.transcodeCount++;

					Debug.debug("Successfully posted changed content");

				} else {
					Debug.debug("Test file fetched successfully");
				}
			} else {
				// A response with no entity counts as modified, with no encoding or length
				// recorded.
				Debug.debug("Failed to load file properly");
				modified = true;
			}
		}

		public String getPostResults() {
			// A recorded encoding gives the full four-line report, e.g. exeModified=true,
			// exeEncoding=gzip, exeLength=1000, exeExpectedLength=2000; otherwise the report is
			// just Modified, then Filtered, else empty. If URL-encoding throws, it falls through
			// to the Modified line.
			if (encoding != null) {
				try {
					return "\n" + testName + "Modified=true\n" + testName
							+ "Encoding="
							+ Utils.safeUrlEncode(encoding, "US-ASCII") + "\n"
							+ testName + "Length=" + length + "\n" + testName
							+ "ExpectedLength=" + fileLength + "\n";
				} catch (UnsupportedEncodingException e) {
					// ignore, since we can't do much about it anyway
				}
			}
			return modified ? "\n" + testName + "Modified=true\n"
					: filtered ? "\n" + testName + "Filtered=true\n" : "";
		}

	}
}

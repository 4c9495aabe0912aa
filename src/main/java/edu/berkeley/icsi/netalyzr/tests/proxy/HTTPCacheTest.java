package edu.berkeley.icsi.netalyzr.tests.proxy;

import android.util.Log;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;
import edu.berkeley.icsi.netalyzr.tests.http.HttpResponse;

import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The HTTPcacheTest fetches the same image with several different parameters
 * This is designed to validate the basic functioning of the HTTP cache
 * We validate the cache using a digest of the image contents
 *
 * The approach for this test is:
 * [1] test for strong match of uncached object
 *      cache-control = no-cache,no-store + pragma = no-cache
 * [2] test for weak match of uncached object
 * [3] test for weak match of cached object
 * [4] test for strong match of cached object
 *
 */
public class HTTPCacheTest extends Test
{

	private static final String TAG = "HTTP_CACHE";

	public static final int TEST_ERROR_ENTITY = 128;
	public static final int TEST_ERROR_MALFORMED_URL		= 64;
	/**
	 * runImpl ORs in one bit for each phase whose second fetch matched the first; for example,
	 * matches in phases A and C alone give 64 | 256 = 320 before TEST_COMPLEX is added.
	 */
	public static final int TEST_SUCCESS_UNCACHED_STRONG_MATCH	= 64;		/* test A */
	public static final int TEST_SUCCESS_UNCACHED_WEAK_MATCH	= 128;		/* test B */
	public static final int TEST_SUCCESS_CACHED_WEAK_MATCH		= 256;		/* test C */
	public static final int TEST_SUCCESS_CACHED_STRONG_MATCH	= 512;		/* test D */

	public boolean debug = false;

	/**
	 * Localized prefix loaded once in the constructor; runImpl appends a phase-specific suffix to
	 * it for each idle message.
	 */
	String idleMsgBase;
	/**
	 * Validators from the most recent response, sent on the next request as If-Modified-Since and
	 * If-None-Match; clearState drops them between phases.
	 */
	String lastMod;
	String eTag;
	boolean ccNoStore, ccNoCache, pragmaNoCache;
	MessageDigest md5;
	/**
	 * Static, so its value is shared by every instance and holds only the latest fetch's timing.
	 */
	public static long execTime = 0;
	String resultCodes;
        String resultTimes;
	/**
	 * Set when any fetched image length differs from IMAGE_LENGTH; only init clears it.
	 */
	boolean transcoded;

	public HTTPCacheTest(String name)
	{
		super(name);
		idleMsgBase = Localization.getLocalString("checkHTTPCache");
	}

	@Override
	public void init()
	{
		this.idleMsg = Localization.getLocalString(testName);
		this.resultCodes = "";
                this.resultTimes = "";
		this.timeout = 90000;
		clearState();
		this.transcoded = false;
		try {
			// One MD5 instance serves every digest; getImageDigest resets it before each use.
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			this.initSuccess = false;
		}
	}

	/**
	 * runImpl calls this at the start of each phase so that no validators or cache flags carry
	 * over from the previous phase; any flags a phase needs are set after this call.
	 */
	public void clearState()
	{
		lastMod = null;
		eTag = null;
		ccNoStore = ccNoCache = false;
		pragmaNoCache = false;
		execTime = 0;
	}

/**
 * The digest stays null unless the whole body was read and its length equals Content-Length.
 */
class DigestResult
{
public int responseCode;
public byte[] digest;
public long len;
DigestResult(int responseCode, long len)
{
this.responseCode = responseCode;
this.digest = null;
this.len = len;
}
}

/** Fetch an image over HTTP and compute the MD5 digest of its content.
 * The cache-related request headers are taken from the field variables.
 */
	DigestResult getImageDigest(String filename)
		throws MalformedURLException, IOException
	{
		// Expected image size, used to detect an intermediary that altered the image in transit.
		int ref_len = Utils.parseInt(TestState.shell.getParameter("IMAGE_LENGTH"));
		String request = "GET http://" + HTTPUtils.getHTTPServerName() + filename + " HTTP/1.1";
		Debug.debug("Requesting " + request);
		request +=			"\r\nHost: " + TestState.serverName + ":" + TestState.serverPort +
					"\r\nUser-AgEnt: " + TestState.userAgent +
					"\r\nAccept: " + TestState.accept +
					"\r\nAccept-Language: " + TestState.acceptLanguage +
					"\r\nAccept-Encoding: " + TestState.acceptEncoding +
					"\r\nAccept-Charset: " + TestState.acceptCharset +
					"\r\nConnEction: keep-alive" +
					"\r\n";
		// The conditional headers only appear once an earlier fetch in the same phase has stored
		// validators.
		if (lastMod != null)
			request += "If-Modified-Since: " + lastMod + "\r\n";
		if (eTag != null)
			request += "If-None-Match: " + eTag + "\r\n";
		if (pragmaNoCache)
			request += "Pragma: no-cache\r\n";
		// With both flags set this yields "Cache-Control: no-cache,no-store"; with one flag set,
		// only that directive is sent.
		if (ccNoCache || ccNoStore) {
			request += "Cache-Control: ";
			if (ccNoCache)
				request += "no-cache";
			if (ccNoCache && ccNoStore)
				request += ",";
			if (ccNoStore)
				request += "no-store";
			request += "\r\n";
		}

		// The empty line ends the header block, so every header must be appended before this.
		request += "\r\n";
		HttpResponse httpResponse = new HttpResponse();
		long start = System.currentTimeMillis();
		execTime = 0;
		// The request line carries an absolute URI on both routes; only the socket target changes,
		// either the test server or the configured proxy.
		if (TestState.proxyHost == null || TestState.proxyPort < 0)
		{
			Debug.debug("Routing directly.");
			if ((HTTPUtils.checkRawHTTP(TestState.serverName, TestState.serverPort,
							request, httpResponse) &
			     TEST_ERROR) != 0) {
				// -1 marks a failed exchange, and compareImageDigests records that value in the
				// timing output.
				execTime = -1;
				return null;
			}
		}
		else
		{
			Debug.debug("Routing via " + TestState.proxyHost + ":" + TestState.proxyPort);
			if ((HTTPUtils.checkRawHTTP(TestState.proxyHost, TestState.proxyPort,
							request, httpResponse) &
			     TEST_ERROR) != 0) {
				execTime = -1;
				return null;
			}
		}
                // The timing covers only the network exchange, not header parsing or hashing.
                execTime = System.currentTimeMillis() - start;

		// Overwritten on every successful fetch, so the next request carries this response's
		// validators.
		this.lastMod = httpResponse.getHeader("Last-Modified");
		this.eTag = httpResponse.getHeader("ETag");
		long len = httpResponse.getContentLength();
		DigestResult dr = new DigestResult(httpResponse.getResponseCode(), len);
		Debug.debug("Got response code " + httpResponse.getResponseCode());
		Debug.debug("Len is " + len);
		// A negative length returns without a digest; compareImageDigests accepts that only for a
		// 304 second fetch.
		if (len < 0)
			return dr;
		// The raw response is uploaded under a key ending in TestState.transcodeCount, and the
		// counter is incremented so that later uploads get distinct keys.
		if (len != ref_len) {
			transcoded = true;
			Debug.debug("Did not get expected size on image response");
			Debug.debug("Uploading response");
			HTTPUtils.doHTTPPost("http://" + HTTPUtils.getHTTPServerName() + "/upload/id=" + TestState.agentID + "/key=transcoded_image" + TestState.transcodeCount,
					     httpResponse.getRawContent(), "application/octet-stream");
			TestState.transcodeCount++;
			Debug.debug("Successfully posted changed content");
		}
		byte[] img = httpResponse.getEntity();
		// The digest is only taken when the body length equals Content-Length; a missing body
		// returns a result with a null digest (a short one already failed the exchange above).
		if (img == null || img.length != len) {
			Debug.debug("Failed to load image from " + filename + ", got " + (img == null ? "null" : String.valueOf(img.length)) + "/" + len);
			return dr;
		}
		// reset clears any leftover input before hashing this body.
		md5.reset();
		md5.update(img);
		dr.digest = md5.digest();
		return dr;
}

/** Reset the shared static execution timer.
 */
void resetTimer()
{
execTime = 0;
}


/** A simple wrapper to perform digest comparisons
 * return +1 if images match, -1 if images differ, 0 if failed
 */
int compareImageDigests(String filename, String type)
throws MalformedURLException, IOException
{
// The timer is cleared before each fetch so that each fetchingTime entry reflects a single
// request.
resetTimer();
DigestResult dr1 = getImageDigest(filename);
resultTimes += "\nfetchingTime" + type + "1=" + execTime;
resetTimer();
DigestResult dr2 = getImageDigest(filename);
resultTimes+="\nfetchingTime" + type + "2=" + execTime;

                //a download failed
		if (dr1 == null || dr2 == null || dr1.digest == null || (dr2.digest == null && dr2.responseCode != 304)) {
			// The comparison fails if either result is null or lacks a digest, except when the
			// second fetch is a 304. For example, a 200 with a digest followed by a 304 of length
			// -1 goes on to the match branch.
			if (dr1 == null) {
				Debug.debug("DR1 is null"); 
				resultCodes += "\nresultCode" + type + "1=null";  
				resultCodes += "\nresultLength" + type + "1=null";  
			} else if (dr1.digest == null) {
				resultCodes += "\nresultCode" + type + "1=" + dr1.responseCode;  
				resultCodes += "\nresultLength" + type + "1=" + dr1.len;  
				Debug.debug("DR1 digest is null"); 
			}
			if (dr2 == null) {
				resultCodes += "\nresultCode" + type + "2=null";  
				resultCodes += "\nresultLength" + type + "2=null";  
				Debug.debug("DR2 is null"); 
			} else {
				resultCodes += "\nresultCode" + type + "2=" + dr2.responseCode;  
				resultCodes += "\nresultLength" + type + "2=" + dr2.len;  
			}
			resultCodes += "\nresultMatch" + type + "=failed";  
			return 0;
		}

                //both downloads succeeded
		resultCodes += "\nresultCode" + type + "1=" + dr1.responseCode;  
		resultCodes += "\nresultLength" + type + "1=" + dr1.len;  
		resultCodes += "\nresultCode" + type + "2=" + dr2.responseCode;  
		resultCodes += "\nresultLength" + type + "2=" + dr2.len;  
		// A 304 means the validators from the first fetch were accepted, so it counts as a match
		// without comparing any digest.
		if (dr2.responseCode == 304) {
			Debug.debug("Second value returned a 304 (unchanged)");
			resultCodes += "\nresultMatch" + type + "=match";  
			return 1;
		}
		Debug.debug("Digest for the first image is  " + new BigInteger(dr1.digest).toString(16));
		Debug.debug("Digest for the second image is " + new BigInteger(dr2.digest).toString(16));
		// Compares the two MD5 byte arrays element by element.
		if (MessageDigest.isEqual(dr1.digest, dr2.digest))
		{
			Debug.debug("Digest values were equal");
			resultCodes += "\nresultMatch" + type + "=match";  
			return 1;
		}
		else
		{
			Debug.debug("Digest values are not equal");
			resultCodes += "\nresultMatch" + type + "=mismatch";  
			return -1;
		}
}


/** Run the cache test.  This is the main entry to the test
 * (non-Javadoc)
 * @see edu.berkeley.icsi.netalyzr.tests.Test#runImpl()
 */
	@Override
	public int runImpl() throws IOException
	{
		int my_result = 0;
		// Without raw HTTP support the test is flagged to be ignored and returns 0 before any
		// fetch.
		if (!TestState.canDoRawHTTP) {
			this.ignoreResult = true;
			return 0; 	  /* can't do, call it a success */
		}
		int comparison;

		try {
			this.idleMsg = idleMsgBase + " " + Localization.getLocalString("checkHTTPCacheSU");
			try
			{
				// Lets the shell redraw so that the new phase message appears.
				TestState.shell.enableRedraw();
			} catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}
                //clear cache state, no-cache, no-store
			String filename = "/image/id=" + TestState.agentID + "~1/mode=uncached-strong.jpg";
			// All three no-cache flags are set after clearState, so both fetches in phase A ask
			// every cache to bypass its stored copy.
			clearState();
			ccNoStore = ccNoCache = pragmaNoCache = true;
			comparison = compareImageDigests(filename, "UncachedStrong");
			// A result of 0 ends the run at once, and the bits already gathered from earlier
			// phases are dropped in favour of the error code.
			if (comparison == 0) { 
				Debug.debug("Error on comparing image digests");
				return HTTPCacheTest.TEST_ERROR_ENTITY | TEST_ERROR;
			}
			if (comparison == 1) 
				my_result |= HTTPCacheTest.TEST_SUCCESS_UNCACHED_STRONG_MATCH; 

			this.idleMsg = idleMsgBase + " " + Localization.getLocalString("checkHTTPCacheWU");
			try
			{
				TestState.shell.enableRedraw();
			} catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}
			// Each phase uses its own path suffix so that copies cached during earlier phases
			// cannot answer for this one.
			filename = "/image/id=" + TestState.agentID + "~2/mode=uncached-weak.jpg";
			// clearState leaves all three flags false, so phases B to D send no cache directives
			// and differ only in the mode part of the path.
			clearState();
			comparison = compareImageDigests(filename, "UncachedWeak");
			if (comparison == 0) {
				return HTTPCacheTest.TEST_ERROR_ENTITY | TEST_ERROR;
			}
			if (comparison == 1) 
				my_result |= HTTPCacheTest.TEST_SUCCESS_UNCACHED_WEAK_MATCH; /* test B */

			this.idleMsg = idleMsgBase + " " + Localization.getLocalString("checkHTTPCacheWC");
			try
			{
				TestState.shell.enableRedraw();
			} catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}
			filename = "/image/id=" + TestState.agentID + "~3/mode=cached-weak.jpg";
			clearState();
			comparison = compareImageDigests(filename, "CachedWeak"); 
			if (comparison == 0) {
				return HTTPCacheTest.TEST_ERROR_ENTITY | TEST_ERROR;
			}
			if (comparison == 1)
				my_result |= HTTPCacheTest.TEST_SUCCESS_CACHED_WEAK_MATCH;	/* test C */
			
			this.idleMsg = idleMsgBase + " " + Localization.getLocalString("checkHTTPCacheSC");
			try
			{
				TestState.shell.enableRedraw();
			} catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}
			filename = "/image/id=" + TestState.agentID + "~4/mode=cached-strong.jpg";
			clearState();
			comparison = compareImageDigests(filename, "cachedStrong"); 
			if (comparison == 0) {
				return HTTPCacheTest.TEST_ERROR_ENTITY | TEST_ERROR;
			}
			if (comparison == 1)
				my_result |= HTTPCacheTest.TEST_SUCCESS_CACHED_STRONG_MATCH;	/* test D */

                        // Added only after all four phases have finished without an error return.
                        my_result |= TEST_COMPLEX;
		}
                catch (MalformedURLException e) {
                        // This replaces any bits gathered so far instead of adding to them.
                        my_result = HTTPCacheTest.TEST_ERROR_MALFORMED_URL |
			    TEST_ERROR;
                }
		return my_result;
	}

	@Override
	public String getPostResults()
	{
	if (debug)
	Log.i(TAG, "HTTP Proxy Results and exec times: " + resultCodes+resultTimes);
		// Appends to the stored resultCodes, so each call makes that string longer.
		resultCodes += "\n";
		// The transcoding marker is placed before the codes and timings only when some fetched
		// image length differed from IMAGE_LENGTH.
		return (transcoded ? "\nimageTranscoded=True\n"+resultCodes+resultTimes : resultCodes+resultTimes);
	}
}

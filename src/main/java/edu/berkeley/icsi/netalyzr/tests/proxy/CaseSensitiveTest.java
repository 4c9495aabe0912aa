/*
 * Sends a raw HTTP GET with mixed-case header names, a cookie and a made-up header to the test
 * server's /proxy echo path. It then compares the response headers with
 * TestState.expectedResponseHeaders to find removed, reordered, case-changed and added headers,
 * and checks the echoed body against the headers that were sent. It sets TestState.canDoRawHTTP,
 * which Check404RewritingTest reads, and TestState.globalRawHTTPAddr, and uploads the raw
 * response. getPostResults turns the collected state into key=value lines, and only when the raw
 * request worked.
 */
package edu.berkeley.icsi.netalyzr.tests.proxy;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;
import edu.berkeley.icsi.netalyzr.tests.http.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CaseSensitiveTest extends Test {

	  public static final int TEST_INVALID_CONTENT = 64;

	  /**
	   * Filled by runImpl and read by getPostResults; init resets them all.
	   */
	  ArrayList<String> addlHdrs;
	  ArrayList<String> changedHdrs;
	  ArrayList<String> removedHdrs;
	  int contentLength;
	  boolean reorderedHdrs;
	  boolean changedContent;
	  String cookie;

	  ArrayList<String> addlBrowserHdrs;
	  ArrayList<String> changedBrowserHdrs;
	  ArrayList<String> removedBrowserHdrs;

	  public CaseSensitiveTest(String testName) {
	    super(testName);
	  }

	  public void init() {
	    idleMsg = Localization.getLocalString(testName);
	    addlHdrs = new ArrayList<String>();
	    changedHdrs = new ArrayList<String>();
	    removedHdrs = new ArrayList<String>();
	    addlBrowserHdrs = new ArrayList<String>();
	    changedBrowserHdrs = new ArrayList<String>();
	    removedBrowserHdrs = new ArrayList<String>();
	    changedContent = false;
	    contentLength = -1;
	    reorderedHdrs = false;

	    // Cleared up front so that a run that fails or returns early leaves raw HTTP marked
	    // unavailable for later tests.
	    TestState.canDoRawHTTP = false;
	  }


	  public int runImpl() throws IOException {

		   // Uses an absolute URI in the request line, so the request names the full server
		   // address.
		   String query = "GET http://" + HTTPUtils.getHTTPServerName();
		   query += "/proxy/id=" + TestState.agentID + "/mode=direct HTTP/1.1";

	     String[] sendHeaders = new String[10];
	     sendHeaders[0] = "HoSt: " + TestState.serverName + ":" + TestState.serverPort;
	     sendHeaders[1] = "User-AgEnt: "+ TestState.userAgent;
	     sendHeaders[2] = "AcCept: " + TestState.accept;
	     sendHeaders[3] = "AccEpt-Language: " + TestState.acceptLanguage;
	     sendHeaders[4] = "AccEPt-Encoding: " + TestState.acceptEncoding;
	     sendHeaders[5] = "AccEPT-Charset: " + TestState.acceptCharset;
	     sendHeaders[6] = "CooKIE: netAlyzer=FoO";
	     sendHeaders[7] = "ReferEr: http://www.SampLe-sitE.example/bogus.html";
	     sendHeaders[8] = "IncLuDeAboGuShTTPHeAder: yes We CaN";
	     sendHeaders[9] = "ConnEction: keep-alive";

	     for (int i = 0; i < sendHeaders.length; i++)
	      query += "\r\n"+ sendHeaders[i];

	     // The blank line ends the header block; no body is sent.
	     query += "\r\n\r\n";

	    HttpResponse response = new HttpResponse();
	    try {
	      // Any non-success code is returned as is; an IOException returns the code 18 instead.
	      int res = HTTPUtils.checkRawHTTP(TestState.serverName,
	                                    TestState.serverPort,
	                                    query, response);
	      if (res != TEST_SUCCESS) {
	        return res;
	      }
	    } catch (IOException e) {
	      Debug.debug("Raw HTTP connection is unavailable");
	      return 18;
	    }
	    // Set only after the raw request succeeded.
	    TestState.canDoRawHTTP = true;

	   List headerList = response.getHeaderList();

	   Map headerMap = response.getHeaderFields();

	   for (int i = 0; i < headerList.size(); ++i) {
		   Debug.debug("Header " + i + " is " + headerList.get(i));
	   }

	    // Kept for the manCookie line in getPostResults.
	    cookie = response.getHeader("set-cookie");

	    // Header map keys are looked up in lowercase. An expected header that is absent is counted
	    // as removed. One that is present but does not match the header at the same position is
	    // counted as reordered; e.g. expected "Date" at index 0 while the response lists "Server"
	    // first.
	    for (int i = 0; i < TestState.expectedResponseHeaders.length; i++) {
	    	if (!headerMap.containsKey(TestState.expectedResponseHeaders[i].toLowerCase())) {
	        removedHdrs.add(TestState.expectedResponseHeaders[i]);
	      } else if (i < headerList.size() &&
	    		  !TestState.expectedResponseHeaders[i].toLowerCase().startsWith(((String)headerList.get(i)).toLowerCase())) {
	    	  Debug.debug("Header reordered: " + TestState.expectedResponseHeaders[i]);
	        Debug.debug("Found instead: " + headerList.get(i));
	        reorderedHdrs = true;
	      }
	    }

	   String allHeaderData = "";
	   Iterator itr = headerList.iterator();
	   String hdr;

	   // A header that matches an expected name only when case is ignored counts as changed; e.g.
	   // "content-type" against "Content-Type" gives do_add false and do_change true. A header
	   // matching no expected name at all counts as added.
	   while (itr.hasNext()) {
		   hdr = (String) itr.next();
		   boolean do_add = true;
		   boolean do_change = true;
		   for (int i = 0; i < TestState.expectedResponseHeaders.length; i++) {
			   if (hdr.startsWith(TestState.expectedResponseHeaders[i])) {
				   do_change = false;
			   }
			   if (hdr.toLowerCase().startsWith(TestState.expectedResponseHeaders[i].toLowerCase())) {
				   do_add = false;
				   break;
			   }
		   }
		   if (do_add) {
			   Debug.debug("Unsolicited header found: " + hdr);
				addlHdrs.add(hdr + ": " + headerMap.get(hdr.toLowerCase()));
		   } else if (do_change) {
				Debug.debug("Changed header found: " + hdr);
				changedHdrs.add(hdr + ": " + headerMap.get(hdr.toLowerCase()));
		   }

		   allHeaderData += hdr + ": " + headerMap.get(hdr.toLowerCase()) + "\n";
	   }

	   // The address the server reports for this client; getPostResults leaves it out when null or
	   // 0.0.0.0.
	   TestState.globalRawHTTPAddr = response.getHeader("ICSI-Client-Addr");

	   contentLength = response.getContentLength();

	   // The echoed body is expected to be an HTML title line, then for each sent header i a "<P>"
	   // line at 2i+1 and "Header: <sent line>" at 2i+2.
	   byte[] data = response.getEntity();
	   if (data != null) {
	      String entity = new String(data);
	      String [] lines = entity.split("\n");
	      String header = "<HTML><HEAD><TITLE>ProxyResults</TITLE></HEAD><BODY>";
	      if (!lines[0].equals(header)) {
	        Debug.debug("Got " + lines[0]);
	        Debug.debug("But was expecting " + header);
	        changedContent = true;
	      }
	      for (int i = 0; i < sendHeaders.length; i++) {
	    	  // For ten sent headers the body needs at least 21 lines; a shorter body marks the
	    	  // content changed and stops the per-header checks.
	    	  if (lines.length < 1 + 2*i +2) {
	    		  changedContent = true;
	    		  break;
	    	  }
	        if (!lines[i*2+1].equals("<P>")) {
	          changedContent = true;
	          Debug.debug("Unexpectedly got :" + lines[i*2+1]);
	          Debug.debug("But was expecting: <P>");
	        }
	        String [] line_data = lines[i*2+2].split("Header: ");
	        // The split must give exactly two parts, the empty prefix and the echoed header,
	        // before the text is compared.
	        if (line_data.length != 2) {
	          changedContent = true;
	          Debug.debug("Unexpectedly Got :" + lines[i*2+2]);
	          Debug.debug("line_data.length is :" + line_data.length);
	        } else if (!(line_data[1].equals(sendHeaders[i]))) {
	          changedContent = true;
	          Debug.debug("Unexpectedly Got :" + lines[i*2+2]);
	          for (int j = 0; j < line_data.length; ++j) {
	        	  Debug.debug("Data[" + j + "] = \"" + line_data[j] + "\"");
	        	  Debug.debug("Len is " + line_data[j].length());
	          }
	          Debug.debug("expectd = \"" + sendHeaders[i] + "\"");
	          Debug.debug("Len is " + sendHeaders[i].length());
	        }
	      }
	      for (int i=0; i<lines.length; ++i) {
	    	  Debug.debug("Line "+ i +":" + lines[i]);
	      }
	    }

	   Debug.debug("Attempting to post all HTTP content to the server");
	   // The whole raw response is uploaded under key raw_http_content.
	   HTTPUtils.doHTTPPost("http://" + HTTPUtils.getHTTPServerName() +
			                 "/upload/id="  + TestState.agentID +
			                 "/key=raw_http_content",
			                 response.getRawContent(),
			                 "application/octet-stream");
	   Debug.debug("Successfully posted content");

	   return TEST_SUCCESS;
	  }

	  /**
	   * Empty when the raw request did not succeed; otherwise one line per finding, and flags and
	   * lists are omitted when there is nothing to report.
	   */
	  public String getPostResults() {
	    String result = "";

	    if (!TestState.canDoRawHTTP) {
	      return result;
	    }

	    if ((TestState.globalRawHTTPAddr != null) &&
	         !TestState.globalRawHTTPAddr.equals("0.0.0.0")) {
	      result += "globalRawHTTPAddr=" + TestState.globalRawHTTPAddr + "\n";
	    }

	    result += "rawContentLength=" + contentLength + "\n";

	    // If US-ASCII encoding throws, the manCookie line is silently left out.
	    try {
	      if (cookie != null) {
	        result += "manCookie=" + Utils.safeUrlEncode(cookie, "US-ASCII") + '\n';
	      } else {
	        result += "manCookie=NONE\n";
	      }
	    } catch (java.io.UnsupportedEncodingException e) {
	    }

	    if (changedContent) {
	      result += "manChangedContent=True\n";
	    }

	    // Changed and removed headers are joined with commas as they are, without URL encoding.
	    if (changedHdrs.size() > 0) {
	      result += "manChangedHdrs=";
	      for (int i = 0; i < changedHdrs.size(); i++) {
	        result += changedHdrs.get(i);
	        if (i < changedHdrs.size() - 1) {
	          result += ",";
	        }
	      }
	      result += '\n';
	    }

	    if (removedHdrs.size() > 0) {
	      result += "manRemovedHdrs=";
	      for (int i = 0; i < removedHdrs.size(); i++) {
	        result += removedHdrs.get(i);
	        if (i < removedHdrs.size() - 1) {
	          result += ",";
	        }
	      }
	      result += '\n';
	    }

	    if (reorderedHdrs) {
	      result += "manReorderedHdrs=True\n";
	    }

	    // Each added header is URL-encoded separately before joining; an encoding failure partway
	    // leaves the list cut short but still ends the line.
	    if (addlHdrs.size() > 0) {
	      result += "manAddlHdrs=";
	      try {
	        for (int i = 0; i < addlHdrs.size(); i++) {
	          result += Utils.safeUrlEncode(addlHdrs.get(i), "US-ASCII");
	          if (i < addlHdrs.size() - 1) {
	            result += ",";
	          }
	        }
	      } catch (java.io.UnsupportedEncodingException e) {
	      }

	      result += "\n";
	    }

	    return result;
	  }

	}

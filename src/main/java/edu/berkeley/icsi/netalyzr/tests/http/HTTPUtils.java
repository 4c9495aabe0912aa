/*
 * Sends HTTP requests and checks the replies, mostly by writing a hand-built request onto a raw
 * socket and parsing the status line, headers and body itself into an HttpResponse. The
 * checkRawHTTP overloads all funnel into the four-argument socket version, which also appends
 * connection-setup and header-read timings to shared TestState strings. getHttpData builds a GET
 * request, and postHttpData passes a caller-built request through unchanged; both go to
 * getHttpResponse, which resolves the host and turns the outcome into a page string or null.
 * doHTTPPost uploads through HttpURLConnection, and performHttpGet fetches through the Apache
 * HttpClient.
 */
package edu.berkeley.icsi.netalyzr.tests.http;

import android.util.Log;

import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class HTTPUtils {
  private static final String TAG = "NETALYZR";
  
  // result codes
  // 4: Test succeeded
  // 2: Connection failure
  // 34: Invalid server port
  // 66: HTTP response is invalid, or does not conform to HTTP
  static public int checkRawHTTP(String server, int port, String data, HttpResponse response) throws IOException {
	// A negative port is rejected with 34 here because the InetSocketAddress constructor would
	// otherwise throw IllegalArgumentException.
	if (port < 0) {
	  return 34;
	}	
	InetSocketAddress saddr = new InetSocketAddress(server, port);
    return checkRawHTTP(saddr, data, response);
  }
  
  static public int checkRawHTTP(InetAddress server, int port, String data, HttpResponse response) throws IOException {
	if (port < 0) {
	  return 34;
	}	
	InetSocketAddress saddr = new InetSocketAddress(server, port);
    return checkRawHTTP(saddr, data, response);
  }
  
  static public int checkRawHTTP(InetSocketAddress saddr, String data, HttpResponse response) throws IOException {
    // The default of 10000 ms bounds both the connect and every single read.
    return checkRawHTTP(saddr, data, response, 10000);
  }
  
  /**
   * Returns Test.TEST_SUCCESS, Test.TEST_ERROR if the connect fails, or 66 for a malformed or
   * short reply; an IOException while writing or reading headers, including a read timeout,
   * propagates to the caller. When response is null, only the status line is checked and the body
   * is never read.
   */
  static public int checkRawHTTP(InetSocketAddress saddr, String data, HttpResponse response, int timeoutMS) throws IOException {
	Socket rawConnection = new Socket();
	int result = Test.TEST_SUCCESS;
	long timestamp = new Date().getTime();
    try {
      rawConnection.connect(saddr, timeoutMS);
      // With setSoTimeout, each blocking read throws SocketTimeoutException after timeoutMS, so a
      // silent server cannot stall the test forever.
      rawConnection.setSoTimeout(timeoutMS);
    } catch (Exception e) {
      Log.e(TAG, "Error: ", e);
      try {
        rawConnection.close();
      } catch (Exception ex) {
        Log.e(TAG, "Error: ", ex);
      }
      return Test.TEST_ERROR;
    }
    long setupTime = new Date().getTime() - timestamp;
    Debug.debug("connected to '"+saddr + "' in "+ setupTime + " ms");
    // The string accumulates "address|ms," entries across all calls, so it grows for the life of
    // TestState.
    TestState.tcpSetups += saddr + "|"+ setupTime + ",";
   
	// The request goes out verbatim in the default charset, so the caller must supply the complete
	// request, including the blank line that ends the headers.
	rawConnection.getOutputStream().write(data.getBytes());
    int bytesRead;
    int length = 0;
    byte [] content;
    timestamp = new Date().getTime();
    byte [] buffer = new byte[4096];
    InputStream input = rawConnection.getInputStream();
    ByteArrayOutputStream responseBuf = new ByteArrayOutputStream();
    StringBuffer headerBuf = new StringBuffer();
    int eoh = -1;
    // Reads until "\r\n\r\n" appears past index 0 or the stream ends. The same bytes go into
    // headerBuf as text and into responseBuf raw, so offsets found in headerBuf match byte offsets
    // only while each byte decodes to one char.
    do {
      bytesRead = input.read(buffer);
      if (bytesRead < 0)
        break;
      headerBuf.append(new String(buffer, 0, bytesRead));
      responseBuf.write(buffer, 0, bytesRead);
      length += bytesRead;
      eoh = headerBuf.indexOf("\r\n\r\n");
    } while (eoh <= 0);
    timestamp = new Date().getTime() - timestamp;
    Debug.debug("read response headers in " + timestamp + " ms");
    // Entries look like "address|setupMs|headerMs,".
    TestState.httpTimings += saddr + "|"+ setupTime + "|" + timestamp + ",";
    if (response != null) {
      // Raw bytes are stored before any validation, so a caller still sees what arrived when the
      // method returns 66 below.
      content = responseBuf.toByteArray();
      response.setRawContent(content);
    }
    boolean badSeparator = false;
    // eoh is negative only when the stream ended without a CRLF blank line, so a bare "\n\n" is
    // tried before giving up.
    if (eoh < 0) {
      Debug.debug("Result invalid, end of headers not found.");
      Debug.debug("Going to assume bad server which uses just \\n instead of \\r\\n");
      int newEoh = headerBuf.indexOf("\n\n"); 
      badSeparator = true;
      if (newEoh >= 0) eoh = newEoh;
      else {
        Debug.debug("Still no header");
        try {
          rawConnection.close();
        } catch (Exception e) {
          Log.e(TAG, "Error: ", e);
        }
        return 66;
      }
    }
    String header = headerBuf.substring(0, eoh);
    String [] headers; 
    if (badSeparator) {
      headers = header.split("\n");
    }
    else {
      headers = header.split("\r\n");
    }
    // At least a status line and one header line are required; a reply that is only a status line
    // returns 66.
    if (headers.length < 2) {
      Debug.debug("Result invalid: header is " + header);
      try {
        rawConnection.close();
      } catch (Exception e) {
        Log.e(TAG, "Error: ", e);
      }
      return 66;
    }
    if (!headers[0].startsWith("HTTP/1.0 ") && !headers[0].startsWith("HTTP/1.1 ")) {
      Debug.debug("Result invalid: first line is " + headers[0]);
      try {
        rawConnection.close();
      } catch (Exception e) {
        Log.e(TAG, "Error: ", e);
      }
      return 66;
    }
    // For example, "HTTP/1.1 200 OK" gives three parts, while "HTTP/1.1 204" with no reason phrase
    // gives two and is rejected.
    String [] respParts = headers[0].split(" ");
    if (respParts.length < 3) {
      Debug.debug("Result invalid, not HTTP response: " + headers[0]);
      try {
        rawConnection.close();
      } catch (Exception e) {
        Log.e(TAG, "Error: ", e);
      }
      return 66;
    }
    if (response == null) {
      try {
        rawConnection.close();
      } catch (Exception e) {
        Log.e(TAG, "Error: ", e);
      }
      return result;
    }
    // A negative value from Utils.parseInt is treated as an unreadable status code.
    response.setResponseCode(Utils.parseInt(respParts[1]));
    if (response.getResponseCode() < 0) {
      Debug.debug("Could not extract status code: " + headers[0]);
      try {
        rawConnection.close();
      } catch (Exception e) {
        Log.e(TAG, "Error: ", e);
      }
      return 66;
    }
    
    String msg = "HTTP headers received: ";
    for (int i = 1; i < headers.length; i++) {
      // Only lines that split into exactly two parts on ": " are kept, so a line without that
      // separator, or a value that itself contains ": ", is skipped.
      String [] parts = headers[i].split(": ");
      if (parts.length == 2) {
        response.addHeader(parts[0], parts[1]);
        msg += parts[0] + " ";
      }
    }
    Debug.debug(msg);
    
    // This is the parsed Content-Length header, or -1 when it is absent or unreadable, since
    // nothing has called setContentLength yet.
    int contentLength = response.getContentLength();
    if (contentLength <= 0 && headers.length == 1) {
      Debug.debug("No content length reported and no connection closed and no headers");
      Debug.debug("So just going to treat it like connection: close");
      Debug.debug("Here's the content so far:" + headerBuf);
    } else if (contentLength <= 0 && (response.getHeader("connection") == null || !response.getHeader("connection").toLowerCase().equals("close"))) {
      Debug.debug("No content length reported, and no connection close; done.");
      Debug.debug("Here's the content so far:" + headerBuf);
      Debug.debug("Going to treat like connection: close");
    }
    Debug.debug("Content length is: " + contentLength);
    // A 304 carries no body, though its Content-Length may give the representation's length.
    if (contentLength == 0 || response.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
      Debug.debug("No data received, so just return");
      try {
        rawConnection.close();
      } catch (Exception e) {
        Log.e(TAG, "Error: ", e);
      }
      return result;
    }
    int endOfHeaders = eoh;
    Debug.debug("Now getting the payload itself");
    if (badSeparator){
      Debug.debug("Bad separator, so decrement eoh by 2 to accomodate");
      Debug.debug("smaller eoh length in payload grabbing");
      // The payload begins at endOfHeaders + 4. With "\n\n" the separator is only 2 bytes, so for
      // headers ending at index 100 the body starts at 102, which is (100 - 2) + 4.
      endOfHeaders -= 2;
    }
    try{
      if (contentLength > 0) {
        // For example, eoh 100 and Content-Length 50 need 154 bytes in responseBuf. The long cast
        // keeps the sum from overflowing int for huge declared lengths.
        while (responseBuf.size() < (long) contentLength + endOfHeaders + 4) {
          bytesRead = input.read(buffer);
          if (bytesRead < 0) {
            // connection ended before the announced content arrived: keep what came, report 66
            response.setRawContent(responseBuf.toByteArray());
            rawConnection.close();
            return 66;
          }
          responseBuf.write(buffer, 0, bytesRead);
        }
        content = responseBuf.toByteArray();
        // Any bytes beyond the declared length stay in rawContent but are not copied into the
        // entity.
        byte [] _entity = new byte[contentLength];
        Debug.debug("Got all content");
        response.setRawContent(content);
        try {
          System.arraycopy(content, endOfHeaders + 4, _entity, 0, contentLength);
          response.setEntity(_entity);
        } catch (IndexOutOfBoundsException e) {
          Debug.debug("Index out of bound exception " + e.getMessage());
        }
      } else {
        Debug.debug("No content length, so just reading till the end");
        while (true) {
          bytesRead = input.read(buffer);
          if (bytesRead < 0)
            break;
          responseBuf.write(buffer, 0, bytesRead);
        }
        content = responseBuf.toByteArray();
        Debug.debug("Got all content");
        response.setRawContent(content);
        // The body length is derived from what arrived, for example 500 bytes with eoh 100 gives
        // 396. getContentLength still prefers a readable Content-Length header over this value.
        contentLength = content.length - (endOfHeaders + 4);
        response.setContentLength(contentLength);
        Debug.debug("Content length should be " + contentLength);
        byte [] _entity = new byte[contentLength];
        try {
          System.arraycopy(content, endOfHeaders + 4, _entity, 0, contentLength);
          response.setEntity(_entity);
        } catch (IndexOutOfBoundsException e) {
          Debug.debug("Index out of bound exception " + e.getMessage());
        }
      }
    }catch (SocketTimeoutException e) {
      Debug.debug("Unable to get content, caught timeout exception");
      Debug.debugStackTrace(e);
      // Without a declared length a timeout still counts as success, and rawContent keeps the
      // bytes stored during the header phase.
      if (contentLength > 0) {
        // the announced content did not arrive in time: keep what came, report 66
        response.setRawContent(responseBuf.toByteArray());
        result = 66;
      }
    }
    rawConnection.close();
    return result;
  }
  
  /**
   * Resolves the host first and passes the literal IP address to checkRawHTTP, defaulting to port
   * 80 when url.getPort() gives -1. On success it returns the whole raw response, headers
   * included, decoded with the default charset; every failure returns null.
   */
  static public String getHttpResponse(URL url, String request_msg){
	String page=null;
	byte[] content;
	  
	int port = url.getPort();
	if (port < 0){
	  port = 80;
	}
	String server_ip;
	try {
	  server_ip = InetAddress.getByName(url.getHost()).getHostAddress();
	} catch (UnknownHostException e) {
	  Debug.debug("HTTP fetch failed, host not found");
	  return null;
	}
	HttpResponse response = new HttpResponse();
	try {
	  int result = checkRawHTTP(server_ip, port, request_msg, response);
	  content = response.getRawContent();
	  int content_len = (content != null) ? content.length : 0;
	  if (result == Test.TEST_SUCCESS){
	    Debug.debug("Raw HTTP fetch succeeded: " + content_len + " bytes retrieved.");
	    page = new String(content);
	  } else if (result == 66){
	    Debug.debug("Raw HTTP fetch failed, HTTP format violation: " + content_len + " bytes retrieved.");
	    page = null;
	  } else {
	    Debug.debug("Raw HTTP fetch failed with unknown error: " + content_len + " bytes retrieved.");
	    page = null;
	  }
	} catch (IOException e){
	  Debug.debug("Raw HTTP fetch caused IOException: " + e);
	  page = null;
	}
	return page;
  }
  
  static public String getHttpData(String addr){
	URL url;
	try {
      url = new URL(addr);
    } catch (MalformedURLException e) {
      Debug.debug("HTTP GET failed, malformed URL");
      return null;
    }
	// getFile supplies the path plus any query. Connection: close makes the server end the stream,
	// which lets the read-until-end path finish when there is no Content-Length.
	String request_msg = "GET " + url.getFile() + " HTTP/1.1\r\n" +
	  "Host: " + url.getHost() + "\r\n" +
	  "User-Agent: " + TestState.userAgent + "\r\n" +
    "Accept: " + TestState.accept + "\r\n" +
    "Accept-Language: " + TestState.acceptLanguage + "\r\n" +
    "Accept-Encoding: " + TestState.acceptEncoding + "\r\n" +
    "Accept-Charset: " + TestState.acceptCharset + "\r\n" +
    "Connection: close" + "\r\n\r\n";
	return getHttpResponse(url, request_msg);
  }
  
  static public String postHttpData (String addr, String data){
	URL url;
    try {
	  url = new URL(addr);
	} catch (MalformedURLException e) {
      Debug.debug("HTTP POST failed, malformed URL");
      return null;
	}
	// data is sent as the entire raw request, so the caller must build the request line, headers
	// and body.
	return getHttpResponse(url, data);
  }
  
  /**
   * Returns true only for status 200; any IOException yields false.
   */
  static public boolean doHTTPPost(String url, String output) {
	boolean success = true;
	try {
	  // output.length() counts characters, not the encoded bytes actually sent.
	  Debug.debug("HTTP POST of "+output.length()+"B to "+url+" ...");
	  HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "text/plain");
	  conn.setUseCaches(false);
	  conn.setRequestProperty("connection", "close");
      
	  Log.i(TAG, "Uploading: " + output.length() + "B");
      OutputStreamWriter out =  new OutputStreamWriter(conn.getOutputStream());
      out.write(output);
      out.flush();
      // getResponseCode sends the buffered body and blocks until the status line arrives.
      int code = conn.getResponseCode();
      out.close();
      
      if(code != HttpURLConnection.HTTP_OK){
    	  success = false;
      }
    } catch (IOException e) {
      Debug.debug("IO exception "+e+" during HTTP POST");
      success = false;
    }
    return success;
  }
  
  static public boolean doHTTPPost(String url, byte[] output, String contenttype) {
    boolean success = true;
    try {
      Debug.debug("HTTP POST of "+output.length+" bytes to "+url+" ...");
      HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", contenttype);
      conn.setRequestProperty("connection", "close");
      
      OutputStream out =  conn.getOutputStream();
      out.write(output);
      out.flush();
      int code = conn.getResponseCode();
      out.close();
      
      Debug.debug("POST complete, return code "+code);
      
      if(code != HttpURLConnection.HTTP_OK){
        success = false;
      }
    } catch (IOException e) {
      Debug.debug("Got IO exception "+e+" during HTTP POST");
      success = false;
    }
    return success;
  }
  
  /**
   * The port is appended only when it is not 80, for example "name:8080".
   */
  static public String getHTTPServerName() {
    String server;
    if (TestState.serverPort != 80) {
      server = TestState.serverName+":"+TestState.serverPort;
    }
    else {
      server = TestState.serverName;
    }
    return server;
  }
  
	/**
   * This method performs HTTP GET request and
   * returns the content of the page or null.
   * @param urlString the address to fetch
   * @return result
   */
	public static String performHttpGet(String urlString) {
    String result = null;
    try {
      HttpClient httpclient = new DefaultHttpClient();
        
      // Prepare a request object
      HttpGet request = new HttpGet(urlString);
 
      //Execute the request
      ResponseHandler<String> handler = new BasicResponseHandler(); 
      // BasicResponseHandler returns the body as a string and throws HttpResponseException, an
      // IOException subclass, for a status of 300 or more, so such replies return null.
      result = httpclient.execute(request,handler); 
    } 
    catch (IOException e) {
    	result = null;
    }
        
    return result;
  }
}

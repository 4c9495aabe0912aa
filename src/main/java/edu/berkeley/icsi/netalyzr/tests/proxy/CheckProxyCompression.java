/*
 * Probes whether something on the path alters an HTTP response body: runImpl fetches a version
 * page from the measurement host with a plain HttpURLConnection and checks what arrives against
 * the declared Content-Length and any Content-Encoding. The verdict, the byte count and the time
 * until the length was known are kept in fields and formatted by getPostResults, so runImpl must
 * run first for the report to mean anything.
 */
package edu.berkeley.icsi.netalyzr.tests.proxy;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class CheckProxyCompression extends Test {
	private static final boolean debug = false;
	private static String netaRoot = "measurement.example";
	
	private boolean forcesCompression = false;
	
	/**
	 * Static, so every instance shares it and it holds the value from the latest run that got past
	 * the length check.
	 */
	private static long compressionTestTime = 0;
	private final String TAG = "HTTP_COMPRESSION";
	
	private int responseSize = 0;

	
	public CheckProxyCompression(String testName) {
		super(testName);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(this.testName);
	}

    private static final int CONN_TIMEOUT = 10000, READ_TIMEOUT = 12000;
	
	
	
	@Override
	public int runImpl() throws IOException {
		HttpURLConnection conn=null;
		
		try {
			int currentver = 1;
			String serverName = netaRoot; 
			// This is a JVM-wide property, so it also turns off connection reuse for any later
			// HttpURLConnection in the process.
			System.setProperty("http.keepAlive", "false");
						
			Long startTime = new Long(System.currentTimeMillis());
			URL url = new URL("http://" + serverName + "/version/m=android/ver=" + currentver);

			conn = (HttpURLConnection)url.openConnection();

			conn.setConnectTimeout(CONN_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setUseCaches(false);
			conn.setRequestProperty( "connection", "close" );			

			InputStream is = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();

			int len = conn.getContentLength();

			// With no declared length (-1, as under chunked transfer) there is nothing to compare
			// the body against, so the test reports itself unavailable.
			if (len < 0)  {
				return TEST_ERROR_UNAVAIL;
			}
			
			// Timed from before the URL is built until the headers and length are in, so the body
			// download is not included.
			compressionTestTime = System.currentTimeMillis() - startTime;
						
			byte[] dest = new byte[4096];
			responseSize = 0;
			// The loop runs until len bytes are buffered. A stream that ends first, as when a proxy
			// shortened the body, counts as compression.
			while (buf.size() < len) {
				int res = is.read(dest);
				if (res < 0) {
	                forcesCompression = true;
	                break;
				}
				responseSize +=res ;
				buf.write(dest,0,res);
			}
			
            // The request asks for no content encoding, so a body that arrives with one was
            // compressed on the way.
            if (responseSize > 1 && conn.getContentEncoding() != null) {
                forcesCompression = true;
			} 
            is.close();
            
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return TEST_ERROR_UNAVAIL;
		} catch (Exception e) {
			e.printStackTrace();
			return TEST_ERROR_UNAVAIL;
		}

        return TEST_SUCCESS;			
	}
	
	@Override
	public String getPostResults() {
		if(forcesCompression) {
			return "compression_proxy=true\n"
			+"compression_responseSize=" + responseSize + "\n"
            + "compressionTestTime=" + compressionTestTime + "\n";
		}
		else {
			return "compression_proxy=false\n"
			+"compression_responseSize=" + responseSize + "\n"
            + "compressionTestTime=" + compressionTestTime + "\n";

		}
	}
}

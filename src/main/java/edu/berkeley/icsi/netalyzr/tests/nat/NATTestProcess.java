/*
 * Wraps the native sendKeepalive call in a Runnable so it can run on its own thread with fixed
 * delay, TTL and endpoint settings. run calls execTest, which stores the native return string in
 * the public result field, where a caller can read it once run returns.
 */
package edu.berkeley.icsi.netalyzr.tests.nat;

import android.util.Log;

/**
 * Runs the native UDP keepalive test against the given client and server endpoints.
 */
public class NATTestProcess implements Runnable {
	public String result;
	private final int delay, client_ttl, server_ttl;
	private final String client_ip,server_ip;
	private final int client_port, server_port;
	private final boolean udp = true;
	private static final String TAG = "NATTO_PROC";
	private static final Boolean debug = false;
	
	NATTestProcess(int _delay, int _cttl, int _sttl, String _cip, int _cport, String _sip, int _sport){
		this.delay = _delay;
		this.client_ttl = _cttl;
		this.server_ttl = _sttl;
		this.client_ip = _cip;
		this.client_port = _cport;
		this.server_ip = _sip;
		this.server_port = _sport;
		// Stays "-1" if the native call throws an Exception, because execTest catches it without
		// assigning result.
		this.result = "-1";
	}


	public void run() {
		try{
			// udp is a constant true, so run always goes on to execTest.
			if (udp) {
				if(debug) Log.i(TAG,"UDP NATTest launched with delay="+delay+" client_ttl="+client_ttl+" server_ttl="+server_ttl);
				execTest(delay, client_ttl, server_ttl, client_ip, client_port, server_ip, server_port);
			}

		}catch(Exception e){
			if(debug) Log.i(TAG,"Error ",e);
		}
	}

	public void execTest(int delay, int client_ttl, int server_ttl, String client_ip, int client_port, String server_ip, int server_port){
		try{
			long start = System.currentTimeMillis();
			result = sendKeepalive(delay, client_ttl, server_ttl, client_ip, client_port, server_ip, server_port);
			long stop = System.currentTimeMillis();
			if(debug) Log.i(TAG,"Exec time: " + (stop-start) + " ms. Path: ");
			if(debug) Log.i(TAG,result);
		}catch(Exception e){
			if(debug) Log.e(TAG,"Error: ",e);
		}
	}

	public static native String sendKeepalive(int delay, int client_ttl, int server_ttl, String client_ip, int client_port, String server_ip, int server_port);
	
    static {
        // Loads the native library when the class is initialized, before sendKeepalive can be
        // called.
        System.loadLibrary("sendKeepalive");
    }
}

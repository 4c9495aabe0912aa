/*
 * Checks whether the path closes an idle TCP connection. It connects to the shared debug server,
 * stays silent for 25 seconds, then writes a short message. A completed write sets mboxClosesConn
 * false and a SocketException sets it true; getPostResults reports this flag. The server address
 * is resolved once and cached in TestState.debugServer for later tests.
 */
package edu.berkeley.icsi.netalyzr.tests.nat;

import android.util.Log;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.cellular.CellularTestConfig;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;

public class ActiveTCPCloseTest extends Test {

	/**
	 * Starts true, so an error return that skips the socket handlers still reports a closed
	 * connection.
	 */
	private boolean mboxClosesConn = true;
	private static int port = CellularTestConfig.ACTIVE_CLOSE_TEST_PORT;
	private static final String TAG = "NETALYZR_ACTIVECLOSE";

	public ActiveTCPCloseTest(String name) {
		super(name);
		// Forty seconds leaves room beyond the fixed 25-second idle sleep in runImpl.
		timeout = 40000;
	}

	public void init() {
		idleMsg = Localization.getLocalString(testName);
	}

	public int runImpl() throws IOException {
		InetAddress server = TestState.debugServer;

		// Resolves only when no earlier test has cached the address; a failed lookup clears the
		// cache and reports an unknown host.
		if (server == null)
			try {
				TestState.debugServer = InetAddress.getByName(TestState.serverName);
				server = TestState.debugServer;
			} catch (Exception e) {
				TestState.debugServer = null;
				return TEST_ERROR_UNKNOWN_HOST;
			}

		if (server == null) {
			Log.i(TAG, "Couldn't retrieve server name for ControlPlane tests");
			return TEST_ERROR_UNKNOWN_HOST;
		}

		if (port < 0)
			return 34;

		Socket testConn = new Socket();
		try {
			
			InetSocketAddress addr = new InetSocketAddress(server, port);
			
			//Set read timeout to 20000 ms
			testConn.setSoTimeout(CellularTestConfig.ACTIVE_CLOSE_TIMEOUT);
			testConn.connect(addr);
			
			//Sleep thread for 25 seconds. 
			new Date().getTime();
			try {
				// The write after this idle period decides the result: a completed write sets the
				// flag false, and a SocketException sets it true.
				Thread.sleep(25000);
			} catch (Exception e) {
				//thread.sleep failed. Return error and close connection.
				Log.i(TAG, "Error. Couldn't sleep thread");
				testConn.close();
				return TEST_ERROR;
			}
			Log.i(TAG, "Thread has slept. About to send data");
			DataOutputStream outToServer = new DataOutputStream(
					testConn.getOutputStream());
			Log.i(TAG, "Sending data to server");
			outToServer.writeBytes("CLOSE");
			outToServer.flush();
			
			Log.i(TAG,"Closing connection without interruption - this means that the middlebox hasnt closed the connection");
			mboxClosesConn = false;
			
			Log.i(TAG, "Closed conn and no exception");
			testConn.close();

		} catch (SocketTimeoutException e) {
			// A read timeout counts as the connection staying open. These handlers must come
			// before the IOException catch, because all three exception types are IOException
			// subclasses.
			Log.i(TAG, "SocketTimeoutException ", e);
			mboxClosesConn = false;
		} catch (SocketException e) {
			Log.i(TAG, "SocketException ", e);
			mboxClosesConn = true;
		} catch (UnknownHostException e) {
			Debug.debug("connecting to " + TestState.serverName + ":" + port+ ": unknown host");
			return TEST_ERROR_UNKNOWN_HOST;
		} catch (IOException e) {
			Debug.debug("connecting to " + TestState.serverName + ":" + port+ ": unavailable");
			return TEST_ERROR_IO;
		} catch (Exception e) {
			Debug.debug("Exception has been fired on client: " + e.getMessage());
			return TEST_ERROR;
		} finally {
			// Runs on every exit from the try, including the returns in the catch blocks, so the
			// socket is always closed; closing an already closed socket has no effect.
			testConn.close();
		}
		
		Log.i(TAG, "Close received: " + mboxClosesConn);
		return TEST_SUCCESS;
	}

	private String readProcTimeout() {
		return "TODO";
	}

	public String getPostResults() {
		// Reports the flag as one key=value line framed by newlines.
		return "\nhasSentFINNotificationPromptly=" + mboxClosesConn + "\n";
	}
}

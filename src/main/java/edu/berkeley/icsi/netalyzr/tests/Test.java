/*
 * Runs one network test and records how it ended: run() resets the result and the duration, times
 * a call to runImpl(), and turns any thrown exception into a bit-coded value in testResult. The
 * base runImpl() returns TEST_NOT_EXECUTED, so a real check comes only from an overriding
 * runImpl(). Callers read getTestResultCode(), getTestResultString() and getDuration() after run()
 * returns.
 */
package edu.berkeley.icsi.netalyzr.tests;

import java.io.IOException;
import java.util.Date;

public class Test implements Runnable {
	private static final String NEWLINE = "\n";

	// error status codes
	public static final int TEST_ERROR_NOT_COMPLETED = (1 << 5) | (1 << 4); // 48
	public static final int TEST_ERROR_UNAVAIL = 1 << 4; // 16
	public static final int TEST_ERROR_UNKNOWN_HOST = 1 << 3; // 8
	public static final int TEST_ERROR_IO = 1 << 5; // 32
	public static final int TEST_ERROR_OTHER_EXCEPTION = (1 << 6) | (1 << 4); // 80
	public static final int TEST_ERROR = 1 << 1; // fallback error code
	public static final int TEST_PROHIBITED = 1 << 0; // 1, security restriction
	public static final int TEST_NOT_EXECUTED = 0; // this test did not get
													// executed
	public static final int TEST_SUCCESS = 1 << 2; // 4

	public static final int TEST_COMPLEX = TEST_SUCCESS | TEST_ERROR;

	/**
	 * This is 32 * 2 = 64, the same value as TEST_ERROR_MALFORMED_URL below.
	 */
	public static final int TEST_ERROR_IO_WRONGDATA = TEST_ERROR_IO * 2;
	public static final int TEST_ERROR_MALFORMED_URL = 1 << 6; // 64

	public boolean ignoreResult;
	public long timeout = 32000;
	public long duration = 0;
	public String idleMsg = "";
	public String testName = "";
	public int testResult;
	protected boolean initSuccess;
	protected static final String TAG = "NETALYZR";
	public boolean didTimeout;

	public Test(String name) {
		testName = name;
		testResult = TEST_NOT_EXECUTED;
		initSuccess = true;
		didTimeout = false;
	}

	public void run() {
		testResult = TEST_NOT_EXECUTED;
		duration = 0;
		long startTime = new Date().getTime();
		Debug.debug("Starting " + testName);
		// When initSuccess is false, runImpl() is skipped, the result stays TEST_NOT_EXECUTED and
		// the duration is near zero.
		if (initSuccess) {
			try {
				// This gives 48 | 2 = 50 before the call, so that value stays if runImpl() throws
				// a Throwable that none of the catch blocks below takes, such as an Error.
				testResult = TEST_ERROR_NOT_COMPLETED | TEST_ERROR;
				testResult = runImpl();
			} catch (SecurityException e) {
				Debug.debug("Security restriction:");
				Debug.debugStackTrace(e);
				testResult = TEST_PROHIBITED;
			} catch (IOException e) {
				Debug.debug("Test aborted due to IO exception:");
				Debug.debugStackTrace(e);
				testResult = TEST_ERROR_IO | TEST_ERROR;
			} catch (Exception e) {
				Debug.debug("Test aborted due to other exception:");
				Debug.debugStackTrace(e);
				testResult = TEST_ERROR_OTHER_EXCEPTION | TEST_ERROR;
			}
		}
		// The duration is in milliseconds from Date and is set whether or not the test ran or
		// threw.
		duration = new Date().getTime() - startTime;
	}

	public void init() {
	};

	public boolean isReady() {
		return initSuccess;
	}

	public int getTestResultCode() {
		return testResult;
	}

	public String getTestResultString() {
		// For example, the name "dns" with result 4 gives "\ndns=4\n".
		return NEWLINE + testName + "=" + testResult + NEWLINE;
	}

	public String getPostResults() {
		return "";
	}

	public int runImpl() throws IOException {
		return TEST_NOT_EXECUTED;
	}

	/**
	 * Only sets the flag; run() never reads it.
	 */
	public void setTimeoutFlag() {
		didTimeout = true;
	}

	public long getDuration() {
		return duration;
	}
}

/*
 * Calls DnsUtils.requestLookups once and returns TEST_SUCCESS whenever that call returns normally,
 * without inspecting its outcome.
 */
package edu.berkeley.icsi.netalyzr.tests.dns;

import android.util.Log;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;

import java.io.IOException;

public class UploadingRemainingNames extends Test {

	public UploadingRemainingNames(String testName) {
		super(testName);
	}

	@Override
	public void init() {
		idleMsg = Localization.getLocalString(testName);
		timeout = 10L;
	}
	
	@Override
	public int runImpl() throws IOException {
		Debug.debug("Doing a first run of requestLookups()");
		Debug.debug("So that the server can cache results");
		
		Log.i("NETALYZR","First run of requestLookups");
		
		DnsUtils.requestLookups();
		
		return TEST_SUCCESS;
	}
}

/*
 * Holds what connection tests share: the localized idle message, the name used when posting
 * results, the port, a protocol label and the received data, which subclasses set.
 */
package edu.berkeley.icsi.netalyzr.tests.connectivity;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Test;

/**
 * class ConnTest Base-class for basic connection of TCP/UDP connection tests.
 * 
 */

public class ConnTest extends Test {

	String recvData;
	String postName;
	int port;
	String protoName;

	public ConnTest(String testName, String postName, int port, String protoName) {
		super(testName);
		idleMsg = Localization.getLocalString(testName);
		this.testName = testName;
		this.postName = postName;
		this.port = port;
		this.protoName = protoName;
	}
}

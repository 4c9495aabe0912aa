package edu.berkeley.icsi.netalyzr.tests.proxy;

import static org.junit.Assert.assertTrue;

import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CDNConnTimeTest's figures for an address whose port 80 answers only now and then. */
@RunWith(RobolectricTestRunner.class)
public class CDNConnTimeStatsTest {

	@Test
	public void failedConnectsStayOutOfTheFigures() throws Exception {
		TestState.context = RuntimeEnvironment.getApplication();
		TestState.canDoRawUDP = true;
		TestState.akamaiDefDNSV4 = InetAddress.getByName("127.0.0.9");
		// A full accept queue takes the first two connects and lets the other five time out;
		// nothing listens on 443.
		try (ServerSocket s = new ServerSocket(80, 1, TestState.akamaiDefDNSV4)) {
			CDNConnTimeTest t = new CDNConnTimeTest("cdnConnTime");
			t.init();
			t.run();
			String r = t.getPostResults();
			// Only the connects that succeeded make up the three figures. Port 443, with none,
			// posts -1/-1/-1.0.
			assertTrue(r, r.matches("(?s).*\ncdnConnTime_AK_DF_80_4=\\d+/\\d+/\\d+\\.\\d+\n.*"));
			assertTrue(r, r.contains("\ncdnConnTime_AK_DF_443_4=-1/-1/-1.0\n"));
		}
	}
}

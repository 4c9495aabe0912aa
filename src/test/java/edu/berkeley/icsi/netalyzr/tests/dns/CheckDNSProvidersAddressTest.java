package edu.berkeley.icsi.netalyzr.tests.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import edu.berkeley.icsi.netalyzr.tests.StubSession;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendConfig;

/** CheckDNSProvidersTest against the stand-in resolvers (run in stubs/netns.sh). */
@RunWith(RobolectricTestRunner.class)
public class CheckDNSProvidersAddressTest {

	@Test
	public void nameWithoutAaaaAnswerGetsNoIPv6Address() throws Exception {
		StubSession.start();
		// The test needs an Android context, which start() does not set.
		TestState.context = RuntimeEnvironment.getApplication();
		CheckDNSProvidersTest t = new CheckDNSProvidersTest("checkDNSProviders");
		t.init();
		t.run();
		assertEquals(4, t.getTestResultCode());
		// The stand-in resolvers give www.google.com an A record and no AAAA record.
		InetAddress backend = InetAddress.getByName(BackendConfig.BACKEND_ADDR);
		// Both providers' A answers must equal BackendConfig.BACKEND_ADDR.
		assertEquals(backend, TestState.googleGoogleDNSV4);
		assertEquals(backend, TestState.googleOpenDNSV4);
		// With no AAAA answer the IPv6 fields are left null, not filled with any address.
		assertNull(TestState.googleGoogleDNSV6);
		assertNull(TestState.googleOpenDNSV6);
	}
}

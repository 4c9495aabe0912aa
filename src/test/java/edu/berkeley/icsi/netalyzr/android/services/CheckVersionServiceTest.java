package edu.berkeley.icsi.netalyzr.android.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;
import stubs.backend.BackendConfig;
import stubs.backend.DnsServer;

/**
 * Runs inside the namespace of stubs/netns.sh against the stand-in backend. The first test needs
 * the backend's web server not yet started in this JVM (methods run in name order, and surefire
 * gives each test class a JVM of its own).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheckVersionServiceTest {

	private static List<Intent> netalyzrBroadcasts() {
		final List<Intent> sent = new ArrayList<Intent>();
		// Copies the list before looping, so broadcasts sent meanwhile do not change the list
		// being walked.
		for (Intent b : new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication())
				.getBroadcastIntents()))
			if (b.getAction().startsWith("edu.berkeley.icsi.netalyzr."))
				sent.add(b);
		return sent;
	}

	/** Starts the service as its caller does and returns the one netalyzr broadcast it sends. */
	static Intent startAndAwaitBroadcast(Class<? extends Service> service) throws InterruptedException {
		final Application app = RuntimeEnvironment.getApplication();
		// Cleared so a broadcast from an earlier start is not taken for this one.
		shadowOf(app).clearBroadcastIntents();
		Robolectric.buildService(service, new Intent(app, service)).create().startCommand(0, 1);
		// Waits up to 300 × 50 ms (15 s) for the first broadcast.
		for (int i = 0; i < 300 && netalyzrBroadcasts().isEmpty(); i++)
			Thread.sleep(50);
		Thread.sleep(300); // a second broadcast would show by now
		final List<Intent> sent = netalyzrBroadcasts();
		// Exactly one. Sending both a success and a failure action fails here.
		assertEquals("broadcasts " + sent, 1, sent.size());
		return sent.get(0);
	}

	@After
	public void resetBackend() {
		// Runs after every test, so the raised build in newerBuildIsInvalid does not reach the
		// next one.
		BackendConfig.latestBuild = TestState.BUILD_VERSION;
	}

	@Test
	public void a_unreachableBackendMeansServerUnavailable() throws Exception {
		// names resolve, but no web server answers (a failed DNS lookup would stay cached)
		DnsServer.start();
		assertEquals("edu.berkeley.icsi.netalyzr.SERVER_UNAVAILABLE",
				startAndAwaitBroadcast(CheckVersionService.class).getAction());
		// and the survey cannot be had either
		TestState.config = BackendConfig.newSession();
		assertEquals("edu.berkeley.icsi.netalyzr.DOWNLOADFAILED",
				startAndAwaitBroadcast(SurveyDownloaderService.class).getAction());
	}

	@Test
	public void currentBuildIsValidAndSessionIsLoaded() throws Exception {
		Backend.startAll();
		TestState.config = null;
		assertEquals("edu.berkeley.icsi.netalyzr.VALIDVERSION",
				startAndAwaitBroadcast(CheckVersionService.class).getAction());
		assertEquals(BackendConfig.NODE, TestState.config.getProperty("NODE"));
		assertEquals(BackendConfig.CUST_DNS_DOMAIN, TestState.config.getProperty("CUST_DNS_DOMAIN"));
	}

	@Test
	public void newerBuildIsInvalid() throws Exception {
		Backend.startAll();
		// One build above the app's own.
		BackendConfig.latestBuild = TestState.BUILD_VERSION + 1;
		assertEquals("edu.berkeley.icsi.netalyzr.INVALIDVERSION",
				startAndAwaitBroadcast(CheckVersionService.class).getAction());
	}
}

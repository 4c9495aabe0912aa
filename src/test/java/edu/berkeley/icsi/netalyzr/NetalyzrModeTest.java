/*
 * Checks how Netalyzr behaves around init, start and stop, and how the NoBW mode reshapes the test
 * list, using a proxy shell in place of a real platform shell. The tests share static state
 * (Netalyzr.tests and the TestState fields), so each one sets the values it depends on.
 */
package edu.berkeley.icsi.netalyzr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.berkeley.icsi.netalyzr.tests.DumbTest;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.connectivity.BandwidthTest;
import edu.berkeley.icsi.netalyzr.tests.connectivity.PingTest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetalyzrModeTest {

	/** A shell with no parameters or resources, whose one test of its own is "shellTest". */
	private static NetalyzrShell shell() {
		// Every shell method other than getBuildNumber and getShellSpecificTests returns null. The
		// shell's test list is copied into an ArrayList because a list from Arrays.asList cannot
		// grow or shrink.
		return (NetalyzrShell) Proxy.newProxyInstance(NetalyzrShell.class.getClassLoader(),
				new Class<?>[] { NetalyzrShell.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						if (m.getName().equals("getBuildNumber"))
							return 1;
						return m.getName().equals("getShellSpecificTests")
								? new ArrayList<Test>(Arrays.<Test>asList(new DumbTest("shellTest"))) : null;
					}
				});
	}

	@org.junit.Test
	public void initWithoutLocalizedStringsFailsAndStartRunsNothing() {
		// the shell finds no localization bundle
		Netalyzr netalyzr = new Netalyzr(shell());
		netalyzr.init();
		assertFalse(netalyzr.initSucceeded);
		assertEquals("Error during language localization.", netalyzr.initFailureMsg);
		netalyzr.start();
		assertNull(netalyzr.processThread);
	}

	@org.junit.Test
	public void stopEndsTheRunWhileATestIsRunning() throws Exception {
		Netalyzr netalyzr = new Netalyzr(shell());
		Netalyzr.tests = new ArrayList<Test>(Arrays.<Test>asList(new DumbTest("dumbTests")));
		// Skips init() and sets the flags directly so that start() creates processThread.
		netalyzr.initSucceeded = true;
		TestState.isLatestVersion = true;
		TestState.testsRunning = false;
		netalyzr.start();
		Thread runner = netalyzr.processThread;
		// Gives the runner time to enter the DumbTest before stop() is called.
		Thread.sleep(200);
		// the test sleeps for 4 s or more
		netalyzr.stop();
		// Two seconds is well under the test's own 4 s, so a thread still alive here means stop()
		// did not end the run.
		runner.join(2000);
		assertFalse(runner.isAlive());
		assertFalse(TestState.testsRunning);
	}

	@org.junit.Test
	public void noBandwidthModeSkipsTheBandwidthTests() {
		Netalyzr netalyzr = new Netalyzr(shell());
		Netalyzr.tests = new ArrayList<Test>(Arrays.<Test>asList(new PingTest("checkPing"),
				new BandwidthTest("checkUplink", true), new BandwidthTest("checkDownlink", false)));
		netalyzr.skippedTests = new ArrayList<Test>();

		TestState.mode = NetalyzrModeFactory.get(netalyzr, "NoBW");
		TestState.mode.customizeTests();

		assertEquals("nobw", TestState.mode.getName());
		// Three tests go in, the two bandwidth tests come out and the shell's own test is
		// appended: 3 - 2 + 1 = 2.
		assertEquals(2, Netalyzr.tests.size());
		assertEquals("checkPing", Netalyzr.tests.get(0).testName);
		assertEquals("shellTest", Netalyzr.tests.get(1).testName);
		// Skipped tests keep their original order and are wrapped as ModeSkippedTest.
		assertEquals(2, netalyzr.skippedTests.size());
		assertEquals("checkUplink", netalyzr.skippedTests.get(0).testName);
		assertEquals("checkDownlink", netalyzr.skippedTests.get(1).testName);
		assertTrue(netalyzr.skippedTests.get(0) instanceof Netalyzr.ModeSkippedTest);
	}
}

package edu.berkeley.icsi.netalyzr.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import edu.berkeley.icsi.netalyzr.android.services.CheckVersionService;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.backend.Backend;
import stubs.backend.BackendConfig;
import stubs.backend.DnsServer;

/**
 * What the main screen does with the version check's answer. Runs inside stubs/netns.sh; the first
 * test needs the backend's web server not yet started in this JVM (methods run in name order).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainActivityVersionCheckTest {

  @After
  public void resetBackend() {
    // latestBuild is static and outlives this test, so it goes back to the current build after
    // each one.
    BackendConfig.latestBuild = TestState.BUILD_VERSION;
  }

  /** Taps Start, runs the version check the tap asked for and returns the next screen opened, if any. */
  private static Intent tapStart() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    FirstLaunchTest.click(main, "Start");
    Intent check = shadowOf(app).getNextStartedService();
    assertEquals(CheckVersionService.class.getName(), check.getComponent().getClassName());
    // Robolectric does not run a started service by itself, so it is created and started here with
    // the recorded intent.
    Robolectric.buildService(CheckVersionService.class, check).create().startCommand(0, 1);
    // Waits up to 300 × 50 ms = 15 s, idling the main looper so the service's answer is handled.
    for (int i = 0; i < 300; i++) {
      Thread.sleep(50);
      shadowOf(main.getMainLooper()).idle();
      Intent next = shadowOf(app).getNextStartedActivity();
      // A dialog with no new screen returns null; that is the outdated-build outcome.
      if (next != null || ShadowAlertDialog.getLatestAlertDialog() != null) {
        return next;
      }
    }
    throw new AssertionError("no answer to the version check");
  }

  @Test
  public void a_serverDownOpensTheErrorScreen() throws Exception {
    // Name order runs this test first, before any later test calls Backend.startAll and starts the
    // web server.
    DnsServer.start(); // names resolve, but no web server answers
    assertEquals(ErrorActivity.class.getName(), tapStart().getComponent().getClassName());
  }

  @Test
  public void currentBuildOpensTheTestScreen() throws Exception {
    Backend.startAll();
    assertEquals(TestActivity.class.getName(), tapStart().getComponent().getClassName());
  }

  @Test
  public void outdatedBuildShowsTheUpdateDialog() throws Exception {
    Backend.startAll();
    BackendConfig.latestBuild = TestState.BUILD_VERSION + 1;
    assertEquals(null, tapStart());
    assertEquals("Outdated version", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
  }
}

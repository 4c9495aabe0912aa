/*
 * Stand-in for the Android device that hosts Netalyzr. No device or emulator can be had here, so
 * Robolectric hosts the app (from its packaged jar) while this class does what the system and the
 * user would: it launches DispatcherActivity, starts each activity and service the app asks the
 * system for, plays the user's taps along the main flow (Next through the intro pages, then Start on
 * the main screen) and prints what each screen shows, until the result page of a finished run is up.
 * It runs beside the stand-in backend (stubs.backend.Backend) in the run's network namespace.
 */
package stubs.device;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

import edu.berkeley.icsi.netalyzr.android.activities.DispatcherActivity;
import edu.berkeley.icsi.netalyzr.android.activities.ResultRendererActivity;
import edu.berkeley.icsi.netalyzr.android.contentprovider.NetalyzrProvider;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.SystemServer.class)
public class Device {
	/** How long a whole measurement run may take before the device gives up. */
	private static final long RUN_LIMIT_MS = Long.getLong("device.runLimitMs", 45 * 60 * 1000L);

	private static final Map<String, Service> services = new HashMap<String, Service>();
	private Activity current;
	private String lastScreen = "";
	private Dialog lastDialog;

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Device.class);
		for (Failure f : result.getFailures()) {
			System.out.println("device: " + f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void use() throws Exception {
		// The device is on Wi-Fi, as a phone at home would be.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		ReflectionHelpers.setField(wifi, "mSubtypeName", "");
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		// The device's resolver, which Android publishes as net.dns1, is the one this host uses.
		for (String line : Files.readAllLines(Paths.get("/etc/resolv.conf"))) {
			if (line.startsWith("nameserver")) {
				ShadowSystemProperties.override("net.dns1", line.split("\\s+")[1]);
				break;
			}
		}
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		launcher.setComponent(new ComponentName(app(), DispatcherActivity.class));
		show(launcher);
		settle(2000);
		// A first launch walks the intro pages; a later one opens the main screen directly.
		while (current.findViewById(idOf("new_test_button")) == null && tap("Next")) {
			settle(2000);
		}
		tap("Start");
		long end = System.currentTimeMillis() + RUN_LIMIT_MS;
		String question = null;
		while (!(current instanceof ResultRendererActivity) && System.currentTimeMillis() < end) {
			settle(1000);
			// While the tests run, the user pages through the survey until it ends.
			TextView shown = (TextView) current.findViewById(idOf("survey_question_textview"));
			if (shown != null && !shown.getText().toString().equals(question)) {
				question = shown.getText().toString();
				tap("Next");
			}
		}
		if (!(current instanceof ResultRendererActivity)) {
			throw new AssertionError("no result page within " + RUN_LIMIT_MS + " ms");
		}
		settle(2000);
		printStoredResults();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static int idOf(String name) {
		return app().getResources().getIdentifier(name, "id", app().getPackageName());
	}

	/** Lets the app's main thread and its other threads run for about ms, serving its requests. */
	private void settle(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			serveRequests();
			printScreen();
			Thread.sleep(100);
		} while (System.currentTimeMillis() < end);
	}

	/** Starts the activities and services that the app asked the system for since the last look. */
	private void serveRequests() throws Exception {
		ShadowApplication system = shadowOf(app());
		Intent intent;
		while ((intent = system.getNextStartedService()) != null) {
			startService(intent);
		}
		while ((intent = system.getNextStartedActivity()) != null) {
			show(intent);
		}
	}

	private void startService(Intent intent) throws Exception {
		System.out.println("device: starting service " + intent.getComponent().getClassName());
		// Every start gets start id 1 and flags 0. Android instead gives each start of a service a
		// new, increasing start id.
		create(intent).onStartCommand(intent, 0, 1);
	}

	/** Creates the service an intent names, once, and hands its binder to whoever binds it. */
	@SuppressWarnings("unchecked")
	static synchronized Service create(Intent intent) {
		String name = intent.getComponent().getClassName();
		Service service = services.get(name);
		if (service == null) {
			try {
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, service);
			// The binder is taken once, when the service is created, and handed to every later
			// bind. Android calls onBind only when a client first binds, not at creation.
			IBinder binder = service.onBind(intent);
			if (binder != null) {
				shadowOf(app()).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
			}
		}
		return service;
	}

	/**
	 * The system's side of Context.startService: the service exists from the call on, so a
	 * bindService right after it connects to it, and its start command follows on the main thread.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class SystemServer extends ShadowContextImpl {
		@Implementation
		@Override
		protected ComponentName startService(Intent service) {
			ComponentName started = super.startService(service);
			if (service.getComponent() != null) {
				create(service);
			}
			return started;
		}
	}

	@SuppressWarnings("unchecked")
	private void show(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		System.out.println("device: starting activity " + cls.getSimpleName());
		if (current != null && !current.isFinishing()) {
			// The previous activity only loses window focus here. Android would also pause and
			// stop it, but its onPause and onStop are not called here.
			current.onWindowFocusChanged(false);
		}
		current = Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Taps the first shown view labelled with the given word, as the user would. */
	private boolean tap(String label) {
		View v = find(current.getWindow().getDecorView(), label);
		if (v == null) {
			return false;
		}
		System.out.println("device: user taps \"" + label + "\" on " + current.getClass().getSimpleName());
		v.performClick();
		return true;
	}

	private static View find(View v, String label) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v.isClickable() && (label.equalsIgnoreCase(text(v)) || label.equalsIgnoreCase(String.valueOf(v.getContentDescription())))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = find(g.getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String text(View v) {
		return v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
	}

	/** Prints the current screen (its texts, labelled images and any dialog) when it changed. */
	private void printScreen() {
		if (current == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		collect(current.getWindow().getDecorView(), sb);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
			lastDialog = dialog;
			sb.append("  [dialog]");
			collect(dialog.getWindow().getDecorView(), sb);
		}
		String screen = "screen " + current.getClass().getSimpleName() + ":" + sb;
		// A screen is printed again when more than its clock and counters changed.
		String shape = screen.replaceAll("[0-9]", "");
		if (!shape.equals(lastScreen)) {
			lastScreen = shape;
			System.out.println(screen);
		}
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof AbsListView) {
			shadowOf((AbsListView) v).populateItems();
		}
		String t = text(v);
		if (!t.isEmpty()) {
			sb.append("\n  ").append(t);
		} else if (v instanceof ImageView && v.getContentDescription() != null) {
			sb.append("\n  [").append(v.getContentDescription()).append("]");
		} else if (v instanceof WebView && ((WebView) v).getUrl() != null) {
			sb.append("\n  [page ").append(((WebView) v).getUrl()).append("]");
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	/** Prints what the app stored for its runs: each test's result code and post lines are in the JSON. */
	private void printStoredResults() throws JSONException {
		Cursor c = app().getContentResolver().query(NetalyzrProvider.RESULTS_URI, null, null, null, null);
		System.out.println("device: stored results: " + (c == null ? 0 : c.getCount()));
		while (c != null && c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				String value = c.getString(i);
				if (c.getColumnName(i).equals("result_json")) {
					value = new JSONObject(value).toString(2);
				}
				System.out.println("  " + c.getColumnName(i) + " = " + value);
			}
		}
		if (c != null) {
			c.close();
		}
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			System.out.println("device: notification \"" + n.tickerText + "\"");
		}
	}
}

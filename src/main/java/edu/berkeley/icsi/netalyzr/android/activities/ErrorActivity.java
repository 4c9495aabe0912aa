package edu.berkeley.icsi.netalyzr.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import edu.berkeley.icsi.netalyzr.android.R;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ErrorActivity extends Activity {

	private static final String TAG = "NETALYZR_ERRORAC";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.error_layout);
		Log.i(TAG, "ONCREATE");
		// The task runs the ping and traceroute processes off the UI thread, because ten pings
		// half a second apart take several seconds.
		new DiagnoseNetworkTask().execute();
	}

	//Method associated to the return button
	public void returnToMainActivity(View v) {
		Intent intent = new Intent(this,MainActivity.class);
		// REORDER_TO_FRONT brings a MainActivity already in this task to the front instead of
		// stacking a second copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
	// Back goes to MainActivity and clears the running flag, so the dispatcher will not reopen the
	// test screen. The event is still passed on to the default handler.
	if  (keyCode == KeyEvent.KEYCODE_BACK){
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
		 TestState.testsRunning = false;
		 finish();
	}
	return super.onKeyDown(keyCode, event);
}

	/**
	 * Represents an asynchronous task that re-diagnoses the network.
	 *
	 */
	public class DiagnoseNetworkTask extends AsyncTask<Void, Void, String> {
		
		private static final String TAG = "NETALYZR_ERRORSTATE";
		/**
		 * An average round trip above this many milliseconds is reported as high latency; for
		 * example, an average of 3000 gives the latency message with " 3000.0 ms." appended.
		 */
		private static final double MAXLATENCY = 2500; // ping in ms
		private static final int NPINGS = 10;
		/**
		 * With no directory, the system looks up the ping binary through its search path.
		 */
		private static final String PING_PATH = "ping";
		/**
		 * Absolute path inside the app's data directory. If no executable is there, exec throws,
		 * debugPath returns false and the diagnosis becomes the down message.
		 */
		private static final String TRACEROUTE_PATH = "/data/data/edu.berkeley.icsi.netalyzr.android/traceroute";

		private static final boolean DEBUG = true;

		/**
		 * These results are written by doInBackground and read by onPostExecute, and AsyncTask
		 * makes the background writes visible on the UI thread. connState stays empty when no
		 * network is active or its type is none of the five checked.
		 */
		private String connState = "";
		private String dnsState = "";
		private String extraState = "";

		@Override
		protected String doInBackground(Void... params) {

			StringBuffer finalDebug = new StringBuffer();

			Log.i(TAG, "Created string buffer");

			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

			Log.i(TAG, "Getting connectivity");
			
			// getActiveNetworkInfo returns null when no network is up. That case, like types not
			// listed, leaves connState empty.
			if (activeNetwork != null) {
				if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
					connState = "WiFi";
				if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
					connState = "Mobile";
				if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET)
					connState = "Ethernet";
				if (activeNetwork.getType() == ConnectivityManager.TYPE_WIMAX)
					connState = "WiMax";
				if (activeNetwork.getType() == ConnectivityManager.TYPE_BLUETOOTH)
					connState = "Bluetooth";
			}

			dnsState = debugDNS();

			// A zero average means either that no reply line was parsed or that ping could not
			// start, and it is what triggers the traceroute fallback.
			double ping = debugPing("8.8.8.8");

			if(ping > MAXLATENCY) {
				extraState = getResources().getString(R.string.extraStateLatency) + " " + ping + " ms.";
			} else if(ping == 0) {
				// A traceroute that gets an answer from at least one hop means the network is
				// partly reachable. The Wi-Fi wording is used only when the active network is
				// Wi-Fi.
				boolean tr = debugPath("8.8.8.8");
				if(tr == false)
					extraState = getResources().getString(R.string.extraStateDown);
				else {
					if(activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
						extraState = getResources().getString(R.string.extraStatePartiallyUpWifi);
					else 
						extraState = getResources().getString(R.string.extraStatePartiallyUp);
				}
			} else extraState = getResources().getString(R.string.extraStateAllOK);

			// The return value is only logged; the screen reads the three fields instead.
			return "SUCCESS";

		}

		@Override
		protected void onPostExecute(String value) {

			Log.i(TAG, "ONTASKCOMPLETED " + value);
			Log.i(TAG, "RETURN: " + connState + "\n" + dnsState + "\n" + extraState);

			// The progress bar, background image, start button and description are hidden so the
			// result headers and values take their place.
			final ProgressBar progressBar = (ProgressBar) findViewById(R.id.loadingPanelProgressBar);
			final ImageView background_image = (ImageView) findViewById(R.id.main_background_imageview);

			progressBar.setVisibility(View.GONE);
			background_image.setVisibility(View.GONE);
			
			ImageButton button = (ImageButton)findViewById(R.id.new_test_button);
			button.setVisibility(View.GONE);

			TextView description = (TextView)findViewById(R.id.description);
			description.setVisibility(View.GONE);
			
			TextView connectivityHeader = (TextView)findViewById(R.id.connectivityheader);
			connectivityHeader.setVisibility(View.VISIBLE);

			TextView connectivityValue = (TextView)findViewById(R.id.connectivityValue);
			connectivityValue.setText(connState);
			connectivityValue.setVisibility(View.VISIBLE);

			TextView dnsHeader = (TextView)findViewById(R.id.dnsheader);
			dnsHeader.setVisibility(View.VISIBLE);

			TextView dnsValue = (TextView)findViewById(R.id.dnsValue);
			dnsValue.setText(dnsState);
			dnsValue.setVisibility(View.VISIBLE);

			TextView diagnosisHeader = (TextView)findViewById(R.id.diagnosisheader);
			diagnosisHeader.setVisibility(View.VISIBLE);
			
			TextView diagnosisValue = (TextView)findViewById(R.id.diagnosisValue);
			diagnosisValue.setText(extraState);
			diagnosisValue.setVisibility(View.VISIBLE);

			((RelativeLayout) findViewById(R.id.relativeLayoutOKButton)).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.okbutton)).setVisibility(View.VISIBLE);
		}
		
		/**
		 * Resolves a fixed name through the system resolver and throws the address away. Only an
		 * UnknownHostException counts as failure.
		 */
		private boolean testDNS() {
			boolean res = false;
			try {
				InetAddress.getByName("www.google.com");
				res = true;
			} catch(UnknownHostException uhe) {
			}

			return res;
		}

		private String debugDNS() {

			// DNS servers are read from system properties. The check below passes if either one is
			// set, and uses the no-DNS message only when both are null or empty; only dns1 is
			// named in the messages.
			String dns1 = SystemProperties.get("net.dns1");
			String dns2 = SystemProperties.get("net.dns2");

			String res;
			
			StringBuffer finalDebug = new StringBuffer();

			if (((dns1 != null) && (!dns1.isEmpty())) ||  ((dns2 != null) && (!dns2.isEmpty()))) {

				boolean dnsOK = testDNS();

				if(!dnsOK) {

					res = getResources().getString(R.string.dnsConfiguredButInvalid1) + " " + dns1 + getResources().getString(R.string.dnsConfiguredButInvalid2);

				} else res = getResources().getString(R.string.dnsOK) + dns1;
			} else res = getResources().getString(R.string.nodns);

			return res;
		}

		private double debugPing(String target) {

			String pingCommand = PING_PATH + " -c " + NPINGS + " -i 0.5 " + target;

			Log.i(TAG, "Running " + pingCommand);

			Process p;
			try {
				p = Runtime.getRuntime().exec(pingCommand);
			} catch (IOException pingIOE) {
				Log.i(TAG,pingIOE.getMessage());
				// A failed start reads as 0, the same value parsePing returns when it sees no
				// reply.
				return 0;

			}
			
            String output = readOutput(p);

			double avg = parsePing(output);
			
			Log.i(TAG, "ping out " + avg);
			
			return avg;
		}
		
		private boolean parseTr(String values) {
			
			boolean trOk = false;
			
			String[] strings = values.split("\n");
			for(int j = 0; j < strings.length; j++) {
				if(!strings[j].contains("*") && strings[j].contains("ms")) {
					trOk = true;
					break;
				}		
			}
			
			return trOk;
		}
		
		private double parsePing(String values) {
			double results[] = new double[NPINGS];
			int j = 0;
			int counterResults = 0;
			double total = 0;
			
			// Each reply line is cut between "time=" and " ms", so "... icmp_seq=1 ttl=117
			// time=12.3 ms" yields 12.3. Replies of 12.3 and 13.7 average to 13.0, and parsing
			// stops at the first line containing "truncated".
			String[] strings = values.split("\n");
			for(j = 0; j < strings.length; j++) {
				if(strings[j].contains("truncated"))
					break;
				
				if(strings[j].contains("time=")) {					
					double value = Double.parseDouble(strings[j].split("time=")[1].split(" ms")[0]);
					results[counterResults++] = value;
					total += value;
				}		
			}
			
			// With no parsed replies the method returns 0, which doInBackground reads as no reply
			// rather than as zero latency.
			if(counterResults == 0)
				return 0;
			
			return total/(double)counterResults;
		}

		private boolean debugPath(String target) {

			// -q1 sends one probe per hop and -n skips name lookups, so each hop line holds at
			// most one time or one "*".
			String trCommand = TRACEROUTE_PATH + " -q1 -n " + target;

			Log.i(TAG, "Running " + trCommand);

			Process tr;
			try {
				tr = Runtime.getRuntime().exec(trCommand);
			} catch (IOException trIOE) {
				Log.i(TAG,trIOE.getMessage());
				return false;
			}
			
            String output = readOutput(tr);
            
            
			return parseTr(output);
		}
		
		private String readOutput(Process p) {
			BufferedReader is = new BufferedReader(new InputStreamReader(p.getInputStream()));
			BufferedReader error = new BufferedReader(new InputStreamReader(p.getErrorStream()));

			try {
				// Waits for the process to exit before reading its streams. An interrupted wait is
				// logged and reading goes ahead anyway.
				p.waitFor();
			} catch (Exception e) {
				Log.i(TAG, "Exception " + e.getMessage());
			}
			
			String output = "";
			
			try {
				String line;
				// Standard output comes first and then standard error, with each line ending in a
				// newline. A read error returns whatever was collected so far.
				while ((line = is.readLine()) != null)
		        {
					output += line + "\n";
		        }
				while ((line = error.readLine()) != null)
		        {
					output += line + "\n";
		        } 
				is.close();
				error.close();
			
			} catch (IOException e) {
			}
			
			return output;
		}
	}
}

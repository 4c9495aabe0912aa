/*
 * Runs one network measurement session as an Android service and reports its progress and result.
 * A start command checks connectivity, registers connectivity, data-activity and optional location
 * listeners, starts a once-a-second timer thread, and builds the measurement object on a
 * background thread that publishes it through a shared static reference. On each tick the timer
 * broadcasts a model-change intent so bound screens can poll the status getters. Once a results
 * URL appears, the timer hands off to a finishing thread that opens the result renderer or an
 * error screen and stores the result, and the service stops itself. Static TestState fields and
 * the shared reference carry state between these threads.
 */
package edu.berkeley.icsi.netalyzr.android.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import edu.berkeley.icsi.netalyzr.NetalyzrAndroid;
import edu.berkeley.icsi.netalyzr.android.R;
import edu.berkeley.icsi.netalyzr.android.activities.DispatcherActivity;
import edu.berkeley.icsi.netalyzr.android.activities.ErrorActivity;
import edu.berkeley.icsi.netalyzr.android.activities.ResultRendererActivity;
import edu.berkeley.icsi.netalyzr.android.contentprovider.NetalyzrProvider;
import edu.berkeley.icsi.netalyzr.android.contentprovider.NetalyzrProviderUtils;
import edu.berkeley.icsi.netalyzr.android.contentprovider.TestResult;
import edu.berkeley.icsi.netalyzr.android.model.Model;
import edu.berkeley.icsi.netalyzr.android.model.SynchronizedValue;
import edu.berkeley.icsi.netalyzr.android.receiver.ConnectivityReceiver;
import edu.berkeley.icsi.netalyzr.android.receiver.GPSTracker;
import edu.berkeley.icsi.netalyzr.android.receiver.TrafficEventsReciver;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.PropertyResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class TestManagerService extends Service implements Model{
	private static final String TAG = "NETALYZR";
	public static final String MODEL_CHANGE_BROADCAST = "edu.berkeley.icsi.netalyzr.android.activities.TestManagerService.change";

	public static final String TEST_FINISHED_BROADCAST = "edu.berkeley.icsi.netalyzr.android.activities.TestManagerService.finTest";


	private NotificationManager mNM;
	private TelephonyManager mTelephonyManager = null;


	/**
	 * Both notification ids are string resource ids: the running notification uses one, and the
	 * finished-test notification uses the other, so the two never replace each other.
	 */
	private int NOTIFICATION = R.string.service_name;
	private int NOTIFICATION_END = R.string.service_nameEnd;


	/**
	 * Lets the anonymous Runnable in startTest pass the service as the Model, because inside the
	 * Runnable `this` would be the Runnable itself.
	 */
	final TestManagerService thisModel = this;

	/**
	 * Cancelled only when a result is shown successfully in the finishing thread.
	 */
	private int BGNOTIFICATION = R.string.service_notification_INETAPPS_ID;
	
	private ConnectivityReceiver connReceiver = new ConnectivityReceiver();
	private TrafficEventsReciver trafficEventsReceiver = new TrafficEventsReciver();

	/**
	 * Starts as null so the first connectivity check always records a value; updateConnectivity
	 * compares later readings against it.
	 */
	private final SynchronizedValue<Boolean> hasConnectivity = new SynchronizedValue<Boolean>(null);
	private final SynchronizedValue<Boolean> shouldCancel = new SynchronizedValue<Boolean>(false);
	private final SynchronizedValue<Integer> connectionType = new SynchronizedValue<Integer>(null);

	/**
	 * Holds the thread that finishes a run, stored just before that thread starts.
	 */
	private final AtomicReference<Thread> finishThread = new AtomicReference<Thread>(null);
	private final SynchronizedValue<Thread> timerThread = new SynchronizedValue<Thread>(null);

	/**
	 * Becomes true inside the finishing thread, so shouldInsert stops reporting true once a result
	 * has been handed off; it is cleared on create, on each start command that begins a run and on
	 * interrupt.
	 */
	final AtomicReference<Boolean> hasTriedToInsert = new AtomicReference<Boolean>(false);

	private LocationManager locationManager = null;
	private LocationListener locationListener = null;

	private ConnectivityManager connectivityManager;

	/**
	 * Static and volatile because the timer thread reads it while interrupt and the timer loop
	 * itself write it; clearing it ends the loop after the current tick.
	 */
	private static volatile boolean alive = true;


	/** keeps the activity bound to this service */
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Static and null until the start thread finishes constructing the measurement object; the
	 * timer and every UI getter read it and treat null as not yet started.
	 */
	final static AtomicReference<NetalyzrAndroid> netalyzrAndroid = new AtomicReference<NetalyzrAndroid>(null);

	private Thread startThread;

	//Service Interface

	@Override
	public void onCreate() {
		// Clears the static result strings so nothing left from an earlier service instance is
		// shown or stored as this run's output.
		TestState.resultsURL = "";
		TestState.jsonStr = "";
		TestState.errorLog = "";
		TestState.debugLog = "";

		hasTriedToInsert.set(false);
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); 
		connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		locationListener = new GPSTracker(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Stamped on every start command, even when a run is already in progress.
		TestState.lastTrafficEvent = new Date().getTime();
		// Ignores the start command while a run is active, so repeated starts do not launch a
		// second session or a second notification.
		if( !TestState.testsRunning ) {
			hasTriedToInsert.set(false);
			startTest(); 
			showNotification();
		}
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Each listener is removed inside its own try, so one failing removal does not skip the
		// rest. For example, mTelephonyManager is still null if startTest never found
		// connectivity, and the resulting exception is only logged.
		mNM.cancel(NOTIFICATION);
		try {
			unregisterReceiver(connReceiver);
		}catch(Exception e)	{
			Log.i(TAG, "Exception unregistering receiver: " +e.getMessage());
		}
		try {
			mTelephonyManager.listen(trafficEventsReceiver,PhoneStateListener.LISTEN_NONE);
		}catch(Exception e)	{
			Log.i(TAG, "Exception Unregistering listener to TelephonyManager: " +e.getMessage());
		}

		try {
			if (TestState.reportGPS) {
				locationManager.removeUpdates(locationListener);
			}
		}catch(Exception e)	{
			Log.i(TAG, "Exception unregistering location listener: " +e.getMessage());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}




	//Stores the result and shows a notification once the tests have finished. 
	private void showEndTestNotification(String resultsURL, String jsonStr, String errorLog, String debugLog) 
	{
		// We use the same text for the ticker and the
		// expanded notification
		CharSequence text = getText(R.string.service_finishedtest);

		// Set the icon, scrolling text and timestamp
		Notification notification = new Notification(R.drawable.ic_launcher, text,
				System.currentTimeMillis());


		// Stores and notifies only when both the results URL and the JSON are non-empty; otherwise
		// this method does nothing.
		if (!(resultsURL.equals("") | jsonStr.equals(""))) {
			// Timestamped with the current time and written to the results content provider before
			// the notification is built.
			TestResult result=new TestResult(System.currentTimeMillis(),resultsURL,jsonStr,errorLog,debugLog);
			getContentResolver().insert(NetalyzrProvider.RESULTS_URI,
					NetalyzrProviderUtils.toContentValues(result));

			Intent renderIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(resultsURL),getApplicationContext(),ResultRendererActivity.class);
			renderIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			renderIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Passes the stored result's agent id so the renderer can look up the matching saved
			// record.
			renderIntent.putExtra("result_id", result.getAgentID());
			renderIntent.addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK);

			// The PendingIntent to launch our activity if the user selects this notification
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, renderIntent, 0);
			notification.setLatestEventInfo(this, getText(R.string.service_name),
					text, contentIntent);

			// Send the notification.
			// The string resource id serves as a unique notification id.

			mNM.notify(NOTIFICATION_END, notification);
		}
	}

	//Show a notification while this service is running. 
	private void showNotification() 
	{
		// We use the same text for the ticker and the
		// expanded notification
		CharSequence text = getText(R.string.app_tagline);

		// Set the icon, scrolling text and timestamp
		Notification notification = new Notification(R.drawable.ic_launcher, text,
				System.currentTimeMillis());

		Intent dispatcher = new Intent(this, DispatcherActivity.class);
		dispatcher.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		dispatcher.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The PendingIntent to launch our activity if the user selects this notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, dispatcher, 0);
		notification.setLatestEventInfo(this, getText(R.string.service_name),
				text, contentIntent);

		// Send the notification.
		// The string resource id serves as a unique notification id; it is used later to cancel.
		mNM.notify(NOTIFICATION, notification);
	}


	//calls start test in neta
	public void startTest() {
		// Refreshes hasConnectivity first, so the check below uses the current network state
		// rather than a stale one.
		updateConnectivity();

		if (hasConnectivity.get() ) {
			// A new run starts without the cancel asked of an earlier one, and without the previous
			// run's instance, whose results URL the timer would otherwise take for this run's.
			shouldCancel.set(false);
			netalyzrAndroid.set(null);
			startTimer();

			// Starts a fresh list of network events for this run; the receiver registered next
			// runs until onDestroy unregisters it.
			TestState.arrayNetworkEvents = new ArrayList<String>();
			registerReceiver(connReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

			if (TestState.reportGPS) {
				// Location fields are blanked before the single update request, so a run without a
				// fix reports empty strings rather than the previous run's location.
				TestState.longitude = "";
				TestState.latitude = "";
				TestState.locationProvider = "";
				TestState.zipCode = "";
				TestState.city = "";
				TestState.state = "";
				TestState.country = "";
				// request a single location update from the network provider
				if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) &&
						locationManager.isProviderEnabled (LocationManager.NETWORK_PROVIDER)) {
					// Asks for only one fix, delivered on the main looper; onDestroy removes the
					// listener when GPS reporting is on.
					locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, Looper.getMainLooper());
				}
			}
			mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			// Listens for data activity for the rest of the service's life; onDestroy removes this
			// listener.
			mTelephonyManager.listen(trafficEventsReceiver,PhoneStateListener.LISTEN_DATA_ACTIVITY);

			TestState.startTestTime = new Date().getTime();

			if( !TestState.testsRunning ) {
				// Builds the measurement object off the calling thread; isStarting reports true
				// until this Runnable returns.
				startThread = new Thread(new Runnable(){
					@Override
					public void run() {
						// L10N
						InputStream is = null;
						PropertyResourceBundle l10nMsgs = null;
						// A missing or unreadable localisation asset is ignored, and the null
						// bundle is passed on as it is.
						try {
							// Loading L10N messages for this session.
							is = getAssets().open("Netalyzr_" + getString(R.string.lang) + "_" + 
									getString(R.string.country) + ".properties");
							l10nMsgs = new PropertyResourceBundle(is);
						} catch (IOException e) {
						}finally {
							if (is != null)
								try {
									is.close();
								} catch (IOException e) {
								}
						}
						
						NetalyzrAndroid mNeta = new NetalyzrAndroid(l10nMsgs, thisModel, getApplicationContext());
						// Keeps hasResults false until the tests set a results URL, so the timer
						// does not finish the run early.
						mNeta.resultsURL = null;
						netalyzrAndroid.set(mNeta);
					}
				});
				startThread.start();
			}	     	
		}
	}

	//Timer Stuff

	// called starting tests, to monitor progress

	private void startTimer() {
		// Does nothing while a run is active, so only one timer loop is started per run.
		if( !TestState.testsRunning ) {
			alive  = true;
			Thread timer = new Thread(new Runnable(){
				public void run() {
					while (alive) {
						try{
							Thread.sleep(1000);//ms

							// Broadcasts on every tick, so bound screens re-read the status about
							// once a second.
							broadcastModelChanged();		

							// The first tick that sees a results URL triggers the hand-off once
							// and then ends the loop.
							if (shouldInsert()) {
								insertAndShowResult();
								alive = false;
							}		                
						}catch (InterruptedException e) {
							// An interrupt only cuts the sleep short; the loop then exits only if
							// alive has already been cleared, which interrupt does before
							// interrupting this thread.
							Log.e(TAG, "Thread Interrupted", e);
						} catch (Exception e) {
							Log.e(TAG, "Excepcion: " + e.getMessage());
							Log.e(TAG, "Exception: ", e);
						}
					}
				}
			}); 

			timerThread.set(timer);
			timer.start();

		}
	}

	private void stopTimer() {
		Thread timer = timerThread.get();
		if(timer != null && timer.isAlive()) {
			timer.interrupt();
		}
	}

	public void interrupt() {
		// Cleared before the timer is interrupted, so the woken loop exits instead of sleeping
		// again.
		alive = false;

		stopTimer();
		NetalyzrAndroid na = netalyzrAndroid.get();
		if (na != null) {
			// Nulling the URL keeps hasResults false, so a tick already in progress does not hand
			// this cancelled run to the finishing thread.
			na.resultsURL = null;
		}
		// The process thread is interrupted and stopped only when it exists and is still running.
		if((na != null) && (na.neta != null) && (na.neta.processThread != null) && (na.neta.processThread.isAlive())){
			na.neta.processThread.interrupt();
			na.neta.stop();
		}

		hasTriedToInsert.set(false);  	  
		TestState.testsRunning = false; 
		cancelNotification(getApplicationContext(), NOTIFICATION);	  
	}


	public void cancelNotification(Context ctx, int notifyId) {
		mNM.cancel(notifyId);

	}

	@Override
	public void broadcastModelChanged()
	{
		try {
			// Send failures are logged and swallowed, so a failed broadcast never ends the timer
			// loop.
			this.sendBroadcast(new Intent(MODEL_CHANGE_BROADCAST));
		} catch (Exception e) {
			Log.i(TAG, "Error sending broadcast in broadcastModelChanged.",e);
		}
	}

	public boolean shouldInsert() {
		// True once a results URL exists and no hand-off has happened yet.
		return hasResults() && !hasTriedToInsert.get();
	}


	private boolean hasResults() {
		NetalyzrAndroid na = netalyzrAndroid.get();
		return na != null && na.resultsURL != null;
	}

	public void showErrorActivity() {
		Intent i = new Intent();
		i.setClass(this,ErrorActivity.class);
		// Needs a new task because the activity is started from the service, not from an activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	public void insertAndShowResult() {
		cancelNotification(getApplicationContext(), NOTIFICATION);
		// Builds the result on its own thread and calls stopSelf right after starting it, without
		// waiting, so onDestroy can run while this thread is still working.
		Thread finishThread = new Thread(new Runnable() {
			public void run() {
				NetalyzrAndroid na = netalyzrAndroid.get();
				hasTriedToInsert.set(true);
				JSONObject jsonObj = na.getJSONResults();
				String jsonStr = null;
				String errorLog = na.errorBuffer.toString();
				String debugLog = Debug.debugOutput.toString();
				
				if (jsonObj != null) {
						jsonStr = jsonObj.toString();
				}
				
				// A missing JSON object, a missing URL or an empty URL or JSON string each end the
				// run and open the error screen instead of the renderer.
				if (jsonObj == null) {
					Log.i(TAG,"No values returned from server");
					TestState.testsRunning = false;
					showErrorActivity();
				} else {
					if(na.resultsURL == null) {
						Log.i(TAG,"No values returned from server");
						TestState.testsRunning = false;
						showErrorActivity();
					} else {
						if (jsonStr == null) {
							Log.i(TAG,"No values returned from server");
							TestState.testsRunning = false;
							showErrorActivity();
						} else {
							if (na.resultsURL.equals("") | jsonStr.equals("")) {
								TestState.testsRunning = false;
								showErrorActivity();
							} else {
								// On success the renderer opens immediately, and
								// showEndTestNotification then stores the result and posts a
								// notification that reopens it.
								TestResult result = new TestResult(System.currentTimeMillis(), 
										na.resultsURL, jsonStr, errorLog, debugLog);
								Intent renderIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(na.resultsURL),
										TestManagerService.this.getApplicationContext(), ResultRendererActivity.class);

								mNM.cancel(BGNOTIFICATION);
								renderIntent.putExtra("result_id", result.getAgentID());
								// Needed because the renderer is started from the application
								// context, outside any activity task.
								renderIntent.addFlags(
										Intent.FLAG_ACTIVITY_NEW_TASK);

								getApplicationContext().startActivity(renderIntent);

								showEndTestNotification(na.resultsURL, jsonStr, errorLog, debugLog);
							}
						}
					}
				}	     
			}
		});

		this.finishThread.set(finishThread);
		finishThread.start();			
		stopSelf();	 
	}

	/**
	 * Allows neta to test whether or not it should cancel.
	 */
	public boolean shouldCancel() {
		return this.shouldCancel.get();
	}


	// Status methods used by the UI.

	public String getStatus() {
		NetalyzrAndroid na = netalyzrAndroid.get();
		// Three states: no instance yet gives "Initializing...", an instance without a URL gives
		// the tests' own status, and a URL gives the completion message.
		return (na == null) ? "Initializing...":
			(na.resultsURL == null ? na.getStatus() : 
				"Tests complete, results available at: " +  na.resultsURL);
	}


	public String getNumTestsStatus() {
		int numTests = getNumTests(); 
		int current = this.getCurrentTestIndex(); 
		// With 12 tests and index 3 this gives "3/12"; with no tests known it gives an empty
		// string.
		return (numTests == 0) ? "" : current + "/" +  numTests;

	}


	public boolean isStarting() {
		// True only while the start thread is still constructing the measurement object.
		return (startThread != null) ? startThread.isAlive() : false; 
	}


	public String getTimeString() {
		if(isStarting()){
			return "";
		} else{
			String s = "";
			try{
				// Treats the test time as milliseconds: 125000 gives 125 seconds, shown as "2:05".
				// If no instance exists yet, the exception is logged and an empty string is
				// returned.
				long seconds = netalyzrAndroid.get().getTestTime() / 1000L;
				s = seconds/60 + ":" + (((seconds % 60) < 10) ? "0" : "")  + ((seconds % 60));
			}catch (Exception e) {
				Log.e(TAG, "TestModel.getTimeString() Error!! ", e);	         
			}
			return s;
		}
	}

	public int getNumTests() {
		NetalyzrAndroid na = netalyzrAndroid.get();
		// Returns 0 until the instance, its inner object and its test list all exist.
		return (na == null || na.neta == null || na.neta.tests == null) ? 0 : na.neta.tests.size();
	}

	public int getCurrentTestIndex() {
		NetalyzrAndroid na = netalyzrAndroid.get();
		return (na == null || na.neta == null) ? 0 : na.neta.getCurTestIdx();
	}

	/**
	 * Determines whether our connectivity state has changed.
	 */
	public void updateConnectivity()
	{
		//Get the network info.
		final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		final boolean connected = (networkInfo != null && networkInfo.isConnected());
		final Integer type = this.connectionType.get();
		// Counts as a type change whenever a network is present and its type differs from the
		// stored one, including the first reading against the initial null.
		final boolean typeChange = (networkInfo != null && this.connectionType.setIfDifferent(networkInfo.getType()));
		// A connectivity flip counts only when a connection type had already been recorded, so the
		// first reading never sets the cancel flag. For example, on the first call type is null,
		// so this is false even though the stored value changes from null.
		final boolean connectivityChanged = this.hasConnectivity.setIfDifferent(connected) && type != null;

		//If the connection type or connectivity changed send a broadcast message.
		if (typeChange || connectivityChanged)
		{
			this.broadcastModelChanged();
		}

		//If we're not connected or connectivity changed we should cancel running stuff.
		if(!connected || connectivityChanged)
		{
			// startTest clears shouldCancel again when it begins a run.
			this.shouldCancel.set(true);
		}
	}


	/**
	 * Sub class of binder which allows the bound activity pull a
	 * copy of this class.
	 */
	public class LocalBinder extends Binder {

		/**
		 * Returns the running service itself, so a bound activity calls the status getters
		 * directly in the same process.
		 */
		public TestManagerService getService(){
			return TestManagerService.this;
		}
	}
}

/*
 * Shows the progress of the Netalyzr tests and a survey while TestManagerService runs the tests in
 * the background. onCreate either rebuilds the survey from JSON saved in the instance state or
 * starts SurveyDownloaderService, whose broadcast is handled by jsonDownloaderReceiver. Once a
 * survey exists, the activity either binds to tests already running or calls initNetalyzr to bind
 * and record other apps. The service's "change" broadcasts drive refreshView, which feeds service
 * status and survey question text into TestView. State is shared through static TestState fields
 * and the static service binding, and survey answers are posted once, when the selected question
 * reaches the question count.
 */
package edu.berkeley.icsi.netalyzr.android.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import edu.berkeley.icsi.netalyzr.android.R;
import edu.berkeley.icsi.netalyzr.android.services.SurveyDownloaderService;
import edu.berkeley.icsi.netalyzr.android.services.TestManagerService;
import edu.berkeley.icsi.netalyzr.android.view.TestView;
import edu.berkeley.icsi.netalyzr.survey.Survey;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

/**
 * This activity displays the actual Netalyzr tests. The tests themselves are run
 * in a separate service so they can continue as a background task.
 */
@SuppressLint("NewApi")
public class TestActivity extends Activity 
{
	/**
	 * Static, so it is shared by every instance of this activity; it stays null until
	 * onServiceConnected, and refreshView and viewReceiver do nothing while it is null.
	 */
	private static TestManagerService mBoundService = null;

	private static Boolean mBound = false;

	/**
	 * Static so that the same connection object is passed to both bindService and unbindService,
	 * even from a recreated activity.
	 */
	private static ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service runs in our own process, so its IBinder can be
			// cast to the local binder to access the service directly.
			mBoundService = ((TestManagerService.LocalBinder)service).getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBound = false;
		}
	};

	private static final int DIALOG_REALLY_EXIT_ID = 1;
	TestView testView;
	String surveyData;
	private NotificationManager mNM;

	private static final String TAG = "NETALYZR";

	/**
	 * Holds values from -1 up to the survey's question count: decrementing stops at -1 and
	 * incrementing stops at the count.
	 */
	private volatile Integer selectedSurveyQuestion = -1;
	/**
	 * Starts at -2, so it differs from the selected index, which starts at -1, until something
	 * sets it.
	 */
	private final AtomicInteger displayedSurveyQuestion = new AtomicInteger(-2);

	/**
	 * Guards unbindService, which the platform rejects for a connection that is not bound.
	 */
	private boolean mIsBound = false;

	/**
	 * Makes sure the survey responses are submitted at most once per activity instance.
	 */
	private boolean surveySubmitted = false;

	/**
	 * Reads the status, test counts, elapsed time and current index from the service, plus the
	 * text of the selected and displayed questions, and passes them to TestView in one call. Any
	 * exception is swallowed, including the one raised while TestState.survey is still null.
	 */
	public void refreshView() {
		if(mBoundService != null) {
			int currentSurvey = getCurrentlySelectedSurveyQuestion();
			int displayedSurvey = getCurrentlyDisplayedSurveyQuestion();

			try
			{
			testView.updateView(
					mBoundService.getStatus(),
					mBoundService.getNumTestsStatus(),
					mBoundService.getTimeString(),
					mBoundService.getNumTests(),
					mBoundService.getCurrentTestIndex(),
					TestState.survey.getNumQuestions(),
					currentSurvey, displayedSurvey,
					TestState.survey.getQuestionText(currentSurvey),
					TestState.survey.getQuestionText(displayedSurvey));
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * Opens SurveyErrorActivity in a new task and closes this screen.
	 */
	public void showErrorActivity() {
		final Intent i = new Intent();
		i.setClass(this, SurveyErrorActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		startActivity(i);
		finish();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the survey JSON saved by onSaveInstanceState, so a recreated activity does not
		// download it again.
		if(savedInstanceState != null)
			surveyData = savedInstanceState.getString("SurveyText");

		setContentView(R.layout.test_layout);
		testView = new TestView(this);
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		final IntentFilter filter = new IntentFilter();
		filter.addAction("edu.berkeley.icsi.netalyzr.SURVEYDOWNLOADED");
		filter.addAction("edu.berkeley.icsi.netalyzr.DOWNLOADFAILED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(jsonDownloaderReceiver, filter);

		registerReceiver(viewReceiver, new IntentFilter("edu.berkeley.icsi.netalyzr.android.activities.TestManagerService.change"));
		registerReceiver(viewReceiver, new IntentFilter("edu.berkeley.icsi.netalyzr.android.activities.TestManagerService.finTest"));

		if(surveyData != null) {
			try
			{
				TestState.survey = new Survey(surveyData, this.getApplicationContext());
			}
			catch(final JSONException e)
			{
				Log.i("NETALYZR", "Error parsing JSON (survey download)", e);
				e.printStackTrace();
			}


			// On a fresh start the apps are checked and the service is bound; if tests are already
			// running, only the binding is restored.
			if(!TestState.testsRunning)
			{
				initNetalyzr();
			}
			else
			{
				// set up a connection to the currently running test manager service. 
				doBindService();
			}

		} else {
			// No saved survey, so it is downloaded; the result arrives later through
			// jsonDownloaderReceiver.
			final Intent msgIntent = new Intent(this, SurveyDownloaderService.class);
			startService(msgIntent);
		}

	}

	/**
	 * Only on mobile data, walks every running task and skips this app. It counts each package
	 * that holds the INTERNET permission, records it in TestState, and kills its background
	 * processes unless the "checkBoxKillApps" preference (default true) is off. Example: tasks for
	 * this app, a browser with INTERNET and an app without it give numberBgProc = 1.
	 */
	private void initNetalyzr() {

		// set up a connection to the currently running test manager service. 
		doBindService();

		TestState.arrayRunningApps = new ArrayList<String>();

		int counter = 0;

		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		if(isCellular())
		{
			final ActivityManager activity_manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			final List<ActivityManager.RunningTaskInfo> recentTasks = activity_manager.getRunningTasks(Integer.MAX_VALUE);

			for(int i = 0; i < recentTasks.size(); i++) 
			{
				final String packageName = recentTasks.get(i).baseActivity.getPackageName();
				if(!packageName.equals(getPackageName())) 
				{
					if(getPackageManager().checkPermission(Manifest.permission.INTERNET,packageName) == PackageManager.PERMISSION_GRANTED) 
					{
						++counter;
						if(sharedPrefs.getBoolean("checkBoxKillApps", true)) 
							activity_manager.killBackgroundProcesses(packageName);
 						TestState.arrayRunningApps.add(packageName);
					}
				}
			}

			TestState.isCellular = true;
			TestState.numberBgProc = counter;
		}

		// Off mobile data, the cellular flag and the background-process count are reset.
		if(!isCellular()) {
			TestState.isCellular = false;
			TestState.numberBgProc = 0;
		}
		
		// Show update view
		refreshView();
		
		registerReceiver(viewReceiver, new IntentFilter("edu.berkeley.icsi.netalyzr.android.activities.TestManagerService.change"));
		registerReceiver(viewReceiver, new IntentFilter("edu.berkeley.icsi.netalyzr.android.activities.TestManagerService.finTest"));
	}

	/**
	 * True only when an active network exists, is connected and is of mobile type; Wi-Fi or no
	 * network gives false.
	 */
	public boolean isCellular () {
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		final NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnected() && (netInfo.getType() == ConnectivityManager.TYPE_MOBILE));
	}

	/**
	 * Only the "change" action is acted on; "finTest" broadcasts reach this receiver but fall
	 * through without effect.
	 */
	private final BroadcastReceiver viewReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().compareTo("edu.berkeley.icsi.netalyzr.android.activities.TestManagerService.change")==0)
			{
				if(mBoundService != null)
				{
					// view status update
					refreshView();

					// check cancelled notification
					if(mBoundService.shouldCancel())
					{
						cancel();
					}
				}
			}
		}
	};

	/**
	 * Handles the downloader's result: on success it builds the survey and starts or reattaches to
	 * the tests; on failure it leaves the test screen for the error screen.
	 */
	private final BroadcastReceiver jsonDownloaderReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(action.equals("edu.berkeley.icsi.netalyzr.SURVEYDOWNLOADED")) {

				surveyData = intent.getStringExtra("edu.berkeley.icsi.netalyzr.JSON_SURVEY_DATA");

				try
				{
					TestState.survey = new Survey(surveyData, context);
				}
				catch(final JSONException e)
				{
					Log.e("NETALYZR", "Error parsing JSON (survey download)", e);
					showErrorActivity();
					return;
				}
				catch(final Exception e)
				{
					// Any other exception while building the survey is handled the same way as a
					// parse error.
					Log.e("NETALYZR", "NullPointerException (?) creating survey (survey download)", e);
					showErrorActivity();
					return;
				}

				// A recreated activity with tests still in progress must not re-run initNetalyzr,
				// so it only rebinds.
				if(TestState.testsRunning) doBindService(); else
					initNetalyzr();

			} else if(action.equals("edu.berkeley.icsi.netalyzr.DOWNLOADFAILED")) {
				// cancel() opens the main screen, so the error screen is opened after it, on top.
				cancel();
				showErrorActivity();

			} 
		}
	};

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// surveyData is still null if the download has not finished; onCreate then starts a new
		// download.
		savedInstanceState.putString("SurveyText", surveyData);
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers for service updates each time the screen returns to the foreground.
		registerReceiver(viewReceiver, new IntentFilter("edu.berkeley.icsi.netalyzr.android.activities.TestManagerService.change"));
		registerReceiver(viewReceiver, new IntentFilter("edu.berkeley.icsi.netalyzr.android.activities.TestManagerService.finTest"));
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters both receivers; doUnbindService only unbinds if a bind was made.
		unregisterReceiver(viewReceiver);
		unregisterReceiver(jsonDownloaderReceiver);
		doUnbindService();
	}

	@Override
	protected void onStop() {
		super.onStop(); 
	}

	/**
	 * Asks for confirmation rather than stopping the tests at once.
	 */
	public void cancelButton(View v) {
		showDialog(TestActivity.DIALOG_REALLY_EXIT_ID);
	}

	/**
	 * The order matters: the running test is interrupted, then the service is stopped and unbound.
	 * testsRunning is cleared so the next onCreate starts afresh, and the existing MainActivity is
	 * brought forward before this screen finishes.
	 */
	void cancel() {
		if(mBoundService != null) {
			mBoundService.interrupt();
		}
		final Intent servIntent = new Intent(getApplicationContext(), TestManagerService.class);
		stopService(servIntent);
		doUnbindService();
		TestState.testsRunning = false;

		final Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is captured so leaving the screen goes through the same abort confirmation as the
		// cancel button.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{ 
			showDialog(TestActivity.DIALOG_REALLY_EXIT_ID);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_REALLY_EXIT_ID:
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Not cancelable, so only the buttons close it: "yes" aborts the tests and "no" just
			// dismisses the dialog.
			builder.setMessage(R.string.abortTestQuestion)
			.setCancelable(false)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					cancel();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dialog = builder.create();
			break;
		// Any other id gives no dialog.
		default:
			dialog = null;
		}
		return dialog;
	}


	public void settings(View v) {
	}

	public void goPrevious(View v) {
		decrementCurrentlySelectedSurveyQuestion();
	}

	public void goNext(View v) {
		incrementCurrentlySelectedSurveyQuestion();
	}

	/**
	 * Gives an empty string when no survey has been loaded yet.
	 */
	public String getSurveyQuestionText(int currentSurveyQuestion) {
		return (TestState.survey == null) ? "" : TestState.survey.getQuestionText(currentSurveyQuestion);
	}

	public int getCurrentlyDisplayedSurveyQuestion() {
		return displayedSurveyQuestion.get();
	}

	public void setCurrentlyDisplayedSurveyQuestion(int q) {
		displayedSurveyQuestion.set(q);
	}

	public int getCurrentlySelectedSurveyQuestion() {
		synchronized (selectedSurveyQuestion) {
			return selectedSurveyQuestion;
		}
	}

	/**
	 * Example with 5 questions: moving from 4 to 5 reaches the outro and starts the one-time
	 * submission, and further calls leave the index at 5. The survey object and URL are read
	 * before the thread starts, so the thread posts to that survey even if TestState.survey is
	 * replaced later.
	 */
	public void incrementCurrentlySelectedSurveyQuestion() {
		final int numQ = TestState.survey.getNumQuestions();
		synchronized (selectedSurveyQuestion) {
			if (selectedSurveyQuestion < numQ)
				selectedSurveyQuestion++;
		}
		// Reaching the outro finishes the survey: its answers are posted once, off the UI thread.
		if (getCurrentlySelectedSurveyQuestion() == numQ && !surveySubmitted) {
			surveySubmitted = true;
			final Survey survey = TestState.survey;
			final String url = SurveyDownloaderService.surveyURL();
			new Thread(new Runnable() {
				public void run() {
					survey.submitResponses(url);
				}
			}).start();
		}
		refreshView();

	}

	/**
	 * Stops at -1, the position before the first question.
	 */
	public void decrementCurrentlySelectedSurveyQuestion() {
		synchronized (selectedSurveyQuestion) {
			if (selectedSurveyQuestion > -1)
				selectedSurveyQuestion--;
		}
		refreshView();
	}


	/**
	 * The service is started before binding, and the bind passes flags 0, so the service is not
	 * created by the bind itself and keeps running after an unbind until stopService is called.
	 */
	void doBindService() {
		final Intent servIntent = new Intent(getApplicationContext(), TestManagerService.class);
		startService(servIntent);
		bindService(servIntent, mConnection, 0);
		mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * Returns null when no survey has been loaded yet.
	 */
	public View createSurveyAnswerView(int q, Context context) {
		return (TestState.survey == null) ? null : TestState.survey.createAnswerView(q,context);
	}

	/**
	 * Does nothing when no survey has been loaded yet.
	 */
	public void destroySurveyAnswerView(int currentSurveyQuestion) {
		if (TestState.survey != null) {
			TestState.survey.destroyAnswerView(currentSurveyQuestion);
		}
	}

	public void showAbout(View v) {

	}

	public void openSettingsPref(View v) {

	}
}

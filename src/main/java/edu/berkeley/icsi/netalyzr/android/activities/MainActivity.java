/*
 * Runs the home screen: a two-page pager shows a start page and a result-list page, each built
 * from a model and view pair. onCreate copies saved settings into static TestState flags and
 * listens for three version-check broadcasts. Pressing the start button launches
 * CheckVersionService and locks the button until one of those broadcasts arrives. Then the
 * receiver opens TestActivity, shows an update dialog, or shows ErrorActivity. The version
 * receiver lives from onCreate to onDestroy, while the view and network receivers are registered
 * only between onResume and onPause.
 */
package edu.berkeley.icsi.netalyzr.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.viewpagerindicator.TabPageIndicator;

import edu.berkeley.icsi.netalyzr.android.R;
import edu.berkeley.icsi.netalyzr.android.model.ResultListModel;
import edu.berkeley.icsi.netalyzr.android.model.StartModel;
import edu.berkeley.icsi.netalyzr.android.services.CheckVersionService;
import edu.berkeley.icsi.netalyzr.android.view.ResultListView;
import edu.berkeley.icsi.netalyzr.android.view.StartView;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.io.File;

public class MainActivity extends Activity {

    /**
     * Alias of this, so anonymous inner classes can pass the activity as an Intent context without
     * writing MainActivity.this.
     */
    final MainActivity thisActivity = this;

    StartModel startModel;
    StartView startView;

    ResultListModel reslModel;
    ResultListView reslView;

    private static final String TAG = "NETALYZR_MAIN";

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_layout);

        /*
         * Set up the tab container and tab pager intance, and the associated
         * controls
         */
        MainPagerAdapter mainPagerAdapter = new MainPagerAdapter();
        ViewPager mainPager = (ViewPager) findViewById(R.id.main_pager);
        mainPager.setAdapter(mainPagerAdapter);
        TabPageIndicator mainPagerIndicator = (TabPageIndicator) findViewById(R.id.main_pager_indicator);
        mainPagerIndicator.setViewPager(mainPager);

        // Both model/view pairs must exist before the pager asks for pages, because
        // instantiateItem reads startView and reslView.
        startModel = new StartModel(this);
        startView = new StartView(this, startModel);
        reslModel = new ResultListModel(this);
        reslView = new ResultListView(this, reslModel);

        try {
            // Cancels any notification posted under the id R.string.service_name; a failure is
            // only logged at info level, so start-up goes on.
            NotificationManager nm = (NotificationManager) getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(R.string.service_name);
        } catch (Exception e) {
            Log.i(TAG, "EXCEPTION REMOVING NOTIFICATION", e);
        }

        // Registering the receiver so the first activity can figure out
        // whether the version of the app is valid
        // Three intents are being listened:
        // The invalid version that tells the user so
        // The valid one, that makes the TestActivity execute
        // The server unavailable one, that shows the error screen

        final IntentFilter versionFilter = new IntentFilter();
        versionFilter
                .addAction("edu.berkeley.icsi.netalyzr.INVALIDVERSION");
        versionFilter.addAction("edu.berkeley.icsi.netalyzr.VALIDVERSION");
        versionFilter
                .addAction("edu.berkeley.icsi.netalyzr.SERVER_UNAVAILABLE");
        versionFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // versionControlReceiver is a field initializer, so it is already built when onCreate
        // runs; it stays registered until onDestroy.
        registerReceiver(versionControlReceiver, versionFilter);

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(this);

        // These are static fields, so the values loaded here are visible process-wide; an unsaved
        // key takes its default, e.g. checkBoxBW absent gives runBwTest false, while the other six
        // default to true.
        TestState.runBwTest = settings.getBoolean("checkBoxBW", false);
        TestState.runLatencyTest = settings.getBoolean("checkBoxLatency",
                true);
        TestState.reportCIDs = settings.getBoolean("checkBoxCID", true);
        TestState.reportWIFIAPs = settings
                .getBoolean("checkBoxWifiAP", true);
        TestState.reportGPS = settings.getBoolean("checkBoxGPS", true);
        TestState.reportIMEI = settings.getBoolean("checkBoxIMEI", true);
        TestState.showWarningDialog = settings.getBoolean(
                "checkBoxWarnings", true);

        // sessions folder
        createSessionsFolder();

        // If a test run is still flagged as in progress, the user is sent straight to the test
        // screen.
        if (TestState.testsRunning) {
            startActivity(new Intent(this, TestActivity.class));
        }
    }

    /**
     * Builds "<external storage root>/Netalyzr"; mkdir makes only that last path element, and an
     * existing folder is left as is.
     */
    private void createSessionsFolder() {
        String folderName = Environment.getExternalStorageDirectory()
                .toString() + "/Netalyzr";
        File file = new File(folderName);

        if (!file.exists()) {
            file.mkdir();
        }

    }

    @SuppressWarnings("unused")
    private void deleteFiles() {
        File folder = this.getFilesDir();
        File[] listOfFiles = folder.listFiles();

        for (int i = 0; i < listOfFiles.length; i++) {
            try {
                listOfFiles[i].delete();
            } catch (Exception ex) {

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Broadcasts sent while paused are never delivered, so updateView is called right away to
        // catch the start page up.
        registerReceiver(viewReceiver, new IntentFilter(
                "edu.berkeley.icsi.netalyzr.android.model.StartModel.change"));
        registerReceiver(networkReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        startView.updateView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registrations in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two must stay symmetric.
        unregisterReceiver(viewReceiver);
        unregisterReceiver(networkReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(versionControlReceiver);
    }

    /** Handlers */
    public void newTest(View v) {

        Intent checkVersionIntent = new Intent(this,
                CheckVersionService.class);
        startService(checkVersionIntent);

        ImageButton btnNewTest = (ImageButton) findViewById(R.id.new_test_button);
        btnNewTest.setClickable(false);
        btnNewTest.setImageResource(R.drawable.button_blue);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.loadingPanelProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        TestState.testsRunning = false;

    }

    public void viewResults(View v) {
        Intent resultItent = new Intent(thisActivity,
                ResultListActivity.class);
        startActivity(resultItent);
    }

    public void openSettingsPref(View v) {
        Intent i = new Intent(thisActivity, SettingsPreferences.class);
        startActivity(i);
    }

    public void showAbout(View v) {
        Intent i = new Intent(thisActivity, IntroDESCRIPTIONActivity.class);
        startActivity(i);
    }

    /**
     * Serves exactly two pages, 0 for the start view and 1 for the result list, reusing the views
     * created in onCreate rather than building new ones.
     */
    private class MainPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        /** Create the page for the given position */
        @Override
        public Object instantiateItem(View collection, int position) {

            View v = null;

            switch (position) {
            case 0:
                v = startView.getView();
                break;
            case 1:
                v = reslView.getView();
                break;
            }

            ((ViewPager) collection).addView(v, 0);

            return v;

        }

        /** Create the page title */
        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 or 1 falls through with an empty title.
            String title = "";
            switch (position) {
            case 0:
                title = getString(R.string.test_tab);
                break;
            case 1:
                title = getString(R.string.res_tab);
                break;
            }
            return title;
        }

        /** Destroy item */
        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }

        /** Return if view from Object */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page View itself as
            // its key object.
            return view == ((View) object);
        }

        /** Return saved state object parcelable */
        @Override
        public Parcelable saveState() {
            // No pager state is saved, so nothing is restored when the pager is rebuilt.
            return null;
        }

    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back finishes the activity explicitly, then the event still goes to the default
            // handling.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private final BroadcastReceiver viewReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // compareTo returning 0 is the same test as equals; the filter registered in onResume
            // already admits only this action.
            if (intent.getAction().compareTo(
                    "edu.berkeley.icsi.netalyzr.android.model.StartModel.change") == 0)
                startView.updateView();
        }
    };

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Fires on every connectivity change broadcast, letting the model refresh its
            // connection state.
            startModel.updateConnectivity();
        }
    };

    private final BroadcastReceiver versionControlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits three actions, so anything that is neither INVALIDVERSION nor
            // VALIDVERSION is handled as the server-unavailable case.
            String action = intent.getAction();

            if (action
                    .equals("edu.berkeley.icsi.netalyzr.INVALIDVERSION")) {
                CharSequence text = "Netalyzr cannot be launched. You're running an outdated version. Please, get the latest version on Google Play.";
                showAlertDialogUpdate("Outdated version", text.toString());

                // Undoes the lock applied in newTest so the user can try again.
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.loadingPanelProgressBar);
                progressBar.setVisibility(View.GONE);
                ImageButton btnNewTest = (ImageButton) findViewById(R.id.new_test_button);
                btnNewTest.setClickable(true);
                btnNewTest.setImageResource(R.drawable.start_normal);
            } else if (action
                    .equals("edu.berkeley.icsi.netalyzr.VALIDVERSION")) {
                Intent clickIntent = new Intent(thisActivity,
                        TestActivity.class);
                // With SINGLE_TOP an existing TestActivity at the top of the stack is reused
                // instead of a second one being created.
                clickIntent
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(clickIntent);

                // Finishing here also triggers onDestroy, which unregisters this receiver.
                MainActivity.this.finish();
            } else // unavailable
            {
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.loadingPanelProgressBar);
                progressBar.setVisibility(View.GONE);
                ImageButton btnNewTest = (ImageButton) findViewById(R.id.new_test_button);
                btnNewTest.setClickable(true);
                btnNewTest.setImageResource(R.drawable.start_normal);
                
                // Resets the button before leaving, clears the running flag so a later onCreate
                // will not jump to TestActivity, and then closes this screen.
                Intent errorIntent = new Intent(
                        MainActivity.this.getApplicationContext(),
                        ErrorActivity.class);
                startActivity(errorIntent);
                
                TestState.testsRunning = false;
                MainActivity.this.finish();
            }

        }
    };

    public void showAlertDialogServerUnavailable(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog.show();
    }

    public void showAlertDialogUpdate(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Tries the store app's market: scheme first; when no app handles it,
                    // ActivityNotFoundException falls back to the same listing over http.
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=edu.berkeley.icsi.netalyzr.android")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=edu.berkeley.icsi.netalyzr.android")));
                }
            }
        });

        alertDialog.show();
    }
}

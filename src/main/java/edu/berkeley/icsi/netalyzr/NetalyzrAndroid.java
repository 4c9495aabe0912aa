/*
 * Connects the Netalyzr test engine to an Android app. The constructor builds a Netalyzr bound to
 * this shell and stores the messages and context in TestState's static fields. It then runs
 * init(), which starts the engine and logs a banner, and start(), which records the start time,
 * starts the engine and copies the traceroute, ping and ping6 assets into executable files. The
 * engine reports back through updateDisplay and complete, which append to the text buffers and
 * have the Model broadcast a change, while getStatus derives a status line from the current test
 * index.
 */
package edu.berkeley.icsi.netalyzr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.util.Log;

import edu.berkeley.icsi.netalyzr.android.R;
import edu.berkeley.icsi.netalyzr.android.model.Model;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.Utils;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.PropertyResourceBundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android shell for the Netalyzr tests.
 * 
 */
public class NetalyzrAndroid implements NetalyzrShell {

    private static final String NETALYZR_PLAY_URL = "http://play.google.com/";
    
    private static final String TAG = "NETALYZR_SHELL";

    /**
     * Collects every line written through logErr, printErr and printlnErr; nothing here clears it,
     * so it holds the whole session's errors.
     */
    public final StringBuffer errorBuffer = new StringBuffer();
    /**
     * Collects everything from log, print and println, including the carriage-return progress
     * lines that updateDisplay writes.
     */
    public final StringBuffer buffer = new StringBuffer();

    /**
     * Assigned from TestState.config in the constructor; getBackendHost and getParameter both read
     * from it.
     */
    Properties config;

    private final Model model;
    private final Context context;

    public static final String INITIALIZING = "Initializing...";
    private static final String FINISHING = "Finishing...";
    public static final String TESTS_COMPLETE = "Tests complete, results available at:";

    /**
     * Root domain placed after the NODE property's value to form the backend host name.
     */
    String netaRoot = "backend.example";

    public final static String NEWLINE = System.getProperty("line.separator");

    private volatile String id;

    final String mode = MODE_ANDROID;

    /**
     * Pads the test index and count to two digits, so test 3 of 12 shows as "03/12".
     */
    final DecimalFormat twoDigitFmt = new DecimalFormat("00");

    public String resultsURL = null;

    /**
     * Set in start(); updateDisplay measures elapsed time from it.
     */
    long startTime;
    /**
     * Length of the last progress line, so the next updateDisplay can blank it with that many
     * spaces plus 7.
     */
    int lastLineLen;
    public Netalyzr neta;

    /**
     * neta must exist before init() and start() call into it, and the static TestState fields are
     * set before those two calls hand control to the engine.
     */
    public NetalyzrAndroid(final PropertyResourceBundle l10nMsgs, Model model, Context context) {
        Log.i(TAG, "CONSTRUCTOR");
        neta = new Netalyzr(this);
        TestState.l10nMsgs = l10nMsgs;
        config = TestState.config;
        // With debugStdout false, updateDisplay also takes its progress-line branch.
        Debug.debugStdout = false;
        TestState.context = context;
        this.model = model;
        this.context = context;
        init();
        start();
    }

    @Override
    public void init() {
        Log.i(TAG, "init");
        neta.init(); 
        
        final String title = "ICSI Netalyzr for Android, build " + getBuildNumber();
        final String now = Utils.utcTime();
        // The session's agent id, which neta.init() has just read from the backend's parameters.
        final String idStr = "ID " + TestState.agentID;

        // len is the longer of the title and id lines, and every banner line is padded with it so
        // the "====" borders share one width.
        final int len = Math.max(title.length(), idStr.length());
        log("==== "+Utils.padString(title, len)+" ====");
        log("==== "+Utils.padString(now, len)+" ====");
        log("==== "+Utils.padString(idStr, len)+" ====");
        log("");    	
    }
    
    @Override
    public void start() {
        Log.i(TAG, "start");
        // Taken before neta.start() so the elapsed time covers the whole run.
        startTime = new Date().getTime();
        neta.start();
        Log.i(TAG, "installing binaries");
        // Each install skips the copy when its target file already exists, so later launches reuse
        // the earlier copy.
        this.installTracerouteBinary();
        this.installPingBinary();
        this.installPing6Binary();
    }
    
    // Install busybox binary.
    public void installBusyboxBinary() {
    	File busybox = new File("/data/data/edu.berkeley.icsi.netalyzr.android/busybox");
        // Copies only when the file is missing; an IOException is logged and not rethrown, so the
        // caller carries on.
        if (!busybox.exists()){
        	Debug.debug("Installing busybox binary");
            Log.i("IFCONFIG", "Installing Busybox");
        	// Dump the file out of the .apk, save it to somewhere we can exec it
            try {
            	InputStream is;
            
				is = context.getAssets().open("busybox");
            
            	Debug.debug("available "+is.available());
            	byte[] buffer = readAll(is);
            	is.close();
            	// Writes the whole asset, then setExecutable(true) lets it be run as a separate
            	// process.
            	FileOutputStream fout = new FileOutputStream(new File("/data/data/edu.berkeley.icsi.netalyzr.android/busybox"));
            	fout.write(buffer);
            	fout.close();
            	busybox.setExecutable(true);
            	Log.i("IFCONFIG", "Busybox binary installed ");
			} catch (IOException e) {
				Debug.debug("Error: "+e);
				Log.i("IFCONFIG", "Couldn't install the binary "+e.getMessage());
			}
        }            
    }
    
	// Install ping6 binary on the phone.
	public void installPing6Binary() {
		File ping6 = new File("/data/data/edu.berkeley.icsi.netalyzr.android/ping6");
        // Same copy-if-missing steps as the other installers, for the ping6 asset.
        if (!ping6.exists()){
        	Debug.debug("Installing the ping6 binary");
			// Dump the file out of the .apk, save it to somewhere we can exec it
            try {
            	InputStream is;
				is = context.getAssets().open("ping6");            
            	Debug.debug("available "+is.available());
            	byte[] buffer = readAll(is);
            	is.close();
            	FileOutputStream fout = new FileOutputStream(new File("/data/data/edu.berkeley.icsi.netalyzr.android/ping6"));
            	fout.write(buffer);
            	fout.close();
            	ping6.setExecutable(true);
			} catch (IOException e) {
				Debug.debug("Error: "+e);
			}
        }            
	}

	// Install ping binary on the phone
	public void installPingBinary() {
		File ping = new File("/data/data/edu.berkeley.icsi.netalyzr.android/ping");
        // Same copy-if-missing steps, for the ping asset.
        if (!ping.exists()){
        	Debug.debug("Installing the ping binary");
			// Dump the file out of the .apk, save it to somewhere we can exec it
            try {
            	InputStream is;
				is = context.getAssets().open("ping");            
            	Debug.debug("available "+is.available());
            	byte[] buffer = readAll(is);
            	is.close();
            	FileOutputStream fout = new FileOutputStream(new File("/data/data/edu.berkeley.icsi.netalyzr.android/ping"));
            	fout.write(buffer);
            	fout.close();
            	ping.setExecutable(true);
			} catch (IOException e) {
				Debug.debug("Error: "+e);
			}
        }            
	}

	// Install traceroute binary on the phone.
	public void installTracerouteBinary() {
		File traceroute = new File("/data/data/edu.berkeley.icsi.netalyzr.android/traceroute");
        // Same copy-if-missing steps, for the traceroute asset.
        if (!traceroute.exists()){
        	Debug.debug("Installing the traceroute binary");
			// Dump the file out of the .apk, save it to somewhere we can exec it
            try {
            	InputStream is;
				is = context.getAssets().open("traceroute");            
            	Debug.debug("available "+is.available());
            	byte[] buffer = readAll(is);
            	is.close();
            	FileOutputStream fout = new FileOutputStream(new File("/data/data/edu.berkeley.icsi.netalyzr.android/traceroute"));
            	fout.write(buffer);
            	fout.close();
            	traceroute.setExecutable(true);
			} catch (IOException e) {
				Debug.debug("Error: "+e);
			}
        }            
	}

	// Reads the asset to its end: available() and a single read() can stop short of the whole
	// file, as they do for a compressed asset.
	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		// Loops until read returns -1 at end of stream and appends only the n bytes actually read
		// into each chunk.
		for (int n; (n = is.read(chunk)) != -1; ) {
			out.write(chunk, 0, n);
		}
		return out.toByteArray();
	}

    public String getBackendHost() {
        // If NODE is absent, getProperty returns null and string concatenation yields "null."
        // followed by netaRoot.
        return config.getProperty("NODE")+"."+netaRoot;
    }

    public int getBackendPort() {
        // Fixed at 80, independent of config.
        return 80;
    }

    public String getParameter(final String param) {
        // Returns null when the property is absent.
        return config.getProperty(param);
    }

    public URL getResource(final String name) {
        // Class.getResource resolves the name relative to this class's package unless it starts
        // with "/".
        return this.getClass().getResource(name);
    }

    public int getBuildNumber() {
        return TestState.BUILD_VERSION;
    }

    public void enableRedraw() throws InterruptedException {
    	updateDisplay();
    }
    
    public void updateDisplay() throws InterruptedException {    	
        // Characters 14 to 19 of Date.toString() are the "mm:ss" of its time field, so 125000 ms
        // elapsed gives "02:05".
        final Date delta = new Date(new Date().getTime() - startTime);
        final String tstamp = delta.toString().substring(14, 19);
        // Init failure is checked first, then an outdated version; in both cases no progress line,
        // broadcast or interrupt check happens.
        if (!neta.initSucceeded) {
        	logErr("Initialization failed:");
        	logErr(neta.initFailureMsg);
           	logErr("Please see the FAQ page for help + contact information.");
        }
        else if ( !TestState.isLatestVersion ) {
           	logErr("Sorry, you are using an outdated app version.");
           	logErr("Please update to the latest version in the Android Market.");
        }
        else {
        	String msg;
            // Once the index reaches the test count, every test has run, so the engine's own idle
            // message is shown instead.
            if (neta.getCurTestIdx() < neta.getNumTests()) {
                final Test t = neta.getTest(neta.getCurTestIdx());
                msg = t.idleMsg+"...";
            }
            else {
            	msg = neta.idleMsg+"...";
            }
            
            if (!Debug.debugStdout) {
                // A carriage return and lastLineLen + 7 spaces, then another carriage return and
                // the new text, blank the old line in a terminal-style view before the new one is
                // shown.
                print("\r");
                for (int i = 0; i < lastLineLen + 7; i++) {
                	print(" ");
                }
                
                // Builds a line such as "02:05 03/12  " followed by the idle message.
                msg = tstamp + " " + twoDigitFmt.format(neta.getCurTestIdx()) + "/" + twoDigitFmt.format(neta.getNumTests()) + "  " + msg;
                print("\r" + msg);
                lastLineLen = msg.length();
            }
            
            if ( model != null )
            	model.broadcastModelChanged();

           	// Thread.interrupted() clears the flag as it checks, and the throw hands the interrupt
           	// to the caller as an InterruptedException.
           	if (Thread.interrupted())
                throw new InterruptedException();  
        }
    }
    
    public void complete(final String resultsURL) {
        // log adds NEWLINE after "\n", leaving blank lines before the completion message.
        log("\n");
        log(TESTS_COMPLETE);
        log(resultsURL);
        
        // Stored before the broadcast, so anything reacting to the broadcast already finds
        // resultsURL set.
        this.resultsURL = resultsURL;
        
        if (model != null)
        	model.broadcastModelChanged();
    }

    void logErr(final String msg) {
        // An empty message prints a bare newline without the "*** " prefix; a null msg throws
        // NullPointerException here.
        if (msg.equals("")) {
            printlnErr("");
        }
        else {
            printlnErr("*** "+msg);
        }
    }

    void log(final String msg) {
        println(msg);
    }

    public void print(final String toPrint) {
        buffer.append(toPrint);
    }

    public void println(final String toPrint) {
        print(toPrint+NEWLINE);    	
    }

    public void printErr(final String toPrint) {
        errorBuffer.append(toPrint);
    }
    
    public void printlnErr(final String toPrint) {
        printErr(toPrint+NEWLINE);
    }

    public String getStatus() {
    	// A null or empty Netalyzr.tests list means the tests are not set up yet, reported as
    	// INITIALIZING.
    	if ( neta != null && Netalyzr.tests != null ) {
    		final int size = Netalyzr.tests.size();
        
    		if ( size == 0 )
    			return INITIALIZING;
        	
    		final int index = neta.getCurTestIdx();
    		// An index equal to the size means all tests are done: neta.idleMsg is shown, or
    		// FINISHING when it is null.
    		if ( index == size ) {
    			return neta.idleMsg != null ? neta.idleMsg : FINISHING;
    		}
        	
    		return neta.getTest(index).idleMsg + "...";
    	}
    	
    	return INITIALIZING;
    }
    
    public long getTestTime() {
    	// Measured from Debug.debugStartTime, not from this shell's startTime.
    	return System.currentTimeMillis() - Debug.debugStartTime;
    }
    
    /**
     * Get the API shell-specific tests to be run.
     * 
     * @return Additional tests to be run.
     */
    public ArrayList<Test> getShellSpecificTests() {
    	// Empty list: this shell adds no tests of its own.
    	return new ArrayList<Test>(0);
    }
    
    /**
     * Display a message to the user that their client app is outdated and
     * needs updating.
     */
    public void notLatestVersion() {
		// Needs a context that can show dialogs; Android requires this to run on the UI thread.
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Html.fromHtml parses the message as HTML before it is shown.
		builder.setMessage(Html.fromHtml("This version of the client software is outdated.  Please update by going to " + NETALYZR_PLAY_URL));
	   	builder.setTitle(R.string.version_mismatch);
	   	// Not cancelable, so the back button does not close it; only the OK button does.
	   	builder.setCancelable(false);
	   	builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			};
	   	});

	   	final AlertDialog alert = builder.create();
	   	alert.show();
    }
    
	public JSONObject getJSONResults() {
		JSONObject result = null;
		// Fetches the JSON results for this session's agent id. Returns null on a failed request or
		// on a body that is not valid JSON.
		final String body = HTTPUtils.performHttpGet("http://" + getBackendHost() + "/json/id=" + TestState.agentID);
		if ( body != null ) {
			try {
				result = new JSONObject(body);
			}
			catch (JSONException e) {}
		}
		return result;
	}
}

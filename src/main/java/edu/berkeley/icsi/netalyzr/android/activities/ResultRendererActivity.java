package edu.berkeley.icsi.netalyzr.android.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import edu.berkeley.icsi.netalyzr.android.R;
import edu.berkeley.icsi.netalyzr.android.contentprovider.NetalyzrDBHelper;
import edu.berkeley.icsi.netalyzr.android.contentprovider.NetalyzrProvider;
import edu.berkeley.icsi.netalyzr.android.contentprovider.WebArchiveReader;
import edu.berkeley.icsi.netalyzr.android.view.ResultRendererView;
import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Shows a result page for one session, preferring a locally saved copy of the summary over the
 * network and saving the summary after it first loads.
 */
public class ResultRendererActivity extends Activity {

	/**
	 * Debugging flag
	 */
	private static final boolean debug = true;
	
	/**
	 * TAG application
	 */
	public static final String TAG = "NETA_RENDERER";
	
	/* User Agent */
	private static final String USER_AGENT = "NetalyzrAndroid";
	
	/* Notification */
	private int NOTIFICATION_END = R.string.service_nameEnd;
	
	/* Notification manager */
	private NotificationManager mNM;
	
	/**
	 * Result view
	 */
	ResultRendererView view;
	
	/**
	 * Webview to render file
	 */
	private WebView webview;
		
	/**
	 * The URL to retrieve and display
	 */
	private String urlToLoad = null;
	
	/**
	 * Session ID file
	 */
	private String sessIdFile;
		
	/** Type of urls -----------------------------------------------------------*/
	/** Permalink*/
	private static final int PERMALINK = 0;
	/** Client Transcript*/
	private static final int CLIENT_TRANSCRIPT = 1;
	/** Server Transcript */
	private static final int SERVER_TRANSCRIPT = 2;
	/** Summary */
	private static final int SUMMARY = 3;
	/** Other */
	private static final int OTHER = 4;
	
	/**
	 * Local file extension
	 */
	private static final String FILEEXTENSION_KITKAT	= ".mhtml";
	
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		/* get intent */
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			sessIdFile = extras.getString("result_id");
		}
		
		/* Append filename */
		if(sessIdFile != null){
			// The saved summary is named type code + result id + ".xml", for example "S" + "abc"
			// gives "Sabc.xml".
			sessIdFile = sessIdFile + ".xml";
		}
		
		view = new ResultRendererView(this);
		webview = (WebView) view.layout.findViewById(R.id.result_webview);	
		
		// Below API 11 no client is set here, so the page-finished save never runs and nothing is
		// archived on those devices.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webview.setWebViewClient(new AndroidWebClient());
		}
		
		final WebSettings settings = webview.getSettings();
		
		/* Set text size */
        settings.setTextSize(WebSettings.TextSize.SMALLEST);
        
        /* Allow Javascript */
        settings.setJavaScriptEnabled(true);            
        
        /* Identify ourselves to the server */
        settings.setUserAgentString(USER_AGENT);
        
        /* Cache mode -> do not use the cache, always load from the network */
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);        
        
        /* Get notification manager */
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);	
		
	    /* Get URL */
	    urlToLoad = getIntent().getData().toString();
	    
	    /* Get type of url */
	    String type = getTypeUrl(urlToLoad);
	    	    
	    /* Set filename to search */
	    String filename = type + sessIdFile;
	    	    
	    // From API 19 the saved archive is MHTML, so the extension is swapped, for example
	    // "Sabc.xml" becomes "Sabc.mhtml". The saving code applies the same rule, so both must
	    // stay in step or the saved file will never be found.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    	 int i = filename.lastIndexOf('.');
	    	 filename = (i > 0 ? filename.substring(0, i) : filename) + FILEEXTENSION_KITKAT;	    	
	    }
	    
		/* Check local filename */ 
		if(debug) Log.i(TAG, "Checking file with saved session: " + filename);	    
		// fileExists looks in the external "Netalyzr" folder, where archives are written and
		// deleted.
		if(fileExists(filename)) {
			try {
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					/* Open local web archive and load to webview */
					FileInputStream is = new FileInputStream(savedFile(filename));				
					/* Check if it has been read properly*/
					WebArchiveReader archiveReader = new WebArchiveReader() {
						@Override
						public void onFinished(WebView webView) {
							// The reader's onFinished installs the client that saves the page,
							// replacing the one set above.
							ResultRendererActivity.this.setWebViewClient();
						}					
					}; 			
					// If the archive cannot be parsed, the original URL is loaded from the network
					// instead.
					if(archiveReader.readWebArchive(is)) {
					    archiveReader.loadToWebView(webview);								
					    /* Verify page is ok */
					    boolean unavailablePage = (type == "S") & (webview.getTitle()!=null);
					    unavailablePage = unavailablePage && webview.getTitle().contains("Webpage not available");
					    if(unavailablePage) {
					    	deleteErroneousFile(filename);
					    }
					} else {
						/* If the file cannot be loaded, load the url with webview */
						webview.loadUrl(getIntent().getData().toString()); 		
					}				
				} else {					
					/* Open local web archive and load to webview */
					webview.loadUrl("file://" + savedFile(filename).getAbsolutePath());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}					
	    	
	    } else {
	    	webview.loadUrl(getIntent().getData().toString());    		
	    }
		
	}
	
	/**
	 * Get type of url
	 * @param url
	 * @return code of the url type: "STR", "CTR", "S" or "O"
	 */
	private String getTypeUrl(String url) {
		// Checks run in order. A URL containing "transcript" but neither side parameter stays "O",
		// even if it also contains "summary".
		String type = "O";
		if(url.contains("transcript")) {
			if(url.contains("side=server")) {
				type = "STR";
			}else if(url.contains("side=client")) {
				type = "CTR";
			}					
		}else if (url.contains("summary")) {				
			type = "S";
		}
		
		return type;
	}
	
	/**
	 * Set WebViewClient
	 */
	private void setWebViewClient() {
		/* Handles all the response and rendering notifications from the WebView*/
		WebViewClient webviewClient = new WebViewClient() {
			@Override
			public void onLoadResource (WebView view, String url) {}
			
			@Override 
			public boolean shouldOverrideUrlLoading (WebView view, String url) {
				/* If we follow a link, we let the webview class handles it */
				webview.loadUrl(url);
				// Returning true means this app handles the navigation. Every link stays inside
				// this WebView.
				return true; // consume the event
			}

			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override 
			public void onPageFinished (WebView view, String url) {				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {	
					String type = getTypeUrl(url);
					/*Store summary file*/
					 if(type == "S") {
						 String filename = type + sessIdFile;				 
						 /* extended format file as .mhtml (KITKAT) */
						 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							 int i = filename.lastIndexOf('.');
							 filename = (i > 0 ? filename.substring(0, i) : filename) + FILEEXTENSION_KITKAT;				    	
						 }					
						 if(debug) Log.i(TAG, "Checking file with saved session: " + filename);					 
						 // Save summary file
						 if(sessIdFile != null){
							 // A summary already on disk is only rewritten when the page has a
							 // title, and the old file is deleted first.
							 if(!fileExists(filename)) {
								 String path = Environment.getExternalStorageDirectory().toString();
								 File folder = new File(path+"/Netalyzr");							
								 path = folder.getAbsolutePath() + File.separator + filename;					
								 if(debug) Log.i(TAG, "Saving on: "+ path);					
								 // The canonical path check keeps a file name built from the
								 // intent extra from escaping the Netalyzr folder, for example
								 // through "../".
								 if(isInFolder(folder, path)) {
									 webview.saveWebArchive(path);
								 }
							 } else {
								 // Inside this branch type is already "S", so the nested test
								 // below always holds.
								 if( view.getTitle()!=null) {
									 /* Verify page is ok */
									if(type == "S") {
										/* Delete if erroneous */
										deleteErroneousFile(filename);
									}
									 String path = Environment.getExternalStorageDirectory().toString();
									 File folder = new File(path+"/Netalyzr");
									 path = folder.getAbsolutePath() + File.separator + filename;
									 if(debug) Log.i(TAG, "Saving on: "+ path);
									 if(isInFolder(folder, path)) {
										 webview.saveWebArchive(path);
									 }
								 }
							 }
						 }					
					 }
				}
			}
		};	

		/* Set webview client */
		webview.setWebViewClient(webviewClient);
	}
	
	@Override
	public void onBackPressed() 
	{		
	  /* Handle back navigation if possible */
	  if (webview.canGoBack())
	  {
	    webview.goBack();	    
	  } else {
		returnToMain();
	  }
	}

	/**
	 * Leave the page for the main screen
	 */
	private void returnToMain()
	{
		/* Server not busy anymore */
		TestState.testsRunning = false;
		/* Return to Back Activity */
		Intent intent = new Intent(ResultRendererActivity.this, MainActivity.class);
        /* Bring back the main activity if it is on the backstack */
        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		ResultRendererActivity.this.startActivity(intent);
		finish();
	}
	
	@Override 
    protected void onPause() {
    	super.onPause();
    }
    
	@Override
	public void onDestroy(){
		super.onDestroy();
	    // mNM is set in onCreate, so this assumes onCreate completed.
	    cancelNotification(this, NOTIFICATION_END);
	    /* Stop Tests */
		TestState.testsRunning = false;
	}

    public void cancelNotification(Context ctx, int notifyId) {
        mNM.cancel(notifyId);
    }

    /**
	 * Delete session button handler: deletes the stored result this page shows and returns to the
	 * main screen
	 * @param v: button view
	 */
	public void deleteSession(View v) 
	{
		getContentResolver().delete(NetalyzrProvider.RESULTS_URI, NetalyzrDBHelper.RESULT_ID + " = ?",
				new String[]{getIntent().getStringExtra("result_id")});
		returnToMain();
	}	
	
	/**
	 * Share session
	 * @param v: button view
	 */
	public void shareSession(View v) 
	{
		try {
			// A non-short-circuit & still calls isValidUrl when the URL is null, which is fine
			// only because it returns false for null.
			if(urlToLoad != null & isValidUrl(urlToLoad)) {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_SUBJECT, "My Netalyzr results");
				i.putExtra(Intent.EXTRA_TEXT, "My network performance according to Netalyzr: " + urlToLoad);
				startActivity(Intent.createChooser(i, "Share URL"));
			} else {
				// display message "Invalid URL!"
				CharSequence text = "Invalid URL!";
				int duration = Toast.LENGTH_LONG;
	
				Toast toast = Toast.makeText(this, text, duration);
				toast.show();
			}
		} catch (Exception e) {
			// display message "Error opening sharing activity"
			CharSequence text = "Error opening sharing activity";
			int duration = Toast.LENGTH_LONG;

			Toast toast = Toast.makeText(this, text, duration);
			toast.show();
		}		
	}
	
	/**
	 * Send email with URL to Netalyzr team
	 * @param v: button view
	 */
	public void contactUs(View v) 
	{
		try {
			if(urlToLoad != null & isValidUrl(urlToLoad)) {
				
				// The text after the first "id=" becomes the session id in the subject. If there
				// is none, the whole URL is used.
				String[] urlBreak = urlToLoad.split("id=");
				String sessionId = urlToLoad;
				// Just the numbers
				if(urlBreak.length > 1) {
					sessionId = urlBreak[1];
				}
				
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_SUBJECT, "[android-help] Session: " + sessionId);
				i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app-help.example"});
				i.putExtra(Intent.EXTRA_TEXT, "I'd like to obtain some more info about my session:\n\n <Add your comments here> \n\n" + urlToLoad);
				
				/* Set Gmail package (app) to open intent directly (without app chooser) */
				final List<ResolveInfo> matches = getPackageManager().queryIntentActivities(i, 0);
				ResolveInfo best = null;
				for(final ResolveInfo info : matches) {
				    // The last matching Gmail activity wins. If none matches, the system shows its
				    // normal app chooser.
				    if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) {
				    	best = info;
				    }
				}
				if (best != null) {
				    i.setClassName(best.activityInfo.packageName, best.activityInfo.name);
				}								
				
				// If no app handles the intent, startActivity throws and the catch block shows the
				// "no email client" message.
				startActivity(i);
			} else {
				// display error message
				CharSequence text = "Invalid URL. Cannot open email client.";
				int duration = Toast.LENGTH_SHORT;
	
				Toast toast = Toast.makeText(this, text, duration);
				toast.show();
			}
		} catch (Exception e) {
			// display error message
			CharSequence text = "Could not find email client.";
			int duration = Toast.LENGTH_SHORT;

			Toast toast = Toast.makeText(this, text, duration);
			toast.show();
		}		
	}
	
	/**
	 * Return if a url is valid or not
	 * @param url
	 * @return boolean
	 */
	public static boolean isValidUrl(String url)
	{
	    if (url == null) return false;
	    boolean result = false;
	    try {
	    	// Only the syntax is checked, with no network access. Unknown protocols count as
	    	// invalid.
	    	new URL(url);
		} catch (MalformedURLException exc) {
		    return result;
		}
		result = true;
		return result;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		/* Store state of webview */
		webview.saveState(outState);
    }
		
	/**
	 * Return if a certain file exists in the saved sessions folder or not
	 * @param filename
	 * @return boolean
	 */
	private boolean fileExists(String filename)
	{
	    boolean result = false;
		if(filename != null) {
			try {
				FileInputStream fileIn = new FileInputStream(savedFile(filename));
				fileIn.close();
				result = true;
			} catch (Exception e1) {
			}				
	    }
		return result;
	}
	
	/**
	 * Return the file of that name in the external "Netalyzr" folder, where pages are saved, or
	 * null if the name leads out of that folder
	 * @param filename
	 * @return File
	 */
	private static File savedFile(String filename)
	{
		File folder = new File(Environment.getExternalStorageDirectory().toString()+"/Netalyzr");
		File file = new File(folder, filename);
		return isInFolder(folder, file.getPath()) ? file : null;
	}

	/**
	 * Delete file from local storage
	 * @param filename
	 * @return boolean
	 */
	private boolean deleteErroneousFile(String filename)
	{
	    boolean result = false;
		if(filename != null) {
			try {
				File file = savedFile(filename);
				if(file != null) {
					result = file.delete();
				}
			} catch (Exception e1) {
			}				
	    }
		return result;
	}
	
	/**
	 * Return if a path lies inside the given folder
	 * @param folder
	 * @param path
	 * @return boolean
	 */
	private static boolean isInFolder(File folder, String path)
	{
		try {
			// The trailing separator stops a sibling folder such as "Netalyzr2" from passing as
			// inside "Netalyzr".
			String base = folder.getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Print local files
	 */
	private void printLocalDirFiles()
	{
		String path = Environment.getExternalStorageDirectory().toString();
		File folder = new File(path+"/Netalyzr");
		
		// listFiles returns null when the folder is missing, and the loop below would then throw.
		File[] listOfFiles = folder.listFiles();
		
		Log.i(TAG, "\nStored files in " +folder);
		for (int i = 0; i < listOfFiles.length; i++) {
			Log.i(TAG, "**" + i + "=" + listOfFiles[i]);
	    }
	}
	
	/**
	 * Client installed in onCreate on API 11 and above. It saves the summary only when no copy
	 * exists and never replaces an existing one.
	 */
	private class AndroidWebClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) { }

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onPageFinished(WebView view, String url) {
			String type = getTypeUrl(url);
		
			if (type == "S") {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {	
					try {
						String filename = type + sessIdFile;		    	 
						
						/* extended format file as .mhtml (KITKAT) */
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							int i = filename.lastIndexOf('.');
							filename = (i > 0 ? filename.substring(0, i) : filename) + FILEEXTENSION_KITKAT;				    	
						}
						if(debug) Log.i(TAG, "Checking file with saved session: " + filename);
						
						/* Save summary file */
						if(sessIdFile != null){
							if(!fileExists(filename)) {
								String path = Environment.getExternalStorageDirectory().toString();
								File folder = new File(path+"/Netalyzr");							
								path = folder.getAbsolutePath() + File.separator + filename;
								if(debug) Log.i(TAG, "Saving on: "+ path);
								if(isInFolder(folder, path)) {
									view.saveWebArchive(path);
								}
							}
						}
					} catch (Exception | NoSuchMethodError e) {
					}
				}
			}
		}
		
		@Override
		public void onLoadResource (WebView view, String url) {}
		
		@Override 
		public boolean shouldOverrideUrlLoading (WebView view, String url) {
			/* If we follow a link, we let the webview class handles it */
			webview.loadUrl(url);
			return true; // consume the event
		}
	}	
}

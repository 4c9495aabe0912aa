/*
 * Loads one localized message bundle and serves strings from it. init_l10n tries the properties
 * file for the device's default language, then the English file, keeps the first one the shell
 * finds as a jar resource, and reports whether a bundle was loaded. Both getLocalString methods
 * return an empty string when no bundle is loaded or the tag is absent, so they give real text
 * only after init_l10n succeeds.
 */
package edu.berkeley.icsi.netalyzr.localization;

import android.util.Log;

import edu.berkeley.icsi.netalyzr.NetalyzrShell;
import edu.berkeley.icsi.netalyzr.tests.Debug;

import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;

/**
 * Support of internationalized text display.
 */
public class Localization {

    /**
     * Shared by all callers and null until init_l10n loads a file.
     */
    private static PropertyResourceBundle l10nMsgs = null;
    
    private static final String TAG = "NETALYZR";

    public static boolean init_l10n(NetalyzrShell shell) {

	String langOS = Locale.getDefault().getLanguage();
	// The LANG parameter appears only in the debug message. The file choice depends on the device
	// locale alone.
	String language = shell.getParameter("LANG");

	if (language == null) {
	    language = "en-US";
	}

	ArrayList<String> propSearch = new ArrayList<String>();
	String propPrefix = "Netalyzr";

	Debug.debug("Given locale " + language + ", resulting language: " + langOS);
	    
	// Try to find the bundle given the locale
	propSearch.add(propPrefix + "_" + langOS + ".properties");
	// Finally, check just for the default English
	propSearch.add(propPrefix+"_" + "en" + ".properties");

	for (int i = 0; i < propSearch.size(); i++) {
	    String propFile = propSearch.get(i);
	    URL url = shell.getResource("/edu/berkeley/icsi/netalyzr/localization/" + propFile);

	    if (url != null) {
		String protocol = url.getProtocol().toLowerCase();

		// Resources under any other URL protocol are skipped, so outside a jar no bundle loads and
		// init_l10n returns false.
		if (protocol.equals("jar")) {
		    try (InputStream is = url.openStream()) {
			l10nMsgs = new PropertyResourceBundle(is);
			Debug.debug("Language " + language + " localized as per " + propFile);
			// The first file that loads ends the search. If opening or parsing throws, the loop
			// moves on to the English file.
			break;
		    } catch(Exception e) {
			Debug.debug("Caught exception during localization process " + e);
		    } 	  
		}
	    }
	}
	return l10nMsgs != null;
    }

    public static String getLocalString(String l10nTag) {

	if (l10nMsgs == null) {
	    return new String("");
	}

	String msg;
	try {
	    msg = l10nMsgs.getString(l10nTag);
	} catch(MissingResourceException e) {
		Log.e(TAG, "l10n failure, tag '" + l10nTag + "': ", e );
	    msg = new String("");
	}
	return msg;
    }

    public static String getLocalString(String l10nTag, Object[] substitutions) {

	if (l10nMsgs == null) {
	    return new String("");
	}

	String msg;
	
	try {
	    // MessageFormat fills the {0}, {1} and later placeholders of the stored pattern from
	    // substitutions, in order.
	    msg = MessageFormat.format(l10nMsgs.getString(l10nTag), substitutions);
	} catch(MissingResourceException e) {
	    String errorMsg = "*** localization failure, text tag '" + 
		l10nTag + "': " + e.getMessage();
		Log.e(TAG, errorMsg);
	    msg = new String("");
	}

	return msg;
    }
}

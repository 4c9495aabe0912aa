package edu.berkeley.icsi.netalyzr.android.contentprovider;

import android.net.Uri;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Datatype class that holds all the essential information about a netalyzr test instance.
 *
 */
public class TestResult {

	/** A character used to separate tokens when converting to and from a string representation */
	private static final char DELIMITER = '/';
	
	/** The time stamp of the test instance */
	private long timestamp;
	
	/** The URL for viewing the test instance via a web browser */
	private String resultURL;
	
	/** The raw response string from the server */
	private String jsonString;
	
	/** Cached JSONObject version of the raw response string */
	private JSONObject jsonObj;
	
	/** Any potential exceptions thrown during the test session */
	private String errorLog;
	
	/** A debug stream of messages from the test session */
	private String debugLog;
	
	public TestResult(long timestamp, String resultURL, String jsonString,
														String errorLog, String debugLog){
		this.timestamp = timestamp;
		this.resultURL = resultURL;
		this.jsonString = jsonString;
		this.errorLog = errorLog;
		this.debugLog = debugLog;
	}
	
	public long getTimestamp(){
		return timestamp;
	}
	
	public String getResultUrl(){
		return resultURL;
	}
	
	public String getJSONString(){
		return jsonString;
	}
	
	/**
	 * The parse is attempted on every call while it keeps failing, since a failure leaves the
	 * cache null.
	 */
	public JSONObject getJSONObject(){
		JSONObject toReturn = null;
		if(jsonObj != null){
			toReturn = jsonObj;
		} else{
			try{
				jsonObj = new JSONObject(jsonString);
			} catch(JSONException e){
				// Unparseable response: leave the cached object null
			}
			toReturn = jsonObj;
		}
		return toReturn;
	}
	
	public String getAgentID(){
		// If there is no '=', lastIndexOf gives -1 and the whole URL is returned; a null URL
		// throws.
		return resultURL.substring(resultURL.lastIndexOf("=") + 1);
	}
	
	public String getErrorLog(){
		return errorLog;
	}
	
	public String getDebugLog(){
		return debugLog;
	}
	
	@Override
	public String toString(){
		// The text fields are URI-encoded, which turns any '/' in them into "%2F", so only the
		// delimiters are left to split on in fromString. A null field comes back empty.
		return StringUtils.join(new Object[]{timestamp, Uri.encode(resultURL), Uri.encode(jsonString),
				Uri.encode(errorLog), Uri.encode(debugLog)}, DELIMITER);
	}
	
	public static TestResult fromString(String input){
		// Empty fields, such as an empty error log, stay tokens of their own.
		String[] tokens = StringUtils.splitPreserveAllTokens(input, DELIMITER);
		if(tokens.length != 5){
			throw new IllegalArgumentException("Input string does not contain enough tokens: " + input);
		}
		
		// A non-numeric first token throws NumberFormatException.
		long timestamp = Long.parseLong(tokens[0]);
		String resultURL = Uri.decode(tokens[1]);
		String jsonString = Uri.decode(tokens[2]);
		String errorLog = Uri.decode(tokens[3]);
		String debugLog = Uri.decode(tokens[4]);
		
		return new TestResult(timestamp, resultURL, jsonString, errorLog, debugLog);
		
	}
	
}

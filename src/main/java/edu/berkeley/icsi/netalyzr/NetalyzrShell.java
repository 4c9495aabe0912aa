package edu.berkeley.icsi.netalyzr;

import edu.berkeley.icsi.netalyzr.tests.Test;

import java.net.URL;
import java.util.ArrayList;

/**
 * Interface that the Netalyzr shell environments need to respect.
 * 
 */
public interface NetalyzrShell {

	/**
	 * Mode identifiers each shell reports. NetalyzrAndroid always uses MODE_ANDROID.
	 */
	public static final String MODE_CLI = "cli";
	public static final String MODE_ANDROID = "android";

	/**
	 * Get the host name of the backend server.
	 * 
	 * @return Host name of the backend server.
	 */
	public String getBackendHost();

	/**
	 * Get the port of the backend server.
	 * 
	 * @return Port of the backend server.
	 */
	public int getBackendPort();

	/**
	 * Get a parameter from the config.
	 * 
	 * @param param
	 *            Name of the parameter to retrieve.
	 * @return Value of the parameter from the configuration.
	 */
	public String getParameter(String param);

	/**
	 * Get a URL to a packaged resource.
	 * 
	 * @param name
	 *            Name of the resource.
	 * @return URL to the resource.
	 */
	public URL getResource(String name);

	/**
	 * Get the build number for this shell environment.
	 * 
	 * @return Build number.
	 */
	public int getBuildNumber();

	/**
	 * Signal that the front-end of the shell should re-draw.
	 * 
	 * @throws InterruptedException
	 *             This thread was interrupted for some reason.
	 */
	public void enableRedraw() throws InterruptedException;

	/**
	 * Notify the shell that the state has changed and that the display should
	 * be updated.
	 * 
	 * @throws InterruptedException
	 *             This thread was interrupted for some reason.
	 */
	public void updateDisplay() throws InterruptedException;

	/**
	 * Complete the Netalyzr test run and present the user with the URL where
	 * they can find the results.
	 * 
	 * @param resultsURL
	 *            URL to the Netalyzr online results.
	 */
	public void complete(String resultsURL);

	/**
	 * Get the API shell-specific tests to be run.
	 * 
	 * @return Additional tests to be run.
	 */
	public ArrayList<Test> getShellSpecificTests();

	/**
	 * Run any init code specific to a shell before test execution proper
	 * starts.
	 */
	public void init();

	/**
	 * Indicate that this client software is not the lastest, nor compatible
	 * with the server version.
	 */
	public void notLatestVersion();

	/**
	 * Run any start code specific to a shell before test execution proper
	 * starts.
	 */
	public void start();
}

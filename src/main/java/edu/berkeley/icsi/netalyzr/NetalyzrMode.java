package edu.berkeley.icsi.netalyzr;

/**
 * Used to model the different Netalyzr modes. The idea is to create
 * sub-classes for the different variations in tests that are run.
 */
public interface NetalyzrMode {

	/**
	 * Get the results URL for the Netalyzr test session that has run using this
	 * mode of operation.
	 * 
	 * @return The results URL.
	 */
	public String getResultsURL();

	/**
	 * To be called in order for a mode to customize the test-set prior to
	 * execution of that test set. For example the ability to insert new tests
	 * or delete existing ones.
	 */
	public void customizeTests();

	/**
	 * Get the name of the mode.
	 * 
	 * @return Name of the mode.
	 */
	public String getName();
}

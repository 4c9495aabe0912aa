/*
 * Empty placeholder class with no fields or methods.
 */
package edu.berkeley.icsi.netalyzr.android.activities;

public class HelpActivity {

}

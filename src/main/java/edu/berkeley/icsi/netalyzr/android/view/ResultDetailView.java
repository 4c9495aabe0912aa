/*
 * Declares an empty class with no fields or methods.
 */
package edu.berkeley.icsi.netalyzr.android.view;

public class ResultDetailView {
}

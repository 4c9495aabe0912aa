package edu.berkeley.icsi.netalyzr.android.model;

/**
 * Holds no state; ResultDetailActivity only creates it.
 */
public class ResultDetailModel {
}

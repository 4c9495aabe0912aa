/*
 * Robolectric tests of CellularUtils. setUp makes the application TestState.context and keeps the
 * TelephonyManager shadow, so each test can set the network operator. The Carriers provider,
 * registered under "telephony", supplies the APN row that getAPNSettingsKitKat reads. The tests
 * check the operator's MCC/MNC split, the APN report and an empty neighbour list.
 */
package edu.berkeley.icsi.netalyzr.tests.cellular;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import edu.berkeley.icsi.netalyzr.tests.TestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class CellularUtilsTest {
	/**
	 * Shadow of the application's TelephonyManager, fetched again before each test.
	 */
	private ShadowTelephonyManager tm;

	/** The carriers table: one APN row with its APN, type and MMS columns. */
	public static class Carriers extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Answers any query the same way, with a cursor whose columns are whatever projection the
		 * caller asked for.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			// The five values fill the projection's columns in order, so the caller's projection
			// must have exactly five columns, or MatrixCursor.addRow throws
			// IllegalArgumentException.
			c.addRow(new Object[] { "internet", "default,mms", "", "80", "http://mms" });
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		// Must be set before CellularUtils runs, because it reaches the telephony service through
		// TestState.context.
		TestState.context = app;
		tm = shadowOf(app.getSystemService(TelephonyManager.class));
	}

	@Test
	public void operatorKeepsMncDigitsAndMayBeUnknown() {
		// "310004" splits into MCC 310 and MNC 004, and the MNC's leading zeros are kept.
		tm.setNetworkOperator("310004");
		assertEquals("[310,004]", CellularUtils.getNetworkOperator());
		tm.setNetworkOperator("");
		// An empty operator string gives "-1".
		assertEquals("-1", CellularUtils.getNetworkOperator());
	}

	@Test
	public void kitKatApnReportsEveryColumnWithoutKnownOperator() {
		// Registers Carriers under the "telephony" authority, so getAPNSettingsKitKat's query
		// reaches it.
		Robolectric.buildContentProvider(Carriers.class).create("telephony");
		tm.setNetworkOperator("");
		// With no operator known, mcc and mnc report -1; the other lines echo the row's values.
		assertEquals("an_apn_mcc=-1\nan_apn_mnc=-1\nan_apn_apn=internet\nan_apn_type=default,mms\n"
				+ "an_apn_mmsport=80\nan_apn_mmsc=http://mms\n", CellularUtils.getAPNSettingsKitKat());
	}

	@Test
	public void noNeighbourListGivesNoStations() {
		// The shadow has no neighbouring cells set, so the result is empty.
		assertEquals("", CellularUtils.getNeighbouringBaseStations());
	}
}

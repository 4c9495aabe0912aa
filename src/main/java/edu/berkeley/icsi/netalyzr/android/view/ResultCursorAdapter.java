/*
 * Turns a cursor of stored test results into list rows, each showing the result's time and a
 * one-line summary and opening the full result when tapped. newView inflates a row and fills it at
 * once, and bindView reads a TestResult from the cursor's current position to fill it. The summary
 * falls back from the host name in the result JSON to its IP address and then to the result URL.
 */
package edu.berkeley.icsi.netalyzr.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import edu.berkeley.icsi.netalyzr.android.R;
import edu.berkeley.icsi.netalyzr.android.activities.ResultRendererActivity;
import edu.berkeley.icsi.netalyzr.android.contentprovider.NetalyzrProviderUtils;
import edu.berkeley.icsi.netalyzr.android.contentprovider.TestResult;
import edu.berkeley.icsi.netalyzr.android.model.ResultListModel;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultCursorAdapter extends CursorAdapter {
  private final LayoutInflater layoutInflater;
  /**
   * Pattern gives an abbreviated month, day, year and 12-hour time with an AM/PM marker, applied
   * to the result's millisecond timestamp.
   */
  private final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("MMM d, yyyy h:mm aa");
  final Activity activity;

  public ResultCursorAdapter(Activity activity, ResultListModel resultListModel) {
    super(activity, resultListModel.getCursor());
    this.activity = activity;
    layoutInflater = this.activity.getLayoutInflater();
    notifyDataSetChanged();
  }

  @Override
  public void bindView(View view, final Context context, Cursor cursor) {
    final TestResult result = NetalyzrProviderUtils.resultFromCursor(cursor);
    // A row whose cursor position yields no result keeps its previous text and click listener.
    if (result == null || view == null) {
      return;
    }

    TextView resultTimestampTextView = (TextView) view.findViewById(R.id.result_timestamp);
    resultTimestampTextView.setText(TIMESTAMP_FORMAT.format(new Date(result.getTimestamp())));

    TextView summaryTextView = (TextView) view.findViewById(R.id.result_summary);
    // Clearing the text first lets the length checks below tell whether each lookup succeeded.
    // Without it, a recycled row would keep its old summary and skip the fallbacks.
    summaryTextView.setText("");

    JSONObject resultJSON = result.getJSONObject();
    try {
      summaryTextView.setText(resultJSON.getJSONObject("params").getString("fqdn"));
    } catch (JSONException e) {
      // Ignore, try to get IP
    }
    // The text is still empty here when "params" or "fqdn" is missing, because getString then
    // throws, or when fqdn is an empty string.
    if (summaryTextView.length() == 0) {
      try {
        summaryTextView.setText(resultJSON.getJSONObject("params").getString("ip"));
      } catch (JSONException e) {
        // Ignore, if fqdn and IP could not be extracted we use the URL of the
        // result record.
      }
    }
    if (summaryTextView.length() == 0) {
      summaryTextView.setText(result.getResultUrl());
    }

    // The listener captures this row's result and is replaced on every bind, so a recycled row
    // opens its current result.
    view.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        Intent resultDetailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getResultUrl()),
                activity, ResultRendererActivity.class);
        // The agent ID travels to ResultRendererActivity under the extra key "result_id", beside
        // the result URL carried as the intent data.
        resultDetailIntent.putExtra("result_id", result.getAgentID());
        activity.startActivity(resultDetailIntent);
      }
    });

  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
    View view = layoutInflater.inflate(R.layout.result_summary_layout, null);
    bindView(view, context, cursor);
    return view;
  }

  /**
   * Exposed so ResultListView can inflate its list layout with the same inflater.
   */
  public LayoutInflater getLayoutInflater() {
    return layoutInflater;
  }
}

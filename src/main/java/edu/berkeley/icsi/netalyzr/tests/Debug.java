/*
 * Collects timestamped debug lines from the app's threads into one shared buffer and can echo them
 * to standard output. debug prefixes each line of a message with the seconds since debugStartTime
 * and a padded thread-group label, then appends it while holding the lock on debugOutput.
 * debugStackTrace sends a stack trace through the same path, and cleanDebugBuffer empties the
 * buffer.
 */
package edu.berkeley.icsi.netalyzr.tests;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.Date;

public class Debug {
  private static final String TAG = "NETALYZR_D";
  /**
   * Set this before logging starts; while it is zero, the offsets count from the epoch.
   */
  public static volatile long debugStartTime;
  public static volatile boolean debugStdout = true;
  public static final StringBuffer debugOutput = new StringBuffer();
  private static final Boolean debug = false;

  static DecimalFormat tsFormatter = new DecimalFormat("000.000");

  public static void cleanDebugBuffer() {
    try {
      Log.i(TAG, "Cleaning debug buffer. Current size: " + debugOutput.length());
      debugOutput.delete(0, debugOutput.length());
      Log.i(TAG, "Size after cleaning: " + debugOutput.length());
    } catch (Exception e) {
      Log.i(TAG, "Exception cleaning debbug buffer." + e.getMessage());
    }
  }
  
  public static void debug(String msg) {
    if (debug)
      Log.d(TAG, "D::" + msg);

    long now = new Date().getTime();
    long ts = now - debugStartTime;

    // DecimalFormat is not thread-safe, and test threads log at the same time.
    String timestring;
    synchronized (tsFormatter) {
      // For example, 1234 ms after debugStartTime formats as 001.234.
      timestring = tsFormatter.format((float) ts / 1000.0);
    }

    String tgName = Thread.currentThread().getThreadGroup().getName();
    // Only threads in a group whose name starts with test- keep their own label. Padding then
    // widens the label to seven characters, so main becomes three spaces plus main.
    if (!tgName.startsWith("test-")) tgName = "main";

    while (tgName.length() < 7) tgName = " " + tgName;

    try {
      String newmsg = "";
      String[] splits = msg.split("\n");
      for (int i = 0; i < splits.length; i++) {
        newmsg += timestring + " " + tgName + "| " + splits[i];
        if (i < splits.length - 1)
          newmsg += "\n";
      }

      synchronized (debugOutput) {
        if (debugStdout) {
          System.out.println(newmsg);
          System.out.flush();
        }
        
        debugOutput.append(newmsg + "\n");
      }
    } catch (Exception e) {
      Log.i(TAG, "ERROR DEBUG");
    }

  }
  
  public static void debugStackTrace(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    debug(sw.toString());
  }
  
}

/*
 * Resolves a short list of names through the system resolver in parallel and reports which ones
 * resolved. runImpl starts one thread per name, 100 ms apart, each filling its slot of results
 * through fetchName, then polls the slots every 200 ms while updating the progress message until
 * all are filled or 20 s have passed since launching began. The found and unfound names are then
 * sorted, posted to the server, and the outcome depends on how many resolved. Without unrestricted
 * lookups only the global address line is posted and the test reports TEST_PROHIBITED.
 */
package edu.berkeley.icsi.netalyzr.tests.dns;

import android.util.Log;

import edu.berkeley.icsi.netalyzr.localization.Localization;
import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.Test;
import edu.berkeley.icsi.netalyzr.tests.TestState;
import edu.berkeley.icsi.netalyzr.tests.http.HTTPUtils;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Resolve some important domain.  Success if all domains resolve.  Failure if none resolve.
 * Assumes Unrestricted lookup
 */
public class CheckImportantNamesTest extends Test {

  public CheckImportantNamesTest(String testName) {
    super(testName);
  }

  public void init() {
    idleMsg = Localization.getLocalString(testName);
    
    timeout = 20000L;
  }

  String[] names = edu.berkeley.icsi.netalyzr.tests.dns.Names.names_shortlist;  
  /**
   * Per-name state shared with the lookup threads: null means the thread has not finished, ""
   * means both attempts failed, and anything else is the resolved address.
   */
  String[] results;

  /**
   * Tries the lookup twice and returns "" instead of throwing, so a finished failure is
   * distinguishable from a slot still null.
   */
  String fetchName(String name) {
    String addr;
    try {
      addr = InetAddress.getByName(name).getHostAddress();
      if (addr != "") {
        return addr;
      }
    } catch (Exception e) {
    }
    Debug.debug("Failed to fetch name.  Retrying once for " +  name);
    try {
      addr = InetAddress.getByName(name).getHostAddress();
      if (addr != "") {
        return addr;
      }
    } catch (Exception e) {
    }
    Debug.debug("Failed to fetch name.  Giving up " +  name);
    return "";
  }

  public int runImpl() throws IOException {
    if (TestState.canDoUnrestrictedLookup)  {
      results = new String[names.length];
      int successes = 0;

      idleMsg = Localization.getLocalString("checkImportantNamesStart");
        
      try { TestState.shell.enableRedraw(); } catch (InterruptedException e1) { e1.printStackTrace(); }  // redraw immediately
     
      // Taken before the threads are launched, so the 100 ms spacing between launches also counts
      // against the 20 s limit.
      long startTime = new java.util.Date().getTime();
      for (int i = 0; i < names.length; i++) {
        // Updates the message when the number of names left to launch is a multiple of five; with
        // 23 names it shows 20, 15, 10 and 5 at i = 3, 8, 13 and 18.
        if ((names.length - i) % 5 == 0) {
          idleMsg = Localization.getLocalString("checkImportantNamesCounting", 
                                                    new Object[] {
                                                      new Integer(names.length -i)
                                                    });
          try { TestState.shell.enableRedraw(); } catch (InterruptedException e1) { e1.printStackTrace(); }  // redraw immediately
          
        }
        final int j = i;
        Thread t = new Thread() {
            public void run() {
              results[j] =  fetchName(names[j]);

            }
          };

        t.start();
        try { Thread.sleep(100);} catch (InterruptedException e) {}
      }
        
      boolean done = false;
      int lastUnfoundCount = 0;
      while (!done) {
        int unfoundCount = 0;
        // Recounted on every pass, so after the loop it holds the count from the final pass.
        successes = 0;
        try { Thread.sleep(200);} catch (InterruptedException e) {}
        for (int i =0; i < names.length; i++) {
          if (results[i] == null) {
            unfoundCount++;
          } else {
            if (results[i] != "") {
              successes++;
            }
          }
        }
        timeout = 100;
        // Threads still running when the limit passes keep writing, but their results do not
        // affect the returned outcome.
        if ((unfoundCount == 0) || (new java.util.Date().getTime() - startTime > 20000L)) {
          done = true;
        }
        // The message is redrawn only when the number of unfinished names changes.
        if (unfoundCount != lastUnfoundCount) {
          if (unfoundCount == 1) {                
            idleMsg = Localization.getLocalString("checkImportantNamesWaitOne");
          } else {
            idleMsg = Localization.getLocalString("checkImportantNamesWaitN", new Object[] {new Integer(unfoundCount)});
          }
          try { TestState.shell.enableRedraw(); } catch (InterruptedException e1) { e1.printStackTrace(); }  // redraw immediately
        }
        lastUnfoundCount = unfoundCount;
      }
      idleMsg = Localization.getLocalString("checkImportantNamesPost");
        
      try { TestState.shell.enableRedraw(); } catch (InterruptedException e1) { e1.printStackTrace(); }  // redraw immediately

      Log.i("NETALYZR", "Start uploading results");
      timeout += 10000;

      String res = edu.berkeley.icsi.netalyzr.tests.Utils.sortLines(getPostResultsInternal());
      Debug.debug("Post string results:\n" + res);
      HTTPUtils.doHTTPPost("http://" + HTTPUtils.getHTTPServerName() + "/log/id="+TestState.agentID, res);
      
      // No successes gives TEST_ERROR, all names resolved gives TEST_SUCCESS, and anything in
      // between gives TEST_COMPLEX.
      int testVal = TEST_COMPLEX;
      if (successes == 0) { // none succeeded
        testVal = TEST_ERROR;
      } else if (successes == names.length) {
        testVal = TEST_SUCCESS;
      }
      return testVal;        
    } else {
      String res = edu.berkeley.icsi.netalyzr.tests.Utils.sortLines(getPostResultsInternal());
      Debug.debug("Post string results:\n" + res);
      HTTPUtils.doHTTPPost("http://" + HTTPUtils.getHTTPServerName() + "/log/id="+TestState.agentID, res);
      ignoreResult = true;
      return TEST_PROHIBITED;      
    }
      
  }

  /**
   * Builds name=address lines plus one comma-separated line of names that are unresolved or
   * unfinished. With names a, b, c where only b failed, the result is a=<addr>, c=<addr>, then a
   * blank line and unfoundNames=b. The address lines are read only when unrestricted lookups are
   * allowed, the only case in which runImpl fills results.
   */
  public String getPostResultsInternal() {
    String res  = "";
    // The global address line is omitted while it still holds 0.0.0.0.
    if (!TestState.globalClientAddr.equals("0.0.0.0")) {
      res +=  "globalAddr=" + TestState.globalClientAddr + "\n";
    }

    if (TestState.canDoUnrestrictedLookup)  {
      String unfoundNames = null;
      for (int i = 0; i < names.length; i++) {
        if ((results[i] == null) || (results[i] == "")) {
          if (unfoundNames == null) {
            unfoundNames = "\nunfoundNames=" + names[i];
          } else {
            unfoundNames += "," + names[i];
          }            
        } else {
          res += names[i] + "=" + results[i] + "\n";
        }
      }
      
      if (unfoundNames != null) {
        res += unfoundNames + "\n";
      }
    }
    return res;
  }

}

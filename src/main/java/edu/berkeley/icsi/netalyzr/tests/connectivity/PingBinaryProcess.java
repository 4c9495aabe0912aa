/*
 * Resolves one host, pings it with the system ping binary (or a separate ping6 binary for IPv6
 * addresses) in two rounds of ten echo requests, and turns the reply times into key=value result
 * lines. call() builds the command and hands it to pingOutputExecute, which runs the process and
 * returns its stdout followed by its stderr. call() then parses each "time=" value into a fixed
 * array while keeping running sums, min and max. From those it derives the mean, sample standard
 * deviation and a 95% upper bound, and formats the lines with tagtest in each key. An instance
 * holds only the host and the tag, so each call() starts from fresh locals.
 */
package edu.berkeley.icsi.netalyzr.tests.connectivity;

import android.util.Log;

import edu.berkeley.icsi.netalyzr.tests.Debug;
import edu.berkeley.icsi.netalyzr.tests.android.MathUtils;
import edu.berkeley.icsi.netalyzr.tests.cellular.CellularUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class PingBinaryProcess implements Callable<String> {

    private static final String TAG = "PINGPROC";
    private static final Boolean DEBUG = false;
    
    /**
     * Targets chosen by the caller; the IPv6 pair is used when the device supports IPv6, the IPv4
     * pair otherwise.
     */
    public static final String FB_CDN_DOMAIN             = "fbcdn-profile-a.akamaihd.net";
    public static final String AMAZON_DOMAIN             = "amazon.com";
    public static final String GOOGLE_DNS                = "8.8.8.8";
    public static final String GOOGLE_DNSV6              = "2001:4860:4860::8888";
    public static final String OPEN_DNS                  = "208.67.222.222";
    public static final String OPEN_DNSV6                = "2620:0:ccc::2";
    
    private static final String PING_PATH                  = "ping";
    /**
     * IPv6 addresses are pinged through this binary by absolute path, while IPv4 uses whatever
     * ping is on the process path.
     */
    private static final String PING_PATHV6                = "/data/data/edu.berkeley.icsi.netalyzr.android/ping6";
    /**
     * Pause in milliseconds after each ping round, passed to Thread.sleep.
     */
    static final long   SLEEP_TIME                    = 3600;
    
    //Settings for each Ping process started
    static final double PACKET_SIZE                   = 64.0;
    /**
     * Seconds between echo requests, passed as -i; string concatenation renders it as 0.2.
     */
    static final double INTERVAL                      = 0.2;
    /**
     * With ten requests per round and two rounds, call() collects at most 20 samples, which
     * matches the size of its results array.
     */
    static final int    NUM_TIMES                     = 10;
    static final int    PROCESS_REPETITIONS           = 2;

    /**
     * Infix of every result key, as in an_<tagtest>_latMin.
     */
    private String tagtest = "";
    /**
     * Host name or literal address that call() resolves and pings.
     */
    private final String name;


    public PingBinaryProcess(String name, String tagtest) {
        this.name = name;
        this.tagtest = tagtest;
    }

    /**
     * Runs the command, waits for it to exit, then reads all of stdout and then all of stderr into
     * one string, each line ending in a newline. An exception from the wait is swallowed and
     * reading still goes ahead; any other exception, such as exec failing to start the binary,
     * makes the method return null instead of output.
     */
    public static String pingOutputExecute(String command, String domainToTest) {


        try {
            // Executes the command.

            if(DEBUG) Log.i(TAG, "==================");
            if(DEBUG) Log.i(TAG, "Domain: " + domainToTest);
            String output = "";

        long startTime = System.currentTimeMillis();

            if(DEBUG) Log.i(TAG, "COMMAND: " + command);
            Process p = Runtime.getRuntime().exec(command);
            BufferedReader is = new BufferedReader(new InputStreamReader(p
                    .getInputStream()));
            BufferedReader error = new BufferedReader(new InputStreamReader(p
                    .getErrorStream()));
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            try {
                // Output is read only after the process has exited, so the returned text is
                // everything the command printed.
                p.waitFor();
            } catch (Exception e) {
                if(DEBUG) Log.i(TAG, "Exception " + e.getMessage()); 

            }

            String line;
            while ((line = is.readLine()) != null) {

                output += line + "\n";
                if(DEBUG) Log.i(TAG, output);
            }
            // Reads stderr.
            while ((line = error.readLine()) != null) {

                output += line + "\n";
                if(DEBUG) Log.i(TAG, output);
            }

            // Closes the streams.
            is.close();
            error.close();
            os.close();
        // The logged time covers the whole exec, including the wait for exit.
        Debug.debug("Exec time to " + domainToTest + " = " + (System.currentTimeMillis()-startTime) + " ms.");
            return output;

        } catch (Exception e) {
            if(DEBUG) Log.e(TAG, "ROOT Error: ", e);
            return null;
        }
    }

    //Obtain stdDev of mean
    private double getStdDevMean(double stdDev, int samples) {
       // Standard error of the mean, stdDev / sqrt(samples); for example a deviation of 2 over 4
       // samples gives 1.
       return (stdDev/Math.sqrt(samples));
    }

    @Override
    public String call() {

    // Sized for PROCESS_REPETITIONS * NUM_TIMES = 20 samples; counterResults counts the slots
    // filled so far.
    double[] results = new double[20];
    // Starting values chosen so that the first sample below 100000 sets min and any positive
    // sample sets max.
    double min=100000;
    double max=0;
    double sumOfSquares=0;
    double sum=0;
    double stdDev = 0;
    double avg = 0;
    double CI_UPPER_THRESHOLD = 0;
    double CI_LOWER_THRESHOLD = 0;
    // z value of a two-sided 95% normal interval.
    double CI_MULTIPLIER = 1.96;

    // Obtained std dev after Exclusions
    double avgFiltered = 0;
    double stdDevFiltered = 0;
    int counterResults = 0;
    int counterResultsConfInterval = 0;
    String command = "";
    InetAddress ip = null;
    String hostAddress = "";
    try {
        ip = InetAddress.getByName(name);
    } catch (UnknownHostException e) {
        e.printStackTrace();
        // An unresolvable name yields an empty result, so the caller appends nothing for this
        // target.
        return "";                      
    }
        
        hostAddress = ip.getHostAddress();
        // The IP version selects the binary, and any other version returns empty; a v4 command
        // reads, for example, ping -c 10 -i 0.2 followed by the resolved address.
        if(CellularUtils.getIPVersion(ip) == 6) {
            command = PING_PATHV6 + " -c " + NUM_TIMES + " -i " + INTERVAL + " " + hostAddress;
        } else if(CellularUtils.getIPVersion(ip) == 4) {
            command = PING_PATH + " -c " + NUM_TIMES + " -i " + INTERVAL + " " + hostAddress;            
        } else { return ""; }
    
        if(DEBUG) Log.i(TAG, "Name lookup: " + name + "/" + hostAddress);
        if(DEBUG) Log.i(TAG, "Command: " + command);
        // If pingOutputExecute returns null, the split throws, and the catch logs it; that round
        // then adds no samples and skips its sleep.
        for(int i=0; i<PROCESS_REPETITIONS; i++){
            try{              
                String values = pingOutputExecute(command,name);  
                for(int j=0;j<values.split("\n").length;j++){
                    // Parsing of a round's output stops at the first line containing "truncated",
                    // so later reply lines in that output are ignored.
                    if(values.split("\n")[j].contains("truncated"))
                        break;
                    
                    if(values.split("\n")[j].contains("time=")){
                        // Takes the text between time= and " ms"; a reply line ending in time=12.3
                        // ms yields 12.3.
                        double value = Double.parseDouble(values.split("\n")[j].split("time=")[1].split(" ms")[0]);
                        results[counterResults]=value;
                        counterResults=counterResults+1;
                        sumOfSquares+=value*value;
                        sum+=value;

                        //Max value
                        if(value>max){
                            max=value;
                        }

                        //Min value
                        if(value<min){
                            min=value;
                        }
                    }                    
                }
                Thread.sleep(SLEEP_TIME);
            }catch(Exception e){
                Log.i(TAG, "Error ",e);
            }
        }
        //Obtain stddev final values 
        if(counterResults > 0) {
        // Sample standard deviation from running sums, sqrt((n*Σx² - (Σx)²) / (n(n-1))); a single
        // sample has none, so 0.
        stdDev = counterResults > 1 ? Math.sqrt((counterResults*sumOfSquares - (sum*sum)) / ((counterResults-1) * counterResults)) : 0;
        // Example: samples 10, 12 and 14 give n=3, sum=36 and sumOfSquares=440, so stdDev =
        // sqrt((1320-1296)/6) = 2 and avg = 12.
        avg = sum / counterResults;
        // The bound is avg + 1.96 * stdDev / sqrt(n).
        double stdDevMean = getStdDevMean(stdDev, counterResults);

            //Obtain 95 confidence interval
        CI_UPPER_THRESHOLD = avg + CI_MULTIPLIER * (stdDevMean);            
        CI_LOWER_THRESHOLD = avg - CI_MULTIPLIER * (stdDevMean);
        }

        //Recompute sums over the samples within the upper confidence bound
        sum = 0;
        // With no samples the thresholds stay 0 and the loop below runs zero times.
        sumOfSquares = 0;
        // With the example above the bound is 12 + 1.96*2/sqrt(3), about 14.26, so all three
        // samples count toward the filtered sums.
        for(int j=0; j<counterResults;j++){           
            if(results[j]<=CI_UPPER_THRESHOLD){
                counterResultsConfInterval+=1;                
                sum += results[j];
                sumOfSquares += results[j]*results[j];                
            }
        }

        if(counterResults > 0) {
        stdDevFiltered = counterResultsConfInterval > 1 ? Math.sqrt((counterResultsConfInterval*sumOfSquares - (sum*sum)) 
                    / ((counterResultsConfInterval-1) * counterResultsConfInterval)) : 0;
        avgFiltered = sum/counterResultsConfInterval;
        }

    String returnS = "";
    //All samples
    if(counterResults>0){

        if(DEBUG) Log.i(TAG, "**********");

        // One decimal place with at least one integer digit, so 12.34 prints as 12.3 and 0.04 as
        // 0.0.
        DecimalFormat df = new DecimalFormat("###0.0");

        // Each line starts with a newline and the block ends with one, so the output of several
        // targets concatenates into separate lines.
        returnS = "\nan_" + tagtest + "_dnsresolution=" + hostAddress;
        returnS += "\nan_" + tagtest + "_latMin=" + df.format(min);
        returnS += "\nan_" + tagtest + "_latMax=" + df.format(max);
        // The median is taken over the collected samples only, not the unused slots of results.
        returnS += "\nan_" + tagtest + "_latMedian=" + df.format(MathUtils.getMedianDouble(Arrays.copyOf(results, counterResults)));
        returnS += "\nan_" + tagtest + "_latAvg=" + df.format(avg);
        returnS += "\nan_" + tagtest + "_latStd=" + df.format(stdDev);

        returnS += "\n";
        if(DEBUG) Log.i(TAG, "Return: " + returnS);
    }
        // Empty when no reply time was parsed.
        return returnS;
    }

    /**
     * Rounds half up using the decimal string of d, so round(2.345, 2) gives 2.35 rather than
     * depending on the binary value of 2.345.
     */
    public static double round(double d, int decimalPlace) {
        BigDecimal bd = new BigDecimal(Double.toString(d));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }
}

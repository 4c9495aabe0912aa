/*
 * Summary statistics over measurement arrays. The long-array helpers first drop every -1 entry and
 * sort a new array, then pick the median, the maximum or the minimum. getFullStats converts the
 * filtered longs to doubles and hands them to computeStats. computeStats builds a
 * "min/max/average/stddev/median" string with help from getStdDev.
 */
package edu.berkeley.icsi.netalyzr.tests.android;

import java.text.DecimalFormat;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public class MathUtils {

    /**
     * An even count averages the two middle values: {9, -1, 1, 5, 3} filters to {1, 3, 5, 9}, and
     * the median is (3+5)/2 = 4.0. An array left empty after filtering throws
     * ArrayIndexOutOfBoundsException.
     */
    public static double getMedianLong(long[] measurements) {
        long[] inputArray = ArrayUtils.removeAllOccurrences(measurements, -1);
        Arrays.sort(inputArray);

        double median;
        if (inputArray.length % 2 == 0)
            median = ((double)inputArray[inputArray.length/2] + (double)inputArray[inputArray.length/2 - 1])/2;
        else
            median = (double) inputArray[inputArray.length/2];
        return median;
    }

    public static double getMaxLongArray(long[] measurements) {
        long[] inputArray = ArrayUtils.removeAllOccurrences(measurements, -1);
        Arrays.sort(inputArray);
        // Throws on an empty array or one holding only -1 entries.
        return inputArray[inputArray.length - 1];
    }

    public static double getMinLongArray(long[] measurements) {
        long[] inputArray = ArrayUtils.removeAllOccurrences(measurements, -1);
        Arrays.sort(inputArray);
        return inputArray[0];
    }

    public static String computeStats(double[] inputArray){
        // No measurement (for instance every one failed) gives no stats.
        if (inputArray.length == 0) return "";

        // Sorts the caller's array in place, so a caller of getFullStats(double[]) sees its array
        // reordered. Unlike the long path, -1 entries are not removed here.
        Arrays.sort(inputArray);
        DecimalFormat oneDigit = new DecimalFormat("###0.0");
        double median;
        if (inputArray.length % 2 == 0)
            median = (inputArray[inputArray.length/2] + inputArray[inputArray.length/2 - 1])/2;
        else
            median = inputArray[inputArray.length/2];

        double sum = 0;
        long counter = 0;
        // Only positive entries go into the average, while getStdDev, min, max and median use
        // every entry. With no positive entry, counter stays 0 and the average is NaN.
        for (int i = 0; i < inputArray.length; i++){
            if (inputArray[i] > 0)  {
                sum += inputArray[i];
                counter++;
            }
        }
        double average = sum/(double)counter;
        double stddev = getStdDev(inputArray, average);
        // Min and max print as raw doubles and the rest with one decimal: {10, 20, 30} gives
        // "10.0/30.0/20.0/8.2/20.0".
        return inputArray[0]+"/"+inputArray[inputArray.length-1]+"/"+oneDigit.format(average)+"/"+oneDigit.format(stddev)+"/"+oneDigit.format(median);
    }

    public static String getFullStats(long[] measurements){
        long[] inputArray = ArrayUtils.removeAllOccurrences(measurements, -1);
        double[] inputArrayDouble = new double[inputArray.length];
        for (int i=0; i<inputArray.length; i++) inputArrayDouble[i] = (double)inputArray[i];

        return computeStats(inputArrayDouble);
    }

    public static String getFullStats(double[] measurements){
        return computeStats(measurements);
    }

    /**
     * Population deviation, dividing by the full length: {2, 4} with average 3 gives sqrt((1+1)/2)
     * = 1.0.
     */
    public static double getStdDev(double[] inputArray, double average){
        double squaredDeviations = 0;

        for (int i = 0; i < inputArray.length; i++)
            squaredDeviations += (average - inputArray[i])*(average - inputArray[i]);

        return Math.sqrt(squaredDeviations/inputArray.length);
    }

    public static double getMedianDouble(double[] measurements) {
        // Only entries exactly equal to -1.0 are removed. The even and odd median rules, and the
        // failure on an empty result, are the same as in getMedianLong.
        double[] inputArray = ArrayUtils.removeAllOccurrences(measurements, (double) -1);
        Arrays.sort(inputArray);

        double median;
        if (inputArray.length % 2 == 0)
            median = (inputArray[inputArray.length/2] + inputArray[inputArray.length/2 - 1])/2;
        else
            median = inputArray[inputArray.length/2];
        return median;   
    }
}

package edu.berkeley.icsi.netalyzr.tests.android;

import java.text.DecimalFormat;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public class MathUtils {

    /**
     * Entries equal to -1 are dropped before the median is taken; if every entry is -1 the empty
     * array makes the index lookup throw.
     */
    public static double getMedianLong(long[] measurements) {
        // removeElement drops only the first -1, so further -1 entries stay and take part in the
        // median.
        long[] inputArray = ArrayUtils.removeElement(measurements, -1);
        Arrays.sort(inputArray);

        double median;
        if (inputArray.length % 2 == 0)
            median = ((double)inputArray[inputArray.length/2] + (double)inputArray[inputArray.length/2 - 1])/2;
        else
            median = (double) inputArray[inputArray.length/2];
        return median;
    }

    public static double getMaxLongArray(long[] measurements) {
        long[] inputArray = ArrayUtils.removeElement(measurements, -1);
        Arrays.sort(inputArray);
        // Throws on an empty array or one holding only a single -1.
        return inputArray[inputArray.length - 1];
    }

    public static double getMinLongArray(long[] measurements) {
        long[] inputArray = ArrayUtils.removeElement(measurements, -1);
        Arrays.sort(inputArray);
        return inputArray[0];
    }

    public static String computeStats(double[] inputArray){

        // Sorts the caller's array in place, so the caller sees its order changed.
        Arrays.sort(inputArray);
        DecimalFormat oneDigit = new DecimalFormat("###0.0");
        double median;
        if (inputArray.length % 2 == 0)
            median = (inputArray[inputArray.length/2] + inputArray[inputArray.length/2 - 1])/2;
        else
            median = inputArray[inputArray.length/2];

        long sum = 0;
        long counter = 0;
        for (int i = 0; i < inputArray.length; i++){
            // Only positive values go into the mean, but the standard deviation below still
            // spreads over every element, zeros included.
            if (inputArray[i] > 0)  {
                // Values are added into a long, so each one loses its fraction before the mean is
                // taken.
                sum += inputArray[i];
                counter++;
            }
        }
        // If no value is positive, counter is 0 and the mean becomes NaN.
        double average = (double)sum/(double)counter;
        double stddev = getStdDevLong(inputArray, average);
        // Output is "min/max/mean/stddev/median", e.g. {1,2,3} gives "1.0/3.0/2.0/0.8/2.0".
        return inputArray[0]+"/"+inputArray[inputArray.length-1]+"/"+oneDigit.format(average)+"/"+oneDigit.format(stddev)+"/"+oneDigit.format(median);
    }

    public static String getFullStats(long[] measurements){
        // removeElements with a single -1 also drops only one occurrence of -1.
        long[] inputArray = ArrayUtils.removeElements(measurements, -1);
        double[] inputArrayDouble = new double[inputArray.length];
        for (int i=0; i<inputArray.length; i++) inputArrayDouble[i] = (double)inputArray[i];

        return computeStats(inputArrayDouble);
    }

    public static String getFullStats(double[] measurements){
        return computeStats(measurements);
    }

    public static double getStdDevLong(double[] inputArray, double average){
        double temp = 0;

        for (int i = 0; i < inputArray.length; i++)
            temp += (average - inputArray[i])*(average - inputArray[i]);

        // Divides by n, giving the population standard deviation rather than the sample one.
        return Math.sqrt(temp/inputArray.length);
    }

    public static double getMedianDouble(double[] measurements) {
        // As with longs, only the first -1 is removed before sorting.
        double[] inputArray = ArrayUtils.removeElement(measurements, (double) -1);
        Arrays.sort(inputArray);

        double median;
        if (inputArray.length % 2 == 0)
            median = (inputArray[inputArray.length/2] + inputArray[inputArray.length/2 - 1])/2;
        else
            median = inputArray[inputArray.length/2];
        return median;   
    }
}

/*
 * Gathers device facts for the tests as plain strings: a root check, a hashed device id, OS, app,
 * hardware and radio versions, the cell location and the device name. It also gives a text dump of
 * the active network interfaces, whole-file reads and gzip compression. The methods are static and
 * do not depend on one another. getImei, getAppVersion and getLocation read TestState.context,
 * which must be set before they are called. Most failures are caught inside and turned into a
 * fallback string such as "", "na" or "notSupportedMethod"; only compress declares its exceptions.
 */
package edu.berkeley.icsi.netalyzr.tests.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.util.Log;

import edu.berkeley.icsi.netalyzr.tests.TestState;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.GZIPOutputStream;

public class AndroidUtils {

    public static boolean isRooted() {
        Log.i("SU", "root permission requested");
        try {
            // Only checks that an "su" binary can be launched; the started process is ended at once
            // without being read, so a denied root prompt still counts as rooted.
            ProcessBuilder pb = new ProcessBuilder().command("su").redirectErrorStream(false);
            pb.start().destroy();
            // su could be started
            return true;
        } catch (IOException e) {
            // su is not available
            return false;
        }
    }


    /**
     * Hashes the device id (IMEI) of the phone
     * @return a string with the hashed imei
     */
    public static String getImei() {
        // Any failure on the way, such as no telephony service, a null device id or a missing
        // permission, is swallowed and leaves this empty result.
        String imei = "";
        try {
            // "SHA" names SHA-1. The 20 digest bytes are turned into a String with the platform
            // charset, not into hex text, so the result may hold unprintable characters.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA");
            TelephonyManager telephonyManager = (TelephonyManager) TestState.context.getSystemService(Context.TELEPHONY_SERVICE);
            messageDigest.update(telephonyManager.getDeviceId().getBytes());
            imei = new String(messageDigest.digest());

        } catch (Exception ex) {
        }

        return imei;
    }

    public static String getSoftwareVersion() {
        // Puts the release string and the API level in one field: a release R at level 19 gives
        // "R,SDKVersion:19".
        return Build.VERSION.RELEASE+",SDKVersion:"+Build.VERSION.SDK_INT;
    }

    public static String getAppVersion() {
        String ret = "";
        try {
            PackageInfo pInfo = TestState.context.getPackageManager().getPackageInfo(TestState.context.getPackageName(), 0);
            ret = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            ret = "na";
        }
        return ret;
    }

    public static String getHardwareInfo() {
        return "Board:"+Build.BOARD + ",Hardware:"+Build.HARDWARE;
    }

    public static String getLocation() {
        TelephonyManager tel = (TelephonyManager) TestState.context.getSystemService(Context.TELEPHONY_SERVICE);
        // A GSM or CDMA cell location as its toString gives it; "na" when none is known.
        CellLocation cell = tel.getCellLocation();
        return cell == null ? "na" : cell.toString();
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive and keeps the maker from being repeated. Manufacturer
        // "abc" with model "abc one" gives "Abc one", while model "X1" gives "Abc,X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + "," + model;
        }
    }

    /**
     * Build.getRadioVersion is newer than the minimum SDK; on older systems the call fails with
     * NoSuchMethodError and the catch keeps "notSupportedMethod".
     */
    @SuppressLint("NewApi")
    public static String getRadioVersion() {
        String ret = "notSupportedMethod";
        try {
            ret = Build.getRadioVersion();
        }  catch (Exception | NoSuchMethodError e) { 
            e.printStackTrace();
        }
        return ret;

    }
    
    /**
     * Upper-cases only the first character. null or empty gives "", and a string that already
     * starts in upper case comes back unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Returns the whole file with every line, the last one included, ended by "\n". A missing file
     * or any read error gives "" rather than partial content, so callers cannot tell an empty file
     * from a failed read.
     */
    public static String readFile(String filepath) {
        StringBuffer sb = new StringBuffer();
        try
        {
            BufferedReader fileReader = new BufferedReader(new FileReader(filepath));
            while (true)
            {
                String line = fileReader.readLine();
                if (line == null) {break;}
                sb.append(line+"\n");
            }
            fileReader.close();
        } catch (FileNotFoundException e) {
            Log.d("NETALYZR", "Cannot find "+filepath ,e);
            return "";
        } catch (IOException e) {
            Log.d("NETALYZR", "Ran into problems reading "+filepath, e);
            return "";

        } catch (Exception e) {
            Log.d("NETALYZR", "Ran into problems reading "+filepath, e);
            return "";
        }
        return ""+sb;
    }

    /**
     * The output starts with "\n" and then holds five "an_if_N_..." lines for each address of each
     * interface that is up and not loopback.
     */
    public static String getInterfaces(){
        StringBuffer sb = new StringBuffer();
        sb.append("\n");
        try {
            Log.i("NETALYZR", "In interfaces");
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            if (ifaces != null){
                int counter_iface = 0;
                // Iterate until the enumeration runs out of elements
                while (true)
                {
                    try {
                        // The loop has no hasMoreElements check; it ends only when nextElement
                        // throws NoSuchElementException.
                        NetworkInterface iface = ifaces.nextElement();
                        if (iface.isUp() && !iface.isLoopback()){
                            List<InterfaceAddress> ipAddrs = iface.getInterfaceAddresses();
                            for (int ii = 0; ii<ipAddrs.size(); ii++){
                                InterfaceAddress ipAddr = ipAddrs.get(ii);
                                sb.append("an_if_"+counter_iface+"_name="+iface.getName()+"\n");
                                sb.append("an_if_"+counter_iface+"_isVirtual="+iface.isVirtual()+"\n");
                                sb.append("an_if_"+counter_iface+"_isP2P="+iface.isPointToPoint()+"\n");
                                sb.append("an_if_"+counter_iface+"_addr="+ipAddr.getAddress().getHostAddress()+"\n");
                                sb.append("an_if_"+counter_iface+"_prefix="+ipAddr.getNetworkPrefixLength()+"\n");
                                // The counter advances per address, not per interface, so one
                                // interface with two addresses yields groups 0 and 1, both
                                // carrying its name.
                                counter_iface++;
                            }
                        }
                    } catch (NoSuchElementException e) {
                        break;
                    } catch (SocketException e) {
                        // A SocketException from one interface's isUp is printed, and the loop
                        // moves on to the next element.
                        e.printStackTrace();
                    }
                }
            }
            else {
                Log.i("NETALYZR", "ifaces null");
                // A null enumeration, or a failure to list the interfaces, gives "" without the
                // leading newline.
                return "";
            }
        } catch (SocketException e) {
            Log.i("NETALYZR", "Problem reading network interfaces", e);
            return "";
        }
        return ""+sb;
    }
    
    public static byte[] compress(String data) throws Exception {
        byte[] ret = null;
        // null or empty input gives null, not an empty array; otherwise the UTF-8 bytes are
        // gzip-compressed in memory.
        if (data != null && data.length() != 0) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            gzip.write(data.getBytes("UTF-8"));
            // Closing the gzip stream writes its trailer, so the bytes are taken from bos only
            // after this.
            gzip.close();
            ret = bos.toByteArray();
        }
        return ret;
    }

}

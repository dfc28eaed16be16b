package com.elvera.wellspanmobileapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utilities {

    /**
     * Builds an HTML fragment of Build fields and the app version, lines split by <br />; a
     * missing version prints as {null}.
     */
    public static String getDeviceInfo(Context pContext) {
        StringBuffer sb = null;
        try {
            sb = new StringBuffer();
            sb.append("<br />");
            sb.append("<br /><br />--- DEVICE INFORMATION ---");
            sb.append("<br />VERSION.RELEASE\t\t{" + Build.VERSION.RELEASE + "}");
            sb.append("<br />VERSION.INCREMENTAL\t{" + Build.VERSION.INCREMENTAL + "}");
            sb.append("<br />VERSION.SDK\t\t\t{" + Build.VERSION.SDK + "}");
            sb.append("<br />BOARD\t\t\t\t{" + Build.BOARD + "}");
            sb.append("<br />BRAND\t\t\t\t{" + Build.BRAND + "}");
            sb.append("<br />DEVICE\t\t\t\t{" + Build.DEVICE + "}");
            sb.append("<br />MODEL\t\t\t\t{" + Build.MODEL + "}");
            sb.append("<br />FINGERPRINT\t\t\t{" + Build.FINGERPRINT + "}");
            sb.append("<br />HOST\t\t\t\t{" + Build.HOST + "}");
            sb.append("<br />ID\t\t\t\t{" + Build.ID + "}");
            sb.append("<br />APP VERSION\t\t\t{" + getVersionName(pContext) + "}");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /** Gets version name from Activity attribute **/
    public static String getVersionName(Context pContext) {
        try {
            // Only the package name is read from this component, so the lookup targets the calling
            // app's own package.
            ComponentName comp = new ComponentName(pContext, "Activity");
            PackageInfo pinfo = pContext.getPackageManager().getPackageInfo(
                    comp.getPackageName(), 0);
            return pinfo.versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // Returns null whenever the package info can't be read.
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Gets version code from Activity attribute **/
    public static int getVersionCode(Context pContext) {
        try {
            ComponentName comp = new ComponentName(pContext, "Activity");
            PackageInfo pinfo = pContext.getPackageManager().getPackageInfo(
                    comp.getPackageName(), 0);
            return pinfo.versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // 0 means the version code could not be read.
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    // Converts epoch formatted sting to a date string
    public static String convertEpochToDateString(String epochString) {
        return convertEpochToDateString(epochString, "MM/dd/yyyy");
    }

    // Converts epoch formatted sting to a date string
    public static String convertEpochToDateString(String epochString, String dateFormat) {
        // getting the substring between the ( and -
        String milliseconds = epochString.substring(
                epochString.indexOf("(") + 1, epochString.indexOf("-"));

        // getting the substring between the - and )
        String timezoneOffset = epochString.substring(
                epochString.indexOf("-") + 1, epochString.indexOf(")"));

        // convert to long and subtract the offset to yield unix epoch time
        // this will be the GMT datetime
        long offset = Long.parseLong(timezoneOffset);
        long dateInMilliseconds = Long.parseLong(milliseconds)
                - (offset / 100 * 3600000L + offset % 100 * 60000L);

        // converts it to a Date
        Date d = new Date(dateInMilliseconds);

        // Input must hold '(', then '-', then ')', as in "(1000-0500)"; otherwise substring or
        // parseLong throws. The offset is hhmm: 0530 gives 5 h 30 min, 19,800,000 ms, which is
        // subtracted.
        // dateFormat must be a valid SimpleDateFormat pattern, or the constructor throws
        // IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

        // Formatted in the device's default time zone.
        return sdf.format(d);
    }

    //converts from  yyyy-MM-dd'T'HH:mm:ss to MM/dd/yyyy
    public static String convertStringToDateString(String dateIn){
        String outDate = null;

        // Both formats use the default time zone, so the input's calendar day is kept.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");

        try {
            Date parsedDate = sdf.parse(dateIn);
            outDate = format.format(parsedDate);
        } catch (ParseException e) {
            Log.d("converttodate", e.toString());
            // Input not matching the pattern is returned unchanged instead of failing.
            outDate = dateIn;
        }

        return outDate;
    }
}

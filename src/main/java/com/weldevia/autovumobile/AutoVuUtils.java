package com.weldevia.autovumobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility functions used throughout the application.  Should be accessed via static methods only,
 * hence why the class has a private constructor that has no body.
 */
public final class AutoVuUtils {

    /**
     * SimpleDateFormat instances keep mutable state, so these shared formatters must only be used
     * from one thread at a time.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd");
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
    private static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
    /**
     * Same pattern as DATE_TIME_FORMAT, but set to UTC in the static block below.
     */
    private static final DateFormat UTC_DATEFORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
    private static final DateFormat ISO_DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final DateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    static {
        UTC_DATEFORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private AutoVuUtils() {
        // Do nothing (it's set private to 'lock' the constructor out)
    }

    /**
     * The address of the API that every request is posted to. The system property autovu.api
     * points it at another server (a test server, for example).
     * @return The API's URL.
     */
    public static String getApiUrl() {
        return System.getProperty("autovu.api", "https://service.example/API/AVAPI.aspx");
    }

    /**
     * Determines if the application currently has a connection to the internet.  Note that
     * this function cannot determine whether the connection has a working route to the
     * AutoVu servers.
     * @param context Application context used for accessing the network connectivity manager.
     * @return 'true' if connected to an internet connection, otherwise 'false'.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkDetails = connectivity.getActiveNetworkInfo();
        return networkDetails != null && networkDetails.isConnected();
    }

    /**
     * Constructs an ISO formatted date which is a certain number of days in the past.
     * @param daysAgo Number of days ago.
     * @return ISO formatted date (e.g. 2015-09-10 13:55:10).
     */
    public static String previousDateTimeISO(int daysAgo) {
        Date today = getUTCDate();
        // 24L forces long arithmetic, so large day counts don't overflow int. For example, 2 days
        // = 172,800,000 ms. A negative count gives a future date.
        Date other = new Date(today.getTime() - (daysAgo * 24L * 60 * 60 * 1000));
        return ISO_DATE_TIME_FORMAT.format(other);
    }

    /**
     * Constructs an ISO formatted date which is a certain number of days in the past.
     * @param daysAgo Number of days ago.
     * @return ISO formatted date (e.g. 2015-09-10).
     */
    public static String previousDateISO(int daysAgo) {
        Date today = getUTCDate();
        Date other = new Date(today.getTime() - (daysAgo * 24L * 60 * 60 * 1000));
        return ISO_DATE_FORMAT.format(other);
    }

    /**
     * The current time is formatted in UTC and then parsed as local time. For example, at 14:00 in
     * UTC+2 the result reads 12:00 locally, so local-zone formatters print UTC wall time.
     */
    public static Date getUTCDate() {
        return stringToDate(getUTCDateString());
    }

    public static String getUTCDateString() {
        Calendar now = Calendar.getInstance();
        return UTC_DATEFORMAT.format(now.getTime());
    }

    public static String dateToString(Date when) {
        return DATE_FORMAT.format(when);
    }

    public static String dateTimeToString(Date when) {
        return DATE_TIME_FORMAT.format(when);
    }

    /**
     * Returns null on a parse failure.
     */
    private static Date stringToDate(String dateStr) {
        try {
            return DATE_TIME_FORMAT.parse(dateStr);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Get the time in a formatted string (HH:mm).
     * @return A string containing the time (e.g. "09:15").
     */
    public static String getCurrentTime() {
        Calendar now = Calendar.getInstance();
        return TIME_FORMAT.format(now.getTime());
    }

    public static String getISODate() {
        return getISODate(new Date());
    }

    /**
     * Uses dotted DATE_FORMAT, e.g. "2015.09.10", not the dashed form of previousDateISO.
     */
    public static String getISODate(Date when) {
        return DATE_FORMAT.format(when);
    }

    /**
     * Get the time in 15 minutes from now, in a formatted string (HH:mm).
     * @return A string containing the time (e.g. "09:15").
     */
    public static String getTimeInFifteenMinutes() {
        Calendar in15 = Calendar.getInstance();
        // Calendar.add carries into the hour and day, so 23:50 gives "00:05".
        in15.add(Calendar.MINUTE, 15);
        return TIME_FORMAT.format(in15.getTime());
    }

}

/*
 * Compares and formats dates with the device's settings. The day check uses the default time zone,
 * while formatting takes an explicit zone.
 */
package app.core.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    /**
     * True when both dates fall on the same calendar day in the device's time zone.
     */
    public static boolean isSameDay(Date first, Date second) {
        // getInstance uses the default zone, so the day boundary is local midnight.
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        // Year and day of year must both match, since day of year alone would match the same date
        // a year apart.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The time of day in the device's time format, in the given time zone.
     */
    public static String formatTime(Context context, Date date, TimeZone timeZone) {
        java.text.DateFormat format = DateFormat.getTimeFormat(context);
        // The zone is set before formatting, so the device's default zone does not apply to the
        // output.
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    /**
     * The date in the device's date format, in the given time zone.
     */
    public static String formatDate(Context context, Date date, TimeZone timeZone) {
        java.text.DateFormat format = DateFormat.getDateFormat(context);
        // The same rule as formatTime: the given zone, not the default one, decides the date
        // shown.
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}

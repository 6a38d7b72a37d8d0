/*
 * Holds shared date formats and two helpers: one renders a count of seconds as minutes and
 * seconds, and the other tells whether two millisecond timestamps are less than five seconds
 * apart.
 */
package net.norrelia.app.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeHelper {
    public static final String DEFAULT_DB_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    public static final DateFormat DATE_LONG_TIME_LONG = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
    public static final DateFormat TIME_SHORT = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
    public static final DateFormat DATE_MEDIUM = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    public static final DateFormat DATE_MEDIUM_TIME_SHORT = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
    public static final SimpleDateFormat DATE_FORMAT_DB_DEFAULT = new SimpleDateFormat(DEFAULT_DB_PATTERN);
    public static final int PERIOD_5_SEC_MILLS = 5000;

    public static String formatSecondsToMinutes(int seconds) {
        int minutes = seconds / 60;
        int remainingSeconds = seconds % 60;

        // Example: 125 seconds gives 2 minutes with 5 seconds left over, printed as "2:05", since
        // the seconds are zero-padded to two digits.
        return String.format("%d:%02d", minutes, remainingSeconds);
    }

    public static boolean withinPeriod(long last, long now) {
        // A last of 0 means no earlier time was recorded and gives false. Otherwise, last 10000
        // and now 14999 differ by 4999 and give true, while now 15000 gives false.
        return (last != 0) && ((now - last) < PERIOD_5_SEC_MILLS);
    }
}

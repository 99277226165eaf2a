package net.quaratix.util;

import java.text.DateFormat;
import java.util.Date;

public abstract class Time {

    /**
     * DateFormat is not synchronized; asString holds dfDatum_'s lock while using both formatters.
     */
    private static DateFormat dfDatum_
        = DateFormat.getDateInstance(DateFormat.MEDIUM);

    private static DateFormat dfZeit_
        = DateFormat.getTimeInstance(DateFormat.SHORT);

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long since(long start) {
        return System.currentTimeMillis() - start;
    }

    public static double secondsSince(long start) {
        return (System.currentTimeMillis() - start) / 1000.0;
    }

    /**
     * @param round  The number of decimals to truncate the seconds to.
     * For example, 2 means truncation to hundredths.
     */
    public static double secondsSince(long start, int round) {
        double factor = 10.0;
        // Example: round 2 gives factor 100, so 3.14159 s becomes 3.14. Round 1 or less gives
        // factor 10, one decimal.
        while (--round > 0)
            factor *= 10;
        double secs = (System.currentTimeMillis() - start) / 1000.0;
        // The int cast truncates rather than rounds.
        return (int)(secs * factor) / factor;
    }

    /**
     * @param time  millisecond time, as from now().
     * @return This time formatted for the current locale.
     */
    public static String asString(long time) {
        Date date = new Date(time);
        synchronized (dfDatum_) {
            return dfDatum_.format(date) + " " + dfZeit_.format(date);
        }
    }

    public static String nowAsString() {
        return asString(now());
    }

}

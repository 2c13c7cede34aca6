/*
 * Lazily builds and caches one month formatter, one GMT time zone and one GMT calendar, and hands
 * the same instances to every caller. parseDate reads "yyyy-MM-dd" text as midnight GMT, using a
 * cached US-locale formatter.
 */
package app.util2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
    public static final StringBuilder textBuffer = new StringBuilder();

    private static SimpleDateFormat monthFormat;
    /**
     * The formatter uses the default locale, so month abbreviations follow the platform's
     * language.
     */
    public static SimpleDateFormat getMonthFormat() {
        if (monthFormat == null) {
            monthFormat = new SimpleDateFormat("MMM");
        }
        return monthFormat;
    }
    private static TimeZone gmtZone;
    private static TimeZone getGmtZone() {
        if (gmtZone == null) {
            gmtZone = TimeZone.getTimeZone("GMT");
        }
        return gmtZone;
    }
    private static Calendar calendar;
    /**
     * Every caller gets the same Calendar, so fields set by one caller are still there for the
     * next.
     */
    public static Calendar getCalendar() {
        if(calendar == null) {
            calendar = Calendar.getInstance();
            calendar.setTimeZone(getGmtZone());
        }
        return calendar;
    }
    
    private static SimpleDateFormat isoDateFormat;
    /**
     * SimpleDateFormat's default leniency applies, so out-of-range fields roll over instead of
     * failing, and any text after a parsed date is ignored.
     */
    public static Date parseDate(String isoDate) {
        if(isoDateFormat == null) {
            isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            isoDateFormat.setTimeZone(getGmtZone());
        }
        try {
            return isoDateFormat.parse(isoDate);
        } catch (ParseException e) {
            e.printStackTrace();
            // On bad input this throws an unchecked exception instead of returning a date, so
            // callers cannot mistake it for a valid date.
            throw new IllegalArgumentException("Invalid date: " + isoDate, e);
        }
    }

}

package com.mivorio.dev245803.app290233;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Date;

/**
 * Feed dates: parsing of RFC 822 and ISO 8601 dates, and the age labels shown for entries.
 */
final class DateUtil {
    /**
     * Tried in order; ISO dates are first brought to a "+hhmm" zone without fractions.
     */
    private static final String[] PATTERNS = {
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mmZ",
        "yyyy-MM-dd",
        "EEE, d MMM yyyy HH:mm:ss z",
        "d MMM yyyy HH:mm:ss z",
        "EEE, d MMM yyyy HH:mm z",
        "d MMM yyyy HH:mm z"
    };

    private DateUtil() {
    }

    /**
     * Returns the date, or null when the text matches none of the known forms.
     */
    static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.length() > 10 && s.charAt(10) == 'T') {
            s = s.replaceFirst("\\.\\d+", "").replaceFirst("[Zz]$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        }
        for (String pattern : PATTERNS) {
            ParsePosition position = new ParsePosition(0);
            Date date = DateFormats.getUtcFormat(pattern, false).parse(s, position);
            if (date != null && position.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * Seconds, minutes or hours ago, then "N days - time" under three days; older or future
     * dates get the absolute date and time.
     */
    static String formatRelative(Context context, Date date, Date now) {
        long l = now.getTime() - date.getTime();
        if (l >= 0L) {
            if (l < 60000L) {
                long l1 = l / 1000L;
                return context.getResources().getQuantityString(R.plurals.seconds_ago, (int)l1, Long.valueOf(l1));
            } else if (l < 3600000L) {
                long l1 = l / 60000L;
                return context.getResources().getQuantityString(R.plurals.minutes_ago, (int)l1, Long.valueOf(l1));
            } else if (l < 86400000L) {
                long l1 = l / 3600000L;
                return context.getResources().getQuantityString(R.plurals.hours_ago, (int)l1, Long.valueOf(l1));
            } else if (l < 259200000L) {
                long l1 = l / 86400000L;
                return context.getResources().getQuantityString(R.plurals.days_ago, (int)l1, Long.valueOf(l1)) + " - " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
            }
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) + " - " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }
}

/*
 * Turns feed date strings into Dates, and Dates into labels for the list. parseDate normalizes ISO
 * text, then tries each pattern through DateFormats.getUtcFormat and accepts only a parse that
 * consumes the whole string. formatRelative chooses a unit by comparing the date's age with the
 * given now.
 */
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
        String trimmed = text.trim();
        // A 'T' at index 10 marks an ISO date-time. For example, "...T10:20:30.5Z" becomes
        // "...T10:20:30+0000" and "...T10:20+05:30" becomes "...T10:20+0530", forms that the Z
        // pattern letter accepts.
        if (trimmed.length() > 10 && trimmed.charAt(10) == 'T') {
            trimmed = trimmed.replaceFirst("\\.\\d+", "").replaceFirst("[Zz]$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        }
        for (String pattern : PATTERNS) {
            // A fresh ParsePosition for each pattern, so no index is left over from an earlier
            // attempt.
            ParsePosition position = new ParsePosition(0);
            Date date = DateFormats.getUtcFormat(pattern, false).parse(trimmed, position);
            // The index check rejects a partial match, so a date-time never passes as bare
            // yyyy-MM-dd with its time left unread.
            if (date != null && position.getIndex() == trimmed.length()) {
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
        // Negative when the date is after now, which skips straight to the absolute form.
        long age = now.getTime() - date.getTime();
        if (age >= 0L) {
            if (age < 60000L) {
                // Division truncates: 59999 ms counts as 59 seconds.
                long count = age / 1000L;
                // The int cast only selects the plural form; counts stay below 60, 60 and 24, so
                // it cannot overflow.
                return context.getResources().getQuantityString(R.plurals.seconds_ago, (int)count, Long.valueOf(count));
            } else if (age < 3600000L) {
                long count = age / 60000L;
                return context.getResources().getQuantityString(R.plurals.minutes_ago, (int)count, Long.valueOf(count));
            } else if (age < 86400000L) {
                long count = age / 3600000L;
                return context.getResources().getQuantityString(R.plurals.hours_ago, (int)count, Long.valueOf(count));
            } else if (age < 259200000L) {
                long count = age / 86400000L;
                // Day labels add the short time of day in the default locale.
                return context.getResources().getQuantityString(R.plurals.days_ago, (int)count, Long.valueOf(count)) + " - " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
            }
        }
        // Uses the default locale and time zone, while parsing goes through a UTC format.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) + " - " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }
}

/*
 * Hands out SimpleDateFormat instances set to UTC, cached per thread and per pattern. Each
 * thread's map sits behind a SoftReference, so the garbage collector may drop it under memory
 * pressure, and a new map is then made and stored.
 */
package com.mivorio.dev245803.app290233;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class DateFormats {
    private static final ThreadLocal cache = new SoftHashMapThreadLocal();

    DateFormats() {
    }

    public static SimpleDateFormat getUtcFormat(String format, boolean localeAware) {
        Map formatsByPatternMap = (Map) ((SoftReference) cache.get()).get();
        if (formatsByPatternMap == null) {
            formatsByPatternMap = new HashMap();
            cache.set(new SoftReference(formatsByPatternMap));
        }
        // Only the pattern is the key, so the first call for a pattern fixes its locale, and a
        // later call with the other localeAware value gets that same formatter.
        SimpleDateFormat formatter = (SimpleDateFormat) formatsByPatternMap.get(format);
        if (formatter != null) {
            return formatter;
        }
        if (localeAware) {
            formatter = new SimpleDateFormat(format, Locale.getDefault());
        } else {
            formatter = new SimpleDateFormat(format, Locale.US);
        }
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        formatsByPatternMap.put(format, formatter);
        return formatter;
    }
}

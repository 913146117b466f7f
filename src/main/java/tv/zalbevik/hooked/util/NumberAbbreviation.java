/*
 * Divides the value by 1000 at most three times, up to "B". One truncated decimal is kept only
 * below 10: 1234 gives "1.2K", 12345 gives "12K", and 999 is left unchanged.
 */
package tv.zalbevik.hooked.util;

import java.util.Locale;

/**
 * Counts as short text: 999, 1.2K, 12K, 3.4M, 1B.
 */
public class NumberAbbreviation {
    private static final String[] SUFFIXES = {"", "K", "M", "B"};

    public static String format(long value) {
        int step = 0;
        double shown = value;
        while (Math.abs(shown) >= 1000 && step < SUFFIXES.length - 1) {
            shown /= 1000;
            step++;
        }
        if (step == 0) return String.valueOf(value);
        // 1000 gives 1.0, which is whole, so "1K"; 1999 truncates to "1.9K" rather than rounding.
        String text = Math.abs(shown) < 10 && shown != Math.floor(shown)
                ? String.format(Locale.US, "%.1f", (long) (shown * 10) / 10.0)
                : String.valueOf((long) shown);
        return text + SUFFIXES[step];
    }
}

/*
 * Small UI helpers: a short toast, and a byte count written with one decimal in powers of 1000 or
 * 1024.
 */
package services;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

public class Utils {

    public static void showToastText(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * For example 1500 gives "1.5 kB" with si and "1.5 KiB" without; below one unit, "999 B".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp counts whole units in the magnitude. For example, 2,500,000 with si gives a log
        // ratio of 2.13, so exp is 2, the prefix is "M" and the text is "2.5 MB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}

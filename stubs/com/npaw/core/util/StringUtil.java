// Stand-in for the analytics library's string helpers: only the rendition builder.
package com.npaw.core.util;

import java.util.Locale;

public final class StringUtil {
    private StringUtil() {}

    /** "WxH@bitrate", either part alone when the other is unknown, or null when neither is known. */
    public static String rendition(int width, int height, double bitrate) {
        String size = width > 0 && height > 0 ? width + "x" + height : null;
        String rate = null;
        if (bitrate >= 1_000_000) rate = String.format(Locale.US, "%.2fMbps", bitrate / 1_000_000);
        else if (bitrate >= 1_000) rate = String.format(Locale.US, "%.2fKbps", bitrate / 1_000);
        else if (bitrate > 0) rate = String.format(Locale.US, "%.0fbps", bitrate);
        if (size != null && rate != null) return size + "@" + rate;
        return size != null ? size : rate;
    }
}

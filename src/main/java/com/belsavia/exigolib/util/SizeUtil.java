/*
 * Formats a byte count as megabytes with one decimal.
 */
package com.belsavia.exigolib.util;

public class SizeUtil {
    /**
     * Divides by 1024 twice, e.g. 1572864 gives "1.5MB"; null gives an empty string, and the
     * decimal separator follows the default locale.
     */
    public static String bytesToMb(Long bytes) {
        String result;
        try {
            if (bytes != null) {
                double mb = (bytes.doubleValue() / 1024.0d) / 1024.0d;
                result = String.format("%.1f", mb) + "MB";
            } else {
                result = "";
            }
        } catch (Exception e) {
            result = bytes.toString();
        }
        return result;
    }
}

/*
 * Stands in for the private library com.anees4ever.dmsedit (no Maven artifact): formats decimal
 * degrees as degrees, minutes and seconds.
 */
package com.anees4ever.dmsedit;

import java.util.Locale;

public class DMS {

    /**
     * Formats a position as degrees, minutes and seconds (to a tenth) with hemisphere letters,
     * e.g. 12.971472, 77.594472 gives 12°58'17.3"N 77°35'40.1"E.
     */
    public static String parseDDtoDMS(double latitude, double longitude) {
        return toDMS(latitude, latitude < 0 ? 'S' : 'N') + " " + toDMS(longitude, longitude < 0 ? 'W' : 'E');
    }

    private static String toDMS(double value, char hemisphere) {
        // Rounded once, in tenths of a second, so 59.96" carries into the next minute.
        long tenths = Math.round(Math.abs(value) * 36000d);
        long degrees = tenths / 36000;
        long minutes = (tenths % 36000) / 600;
        double seconds = (tenths % 600) / 10d;
        return String.format(Locale.US, "%d°%d'%.1f\"%c", degrees, minutes, seconds, hemisphere);
    }
}

package main.java.com.selvavia._new_ui.module_scribbles.grid;

import java.util.Comparator;

/**
 * Compares sheet cell texts so that runs of digits are ordered by their numeric value: "2" comes
 * before "10" and "item 9" before "item 10". Other text compares without regard to case. Callers
 * pass "" instead of null.
 */
public class NaturalOrderComparator implements Comparator<String> {

    @Override
    public int compare(String a, String b) {
        int ia = 0, ib = 0;
        int la = a.length(), lb = b.length();

        while (ia < la && ib < lb) {
            char ca = a.charAt(ia);
            char cb = b.charAt(ib);

            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                // Both sides start a number here: take the whole digit run of each side.
                int sa = ia, sb = ib;
                while (ia < la && Character.isDigit(a.charAt(ia))) ia++;
                while (ib < lb && Character.isDigit(b.charAt(ib))) ib++;

                int result = compareNumbers(a.substring(sa, ia), b.substring(sb, ib));
                if (result != 0) return result;
            } else {
                int result = Character.compare(Character.toLowerCase(ca), Character.toLowerCase(cb));
                if (result != 0) return result;
                ia++;
                ib++;
            }
        }

        // The shorter text that is a prefix of the other comes first.
        if (ia < la) return 1;
        if (ib < lb) return -1;

        // Equal apart from case or leading zeros: fall back to plain order so the result is stable.
        return a.compareTo(b);
    }

    /**
     * Digit runs of any length are compared without parsing: leading zeros are dropped, then the
     * longer run is the greater number, and runs of equal length compare digit by digit.
     */
    private static int compareNumbers(String na, String nb) {
        String ta = stripZeros(na);
        String tb = stripZeros(nb);
        if (ta.length() != tb.length()) return ta.length() < tb.length() ? -1 : 1;
        return ta.compareTo(tb);
    }

    private static String stripZeros(String digits) {
        int i = 0;
        while (i < digits.length() - 1 && digits.charAt(i) == '0') i++;
        return digits.substring(i);
    }
}

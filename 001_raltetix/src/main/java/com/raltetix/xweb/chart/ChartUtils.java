package com.raltetix.xweb.chart;

import java.awt.Color;
import java.util.StringTokenizer;

/**
 * Parsing of chart parameter values.
 */
public class ChartUtils {

    /**
     * Colour from "#rrggbb", "0xrrggbb", "rrggbb" or the name of a java.awt.Color constant ("red", "lightGray",
     * "DARK_GRAY"); null for anything else.
     */
    public static Color createColor(String value) {
        if (value == null) {
            return null;
        }
        value = value.trim();
        try {
            return (Color) Color.class.getField(value).get(null);
        } catch (Exception e) {
            // not a colour name
        }
        try {
            return Color.decode(value.startsWith("#") || value.toLowerCase().startsWith("0x") ? value : "#" + value);
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    /**
     * Comma-separated numbers as Doubles, an invalid one left as null; null for a null or empty value.
     */
    public static Double[] getDoubleValues(String value) {
        if (value == null || value.length() == 0) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(value, ",");
        Double[] values = new Double[st.countTokens()];
        for (int i = 0; i < values.length; i++) {
            try {
                values[i] = Double.valueOf(st.nextToken());
            } catch (NumberFormatException nfe) {
                // left as null
            }
        }
        return values;
    }
}

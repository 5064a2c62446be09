package com.raltetix.xweb.chart;

import java.awt.Color;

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
        String[] tokens = value.split(",", -1);
        Double[] values = new Double[tokens.length];
        for (int i = 0; i < values.length; i++) {
            try {
                values[i] = Double.valueOf(tokens[i]);
            } catch (NumberFormatException nfe) {
                // left as null
            }
        }
        return values;
    }
}

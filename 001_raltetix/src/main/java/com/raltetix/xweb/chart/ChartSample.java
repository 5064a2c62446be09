package com.raltetix.xweb.chart;

import java.awt.Rectangle;

/**
 * One sample of a series: its value (null when missing), its selection state and the area it was last drawn
 * in (a bar or a point marker; null when not drawn).
 */
public class ChartSample {
    Double value;
    boolean selected;
    Rectangle bounds;

    public boolean isSelected() {
        return selected;
    }
}

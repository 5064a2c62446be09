/*
 * Stores a 7x7 marker rectangle in each sample's bounds in calculateChartData, or null for a
 * missing value. renderData then draws only from those stored bounds, so calculateChartData must
 * run first for the same samples and area.
 */
package com.raltetix.xweb.chart;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

/**
 * Draws each series as a line in its colour through one point per sample, in the middle of the sample's slot;
 * a missing value breaks the line. Each point has a square marker, larger when selected.
 */
public class LineChart extends Chart {

    public LineChart() {
        super(1, 1);
        chartType = "line";
    }

    @Override
    protected void calculateChartData(Rectangle rect, Rectangle labelRect) {
        // Each sample gets an equal slot of the width; for example, width 300 with 3 samples gives
        // slot 100, so sample 1 sits at rect.x + 150.
        double slot = rect.width / (double) getSampleCount();
        for (int series = 0; series < getSeriesCount(); series++) {
            for (int sample = 0; sample < getSampleCount(); sample++) {
                ChartSample cs = getSample(series, sample);
                int x = rect.x + (int) Math.round(slot * (sample + 0.5));
                int y = getY(getSampleValue(series, sample), series, rect);
                // The square runs from x-3 to x+3, so it is centred on the point; null bounds for
                // a missing value is what renderData uses to break the line.
                cs.bounds = cs.value == null ? null : new Rectangle(x - 3, y - 3, 7, 7);
            }
        }
    }

    @Override
    protected void renderData(Graphics g, Rectangle rect, Rectangle labelRect) {
        Graphics2D g2 = (Graphics2D) g;
        Stroke stroke = g2.getStroke();
        g2.setStroke(new BasicStroke(2));
        for (int series = 0; series < getSeriesCount(); series++) {
            g.setColor(getSampleColor(series));
            Rectangle last = null;
            for (int sample = 0; sample < getSampleCount(); sample++) {
                Rectangle bounds = getSample(series, sample).bounds;
                // A segment needs both this point and the previous one; a missing sample sets last
                // to null, so no line crosses the gap.
                if (bounds != null && last != null) {
                    g.drawLine((int) last.getCenterX(), (int) last.getCenterY(), (int) bounds.getCenterX(), (int) bounds.getCenterY());
                }
                last = bounds;
            }
        }
        // Puts the caller's stroke back so later drawing does not inherit the 2-pixel width.
        g2.setStroke(stroke);
        // Markers are drawn in a second pass so they cover the lines of every series.
        for (int series = 0; series < getSeriesCount(); series++) {
            for (int sample = 0; sample < getSampleCount(); sample++) {
                Rectangle bounds = getSample(series, sample).bounds;
                if (bounds != null) {
                    // A grow of 2 turns the 7x7 marker into 11x11 around the same centre.
                    int grow = isSelected(series, sample) ? 2 : 0;
                    g.setColor(getSampleColor(series));
                    g.fillRect(bounds.x - grow, bounds.y - grow, bounds.width + 2 * grow, bounds.height + 2 * grow);
                }
            }
        }
        paintValueLabels(g);
    }

    /**
     * One legend entry per series, as each line has its series' colour.
     */
    @Override
    protected String[] getLegendLabels() {
        String[] legend = new String[getSeriesCount()];
        for (int i = 0; i < legend.length; i++) {
            legend[i] = getSeriesLabel(i);
        }
        return legend;
    }
}

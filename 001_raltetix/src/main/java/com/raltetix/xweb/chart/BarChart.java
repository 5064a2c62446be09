package com.raltetix.xweb.chart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Draws each sample as a vertical bar from the zero line (or the nearest range edge) to its value. The samples
 * share the graph width in equal slots, in which the series stand side by side over 80% of the slot. With one
 * series each bar has its sample's colour, otherwise its series' colour; a selected bar is drawn darker.
 */
public class BarChart extends Chart {

    public BarChart() {
        super(1, 1);
        chartType = "bar";
    }

    @Override
    protected void calculateChartData(Rectangle rect, Rectangle labelRect) {
        int seriesCount = getSeriesCount(), sampleCount = getSampleCount();
        double slot = rect.width / (double) sampleCount, width = slot * 0.8 / seriesCount;
        for (int series = 0; series < seriesCount; series++) {
            int zero = getY(0, series, rect);
            for (int sample = 0; sample < sampleCount; sample++) {
                ChartSample cs = getSample(series, sample);
                int x = rect.x + (int) Math.round(slot * (sample + 0.1) + width * series);
                int y = getY(getSampleValue(series, sample), series, rect);
                cs.bounds = cs.value == null ? null
                        : new Rectangle(x, Math.min(y, zero), Math.max(1, (int) Math.round(width)), Math.abs(y - zero));
            }
        }
    }

    @Override
    protected void renderData(Graphics g, Rectangle rect, Rectangle labelRect) {
        int seriesCount = getSeriesCount();
        for (int series = 0; series < seriesCount; series++) {
            for (int sample = 0; sample < getSampleCount(); sample++) {
                Rectangle bounds = getSample(series, sample).bounds;
                if (bounds != null) {
                    Color color = getSampleColor(seriesCount == 1 ? sample : series);
                    if (isSelected(series, sample)) {
                        color = color.darker();
                    }
                    g.setColor(color);
                    g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                    g.setColor(color.darker());
                    g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
                }
            }
        }
        paintValueLabels(g);
    }
}

/*
 * Draws one or more pie charts on an AWT Graphics and maps mouse points back to the slice under
 * them. With one series there is a single pie whose slices are the samples; with several series
 * there is one pie per sample, laid out in a grid, whose slices are the series values. Painting
 * runs from render through renderData to paintPies, paintPie and paintPieSegment, then
 * paintStaticLabels. paintPie stores each slice's start angle and each pie's centre and diameter
 * in angles, pieCenter and pieWidth, and paintInsideLabel and checkSelection read those values
 * back from the last paint. Setters change a field, set hasChanged and call repaint, so the next
 * render redraws instead of reusing its cached image.
 */
package com.raltetix.xweb.chart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;

public class PieChart extends Chart {
    /**
     * Selection styles read by paintPie and paintSelectionMarker: TRIANGLE draws a smaller, darker
     * copy of the slice, CIRCLE draws a small bevelled dot inside it, and DETACHED draws no marker
     * but pushes the selected slice outward by detachedDistance.
     */
    public static final int SELECTION_STYLE_TRIANGLE = 0;
    public static final int SELECTION_STYLE_CIRCLE = 1;
    public static final int SELECTION_STYLE_DETACHED = 2;

    /**
     * Label placement styles. The style setters store any value other than INSIDE or OUTSIDE as
     * FLOATING, and paintStaticLabels draws both INSIDE and OUTSIDE labels at the same spot inside
     * the slice.
     */
    public static final int FLOATING = 0;
    public static final int INSIDE = 1;
    public static final int OUTSIDE = 2;

    private double pieDepth;
    private boolean seriesLabelsOn, sampleLabelsOn, percentLabelsOn, pieLabelsOn;
    private int percentDecimalCount, selectionStyle;
    private boolean sliceSeperatorOn;
    private Color sliceSeperatorColor;
    private double detachedDistance;
    /**
     * Per-slice detach distances keyed by Double(series * 1000000 + sample). A slice with no entry
     * reads as 0, and setting a distance of 0 removes the entry instead of storing it.
     */
    private Hashtable detachedSlices;
    private int percentLabelStyle, valueLabelStyle, seriesLabelStyle, sampleLabelStyle;
    private int selectedSample, selectedSeries;
    // rendering variables
    private double[][] angles;
    /**
     * One entry per pie: a single entry when there is one series, otherwise one per sample.
     * pieBounds holds each pie's grid cell, pieCenter its centre after any caption offset, and
     * pieWidth its diameter; all are filled during painting.
     */
    private Rectangle[] pieBounds;
    private Point[] pieCenter;
    private int[] pieWidth;

    /**
     * renderMode values for paintPieSegment: PAINT_2D fills and outlines the slice face, PAINT_3D
     * draws only the shaded side wall below the rim, and PAINT_ALL does both.
     */
    private static final int PAINT_2D = 0;
    private static final int PAINT_3D = 1;
    private static final int PAINT_ALL = 2;

    /**
     * Left empty because the pie geometry is worked out while painting, in calculatePieBounds and
     * paintPie, so nothing is prepared here.
     */
    @Override
    protected void calculateChartData(Rectangle rect,
                                      Rectangle labelRect) {
    }

    public int getSeriesLabelStyle(){
        return seriesLabelStyle;
    }

    /**
     * With several series each sample becomes its own pie. The grid cells are laid out first so
     * that pieBounds[sample] is ready, then that sample's value from every series is gathered into
     * one array whose entries become the pie's slices. With one series the whole bounds hold a
     * single pie whose slices are the sample values.
     */
    private void paintPies(Graphics g, Rectangle bounds) {
        int seriesCount = getSeriesCount();
        if (seriesCount != 1) {
            int sampleCount = getSampleCount();
            calculatePieBounds(bounds, sampleCount);
            for (int sample = 0; sample < sampleCount; sample++) {
                double[] values = new double[seriesCount];
                for (int series = 0; series < seriesCount; series++) {
                    values[series] = getSampleValue(series, sample);
                }
                paintPie(g, pieBounds[sample], values, sample);
            }
        } else {
            // Only slot 0 exists in this mode, and checkSelection hit-tests against it.
            pieBounds[0] = bounds;
            double[] values = getSampleValues(0);
            paintPie(g, bounds, values, 0);
        }
    }

    public boolean isPercentLabelsOn() {
        return percentLabelsOn;
    }

    public boolean isSampleLabelsOn() {
        return sampleLabelsOn;
    }

    public boolean isPieLabelsOn() {
        return pieLabelsOn;
    }

    /**
     * Draws one slice given in AWT degrees. startAngle is counted counter-clockwise from three
     * o'clock, and sweep is the positive number of degrees the slice runs clockwise, which is why
     * the arc calls pass -sweep. width and height are the full pie diameter, and detachment is a
     * fraction of the radius by which the slice is pushed outward.
     */
    private void paintPieSegment(Graphics g, Color sampleColor, double startAngle, double sweep,
                                 int width, int height, int centerX, int centerY, boolean selected,
                                 double detachment, int renderMode) {
        // check detachment
        if (detachment > 0 && sweep < 360) {
            // Negating the start and adding half the sweep gives the negated middle angle. Because
            // screen y grows downward, its cos and sin can be added to the centre directly.
            // Halving detachment scales the diameter to a radius, so a detachment of 0.1 on a
            // 200-pixel pie moves the slice 10 pixels along its middle. A slice of 360° or more is
            // not moved.
            double middleAngle = -startAngle + (sweep / 2D);
            double cosMiddle = Math.cos(middleAngle * (Math.PI / 180.0));
            double sinMiddle = Math.sin(middleAngle * (Math.PI / 180.0));
            detachment /= 2.0;
            int dxPos = (int) Math.round(cosMiddle * (width * detachment));
            int dyPos = (int) Math.round(sinMiddle * (height * detachment));

            centerX += dxPos;
            centerY += dyPos;
        }
        // paint 3D side
        if ((renderMode == PAINT_3D) || (renderMode == PAINT_ALL)) {
            double startAngle2 = startAngle * (Math.PI / 180.0);
            double endAngle2 = (startAngle - sweep) * (Math.PI / 180.0);
            // get depth
            int depth = (int) Math.round((double) width);
            // drawVLine adds one pixel to each stroke's end, and also to its start for rim points
            // on the upper half, so the wall starts just under the outline drawn by the 2D pass.
            int drawVLine = 1;
            int marginx2 = width / 2;
            int marginy2 = height / 2;

            // get step size from the arc length of the sweep
            double sweepRatio = Math.abs(startAngle2 - endAngle2) / (2 * Math.PI);
            double circumference = Math.PI * Math.max(width, height);
            double stepCount = sweepRatio * circumference;
            // stepCount is the arc length, in pixels, of the sweep on a circle of diameter
            // max(width, height), so stepSize works out to 2 / diameter radians, about one pixel
            // of rim per stroke; a 200-pixel pie steps 0.01 rad. A zero sweep gives 0 / 0, which
            // is NaN and fails the stepSize > 0 test, so nothing is drawn.
            double stepSize = Math.abs(startAngle2 - endAngle2) / stepCount;
            if (stepSize > 0) {
                double angle = startAngle2;
                double lastAngle = startAngle2;
                g.setColor(sampleColor.darker().darker());
                // The decrement comes before the stroke, so the last stroke can land up to one
                // step past endAngle2.
                while (angle >= endAngle2) {
                    angle -= stepSize;
                    int dx = (int) Math.round(Math.cos(angle) * marginx2);
                    int dy = (int) Math.round(Math.sin(angle) * marginy2);

                    // dy < 0 means the rim point lies below the centre on screen, because the
                    // drawn y is centerY - dy.
                    if (dy < 0) {
                        g.drawLine(centerX + dx, centerY - dy, centerX + dx, centerY - dy + depth + drawVLine);
                    } else {
                        g.drawLine(centerX + dx, centerY - dy + drawVLine, centerX + dx, centerY - dy + depth + drawVLine + drawVLine);
                    }
                    lastAngle = angle;
                }
            }
        }
        if ((renderMode == PAINT_2D) || (renderMode == PAINT_ALL)) {
            int x = centerX - width / 2;
            int y = centerY - height / 2;
            g.setColor(sampleColor);
            // fillArc with width + 1 covers the same pixel area that drawArc covers with width, so
            // the fill and the darker border line up.
            g.fillArc(x, y, width + 1, height + 1, (int) Math.round(startAngle), (int) Math.round(-sweep));

            g.setColor(sampleColor.darker());
            g.drawArc(x, y, width, height, (int) Math.round(startAngle), (int) Math.round(-sweep));
        }
        if (selected) {
            // The marker receives the negated start and sweep, so inside paintSelectionMarker the
            // expression start - sweep / 2 is again the negated middle used for screen offsets.
            paintSelectionMarker(g, sampleColor, (int) Math.round(-startAngle), (int) Math.round(-sweep), width, height, centerX, centerY, selectionStyle);
        }

    }

    /**
     * Sets percent label style
     *
     * @param labelStyle int
     */
    public void setPercentLabelStyle(int labelStyle) {
        // Starts at FLOATING, so any value other than INSIDE or OUTSIDE is stored as FLOATING.
        // Setting hasChanged makes the next render redraw instead of reusing its cached image.
        percentLabelStyle = PieChart.FLOATING;
        if (labelStyle == PieChart.INSIDE || labelStyle == PieChart.OUTSIDE) {
            percentLabelStyle = labelStyle;
        }
        hasChanged = true;
        repaint();

    }

    /**
     * Gets percent label style
     *
     * @return int
     */
    public int getPercentLabelStyle() {
        return percentLabelStyle;
    }

    /**
     * Sets sample label style
     *
     * @param labelStyle int
     */
    public void setSampleLabelStyle(int labelStyle) {
        // Same fallback as the percent style: unknown values become FLOATING.
        sampleLabelStyle = PieChart.FLOATING;
        if (labelStyle == PieChart.INSIDE || labelStyle == PieChart.OUTSIDE) {
            sampleLabelStyle = labelStyle;
        }
        hasChanged = true;
        repaint();
    }

    /**
     * Gets sample label style
     *
     * @return int
     */
    public int getSampleLabelStyle() {
        return sampleLabelStyle;
    }

    /**
     * Sets distances for detached slices
     *
     * @param dDistance double
     */
    public void setDetachedDistance(double dDistance) {
        // Stored as given; only setParameter clamps negative values to 0. The value is a fraction
        // of the pie radius, applied to a selected slice under the DETACHED style in paintPie,
        // checkSelection and paintInsideLabel.
        this.detachedDistance = dDistance;
        hasChanged = true;
        repaint();
    }

    /**
     * Gets detached distance
     *
     * @return double
     */
    public double getDetachedDistance() {
        return detachedDistance;
    }

    /**
     * Sets detached slice distance
     *
     * @param series int
     * @param sample int
     * @param dDistance double
     */
    public void setDetachedSlice(int series, int sample, double dDistance) {
        // The key packs series and sample into one number. It stays distinct only while sample is
        // below 1,000,000 and series * 1,000,000 fits in an int. getDetachedSlice builds the same
        // Double key for its lookup.
        Double keyTmp = new Double(series * 1000000 + sample);
        if (dDistance != 0) {
            detachedSlices.put(keyTmp, new Double(dDistance));
        } else {
            detachedSlices.remove(keyTmp);
        }
        hasChanged = true;
        repaint();

    }

    /**
     * Gets detached slice distance
     *
     * @param series int
     * @param sample int
     * @return double
     */
    public double getDetachedSlice(int series, int sample) {
        // Slices that were never set, or were set to 0, have no entry and return 0.
        Double keyTmp = new Double(series * 1000000 + sample);
        Double valueTmp = (Double) detachedSlices.get(keyTmp);
        if (valueTmp != null) {
            return valueTmp.doubleValue();
        }
        return 0;
    }

    /**
     * Is slice seperator turned on
     *
     * @return boolean
     */
    public boolean isSliceSeperatorOn() {
        return sliceSeperatorOn;
    }

    /**
     * Gets percentage value for the specified series/sample
     *
     * @param series int
     * @param sample int
     * @return double
     */
    public double getPercentValue(int series, int sample) {
        if (series < 0 || series >= getSeriesCount()) {
            throw new IllegalArgumentException("Invalid series index: " + series);
        }
        if (sample < 0 || sample >= getSampleCount()) {
            throw new IllegalArgumentException("Invalid sample index: " + sample);
        }
        // With one series the result is the sample's share of all samples in the single pie. With
        // several series it is the series' share within that sample's pie, matching how paintPies
        // builds slices. Values at or below zero add nothing to the total and report 0, so for
        // values 30, 10 and -5 the first gives 30 / 40 * 100 = 75. The one-series branch does not
        // use the series argument, which validation has already limited to 0.
        int seriesCount = getSeriesCount();
        if (seriesCount == 1) {
            int sampleCount = getSampleCount();
            double totValue = 0;
            for (int i = 0; i < sampleCount; i++) {
                double valueTmp = getSampleValue(0, i);
                if (valueTmp > 0) {
                    totValue += valueTmp;
                }
            }
            double value = getSampleValue(0, sample);
            if (value > 0) {
                return (value / totValue) * 100.0;
            } else {
                return 0;
            }
        } else {
            double totValue = 0;
            for (int i = 0; i < seriesCount; i++) {
                double valueTmp = getSampleValue(i, sample);
                if (valueTmp > 0) {
                    totValue += valueTmp;
                }
            }
            double value = getSampleValue(series, sample);
            if (value > 0) {
                return (value / totValue) * 100.0;
            }
        }

        return 0;
    }

    /**
     * Receives negated angles from paintPieSegment, so startAngle - sweepAngle / 2 is the negated
     * middle of the slice and its cos and sin map straight onto screen x and y. Styles other than
     * CIRCLE and TRIANGLE, including DETACHED, draw nothing here.
     */
    private void paintSelectionMarker(Graphics g, Color sampleColor, double startAngle,
                                      double sweepAngle, int width, int height, int centerX, int centerY, int selectionStyle) {

        if (selectionStyle == SELECTION_STYLE_CIRCLE) {
            double markerAngle = startAngle - (sweepAngle / 2.0);
            double markerRad = markerAngle * (Math.PI / 180.0);
            // The dot sits 0.4 of the diameter from the centre, 80% of the way to the rim. For a
            // 200-pixel pie it sits 80 pixels out and is 12 pixels wide (200 / 16, never below 3).
            double markerX = ((double) width * 0.4) * (Math.cos(markerRad));
            int markerXInt = (int) Math.round(markerX);
            markerXInt += centerX;
            double markerY = ((double) height * 0.4) * (Math.sin(markerRad));
            int markerYInt = (int) Math.round(markerY);
            markerYInt += centerY;

            int markerWidth = Math.max(width / 16, 3);
            int markerHeight = Math.max(height / 16, 3);

            int x = markerXInt - markerWidth / 2;
            int y = markerYInt - markerHeight / 2;

            // The dot is filled dark and then ringed with arcs. The half from 45° to 225° (upper
            // left) gets darker shades and the other half lighter ones, which gives a bevelled
            // look.
            g.setColor(sampleColor.darker());
            g.fillOval(x, y, markerWidth, markerHeight);

            g.setColor(sampleColor.darker());
            g.drawArc(x, y, markerWidth, markerHeight, 45, 180);

            g.setColor(sampleColor.darker().darker());
            g.drawArc(x + 1, y + 1, markerWidth - 2, markerHeight - 2, 45, 180);

            g.setColor(sampleColor);
            g.drawArc(x + 1, y + 1, markerWidth - 2, markerHeight - 2, 45, -180);

            g.setColor(sampleColor.brighter());
            g.drawArc(x, y, markerWidth, markerHeight, 45, -180);

        } else if (selectionStyle == SELECTION_STYLE_TRIANGLE) {
            // The triangle style is a darker copy of the slice at 70% of the pie size, shifted 10%
            // of the width toward the slice middle. Negating startAngle back gives the AWT start
            // angle again.
            double markerAngle = startAngle - (sweepAngle / 2.0);
            double markerRad = markerAngle * (Math.PI / 180.0);

            // For a 200-pixel pie the marker is 140 pixels across, and its centre sits 20 pixels
            // from the pie centre toward the slice middle.
            int markerWidth = (int) Math.round(width * 0.7);
            int markerHeight = (int) Math.round(height * 0.7);
            double xDbl = (width * 0.1) * Math.cos(markerRad);
            double yDbl = (height * 0.1) * Math.sin(markerRad);
            int x = (int) Math.round(xDbl);
            int y = (int) Math.round(yDbl);
            x += centerX;
            y += centerY;
            x -= (int) Math.round(markerWidth / 2.0);
            y -= (int) Math.round(markerHeight / 2.0);

            g.setColor(sampleColor.darker());
            g.fillArc(x,
                      y,
                      markerWidth + 1,
                      markerHeight + 1,
                      (int) -Math.round(startAngle), (int) Math.round(sweepAngle));
        }
    }

    /**
     * Sets percentage labels on / off
     *
     * @param flag boolean
     */
    public void setPercentLabelsOn(boolean flag) {
        // paintStaticLabels draws percent labels only when the percent style is INSIDE or OUTSIDE;
        // with the default FLOATING style it skips them.
        percentLabelsOn = flag;
        hasChanged = true;
        repaint();
    }

    /**
     * Sets sample labels on / off
     *
     * @param flag boolean
     */
    public void setSampleLabelsOn(boolean flag) {
        sampleLabelsOn = flag;
        hasChanged = true;
        repaint();
    }

    /**
     * Returns if series labels on / off
     *
     * @return boolean
     */
    public boolean isSeriesLabelsOn() {
        return seriesLabelsOn;
    }

    /**
     * Sets pie labels on / off
     *
     * @param flag boolean
     */
    public void setPieLabelsOn(boolean flag) {
        // When on, paintPie shrinks each pie's diameter by one label height and draws the caption
        // below the pie.
        pieLabelsOn = flag;
        hasChanged = true;
        repaint();
    }

    /**
     * Paints one pie in rect. It works out the diameter and centre and records them, turns values
     * into slice start angles, then paints the slices, the optional separator lines and the
     * optional caption. pie indexes pieCenter and pieWidth; with several series it is also the
     * sample whose column of angles is filled.
     */
    private void paintPie(Graphics g, Rectangle rect, double[] values, int pie) {
        if ((rect == null) || (rect.width <= 0) || (rect.height <= 0)) {
            return;
        }

        // get width and height
        int width = Math.min(rect.width, rect.height);
        // The pie is round: its diameter is the smaller side of rect and it is centred in rect, so
        // a 300×200 cell gives a 200-pixel pie with 50 pixels free on the left and right.
        int height = width;
        int centerX = rect.x + rect.width / 2;
        int centerY = rect.y + rect.height / 2;

        // Falls back to the component font when pieLabelFont is not set. fm, taken from this font,
        // places the caption under the pie.
        Font labelFont = getFont("pieLabelFont");
        if (labelFont != null) {
            g.setFont(labelFont);
        } else {
            g.setFont(getFont());
        }

        FontMetrics fm = g.getFontMetrics();

        // do pie labels
        if (pieLabelsOn) {
            // Reserves one label height for the caption. A 200-pixel pie with a 14-pixel label
            // shrinks to 186 pixels and its centre moves up 7.
            Font fontTmp = getFont("pieLabelFont");
            String labelTmp = getSampleLabel(pie);
            Dimension dimTmp = getLabelSize(labelTmp, fontTmp);
            // adjust width
            width -= dimTmp.height;
            height = width;
            // adjust center
            centerY -= dimTmp.height / 2;
        }

        // save center, width
        pieCenter[pie].x = centerX;
        // The centre and diameter are recorded before painting, so checkSelection and
        // paintInsideLabel can later rebuild each slice's position from them.
        pieCenter[pie].y = centerY;
        pieWidth[pie] = width;

        // get values sum
        double valuesSum = 0;
        // Only positive values count toward the total. When every value is zero or below, the
        // division below is therefore never reached.
        for (int i = 0; i < values.length; i++) {
            if (values[i] > 0) {
                valuesSum += values[i];
            }
        }
        // get starting angle
        double pAngle = 90;
        // go over samples
        int seriesCount = getSeriesCount();
        // Slice starts run clockwise from 90° (twelve o'clock) in AWT degrees, each slice
        // subtracting its share of 360. The last slice therefore ends at 90 - 360 = -270, the
        // value used below as the end of the final slice. For values 1, 1 and 2 the starts are 90,
        // 0 and -90. With one series the starts go into angles[0][sample]; otherwise into
        // angles[series][pie], where this loop's index is a series.
        for (int sample = 0; sample < values.length; sample++) {
            double percent = values[sample] > 0 ? values[sample] / valuesSum : 0;
            double angle = percent * 360;
            if (seriesCount == 1) {
                angles[0][sample] = pAngle;
            } else {
                angles[sample][pie] = pAngle;
            }

            pAngle -= angle;
        }

        // go over values again
        for (int sample = 0; sample < values.length; sample++) {
            // Each slice runs from its own start to the next slice's start, or to -270 for the
            // last slice, so its sweep is pAngle2 - nextAngle. A value of zero or below leaves the
            // next start equal to its own start, so that slice is skipped. If every value is zero
            // or below, all starts stay at 90 and only the last entry, which ends at -270, is
            // painted, as a full circle.
            double nextAngle = -270;
            double pAngle2 = nextAngle;
            if (seriesCount == 1) {
                if (sample < angles[0].length - 1) {
                    nextAngle = angles[0][sample + 1];
                }
                pAngle2 = angles[0][sample];
            } else {
                if (sample < angles.length - 1) {
                    nextAngle = angles[sample + 1][pie];
                }
                pAngle2 = angles[sample][pie];
            }
            if (pAngle2 != nextAngle) {
                // paint pie
                boolean selected = false;
                if (seriesCount == 1) {
                    selected = isSelected(0, sample);
                } else {
                    selected = isSelected(sample, pie);
                }
                // get detach distance
                double detachDistance = 0;
                // A selected slice under the DETACHED style uses the chart-wide detachedDistance.
                // Any other slice uses its own entry from detachedSlices, which is 0 when there is
                // none. Segments are painted with PAINT_2D.
                if (selected && selectionStyle == PieChart.SELECTION_STYLE_DETACHED) {
                    detachDistance = detachedDistance;
                } else {

                    if (seriesCount == 1) {
                        detachDistance = getDetachedSlice(0, sample);
                    } else {
                        detachDistance = getDetachedSlice(sample, pie);
                    }
                }
                paintPieSegment(g, getSampleColor(sample), pAngle2, pAngle2 - nextAngle,
                                width, height, centerX, centerY, selected, detachDistance, PieChart.PAINT_2D);
            }
        }

        // Separators run from the centre to the rim at each slice's start angle, which is negated
        // for screen coordinates as in paintPieSegment. They start from the undetached centre. A
        // null sliceSeperatorColor means each separator uses a darker shade of its slice's colour.
        if (sliceSeperatorOn) {
            for (int sample = 0; sample < values.length; sample++) {
                double pAngle2 = 0;
                if (seriesCount == 1) {
                    pAngle2 = angles[0][sample];
                } else {
                    pAngle2 = angles[sample][pie];
                }
                // paint sample seperator
                double pAngle2Rad = -pAngle2 * (Math.PI / 180.0);
                double dx = Math.cos(pAngle2Rad) * ((double) width * 0.5);
                int dxInt = (int) Math.round(dx);

                double dy = Math.sin(pAngle2Rad) * ((double) height * 0.5);
                int dyInt = (int) Math.round(dy);

                int cx = centerX + dxInt;
                int cy = centerY + dyInt;

                // paint seperator
                if (sliceSeperatorColor != null) {
                    g.setColor(sliceSeperatorColor);
                } else {
                    g.setColor(getSampleColor(sample).darker());
                }

                g.drawLine(centerX, centerY, cx, cy);

            }
        }

        // check pie labels
        // do pie labels
        if (pieLabelsOn) {
            // With one series the caption is the series label of the single pie; with several
            // series it is this pie's sample label. The baseline sits half the diameter below the
            // centre, plus the font height minus its descent, plus 2 pixels. A null or blank label
            // draws nothing.
            String labelTmp = "";
            // check series count
            if (seriesCount == 1) {
                labelTmp = getSeriesLabel(pie);
            } else {
                labelTmp = getSampleLabel(pie);
            }

            Font fontTmp = getFont("pieLabelFont");
            if (labelTmp != null && labelTmp.trim().length() > 0) {
                Dimension dimTmp = getLabelSize(labelTmp, fontTmp);
                // paint label
                int x = centerX - (dimTmp.width / 2);
                int y = centerY + (height / 2);
                y += fm.getHeight() - fm.getDescent();
                y += 2;
                Color labelColor = getSampleLabelColor(pie);
                g.setColor(labelColor != null ? labelColor : getForeground());
                paintLabel(g, labelTmp, x, y, dimTmp, PieChart.FLOATING, 0);
            }
        }

    }

    /**
     * Joins the enabled parts in the order series label, sample label, value, percent, with " : "
     * between them. No separator follows a part that ends in a newline, so labels with line breaks
     * stack the parts instead. Out-of-range indices give an empty string. With sample label
     * Apples, value 12, prefix $ and percent 25, the result is Apples : $12 : 25% when
     * formatNumber renders those numbers plainly.
     */
    private String constructLabel(int series, int sample, boolean series_on, boolean sample_on, boolean value_on, boolean percent_on) {
        int seriesCount = getSeriesCount();
        int sampleCount = getSampleCount();
        if (series < 0 || series >= seriesCount || sample < 0 || sample >= sampleCount) {
            return "";
        }
        // check valueLabelPrefix and valueLabelPostfix
        String prefix = getLabel("valueLabelPrefix_" + series);
        // A per-series label named valueLabelPrefix_N or valueLabelPostfix_N overrides the plain
        // key. The prefix and postfix wrap only the value part.
        if (prefix == null) {
            prefix = getLabel("valueLabelPrefix");
        }
        String postfix = getLabel("valueLabelPostfix_" + series);
        if (postfix == null) {
            postfix = getLabel("valueLabelPostfix");
        }
        // check series label
        String label = null;
        if (series_on) {
            label = getSeriesLabel(series);
        }
        // get sample label
        String sampleLabel = null;
        if (sample_on) {
            sampleLabel = getSampleLabel(sample);
        }
        // get value label
        String valueLabel = null;
        if (value_on) {
            double value = getSampleValue(series, sample);
            valueLabel = formatNumber(value, getSampleDecimalCount(series));
        }
        if (prefix != null && valueLabel != null) {
            valueLabel = prefix + valueLabel;
        }
        if (postfix != null && valueLabel != null) {
            valueLabel += postfix;
        }
        // check percent label
        String percentLabel = null;
        if (percent_on) {
            double percent = getPercentValue(series, sample);
            percentLabel = formatNumber(percent, getPercentDecimalCount()) + "%";
        }
        StringBuffer buffer = new StringBuffer();
        // check
        if (label != null) {
            buffer.append(label);
            if (!label.endsWith("\n")) {
                if (sampleLabel != null || valueLabel != null || percentLabel != null) {
                    buffer.append(" : ");
                }
            }
        }
        if (sampleLabel != null) {
            buffer.append(sampleLabel);
            if (!sampleLabel.endsWith("\n")) {
                if (valueLabel != null || percentLabel != null) {
                    buffer.append(" : ");
                }
            }
        }
        if (valueLabel != null) {
            buffer.append(valueLabel);
            if (!valueLabel.endsWith("\n")) {
                if (percentLabel != null) {
                    buffer.append(" : ");
                }
            }
        }
        if (percentLabel != null) {
            buffer.append(percentLabel);
        }
        return buffer.toString();
    }

    /**
     * Draws the combined INSIDE and OUTSIDE labels for every series and sample after the pies,
     * using the geometry paintPie has just stored. Series labels are included only when there is
     * more than one series.
     */
    private void paintStaticLabels(Graphics g) {
        if (g == null) {
            return;
        }
        // get series count
        int seriesCount = getSeriesCount();
        // check if any label is on
        boolean anyStaticLabelOn = (percentLabelsOn && percentLabelStyle != PieChart.FLOATING);
        // anyStaticLabelOn becomes true when at least one label kind is on with INSIDE or OUTSIDE style. If
        // none is, nothing is painted here, and FLOATING (0) labels are never painted by this
        // method.
        anyStaticLabelOn |= (isValueLabelsOn() && valueLabelStyle != PieChart.FLOATING);
        anyStaticLabelOn |= (sampleLabelsOn && sampleLabelStyle != PieChart.FLOATING);
        anyStaticLabelOn |= (seriesLabelsOn && seriesCount > 1 && seriesLabelStyle != PieChart.FLOATING);
        if (!anyStaticLabelOn) {
            return;
        }
        // get font
        Font labelFont = getFont("insideLabelFont");
        g.setFont(labelFont);
        // get font metrics
        FontMetrics fm = g.getFontMetrics();
        int sampleCount = getSampleCount();

        // percent on
        boolean percent_on = percentLabelsOn && percentLabelStyle != PieChart.FLOATING;
        // value on
        boolean value_on = isValueLabelsOn() && valueLabelStyle != PieChart.FLOATING;
        // series on
        boolean series_on = seriesLabelsOn && seriesCount > 1 && seriesLabelStyle != PieChart.FLOATING;
        // sample on
        boolean sample_on = sampleLabelsOn && sampleLabelStyle != PieChart.FLOATING;

        // Every series and sample pair gets a label built from the same flags as the check above,
        // so parts with the FLOATING style are left out of the text.
        for (int series = 0; series < seriesCount; series++) {
            for (int sample = 0; sample < sampleCount; sample++) {
                String label = constructLabel(series, sample, series_on, sample_on, value_on, percent_on);
                paintInsideLabel(g, label, series, sample, labelFont, fm);
            }
        }
    }

    /**
     * Sets value label style
     *
     * @param labelStyle int
     */
    public void setValueLabelStyle(int labelStyle) {
        this.valueLabelStyle = PieChart.FLOATING;
        if (labelStyle == PieChart.INSIDE || labelStyle == PieChart.OUTSIDE) {
            this.valueLabelStyle = labelStyle;
        }
        hasChanged = true;
        repaint();

    }

    /**
     * Gets value label style
     *
     * @return int
     */
    public int getValueLabelStyle() {
        return valueLabelStyle;
    }

    /**
     * Sets slice seperator on / off
     *
     * @param flag boolean
     */
    public void setSliceSeperatorOn(boolean flag) {
        this.sliceSeperatorOn = flag;
        hasChanged = true;
        repaint();
    }

    /**
     * Checks the selection state of specified point. The function returns
     * with the sample which contains specified point
     *
     * @param point Point
     * @return ChartSample
     */
    @Override
    public ChartSample checkSelection(Point point) {
        // The base class is asked first and its hit wins; otherwise the point is tested against
        // the pies as they were last painted.
        ChartSample sample = super.checkSelection(point);
        if (sample != null) {
            return sample;
        } else {
            // go over pie bounds to find specified point
            int pieIndex = -1;
            Rectangle pieBoundsTmp = null;
            // The first cell that contains the point selects the pie. A point outside every cell
            // returns the base result, which is null on this path.
            for (int i = 0; i < pieBounds.length; i++) {
                Rectangle rectTmp = pieBounds[i];
                if (rectTmp != null && rectTmp.contains(point)) {
                    pieIndex = i;
                    break;
                }
            }
            if (pieIndex < 0) {
                return sample;
            }
            // adjust point, so we can use it with calculations
            point.x -= pieCenter[pieIndex].x;
            // The caller's Point is shifted in place to be relative to the pie centre, and it
            // stays shifted after this method returns.
            point.y -= pieCenter[pieIndex].y;
            // get angle
            double angle = java.lang.Math.atan2(point.y, point.x);
            // 57.29577951308232 is 180 / π. On screen coordinates, where y grows downward, atan2
            // gives a clockwise angle, so negating it yields AWT degrees in [-180, 180). Angles
            // above 90 are then moved down by 360, so the range becomes (-270, 90], the same span
            // the slice starts cover. A point straight to the right of the centre gives 0.
            angle = -(angle * 57.29577951308232);
            if (angle > 90 && angle <= 180) {
                angle += -360;
            }
            int seriesCount = getSeriesCount();
            double min = 0, max = 0;
            double middleAngle = 0;
            // Slice i covers [min, max), from the next start up to its own start, and the last
            // slice ends at -270 as in paintPie. With starts 90, 0 and -90, a point at 45° falls
            // in slice 0 and one at -100° in slice 2. middleAngle keeps the slice's middle for the
            // detach check below.
            if (seriesCount == 1) {
                int sampleCount = getSampleCount();
                for (int i = 0; i < sampleCount; i++) {
                    if (i < sampleCount - 1) {
                        min = Math.min(angles[0][i], angles[0][i + 1]);
                        max = Math.max(angles[0][i], angles[0][i + 1]);
                    } else {
                        min = Math.min(angles[0][i], -270);
                        max = Math.max(angles[0][i], -270);
                    }
                    if (!(angle < min || angle >= max)) {
                        sample = getSample(0, i);
                        middleAngle = (min + max) / 2.0;
                        break;
                    }
                }
            } else {
                // With several series the slices of this pie are the series, read from column
                // pieIndex of angles.
                for (int i = 0; i < seriesCount; i++) {
                    if (i < seriesCount - 1) {
                        min = Math.min(angles[i][pieIndex], angles[i + 1][pieIndex]);
                        max = Math.max(angles[i][pieIndex], angles[i + 1][pieIndex]);
                    } else {
                        min = Math.min(angles[i][pieIndex], -270);
                        max = Math.max(angles[i][pieIndex], -270);
                    }
                    if (!(angle < min || angle >= max)) {
                        sample = getSample(i, pieIndex);
                        middleAngle = (min + max) / 2.0;
                        break;
                    }
                }
            }
            // check sample if it is selected and detached style is on
            if (sample != null && sample.isSelected() &&
                selectionStyle == PieChart.SELECTION_STYLE_DETACHED) {
                // A detached slice is drawn pushed out by detachedDistance times the radius along
                // its middle, so the point is moved back by that offset and the angle test is
                // repeated. middleAngle is in AWT degrees here, which is why x and y take opposite
                // signs. A point that misses the shifted slice returns null.
                double radianAngle = middleAngle * (Math.PI / 180.0);
                point.x -= Math.cos(radianAngle) * pieWidth[pieIndex] * 0.5 * detachedDistance;
                point.y += Math.sin(radianAngle) * pieWidth[pieIndex] * 0.5 * detachedDistance;
                angle = java.lang.Math.atan2(point.y, point.x);
                angle = -(angle * 57.29577951308232);
                if (angle > 90 && angle <= 180) {
                    angle += -360;
                }
                if (angle < min || angle >= max) {
                    return null;
                }
            }
            // check in pie range
            double r = Math.sqrt((point.x * point.x) + (point.y * point.y));
            int radius = pieWidth[pieIndex] / 2;
            if (r > radius) {
                return null;
            }
        }
        return sample;
    }

    /**
     * Renders chart data
     *
     * @param g             Graphics
     * @param rect          Rectangle
     * @param labelRect     Rectangle
     */

    @Override
    protected void renderData(Graphics g, Rectangle rect,
                              Rectangle labelRect) {
        // The pies must be painted before the static labels, because paintInsideLabel reads the
        // angles, centres and widths that paintPie stores.
        paintPies(g, rect);
        paintStaticLabels(g);
    }

    /**
     * Resets the chart object
     */
    @Override
    public void reset() {
        // Restores the defaults: labels off, no percent decimals, triangle selection, separators
        // on in the slice colours, a detach distance of 0.1 and FLOATING label styles. The
        // detached-slice table is emptied only when it exists.
        super.reset();
        sampleLabelsOn = false;
        // Chained assignment: percentLabelsOn and pieLabelsOn both become false.
        percentLabelsOn = 
        pieLabelsOn = false;
        percentDecimalCount = 0;
        selectionStyle = PieChart.SELECTION_STYLE_TRIANGLE;
        sliceSeperatorOn = true;
        sliceSeperatorColor = null;
        detachedDistance = 0.1;
        if (detachedSlices != null) {
            detachedSlices.clear();
        }
        percentLabelStyle = PieChart.FLOATING;
        valueLabelStyle = PieChart.FLOATING;
        sampleLabelStyle = PieChart.FLOATING;
        seriesLabelStyle = PieChart.FLOATING;
        // Chained assignment: selectedSample and selectedSeries both become -1.
        selectedSample =
            selectedSeries = -1;
    }

    /**
     * Contructs a pie chart with one series and one sample
     */
    public PieChart() {
        this(1);
    }

    /**
     * Constructs a pie chart with one series and specified number of samples
     *
     * @param sampleCount int
     */
    public PieChart(int sampleCount) {
        this(1, sampleCount);
    }

    /**
     * Constructs a pie chart with seriesCount and sampleCount
     *
     * @param seriesCount int
     * @param sampleCount int
     */
    public PieChart(int seriesCount,
                    int sampleCount) {
        // The array sizes follow the layout: angles has one row per series and one column per
        // sample, and each per-pie array has a single slot for one series or one slot per sample
        // otherwise. Every slot gets an empty Rectangle and Point, so calculatePieBounds and
        // paintPie can write into existing objects.
        super(seriesCount, sampleCount);
        chartType = "pie";
        // init angles array
        angles = new double[seriesCount][sampleCount];
        // init detach slices table
        detachedSlices = new Hashtable();
        // get indices
        pieBounds = new Rectangle[seriesCount == 1 ? 1 : sampleCount];
        pieCenter = new Point[pieBounds.length];
        pieWidth = new int[pieBounds.length];
        for (int i = 0; i < pieBounds.length; i++) {
            pieBounds[i] = new Rectangle();
            pieCenter[i] = new Point();
        }
    }

    /**
     * Sets decimal count for percent labels
     *
     * @param decimalCount int
     */
    public void setPercentDecimalCount(int decimalCount) {
        // Stored unchecked; constructLabel passes it to formatNumber for percent labels.
        percentDecimalCount = decimalCount;
        hasChanged = true;
        repaint();
    }

    /**
     * Gets percent labels decimal count
     *
     * @return int
     */
    public int getPercentDecimalCount() {
        return percentDecimalCount;
    }

    /**
     * Sets seperator color
     *
     * @param color Color
     */
    public void setSliceSeperatorColor(Color color) {
        // null means each separator is drawn in a darker shade of its slice's colour.
        sliceSeperatorColor = color;
        hasChanged = true;
        repaint();
    }

    /**
     * Gets slice seperator color
     *
     * @return Color
     */
    public Color getSliceSeperatorColor() {
        return sliceSeperatorColor;
    }

    /**
     * Sets the specified font
     *
     * @param fontName String
     * @param font     Font
     */
    @Override
    public void setFont(String fontName, Font font) {
        super.setFont(fontName, font);
    }

    /**
     * Sets selection style
     *
     * @param style int
     */
    public void setSelectionStyle(int style) {
        // Any int is stored. Values other than the three SELECTION_STYLE constants draw no marker
        // and detach nothing.
        selectionStyle = style;
        hasChanged = true;
        repaint();
    }

    /**
     * Gets selection style
     *
     * @return int
     */
    public int getSelectionStyle() {
        return selectionStyle;
    }

    /**
     * Renders chart
     *
     * @param g Graphics
     */
    @Override
    public void render(Graphics g) {
        // Draws through an offscreen image unless servlet mode is on, in which case the unbuffered
        // path is taken.
        render(g, !isServletModeOn());
    }

    /**
     * Sets series labels on / off
     *
     * @param flag boolean
     */
    public void setSeriesLabelsOn(boolean flag) {
        seriesLabelsOn = flag;
        hasChanged = true;
        repaint();
    }

    /**
     * Checks data integrity. The function is called internally, there is no
     * need to call it from outside.
     */
    @Override
    protected void checkDataIntegrity() {
        // Rebuilds angles and the per-pie arrays for the current series and sample counts and
        // drops the stored geometry. Until the next paint fills them again, checkSelection finds
        // no pie, because the empty rectangles contain no point.
        super.checkDataIntegrity();
        // refresh angles
        int seriesCount = getSeriesCount();
        int sampleCount = getSampleCount();
        angles = new double[seriesCount][sampleCount];
        // get indices
        pieBounds = new Rectangle[seriesCount == 1 ? 1 : sampleCount];
        pieCenter = new Point[pieBounds.length];
        pieWidth = new int[pieBounds.length];
        for (int i = 0; i < pieBounds.length; i++) {
            pieBounds[i] = new Rectangle();
            pieCenter[i] = new Point();
        }
    }

    /**
     * In buffered mode a cached offscreen image is reused until hasChanged is set, while
     * unbuffered drawing always repaints. Overlay charts compute their data first. Then the title,
     * this chart's data, the overlays and the legend are painted in that order, so later layers
     * cover earlier ones.
     */
    @Override
    void render(Graphics g, boolean bufferedDrawing) {
        Rectangle graphBounds = getGraphBounds();
        // Calculate overlay chart data
        for (int i = 0; i < overlayCharts.size(); i++) {
            Chart chartTmp = (Chart)overlayCharts.elementAt(i);
            if (chartTmp != null) {
                chartTmp.calculateChartData(graphBounds, graphBounds);
            }
        }
        // initial stuff
        Dimension size = getSize();
        // A new image starts blank, so hasChanged is forced to make sure the image is filled
        // before it is shown.
        if (bufferedDrawing && offscreen == null) {
            offscreen = createImage(Math.max(1, size.width),
                                    Math.max(1, size.height));
            hasChanged = true;
        }
        if (!bufferedDrawing || hasChanged || offscreen == null) {
            // With external graphics, og is not reassigned here and keeps whatever it already
            // refers to. With buffering, og draws into the offscreen image. Otherwise painting
            // goes straight to g with no background fill.
            if (externalGraphicsOn || bufferedDrawing) {
                if (!externalGraphicsOn && offscreen != null) {
                    og = offscreen.getGraphics();
                }
                og.setColor(getBackground());
                og.fillRect(0, 0, size.width, size.height);
            } else {
                og = g;
            }
            // paint title
            paintTitle(og, size);
            // paint data
            renderData(og, graphBounds, graphBounds);
            // paint overlay charts
            for (int i = 0; i < overlayCharts.size(); i++) {
                Chart chartTmp = (Chart)overlayCharts.elementAt(i);
                if (chartTmp != null) {
                    chartTmp.renderData(og, graphBounds, graphBounds);
                }
            }
            // paint legend
            if (isLegendOn()) {
                paintLegend(og, graphBounds, getLegendLabels());
            }
            // dispose offscreen graphics
            if (!externalGraphicsOn && (og != g)) {
                og.dispose();
            }
            // done rendering
            hasChanged = false;
        }
        // The offscreen image is copied to g whenever it exists in buffered or external mode, even
        // when nothing was redrawn.
        if ((bufferedDrawing || externalGraphicsOn) &&
            offscreen != null) {
            g.drawImage(offscreen, 0, 0, this);
        }

    }

    @Override
    public Rectangle getGraphBounds() {
        // The bounds are cached in currentBounds and reused until hasChanged is set.
        if (!hasChanged && currentBounds != null) {
            return currentBounds;
        }
        Rectangle rect = super.getGraphBounds(getLegendLabels());
        // check graph insets
        Insets graphInsets = getGraphInsets();
        if (graphInsets != null) {
            Dimension size = getSize();
            if (graphInsets.top != -1) {
                int y = rect.y + rect.height;
                rect.y = graphInsets.top;
                rect.height = y - rect.y;
            }
            if (graphInsets.left != -1) {
                int x = rect.x + rect.width;
                rect.x = graphInsets.left;
                rect.width = x - rect.x;
            }
            if (graphInsets.bottom != -1) {
                rect.height = size.height - graphInsets.bottom - rect.y;
            }
            if (graphInsets.right != -1) {
                rect.width = size.width - graphInsets.right - rect.x;
            }
        }
        currentBounds = rect;
        return rect;
    }

    /**
     * Tries every grid of c columns and r rows that has room for all pies and keeps the one whose
     * cells have the largest smaller side. On a tie the first grid found wins, which is the one
     * with the fewest columns. For 3 pies in 600×200, a 3×1 grid gives 200×200 cells (side 200)
     * while 2×2 gives 300×100 cells (side 100), so the row of three wins. If no grid gives a side
     * above 0, the default of one row of pieCount columns stays.
     */
    private void calculatePieBounds(Rectangle parentRect,
                                    int pieCount) {
        // check pie count
        int index = 0;
        // best cell side
        int bestCellSide = 0;
        int cols = pieCount;
        int rows = 1;
        for (int c = 1; c <= pieCount; c++) {
            for (int r = 1; r <= pieCount; r++) {
                if (c * r >= pieCount) {
                    int w = parentRect.width / c;
                    int h = parentRect.height / r;
                    int cellSide = Math.min(w, h);
                    if (cellSide > bestCellSide) {
                        bestCellSide = cellSide;
                        rows = r;
                        cols = c;
                    }
                }
            }
        }
        // lay out pies row by row
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                // Cells fill left to right, top to bottom; once every pie is placed, the rest of
                // the last row stays empty.
                if (index < pieCount) {
                    // get rect
                    Rectangle rect = pieBounds[index];
                    rect.width = parentRect.width / cols;
                    rect.height = parentRect.height / rows;
                    rect.x = parentRect.x + (rect.width * x);
                    rect.y = parentRect.y + (rect.height * y);
                    // Shrinking by 10 and shifting by 5 leaves a 5-pixel margin on every side of a
                    // cell, so neighbouring pies are 10 pixels apart.
                    rect.width -= 10;
                    rect.height -= 10;
                    rect.x += 5;
                    rect.y += 5;
                    index++;
                }
            }
        }
    }

    /**
     * Places one label inside its slice, 35% of the diameter from the centre (70% of the way to
     * the rim) along the slice middle. It adds the same outward shift as a detached selected slice
     * and picks black or white text to contrast with the slice colour.
     */
    private void paintInsideLabel(Graphics g, String label, int seriesIndex,
                                  int sampleIndex, Font font,
                                  FontMetrics fm) {
        int seriesCount = getSeriesCount();
        Point center = pieCenter[seriesCount <= 1 ? 0 : sampleIndex];
        if (center == null) {
            return;
        }

        double middleAngle = 0;
        double nextAngle = -270;
        double pAngle2 = nextAngle;
        if (seriesCount == 1) {
            if (sampleIndex < angles[0].length - 1) {
                nextAngle = angles[0][sampleIndex + 1];
            }
            pAngle2 = angles[0][sampleIndex];
        } else {
            if (seriesIndex < angles.length - 1) {
                nextAngle = angles[seriesIndex + 1][sampleIndex];
            }
            pAngle2 = angles[seriesIndex][sampleIndex];
        }

        // The middle of the slice, negated so that its cos and sin map to screen x and y. The
        // slice end comes from the next start, or -270, as in paintPie. For a slice from 90 to 0
        // the value is -45, which points up and to the right on screen.
        middleAngle = -((pAngle2 + nextAngle) / 2.0);
        double aspectRatio = 1.0;

        int width = pieWidth[seriesCount != 1 ? sampleIndex : 0];
        double detachRatio = 0;
        if (isSelected(seriesIndex, sampleIndex) && (pAngle2 - nextAngle) < 360 &&
            selectionStyle == PieChart.SELECTION_STYLE_DETACHED) {
            // Matches the offset paintPieSegment applies: detachedDistance times the radius, so
            // 0.1 on a 200-pixel pie adds 10 pixels. Only the chart-wide distance of a selected
            // DETACHED slice is used here; per-slice detachedSlices entries are not applied.
            detachRatio = ((double) width * detachedDistance) / 2.0;
        }

        double rad = middleAngle * (Math.PI / 180.0);
        double rx = (Math.cos(rad) * width * 0.35) + (Math.cos(rad) * detachRatio);
        double ry = ((Math.sin(rad) * width * 0.35) + (Math.sin(rad) * detachRatio)) * aspectRatio;
        int x = center.x + (int) Math.round(rx);
        int y = center.y + (int) Math.round(ry);

        Dimension labelDim = getLabelSize(label, font);
        // Centres the label on the computed point; adding the ascent turns the top edge into the
        // drawing baseline.
        x -= (labelDim.width / 2);
        y -= (labelDim.height / 2);
        y += fm.getAscent();

        Color sampleColor = getSampleColor(seriesCount == 1 ? sampleIndex : seriesIndex);
        // When the average of the red, green and blue components is above 110 the text is black,
        // otherwise white. For (200, 200, 50) the average is 150, so the text is black.
        int colorAverage = (sampleColor.getRed() + sampleColor.getGreen() + sampleColor.getBlue()) / 3;
        if (colorAverage > 110) {
            g.setColor(Color.black);
        } else {
            g.setColor(Color.white);
        }

        paintLabel(g, label, x, y, labelDim, PieChart.FLOATING, 0);
    }

    /**
     * Sets series label style
     *
     * @param labelStyle int
     */
    public void setSeriesLabelStyle(int labelStyle) {
        this.seriesLabelStyle = PieChart.FLOATING;
        if (labelStyle == PieChart.INSIDE || labelStyle == PieChart.OUTSIDE) {
            this.seriesLabelStyle = labelStyle;
        }
        hasChanged = true;
        repaint();

    }

    /**
     * Sets a parameter of this object
     *
     * @param name String
     * @param value String
     */
    @Override
    public void setParameter(String name, String value) {
        // check name
        if (name == null) {
            return;
        }
        // convert to lower case
        name = name.toLowerCase();
        // check name
        if (name.equals("serieslabelson")) {
            // Names are matched after lower-casing. A boolean flag is on only for the text true,
            // in any case; a null value turns it off.
            setSeriesLabelsOn(value != null && value.toLowerCase().equals("true"));
        }  else if( name.equals( "serieslabelstyle" ) ){
            // The style is reset to FLOATING first, so an empty or unknown value leaves FLOATING.
            // inside and outside are matched after trimming, in any case.
            setSeriesLabelStyle( PieChart.FLOATING );
            if( value != null && value.trim().length() > 0 ){
                if( value.trim().toLowerCase().equals( "inside" ) ){
                    setSeriesLabelStyle( PieChart.INSIDE );
                } else if( value.trim().toLowerCase().equals( "outside" ) ){
                    setSeriesLabelStyle( PieChart.OUTSIDE );
                }
            }
        } else if (name.equals("samplelabelson")) {
            setSampleLabelsOn(value != null && value.toLowerCase().equals("true"));
        }  else if( name.equals( "samplelabelstyle" ) ){
            setSampleLabelStyle( PieChart.FLOATING );
            if( value != null && value.trim().length() > 0 ){
                if( value.trim().toLowerCase().equals( "inside" ) ){
                    setSampleLabelStyle( PieChart.INSIDE );
                } else if( value.trim().toLowerCase().equals( "outside" ) ){
                    setSampleLabelStyle( PieChart.OUTSIDE );
                }
            }
        } else if (name.equals("valuelabelson")) {
            setValueLabelsOn(value != null && value.toLowerCase().equals("true"));
        } else if( name.equals( "valuelabelstyle" ) ){
            setValueLabelStyle( PieChart.FLOATING );
            if( value != null && value.trim().length() > 0 ){
                if( value.trim().toLowerCase().equals( "inside" ) ){
                    setValueLabelStyle( PieChart.INSIDE );
                } else if( value.trim().toLowerCase().equals( "outside" ) ){
                    setValueLabelStyle( PieChart.OUTSIDE );
                }
            }
        }else if (name.equals("percentlabelson")) {
            setPercentLabelsOn(value != null && value.toLowerCase().equals("true"));
        }  else if( name.equals( "percentlabelstyle" ) ){
            setPercentLabelStyle( PieChart.FLOATING );
            if( value != null && value.trim().length() > 0 ){
                if( value.trim().toLowerCase().equals( "inside" ) ){
                    setPercentLabelStyle( PieChart.INSIDE );
                } else if( value.trim().toLowerCase().equals( "outside" ) ){
                    setPercentLabelStyle( PieChart.OUTSIDE );
                }
            }
        } else if (name.equals("pielabelson")) {
            setPieLabelsOn(value != null && value.toLowerCase().equals("true"));
        } else if (name.equals("percentdecimalcount")) {
            // A missing or unparsable count falls back to 0 decimals; a parse failure is also
            // reported on standard output.
            if (value != null && value.trim().length() > 0) {
                try {
                    setPercentDecimalCount(Integer.parseInt(value));
                } catch (NumberFormatException nfe) {
                    System.out.println("Invalid percentDecimalCount: " + value);
                    setPercentDecimalCount(0);
                }
            } else {
                setPercentDecimalCount(0);
            }
        } else if (name.equals("sliceseperatoron")) {
            setSliceSeperatorOn(value != null && value.toLowerCase().equals("true"));

        } else if (name.equals("sliceseperatorcolor")) {
            // A null or empty value clears the colour, so separators go back to the slice colours.
            if (value != null && value.length() > 0) {
                setSliceSeperatorColor(ChartUtils.createColor(value));
            } else {
                setSliceSeperatorColor(null);
            }
        } else if (name.equals("selectionstyle")) {
            // Only the exact lower-case texts circle and detached select those styles; anything
            // else, including null, gives TRIANGLE.
            int selectionStyle = PieChart.SELECTION_STYLE_TRIANGLE;
            if (value != null) {
                if (value.equals("circle")) {
                    selectionStyle = PieChart.SELECTION_STYLE_CIRCLE;
                } else if (value.equals("detached")) {
                    selectionStyle = PieChart.SELECTION_STYLE_DETACHED;
                }
            }
            setSelectionStyle(selectionStyle);
        } else if (name.equals("detacheddistance")) {
            // The distance is reset to 0.1 first, so a missing or unparsable value leaves 0.1; a
            // parsed negative value is clamped to 0.
            double distance = 0.1;
            setDetachedDistance(distance);
            if (value != null && value.length() > 0) {
                try {
                    distance = new Double(value).doubleValue();
                    setDetachedDistance(Math.max(0, distance));
                } catch (NumberFormatException nfe) {
                    System.out.println("Invalid detachDistance: " + value);
                }
            }

        } else if (name.startsWith("detachedslices")) {
            // check index info
            int index = -1;
            // The bare name means pie 0. A longer name takes the number after its first 15
            // characters, so detachedslices_2 selects pie 2. An unparsable number, or a name of
            // exactly 15 characters, leaves index at -1.
            if (name.equals("detachedslices")) {
                index = 0;
            }
            try {
                if (name.length() > 15) {
                    index = Integer.parseInt(name.substring(15));
                }
            } catch (NumberFormatException nfe) {
                System.out.println("Invalid index in detachedSlices_N parameter: " + name);
            }
            // parse value
            Double[] indexValues = ChartUtils.getDoubleValues(value);
            // clear detached slices
            int seriesCount = getSeriesCount();
            int sampleCount = getSampleCount();
            // With one series the index is ignored: every slice of the single pie is reset, then
            // each listed sample index below sampleCount is detached. The distance is read from
            // detachedDistance at this moment, so a detacheddistance parameter must be set before
            // detachedslices to apply to these slices.
            if (seriesCount == 1) {
                // clear all
                for (int i = 0; i < sampleCount; i++) {
                    setDetachedSlice(0, i, 0);
                }
                if (indexValues != null) {
                    double distance = getDetachedDistance();
                    // detach listed slices
                    for (int i = 0; i < indexValues.length; i++) {
                        int sample = indexValues[i].intValue();
                        if (sample < sampleCount) {
                            setDetachedSlice(0, sample, distance);
                        }
                    }
                }
            } else {
                // With several series the index picks the pie, that is the sample. All of that
                // pie's slices are reset, then the listed series indices below seriesCount are
                // detached. An index not below sampleCount changes nothing.
                if (index < sampleCount) {
                    // clear all
                    for (int i = 0; i < seriesCount; i++) {
                        setDetachedSlice(i, index, 0);
                    }
                    if (indexValues != null) {
                        double distance = getDetachedDistance();
                        // detach listed slices
                        for (int i = 0; i < indexValues.length; i++) {
                            int series = indexValues[i].intValue();
                            if (series < seriesCount) {
                                setDetachedSlice(series, index, distance);
                            }
                        }
                    }
                }
            }

        } else {
            // call base
            super.setParameter(name, value);
        }
    }
}

package com.raltetix.xweb.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Base of the charts: an AWT component holding seriesCount x sampleCount samples, their labels and colours, the
 * title, legend, fonts and value labels, and the range axes against which bar and line charts draw their values.
 * It is set up by name/value parameters (setParameter, names in any case); names it has no use for are kept as
 * labels (title, valueLabelPrefix[_n], valueLabelPostfix[_n], sampleDecimalCount[_n], range, lowerRange,
 * rangeStep, the second axis' range_2, lowerRange_2, rangeStep_2, seriesRange_n=2 to put series n on it).
 * A click selects or deselects the sample under the mouse. In servlet mode getImage draws the chart into an
 * off-screen image without any screen.
 */
public abstract class Chart extends Component {
    private static final Color[] COLORS = {new Color(0x3366cc), new Color(0xdc3912), new Color(0xff9900),
            new Color(0x109618), new Color(0x990099), new Color(0x0099c6), new Color(0xdd4477), new Color(0x66aa00)};
    private static final int MARGIN = 5;

    protected String chartType;
    protected boolean hasChanged = true;
    protected boolean externalGraphicsOn;
    protected Image offscreen;
    protected Graphics og;
    protected Rectangle currentBounds;
    protected Vector overlayCharts = new Vector();

    private int seriesCount, sampleCount;
    private ChartSample[][] samples = new ChartSample[0][0];
    private String[] seriesLabels, sampleLabels;
    private Color[] sampleColors, sampleLabelColors;
    private Hashtable labels = new Hashtable(), fonts = new Hashtable();
    private boolean legendOn, valueLabelsOn, servletModeOn;
    private Insets graphInsets;

    public Chart(int seriesCount, int sampleCount) {
        setFont(new Font("SansSerif", Font.PLAIN, 11));
        reset();
        setParameter("seriesCount", "" + seriesCount);
        setParameter("sampleCount", "" + sampleCount);
    }

    protected abstract void calculateChartData(Rectangle rect, Rectangle labelRect);

    protected abstract void renderData(Graphics g, Rectangle rect, Rectangle labelRect);

    /**
     * Back to one series of one missing sample, without labels, colours, fonts, legend or value labels.
     */
    public void reset() {
        seriesCount = sampleCount = 1;
        samples = new ChartSample[0][0];
        checkDataIntegrity();
        seriesLabels = sampleLabels = null;
        sampleColors = sampleLabelColors = null;
        labels.clear();
        fonts.clear();
        legendOn = valueLabelsOn = false;
        graphInsets = null;
        setBackground(Color.white);
        setForeground(Color.black);
        hasChanged = true;
    }

    /**
     * Sets a parameter: seriesCount, sampleCount (at least 1), sampleValues (series 0) and sampleValues_n
     * (comma-separated), seriesLabels, sampleLabels (comma-separated), sampleColors, sampleLabelColors (lists of
     * ChartUtils.createColor values), backgroundColor, foregroundColor, legendOn, valueLabelsOn,
     * graphInsets ("top,left,bottom,right", -1 keeps an edge), any name ending in "Font" (a java.awt.Font.decode
     * value such as "SansSerif-BOLD-12"; titleFont, legendFont, rangeLabelFont, sampleLabelFont, valueLabelFont,
     * ...), anything else as a label. A null value resets the parameter.
     */
    public void setParameter(String name, String value) {
        if (name == null) {
            return;
        }
        name = name.toLowerCase();
        hasChanged = true;
        if (name.equals("seriescount") || name.equals("samplecount")) {
            if (value != null && value.trim().length() > 0) {
                int count = Integer.parseInt(value.trim());
                if (count < 1) {
                    throw new IllegalArgumentException("Invalid " + name + ": " + value);
                }
                if (name.equals("seriescount")) {
                    seriesCount = count;
                } else {
                    sampleCount = count;
                }
                checkDataIntegrity();
            }
        } else if (name.startsWith("samplevalues")) {
            int series = name.length() > 13 ? toInt(name.substring(13), -1) : 0;
            Double[] values = ChartUtils.getDoubleValues(value);
            for (int i = 0; series >= 0 && series < seriesCount && i < sampleCount; i++) {
                samples[series][i].value = values != null && i < values.length ? values[i] : null;
            }
        } else if (name.equals("serieslabels")) {
            seriesLabels = value != null ? value.split(",") : null;
        } else if (name.equals("samplelabels")) {
            sampleLabels = value != null ? value.split(",") : null;
        } else if (name.equals("samplecolors")) {
            sampleColors = toColors(value);
        } else if (name.equals("samplelabelcolors")) {
            sampleLabelColors = toColors(value);
        } else if (name.equals("backgroundcolor")) {
            Color color = ChartUtils.createColor(value);
            setBackground(color != null ? color : Color.white);
        } else if (name.equals("foregroundcolor")) {
            Color color = ChartUtils.createColor(value);
            setForeground(color != null ? color : Color.black);
        } else if (name.equals("legendon")) {
            legendOn = "true".equalsIgnoreCase(value);
        } else if (name.equals("valuelabelson")) {
            setValueLabelsOn("true".equalsIgnoreCase(value));
        } else if (name.equals("graphinsets")) {
            Double[] v = ChartUtils.getDoubleValues(value);
            graphInsets = v == null || v.length < 4 ? null
                    : new Insets(v[0].intValue(), v[1].intValue(), v[2].intValue(), v[3].intValue());
        } else if (name.endsWith("font")) {
            setFont(name, value != null ? Font.decode(value) : null);
        } else if (value == null) {
            labels.remove(name);
        } else {
            labels.put(name, value);
        }
    }

    private static Color[] toColors(String value) {
        if (value == null) {
            return null;
        }
        String[] names = value.split(",");
        Color[] colors = new Color[names.length];
        for (int i = 0; i < names.length; i++) {
            colors[i] = ChartUtils.createColor(names[i]);
        }
        return colors;
    }

    private static int toInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static double toDouble(String value, double defaultValue) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Sizes the samples to seriesCount x sampleCount, keeping those that still fit.
     */
    protected void checkDataIntegrity() {
        ChartSample[][] old = samples;
        samples = new ChartSample[seriesCount][sampleCount];
        for (int series = 0; series < seriesCount; series++) {
            for (int sample = 0; sample < sampleCount; sample++) {
                samples[series][sample] = series < old.length && sample < old[series].length
                        ? old[series][sample] : new ChartSample();
            }
        }
    }

    public int getSeriesCount() {
        return seriesCount;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public ChartSample getSample(int series, int sample) {
        return samples[series][sample];
    }

    /**
     * The sample's value, 0 when missing.
     */
    public double getSampleValue(int series, int sample) {
        Double value = samples[series][sample].value;
        return value != null ? value.doubleValue() : 0;
    }

    public double[] getSampleValues(int series) {
        double[] values = new double[sampleCount];
        for (int i = 0; i < sampleCount; i++) {
            values[i] = getSampleValue(series, i);
        }
        return values;
    }

    public boolean isSelected(int series, int sample) {
        return samples[series][sample].isSelected();
    }

    private static Object item(Object[] items, int index) {
        return items != null && index >= 0 && index < items.length ? items[index] : null;
    }

    public String getSeriesLabel(int series) {
        return (String) item(seriesLabels, series);
    }

    public String getSampleLabel(int sample) {
        return (String) item(sampleLabels, sample);
    }

    /**
     * The colour given for this index in sampleColors, else one of eight default colours.
     */
    public Color getSampleColor(int index) {
        Color color = (Color) item(sampleColors, index);
        return color != null ? color : COLORS[index % COLORS.length];
    }

    public Color getSampleLabelColor(int index) {
        return (Color) item(sampleLabelColors, index);
    }

    public String getLabel(String key) {
        return (String) labels.get(key.toLowerCase());
    }

    private String getSeriesParameter(String key, int series) {
        String label = getLabel(key + "_" + series);
        return label != null ? label : getLabel(key);
    }

    public int getSampleDecimalCount(int series) {
        return toInt(getSeriesParameter("sampleDecimalCount", series), 0);
    }

    protected String formatNumber(double value, int decimalCount) {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(decimalCount);
        format.setMaximumFractionDigits(decimalCount);
        return format.format(value);
    }

    /**
     * The named font (set by setFont(String, Font) or a "...Font" parameter), else the component's font.
     */
    public Font getFont(String name) {
        Font font = (Font) fonts.get(name.toLowerCase());
        return font != null ? font : getFont();
    }

    public void setFont(String name, Font font) {
        if (font != null) {
            fonts.put(name.toLowerCase(), font);
        } else {
            fonts.remove(name.toLowerCase());
        }
        hasChanged = true;
        repaint();
    }

    public boolean isValueLabelsOn() {
        return valueLabelsOn;
    }

    public void setValueLabelsOn(boolean flag) {
        valueLabelsOn = flag;
        hasChanged = true;
        repaint();
    }

    public boolean isLegendOn() {
        return legendOn;
    }

    public boolean isServletModeOn() {
        return servletModeOn;
    }

    public Insets getGraphInsets() {
        return graphInsets;
    }

    /**
     * Legend entries: the series labels when there is more than one series, else the sample labels.
     */
    protected String[] getLegendLabels() {
        boolean bySeries = seriesCount > 1;
        String[] legend = new String[bySeries ? seriesCount : sampleCount];
        for (int i = 0; i < legend.length; i++) {
            legend[i] = bySeries ? getSeriesLabel(i) : getSampleLabel(i);
        }
        return legend;
    }

    /**
     * Size of a label of one or more lines ("\n"); 0 x 0 for null.
     */
    protected Dimension getLabelSize(String label, Font font) {
        Dimension size = new Dimension();
        if (label != null) {
            FontMetrics fm = getFontMetrics(font != null ? font : getFont());
            String[] lines = label.split("\n");
            for (int i = 0; i < lines.length; i++) {
                size.width = Math.max(size.width, fm.stringWidth(lines[i]));
            }
            size.height = lines.length * fm.getHeight();
        }
        return size;
    }

    /**
     * Draws the label's lines in the current font and colour, the first on baseline y, each within the label
     * width aligned left (0), centred (1) or right (2). Labels of every style are drawn as plain text.
     */
    protected void paintLabel(Graphics g, String label, int x, int y, Dimension size, int style, int align) {
        FontMetrics fm = g.getFontMetrics();
        String[] lines = label.split("\n");
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x + (size.width - fm.stringWidth(lines[i])) * align / 2, y + i * fm.getHeight());
        }
    }

    protected void paintTitle(Graphics g, Dimension size) {
        String title = getLabel("title");
        if (title != null) {
            Font font = getFont("titleFont");
            g.setFont(font);
            g.setColor(getForeground());
            Dimension dim = getLabelSize(title, font);
            paintLabel(g, title, (size.width - dim.width) / 2, MARGIN + g.getFontMetrics().getAscent(), dim, 0, 1);
        }
    }

    private Dimension getLegendSize(String[] legend) {
        FontMetrics fm = getFontMetrics(getFont("legendFont"));
        Dimension size = new Dimension(0, legend.length * fm.getHeight());
        for (int i = 0; i < legend.length; i++) {
            size.width = Math.max(size.width, legend[i] != null ? fm.stringWidth(legend[i]) : 0);
        }
        size.width += fm.getHeight();
        return size;
    }

    /**
     * Draws the legend, a coloured box and a label per entry, at the right edge, centred on the graph.
     */
    protected void paintLegend(Graphics g, Rectangle bounds, String[] legend) {
        g.setFont(getFont("legendFont"));
        FontMetrics fm = g.getFontMetrics();
        Dimension size = getLegendSize(legend);
        int h = fm.getHeight(), x = getSize().width - MARGIN - size.width, y = bounds.y + (bounds.height - size.height) / 2;
        for (int i = 0; i < legend.length; i++, y += h) {
            g.setColor(getSampleColor(i));
            g.fillRect(x, y + 2, h - 4, h - 4);
            g.setColor(getForeground());
            g.drawRect(x, y + 2, h - 4, h - 4);
            if (legend[i] != null) {
                g.drawString(legend[i], x + h, y + fm.getAscent());
            }
        }
    }

    /**
     * The component less margins, title and legend.
     */
    protected Rectangle getGraphBounds(String[] legend) {
        Dimension size = getSize();
        Rectangle rect = new Rectangle(MARGIN, MARGIN, size.width - 2 * MARGIN, size.height - 2 * MARGIN);
        String title = getLabel("title");
        if (title != null) {
            int h = getLabelSize(title, getFont("titleFont")).height + MARGIN;
            rect.y += h;
            rect.height -= h;
        }
        if (legendOn) {
            rect.width -= getLegendSize(legend).width + 2 * MARGIN;
        }
        return rect;
    }

    /**
     * The plot area of bar and line charts: getGraphBounds(String[]) less the range labels at the left (and right
     * for a second axis) and the sample labels below; graph insets other than -1 replace its edges.
     */
    public Rectangle getGraphBounds() {
        if (!hasChanged && currentBounds != null) {
            return currentBounds;
        }
        Rectangle rect = getGraphBounds(getLegendLabels());
        FontMetrics fm = getFontMetrics(getFont("rangeLabelFont"));
        int left = getRangeLabelWidth(fm, 0) + MARGIN, right = usesAxis(1) ? getRangeLabelWidth(fm, 1) + MARGIN : 0;
        int top = fm.getHeight() / 2;
        int bottom = sampleLabels != null ? getFontMetrics(getFont("sampleLabelFont")).getHeight() + MARGIN : top;
        rect = new Rectangle(rect.x + left, rect.y + top, rect.width - left - right, rect.height - top - bottom);
        Insets insets = getGraphInsets();
        if (insets != null) {
            Dimension size = getSize();
            if (insets.top != -1) {
                rect.height += rect.y - insets.top;
                rect.y = insets.top;
            }
            if (insets.left != -1) {
                rect.width += rect.x - insets.left;
                rect.x = insets.left;
            }
            if (insets.bottom != -1) {
                rect.height = size.height - insets.bottom - rect.y;
            }
            if (insets.right != -1) {
                rect.width = size.width - insets.right - rect.x;
            }
        }
        currentBounds = rect;
        return rect;
    }

    private int getAxis(int series) {
        return toInt(getLabel("seriesRange_" + series), 1) == 2 ? 1 : 0;
    }

    private boolean usesAxis(int axis) {
        for (int series = 0; series < seriesCount; series++) {
            if (getAxis(series) == axis) {
                return true;
            }
        }
        return false;
    }

    /**
     * Upper bound, lower bound and step of range axis 0 (range, lowerRange, rangeStep) or 1 (the same names with
     * "_2"). A bound not given is the extreme value of the axis' series (or 0), rounded out to a step; a step not
     * given is 1, 2 or 5 times a power of ten, for about five steps.
     */
    private double[] getRange(int axis) {
        String suffix = axis == 0 ? "" : "_2";
        double min = 0, max = 0;
        for (int series = 0; series < seriesCount; series++) {
            for (int sample = 0; sample < sampleCount && getAxis(series) == axis; sample++) {
                min = Math.min(min, getSampleValue(series, sample));
                max = Math.max(max, getSampleValue(series, sample));
            }
        }
        double upper = toDouble(getLabel("range" + suffix), max), lower = toDouble(getLabel("lowerRange" + suffix), min);
        if (upper <= lower) {
            upper = lower + 1;
        }
        double step = toDouble(getLabel("rangeStep" + suffix), 0);
        if (step <= 0) {
            step = Math.pow(10, Math.floor(Math.log10((upper - lower) / 5)));
            double ratio = (upper - lower) / 5 / step;
            step *= ratio > 5 ? 10 : ratio > 2 ? 5 : ratio > 1 ? 2 : 1;
        }
        if (getLabel("range" + suffix) == null) {
            upper = Math.ceil(upper / step) * step;
        }
        if (getLabel("lowerRange" + suffix) == null) {
            lower = Math.floor(lower / step) * step;
        }
        return new double[] {upper, lower, step};
    }

    private String getRangeLabel(double value, double step) {
        return formatNumber(value, Math.max(0, BigDecimal.valueOf(step).stripTrailingZeros().scale()));
    }

    private int getRangeLabelWidth(FontMetrics fm, int axis) {
        double[] range = getRange(axis);
        return Math.max(fm.stringWidth(getRangeLabel(range[0], range[2])), fm.stringWidth(getRangeLabel(range[1], range[2])));
    }

    private static int toY(double value, double[] range, Rectangle rect) {
        double y = rect.y + rect.height - (value - range[1]) / (range[0] - range[1]) * rect.height;
        return (int) Math.round(Math.max(rect.y, Math.min(rect.y + rect.height, y)));
    }

    /**
     * The y of a value of the series on its range axis, kept within rect.
     */
    int getY(double value, int series, Rectangle rect) {
        return toY(value, getRange(getAxis(series)), rect);
    }

    /**
     * Grid lines and range labels at each step, the frame, and the sample labels under their slots.
     */
    private void paintRange(Graphics g, Rectangle rect) {
        g.setFont(getFont("rangeLabelFont"));
        FontMetrics fm = g.getFontMetrics();
        for (int axis = 0; axis < 2; axis++) {
            if (!usesAxis(axis)) {
                continue;
            }
            double[] range = getRange(axis);
            for (int n = 0; n <= (range[0] - range[1]) / range[2] + 1e-9; n++) {
                double value = range[1] + n * range[2];
                int y = toY(value, range, rect);
                String label = getRangeLabel(value, range[2]);
                if (axis == 0) {
                    g.setColor(Color.lightGray);
                    g.drawLine(rect.x, y, rect.x + rect.width, y);
                }
                g.setColor(getForeground());
                g.drawString(label, axis == 0 ? rect.x - MARGIN - fm.stringWidth(label) : rect.x + rect.width + MARGIN,
                             y + fm.getAscent() / 2);
            }
        }
        g.setColor(getForeground());
        g.drawRect(rect.x, rect.y, rect.width, rect.height);
        g.setFont(getFont("sampleLabelFont"));
        fm = g.getFontMetrics();
        for (int i = 0; i < sampleCount; i++) {
            String label = getSampleLabel(i);
            if (label != null) {
                g.drawString(label, rect.x + (int) ((i + 0.5) * rect.width / sampleCount) - fm.stringWidth(label) / 2,
                             rect.y + rect.height + MARGIN + fm.getAscent());
            }
        }
    }

    /**
     * With value labels on, writes each drawn sample's value (decimals, prefix and postfix from
     * sampleDecimalCount, valueLabelPrefix, valueLabelPostfix, each optionally per series with "_n") centred
     * above its area, or below it for a negative value.
     */
    void paintValueLabels(Graphics g) {
        if (!valueLabelsOn) {
            return;
        }
        Font font = getFont("valueLabelFont");
        g.setFont(font);
        g.setColor(getForeground());
        FontMetrics fm = g.getFontMetrics();
        for (int series = 0; series < seriesCount; series++) {
            String prefix = getSeriesParameter("valueLabelPrefix", series), postfix = getSeriesParameter("valueLabelPostfix", series);
            for (int sample = 0; sample < sampleCount; sample++) {
                ChartSample cs = samples[series][sample];
                if (cs.bounds != null && cs.value != null) {
                    String label = (prefix != null ? prefix : "") + formatNumber(cs.value.doubleValue(), getSampleDecimalCount(series))
                            + (postfix != null ? postfix : "");
                    Dimension dim = getLabelSize(label, font);
                    int y = cs.value.doubleValue() < 0 ? cs.bounds.y + cs.bounds.height + 2 + fm.getAscent()
                            : cs.bounds.y - 2 - dim.height + fm.getAscent();
                    paintLabel(g, label, cs.bounds.x + (cs.bounds.width - dim.width) / 2, y, dim, 0, 1);
                }
            }
        }
    }

    /**
     * The sample whose drawn area holds the point, else null.
     */
    public ChartSample checkSelection(Point point) {
        for (int series = 0; series < seriesCount; series++) {
            for (int sample = 0; sample < sampleCount; sample++) {
                Rectangle bounds = samples[series][sample].bounds;
                if (bounds != null && bounds.contains(point)) {
                    return samples[series][sample];
                }
            }
        }
        return null;
    }

    @Override
    public void paint(Graphics g) {
        render(g);
    }

    public void render(Graphics g) {
        render(g, !isServletModeOn());
    }

    /**
     * Draws background, title, range, data, overlay charts and legend, on screen through an off-screen image
     * (bufferedDrawing) redrawn only after a change, on the external graphics, or straight on g.
     */
    void render(Graphics g, boolean bufferedDrawing) {
        Dimension size = getSize();
        if (offscreen != null && (offscreen.getWidth(null) != Math.max(1, size.width)
                || offscreen.getHeight(null) != Math.max(1, size.height))) {
            offscreen = null;
            hasChanged = true;
        }
        Rectangle graphBounds = getGraphBounds();
        if (bufferedDrawing && offscreen == null) {
            offscreen = createImage(Math.max(1, size.width), Math.max(1, size.height));
            hasChanged = true;
        }
        if (!bufferedDrawing || hasChanged || offscreen == null) {
            if (!externalGraphicsOn) {
                og = bufferedDrawing && offscreen != null ? offscreen.getGraphics() : g;
            }
            og.setColor(getBackground());
            og.fillRect(0, 0, size.width, size.height);
            paintTitle(og, size);
            paintRange(og, graphBounds);
            calculateChartData(graphBounds, graphBounds);
            renderData(og, graphBounds, graphBounds);
            for (int i = 0; i < overlayCharts.size(); i++) {
                Chart chartTmp = (Chart) overlayCharts.elementAt(i);
                chartTmp.calculateChartData(graphBounds, graphBounds);
                chartTmp.renderData(og, graphBounds, graphBounds);
            }
            if (isLegendOn()) {
                paintLegend(og, graphBounds, getLegendLabels());
            }
            if (!externalGraphicsOn && og != g) {
                og.dispose();
            }
            hasChanged = false;
        }
        if (bufferedDrawing && offscreen != null) {
            g.drawImage(offscreen, 0, 0, this);
        }
    }

    /**
     * Servlet mode: draws the chart at the given size into a new RGB image, with no screen needed.
     */
    public Image getImage(int width, int height) {
        servletModeOn = true;
        setSize(width, height);
        BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
        offscreen = null;
        og = image.getGraphics();
        externalGraphicsOn = true;
        hasChanged = true;
        render(og);
        externalGraphicsOn = false;
        og.dispose();
        og = null;
        return image;
    }
}

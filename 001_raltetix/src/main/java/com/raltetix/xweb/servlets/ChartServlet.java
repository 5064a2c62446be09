package com.raltetix.xweb.servlets;

import com.raltetix.xweb.chart.BarChart;
import com.raltetix.xweb.chart.Chart;
import com.raltetix.xweb.chart.LineChart;
import com.raltetix.xweb.chart.PieChart;
import com.raltetix.xweb.graphics.GifEncoder;
import com.raltetix.xweb.graphics.JpegEncoder;

import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Servlet allowing the user to get <TT>Image</TT> objects of charts from an
 * HTML page or another servlet.
 *
 * Available parameters:
 *    chart=<chart_name>
 *       bar    - to get an image of a bar chart (default)
 *       line   - to get an image of a line chart
 *       pie    - to get an image of a pie chart
 *
 *    imageType=<image_type>
 *       gif    - to get a GIF image (default)
 *       any other value - to get a JPEG image
 *
 *    seriesCount=<series_count> determines the number of series to be plotted
 *
 *    sampleCount=<sample_count> determines the number of samples
 *       (if missing or empty, calculated from sampleValues and
 *       sampleValues_<series_index>)
 *
 *    sampleValues=<double_values> comma-separated list of Y values
 *
 *    sampleValues_<series_index>=<double_values> comma-separated list of Y values
 *       for the series of index <series_index>, ex.: sampleValues_1 for series 1
 *
 * All request parameters are passed on to the chart.
 */

public
class ChartServlet
  extends GenericServlet {
  protected BarChart  barChart;
  protected LineChart lineChart;
  protected PieChart        pieChart;

  /**
   * Encodes the given <TT>image</TT> into JPEG format writes the result into
   * the given <TT>outStream</TT>.
   *
   * @param   image     the Image to be encoded
   * @param   outStream the stream to which writing the image
   * @return            the MIME type for the image encoding
   * @exception IOException      if an error occurs while writing the image
   * @see  Image
   */

  public
  String              encodeJpgImage(Image      image,
                                     OutputStream outStream)
    throws IOException {

        if (image != null && outStream != null) {
          JpegEncoder jpegEncoder = new JpegEncoder(image, 75, outStream);
          jpegEncoder.Compress();
          outStream.flush();
        }

    return "image/jpeg";
  }

  /**
   * Encodes the given <TT>image</TT> into GIF format writes the result into
   * the given <TT>outStream</TT>.
   *
   * @param   image     the Image to be encoded
   * @param   outStream the stream to which writing the image
   * @return            the MIME type for the image encoding
   * @exception IOException      if an error occurs while writing the image
   * @see  Image
   */

  public
  String              encodeGifImage(Image      image,
                                     OutputStream outStream)
    throws IOException {

    if (image != null && outStream != null) {
      GifEncoder gifEncoder = new GifEncoder(image, outStream);
      gifEncoder.encode();
      outStream.flush();
    }

    return "image/gif";
  }

  protected static
  Double []           getDoubleValues
    (String     sampleValues) {

    Double []                         sampleDoubles = (Double [])null;

    if (sampleValues != null && ! sampleValues.equals("")) {
      String [] tokens = sampleValues.split(",", -1);
      sampleDoubles = new Double[tokens.length];

      for (int i = 0; i < sampleDoubles.length; i ++) {
        try {
          sampleDoubles[i] = new Double(tokens[i]);
        } catch (NumberFormatException ex) {
          // invalid values are left as null
        }
      }
    }

    return sampleDoubles;
  }

  /**
   * Services the given <TT>request</TT> writing the result into the given
   * <TT>response</TT>.
   *
   * @param   request   the <TT>ServletRequest</TT> object that contains
   *                    the request the client has made of the servlet
   * @param   response  the <TT>ServletResponse</TT> object that contains
   *                    the response the servlet returns to the client
   * @exception ServletException  if the request could not be handled
   * @exception IOException       if an error occurs while writing the image
   */

  public synchronized
  void                        service
    (ServletRequest     request,
     ServletResponse    response)
    throws ServletException, IOException {

    Chart                  chart;
    String                  chartName;

    // get the chart

    chart = null;

    chartName = request.getParameter("chart");

    if (chartName == null) {
      chartName = "bar";
    }

    if (chartName.equals("bar")) {
      chart = barChart;
    } else {
      if (chartName.equals("line")) {
        chart = lineChart;
      } else {
        if (chartName.equals("pie")) {
          chart = pieChart;
        }
      }
    }

    if (chart == null) {
      return;
    }

    // set size and clear chart

    chart.setSize(300, 200);
    chart.reset();

    chart.setParameter("seriesCount", request.getParameter("seriesCount"));

    // compute sample count when not given

    String sampleCountParam = request.getParameter("sampleCount");

    if (sampleCountParam == null || sampleCountParam.trim().length() == 0) {
      Double [] sampleDoubles = getDoubleValues(request.getParameter("sampleValues"));
      int sampleCount = sampleDoubles == null ? 0 : sampleDoubles.length;
      int seriesCount = chart.getSeriesCount();

      for (int k = 0; k < seriesCount; k ++) {
        sampleDoubles = getDoubleValues(request.getParameter("sampleValues_" + k));
        sampleCount = sampleDoubles == null ? sampleCount : Math.max(sampleCount, sampleDoubles.length);
      }
      chart.setParameter("sampleCount", "" + sampleCount);
    }
    else {
      chart.setParameter("sampleCount", sampleCountParam);
    }

    // init parameters

    Enumeration enumeration = request.getParameterNames();

    while (enumeration.hasMoreElements()) {
      String param = (String)enumeration.nextElement();

      String value = request.getParameter(param);
      chart.setParameter(param, value);
    }

    // replace eventual null values

    chart.setParameter("rangeStep", request.getParameter("rangeStep"));
    chart.setParameter("range", request.getParameter("range"));
    chart.setParameter("lowerRange", request.getParameter("lowerRange"));
    chart.setParameter("rangeStep_2", request.getParameter("rangeStep_2"));
    chart.setParameter("range_2", request.getParameter("range_2"));
    chart.setParameter("lowerRange_2", request.getParameter("lowerRange_2"));

    // get the image

    Dimension           dim   = chart.getSize();
    Image               myImage   = chart.getImage(dim.width, dim.height);

    // return the GIF or JPEG image to the client

    String              imageTypeParam = request.getParameter("imageType");
    boolean             gif   = (imageTypeParam == null || imageTypeParam.equals("gif"));
    String              imageType = null;

    response.setContentType(gif ? "image/gif" : "image/jpeg");
    if (gif) {
      imageType = encodeGifImage(myImage, response.getOutputStream());
    } else {
      imageType = encodeJpgImage(myImage, response.getOutputStream());
    }

    if (imageType != null && imageType.length() > 0) {
      response.setContentType(imageType);
    } else {
      response.setContentType("image");
    }
  }

  /**
   * Initialises the charts.
   */

  public
  void                      init
    (ServletConfig          servletConfig) {

    try {
      super.init(servletConfig);
    } catch (ServletException ex) {
      // ignored
    }

    barChart = new BarChart();
    lineChart = new LineChart();
    pieChart = new PieChart();
  }
}

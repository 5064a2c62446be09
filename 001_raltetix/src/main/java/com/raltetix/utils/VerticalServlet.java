/*
 * Renders the "text" request parameter as an image rotated clockwise by "rotation" degrees and
 * streams it as PNG or as the format named by "imageType". It sizes an oversized buffer from the
 * font size and measures the real text bounds with the unrotated font. It then picks the baseline
 * origin for the rotation's quadrant, draws with the rotated font and crops to the rotated text
 * bounds. "size" and "textColor" are required; "font" defaults to Arial, and an absent "bgColor"
 * leaves the background transparent.
 */
package com.raltetix.utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class VerticalServlet extends HttpServlet{
    
	private static final String ROTATION = "rotation";
	private static final String PARAM_TEXT = "text";
    private static final String PARAM_SIZE = "size";
    private static final String PARAM_FONT = "font";
    private static final String PARAM_BG_COLOR = "bgColor";
    private static final String PARAM_TEXT_COLOR = "textColor";

    public void doGet(HttpServletRequest req, HttpServletResponse res)
            throws IOException {
        //--- font
        String fontName = "Arial";
        if(req.getParameter(PARAM_FONT)!=null && req.getParameter(PARAM_FONT).length()>0){
            fontName = req.getParameter(PARAM_FONT);
        }
        //--- other values
        String text = req.getParameter(PARAM_TEXT);
        // A missing or non-numeric size throws NumberFormatException out of doGet.
        int fontSize = Integer.parseInt(req.getParameter(PARAM_SIZE));
        Font font = new Font(fontName, Font.PLAIN, fontSize);
        Font basicFont = new Font(fontName, Font.PLAIN, fontSize);
        
        // Rotation angle, in CW radians
        double rotationRequired = 0;
        
        // Compute the rotation transform
        final AffineTransform at = new AffineTransform();
        
        
        String rotationParam = req.getParameter(ROTATION);
        if (!StringUtils.isEmpty(rotationParam)) {
        	// Degrees become radians, and positive angles turn clockwise because Java2D's y axis
        	// points down, so 90 gives pi/2 and text running downward.
        	rotationRequired = Math.toRadians( Integer.parseInt( rotationParam ) );
        }
        at.rotate( rotationRequired );
        
        // Apply the rotation transform to the font
        font = font.deriveFont( at );
        
        final String bgColorParam = req.getParameter(PARAM_BG_COLOR);

        // Color.decode reads values such as "#FF0000" or "0xFF0000"; with no background the ARGB
        // buffer stays fully transparent.
        Color bgColor = !StringUtils.isEmpty(bgColorParam)?Color.decode(bgColorParam):null;
        Color textColor = Color.decode(req.getParameter(PARAM_TEXT_COLOR));

        // Create the initial buffer for the return image.
        // We make the width and height grossly oversized, so that if everything
        // goes wacky, we at least have a place to write the text.
        Dimension stringSize = new Dimension( (int)Math.ceil(font.getSize2D()*0.75)*text.length(), (int)Math.ceil(font.getSize2D()*1.5) );
        final double cosRotation = Math.cos(rotationRequired);
        final double sinRotation = Math.sin(rotationRequired);
        // The estimate allows 0.75 of the font size per character and 1.5 of it in height, then
        // takes the rotated bounding box: size 20 with 10 characters gives 150x30, and at 90
        // degrees cos is near 0, so the buffer becomes 30x150.
        final Dimension bufferDimension = new Dimension( (int) ( Math.abs( stringSize.width * cosRotation ) + Math.abs( stringSize.height * sinRotation ) ),
                                                         (int) ( Math.abs( stringSize.width * sinRotation ) + Math.abs( stringSize.height * cosRotation ) ) );
        BufferedImage bufferedImage = new BufferedImage(bufferDimension.width, bufferDimension.height, BufferedImage.TYPE_INT_ARGB );
        final Graphics2D g2d = (Graphics2D) bufferedImage.getGraphics();
        
        if (bgColor!=null){
            // Fill the image background
            g2d.setBackground( bgColor );
            g2d.clearRect( 0, 0, bufferDimension.width, bufferDimension.height );
        }
        
        // Metrics come from the unrotated font before the graphics switches to the rotated one for
        // drawing.
        g2d.setFont(basicFont);
        final FontMetrics fm = g2d.getFontMetrics();
        g2d.setFont(font);
        
        // Give the text color to the painter
        g2d.setColor( textColor );
        
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // These are the bounds of the horizontal string; the next step rotates their box the same
        // way as the buffer's.
        final Rectangle2D rect = fm.getStringBounds( text, g2d);
        // Compute an approximately correct size for a rendening area given the
        // text that we have to draw and the required rotation
        final Dimension stringDimension = new Dimension( (int) ( Math.abs( rect.getWidth() * cosRotation ) + Math.abs( rect.getHeight() * sinRotation ) ),
                                                        (int) ( Math.abs( rect.getWidth() * sinRotation ) + Math.abs( rect.getHeight() * cosRotation ) ) );
        
        // Find the offsets to draw our text taking into consideration that
        // Java draws its base with the origin being the Baseline
        final int drop = fm.getDescent();
        // Cropping to the smaller box keeps getSubimage inside the buffer when the estimate is too
        // small.
        final int width = Math.min( bufferDimension.width, stringDimension.width );
        final int height = Math.min( bufferDimension.height, stringDimension.height );
        
        int x;
        int y;
        
        // The angle's quadrant decides where the baseline starts, so that the rotated glyphs land
        // inside the top-left crop; at 90 degrees cos(pi/2) evaluates to a tiny positive number,
        // so this branch gives x = descent and y = 0.
        if( sinRotation >= 0 && cosRotation >= 0 ) {
          x = (int) ( drop * sinRotation );
          y = (int) ( ( rect.getHeight() - drop ) * cosRotation );
        } else if( sinRotation >= 0 && cosRotation < 0 ) {
          x = (int) ( rect.getWidth() * Math.cos( Math.PI - rotationRequired ) + drop * Math.sin( Math.PI - rotationRequired ) );
          y = (int) ( drop * Math.abs( cosRotation ) );
        } else if( sinRotation < 0 && cosRotation < 0 ) {
          x = (int) ( rect.getWidth() * Math.cos( rotationRequired - Math.PI ) + ( rect.getHeight() - drop ) * Math.sin( rotationRequired - Math.PI ) );
          y = (int) ( rect.getWidth() * Math.sin( rotationRequired - Math.PI ) + drop * Math.cos( Math.PI - rotationRequired ) );
        } else {
          x = (int) ( ( rect.getHeight() - drop ) * Math.sin( -rotationRequired ) );
          y = (int) ( rect.getWidth() * Math.sin( -rotationRequired ) + ( rect.getHeight() - drop ) * Math.cos( -rotationRequired ) );
        }
        // Draw the text into the buffer
        g2d.drawString( text, x, y  );
                
        // The crop always starts at the origin, so the offsets above must place the text there.
        BufferedImage croppedImage = bufferedImage.getSubimage( 0, 0, width, height );
        // Clean up after ourselves
        g2d.dispose();
        
        String imgType = req.getParameter(IMAGE_TYPE);
        if(org.apache.commons.lang.StringUtils.isEmpty(imgType)){
            imgType = "png";
        }
        // An image type with no ImageIO writer is answered with 400 before any content type is
        // set.
        if (!ImageIO.getImageWriters(javax.imageio.ImageTypeSpecifier.createFromRenderedImage(croppedImage), imgType).hasNext()) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        res.setContentType("image/"+imgType);
        OutputStream out = res.getOutputStream();
        ImageIO.write(croppedImage, imgType, out);
    }
    
    private static final int BUFFER = 3;
    private static final int BUFFER_WIDTH = 200;
    private static final int BUFFER_HEIGHT = 200;
    
    /**
     * Name of the request parameter that selects the output format.
     */
    private static final String IMAGE_TYPE = "imageType";    
}

/*
 * Encodes an AWT image as JPEG through the first javax.imageio writer for "jpeg". The image,
 * quality and target stream are fixed at construction, and Compress writes once with an explicit
 * compression quality.
 */
package com.raltetix.xweb.graphics;

import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an image to a stream as JPEG (javax.imageio) at a quality from 0 (smallest) to 100 (best).
 */
public class JpegEncoder {
	private Image image_;
	private int quality_;
	private OutputStream out_;

	public JpegEncoder(Image image, int quality, OutputStream out) {
		image_ = image;
		quality_ = quality;
		out_ = out;
	}

	public void Compress() throws IOException {
		// next() throws NoSuchElementException when no JPEG writer is registered.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// Maps the 0–100 scale to imageio's 0.0–1.0. For example, 75 gives 0.75.
		param.setCompressionQuality(quality_ / 100f);
		ImageOutputStream ios = ImageIO.createImageOutputStream(out_);
		try {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(GifEncoder.toBufferedImage(image_), null, null), param);
		} finally {
			// The finally block disposes the writer and closes the image stream even when write
			// fails.
			writer.dispose();
			ios.close();
		}
	}
}

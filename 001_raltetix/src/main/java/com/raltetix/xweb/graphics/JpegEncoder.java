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
	private Image image;
	private int quality;
	private OutputStream out;

	public JpegEncoder(Image image, int quality, OutputStream out) {
		this.image = image;
		this.quality = quality;
		this.out = out;
	}

	public void Compress() throws IOException {
		ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality / 100f);
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(GifEncoder.toBufferedImage(image), null, null), param);
		} finally {
			writer.dispose();
			ios.close();
		}
	}
}

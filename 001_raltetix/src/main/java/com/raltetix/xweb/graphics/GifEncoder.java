package com.raltetix.xweb.graphics;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes an image to a stream as GIF (javax.imageio; up to 256 colours).
 */
public class GifEncoder {
	private Image image_;
	private OutputStream out_;

	public GifEncoder(Image image, OutputStream out) {
		image_ = image;
		out_ = out;
	}

	public void encode() throws IOException {
		if (!ImageIO.write(toBufferedImage(image_), "gif", out_)) {
			throw new IOException("No GIF writer");
		}
	}

	/**
	 * The image as an RGB BufferedImage, drawn into a new one unless it already is one.
	 */
	static BufferedImage toBufferedImage(Image image) {
		if (image instanceof BufferedImage && ((BufferedImage) image).getType() == BufferedImage.TYPE_INT_RGB) {
			return (BufferedImage) image;
		}
		BufferedImage rgb = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
		Graphics g = rgb.getGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return rgb;
	}
}

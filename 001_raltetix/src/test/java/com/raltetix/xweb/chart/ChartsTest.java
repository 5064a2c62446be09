/*
 * Requests images and documents from the chart, vertical-text and fop endpoints while signed in as
 * root, and checks them by decoding the returned bytes. image() asserts a 200 and the media type
 * before ImageIO reads the body, and drawnPixels gives a rough measure of how much was drawn. The
 * PDF test inflates the first content stream to look for the text operators.
 */
package com.raltetix.xweb.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

import com.raltetix.test.Browser;
import com.raltetix.test.XWebServer;

public class ChartsTest {
	/**
	 * Two series of three values each, with one color per category.
	 */
	private static final String SERIES = "&seriesCount=2&sampleValues_0=10,40,25&sampleValues_1=30,5,20&sampleColors=red,blue,green";

	private BufferedImage image(Browser b, String path, String type) throws Exception {
		b.get(path);
		assertEquals(200, b.status);
		// Compares only the media type, dropping any parameter after the semicolon.
		assertEquals(type, b.headers.get("Content-Type").get(0).split(";")[0]);
		return ImageIO.read(new ByteArrayInputStream(b.bytes));
	}

	/** how many pixels differ from the corner's background */
	private int drawnPixels(BufferedImage img) {
		// Pixel (0,0) is taken as the background; a 300 by 200 image has 60,000 pixels, so more
		// than 1000 different ones shows a chart was drawn.
		int background = img.getRGB(0, 0), count = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if (img.getRGB(x, y) != background)
					count++;
		return count;
	}

	private Browser signedIn() throws Exception {
		Browser b = new Browser();
		b.login("root", "root");
		return b;
	}

	@Test
	public void drawsBarLineAndPieChartsOfTwoSeries() throws Exception {
		Browser b = signedIn();
		for (String chart : new String[] { "bar", "line", "pie" }) {
			BufferedImage gif = image(b, "/chart?chart=" + chart + SERIES, "image/gif");
			assertEquals(300, gif.getWidth());
			assertEquals(200, gif.getHeight());
			assertTrue(chart, drawnPixels(gif) > 1000);
		}
		BufferedImage jpeg = image(b, "/chart?chart=bar&imageType=jpeg" + SERIES, "image/jpeg");
		assertEquals(300, jpeg.getWidth());
	}

	@Test
	public void chartWithoutSamplesIsAnError() throws Exception {
		Browser b = signedIn();
		b.get("/chart?chart=bar&seriesCount=1");
		assertEquals(500, b.status);
	}

	@Test
	public void drawsRotatedText() throws Exception {
		Browser b = signedIn();
		BufferedImage png = image(b, "/vertical?text=Rotated&size=14&rotation=90&textColor=%23000000&imageType=png", "image/png");
		// A 90-degree rotation makes the image taller than it is wide.
		assertTrue(png.getHeight() > png.getWidth());
		assertTrue(drawnPixels(png) > 20);
	}

	@Test
	public void rendersFoToPdf() throws Exception {
		Browser b = signedIn();
		Files.copy(new File("001_raltetix/src/test/resources/hello.fo").toPath(), new File(XWebServer.WEBAPP, "hello_fo.xml").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		String fo = XWebServer.baseUrl() + "/hello_fo.xml";
		String pdf = b.get("/fop?action=pdf&foSource=" + fo);
		assertEquals(200, b.status);
		assertTrue(pdf.startsWith("%PDF"));
		String raw = new String(b.bytes, StandardCharsets.ISO_8859_1);
		// Adding 7 skips the word stream and its newline, so start indexes the compressed bytes;
		// ISO-8859-1 maps each byte to one char, so string indices equal byte offsets.
		int start = raw.indexOf("stream\n") + 7;
		Inflater inflater = new Inflater();
		inflater.setInput(raw.substring(start, raw.indexOf("endstream", start)).getBytes(StandardCharsets.ISO_8859_1));
		// inflate returns the number of bytes it wrote, which becomes the string length; the
		// stream must fit in 10,000 bytes.
		byte[] page = new byte[10000];
		String text = new String(page, 0, inflater.inflate(page), StandardCharsets.ISO_8859_1);
		assertTrue(text, text.contains("(Hello)") && text.contains("(from)") && text.contains("(FO)"));
		assertTrue(b.get("/fop?action=fo&foSource=" + fo).contains("Hello from FO"));
		// a two-byte character across the 8192-byte read
		Files.write(new File(XWebServer.WEBAPP, "split_fo.xml").toPath(), ("<x>" + StringUtils.repeat("a", 8188) + "\u00e8</x>").getBytes(StandardCharsets.UTF_8));
		b.get("/fop?action=fo&foSource=" + XWebServer.baseUrl() + "/split_fo.xml");
		assertTrue(new String(b.bytes, StandardCharsets.ISO_8859_1).contains("a\u00e8</x>"));
	}

	@Test
	public void rendersNoFoFromOutsideTheSite() throws Exception {
		String fo = new File("001_raltetix/src/test/resources/hello.fo").toURI().toString();
		// A file: URL outside the web application must not be rendered.
		assertFalse(signedIn().get("/fop?action=fo&foSource=" + fo).contains("Hello from FO"));
	}
}

/*
 * Writes small JPEGs with ImageIO's writer, decodes each with JpegDecoder and compares the result
 * with ImageIO's own reading of the same bytes. check builds one 37x23 image and edits the
 * writer's metadata tree for sampling or a restart interval. It writes the image to memory, then
 * requires decoder state 6, the right size and a mean absolute error of at most 4 per channel. The
 * four-component test writes a four-band raster with no metadata and checks only the component
 * count and the same final state.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** JpegDecoder, with its tables from resource 1, against ImageIO's decode of JPEGs that ImageIO writes. */
public class JpegDecoderTest
{
	@BeforeClass
	public static void resources()
	{
		Main.localBuild = true;
	}
	
	@Test
	public void baselineSubsampled() throws Exception
	{
		check(BufferedImage.TYPE_INT_RGB, 0, 0); // ImageIO's default: 4:2:0
	}
	
	@Test
	public void unsubsampled() throws Exception
	{
		check(BufferedImage.TYPE_INT_RGB, 1, 0);
	}
	
	@Test
	public void grayscale() throws Exception
	{
		check(BufferedImage.TYPE_BYTE_GRAY, 0, 0);
	}
	
	@Test
	public void restartInterval() throws Exception
	{
		check(BufferedImage.TYPE_INT_RGB, 0, 2);
	}
	
	@Test
	public void fourComponentsDecodeToTheEnd() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes))
		{
			ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
			writer.setOutput(out);
			// A 16x8 interleaved raster of four bands with every byte zero, written with no
			// metadata and no write parameters, so the writer's defaults for four bands apply.
			writer.write(null, new IIOImage(Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, 16, 8, 4, null), null, null), null);
		}
		byte[] jpeg = bytes.toByteArray();
		JpegDecoder decoder = new JpegDecoder();
		decoder.decode(jpeg, 0, jpeg.length);
		assertEquals(4, decoder.componentCount);
		assertEquals(6, decoder.state);
	}
	
	/** sampling: 1 sets 1x1 for luma (0 keeps the writer's); restart: interval in MCUs (0: none). */
	static void check(int type, int sampling, int restart) throws Exception
	{
		// Neither 37 nor 23 is a multiple of 8 or 16, so the last column and row of blocks lie
		// partly outside the image.
		int w = 37, h = 23;
		BufferedImage image = new BufferedImage(w, h, type);
		Random random = new Random(1);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				// fine luma detail over smooth colour, so chroma upsampling filters agree
				int l = ((x / 3 + y / 3) & 1) * 50 + random.nextInt(20);
				// l is at most 50 + 19 = 69, so red reaches 30 + 36 + 69 = 135, green 30 + 44 + 69
				// = 143 and blue 129; no channel passes 255 and spills into the next one.
				image.setRGB(x, y, (30 + x + l) << 16 | (30 + 2 * y + l) << 8 | (60 + l));
			}
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);
		String format = "javax_imageio_jpeg_image_1.0";
		IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
		if (sampling > 0)
		{
			// The first componentSpec is the luma component; setting it to 1x1, like the chroma
			// components, turns off subsampling.
			IIOMetadataNode luma = (IIOMetadataNode) root.getElementsByTagName("componentSpec").item(0);
			luma.setAttribute("HsamplingFactor", "1");
			luma.setAttribute("VsamplingFactor", "1");
		}
		if (restart > 0)
		{
			IIOMetadataNode dri = new IIOMetadataNode("dri");
			dri.setAttribute("interval", String.valueOf(restart));
			IIOMetadataNode markers = (IIOMetadataNode) root.getElementsByTagName("markerSequence").item(0);
			// The restart-interval marker is placed first among the markers.
			markers.insertBefore(dri, markers.getFirstChild());
		}
		// The sampling and restart edits reach the writer only once the edited tree is written
		// back into the metadata.
		metadata.setFromTree(format, root);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes))
		{
			writer.setOutput(out);
			writer.write(null, new IIOImage(image, null, metadata), param);
		}
		byte[] jpeg = bytes.toByteArray();
		
		BufferedImage expected = ImageIO.read(new ByteArrayInputStream(jpeg));
		JpegDecoder decoder = new JpegDecoder();
		decoder.decode(jpeg, 0, jpeg.length);
		assertEquals(6, decoder.state);
		assertEquals(w, decoder.width);
		assertEquals(h, decoder.height);
		long error = 0;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				// For grey, one sample times 0x10101 copies that byte into all three channels, so
				// 0x80 becomes 0x808080, matching the decoder's packed RGB pixels.
				int want = type == BufferedImage.TYPE_BYTE_GRAY ? expected.getRaster().getSample(x, y, 0) * 0x10101 : expected.getRGB(x, y);
				int got = decoder.pixels[y * w + x];
				for (int shift = 0; shift < 24; shift += 8)
					error += Math.abs((want >> shift & 255) - (got >> shift & 255));
			}
		// The bound is 4 per channel on average: 4 * 3 * 37 * 23 = 10212 in all.
		assertTrue("mean error " + error / (3.0 * w * h), error <= 4 * 3 * w * h);
	}
}

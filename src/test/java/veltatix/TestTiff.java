/*
 * Builds uncompressed TIFF inputs byte by byte, so the program is tested without relying on its
 * own writer. write lays out strips or tiles, then a sorted IFD and its long values after it.
 * frame and stackedFrame fill the window. generate clicks Generate and catches the ending dialog,
 * and generateNCC also waits for the window to clear its output field. assertNCC rereads output
 * and input with the JDK TIFF reader and checks pixels and kept tags.
 */
package veltatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFImageReadParam;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Small uncompressed GeoTIFF inputs, their IFD made by hand, and the runs and checks the tests share. */
class TestTiff {
	static final int StripsByPixel = 1, StripsByBand = 2, Tiles = 3;
	/**
	 * Byte size of each TIFF field type, indexed by type code 1 to 12; index 0 is unused.
	 */
	static final int[] TypeSizes = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};
	/**
	 * With strips of 4 rows, 18 rows make 5 strips, the last of 2 rows. With 16 x 16 tiles, both
	 * the 20 columns and the 18 rows need 2 tiles.
	 */
	static final int Width = 20, Height = 18;
	static final double Bias = -20, IRCoeff = 0.1, RedCoeff = 0.4, GreenCoeff = 0.5;

	/** NIR, red and green bands of Width x Height, times scale: pixel 0 is 0 in every band, pixel 1 in red alone. */
	static double[][] fccBands(double scale){
		double[][] bands = new double[3][Width * Height];
		// Starts at 2, so pixel 0 stays 0 in every band and pixel 1 takes only the two values set
		// below.
		for(int i = 2; i < Width * Height; i++){
			bands[0][i] = (i * 7 % 200) * scale;
			bands[1][i] = ((i * 3 + 50) % 200) * scale;
			bands[2][i] = ((i * 11 + 20) % 200) * scale;
		}
		bands[0][1] = 30 * scale;
		// Red stays 0 at pixel 1, so its blue differs by mode. At scale 1, memory gives -20 +
		// 0.1*30 + 0.5*90 = 28, while disk gives 0.
		bands[2][1] = 90 * scale;
		return bands;
	}

	/** The window with the coefficients and the output filled in. */
	static IRSNCCJFrame frame(File output){
		IRSNCCJFrame frame = new IRSNCCJFrame();
		frame.BiasTextField.setText("" + Bias);
		frame.IRCoeffTextField.setText("" + IRCoeff);
		frame.RedCoeffTextField.setText("" + RedCoeff);
		frame.GreenCoeffTextField.setText("" + GreenCoeff);
		frame.NCCFileTextField.setText(output.getPath());
		return frame;
	}

	/** The window in stacked mode on the input, with the numbers of its NIR, red and green bands. */
	static IRSNCCJFrame stackedFrame(File output, File input, int ir, int red, int green){
		IRSNCCJFrame frame = frame(output);
		frame.StackedBandsRadioButton.setSelected(true);
		frame.FCCFileTextField.setText(input.getPath());
		frame.IRBandTextField.setText("" + ir);
		frame.RedBandTextField.setText("" + red);
		frame.GreenBandTextField.setText("" + green);
		return frame;
	}

	/** Clicks Generate and closes the message that ends it; gives that message. */
	static String generate(IRSNCCJFrame frame) throws Exception {
		// Queued on the event thread, so this thread stays free to poll for the dialog the click
		// leads to.
		SwingUtilities.invokeLater(frame.GenerateButton::doClick);
		// Checks up to 600 times, sleeping 100 ms after each try, so a run may take about 60 s
		// before the test fails.
		for(int wait = 0; wait < 600; wait++, Thread.sleep(100))
			for(Window window : Window.getWindows())
				if(window instanceof JDialog && window.isShowing()){
					JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
					// Disposed on the event thread and waited for, so the dialog is gone before
					// the message is returned.
					SwingUtilities.invokeAndWait(window::dispose);
					return pane.getMessage().toString();
				}
		fail("no message was shown");
		return null;
	}

	/** Runs a whole NCC creation and waits for GenerateNCC to clear the window's file fields at its end. */
	static void generateNCC(IRSNCCJFrame frame) throws Exception {
		assertTrue(generate(frame).endsWith("Creation Over............"));
		// Waits at most 10 s (100 tries of 100 ms) for the field to empty.
		for(int wait = 0; wait < 100 && !frame.NCCFileTextField.getText().isEmpty(); wait++)
			Thread.sleep(100);
		assertEquals("", frame.NCCFileTextField.getText());
		frame.dispose();
	}

	/**
	 * Checks the NCC output as an independent reader sees it: red, green and the blue of the formula,
	 * computed where any band is non-zero in memory and where all are on disk, and the input's GeoTIFF and other tags kept.
	 */
	static void assertNCC(File output, File input, double[][] fcc, boolean floating, boolean disk) throws IOException {
		TIFFImageReadParam param = new TIFFImageReadParam();
		// Without this, the JDK TIFF reader leaves tags it does not know out of the metadata. That
		// would drop the GeoTIFF and private tags compared below.
		param.setReadUnknownTags(true);
		ImageReader reader = reader(output);
		Raster raster = reader.read(0, param).getRaster();
		assertEquals(3, raster.getNumBands());
		for(int i = 0; i < Width * Height; i++){
			double nir = fcc[0][i], red = fcc[1][i], green = fcc[2][i];
			// Memory mode computes blue where any band is non-zero, disk mode only where all are.
			boolean computed = disk ? (nir != 0 && red != 0 && green != 0) : (nir != 0 || red != 0 || green != 0);
			double blue = computed ? Math.max(0, Bias + IRCoeff * nir + RedCoeff * red + GreenCoeff * green) : 0;
			double[] pixel = raster.getPixel(i % Width, i / Width, (double[]) null);
			assertEquals(red, pixel[0], 0);
			assertEquals(green, pixel[1], 0);
			// Integer outputs hold the floor of blue. The 1e-3 tolerance absorbs float rounding.
			assertEquals("blue of pixel " + i, floating ? blue : Math.floor(blue), pixel[2], 1e-3);
		}
		TIFFDirectory out = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
		ImageReader inputReader = reader(input);
		// The input is read with the same param before its metadata is taken, as the output is
		// above.
		inputReader.read(0, param);
		for(TIFFField field : TIFFDirectory.createFromMetadata(inputReader.getImageMetadata(0)).getTIFFFields()){
			// Only tags numbered 33550 and up are compared: the GeoTIFF tags and the private tags
			// 65000 to 65007 that write adds. The image tags below 33550 are rewritten in the
			// output and may differ.
			if(field.getTagNumber() < 33550)
				continue;
			TIFFField kept = out.getTIFFField(field.getTagNumber());
			assertNotNull("tag " + field.getTagNumber(), kept);
			assertEquals(field.getType(), kept.getType());
			assertEquals(field.getCount(), kept.getCount());
			for(int v = 0; v < field.getCount(); v++)
				assertEquals(field.getValueAsString(v), kept.getValueAsString(v));
		}
	}

	static ImageReader reader(File file) throws IOException {
		ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
		reader.setInput(ImageIO.createImageInputStream(file));
		return reader;
	}

	/**
	 * bands[b][y*width+x]; strips of 4 rows, the last one short, or tiles of 16 x 16; bps 8, 16 or 32 (float where format is 3).
	 * Beside the image tags it holds the GeoTIFF tags and one private tag of every other field type.
	 */
	static File write(File file, ByteOrder order, int bps, int format, int layout, int width, int height, double[][] bands) throws IOException {
		int spp = bands.length, size = bps / 8;
		boolean tiled = layout == Tiles;
		// Strips span the full width and are 4 rows high; tiles are 16 x 16.
		int blockWidth = tiled ? 16 : width, blockHeight = tiled ? 16 : 4;
		// Ceiling division. For Width 20 and Height 18, strips give 1 across and (18+3)/4 = 5
		// down, and tiles give 2 across and 2 down.
		int across = (width + blockWidth - 1) / blockWidth, down = (height + blockHeight - 1) / blockHeight;
		// Strips by band give each band its own plane of one-sample blocks. The other layouts
		// interleave all samples of a pixel in one plane.
		int planes = (layout == StripsByBand) ? spp : 1, samples = spp / planes;
		int blocks = across * down * planes;
		ByteBuffer data = ByteBuffer.allocate(blocks * blockWidth * blockHeight * spp * size).order(order);
		int[] offsets = new int[blocks], counts = new int[blocks];
		for(int block = 0; block < blocks; block++){
			// Blocks run plane by plane, each plane's blocks row by row.
			int plane = block / (across * down), inPlane = block % (across * down);
			int x0 = (inPlane % across) * blockWidth, y0 = (inPlane / across) * blockHeight;
			// The 8 accounts for the header written before the data.
			offsets[block] = 8 + data.position();
			// Strips stop at the last image row, so the last strip is short. Tiles always get 16
			// rows.
			for(int y = y0; y < y0 + blockHeight && (tiled || y < height); y++)
				for(int x = x0; x < x0 + blockWidth; x++)
					for(int s = 0; s < samples; s++){
						// Tile area beyond the image is padded with 0.
						double v = (x < width && y < height) ? bands[plane + s][y * width + x] : 0;
						if(bps == 8) data.put((byte) v);
						else if(bps == 16) data.putShort((short) v);
						else if(format == 3) data.putFloat((float) v);
						else data.putInt((int) v);
					}
			// Bytes written for this block: for one 8-bit band, 20*4 = 80, and 40 for the last
			// strip.
			counts[block] = 8 + data.position() - offsets[block];
		}
		int[] bitsPerSample = new int[spp], sampleFormat = new int[spp];
		Arrays.fill(bitsPerSample, bps);
		Arrays.fill(sampleFormat, format);
		// A TreeMap keeps entries in ascending tag order, which TIFF requires in an IFD. Each
		// value is a type code and its values.
		TreeMap<Integer, Object[]> tags = new TreeMap<Integer, Object[]>();
		tags.put(256, new Object[]{4, new int[]{width}});
		tags.put(257, new Object[]{3, new int[]{height}});
		tags.put(258, new Object[]{3, bitsPerSample});
		// Compression 1: samples are stored uncompressed.
		tags.put(259, new Object[]{3, new int[]{1}});
		tags.put(262, new Object[]{3, new int[]{1}});
		tags.put(tiled ? 324 : 273, new Object[]{4, offsets});
		tags.put(277, new Object[]{3, new int[]{spp}});
		tags.put(tiled ? 325 : 279, new Object[]{4, counts});
		if(tiled){
			tags.put(322, new Object[]{3, new int[]{blockWidth}});
			tags.put(323, new Object[]{3, new int[]{blockHeight}});
		}
		else
			tags.put(278, new Object[]{3, new int[]{blockHeight}});
		// PlanarConfiguration 1 interleaves the samples of a pixel, while 2 stores each band
		// separately.
		tags.put(284, new Object[]{3, new int[]{planes == 1 ? 1 : 2}});
		tags.put(339, new Object[]{3, sampleFormat});
		tags.put(33550, new Object[]{12, new double[]{30, 30, 0}});
		tags.put(33922, new Object[]{12, new double[]{0, 0, 0, 500000, 2000000, 0}});
		tags.put(34735, new Object[]{3, new int[]{1, 1, 0, 2, 1024, 0, 1, 1, 3072, 0, 1, 32643}});
		tags.put(34737, new Object[]{2, "WGS 84 / UTM zone 43N|\0"});
		// Private tags, one for each field type the image tags above do not use: BYTE, RATIONAL,
		// SBYTE, UNDEFINED, SSHORT, SLONG, SRATIONAL and FLOAT.
		tags.put(65000, new Object[]{1, new int[]{7, 200}});
		tags.put(65001, new Object[]{5, new int[]{72, 1, 3, 2}});
		tags.put(65002, new Object[]{6, new int[]{-5}});
		tags.put(65003, new Object[]{7, new int[]{1, 2, 3, 4, 5}});
		tags.put(65004, new Object[]{8, new int[]{-300, 300}});
		tags.put(65005, new Object[]{9, new int[]{-70000}});
		tags.put(65006, new Object[]{10, new int[]{-1, 3}});
		tags.put(65007, new Object[]{11, new double[]{1.5, -2.25}});

		int ifdStart = 8 + data.position();
		ByteBuffer ifd = ByteBuffer.allocate(4096).order(order);
		ByteBuffer values = ByteBuffer.allocate(4096).order(order);
		// Values go right after the IFD: 2 bytes of count, 12 per entry and 4 for the next-IFD
		// offset. For the 23 strip tags that is 282 bytes.
		int valuesStart = ifdStart + 2 + 12 * tags.size() + 4;
		ifd.putShort((short) tags.size());
		for(Map.Entry<Integer, Object[]> tag : tags.entrySet()){
			int type = (Integer) tag.getValue()[0];
			byte[] bytes = bytes(order, type, tag.getValue()[1]);
			// The count is the number of values of that type: for example, 16 bytes of RATIONAL in
			// tag 65001 make 2 values.
			ifd.putShort(tag.getKey().shortValue()).putShort((short) type).putInt(bytes.length / TypeSizes[type]);
			// Values of up to 4 bytes sit inside the entry, left-justified and padded with zeros.
			if(bytes.length <= 4)
				ifd.put(Arrays.copyOf(bytes, 4));
			else {
				ifd.putInt(valuesStart + values.position());
				values.put(bytes);
			}
		}
		ifd.putInt(0);

		RandomAccessFile out = new RandomAccessFile(file, "rw");
		// Truncates the file, so a shorter write leaves none of its earlier bytes.
		out.setLength(0);
		ByteBuffer header = ByteBuffer.allocate(8).order(order);
		// The header repeats the order byte (II or MM), then holds 42 and the IFD offset.
		header.put((byte) (order == ByteOrder.BIG_ENDIAN ? 'M' : 'I')).put(header.get(0)).putShort((short) 42).putInt(ifdStart);
		out.write(header.array());
		out.write(data.array(), 0, data.position());
		out.write(ifd.array(), 0, ifd.position());
		out.write(values.array(), 0, values.position());
		out.close();
		return file;
	}

	private static byte[] bytes(ByteOrder order, int type, Object values){
		ByteBuffer buffer = ByteBuffer.allocate(256).order(order);
		if(values instanceof String)
			buffer.put(((String) values).getBytes(StandardCharsets.US_ASCII));
		else if(values instanceof double[])
			for(double v : (double[]) values){
				if(type == 11) buffer.putFloat((float) v);
				else buffer.putDouble(v);
			}
		else
			for(int v : (int[]) values){
				// Rational ints hold a numerator and a denominator, so each is written as 4 bytes.
				int size = (type == 5 || type == 10) ? 4 : TypeSizes[type];
				if(size == 1) buffer.put((byte) v);
				else if(size == 2) buffer.putShort((short) v);
				else buffer.putInt(v);
			}
		// Trims to the bytes written, so the caller can count values from the array length.
		return Arrays.copyOf(buffer.array(), buffer.position());
	}
}

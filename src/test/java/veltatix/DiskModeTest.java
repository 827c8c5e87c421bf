/*
 * Runs whole NCC creations from the window in disk mode and checks each output with the TestTiff
 * helpers. The helpers are called with disk true, so blue is expected only where all three bands
 * are non-zero. The runs cover three single-band float files, one stacked 16-bit file and one
 * tiled 8-bit file. A last test calls the disk steps directly with a folder that does not exist.
 */
package veltatix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static veltatix.TestTiff.*;

import java.io.File;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The disk-mode runs from the window; Surefire runs this class in a JVM of 128 MB at most, as `java -Xmx128m -jar` does. */
public class DiskModeTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void threeSingleBandFilesOnDisk() throws Exception {
		// Fails unless the heap limit is under 200 MB, so this run cannot pass on a default-sized
		// heap.
		assertTrue(Runtime.getRuntime().maxMemory() < 200L * 1024 * 1024);
		// A scale of 1.25 gives fractional values, which is why the files below use 32-bit float
		// samples (format 3).
		double[][] fcc = fccBands(1.25);
		File output = new File(folder.getRoot(), "ncc.tif");
		IRSNCCJFrame frame = frame(output);
		JTextField[] fields = {frame.IRFileTextField, frame.RedFileTextField, frame.GreenFileTextField};
		String[] names = {"nir.tif", "red.tif", "green.tif"};
		for(int band = 0; band < 3; band++)
			fields[band].setText(write(folder.newFile(names[band]), ByteOrder.LITTLE_ENDIAN, 32, 3, StripsByPixel, Width, Height, new double[][]{fcc[band]}).getPath());
		generateNCC(frame);
		assertNCC(output, new File(folder.getRoot(), "nir.tif"), fcc, true, true);
		// Only the three inputs and the output remain, so the run leaves no intermediate file
		// beside them.
		assertArrayEquals(new String[]{"green.tif", "ncc.tif", "nir.tif", "red.tif"}, sortedNames());
	}

	@Test
	public void oneStackedFileOnDisk() throws Exception {
		double[][] fcc = fccBands(10);
		File output = new File(folder.getRoot(), "ncc.tif");
		// The bands are stored as red, green, NIR, hence NIR 3, red 1, green 2 below. Scale 10
		// keeps every value, at most 1990, within 16 bits.
		File input = write(folder.newFile("fcc.tif"), ByteOrder.BIG_ENDIAN, 16, 1, StripsByBand, Width, Height, new double[][]{fcc[1], fcc[2], fcc[0]});
		generateNCC(stackedFrame(output, input, 3, 1, 2));
		assertNCC(output, input, fcc, false, true);
		assertArrayEquals(new String[]{"fcc.tif", "ncc.tif"}, sortedNames());
	}

	/** FCC2NCC computes 8-bit samples in their own branch. */
	@Test
	public void eightBitSamplesOnDisk() throws Exception {
		double[][] fcc = fccBands(1);
		File output = new File(folder.getRoot(), "ncc.tif");
		File input = write(folder.newFile("fcc.tif"), ByteOrder.LITTLE_ENDIAN, 8, 1, Tiles, Width, Height, fcc);
		generateNCC(stackedFrame(output, input, 1, 2, 3));
		assertNCC(output, input, fcc, false, true);
	}

	/** A disk step that cannot open its files gives false, so the run does not count it a success. */
	@Test
	public void aDiskStepThatCannotOpenItsFilesGivesFalse() throws Exception {
		String missing = new File(folder.getRoot(), "missing").getPath();
		FileDetails input = new FileDetails(write(folder.newFile("nir.tif"), ByteOrder.LITTLE_ENDIAN, 8, 1, StripsByPixel, Width, Height, new double[][]{fccBands(1)[0]}).getPath());
		FileDetails raw = new FileDetails();
		assertFalse(new ReadInput2Disk(input, raw, missing).doInBackground());
		assertFalse(new RAW2BIL(new FileDetails[]{raw, raw, raw}, new FileDetails(), missing, null).doInBackground());
		assertFalse(new FCC2NCC(new FileDetails(), raw, "0:1:1:1:1:2:3", null).doInBackground());
	}

	/**
	 * File.list gives no fixed order, so the names are sorted before they are compared with a
	 * sorted array.
	 */
	private String[] sortedNames(){
		String[] names = folder.getRoot().list();
		Arrays.sort(names);
		return names;
	}
}

package veltatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static veltatix.TestTiff.*;

import java.io.File;
import java.nio.ByteOrder;

import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The in-memory runs from the window, as a user starts them with enough memory. */
public class MemoryModeTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void threeSingleBandFilesInMemory() throws Exception {
		// Scale 10 keeps samples under 2000, within 16 bits.
		double[][] fcc = fccBands(10);
		File output = new File(folder.getRoot(), "ncc.tif");
		IRSNCCJFrame frame = frame(output);
		JTextField[] fields = {frame.IRFileTextField, frame.RedFileTextField, frame.GreenFileTextField};
		for(int band = 0; band < 3; band++)
			fields[band].setText(write(folder.newFile(), ByteOrder.BIG_ENDIAN, 16, 1, StripsByPixel, Width, Height, new double[][]{fcc[band]}).getPath());
		// Read before the run, because GenerateNCC clears the file fields at its end.
		File ir = new File(frame.IRFileTextField.getText());
		generateNCC(frame);
		// In memory, blue is computed wherever any band is non-zero, so pixel 1 (red 0) gets a
		// blue value.
		assertNCC(output, ir, fcc, false, false);

		//a red file of another width does not fit the NIR file's buffer: ReadInput fails, and so does the run
		frame = frame(output);
		fields = new JTextField[]{frame.IRFileTextField, frame.RedFileTextField, frame.GreenFileTextField};
		for(int band = 0; band < 3; band++)
			fields[band].setText(write(folder.newFile(), ByteOrder.BIG_ENDIAN, 8, 1, StripsByPixel, band == 1 ? Width + 1 : Width, Height, new double[1][(Width + 1) * Height]).getPath());
		assertTrue(generate(frame).endsWith("Creation Failed............"));
		// Closed here because generate, unlike generateNCC, does not dispose the window.
		frame.dispose();
	}

	@Test
	public void oneStackedFileInMemory() throws Exception {
		double[][] fcc = fccBands(1);
		File output = new File(folder.getRoot(), "ncc.tif");
		// Bands are stored green, red, NIR, hence band numbers 3, 2, 1.
		File input = write(folder.newFile(), ByteOrder.LITTLE_ENDIAN, 8, 1, Tiles, Width, Height, new double[][]{fcc[2], fcc[1], fcc[0]});
		generateNCC(stackedFrame(output, input, 3, 2, 1));
		assertNCC(output, input, fcc, false, false);
	}

	/** The window tells 32-bit integer samples from float ones by SampleFormat, and SynthesizeBlueBand computes each in its kind. */
	@Test
	public void thirtyTwoBitIntegerAndFloatSamplesInMemory() throws Exception {
		// SampleFormat 2 is signed integer and 3 is IEEE float. Float gets fractional samples at
		// scale 1.25; integers use scale 10.
		for(int format : new int[]{2, 3}){
			double[][] fcc = fccBands(format == 3 ? 1.25 : 10);
			File output = new File(folder.getRoot(), "ncc" + format + ".tif");
			File input = write(folder.newFile(), ByteOrder.LITTLE_ENDIAN, 32, format, StripsByBand, Width, Height, fcc);
			generateNCC(stackedFrame(output, input, 1, 2, 3));
			assertNCC(output, input, fcc, format == 3, false);
		}
	}

	/** An empty field, a number that does not parse or an input that is no GeoTIFF gives a message and starts nothing. */
	@Test
	public void aFieldThatIsEmptyOrWrongStartsNothing() throws Exception {
		File output = new File(folder.getRoot(), "ncc.tif");
		File input = write(folder.newFile(), ByteOrder.LITTLE_ENDIAN, 8, 1, StripsByPixel, Width, Height, fccBands(1));
		IRSNCCJFrame frame = stackedFrame(output, input, 1, 2, 3);
		frame.RedCoeffTextField.setText("");
		assertTrue(generate(frame).startsWith("Please fill in"));
		frame.RedCoeffTextField.setText("0.4");
		frame.IRBandTextField.setText("one");
		assertTrue(generate(frame).startsWith("The band numbers must be"));
		frame.IRBandTextField.setText("1");
		// An empty file is not a TIFF.
		frame.FCCFileTextField.setText(folder.newFile().getPath());
		assertTrue(generate(frame).startsWith("Cannot read"));
		// Nothing ran: there is no output, Generate is still enabled and the fields are not
		// cleared.
		assertFalse(output.exists());
		assertTrue(frame.GenerateButton.isEnabled());
		assertEquals(output.getPath(), frame.NCCFileTextField.getText());
		frame.dispose();
	}
}

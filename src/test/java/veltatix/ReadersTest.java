/*
 * Writes inputs in every layout, sample size and byte order, both as one band and as three stacked
 * bands. It checks that ReadInput puts each band into the buffer its band number selects. It also
 * checks that ReadInput2Disk writes the samples row-interleaved into the raw file it names in a
 * FileDetails.
 */
package veltatix;

import static org.junit.Assert.assertEquals;
import static veltatix.TestTiff.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The reading branches that every run rests on, in memory (ReadInput) and on disk (ReadInput2Disk). */
public class ReadersTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Strips by pixel, strips by band and tiles; 8-bit, 16-bit and float samples; both byte orders; one band and three. */
	@Test
	public void readEveryLayoutSampleTypeAndByteOrder() throws Exception {
		for(int layout : new int[]{StripsByPixel, StripsByBand, Tiles})
			for(int bps : new int[]{8, 16, 32})
				for(ByteOrder order : new ByteOrder[]{ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN}){
					String the = "layout " + layout + ", " + bps + " bits, " + order;
					// The scales keep values within the sample: at most 199 for 8 bits and 19900
					// for unsigned 16 bits, while 1.25 gives fractions for float.
					double[][] fcc = fccBands(bps == 8 ? 1 : bps == 16 ? 100 : 1.25);
					//stacked green, NIR, red: NIR is band 2, red band 3, green band 1
					double[][] stacked = {fcc[2], fcc[0], fcc[1]};
					for(double[][] bands : new double[][][]{{fcc[0]}, stacked}){
						FileDetails input = new FileDetails(write(folder.newFile(), order, bps, bps == 32 ? 3 : 1, layout, Width, Height, bands).getPath());
						ByteBuffer[] buffers = new ByteBuffer[3];
						for(int i = 0; i < 3; i++)
							buffers[i] = ByteBuffer.allocateDirect(Width * Height * bps / 8).order(order);
						// The asserts below show where bands land. A single band goes to
						// buffers[2]. In the stacked file, NIR (band 2) goes to buffers[2], red
						// (band 3) to buffers[0] and green (band 1) to buffers[1].
						if(bands.length == 1)
							new ReadInput(input, buffers, 2).doInBackground();
						else
							new ReadInput(input, buffers, 2, 3, 1).doInBackground();
						for(int i = 0; i < Width * Height; i++){
							assertEquals(the, fcc[0][i], sample(buffers[2], i, bps), 0);
							if(bands.length == 3){
								assertEquals(the, fcc[1][i], sample(buffers[0], i, bps), 0);
								assertEquals(the, fcc[2][i], sample(buffers[1], i, bps), 0);
							}
						}

						FileDetails raw = new FileDetails();
						new ReadInput2Disk(input, raw, folder.getRoot().getPath()).doInBackground();
						// The raw file is read in the input's own byte order.
						ByteBuffer bil = ByteBuffer.wrap(Files.readAllBytes(new File(raw.getFileName()).toPath())).order(order);
						for(int i = 0; i < Width * Height; i++)
							for(int band = 0; band < bands.length; band++)
								assertEquals(the, bands[band][i], sample(bil, (i / Width * bands.length + band) * Width + i % Width, bps), 0);
						new File(raw.getFileName()).delete();
					}
				}
	}

	/**
	 * The index counts samples, not bytes. 8 and 16 bits are read unsigned, and 32 bits as float,
	 * because only format 3 is written at that size here.
	 */
	private static double sample(ByteBuffer buffer, int index, int bps){
		if(bps == 8)
			return buffer.get(index) & 0xFF;
		if(bps == 16)
			return buffer.getShort(index * 2) & 0xFFFF;
		return buffer.getFloat(index * 4);
	}
}

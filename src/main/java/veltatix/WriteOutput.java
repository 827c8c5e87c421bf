/*
 * Writes a set of in-memory band buffers to a new strip-organised GeoTIFF on a background Swing
 * worker, taking tags, size, sample depth and byte order from an existing input GeoTIFF.
 * doInBackground reads the input header and copies and adjusts its tags. It writes an 8-byte
 * header whose IFD offset is zero, then writes one strip per row by interleaving the bands pixel
 * by pixel. After the pixel data it writes the sorted IFD and patches that IFD's offset into the
 * header at byte 4. Progress values from 70 to 99 are published per strip and shown on the
 * progress bar by process.
 */
package veltatix;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public class WriteOutput extends SwingWorker<Boolean, Integer> {

    FileDetails inputGeoTiffFile;
    FileDetails outputGeoTiffFile;
    /**
     * One buffer per band. The array length is the band count and becomes the output's samples per
     * pixel, and each buffer is consumed row by row from its current position.
     */
    ByteBuffer inputByteBuf[];
    GeoTiff ingeotiff;
    GeoTiff outgeotiff;
    RandomAccessFile rasgeofile;
    FileChannel geochannel;
    JProgressBar ProgressBar;

    public WriteOutput(FileDetails outGeoTiffFile, ByteBuffer[] ByteBuf, FileDetails inGeoTiffFile, JProgressBar ProgressBar) {
        //initialize class variables here
        this.inputGeoTiffFile = inGeoTiffFile;
        this.inputByteBuf = ByteBuf;
        this.outputGeoTiffFile = outGeoTiffFile;
        this.ProgressBar = ProgressBar;
        // Both GeoTiff objects start empty; their filenames are set only when doInBackground runs.
        ingeotiff = new GeoTiff();
        outgeotiff = new GeoTiff();
    }

    @Override
    public Boolean doInBackground() {
        System.out.println("Runnung WriteOutput Thread .....");
        try {
            ingeotiff.setGeoTiffFilename(inputGeoTiffFile.filename);
            outgeotiff.setGeoTiffFilename(outputGeoTiffFile.getAbsoluteFileName());
            File fout = new File(outputGeoTiffFile.filename);
            // An existing output file is removed first because opening with "rw" does not
            // truncate, so bytes from an older, longer file would otherwise remain past the new
            // IFD.
            if (fout.exists()) {
                fout.delete();
            }
            rasgeofile = new RandomAccessFile(fout, "rw");
            geochannel = rasgeofile.getChannel();
            // The input header must be read before getTags and the width, height, depth and
            // byte-order getters below can return the input's values.
            ingeotiff.readHeader();

            outgeotiff.setTags(ingeotiff.getTags());

            if (outgeotiff.getTileOffsets(0) != 0) {
                //tiled input: drop the tile tags, the output is written in strips
                outgeotiff.deleteTag(new IFDEntry(Tag.TileOffsets, FieldType.LONG));
                outgeotiff.deleteTag(new IFDEntry(Tag.TileByteCounts, FieldType.LONG));
                outgeotiff.deleteTag(new IFDEntry(Tag.TileLength, FieldType.SHORT));
                outgeotiff.deleteTag(new IFDEntry(Tag.TileWidth, FieldType.SHORT));
                // ExtraSamples is dropped along with the tile tags, so the output declares only
                // the samples held in inputByteBuf.
                outgeotiff.deleteTag(new IFDEntry(Tag.ExtraSamples, FieldType.SHORT));
            }

            int RowsPerStrip = 1;
            outgeotiff.setRowsPerStrip(RowsPerStrip);
            // One strip per row, so a height of 512 gives 512 strips. With RowsPerStrip at 1 the
            // remainder is always zero; with 4 rows per strip, a height of 10 would give 3 strips,
            // the last holding 2 rows.
            int totalStrips = ingeotiff.getHeight() / RowsPerStrip;
            int lastStripRowsCount = 0;
            if (ingeotiff.getHeight() % RowsPerStrip != 0) {
                totalStrips++;
                lastStripRowsCount = ingeotiff.getHeight() % RowsPerStrip;
            }

            // These create strip tag arrays sized to totalStrips; their entries are filled inside
            // the loop once each strip's file position is known.
            outgeotiff.setStripOffsetsTagAlongWithArray(totalStrips);

            outgeotiff.setStripByteCountsTagAlongWithArray(totalStrips);

            outgeotiff.setByteOrder(ingeotiff.getByteOrder());
            outgeotiff.setWidth(ingeotiff.getWidth());
            outgeotiff.setHeight(ingeotiff.getHeight());

            outgeotiff.setBitsPerSample(ingeotiff.getBitsPerSample(), inputByteBuf.length);
            outgeotiff.setPhotometricInterpretation(inputByteBuf.length, ingeotiff.getBitsPerSample());
            outgeotiff.setOrientation();
            outgeotiff.setSamplesPerPixel(inputByteBuf.length);
            outgeotiff.setPlanarConfiguration(inputByteBuf.length);
            outgeotiff.setXResolution();
            outgeotiff.setYResolution();
            outgeotiff.setSampleFormat(ingeotiff.getBitsPerSample(), inputByteBuf.length);
            outgeotiff.setResolutionUnit(inputByteBuf.length);

            // Bytes per strip = width × bands × bytes per sample × rows, e.g. 100 pixels × 3 bands
            // × 2 bytes × 1 row = 600.
            int stripByteCount = ingeotiff.getWidth() * inputByteBuf.length * (ingeotiff.getBitsPerSample() / 8) * RowsPerStrip;

            ByteBuffer dataBuffer = ByteBuffer.allocateDirect(stripByteCount);
            // The buffer takes the output byte order so that the IFD offset later written through
            // it matches the header's byte order.
            dataBuffer.order(ingeotiff.getByteOrder());

            byte bandDataArray[][] = new byte[inputByteBuf.length][];
            for (int i = 0; i < inputByteBuf.length; i++) {
                // Each band array holds one strip of that band: width × bytes per sample × rows.
                bandDataArray[i] = new byte[ingeotiff.getWidth() * (ingeotiff.getBitsPerSample() / 8) * RowsPerStrip];
            }

            byte[] tiffHeader;
            if (outgeotiff.getByteOrder() == ByteOrder.LITTLE_ENDIAN) {
                tiffHeader = new byte[]{0x49, 0x49, 0x2A, 0x00, 0x00, 0x00, 0x00, 0x00};
            } else if (outgeotiff.getByteOrder() == ByteOrder.BIG_ENDIAN) {
                tiffHeader = new byte[]{0x4D, 0x4D, 0x00, 0x2A, 0x00, 0x00, 0x00, 0x00};
            } else {
                tiffHeader = new byte[]{0x49, 0x49, 0x00, 0x2A, 0x00, 0x00, 0x00, 0x00};
            }
            //first write the header - set IFD offset to 0 as place holder
            geochannel.write(ByteBuffer.wrap(tiffHeader));

            // Each strip's offset is the channel position just before it is written, so strips lie
            // back to back from byte 8, right after the header.
            for (int stripNo = 0; stripNo < totalStrips; stripNo++) {
                outgeotiff.setStripOffsets(stripNo, (int) (geochannel.position()));
                outgeotiff.setStripByteCounts(stripNo, stripByteCount);
                if (lastStripRowsCount != 0 && stripNo == totalStrips - 1) {
                    //at last strip, so just the remaining and set the byte counts
                    outgeotiff.setStripByteCounts(stripNo, lastStripRowsCount * ingeotiff.getWidth() * (inputByteBuf.length) * (ingeotiff.getBitsPerSample() / 8));
                    RowsPerStrip = lastStripRowsCount;
                }
                dataBuffer.clear();
                for (int rowNo = 0; rowNo < RowsPerStrip; rowNo++) {
                    for (int bandNo = 0; bandNo < inputByteBuf.length; bandNo++) {
                        // Relative get advances each band buffer by one row, so buffers must start
                        // at their first row and hold at least height rows. A short buffer throws
                        // BufferUnderflowException, which the catch below turns into a false
                        // result.
                        inputByteBuf[bandNo].get(bandDataArray[bandNo], rowNo * ingeotiff.getWidth() * (ingeotiff.getBitsPerSample() / 8), ingeotiff.getWidth() * (ingeotiff.getBitsPerSample() / 8));
                    }
                }
                //interleave the bands pixel by pixel
                for (int pixelNo = 0; pixelNo < ingeotiff.getWidth() * RowsPerStrip; pixelNo++) {
                    for (int bandNo = 0; bandNo < inputByteBuf.length; bandNo++) {
                        // With 3 bands of 16 bits, pixel 0 writes bytes 0–1 of band 0, then of
                        // band 1, then of band 2, giving pixel-interleaved samples.
                        dataBuffer.put(bandDataArray[bandNo], pixelNo * (ingeotiff.getBitsPerSample() / 8), ingeotiff.getBitsPerSample() / 8);
                    }
                }
                dataBuffer.flip();
                geochannel.write(dataBuffer);
                // Maps strips onto 70–99, e.g. strip 50 of 100 publishes 70 + 15 = 85.
                publish((70 + (int) (stripNo * 30.0 / totalStrips)));
            }

            // The IFD starts right after the last strip, so its offset is the position taken
            // before writeIFD moves it.
            int offset = (int) geochannel.position();
            // TIFF requires IFD entries in ascending tag order, so the tags are sorted before
            // writing.
            Collections.sort(outgeotiff.tags);
            outgeotiff.writeIFD(geochannel, (int) (geochannel.position()));
            //patch the IFD offset into the header
            geochannel.position(4);

            dataBuffer.clear();
            // The strip buffer is reused for the four-byte offset, which relies on stripByteCount
            // being at least 4.
            dataBuffer.putInt(offset);
            dataBuffer.flip();
            geochannel.write(dataBuffer);

            ingeotiff.close();
            outgeotiff.close();
            geochannel.close();
            rasgeofile.close();
        } catch (Exception e) {
            // Any exception is logged and reported as false rather than thrown, so done sees a
            // normal result.
            e.printStackTrace();
            return false;
        }
        System.out.println("WriteOutput Thread Completed.");
        return true;
    }

    @Override
    protected void process(List<Integer> Values) {
        // Find the most recent value added to the list. If there are multiple
        // values added, it will always be the last one.
        int mostRecentValue = Values.get(Values.size() - 1);
        // Display the most recent value
        ProgressBar.setValue(mostRecentValue);
    }

    @Override
    protected void done() {
        if (isCancelled()) {
            System.out.println("WriteOutput - Experiment session cancelled by user. Closing Session...");
        } else {
            try {
                // done runs only after doInBackground has finished, so get returns at once. A
                // false status means an exception was caught inside doInBackground.
                Boolean status = get();
                System.out.println("WriteOutput - Completed with status: " + status);
            } catch (InterruptedException e) {
                e.printStackTrace();
                System.out.println("WriteOutput - FAILED - InterruptedException");
            } catch (ExecutionException e) {
                e.printStackTrace();
                System.out.println("WriteOutput - FAILED - ExecutionException");
            }
            System.out.println("WriteOutput - Experiment session ended.");
        }
    }
}

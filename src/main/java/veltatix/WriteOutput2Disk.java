/*
 * Converts a raw image file, stored band-interleaved by line, into a strip-organised,
 * pixel-interleaved GeoTIFF on a background Swing worker. The tags are copied from a reference
 * GeoTIFF, while size, band count, sample depth and byte order come from the raw file's details.
 * doInBackground writes an 8-byte header whose IFD offset is zero. For each one-row strip it then
 * reads every band's row from the raw file, interleaves the samples and appends them. The sorted
 * IFD follows the pixel data, its offset is patched in at byte 4, and per-strip progress from 70
 * to 99 reaches the progress bar through process.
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

public class WriteOutput2Disk extends SwingWorker<Boolean, Integer> {

    FileDetails inputGeoTiffFile;
    /**
     * Source of the pixel data and of the output's width, height, samples per pixel, bits per
     * sample and byte order.
     */
    FileDetails inputRawFile;
    FileDetails outputGeoTiffFile;
    JProgressBar ProgressBar;
    /**
     * ingeotiff supplies only the tag set; the output's dimensions and sample layout come from
     * inputRawFile instead.
     */
    GeoTiff ingeotiff;
    GeoTiff outgeotiff;
    RandomAccessFile rasgeofile;
    RandomAccessFile rasinputfile;
    FileChannel geochannel;
    FileChannel inputchannel;
    int progresscount;

    public WriteOutput2Disk(FileDetails outGeoTiffFile, FileDetails RawFile, FileDetails inGeoTiffFile, JProgressBar progressBar) {
        //initialize class variables here
        inputGeoTiffFile = inGeoTiffFile;
        this.outputGeoTiffFile = outGeoTiffFile;
        this.inputRawFile = RawFile;

        ProgressBar = progressBar;
        ingeotiff = new GeoTiff();
        outgeotiff = new GeoTiff();
    }

    @Override
    public Boolean doInBackground() {
        System.out.println("Runnung WriteOutput2Disk Thread .....");
        try {
            ingeotiff.setGeoTiffFilename(inputGeoTiffFile.filename);
            outgeotiff.setGeoTiffFilename(outputGeoTiffFile.filename);
            File fout = new File(outputGeoTiffFile.filename);
            // An existing output file is removed first because opening with "rw" does not
            // truncate, so bytes from an older, longer file would otherwise remain.
            if (fout.exists()) {
                fout.delete();
            }
            rasgeofile = new RandomAccessFile(fout, "rw");
            geochannel = rasgeofile.getChannel();

            // Opened read-only. The file pointer advances with each read, so rows are consumed
            // strictly in file order from the start of the file.
            rasinputfile = new RandomAccessFile(inputRawFile.filename, "r");
            inputchannel = rasinputfile.getChannel();
            // The reference header must be read before getTags can return its tag set.
            ingeotiff.readHeader();

            outgeotiff.setTags(ingeotiff.getTags());

            if (outgeotiff.getTileOffsets(0) != 0) {
                //tiled input: drop the tile tags, the output is written in strips
                outgeotiff.deleteTag(new IFDEntry(Tag.TileOffsets, FieldType.LONG));
                outgeotiff.deleteTag(new IFDEntry(Tag.TileByteCounts, FieldType.LONG));
                outgeotiff.deleteTag(new IFDEntry(Tag.TileLength, FieldType.SHORT));
                outgeotiff.deleteTag(new IFDEntry(Tag.TileWidth, FieldType.SHORT));
                // ExtraSamples is dropped along with the tile tags, so the output declares only
                // the raw file's samples.
                outgeotiff.deleteTag(new IFDEntry(Tag.ExtraSamples, FieldType.SHORT));
            }

            int RowsPerStrip = 1;
            outgeotiff.setRowsPerStrip(RowsPerStrip);
            // The strip count comes from the raw file's height, not from the reference GeoTIFF;
            // e.g. a height of 300 gives 300 one-row strips.
            int totalStrips = inputRawFile.getHeight() / RowsPerStrip;
            int lastStripRowsCount = 0;
            if (inputRawFile.getHeight() % outgeotiff.getRowsPerStrip() != 0) {
                totalStrips++;
                lastStripRowsCount = inputRawFile.getHeight() % outgeotiff.getRowsPerStrip();
            }

            // These create strip tag arrays sized to totalStrips; their entries are filled inside
            // the loop once each strip's position is known.
            outgeotiff.setStripOffsetsTagAlongWithArray(totalStrips);

            outgeotiff.setStripByteCountsTagAlongWithArray(totalStrips);

            // Header, IFD offset and declared order all follow the raw file's byte order. Sample
            // bytes are copied as they are, without any reordering.
            outgeotiff.setByteOrder(inputRawFile.byteOrder);
            outgeotiff.setWidth(inputRawFile.getWidth());
            outgeotiff.setHeight(inputRawFile.getHeight());

            outgeotiff.setBitsPerSample(inputRawFile.getBPP(), inputRawFile.getSPP());
            outgeotiff.setPhotometricInterpretation(inputRawFile.getSPP(), inputRawFile.getBPP());
            outgeotiff.setOrientation();
            outgeotiff.setSamplesPerPixel(inputRawFile.getSPP());
            outgeotiff.setPlanarConfiguration(inputRawFile.getSPP());
            outgeotiff.setXResolution();
            outgeotiff.setYResolution();
            outgeotiff.setSampleFormat(inputRawFile.getBPP(), inputRawFile.getSPP());
            outgeotiff.setResolutionUnit(inputRawFile.getSPP());

            // Bytes per strip = width × samples per pixel × bytes per sample × rows, e.g. 1000 × 4
            // × 1 × 1 = 4000.
            int stripByteCount = inputRawFile.getWidth() * inputRawFile.getSPP() * (inputRawFile.getBPP() / 8) * RowsPerStrip;

            ByteBuffer dataBuffer = ByteBuffer.allocateDirect(stripByteCount);
            dataBuffer.order(inputRawFile.byteOrder);

            // One row-sized array per band, refilled for each strip before interleaving.
            byte bandDataArray[][] = new byte[inputRawFile.getSPP()][];
            for (int i = 0; i < inputRawFile.getSPP(); i++) {
                bandDataArray[i] = new byte[inputRawFile.getWidth() * (inputRawFile.getBPP() / 8) * RowsPerStrip];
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
                    outgeotiff.setStripByteCounts(stripNo, lastStripRowsCount * inputRawFile.getWidth() * (inputRawFile.getSPP()) * (inputRawFile.getBPP() / 8));
                    RowsPerStrip = lastStripRowsCount;
                }
                dataBuffer.clear();
                for (int rowNo = 0; rowNo < RowsPerStrip; rowNo++) {
                    for (int bandNo = 0; bandNo < inputRawFile.getSPP(); bandNo++) {
                        // For each row the bands are read one after another, so the raw file must
                        // hold a row of band 0, then the same row of band 1, and so on. For
                        // example, a width of 100 at 16 bits reads 200 bytes per band per row.
                        rasinputfile.read(bandDataArray[bandNo], rowNo * inputRawFile.getWidth() * (inputRawFile.getBPP() / 8), inputRawFile.getWidth() * (inputRawFile.getBPP() / 8));
                    }
                }
                //interleave the bands pixel by pixel
                for (int pixelNo = 0; pixelNo < inputRawFile.getWidth() * RowsPerStrip; pixelNo++) {
                    for (int bandNo = 0; bandNo < inputRawFile.getSPP(); bandNo++) {
                        // With 2 bands of 8 bits, pixel 0 writes byte 0 of band 0 and then byte 0
                        // of band 1, so samples end up pixel-interleaved.
                        dataBuffer.put(bandDataArray[bandNo], pixelNo * (inputRawFile.getBPP() / 8), inputRawFile.getBPP() / 8);
                    }
                }
                dataBuffer.flip();
                geochannel.write(dataBuffer);
                // Maps strips onto 70–99, e.g. strip 150 of 300 publishes 70 + 15 = 85.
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
            // being at least 4. The buffer's order makes the offset match the header's byte order.
            dataBuffer.putInt(offset);
            dataBuffer.flip();
            geochannel.write(dataBuffer);
            ingeotiff.close();
            outgeotiff.close();
            geochannel.close();
            rasgeofile.close();
            inputchannel.close();
            rasinputfile.close();

        } catch (Exception e) {
            // Any exception is logged and reported as false rather than thrown, so done sees a
            // normal result.
            e.printStackTrace();
            return false;
        }
        System.out.println("WriteOutput2Disk Thread Completed.");
        return true;
    }

    /**
     * Called on the event dispatch thread with the values published since the previous call.
     */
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
            System.out.println("WriteOutput2Disk - Experiment session cancelled by user. Closing Session...");
        } else {
            try {
                // done runs only after doInBackground has finished, so get returns at once. A
                // false status means an exception was caught inside doInBackground.
                Boolean status = get();
                System.out.println("WriteOutput2Disk - Completed with status: " + status);
            } catch (InterruptedException e) {
                e.printStackTrace();
                System.out.println("WriteOutput2Disk - FAILED - InterruptedException");
            } catch (ExecutionException e) {
                e.printStackTrace();
                System.out.println("WriteOutput2Disk - FAILED - ExecutionException");
            }
            System.out.println("WriteOutput2Disk - Experiment session ended.");
        }
    }
}

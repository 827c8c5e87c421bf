package veltatix;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 * Background reader that fills caller-supplied ByteBuffers with the pixel data of a GeoTIFF file.
 * Tiled and stripped layouts are handled, and stripped files may be pixel-interleaved or
 * band-sequential.
 */
public class ReadInput extends SwingWorker<Boolean,Integer> //<doInBackground() return type, process() arguments type>
{
    FileDetails inputGeoTiffFile; //input GeoTIFF file
    
    /**
     * Byte Buffers to store image data
     * if single image then single buffer is used
     * if multi-band image then 3 byte buffers are used 
     */
    ByteBuffer[] outputByteBuf;
    
    /**
     * Index into outputByteBuf, not a band number; it is used only when the image has one sample
     * per pixel.
     */
    int SingleBandIndex;
    
    //bands to be read
    int IRBandIndex;
    /**
     * These are 1-based band numbers. A value of 0, as left by the single-band constructors,
     * matches no band.
     */
    int RedBandIndex;
    int GreenBandIndex;
    
    /////////////////////////
    //Progress bar variables
    /////////////////////////
    JProgressBar ProgressBar; //progress bar associated with main window    
    /**
     * Set only by the constructors that take a progress bar. process() uses ProgressBar, so
     * publish must not be called while this is false.
     */
    boolean ProgressFlag = false; //determines if Progress bar is to be updated
    int progressCount = 0;
    
    /**
     * Constructor to initialise variables and take inputs
     * To read single band images
     * 
     * @param GeoTiffFile
     * @param ByteBuf
     * @param index 
     */
    public ReadInput(FileDetails GeoTiffFile, ByteBuffer []ByteBuf, int index)
    {
        // The caller must allocate the buffers large enough for the whole band, because rows are
        // written with put and never resize.
        inputGeoTiffFile = GeoTiffFile;
        
        outputByteBuf = ByteBuf;
        
        SingleBandIndex = index;
    }
    
    /**
     * Constructor to initialise variables and take inputs
     * To read single band images
     * 
     * @param GeoTiffFile
     * @param ByteBuf
     * @param index 
     * @param ProgressBar 
     */
    public ReadInput(FileDetails GeoTiffFile, ByteBuffer []ByteBuf, int index, JProgressBar ProgressBar)
    {
        inputGeoTiffFile = GeoTiffFile;
        
        outputByteBuf = ByteBuf;
        
        SingleBandIndex = index;
        
        this.ProgressBar = ProgressBar;
        ProgressFlag = true;
    }

    /**
     * Constructor to initialise variables and take inputs
     * To read MultiBand Images
     * 
     * @param GeoTiffFile
     * @param ByteBuf
     * @param IRIndex
     * @param RedIndex
     * @param GreenIndex 
     */
    public ReadInput(FileDetails GeoTiffFile, ByteBuffer []ByteBuf, int IRIndex, int RedIndex, int GreenIndex)
    {
        inputGeoTiffFile = GeoTiffFile;
        
        outputByteBuf = ByteBuf;
        
        // SingleBandIndex stays 0 here. It is used only if the file turns out to have one sample
        // per pixel.
        IRBandIndex = IRIndex;
        RedBandIndex = RedIndex;
        GreenBandIndex = GreenIndex;
    }
    
    /**
     * Constructor to initialise variables and take inputs
     * To read MultiBand Images
     * 
     * @param GeoTiffFile
     * @param ByteBuf
     * @param IRIndex
     * @param RedIndex
     * @param GreenIndex
     * @param ProgressBar
     */
    public ReadInput(FileDetails GeoTiffFile, ByteBuffer []ByteBuf, int IRIndex, int RedIndex, int GreenIndex, JProgressBar ProgressBar)
    {
        inputGeoTiffFile = GeoTiffFile;
        
        outputByteBuf = ByteBuf;
        
        IRBandIndex = IRIndex;
        RedBandIndex = RedIndex;
        GreenBandIndex = GreenIndex;
        
        this.ProgressBar = ProgressBar;
        ProgressFlag = true;
    }
    
    /**Read Image Data*/
    @Override
    public Boolean doInBackground() throws Exception
    {
        System.out.println("Runnung ReadInput Thread .....");
        try
        {
            //Open GeoTIFF file
            GeoTiff  geotiff = new GeoTiff(inputGeoTiffFile.filename);
            // The header must be read before any of the tag getters below are used.
            geotiff.readHeader(); //read header
            // A second handle on the same file is used for the raw pixel reads, positioned by
            // seek.
            RandomAccessFile inras = new RandomAccessFile(inputGeoTiffFile.filename , "r");  
        
            //TIFF Tag: PlanarConfiguration
            //indicates whether band data of each pixel is stored together or band data stored separately
            //(BSQ or Band Sequential Format)
            int PlanarConfigurationTagValue = geotiff.getPlanarConfiguration();
            
            //PlanarConfigurationTagValue value of 0 means undefined
            if(PlanarConfigurationTagValue == 0)
                return false;

            //TIFF Tag: TileOffsets
            //byte position of each Tile
            //indicates that GeoTIFF image has tiles, not strips
            IFDEntry TileOffsetsTag = geotiff.findTag(Tag.TileOffsets);
            // A TileOffsets tag means a tiled layout; otherwise the file is read as strips.
            if(TileOffsetsTag!=null)
            {
                //compute dimensions in number of tiles 
                int HorizantalTileCount = geotiff.getWidth()/geotiff.getTileWidth();
                // Rounds up so a partial tile at the right edge is counted. For example, width
                // 1000 with tile width 256 gives 3 plus 1 = 4 tiles.
                if(geotiff.getWidth()%geotiff.getTileWidth() > 0)
                    HorizantalTileCount++;
                
                int VerticalTileCount = geotiff.getHeight()/geotiff.getTileHeight();
                if(geotiff.getHeight()%geotiff.getTileHeight() > 0)
                    VerticalTileCount++;
            
                int TileNo;
                int ScanNo;
                
                //to store data of a scan line for all bands
                byte [][]TileScanDataArray = new byte[geotiff.getTileHeight()][(geotiff.getTileByteCounts(0)/geotiff.getTileHeight()) * HorizantalTileCount];
                for(ScanNo=0; ScanNo < geotiff.getTileHeight(); ScanNo++)
                {
                    TileScanDataArray[ScanNo] = new byte[(geotiff.getTileByteCounts(0)/geotiff.getTileHeight()) * HorizantalTileCount];
                }

                /**
                 * to hold single band data of a pixel row
                 */
                byte [][]BandDataByteArray = new byte[geotiff.getSamplesPerPixel()][geotiff.getWidth()*(geotiff.getBitsPerSample()/8)];
                // One row of each band, width*bytesPerSample bytes. Sample sizes are assumed to be
                // whole bytes.
                for(int bandNo=0; bandNo< geotiff.getSamplesPerPixel(); bandNo++)
                {
                        BandDataByteArray[bandNo] = new byte[geotiff.getWidth()*(geotiff.getBitsPerSample()/8)];
                }
            
                //read scan lines from tiles
                for(TileNo = 0; TileNo < geotiff.getTileCount(); TileNo=TileNo+HorizantalTileCount)
                {
                    //read scan lines of a horizantally tiled set
                    int HTileNo, SegmentNo;
                    for(HTileNo=TileNo, SegmentNo=0; HTileNo<TileNo+HorizantalTileCount; HTileNo++, SegmentNo++)
                    {
                        inras.seek(geotiff.getTileOffsets(HTileNo)); //point to tile start position

                        for(ScanNo=0; ScanNo < geotiff.getTileHeight(); ScanNo++)
                        {
                            // Each tile's row goes into its own segment of the shared scan row, so
                            // tiles of one tile row end up side by side as one full-width line.
                            // Rows of a tile are contiguous, so after the seek they are read one
                            // after another.
                            inras.read(TileScanDataArray[ScanNo], SegmentNo*(geotiff.getTileByteCounts(HTileNo)/geotiff.getTileHeight()), (geotiff.getTileByteCounts(HTileNo)/geotiff.getTileHeight()));
                        }
                    }

                    //copy tile scan line to output byte buffer
                    for(ScanNo=0; ScanNo < geotiff.getTileHeight(); ScanNo++)
                    {
                        //multi-band image
                        if(geotiff.getSamplesPerPixel()>1)
                        {
                            int offset = 0;
                            int pixelNo = 0;
                            //read single band data of a pixel and store in buffer
                            while(offset < geotiff.getSamplesPerPixel()*geotiff.getWidth()*(geotiff.getBitsPerSample()/8))
                            {
                                for(int bandNo=0; bandNo< geotiff.getSamplesPerPixel(); bandNo++)
                                {
                                    // Samples of one pixel lie side by side, so band b of a pixel
                                    // starts b sample widths after the pixel's offset. With 3
                                    // bands of 8 bits, pixel 0 uses bytes 0,1,2 and pixel 1 uses
                                    // bytes 3,4,5.
                                    System.arraycopy(TileScanDataArray[ScanNo], offset + bandNo*geotiff.getBitsPerSample()/8, BandDataByteArray[bandNo], pixelNo*geotiff.getBitsPerSample()/8, geotiff.getBitsPerSample()/8);
                                }
                                // Advances one pixel. For example, 3 bands of 16 bits is 6 bytes.
                                offset = offset + (geotiff.getSamplesPerPixel() * geotiff.getBitsPerSample()/8);
                                pixelNo = pixelNo + 1;
                            }
                
                            //single row scan for all 3 bands
                            for(int bandNo=0; bandNo< geotiff.getSamplesPerPixel(); bandNo++)
                            {
                                if(bandNo+1 == IRBandIndex)
                                {
                                    // Band numbers are 1-based. IR goes to buffer 2, Red to buffer
                                    // 0 and Green to buffer 1. Once a buffer is full, further rows
                                    // are dropped, which skips padding rows of the last tile row
                                    // below the image height.
                                    if(outputByteBuf[2].position() < outputByteBuf[2].capacity())
                                        outputByteBuf[2].put(BandDataByteArray[bandNo], 0 , geotiff.getWidth()*geotiff.getBitsPerSample()/8);
                                }
                                else if(bandNo+1 == RedBandIndex)
                                {
                                    if(outputByteBuf[0].position() < outputByteBuf[0].capacity())
                                            outputByteBuf[0].put(BandDataByteArray[bandNo], 0 , geotiff.getWidth()*geotiff.getBitsPerSample()/8);
                                }
                                else if(bandNo+1 == GreenBandIndex)
                                {
                                    if(outputByteBuf[1].position() < outputByteBuf[1].capacity())
                                        outputByteBuf[1].put(BandDataByteArray[bandNo], 0 , geotiff.getWidth()*geotiff.getBitsPerSample()/8);
                                }
                            }
                        }
                        //whole line for a single band
                        else //single band image
                        {
                            // A single-band row is already contiguous, so it is copied without
                            // de-interleaving.
                            if(outputByteBuf[SingleBandIndex].position() < outputByteBuf[SingleBandIndex].capacity())
                                outputByteBuf[SingleBandIndex].put(TileScanDataArray[ScanNo], 0 , (geotiff.getWidth()*(geotiff.getBitsPerSample()/8))*geotiff.getSamplesPerPixel());
                        }
                    }
                    
                    ///////////////////////
                    //Update Progress Bar
                    ///////////////////////
                    //reading the input file moves the bar from 10 towards 40
                    if(ProgressFlag == true)
                        publish(10 + (int)((double)TileNo / geotiff.getTileCount() * 30.0)); 
                }
            }
            
            //if Tile Tag not found then use StripOffset Tag
            else if(TileOffsetsTag == null)
            {
                //TIFF Tag: StripOffsets
                //byte position of each Strip
                //indicates that GeoTIFF image has strips
                IFDEntry StripOffsetsTag = geotiff.findTag(Tag.StripOffsets);
                if(StripOffsetsTag==null)
                    return false;

                // The read buffer is sized from the first strip's byte count, and every strip is
                // read into it, so no strip may be larger than the first.
                IFDEntry StripByteCountsTag = geotiff.findTag(Tag.StripByteCounts);

                //to read strip from GeoTIFF file 
                byte []buffer = new byte[(geotiff.findTag(Tag.StripByteCounts).value[0])];
                
                //to hold a single band line scan in case of multi-band image
                byte [][]bandbuffer = new byte[geotiff.getSamplesPerPixel()][geotiff.getStripByteCounts(0)];
                // Per-band strip buffers are needed only when samples must be separated.
                if(geotiff.getSamplesPerPixel()>1)
                {
                    for(int i=0; i< geotiff.getSamplesPerPixel(); i++)
                    {
                        bandbuffer[i] = new byte[geotiff.getStripByteCounts(0)];
                    }
                }

                //Band Interleaved by Pixel (BIP) (multi-band and single-band images)
                if(PlanarConfigurationTagValue == 1)
                {                
                    int stripNo;
                    for(stripNo=0; stripNo<StripOffsetsTag.value.length; stripNo++)
                    {
                        inras.seek(StripOffsetsTag.value[stripNo]); //point to strip start position
                        // The last strip may be shorter, so each read uses that strip's own byte
                        // count.
                        inras.read(buffer, 0, StripByteCountsTag.value[stripNo]);

                        //Multi-band images
                        if(geotiff.getSamplesPerPixel()>1)
                        {
                            // pixelNo keeps counting across the rows of the strip, so bandbuffer
                            // holds the strip's rows back to back and row r starts at
                            // r*width*bytesPerSample.
                            int offset = 0;
                            int pixelNo = 0;
                            //read single band data of a pixel and store in buffer
                            while(offset < StripByteCountsTag.value[stripNo])
                            {
                                for(int bandNo=0; bandNo< geotiff.getSamplesPerPixel(); bandNo++)
                                {
                                    System.arraycopy(buffer, offset + bandNo*geotiff.getBitsPerSample()/8, bandbuffer[bandNo], pixelNo*geotiff.getBitsPerSample()/8, geotiff.getBitsPerSample()/8);
                                }
                                offset = offset + (geotiff.getSamplesPerPixel() * geotiff.getBitsPerSample()/8);
                                pixelNo = pixelNo + 1;
                            }

                            //copy band scans to respective byte buffers
                            for(int rowNo=0; rowNo<geotiff.getRowsPerStrip(); rowNo++)
                            {
                                for(int bandNo=0; bandNo< geotiff.getSamplesPerPixel(); bandNo++)
                                {   
                                    if(bandNo+1 == IRBandIndex)
                                    {
                                        if(outputByteBuf[2].position() < outputByteBuf[2].capacity())
                                            outputByteBuf[2].put(bandbuffer[bandNo], rowNo * geotiff.getWidth() * geotiff.getBitsPerSample()/8, (geotiff.getWidth() * geotiff.getBitsPerSample()/8));
                                    }
                                    else if(bandNo+1 == RedBandIndex)
                                    {
                                        if(outputByteBuf[0].position() < outputByteBuf[0].capacity())
                                            outputByteBuf[0].put(bandbuffer[bandNo], rowNo * geotiff.getWidth() * geotiff.getBitsPerSample()/8, (geotiff.getWidth() * geotiff.getBitsPerSample()/8));
                                    }
                                    else if(bandNo+1 == GreenBandIndex)
                                    {
                                        if(outputByteBuf[1].position() < outputByteBuf[1].capacity())
                                            outputByteBuf[1].put(bandbuffer[bandNo], rowNo * geotiff.getWidth() * geotiff.getBitsPerSample()/8, (geotiff.getWidth() * geotiff.getBitsPerSample()/8));
                                    }
                                    
                                }
                            }
                        }
                        //single band images
                        else
                        {
                            //copy strip scan line to output byte buffer
                            //for single band images
                            if(outputByteBuf[SingleBandIndex].position() < outputByteBuf[SingleBandIndex].capacity())
                               outputByteBuf[SingleBandIndex].put(buffer, 0, StripByteCountsTag.value[stripNo]);
                        }
                        
                        
                        ///////////////////////
                        //Update Progress Bar
                        ///////////////////////
                        //reading the input file moves the bar from 10 towards 40
                        if(ProgressFlag == true)
                            publish(10 + (int)((double)stripNo / geotiff.getTotalStrips() * 30.0)); 
                    }
                }

                //Band Sequential (BSQ)
                if(PlanarConfigurationTagValue == 2)
                {
                    int stripNo;
                    int BSQ_Band_StripIndex = 0;
                    // In Band Sequential files all strips of the first band come first, then all
                    // strips of the next band, so each band has
                    // getTotalStrips()/getSamplesPerPixel() strips. For example, 30 strips and 3
                    // bands give 10 strips per band, and strip 4 of the second band (bandNo 1) is
                    // at index 4 + 1*10 = 14.
                    for(stripNo=0; stripNo<geotiff.getTotalStrips()/geotiff.getSamplesPerPixel(); stripNo++)
                    {
                        //read a band strip
                        for(int bandNo=0; bandNo< geotiff.getSamplesPerPixel(); bandNo++)
                        {
                            //BSQ strip index = stripNo + (bandNo * (Total Strips / Samples Per Pixel))
                            BSQ_Band_StripIndex = stripNo + (bandNo * (geotiff.getTotalStrips() / geotiff.getSamplesPerPixel()));

                            //read single band strip
                            inras.seek(StripOffsetsTag.value[BSQ_Band_StripIndex]); //point to strip start position
                            inras.read(buffer, 0, StripByteCountsTag.value[BSQ_Band_StripIndex]);
                            // buffer is reused for every band, so each band's strip has to be
                            // copied out before the next read. A single-band image uses buffer
                            // directly.
                            if(geotiff.getSamplesPerPixel()>1)
                                System.arraycopy(buffer, 0, bandbuffer[bandNo], 0, StripByteCountsTag.value[BSQ_Band_StripIndex]);
                        }
                        
                        //copy band scans to respective byte buffers
                        //if image is multi-band then 3 buffers are used and only selected  single bands are used
                        //if image is single band then the buffer at SingleBandIndex is used
                        //for multi-band images
                        if(geotiff.getSamplesPerPixel()>1)
                        {
                            for(int rowNo=0; rowNo<geotiff.getRowsPerStrip(); rowNo++)
                            {
                                for(int bandNo=0; bandNo< geotiff.getSamplesPerPixel(); bandNo++)
                                {
                                    if(bandNo+1 == IRBandIndex)
                                    {
                                        if(outputByteBuf[2].position() < outputByteBuf[2].capacity())
                                            outputByteBuf[2].put(bandbuffer[bandNo], rowNo * geotiff.getWidth() * geotiff.getBitsPerSample()/8, geotiff.getWidth() * geotiff.getBitsPerSample()/8);
                                    }
                                    else if(bandNo+1 == RedBandIndex)
                                    {
                                        if(outputByteBuf[0].position() < outputByteBuf[0].capacity())
                                            outputByteBuf[0].put(bandbuffer[bandNo], rowNo * geotiff.getWidth() * geotiff.getBitsPerSample()/8, geotiff.getWidth() * geotiff.getBitsPerSample()/8);
                                    }
                                    else if(bandNo+1 == GreenBandIndex)
                                    {
                                        if(outputByteBuf[1].position() < outputByteBuf[1].capacity())
                                            outputByteBuf[1].put(bandbuffer[bandNo], rowNo * geotiff.getWidth() * geotiff.getBitsPerSample()/8, geotiff.getWidth() * geotiff.getBitsPerSample()/8);
                                    }
                                    
                                }
                            }
                        }
                        else //for single-band images
                        {
                            //copy strip scan line to output byte buffer
                            //for single band images
                            if(outputByteBuf[SingleBandIndex].position() < outputByteBuf[SingleBandIndex].capacity())
                                outputByteBuf[SingleBandIndex].put(buffer, 0, StripByteCountsTag.value[BSQ_Band_StripIndex]);
                        }
                        
                        // Update Progress Bar
                        //reading the input file moves the bar from 10 towards 40
                        if(ProgressFlag == true)
                            publish(10 + (int)(stripNo / ((double)geotiff.getTotalStrips()/geotiff.getSamplesPerPixel()) * 30.0));
                    }
                }
            }
            // Both handles are closed before the buffers are flipped, on the success path.
            inras.close(); //close stream
            geotiff.close();
        
            // flip sets each limit to the bytes written and resets the position to 0, so consumers
            // read from the start. Multi-band images flip every buffer in the array, so every
            // entry must be non-null.
            if(geotiff.getSamplesPerPixel()>1)
            {
                for(int bandNo=0; bandNo<outputByteBuf.length; bandNo++)
                    outputByteBuf[bandNo].flip();
            }
            else
                outputByteBuf[SingleBandIndex].flip();
        }
        catch(Exception e)
        {
            // Any failure returns false and leaves the buffers partly filled and not flipped.
            e.printStackTrace();
            return false;
        }
        System.out.println("ReadInput Thread Completed.");
        
        return true;
    }
    
    //receives progressCount variable updates
    //and does other things on EDT (event dispatch thread)
    @Override
    protected void process(List<Integer> Values) 
    {
        // Published values may arrive batched; only the latest matters for the bar. This runs on
        // the event dispatch thread.
        int mostRecentValue = Values.get(Values.size()-1);

        // Update Progress Bar
        ProgressBar.setValue(mostRecentValue);   
    }
    
    
    @Override
    protected void done()
    {
        // get() is not called after cancellation, because it would throw instead of returning a
        // status.
        if (isCancelled()) 
            System.out.println("ReadInput - Experiment session cancelled by user. Closing Session...");
        else
        {
            try
            {
                // done() runs after doInBackground has finished, so get() returns without waiting.
                // Errors caught inside doInBackground show up here as a false status, not as an
                // exception.
                Boolean status = get();
                System.out.println("ReadInput - Completed with status: "+status);
            }
            catch (InterruptedException  e) 
            {
                e.printStackTrace();
                System.out.println("ReadInput - FAILED - InterruptedException");
            }
            catch (ExecutionException  e) 
            {
                e.printStackTrace();
                System.out.println("ReadInput - FAILED - ExecutionException");
            } 
            
            System.out.println("ReadInput - Experiment session ended.");
        }
    }
}

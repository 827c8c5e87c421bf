/*
 * Converts a GeoTIFF's pixel data into a headerless raw file laid out band-interleaved by line.
 * For each image row, band 0's row is written first, then band 1's, and so on. The work runs as a
 * SwingWorker: doInBackground reads the header through GeoTiff and copies its dimensions and
 * sample layout into the output FileDetails. It then copies either rows of tiles or strips from
 * the input file, reporting progress on a 0 to 30 scale. process moves the latest progress value
 * onto the bar, and done logs the final Boolean status.
 */
package veltatix;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public class ReadInput2Disk extends SwingWorker<Boolean, Integer>
{
	FileDetails inputGeoTiffFile;
	FileDetails outputRawFile;
	JProgressBar ProgressBar;
	JLabel Label;
	GeoTiff geotiff;
	/**
	 * Only the four-argument constructor sets this to true; while it is false nothing is
	 * published, so the bar field may stay null.
	 */
	boolean ProgressFlag=false;
	int progresscount;
	String IntermediateFilePath;
	
	public ReadInput2Disk(FileDetails GeoTiffFile,FileDetails RawFile,String intermediateFilePath,JProgressBar progressBar)
	{
		this.inputGeoTiffFile=GeoTiffFile;
		this.outputRawFile=RawFile;
		this.IntermediateFilePath=intermediateFilePath;
		this.ProgressBar=progressBar;
		this.ProgressFlag=true;
	}
	/**
	 * Builds a worker without a bar; ProgressFlag keeps its false default, so process is never
	 * triggered by this worker.
	 */
	public ReadInput2Disk(FileDetails GeoTiffFile,FileDetails RawFile,String intermediateFilePath)
	{
		this.inputGeoTiffFile=GeoTiffFile;
		this.outputRawFile=RawFile;
		this.IntermediateFilePath=intermediateFilePath;
		
	}
	@Override
	public Boolean doInBackground() throws Exception 
	{
		System.out.println("Runnung ReadInput2Disk Thread .....");
		
		try {
				geotiff = new GeoTiff();
				geotiff.setGeoTiffFilename(inputGeoTiffFile.filename);
				// The header must be read before any getter below; the values copied into
				// outputRawFile describe the dimensions and sample layout of the data written
				// later.
				geotiff.readHeader();
				
				outputRawFile.width=geotiff.getWidth();
				outputRawFile.height=geotiff.getHeight();
				outputRawFile.bpp=geotiff.getBitsPerSample();
				outputRawFile.spp=geotiff.getSamplesPerPixel();
				outputRawFile.byteOrder=geotiff.getByteOrder();
				
				//Below statement extracts extension from Input file name
				String fileExtension = inputGeoTiffFile.getFileName().substring(inputGeoTiffFile.getFileName().lastIndexOf("."));
						
				// Output goes into the intermediate directory under the input's name with its
				// extension swapped, so scene.tif becomes scene.raw; a name without a dot makes
				// substring throw, which the catch turns into a false result.
				outputRawFile.setFileName(
						new String(IntermediateFilePath+File.separator+inputGeoTiffFile.getFileObject().
									getName()
										.replace(fileExtension,".raw")));
				
				File fout = new File(outputRawFile.filename);
				RandomAccessFile outras=new RandomAccessFile(fout,"rw");  //For writing to File
				RandomAccessFile inras=new RandomAccessFile(inputGeoTiffFile.filename, "r");  //For reading from File
				// The input length is the upper bound for every header-derived buffer size checked
				// below.
				long inputLength=inras.length();
				
				int PlanarConfigurationTagValue=geotiff.getPlanarConfiguration();
				
				// Value 1 means pixel-interleaved samples and 2 means one plane per band, as the
				// strip branches below use them; 0 is rejected with false.
				if(PlanarConfigurationTagValue==0)
				{
					return false;
				}
				
				IFDEntry TileOffsetsTag=geotiff.findTag(Tag.TileOffsets);
				if(TileOffsetsTag!=null)
				{
					//Determining no of Horizantal an vertical Tiles a band is made up of.
					int HorizantalTileCount=geotiff.getWidth()/geotiff.getTileWidth();
					// Rounds the tile count up, so width 1000 with 256-pixel tiles gives 3 full
					// tiles plus 1 for the 232-pixel remainder, which is 4.
					if(geotiff.getWidth()%geotiff.getTileWidth()>0)
						HorizantalTileCount++;
					
					int VerticalTileCount=geotiff.getHeight()/geotiff.getTileHeight();
					if(geotiff.getHeight()%geotiff.getTileHeight()>0)
						VerticalTileCount++;

					// Bytes per tile scan line are taken as tile 0's byte count divided by tile
					// height; a full row of tiles side by side gives tileRowBytes, and one band's
					// image row gives bandRowBytes.
					long tileRowBytes=(long)(geotiff.getTileByteCounts(0)/geotiff.getTileHeight())*HorizantalTileCount;
					long bandRowBytes=(long)geotiff.getWidth()*(geotiff.getBitsPerSample()/8);
					// Both buffers below are sized from header fields, so each total must be
					// non-negative and no larger than the input file before anything is allocated;
					// otherwise all three resources are closed and false is returned.
					if(!fitsInput((long)geotiff.getTileHeight()*tileRowBytes,inputLength)
							|| !fitsInput((long)geotiff.getSamplesPerPixel()*bandRowBytes,inputLength))
					{
						outras.close();
						inras.close();
						geotiff.close();
						return false;
					}


					// One buffer per tile scan line, each holding that line from every tile across
					// the image, placed side by side in tile order.
					byte[][] TileScanDataArray=new byte[geotiff.getTileHeight()][
					                              (geotiff.getTileByteCounts(0)/geotiff.getTileHeight())*HorizantalTileCount];
					
					 for(int ScanNo=0;ScanNo<geotiff.getTileHeight();ScanNo++)
						 TileScanDataArray[ScanNo]=new byte[(geotiff.getTileByteCounts(0)/geotiff.getTileHeight())*HorizantalTileCount];

					
					// One row buffer per band, image width times bytes per sample, used to split
					// interleaved pixels apart.
					byte[][] BandDataByteArray=new byte[geotiff.getSamplesPerPixel()][
					                                   (geotiff.getWidth())*(geotiff.getBitsPerSample()/8)];
					
					for(int bandNo=0;bandNo<geotiff.getSamplesPerPixel();bandNo++)
						BandDataByteArray[bandNo]=new byte[(geotiff.getWidth())*(geotiff.getBitsPerSample()/8)];

					// Steps one row of tiles at a time, taking tiles TileNo to
					// TileNo+HorizantalTileCount-1 as neighbours left to right.
					for(int TileNo=0;TileNo<geotiff.getTileCount();TileNo+=HorizantalTileCount)
					{
						for(int HTileNo=TileNo, SegmentNo=0;HTileNo<TileNo+HorizantalTileCount;HTileNo++, SegmentNo++)
						{
							
							// One seek per tile; its scan lines are read one after another from
							// that position, each into segment SegmentNo of the matching scan-line
							// buffer.
							inras.seek(geotiff.getTileOffsets(HTileNo));
							for(int ScanNo=0;ScanNo<geotiff.getTileHeight();ScanNo++)
							{
								inras.read(TileScanDataArray[ScanNo], 
										SegmentNo*(geotiff.getTileByteCounts(HTileNo)/geotiff.getTileHeight()),
										geotiff.getTileByteCounts(HTileNo)/geotiff.getTileHeight());
							}
						}

						//Write read TileScanDataArray to Disk
						for(int ScanNo=0;ScanNo<geotiff.getTileHeight();ScanNo++)
						{
							if(geotiff.getSamplesPerPixel()>1)
							{
								// Stops after the image width's pixels, so tile padding past the
								// right edge is not copied; with 16-bit samples and 3 bands, pixel
								// 2's band 1 comes from offset 12+2=14 and goes to offset 4 of
								// band 1's row.
								for(int offset=0,pixelNo=0;offset<(geotiff.getSamplesPerPixel()*(geotiff.getWidth())*(geotiff.getBitsPerSample()/8));)
								{
									for(int bandNo=0;bandNo<geotiff.getSamplesPerPixel();bandNo++)
									{
										System.arraycopy(TileScanDataArray[ScanNo], (offset+bandNo*geotiff.getBitsPerSample()/8), 
											BandDataByteArray[bandNo],(pixelNo*geotiff.getBitsPerSample()/8),
												(geotiff.getBitsPerSample()/8));
									}
									offset+=geotiff.getSamplesPerPixel()*geotiff.getBitsPerSample()/8;
									pixelNo++;
								}
								// Writing each band's row in turn for this scan line produces the
								// band-interleaved-by-line layout.
								for(int bandNo=0;bandNo<geotiff.getSamplesPerPixel();bandNo++)
								{
									outras.write(BandDataByteArray[bandNo],0,geotiff.getWidth()*geotiff.getBitsPerSample()/8);
								}
							}
							else
							{
								// A single band is already in row order, so the scan line is
								// written directly, up to the image width.
								outras.write(TileScanDataArray[ScanNo],0,
										(geotiff.getWidth())*(geotiff.getBitsPerSample()/8)*geotiff.getSamplesPerPixel());
							}
							// Progress is the fraction of tiles consumed, scaled to 0 to 30.
							if(ProgressFlag)
								this.publish((int) ((TileNo/(double)geotiff.getTileCount()) * 30));
						}

					}
				}
				else if(TileOffsetsTag==null)
				{
					//Reading non-tiled file, organised in strips.
					IFDEntry StripOffsetsTag=geotiff.findTag(Tag.StripOffsets);

					// With neither tile nor strip offsets present, the method returns false.
					if(StripOffsetsTag==null)
						return false;
					else
					{
						IFDEntry StripByteCountsTag=geotiff.findTag(Tag.StripByteCounts);
						long bandRowBytes=(long)geotiff.getWidth()*(geotiff.getBitsPerSample()/8);
						// Same bounds check as the tiled path; the read buffer is sized from strip
						// 0's count, and each band buffer from getStripByteCounts(0).
						if(!fitsInput(StripByteCountsTag.value[0],inputLength)
								|| !fitsInput(geotiff.getStripByteCounts(0),inputLength)
								|| !fitsInput((long)geotiff.getSamplesPerPixel()*bandRowBytes,inputLength))
						{
							outras.close();
							inras.close();
							geotiff.close();
							return false;
						}
						byte[] buffer=new byte[geotiff.findTag(Tag.StripByteCounts).value[0]];
						byte[][] bandbuffer=new byte[geotiff.getSamplesPerPixel()][geotiff.getStripByteCounts(0)];

						// Each band buffer is as large as a whole strip, which is enough for one
						// band's share of it.
						if(geotiff.getSamplesPerPixel()>1)
						{
							for(int i=0;i<geotiff.getSamplesPerPixel();i++)
							{
								bandbuffer[i]=new byte[geotiff.getStripByteCounts(0)];
							}
						}
						if (PlanarConfigurationTagValue==1) //PlanarConfigurationTagValue=1 BIP PlanarConfigurationTagValue=2 BSQ
						{
							// Each strip is read whole into buffer, so strip counts after the
							// first must not exceed strip 0's.
							for(int stripNo=0;stripNo<StripOffsetsTag.value.length;stripNo++)
							{
								inras.seek(StripOffsetsTag.value[stripNo]);
								inras.read(buffer,0,StripByteCountsTag.value[stripNo]);
								
								if(geotiff.getSamplesPerPixel()>1)
								{
									// Splits the strip pixel by pixel into the band buffers, using
									// the same offsets as the tiled path.
									for(int offset=0,pixelNo=0;offset<StripByteCountsTag.value[stripNo];)
									{
										for(int bandNo=0;bandNo<geotiff.getSamplesPerPixel();bandNo++)
										{
											System.arraycopy(buffer, (offset+bandNo*geotiff.getBitsPerSample()/8), 
												bandbuffer[bandNo],(pixelNo*geotiff.getBitsPerSample()/8),
													(geotiff.getBitsPerSample()/8));
										}
										offset+=geotiff.getSamplesPerPixel()*geotiff.getBitsPerSample()/8;
										pixelNo++;
									}

									// Then writes RowsPerStrip rows, each as one row per band in
									// band order.
									for(int rowNo=0;rowNo<geotiff.getRowsPerStrip();rowNo++)
									{
										for(int bandNo=0;bandNo<geotiff.getSamplesPerPixel();bandNo++)
										{
											outras.write(bandbuffer[bandNo],
													rowNo*geotiff.getWidth()*geotiff.getBitsPerSample()/8,
													geotiff.getWidth()*geotiff.getBitsPerSample()/8);
										}
									}
								}
								else
									outras.write(buffer,0,StripByteCountsTag.value[stripNo]);

								// Progress is the fraction of strips done, scaled to 0 to 30.
								if(ProgressFlag)
									this.publish((int) ((stripNo/(double)geotiff.getTotalStrips()) * 30));
							}
						}//BIP End
						
						if (PlanarConfigurationTagValue==2) //PlanarConfigurationTagValue=1 BIP PlanarConfigurationTagValue=2 BSQ
						{
							System.out.println("Came inside BSQ STRIP");
							int BSQ_Band_StripIndex=0;
							for(int stripNo=0;stripNo<geotiff.getTotalStrips()/geotiff.getSamplesPerPixel();stripNo++)  //A Band would occupy totalstrips/noofbands consecutive strips
							{
								for(int bandNo=0;bandNo<geotiff.getSamplesPerPixel();bandNo++)
								{
									// Strips of band b start at b times strips-per-band; with 12
									// strips and 3 bands, strip 1 of band 2 is index 1+2*4=9.
									BSQ_Band_StripIndex=stripNo+bandNo*(geotiff.getTotalStrips()/geotiff.getSamplesPerPixel());
									inras.seek(StripOffsetsTag.value[BSQ_Band_StripIndex]);
									inras.read(buffer,0,StripByteCountsTag.value[BSQ_Band_StripIndex]);
									// With one band nothing is copied, and buffer itself is
									// written below.
									if(geotiff.getSamplesPerPixel()>1)
											System.arraycopy(buffer,0,bandbuffer[bandNo],0,StripByteCountsTag.value[BSQ_Band_StripIndex]);
								}
								
								if(geotiff.getSamplesPerPixel()>1)
								{
									// The same-numbered strip of every band is now loaded, so rows
									// are written interleaved exactly as in the pixel-interleaved
									// branch.
									for(int rowNo=0;rowNo<geotiff.getRowsPerStrip();rowNo++)
									{
										for(int bandNo=0;bandNo<geotiff.getSamplesPerPixel();bandNo++)
										{
											outras.write(bandbuffer[bandNo],
													rowNo*geotiff.getWidth()*geotiff.getBitsPerSample()/8,
													geotiff.getWidth()*geotiff.getBitsPerSample()/8);
										}
									}
								}
								else
									outras.write(buffer,0,StripByteCountsTag.value[BSQ_Band_StripIndex]);
								
								if(ProgressFlag)
									this.publish((int) ((stripNo/(((double)geotiff.getTotalStrips()/geotiff.getSamplesPerPixel()))) * 30));
							}
						} //BSQ End
					}
				}
				
				// Normal completion closes both files and the reader before true is returned.
				outras.close();
				inras.close();
				geotiff.close();
			 } 
			 catch (Exception e) 
			 {
					// Any exception is printed and reported as false rather than thrown, so done
					// receives a normal result.
					e.printStackTrace();
					return false;
			 }
			System.out.println("ReadInput2Disk Thread Completed.");
		
		return true;
	}
	/**
	 * Accepts a size only from 0 up to the input file's length, so a negative size from header
	 * values is rejected along with an oversized one.
	 */
	private static boolean fitsInput(long size, long inputLength)
	{
		return size>=0 && size<=inputLength;
	}
	/**
	 * Runs on the Swing event thread with the values published since the last call; only the
	 * newest is shown.
	 */
	@Override
    protected void process(List<Integer> Values)
    {
        //update GUI with status
        int mostRecentValue = Values.get(Values.size()-1);
        ProgressBar.setValue(mostRecentValue);
    }
    
    /**
     * Runs on the event thread after doInBackground ends; because doInBackground catches its own
     * exceptions, a false status is the usual sign of failure.
     */
    @Override
    protected void done() 
    {
        if (isCancelled()) 
        {
        	System.out.println("ReadInput2Disk - Experiment session cancelled by user. Closing Session...");
        } 
        else 
        {
            try 
            {
                Boolean status = get();
                System.out.println("ReadInput2Disk - Completed with status: " + status);
            }
            catch (InterruptedException e) 
            {
                e.printStackTrace();
                System.out.println("ReadInput2Disk - FAILED - InterruptedException");
            }
            catch (ExecutionException e) 
            {
                e.printStackTrace();
                System.out.println("ReadInput2Disk - FAILED - ExecutionException");
            }
        	System.out.println("ReadInput2Disk - Experiment session ended.");
        }
    }
}

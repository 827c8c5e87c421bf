/*
 * Turns a raster stored band-interleaved by line into a three-band image: red, green, and a blue
 * band computed for each pixel as a linear combination of the red, green and near-infrared
 * samples, with the work done off the Swing event thread. The constructor parses the coefficients
 * and band numbers. doInBackground reads the input one row at a time, reading every band in file
 * order, and writes the red, green and computed blue rows in turn. It publishes progress that
 * process() passes to the progress bar, and done() logs the final status.
 */
package veltatix;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public class FCC2NCC extends SwingWorker<Boolean,Integer> {
	
	/**
	 * The input's width, height, bpp, spp and byteOrder control all reading; the output's metadata
	 * is overwritten from them in doInBackground.
	 */
	FileDetails inputFCCGenericBinaryFile; 
	FileDetails outputNCCGenericBinaryFile;
	
	String InputsString;
	JProgressBar ProgressBar;
	/**
	 * Band numbers are 1-based, because they are compared with a counter that runs from 1 to the
	 * input's SPP.
	 */
	int GreenBand, RedBand, IRBand;
	double BiasCoeff, GreenCoeff, RedCoeff, IRCoeff;
	int progresscount;
	
	public FCC2NCC(FileDetails NCCGenericBinaryFile, FileDetails FCCGenericBinaryFile, String ModuleInputsString, JProgressBar progressBar) {
		inputFCCGenericBinaryFile = FCCGenericBinaryFile;
		outputNCCGenericBinaryFile = NCCGenericBinaryFile;
		
		InputsString = new String(ModuleInputsString);
		
		// Expects seven colon-separated fields in the order bias, IR, red, green coefficients,
		// then IR, red, green band numbers; e.g. "10:0.2:0.5:0.3:4:3:2" gives bias 10, IR band 4,
		// red band 3, green band 2.
		BiasCoeff = Double.parseDouble(InputsString.split(":")[0]);
		IRCoeff = Double.parseDouble(InputsString.split(":")[1]);
		RedCoeff = Double.parseDouble(InputsString.split(":")[2]);
		GreenCoeff = Double.parseDouble(InputsString.split(":")[3]);
		IRBand = Integer.parseInt(InputsString.split(":")[4]);
		RedBand = Integer.parseInt(InputsString.split(":")[5]);
		GreenBand = Integer.parseInt(InputsString.split(":")[6]);
		
		ProgressBar = progressBar;
	}
	
    @Override
    public Boolean doInBackground() { // Synthesizes a blue band from the FCC bands and writes the NCC image

    	System.out.println("Runnung FCC2NCC Thread .....");

    	// The extension keeps its dot. A name with no dot makes substring(-1) throw here, outside
    	// the try block, so the failure reaches done() as an ExecutionException.
    	String fileExtension = inputFCCGenericBinaryFile.getFileName().substring(inputFCCGenericBinaryFile.getFileName().lastIndexOf("."));
    	
    	System.out.println(InputsString);
    	
    	// For example "scene.tif" becomes "scene_NCC.raw".
    	outputNCCGenericBinaryFile.setFileName(new String(inputFCCGenericBinaryFile.getAbsoluteFileName().replace(fileExtension, "_NCC.raw" )));
		outputNCCGenericBinaryFile.setWidth(inputFCCGenericBinaryFile.width);
		outputNCCGenericBinaryFile.setHeight(inputFCCGenericBinaryFile.height);
		outputNCCGenericBinaryFile.setBPP(inputFCCGenericBinaryFile.bpp);
		// Three samples per pixel, because each output row holds red, green and the computed blue.
		outputNCCGenericBinaryFile.setSPP(3);
		outputNCCGenericBinaryFile.setByteOrder(inputFCCGenericBinaryFile.byteOrder);

		// Index 0 holds red, 1 green, 2 NIR; index 3 first takes rows of unused bands and is then
		// reused as the output blue row.
		ByteBuffer[] FCCByteBuf = new ByteBuffer[4];
		
		for(int bandNo = 0; bandNo < FCCByteBuf.length; bandNo++) {
			// Each buffer holds one row of one band, e.g. width 1000 at 16 bpp gives 2000 bytes.
			FCCByteBuf[bandNo] = ByteBuffer.allocateDirect(inputFCCGenericBinaryFile.getWidth()*(inputFCCGenericBinaryFile.getBPP()/8));
			// Typed views made later by asFloatBuffer/asShortBuffer take this byte order, so it
			// must match the file's.
			FCCByteBuf[bandNo].order(inputFCCGenericBinaryFile.getByteOrder());
		}
		
		ShortBuffer[] FCCShortBuf = new ShortBuffer[FCCByteBuf.length];
		FloatBuffer[] FCCFloatBuf = new FloatBuffer[FCCByteBuf.length];
		
		try {
			RandomAccessFile inras = new RandomAccessFile(inputFCCGenericBinaryFile.filename,"r");     // Open FCC image file for input
	        FileChannel inchannel = inras.getChannel();
	        
	        File fout = new File(outputNCCGenericBinaryFile.filename);
	        RandomAccessFile outras = new RandomAccessFile(fout, "rw");
	        FileChannel outchannel = outras.getChannel();
	        
	        for(int recNo =0; recNo < inputFCCGenericBinaryFile.getHeight(); recNo++ ) {
	        	
	    		// Every band must be read, even the unused ones, because each read moves the
	    		// channel forward by one band-row; skipping one would shift all later rows. If a
	    		// band number fits more than one role, the first matching branch takes it.
	    		for(int bandNo = 1; bandNo <= inputFCCGenericBinaryFile.getSPP(); bandNo++) {
	    			if(bandNo == RedBand) {
	    				FCCByteBuf[0].clear(); inchannel.read(FCCByteBuf[0]); FCCByteBuf[0].flip();	// FCCByteBuf[0] -> Red Band
	    			}
	    			else if(bandNo == GreenBand) {
	    				FCCByteBuf[1].clear(); inchannel.read(FCCByteBuf[1]); FCCByteBuf[1].flip();	// FCCByteBuf[1] -> Green Band
	    			}
	    			else if(bandNo == IRBand) {
	    				FCCByteBuf[2].clear(); inchannel.read(FCCByteBuf[2]); FCCByteBuf[2].flip();	// FCCByteBuf[2] -> NIR Band
	    			}
	    			else {
	    				FCCByteBuf[FCCByteBuf.length-1].clear(); inchannel.read(FCCByteBuf[FCCByteBuf.length-1]); FCCByteBuf[FCCByteBuf.length-1].flip(); // Dummy buffer - Not required for this logic
	    			}
	    		}
	    		
	    		// The views are rebuilt every row, after flip, so they cover the row just read and
	    		// share its content.
	    		for( int bNo = 0; bNo < FCCByteBuf.length; bNo++) {
		  			if(inputFCCGenericBinaryFile.getBPP() == 32)
		  				FCCFloatBuf[bNo] = FCCByteBuf[bNo].asFloatBuffer();
		  			else if(inputFCCGenericBinaryFile.getBPP() > 8 && inputFCCGenericBinaryFile.getBPP() <= 16)
		  				FCCShortBuf[bNo] = FCCByteBuf[bNo].asShortBuffer();
		  			else if(inputFCCGenericBinaryFile.getBPP() <= 8) {
		  				// 8-bit data is read directly from the byte buffers
		  			}
	    		}

		  			// Clearing index 3 drops the unused band rows and turns the buffer into the
		  			// output row; buffers 0-2 and their views are not touched.
		  			FCCByteBuf[FCCByteBuf.length-1].clear(); // Synthesized Blue-Band buffer
		  			
		            for(int pixNo=0; pixNo < inputFCCGenericBinaryFile.getWidth(); pixNo++) {
		  				if(inputFCCGenericBinaryFile.getBPP() == 32) {
		  					// A pixel where any of red, green or NIR is zero is treated as empty
		  					// and written as 0.
		  					if(FCCFloatBuf[0].get(pixNo) != 0.0f &&  FCCFloatBuf[1].get(pixNo)!= 0.0f && FCCFloatBuf[2].get(pixNo) != 0.0f ) {
			  					// Example with the coefficients above: R=100, G=80, IR=50 gives 10
			  					// + 0.3*80 + 0.5*100 + 0.2*50 = 94.
			  					double SynthesizeBlueBandPixel = (float)((BiasCoeff) + (GreenCoeff*FCCFloatBuf[1].get(pixNo)) + ( RedCoeff*FCCFloatBuf[0].get(pixNo) ) + (IRCoeff*FCCFloatBuf[2].get(pixNo) ) );
			  					if (SynthesizeBlueBandPixel < 0) // Clamp negative values to zero
			  						SynthesizeBlueBandPixel = 0;
			  					FCCByteBuf[FCCByteBuf.length-1].putFloat((float)SynthesizeBlueBandPixel);
		  					}
		  					else {
		  						FCCByteBuf[FCCByteBuf.length-1].putFloat(0);
		  					}
		  				}
		  				else if(inputFCCGenericBinaryFile.getBPP() > 8 && inputFCCGenericBinaryFile.getBPP() <= 16) {
		  					if(FCCShortBuf[0].get(pixNo) != 0 &&  FCCShortBuf[1].get(pixNo)!= 0 && FCCShortBuf[2].get(pixNo) != 0 ) {
			  					double SynthesizeBlueBandPixel = (short)((BiasCoeff) + ( GreenCoeff*FCCShortBuf[1].get(pixNo) ) + ( RedCoeff*FCCShortBuf[0].get(pixNo) ) + (IRCoeff*FCCShortBuf[2].get(pixNo) ) );
			  					if (SynthesizeBlueBandPixel < 0) // Clamp negative values to zero
			  						SynthesizeBlueBandPixel = 0;
			  					FCCByteBuf[FCCByteBuf.length-1].putShort((short)SynthesizeBlueBandPixel);
		  					}
		  					else {
		  						FCCByteBuf[FCCByteBuf.length-1].putShort((short)0);
		  					}
		  				}
		  				else if(inputFCCGenericBinaryFile.getBPP() <= 8) {
		  					if(FCCByteBuf[0].get(pixNo) != 0 &&  FCCByteBuf[1].get(pixNo)!= 0 && FCCByteBuf[2].get(pixNo) != 0 ) {
			  					// Masking with 0xff reads each byte as an unsigned value from 0 to
			  					// 255.
			  					double SynthesizeBlueBandPixel = (short)((BiasCoeff) + ( GreenCoeff*(FCCByteBuf[1].get(pixNo)&0xff) ) + ( RedCoeff*(FCCByteBuf[0].get(pixNo)&0xff) ) + (IRCoeff*(FCCByteBuf[2].get(pixNo)&0xff) ) );
			  					if (SynthesizeBlueBandPixel < 0) // Clamp negative values to zero
			  						SynthesizeBlueBandPixel = 0;
			  					FCCByteBuf[FCCByteBuf.length-1].put((byte)SynthesizeBlueBandPixel);
		  					}
		  					else {
		  						FCCByteBuf[FCCByteBuf.length-1].put((byte)0);
		  					}
		  				}
		   			}
		            
		            // The limit becomes the bytes written, exactly one row, ready for the write
		            // below.
		            FCCByteBuf[FCCByteBuf.length-1].flip(); // Prepare Synthesized Blue-Band for Writing

		            // Write Red, Green and the synthesized Blue band
		    		for(int bandNo = 0; bandNo < FCCByteBuf.length; bandNo++) {			
		    			// Each output row is written as red, green, blue, in that order.
		    			if(bandNo != 2/*Skip the NIR band*/) {
		    				outchannel.write(FCCByteBuf[bandNo]);
		    			}
		    		}
	        	
	        	// Progress runs from 40 up to just under 70, e.g. row 500 of 1000 gives 40 + 15 =
	        	// 55.
	        	publish(40+(int)(recNo*30.0/inputFCCGenericBinaryFile.getHeight()));
	        }

	        inchannel.close();  // Close input image channel
	        inras.close(); 		// Close input image file

	        outras.close();
	        outchannel.close();
	        
		} catch (Exception e) {
			// Any failure in reading or writing ends the task with false, which done() then logs
			// as the status.
			e.printStackTrace();
			return false;
		}
		
        System.out.println("FCC2NCC Thread Completed.");
        return true;
    }
    
    @Override   // User Interface Process is updated from this method
    protected void process(List<Integer> Values) { // Update the UI here
        // Several publish calls can arrive as one batch, so only the latest value is shown.
        int mostRecentValue = Values.get(Values.size()-1);
        ProgressBar.setValue(mostRecentValue);
    }
    
    @Override
    protected void done() {
        if (isCancelled()) {
            System.out.println("FCC2NCC Experiment session cancelled by user. Closing Session...");
        } else {
            try {
                // Returns the Boolean from doInBackground; done() runs on the event thread after
                // the task finishes.
                Boolean status = get();
                System.out.println("FCC2NCC Completed with status: " + status);
            } catch (InterruptedException e) {
                e.printStackTrace();
                System.out.println("FCC2NCC FAILED - InterruptedException");                
            } catch (ExecutionException e) {
                e.printStackTrace();
                System.out.println("FCC2NCC FAILED - ExecutionException");                
            }
            System.out.println("FCC2NCC Experiment session ended."); 
        }
    }


}

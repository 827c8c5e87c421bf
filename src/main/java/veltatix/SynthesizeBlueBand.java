/*
 * Replaces the third band of a three-band image in place with a weighted sum of all three bands,
 * clamped at zero, using coefficients taken from a colon-separated string. As a SwingWorker,
 * doInBackground parses the coefficients and views each band's ByteBuffer as the element type
 * named by the reference file's data type. It then walks the image one row at a time, publishing
 * fixed progress milestones between 47 and 70. process moves the latest milestone onto the bar and
 * done logs the status. The caller's ByteBuffers are modified directly, so the result is read from
 * band 2 after the worker finishes.
 */
package veltatix;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public class SynthesizeBlueBand extends SwingWorker<Boolean, Integer>
{
	FileDetails ReferenceFile;
	JProgressBar NCCProgressBar;
	ByteBuffer[] FCCByteBuf;
	String NCCModuleInputsString;
	double BiasCoeff;
	double IRCoeff;
	double RedCoeff;
	double GreenCoeff;
	
	
	/**
	 * Keeps references to the caller's band buffers, since doInBackground writes into the third
	 * one.
	 */
	public SynthesizeBlueBand(ByteBuffer[] fccByteBuffer,FileDetails RefFile,String nccModuleInputsString,JProgressBar ProgressBar)
	{
		this.FCCByteBuf=fccByteBuffer;
		this.ReferenceFile=RefFile;
		this.NCCModuleInputsString=nccModuleInputsString;
		this.NCCProgressBar=ProgressBar;
		
	}
	
	@Override
	public Boolean doInBackground()
	{
		
		System.out.println("Runnung BlueBandSynthesize Thread .....");
		
		// The string is read as bias:ir:red:green; fewer than four fields throws
		// ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException, both
		// surfacing through get() in done.
		BiasCoeff=Double.parseDouble(NCCModuleInputsString.split(":")[0]);
		IRCoeff=Double.parseDouble(NCCModuleInputsString.split(":")[1]);
		RedCoeff=Double.parseDouble(NCCModuleInputsString.split(":")[2]);
		GreenCoeff=Double.parseDouble(NCCModuleInputsString.split(":")[3]);
		System.out.println(this.NCCModuleInputsString);
		

		// Typed views share content with their ByteBuffer and use its byte order, so writes
		// through them land in the caller's buffers; only the array matching the data type is
		// filled, and Byte needs no view.
		ShortBuffer[] FCCShortBuf=new ShortBuffer[this.FCCByteBuf.length];
		IntBuffer[] FCCIntBuf=new IntBuffer[this.FCCByteBuf.length];
		FloatBuffer[] FCCFloatBuf=new FloatBuffer[this.FCCByteBuf.length];
		
		for(int bNo=0;bNo<this.FCCByteBuf.length;bNo++)
		{
			if(this.ReferenceFile.getDataType().equalsIgnoreCase("Float"))
				FCCFloatBuf[bNo]=this.FCCByteBuf[bNo].asFloatBuffer();
			else if(this.ReferenceFile.getDataType().equalsIgnoreCase("Int"))
				FCCIntBuf[bNo]=this.FCCByteBuf[bNo].asIntBuffer();
			else if(this.ReferenceFile.getDataType().equalsIgnoreCase("Short"))
				FCCShortBuf[bNo]=this.FCCByteBuf[bNo].asShortBuffer();
			else if(this.ReferenceFile.getDataType().equalsIgnoreCase("Byte"))
				;
		}
		int startPixel=0,endPixel=0;
		for(int scanNo=0;scanNo<this.ReferenceFile.getHeight();scanNo++)
		{
			startPixel=scanNo*this.ReferenceFile.getWidth();
			endPixel=startPixel+this.ReferenceFile.getWidth();

			// Milestones fire at the quarter, half, three-quarter and last rows; with height 100
			// they are rows 24, 49, 74 and 99.
			if(scanNo+1==this.ReferenceFile.getHeight()/4)
			{
				this.publish(47);
			}
			else if(scanNo+1==this.ReferenceFile.getHeight()/2)
			{
				this.publish(55);
			}
			else if(scanNo+1==this.ReferenceFile.getHeight()*3/4)
			{
				this.publish(62);
			}
			else if(scanNo+1==this.ReferenceFile.getHeight())
			{
				this.publish(70);
			}

			if(this.ReferenceFile.getDataType().equalsIgnoreCase("Float"))
			{
				for(int pixNo=startPixel;pixNo<endPixel;pixNo++)
				{
					// Pixels where all three bands are zero are left unchanged; otherwise bias 1,
					// red 0.5, green 0.25 and ir 0 with band values 10, 20, 30 give 1+5+5=11.
					if(FCCFloatBuf[0].get(pixNo)!=0 || FCCFloatBuf[1].get(pixNo)!=0 || FCCFloatBuf[2].get(pixNo)!=0)
					{
						double SynthesizeBlueBandPixel=(float)(BiasCoeff+(GreenCoeff*FCCFloatBuf[1].get(pixNo))+(RedCoeff*FCCFloatBuf[0].get(pixNo))+
							(IRCoeff*FCCFloatBuf[2].get(pixNo)));
						if(SynthesizeBlueBandPixel<0)
							SynthesizeBlueBandPixel=0;
						
						// Band 2 is read for this pixel before it is overwritten, so each pixel
						// uses its original value.
						FCCFloatBuf[2].put(pixNo,(float)SynthesizeBlueBandPixel);
					}
				}
			}

			if(this.ReferenceFile.getDataType().equalsIgnoreCase("Int"))
			{
				for(int pixNo=startPixel;pixNo<endPixel;pixNo++)
				{
					if(FCCIntBuf[0].get(pixNo)!=0 || FCCIntBuf[1].get(pixNo)!=0 || FCCIntBuf[2].get(pixNo)!=0)
					{
						// The cast to int truncates toward zero before the clamp.
						double SynthesizeBlueBandPixel=(int)(BiasCoeff+(GreenCoeff*FCCIntBuf[1].get(pixNo))+(RedCoeff*FCCIntBuf[0].get(pixNo))+
							(IRCoeff*FCCIntBuf[2].get(pixNo)));
						if(SynthesizeBlueBandPixel<0)
							SynthesizeBlueBandPixel=0;
						
						FCCIntBuf[2].put(pixNo,(int)SynthesizeBlueBandPixel);
					}
				}
			}	

			if(this.ReferenceFile.getDataType().equalsIgnoreCase("Short"))
			{
				for(int pixNo=startPixel;pixNo<endPixel;pixNo++)
				{
					if(FCCShortBuf[0].get(pixNo)!=0 || FCCShortBuf[1].get(pixNo)!=0 || FCCShortBuf[2].get(pixNo)!=0)
					{
						// The cast to short happens before the clamp, so sums above 32767 wrap.
						double SynthesizeBlueBandPixel=(short)(BiasCoeff+(GreenCoeff*FCCShortBuf[1].get(pixNo))+(RedCoeff*FCCShortBuf[0].get(pixNo))+
							(IRCoeff*FCCShortBuf[2].get(pixNo)));
						if(SynthesizeBlueBandPixel<0)
							SynthesizeBlueBandPixel=0;
						
						FCCShortBuf[2].put(pixNo,(short)SynthesizeBlueBandPixel);
					}
				}
			}
			
			if(this.ReferenceFile.getDataType().equalsIgnoreCase("Byte"))
			{
				for(int pixNo=startPixel;pixNo<endPixel;pixNo++)
				{
					// Bytes are masked with 0xFF so they read as 0 to 255; the result is stored
					// back as one byte.
					if(FCCByteBuf[0].get(pixNo)!=0 || FCCByteBuf[1].get(pixNo)!=0 || FCCByteBuf[2].get(pixNo)!=0)
					{
						double SynthesizeBlueBandPixel=(short)(BiasCoeff+(GreenCoeff*(FCCByteBuf[1].get(pixNo)&0xFF))+(RedCoeff*(FCCByteBuf[0].get(pixNo)&0xFF))+
							(IRCoeff*(FCCByteBuf[2].get(pixNo)&0xFF)));
						if(SynthesizeBlueBandPixel<0)
							SynthesizeBlueBandPixel=0;
						
						FCCByteBuf[2].put(pixNo,(byte)SynthesizeBlueBandPixel);
					}
				}
			}
		}
		
		if(this.ReferenceFile.getDataType().equalsIgnoreCase("Float"))
			FCCFloatBuf[2].flip();
		else if(this.ReferenceFile.getDataType().equalsIgnoreCase("Int"))
			FCCIntBuf[2].flip();
		else if(this.ReferenceFile.getDataType().equalsIgnoreCase("Short"))
			FCCShortBuf[2].flip();
		else if(this.ReferenceFile.getDataType().equalsIgnoreCase("Byte"))
			;

		System.out.println("BlueBandSynthesize Thread Completed.");
		
		return true;
	}
	
	@Override
    protected void process(List<Integer> Values)
    {
        //update GUI with status
        int mostRecentValue = Values.get(Values.size()-1);
        // Applies the latest milestone on the event thread.
        this.NCCProgressBar.setValue(mostRecentValue);
    }
    
    @Override
    protected void done() 
    {
        if (isCancelled()) 
        {
        	System.out.println("BlueBandSynthesize - Experiment session cancelled by user. Closing Session...");
        } 
        else 
        {
            try 
            {
                Boolean status = get();
                System.out.println("BlueBandSynthesize - Completed with status: " + status);
            } 
            catch (InterruptedException e) 
            {
                e.printStackTrace();
            }
            catch (ExecutionException e) 
            {
                e.printStackTrace();
            }
            
        	System.out.println("BlueBandSynthesize - Experiment session ended.");
        }    	
    }
	
}

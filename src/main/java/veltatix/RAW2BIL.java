/*
 * Interleaves per-band raw files into one band-interleaved-by-line raw file in the intermediate
 * folder, filling outputBILFile with the first input's width, height, bits per pixel and byte
 * order. For each image row it copies that row from every input in array order, so each output row
 * group runs band 0, band 1, band 2. It returns true on success, while any exception is printed
 * and yields false.
 */
package veltatix;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public class RAW2BIL extends SwingWorker<Boolean,Integer> {
	FileDetails[] inputRawFiles;
	FileDetails outputBILFile;
	JProgressBar ProgressBar;
	String IntermediateFilePath;
	public RAW2BIL(FileDetails[] rawFiles,FileDetails bilFile,String intermediateFilePath,JProgressBar progressBar){
		inputRawFiles = rawFiles;
		outputBILFile=bilFile;
		IntermediateFilePath = intermediateFilePath;
		ProgressBar= progressBar;
	}
	
	public Boolean doInBackground() throws Exception{
		System.out.println("Runnung BandStacking Thread .....");
		
		try{
			outputBILFile.width = inputRawFiles[0].getWidth();
			outputBILFile.height = inputRawFiles[0].getHeight();
			outputBILFile.bpp = inputRawFiles[0].getBPP();
			// The sample count is set to 3, which matches the three band files that GenerateNCC
			// passes in.
			outputBILFile.spp = 3;
			outputBILFile.byteOrder = inputRawFiles[0].getByteOrder();
			// The extension is everything from the last dot, so scene.raw becomes scene_123.raw. A
			// name with no dot makes substring throw, and the catch turns that into false.
			final String fileExtension = inputRawFiles[0].getFileName().substring(inputRawFiles[0].getFileName().lastIndexOf(".")) ;
			outputBILFile.setFileName(new String(IntermediateFilePath+File.separator+(inputRawFiles[0].getFileObject().getName().replace(fileExtension, "_123.raw"))));
			
			File fout = new File(outputBILFile.filename);
			
			RandomAccessFile outras = new RandomAccessFile(fout,"rw");
			FileChannel outchannel = outras.getChannel();
			
			RandomAccessFile[] inras = new RandomAccessFile[inputRawFiles.length];
			FileChannel[] inchannel = new FileChannel[inputRawFiles.length];
			for(int i=0;i<inras.length;i++){
				inras[i] = new RandomAccessFile(inputRawFiles[i].getFileObject(),"r");
				inchannel[i] = inras[i].getChannel();
			}
			
			// The buffer holds one row of one band, width*(bpp/8) bytes; for example, 4000 pixels
			// at 16 bits gives 8000 bytes.
			ByteBuffer ByteBuf = ByteBuffer.allocateDirect(inputRawFiles[0].getWidth()*(inputRawFiles[0].getBPP()/8));
			ByteBuf.order(inputRawFiles[0].byteOrder);
			
			// interleave one line of each band per record (band interleaved by line)
			for(int recNo=0;recNo<inputRawFiles[0].getHeight();recNo++){
				for(int bandNo=0;bandNo<inputRawFiles.length;bandNo++){
					ByteBuf.clear();
					// Each channel keeps its own position, so successive reads take successive
					// rows of that band.
					inchannel[bandNo].read(ByteBuf);
					// flip limits the write to the bytes just read.
					ByteBuf.flip();
					outchannel.write(ByteBuf);
				}
				// Progress covers 30 to 39; for example, row 500 of 1000 publishes 30+5000/1000 =
				// 35.
				publish(30+(int)((double)recNo*10/(double)inputRawFiles[0].getHeight()));
			}
					
			outchannel.close();
			outras.close();
			for(int i=0;i<inras.length;i++){
				inchannel[i].close();
				inras[i].close();
			}			
		}
		catch (Exception e) {
            e.printStackTrace();
            return false;
        }
		
		System.out.println("BandStacking Thread Completed.");
		return true;
	}
	protected void process(List<Integer> Values) {
			int mostRecentValue=Values.get(Values.size()-1);
			ProgressBar.setValue(mostRecentValue);
		}
	protected void done() {
		
		if (isCancelled()) {
			System.out.println("RAW2BIL - Experiment session cancelled by user. Closing Session...");
		} 
		else {
			try {
				Boolean status = get();
				System.out.println("RAW2BIL - Completed with status: "+ status);
			} 
			catch (InterruptedException e) {
				e.printStackTrace();
				System.out.println("RAW2BIL - FAILED - InterruptedException");
			} 
			catch (ExecutionException e) {
				e.printStackTrace();
				System.out.println("RAW2BIL - FAILED - ExecutionException");
			}
			System.out.println("RAW2BIL - Experiment session ended.");

		}
	}
	
}

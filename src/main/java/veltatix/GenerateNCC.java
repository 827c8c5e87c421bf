/*
 * Runs a background job that builds an output image from three input bands, given either as three
 * separate files or as chosen band indexes in one stacked file, and reports progress on a shared
 * progress bar. doInBackground picks an in-memory route when the JVM's maximum heap covers the
 * input size plus a 200 MB margin, and otherwise a disk route that goes through raw intermediate
 * files beside the output. Each route starts child workers one at a time, records them in the
 * caller's list, and polls until each finishes before starting the next. Afterwards it folds every
 * child's result into one status, shows a dialog, releases file references, re-enables the buttons
 * and clears the text fields.
 */
package veltatix;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class GenerateNCC extends SwingWorker<Boolean,Integer>{
	/**
	 * RefrenceFile is set to whichever input the in-memory route reads, and is passed to the
	 * synthesis and write steps as the source of width, height and sample layout.
	 */
	FileDetails NCCFile,IRBandFile,RedBandFile,GreenBandFile,FCCFile,RefrenceFile;
	JProgressBar NCCProgressBar;
	boolean IndividualBandsFlag=false,StackedBandsFlag=false;
	/**
	 * Three direct buffers, one per band, allocated in doInBackground and handed to the reader,
	 * synthesis and writer workers, which all work on these same buffers.
	 */
	ByteBuffer FCCByteBuf[];
	String NCCModuleInputsString;
	BufferedImage InputFileImage,OutputFileImage;
	Component ButtonsArray[];
	JTextField TextFieldsArray[];
	/**
	 * Band positions within the stacked file, used in order by the in-memory reader and appended
	 * to the module string in the disk route.
	 */
	int FCCBandIndexes[];
	/**
	 * The caller owns this list; every child worker is added to it so its result can be checked at
	 * the end, and it is cleared before returning.
	 */
	ArrayList<SwingWorker> SwingWorkerArrayList;
	
	/**
	 * Constructor for three separate band files: BandFiles must hold at least three entries
	 * ordered IR, red, green, and only IndividualBandsFlag is set.
	 */
	public GenerateNCC(FileDetails nccFile, FileDetails[] BandFiles, String ModuleInputsString,JProgressBar progresBar,Component[] buttonsArray,JTextField[] textfieldsArray,ArrayList<SwingWorker> swingWorkerArray){
		NCCFile=nccFile;
		IRBandFile = BandFiles[0];
		RedBandFile = BandFiles[1];
		GreenBandFile = BandFiles[2];
		NCCModuleInputsString = ModuleInputsString;
		NCCProgressBar = progresBar;
		ButtonsArray = buttonsArray;
		TextFieldsArray = textfieldsArray;
		SwingWorkerArrayList=swingWorkerArray;
		IndividualBandsFlag=true;
	}
	/**
	 * Constructor for one stacked file: fccBandIndexes needs three entries and only
	 * StackedBandsFlag is set, so exactly one of the two route groups in doInBackground runs.
	 */
	public GenerateNCC(FileDetails nccFile, FileDetails fccFile, int[] fccBandIndexes, String ModuleInputsString,JProgressBar progresBar,Component[] buttonsArray,JTextField[] textfieldsArray,ArrayList<SwingWorker> swingWorkerArray){
		NCCFile=nccFile;
		FCCFile=fccFile;
		FCCBandIndexes = fccBandIndexes;		
		NCCModuleInputsString = ModuleInputsString;
		NCCProgressBar = progresBar;
		ButtonsArray = buttonsArray;
		TextFieldsArray = textfieldsArray;
		SwingWorkerArrayList=swingWorkerArray;
		StackedBandsFlag=true;
	}


	@Override
	public Boolean doInBackground() {
		
		long stTime = System.currentTimeMillis();
		// The progress bar is reset on the event dispatch thread because this method runs on a
		// worker thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				NCCProgressBar.setMinimum(0); 
				NCCProgressBar.setMaximum(100);
				NCCProgressBar.setValue(0);
			}
		});
		FCCByteBuf = new ByteBuffer[3];
		DisableRelatedSwingComponents();
		
		int MegaBytes=1024*1024;
		System.out.println("Maximum available Memory in JVM(MB) = "	+ Runtime.getRuntime().maxMemory()	/ MegaBytes);
		System.out.println("Total Memory(MB) = " + Runtime.getRuntime().totalMemory()	/ MegaBytes);
		System.out.println("Free Memory(MB) = " + Runtime.getRuntime().freeMemory()	/ MegaBytes);
		System.out.println("Used Memory(MB) = "	+ (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())	/ MegaBytes);
		
		long MaxMemory = Runtime.getRuntime().maxMemory()/MegaBytes;
		// The in-memory route needs room for three bands of the IR file's size plus 200 MB, with
		// sizes in whole megabytes after integer division. For example, a 250 MB IR file needs
		// 3*250+200 = 950 MB, so a 1024 MB heap takes this branch, while a 300 MB file needs 1100
		// MB and falls to the disk route.
		if(IndividualBandsFlag && MaxMemory >= (((IRBandFile.getFileObject().length())/MegaBytes)*3)+200){
			for(int bandNo=0;bandNo<3;bandNo++){
				// Each buffer holds one full band of width*height*(bpp/8) bytes, computed in int
				// arithmetic; for example, 1000*1000 pixels at 16 bits gives 2,000,000 bytes.
				FCCByteBuf[bandNo] = ByteBuffer.allocateDirect((IRBandFile.getWidth()*IRBandFile.getHeight()*(IRBandFile.getBPP()/8)));
				FCCByteBuf[bandNo].order(IRBandFile.getByteOrder());
				// Progress steps to 3, 6 and 9 during allocation, then to 10.
				publish((bandNo+1)*3);
			}
			publish(10);
			RefrenceFile = IRBandFile;		//used to get Image Dimension Details
			
			// IR is passed slot 2, red slot 0 and green slot 1 of the shared buffers, and only the
			// IR reader is given the progress bar.
			SwingWorker readIR = new ReadInput(IRBandFile,FCCByteBuf,2,NCCProgressBar);
			SwingWorkerArrayList.add(readIR);		
			readIR.execute();
		
			SwingWorker readRed = new ReadInput(RedBandFile,FCCByteBuf,0);
			SwingWorkerArrayList.add(readRed);
			readRed.execute();
			
			SwingWorker readGreen = new ReadInput(GreenBandFile,FCCByteBuf,1);
			SwingWorkerArrayList.add(readGreen);
			readGreen.execute();
		
			// Blocks this worker until all three readers report done, so synthesis starts only
			// after every reader has finished.
			while(!(readIR.isDone())||!(readRed.isDone())||!(readGreen.isDone())){}
			publish(40);
		
			SwingWorker synthBlue = new SynthesizeBlueBand(FCCByteBuf, RefrenceFile, NCCModuleInputsString, NCCProgressBar);
			SwingWorkerArrayList.add(synthBlue);
			synthBlue.execute();
			
			while(!(synthBlue.isDone())){}
			publish(70);
		
			for(int i=0;i<3;i++){					//Rewind the buffer position for writing properly
				FCCByteBuf[i].rewind();
			}
			SwingWorker writeNCC = new WriteOutput(NCCFile,FCCByteBuf,RefrenceFile,NCCProgressBar);
			SwingWorkerArrayList.add(writeNCC);
			writeNCC.execute();
		
			while(!(writeNCC.isDone())){}
			publish(100);
		}
		else if(IndividualBandsFlag && MaxMemory < (((IRBandFile.getFileObject().length())/MegaBytes)*3)+200){
			System.out.println("Entered Less Memory Mode : Individual File : "+IRBandFile.getFileObject().getName());
			String delimeter=new String(":");
			FileDetails FCCRawFile= new FileDetails();
			FileDetails NCCRawFile= new FileDetails();
			FileDetails[] BandRawFiles= new FileDetails[3];
			for(int i=0;i<BandRawFiles.length;i++)
				BandRawFiles[i]=new FileDetails();
			String IntermediateFilePath = new String(NCCFile.getFileObject().getParent());
			
			SwingWorker readIR = new ReadInput2Disk(IRBandFile,BandRawFiles[0],IntermediateFilePath,NCCProgressBar);
			SwingWorkerArrayList.add(readIR);		
			readIR.execute();
		
			SwingWorker readRed = new ReadInput2Disk(RedBandFile,BandRawFiles[1],IntermediateFilePath);
			SwingWorkerArrayList.add(readRed);
			readRed.execute();
			
			SwingWorker readGreen = new ReadInput2Disk(GreenBandFile,BandRawFiles[2],IntermediateFilePath);
			SwingWorkerArrayList.add(readGreen);
			readGreen.execute();
		
			while(!(readIR.isDone())||!(readRed.isDone())||!(readGreen.isDone())){}
			
			// Stacks the three per-band raw files, in IR, red, green order, into one raw file
			// described by FCCRawFile.
			SwingWorker raw2bil = new RAW2BIL(BandRawFiles,FCCRawFile,IntermediateFilePath,NCCProgressBar);
			SwingWorkerArrayList.add(raw2bil);
			raw2bil.execute();
			while(!raw2bil.isDone()){}
			
			for(int i=0;i<BandRawFiles.length;i++){
				if(BandRawFiles[i].getFileObject().exists())
					BandRawFiles[i].getFileObject().delete();
			}
			// The stacked intermediate holds IR, red and green as its first, second and third
			// bands, so indexes 1, 2 and 3 are appended. A module string X becomes X:1:2:3.
			NCCModuleInputsString = NCCModuleInputsString.concat(delimeter+Integer.toString(1));
			NCCModuleInputsString = NCCModuleInputsString.concat(delimeter+Integer.toString(2));
			NCCModuleInputsString = NCCModuleInputsString.concat(delimeter+Integer.toString(3));
			
			SwingWorker fcc2ncc = new FCC2NCC(NCCRawFile,FCCRawFile,NCCModuleInputsString,NCCProgressBar);
			SwingWorkerArrayList.add(fcc2ncc);
			fcc2ncc.execute();
			while(!fcc2ncc.isDone()){}
			if(FCCRawFile.getFileObject().exists())
				FCCRawFile.getFileObject().delete();
			
			SwingWorker raw2tiff = new WriteOutput2Disk(NCCFile,NCCRawFile,IRBandFile,NCCProgressBar);
			SwingWorkerArrayList.add(raw2tiff);		
			raw2tiff.execute();
			while(!raw2tiff.isDone()){}
			if(NCCRawFile.getFileObject().exists())
				NCCRawFile.getFileObject().delete();
			
			publish(100);
		}
		
		
		
		// A stacked file already holds all bands, so its size counts once; for example, a 900 MB
		// file needs 900+200 = 1100 MB of maximum heap.
		if(StackedBandsFlag && MaxMemory >= (((FCCFile.getFileObject().length())/MegaBytes)+200)){
			for(int bandNo=0;bandNo<3;bandNo++){
				FCCByteBuf[bandNo] = ByteBuffer.allocateDirect((FCCFile.getWidth()*FCCFile.getHeight()*(FCCFile.getBPP()/8)));
				FCCByteBuf[bandNo].order(FCCFile.getByteOrder());
				publish((bandNo+1)*3);
			}
			publish(10);
			RefrenceFile = FCCFile;		//used to get Image Dimension Details
			
			// One reader fills all three buffers from the stacked file, using the three chosen
			// band indexes in order.
			SwingWorker readFCC = new ReadInput(FCCFile,FCCByteBuf,FCCBandIndexes[0],FCCBandIndexes[1],FCCBandIndexes[2],NCCProgressBar);
			SwingWorkerArrayList.add(readFCC);				
			readFCC.execute();
		
			while(!(readFCC.isDone())){}
			publish(40);
		
			SwingWorker synthBlue = new SynthesizeBlueBand(FCCByteBuf, RefrenceFile, NCCModuleInputsString,NCCProgressBar);
			SwingWorkerArrayList.add(synthBlue);
			synthBlue.execute();
		
			while(!(synthBlue.isDone())){}
			publish(70);
		
			for(int i=0;i<3;i++){					//Rewind the buffer position for writing properly
				FCCByteBuf[i].rewind();
			}	
			SwingWorker writeNCC = new WriteOutput(NCCFile,FCCByteBuf,RefrenceFile,NCCProgressBar);
			SwingWorkerArrayList.add(writeNCC);
			writeNCC.execute();
		
			while(!(writeNCC.isDone())){}
			publish(100);
		}		
		else if(StackedBandsFlag && MaxMemory < (((FCCFile.getFileObject().length())/MegaBytes)+200)){
			System.out.println("Entered Less Memory Mode : Stacked File : "+FCCFile.getFileObject().getName());
			String delimeter=new String(":");
			FileDetails FCCRawFile= new FileDetails();
			FileDetails NCCRawFile= new FileDetails();
			
			String IntermediateFilePath = new String(NCCFile.getFileObject().getParent());
			SwingWorker readFCC = new ReadInput2Disk(FCCFile,FCCRawFile,IntermediateFilePath,NCCProgressBar);
			SwingWorkerArrayList.add(readFCC);
			readFCC.execute();
			while(!readFCC.isDone()){}
			
			// Here the chosen band indexes are appended, so {4,3,2} adds :4:3:2, whereas the
			// individual-file route appends 1, 2, 3 for its own stacked intermediate.
			NCCModuleInputsString = NCCModuleInputsString.concat(delimeter+Integer.toString(FCCBandIndexes[0]));
			NCCModuleInputsString = NCCModuleInputsString.concat(delimeter+Integer.toString(FCCBandIndexes[1]));
			NCCModuleInputsString = NCCModuleInputsString.concat(delimeter+Integer.toString(FCCBandIndexes[2]));
			
			SwingWorker fcc2ncc = new FCC2NCC(NCCRawFile,FCCRawFile,NCCModuleInputsString,NCCProgressBar);
			SwingWorkerArrayList.add(fcc2ncc);
			fcc2ncc.execute();
			while(!fcc2ncc.isDone()){}
			if(FCCRawFile.getFileObject().exists())
				FCCRawFile.getFileObject().delete();
			
			SwingWorker raw2tiff = new WriteOutput2Disk(NCCFile,NCCRawFile,FCCFile,NCCProgressBar);
			SwingWorkerArrayList.add(raw2tiff);		
			raw2tiff.execute();
			while(!raw2tiff.isDone()){}
			if(NCCRawFile.getFileObject().exists())
				NCCRawFile.getFileObject().delete();
			
			publish(100);
		}
		
		publish(100);
		long stopTime = System.currentTimeMillis();		
		System.out.println("Total Time Taken for NCC = "+((stopTime-stTime)/1000)+"\t seconds");
		
		boolean Status=true;		//the run succeeds only where every step returned true
		// Every child has finished by now, so get returns without waiting. A null or false result,
		// or any exception from a failed or cancelled worker, marks the run failed, and an empty
		// list leaves the status true.
		for(SwingWorker worker : SwingWorkerArrayList){
			try {
				Status = Status && Boolean.TRUE.equals(worker.get());
			}
			catch (Exception e) {
				Status = false;
			}
		}
		String message=new String("Output NCC  File : "+NCCFile.getFileObject().getName()+(Status ? "\nCreation Over............" : "\nCreation Failed............"));
		// The dialog is modal, so the progress reset and cleanup below wait until the user
		// dismisses it.
		JOptionPane.showMessageDialog(null, message, Status ? "NCC Creation Over" : "NCC Creation Failed", Status ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
		publish(0);
		
		// resource clearance after operation
		SetAllFileObjectsToNULL();		//Explictly set File objects to NULL
		EnableRelatedSwingComponents();
		ClearRelatedTextFields();
		// Clearing the shared list keeps these workers out of the status check of a later run that
		// reuses the list.
		SwingWorkerArrayList.clear();
		
		return Status;
		
	}
	/**
	 * The flag set by the constructor decides which input references are released, and the output
	 * reference is released in both cases.
	 */
	public void SetAllFileObjectsToNULL(){		//Explictly set File objects to NULL
		if(IndividualBandsFlag){
			IRBandFile.setFileObject(null);
			RedBandFile.setFileObject(null);
			GreenBandFile.setFileObject(null);
		}
		else if(StackedBandsFlag){
			FCCFile.setFileObject(null);
		}
		NCCFile.setFileObject(null);
	}
	public void DisableRelatedSwingComponents(){
		for(int i=0;i<ButtonsArray.length;i++){
			ButtonsArray[i].setEnabled(false);
		}
	}
	public void EnableRelatedSwingComponents(){
			for(int i=0;i<ButtonsArray.length;i++){
				ButtonsArray[i].setEnabled(true);
			}	
	}
	/**
	 * Passing null to setText leaves each field empty.
	 */
	public void ClearRelatedTextFields(){
		for(int i=0;i<TextFieldsArray.length;i++){
			TextFieldsArray[i].setText(null);
		}
	}

	/**
	 * Runs on the event dispatch thread with the values published since the last call; only the
	 * last value is shown because the bar displays a single value.
	 */
	protected void process(List<Integer> Values) {
				int mostRecentValue=Values.get(Values.size()-1);
				NCCProgressBar.setValue(mostRecentValue);
	}	

	/**
	 * Cancellation is checked first because get throws on a cancelled worker; otherwise get
	 * returns at once, since done runs after doInBackground has ended.
	 */
	protected void done() {
		
		if (isCancelled()) {
			System.out.println("FCC2NCCAlgorithmRequest - Experiment session cancelled by user. Closing Session...");
		} 
		else {
			try {
				Boolean status = get();
				System.out.println("FCC2NCCAlgorithmRequest - Completed with status: "+ status);
			} 
			catch (InterruptedException e) {
				e.printStackTrace();
			} 
			catch (ExecutionException e) {
				e.printStackTrace();
			}
			System.out.println("FCC2NCCAlgorithmRequest - Experiment session ended.");

		}
	}
	
}

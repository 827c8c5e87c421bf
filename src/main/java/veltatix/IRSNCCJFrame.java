/*
 * Builds a Swing window that takes either three single-band GeoTIFF files or one stacked file with
 * three band numbers, plus a bias, three coefficients and an output path. Pressing Generate checks
 * that every field the chosen mode needs is filled and parses the numbers. It then reads each
 * input's header through GeoTiff into a FileDetails and starts a GenerateNCC worker, handing it
 * the progress bar, the collected buttons, the mode's file fields and the shared worker list.
 */
package veltatix;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/** The program's window: it gathers the FCC input, the coefficients and the NCC output, and starts GenerateNCC. */
public class IRSNCCJFrame extends JFrame {
	/**
	 * The ButtonGroup in the constructor makes these exclusive; only which one is selected is
	 * read, at Generate time.
	 */
	JRadioButton IndividualBandsRadioButton = new JRadioButton("Three single-band files", true);
	JRadioButton StackedBandsRadioButton = new JRadioButton("One stacked FCC file");
	JTextField IRFileTextField = new JTextField(30), RedFileTextField = new JTextField(30), GreenFileTextField = new JTextField(30);
	JTextField FCCFileTextField = new JTextField(30), NCCFileTextField = new JTextField(30);
	/**
	 * Defaults 1, 2 and 3; these are read only in stacked mode.
	 */
	JTextField IRBandTextField = new JTextField("1"), RedBandTextField = new JTextField("2"), GreenBandTextField = new JTextField("3");
	JTextField BiasTextField = new JTextField(), IRCoeffTextField = new JTextField(), RedCoeffTextField = new JTextField(), GreenCoeffTextField = new JTextField();
	JProgressBar NCCProgressBar = new JProgressBar(0, 100);
	JButton GenerateButton = new JButton("Generate");
	JFileChooser FileChooser = new JFileChooser();
	/**
	 * Filled in the constructor in this order: the two radio buttons, each Browse button as
	 * BrowseButton makes it, then Generate.
	 */
	ArrayList<Component> ButtonsList = new ArrayList<Component>();
	/**
	 * One list shared by every GenerateNCC this window starts.
	 */
	ArrayList<SwingWorker> SwingWorkerArrayList = new ArrayList<SwingWorker>();

	public IRSNCCJFrame() {
		setTitle("VELTATIX - FCC to NCC");
		ButtonGroup modeGroup = new ButtonGroup();
		modeGroup.add(IndividualBandsRadioButton);
		modeGroup.add(StackedBandsRadioButton);
		ButtonsList.add(IndividualBandsRadioButton);
		ButtonsList.add(StackedBandsRadioButton);

		// Zero rows with three columns lets the grid grow, so each AddRow call must add exactly
		// three components to keep every label, field and button on one row.
		JPanel panel = new JPanel(new GridLayout(0, 3, 5, 5));
		AddRow(panel, "Input", IndividualBandsRadioButton, StackedBandsRadioButton);
		AddRow(panel, "NIR band file", IRFileTextField, BrowseButton(IRFileTextField, false));
		AddRow(panel, "Red band file", RedFileTextField, BrowseButton(RedFileTextField, false));
		AddRow(panel, "Green band file", GreenFileTextField, BrowseButton(GreenFileTextField, false));
		AddRow(panel, "Stacked FCC file", FCCFileTextField, BrowseButton(FCCFileTextField, false));
		// An empty label fills the third cell so the next row starts in the first column.
		AddRow(panel, "NIR band number", IRBandTextField, new JLabel());
		AddRow(panel, "Red band number", RedBandTextField, new JLabel());
		AddRow(panel, "Green band number", GreenBandTextField, new JLabel());
		AddRow(panel, "Bias", BiasTextField, new JLabel());
		AddRow(panel, "IR coefficient", IRCoeffTextField, new JLabel());
		AddRow(panel, "Red coefficient", RedCoeffTextField, new JLabel());
		AddRow(panel, "Green coefficient", GreenCoeffTextField, new JLabel());
		AddRow(panel, "Output NCC file", NCCFileTextField, BrowseButton(NCCFileTextField, true));
		AddRow(panel, "Progress", NCCProgressBar, GenerateButton);
		ButtonsList.add(GenerateButton);
		GenerateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Generate();
			}
		});
		add(panel);
		pack();
	}

	void AddRow(JPanel panel, String label, Component field, Component button) {
		panel.add(new JLabel(label));
		panel.add(field);
		panel.add(button);
	}

	/**
	 * The FileChooser is shared by every Browse button; save picks the save dialog for the output,
	 * and a cancelled dialog leaves the field unchanged.
	 */
	JButton BrowseButton(final JTextField field, final boolean save) {
		JButton button = new JButton("Browse");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int choice = save ? FileChooser.showSaveDialog(IRSNCCJFrame.this) : FileChooser.showOpenDialog(IRSNCCJFrame.this);
				if(choice == JFileChooser.APPROVE_OPTION)
					field.setText(FileChooser.getSelectedFile().getAbsolutePath());
			}
		});
		ButtonsList.add(button);
		return button;
	}

	/** Checks the fields of the chosen mode, reads the inputs' headers and starts GenerateNCC. */
	void Generate() {
		boolean stacked = StackedBandsRadioButton.isSelected();
		// Stacked mode requires 9 fields (FCC, NCC, four coefficients, three band numbers) and
		// single-band mode requires 7, so band numbers left in the fields do not matter there.
		JTextField[] fileFields = stacked ? new JTextField[]{FCCFileTextField, NCCFileTextField}
			: new JTextField[]{IRFileTextField, RedFileTextField, GreenFileTextField, NCCFileTextField};
		ArrayList<JTextField> requiredFields = new ArrayList<JTextField>(Arrays.asList(fileFields));
		requiredFields.addAll(Arrays.asList(BiasTextField, IRCoeffTextField, RedCoeffTextField, GreenCoeffTextField));
		if(stacked)
			requiredFields.addAll(Arrays.asList(IRBandTextField, RedBandTextField, GreenBandTextField));
		for(JTextField field : requiredFields) {
			if(field.getText().trim().isEmpty()) {
				JOptionPane.showMessageDialog(this, "Please fill in every field of the chosen input.", "VELTATIX", JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		String ModuleInputsString;
		int[] FCCBandIndexes;
		try {
			// Each value goes through Double, so text is normalised: bias "0" and coefficients
			// "1", ".5", "2e0" give "0.0:1.0:0.5:2.0".
			ModuleInputsString = Double.parseDouble(BiasTextField.getText().trim()) + ":" + Double.parseDouble(IRCoeffTextField.getText().trim()) + ":"
				+ Double.parseDouble(RedCoeffTextField.getText().trim()) + ":" + Double.parseDouble(GreenCoeffTextField.getText().trim());
			// Left null in single-band mode, where only the constructor without band indexes is
			// used.
			FCCBandIndexes = stacked ? new int[]{Integer.parseInt(IRBandTextField.getText().trim()), Integer.parseInt(RedBandTextField.getText().trim()),
				Integer.parseInt(GreenBandTextField.getText().trim())} : null;
		} catch(NumberFormatException e) {
			JOptionPane.showMessageDialog(this, "The band numbers must be whole numbers and the coefficients numbers.", "VELTATIX", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// A relative name resolves against the working directory.
		FileDetails NCCFile = new FileDetails(new File(NCCFileTextField.getText().trim()).getAbsolutePath());
		Component[] buttonsArray = ButtonsList.toArray(new Component[0]);
		GenerateNCC generateNCC;
		// Headers are read before the worker starts; in single-band mode they are read NIR, red,
		// then green, and the first failure stops the rest and starts nothing.
		try {
			if(stacked)
				generateNCC = new GenerateNCC(NCCFile, ReadFileDetails(FCCFileTextField), FCCBandIndexes, ModuleInputsString,
					NCCProgressBar, buttonsArray, fileFields, SwingWorkerArrayList);
			else
				generateNCC = new GenerateNCC(NCCFile, new FileDetails[]{ReadFileDetails(IRFileTextField), ReadFileDetails(RedFileTextField), ReadFileDetails(GreenFileTextField)},
					ModuleInputsString, NCCProgressBar, buttonsArray, fileFields, SwingWorkerArrayList);
		} catch(IOException e) {
			JOptionPane.showMessageDialog(this, "Cannot read the GeoTIFF header: " + e.getMessage(), "VELTATIX", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Each click builds a new GenerateNCC, since a SwingWorker runs only once.
		generateNCC.execute();
	}

	/** A FileDetails filled from the header of the GeoTIFF file named in the field. */
	FileDetails ReadFileDetails(JTextField field) throws IOException {
		FileDetails details = new FileDetails(new File(field.getText().trim()).getAbsolutePath());
		GeoTiff geotiff = new GeoTiff(details.getFileName());
		// The finally block closes the file even when readHeader throws; close skips a file that
		// never opened.
		try {
			geotiff.readHeader();
		} finally {
			geotiff.close();
		}
		// Absent tags give a width and height of 0 and bits and samples per pixel of 1.
		details.setWidth(geotiff.getWidth());
		details.setHeight(geotiff.getHeight());
		details.setBPP(geotiff.getBitsPerSample());
		details.setSPP(geotiff.getSamplesPerPixel());
		details.setByteOrder(geotiff.getByteOrder());
		IFDEntry SampleFormatTag = geotiff.findTag(Tag.SampleFormat);
		// 32-bit samples count as Float only when the first SampleFormat value is 3; other bit
		// depths do not call setDataType.
		if(geotiff.getBitsPerSample() == 8)
			details.setDataType("Byte");
		else if(geotiff.getBitsPerSample() == 16)
			details.setDataType("Short");
		else if(geotiff.getBitsPerSample() == 32)
			details.setDataType((SampleFormatTag != null && SampleFormatTag.value[0] == 3) ? "Float" : "Int");
		return details;
	}
}

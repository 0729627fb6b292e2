/*
 * Builds an ImageJ plugin window of AWT labels, text fields and checkboxes that collects analysis
 * settings, prefilled from "xyspark_settings.txt" in the working directory. The constructor lays
 * out the grid and wires listeners, then calls open(), which loads the file's key:=value lines or
 * falls back to hard-coded values. Confirm parses every field, and only if all pass does it call
 * save() to rewrite the file and end() to build a Perameters object, set the closed flag and hide
 * the window. Callers check getClosed() or isDone() and then read getPerameters(). Each checkbox
 * listener keeps its label, and its text field if it has one, enabled in step with the box.
 */
package uk.ac.ralvinex;

import ij.IJ;
import ij.plugin.frame.PlugInFrame;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.swing.JPanel;

public class inputFrame extends PlugInFrame{
	
	Checkbox chkbxGauss;
	TextField txtGauss;
	Label lblGauss;
	TextField txtSpatial;
	Checkbox chkbxSpatial;
	Label lblSpatial;
	Checkbox chkbxMedian;
	Label lblMedian;
	Checkbox chkbxDifferencing;
	Label lblDifferencing;
	TextField txtMicrons;
	TextField txtNorm;
	TextField txtNorm2;
	TextField txtFrameInterval;
	TextField txtCOM;
	TextField txtBox;
	TextField txtBoxOutput;
	TextField txtMFilter;
	TextField txtThreshold;
	/**
	 * Set true at the start of each Confirm click and cleared by any failing check; its final
	 * value decides whether save() and end() run.
	 */
	private boolean done = false;
	/**
	 * Set only by end(), after p has been assigned; read through getClosed().
	 */
	private boolean closed = false;
	/**
	 * Set when the window-closed event arrives; returned by isDone().
	 */
	private boolean cancelled = false;
	/**
	 * Null until end() runs, so getPerameters() returns null before a successful Confirm.
	 */
	private Perameters p;
	private JPanel contentPane;
	/**
	 * Used only by the Help button, to open the help PDF with the platform's default application.
	 */
	private Desktop desktop;
	private Label lblAdvDef;
	private Checkbox chkbxAdvDef;

	// Resources packed in a jar are copied to a temporary file so they can be opened externally
	private File getFileFromResource(String name,String ext){
		File file = null;
		// The lookup name is the prefix plus the extension, so "help" and ".pdf" look up
		// "help.pdf" on the classpath.
		URL res = getClass().getClassLoader().getResource(name + ext);
		// A jar: URL cannot be opened as a plain file, so its bytes are streamed into a temporary
		// file; any other URL's path is used directly.
		if (res.toString().startsWith("jar:")) {
		    try {
		        InputStream input = getClass().getClassLoader().getResourceAsStream(name + ext);
		        // The prefix and suffix become part of the temp file's name, so the copy keeps the
		        // resource's extension.
		        file = File.createTempFile(name, ext);
		        OutputStream out = new FileOutputStream(file);
		        int read;
		        byte[] bytes = new byte[1024];
	
		        // Copies in 1024-byte chunks; read returns -1 at end of stream, and only the bytes
		        // actually read are written, so the last partial chunk is not padded.
		        while ((read = input.read(bytes)) != -1) {
		            out.write(bytes, 0, read);
		        }
		        // The copy is removed when the JVM exits, not when the viewer that opened it is
		        // closed.
		        file.deleteOnExit();
		    } catch (IOException ex) {
		    	// After a copy failure the message is shown and whatever file reference exists is
		    	// still returned; it is null if createTempFile itself failed.
		    	IJ.showMessage(ex.getMessage());
		    }
		}else{
		   // Outside a jar, the resource URL's path part is returned as the file path.
		   file=new File(res.getFile());
		}
		return file;
	}


	/**
	 * Widgets are added row by row, with labels in column 1, text fields spanning columns 2 to 4
	 * and the filter checkboxes in column 5. Every widget is created before open() runs last, so
	 * values from the settings file replace the initial texts set here.
	 */
	public inputFrame(){
		super("xySpark Inputs");
		setBounds(100, 100, 430, 492);
		GridBagLayout gbl_contentPane = new GridBagLayout();
		// Seven column entries and seventeen row entries; only the trailing entry of each weight
		// array is nonzero (Double.MIN_VALUE), so any extra window space goes to that last empty
		// column and row.
		gbl_contentPane.columnWidths = new int[]{0, 0, 0, 0, 0, 0, 0};
		gbl_contentPane.rowHeights = new int[]{0, 0, 0, 0, 0,0,0,0,0,0,0,0,0,0,0,0, 0};
		gbl_contentPane.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		gbl_contentPane.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,Double.MIN_VALUE};
		setLayout(gbl_contentPane);
		
		// Desktop.getDesktop throws UnsupportedOperationException on platforms without Desktop
		// support, and that would abort construction here.
		desktop = Desktop.getDesktop();
		
		Label lblMicrons = new Label("Microns per pixel: ");
		GridBagConstraints gbc_lblMicrons = new GridBagConstraints();
		gbc_lblMicrons.anchor = GridBagConstraints.EAST;
		gbc_lblMicrons.insets = new Insets(0, 0, 5, 5);
		gbc_lblMicrons.gridx = 1;
		gbc_lblMicrons.gridy = 1;
		add(lblMicrons, gbc_lblMicrons);
		
		txtMicrons = new TextField();
		txtMicrons.setText("0.142045");
		GridBagConstraints gbc_txtMicrons = new GridBagConstraints();
		gbc_txtMicrons.insets = new Insets(0, 0, 5, 5);
		gbc_txtMicrons.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtMicrons.gridwidth = 3;
		gbc_txtMicrons.gridx = 2;
		gbc_txtMicrons.gridy = 1;
		add(txtMicrons, gbc_txtMicrons);
		
		Label lblNorm = new Label("Normalising image 1:");
		GridBagConstraints gbc_lblNorm = new GridBagConstraints();
		gbc_lblNorm.anchor = GridBagConstraints.EAST;
		gbc_lblNorm.insets = new Insets(0, 0, 5, 5);
		gbc_lblNorm.gridx = 1;
		gbc_lblNorm.gridy = 2;
		add(lblNorm, gbc_lblNorm);
		
		txtNorm = new TextField();
		txtNorm.setText("1");
		GridBagConstraints gbc_txtNorm = new GridBagConstraints();
		gbc_txtNorm.anchor = GridBagConstraints.NORTH;
		gbc_txtNorm.insets = new Insets(0, 0, 5, 5);
		gbc_txtNorm.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtNorm.gridwidth = 3;
		gbc_txtNorm.gridx = 2;
		gbc_txtNorm.gridy = 2;
		add(txtNorm, gbc_txtNorm);
		
		Label lblNorm2 = new Label("Normalising image 2:");
		GridBagConstraints gbc_lblNorm2 = new GridBagConstraints();
		gbc_lblNorm2.anchor = GridBagConstraints.EAST;
		gbc_lblNorm2.insets = new Insets(0, 0, 5, 5);
		gbc_lblNorm2.gridx = 1;
		gbc_lblNorm2.gridy = 3;
		add(lblNorm2, gbc_lblNorm2);
		
		txtNorm2 = new TextField();
		txtNorm2.setText("2");
		GridBagConstraints gbc_txtNorm2 = new GridBagConstraints();
		gbc_txtNorm2.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtNorm2.gridwidth = 3;
		gbc_txtNorm2.insets = new Insets(0, 0, 5, 5);
		gbc_txtNorm2.gridx = 2;
		gbc_txtNorm2.gridy = 3;
		add(txtNorm2, gbc_txtNorm2);
		
		Label lblFrameInterval = new Label("Frame interval (ms):");
		GridBagConstraints gbc_lblFrameInterval = new GridBagConstraints();
		gbc_lblFrameInterval.anchor = GridBagConstraints.EAST;
		gbc_lblFrameInterval.insets = new Insets(0, 0, 5, 5);
		gbc_lblFrameInterval.gridx = 1;
		gbc_lblFrameInterval.gridy = 4;
		add(lblFrameInterval, gbc_lblFrameInterval);
		
		txtFrameInterval = new TextField();
		txtFrameInterval.setText("30");
		GridBagConstraints gbc_txtFrameInterval = new GridBagConstraints();
		gbc_txtFrameInterval.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtFrameInterval.gridwidth = 3;
		gbc_txtFrameInterval.insets = new Insets(0, 0, 5, 5);
		gbc_txtFrameInterval.gridx = 2;
		gbc_txtFrameInterval.gridy = 4;
		add(txtFrameInterval, gbc_txtFrameInterval);
		
		Label lblCOM = new Label("Center of mass tolerance (px):");
		GridBagConstraints gbc_lblCOM = new GridBagConstraints();
		gbc_lblCOM.anchor = GridBagConstraints.EAST;
		gbc_lblCOM.insets = new Insets(0, 0, 5, 5);
		gbc_lblCOM.gridx = 1;
		gbc_lblCOM.gridy = 5;
		add(lblCOM, gbc_lblCOM);
		
		txtCOM = new TextField();
		txtCOM.setText("10");
		GridBagConstraints gbc_txtCOM = new GridBagConstraints();
		gbc_txtCOM.insets = new Insets(0, 0, 5, 5);
		gbc_txtCOM.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtCOM.gridwidth = 3;
		gbc_txtCOM.gridx = 2;
		gbc_txtCOM.gridy = 5;
		add(txtCOM, gbc_txtCOM);
		
		Label lblBoxDetection = new Label("Boxcar filter dimension (detection, px):");
		GridBagConstraints gbc_lblBoxDetection = new GridBagConstraints();
		// This label uses a trailing, below-baseline anchor where the other labels use EAST.
		gbc_lblBoxDetection.anchor = GridBagConstraints.BELOW_BASELINE_TRAILING;
		gbc_lblBoxDetection.insets = new Insets(0, 0, 5, 5);
		gbc_lblBoxDetection.gridx = 1;
		gbc_lblBoxDetection.gridy = 6;
		add(lblBoxDetection, gbc_lblBoxDetection);
		
		txtBox = new TextField();
		txtBox.setText("4");
		GridBagConstraints gbc_txtBox = new GridBagConstraints();
		gbc_txtBox.insets = new Insets(0, 0, 5, 5);
		gbc_txtBox.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtBox.gridwidth = 3;
		gbc_txtBox.gridx = 2;
		gbc_txtBox.gridy = 6;
		add(txtBox, gbc_txtBox);
		
		Label lblBoxOutput = new Label("Boxcar filter dimension (analysis, px):");
		GridBagConstraints gbc_lblBoxOutput = new GridBagConstraints();
		gbc_lblBoxOutput.anchor = GridBagConstraints.EAST;
		gbc_lblBoxOutput.insets = new Insets(0, 0, 5, 5);
		gbc_lblBoxOutput.gridx = 1;
		gbc_lblBoxOutput.gridy = 7;
		add(lblBoxOutput, gbc_lblBoxOutput);
		
		txtBoxOutput = new TextField();
		txtBoxOutput.setText("4");
		GridBagConstraints gbc_txtBoxOutput = new GridBagConstraints();
		gbc_txtBoxOutput.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtBoxOutput.gridwidth = 3;
		gbc_txtBoxOutput.insets = new Insets(0, 0, 5, 5);
		gbc_txtBoxOutput.gridx = 2;
		gbc_txtBoxOutput.gridy = 7;
		add(txtBoxOutput, gbc_txtBoxOutput);
		
		Label lblMFilter = new Label("M-Filter dimension (px):");
		GridBagConstraints gbc_lblMFilter = new GridBagConstraints();
		gbc_lblMFilter.anchor = GridBagConstraints.EAST;
		gbc_lblMFilter.insets = new Insets(0, 0, 5, 5);
		gbc_lblMFilter.gridx = 1;
		gbc_lblMFilter.gridy = 8;
		add(lblMFilter, gbc_lblMFilter);
		
		txtMFilter = new TextField();
		txtMFilter.setText("5");
		GridBagConstraints gbc_txtMFilter = new GridBagConstraints();
		gbc_txtMFilter.anchor = GridBagConstraints.NORTH;
		gbc_txtMFilter.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtMFilter.gridwidth = 3;
		gbc_txtMFilter.insets = new Insets(0, 0, 5, 5);
		gbc_txtMFilter.gridx = 2;
		gbc_txtMFilter.gridy = 8;
		add(txtMFilter, gbc_txtMFilter);
		
		Label lblTheshold = new Label("Spark threshold coefficient:");
		GridBagConstraints gbc_lblTheshold = new GridBagConstraints();
		gbc_lblTheshold.anchor = GridBagConstraints.EAST;
		gbc_lblTheshold.insets = new Insets(0, 0, 5, 5);
		gbc_lblTheshold.gridx = 1;
		gbc_lblTheshold.gridy = 9;
		add(lblTheshold, gbc_lblTheshold);
		
		txtThreshold = new TextField();
		txtThreshold.setText("3.8");
		GridBagConstraints gbc_txtThreshold = new GridBagConstraints();
		gbc_txtThreshold.insets = new Insets(0, 0, 5, 5);
		gbc_txtThreshold.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtThreshold.gridwidth = 3;
		gbc_txtThreshold.gridx = 2;
		gbc_txtThreshold.gridy = 9;
		add(txtThreshold, gbc_txtThreshold);
		
		lblGauss = new Label("Gaussian fit filter threshold:");
		GridBagConstraints gbc_lblGauss = new GridBagConstraints();
		gbc_lblGauss.anchor = GridBagConstraints.EAST;
		gbc_lblGauss.insets = new Insets(0, 0, 5, 5);
		gbc_lblGauss.gridx = 1;
		gbc_lblGauss.gridy = 10;
		add(lblGauss, gbc_lblGauss);
		
		txtGauss = new TextField();
		txtGauss.setText("0.6");
		GridBagConstraints gbc_txtGauss = new GridBagConstraints();
		gbc_txtGauss.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtGauss.gridwidth = 3;
		gbc_txtGauss.insets = new Insets(0, 0, 5, 5);
		gbc_txtGauss.gridx = 2;
		gbc_txtGauss.gridy = 10;
		add(txtGauss, gbc_txtGauss);
		
		chkbxGauss = new Checkbox("Enabled");
		// The listener is attached before setState(true), but AWT's Checkbox.setState fires no
		// ItemEvent. The initial enabled state of txtGauss and lblGauss therefore comes from the
		// widgets' own default, not from this handler.
		chkbxGauss.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				if (chkbxGauss.getState()){
					txtGauss.setEnabled(true);
					lblGauss.setEnabled(true);
				}else{
					txtGauss.setEnabled(false);
					lblGauss.setEnabled(false);
				}
			}
		});
		// Because setState fires no event, open() and the Defaults button also set the field and
		// label enabled state by hand whenever they change this box.
		chkbxGauss.setState(true);
		GridBagConstraints gbc_chkbxGauss = new GridBagConstraints();
		gbc_chkbxGauss.insets = new Insets(0, 0, 5, 0);
		gbc_chkbxGauss.gridx = 5;
		gbc_chkbxGauss.gridy = 10;
		add(chkbxGauss, gbc_chkbxGauss);
		
		lblSpatial = new Label("Spatial filter threshold: ");
		GridBagConstraints gbc_lblSpatial = new GridBagConstraints();
		gbc_lblSpatial.anchor = GridBagConstraints.EAST;
		gbc_lblSpatial.insets = new Insets(0, 0, 5, 5);
		gbc_lblSpatial.gridx = 1;
		gbc_lblSpatial.gridy = 11;
		add(lblSpatial, gbc_lblSpatial);
		
		txtSpatial = new TextField();
		txtSpatial.setText("5");
		GridBagConstraints gbc_txtSpatial = new GridBagConstraints();
		gbc_txtSpatial.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtSpatial.gridwidth = 3;
		gbc_txtSpatial.insets = new Insets(0, 0, 5, 5);
		gbc_txtSpatial.gridx = 2;
		gbc_txtSpatial.gridy = 11;
		add(txtSpatial, gbc_txtSpatial);
		
		chkbxSpatial = new Checkbox("Enabled");
		chkbxSpatial.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				if (chkbxSpatial.getState()){
					txtSpatial.setEnabled(true);
					lblSpatial.setEnabled(true);
				}else{
					txtSpatial.setEnabled(false);
					lblSpatial.setEnabled(false);
				}
			}
		});
		chkbxSpatial.setState(true);
		GridBagConstraints gbc_chkbxSpatial = new GridBagConstraints();
		gbc_chkbxSpatial.insets = new Insets(0, 0, 5, 0);
		gbc_chkbxSpatial.gridx = 5;
		gbc_chkbxSpatial.gridy = 11;
		add(chkbxSpatial, gbc_chkbxSpatial);
		
		lblMedian = new Label("Median background correction:");
		// Disabled by hand to match the unchecked box set below, since setState does not trigger
		// the listener.
		lblMedian.setEnabled(false);
		GridBagConstraints gbc_lblMedian = new GridBagConstraints();
		gbc_lblMedian.anchor = GridBagConstraints.EAST;
		gbc_lblMedian.insets = new Insets(0, 0, 5, 5);
		gbc_lblMedian.gridx = 1;
		gbc_lblMedian.gridy = 12;
		add(lblMedian, gbc_lblMedian);
		
		chkbxMedian = new Checkbox("Enabled");
		chkbxMedian.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (chkbxMedian.getState()){
					lblMedian.setEnabled(true);
				}else{
					lblMedian.setEnabled(false);
				}
			}
		});
		chkbxMedian.setState(false);
		GridBagConstraints gbc_chkbxMedian = new GridBagConstraints();
		gbc_chkbxMedian.gridwidth = 3;
		gbc_chkbxMedian.insets = new Insets(0, 0, 5, 5);
		gbc_chkbxMedian.gridx = 2;
		gbc_chkbxMedian.gridy = 12;
		add(chkbxMedian, gbc_chkbxMedian);
		
		lblDifferencing = new Label("Consecutive image subtraction:");
		// Enabled to match the checked box set below, for the same reason.
		lblDifferencing.setEnabled(true);
		GridBagConstraints gbc_lblDifferencing = new GridBagConstraints();
		gbc_lblDifferencing.anchor = GridBagConstraints.EAST;
		gbc_lblDifferencing.insets = new Insets(0, 0, 5, 5);
		gbc_lblDifferencing.gridx = 1;
		gbc_lblDifferencing.gridy = 13;
		add(lblDifferencing, gbc_lblDifferencing);
		
		chkbxDifferencing = new Checkbox("Enabled");
		chkbxDifferencing.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				if (chkbxDifferencing.getState()){
					lblDifferencing.setEnabled(true);
				}else{
					lblDifferencing.setEnabled(false);
				}
			}
		});
		chkbxDifferencing.setState(true);
		GridBagConstraints gbc_chkbxDifferencing = new GridBagConstraints();
		gbc_chkbxDifferencing.gridwidth = 3;
		gbc_chkbxDifferencing.insets = new Insets(0, 0, 5, 5);
		gbc_chkbxDifferencing.gridx = 2;
		gbc_chkbxDifferencing.gridy = 13;
		add(chkbxDifferencing, gbc_chkbxDifferencing);
		
		Button btnConfirm = new Button("Confirm");
		// Runs every check instead of stopping at the first failure, so msg gathers one line per
		// bad field. For example, a blank microns field and a COM value of "2.5" produce two lines
		// in the one dialog.
		btnConfirm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				String msg ="";
				double value;
				done = true;
				try{
					// Must parse as a double between 0 and 1 inclusive, e.g. 0.6 passes and 1.2
					// fails. It is checked even when its checkbox is off, because end() parses
					// this field regardless.
					value = Double.parseDouble(txtGauss.getText());
					if (value > 1 || value < 0){
						msg = msg + "Invalid Input, Gaussian filter threshold should contian a double between 0 and 1\n";
						done = false;
					}
				}catch(Exception e){
					msg = msg + "Invalid input, Gaussian filter threshold should contian a double between 0 and 1\n";
					done = false;
				}
				try{
					// Only whether the text parses is checked here; the value itself is discarded,
					// and end() parses it again.
					Double.parseDouble(txtSpatial.getText());
				}catch(Exception e){
					msg = msg + "Invalid input, Spatial filter should contain a number of some sort\n";
					done = false;
				}
			
				try{
					Double.parseDouble(txtMicrons.getText());
				}catch(Exception e){
					msg = msg + "Invalid input, Microns per pixel should contain a decimal number\n";
					done = false;
				}
				
				try{
					// Integer fields reject decimal text, so "1.0" fails here even though it would
					// pass a double check.
					Integer.parseInt(txtNorm.getText());
				}catch(Exception e){
					msg = msg + "Invalid input, Normalising frame (1) should be an integer\n";
					done = false;
				}
				
				try{
					Integer.parseInt(txtNorm2.getText());
				}catch(Exception e){
					msg = msg + "Invalid input, Normalising frame (2) should be an integer\n";
					done = false;
				}
				
				try{
					// Frame interval is parsed as a double, so "30" and "33.3" both pass.
					Double.parseDouble(txtFrameInterval.getText()); 
				}catch(Exception e){
					msg = msg + "Invalid input, Frames per second should be an decimal number\n";
					done = false;
				}
				
				try{
					Integer.parseInt(txtCOM.getText());
				}catch(Exception e){
					msg = msg + "Invalid input, Center of mass tollerance should be an integer\n";
					done = false;
				}
				
				try{
					Integer.parseInt(txtBox.getText());
				}catch(Exception e){
					msg = msg + "Invalid input, boxcar dimension (detection) should be an integer\n";
					done = false;
				}
				
				try{
					Integer.parseInt(txtBoxOutput.getText());
				}catch(Exception e){
					msg = msg + "Invalid input, boxcar dimension (output) should be an integer\n";
					done = false;
				}
				
				try{
					Integer.parseInt(txtMFilter.getText());
				}catch(Exception e){
					msg = msg + "Invalid input, M-Filter dimension should be an integer\n";
					done = false;
				}
				
				try{
					value = Double.parseDouble(txtThreshold.getText());
					// Values from 1 upward pass, e.g. 3.8 passes and 0.5 fails; text that does not
					// parse reaches the catch with the same message.
					if (value < 1){
						msg = msg + "Invalid input, spark threshold should be a decimal number greater than 1\n";
						done = false;
					}
				}catch(Exception e){
					msg = msg + "Invalid input, spark threshold should be a decimal number greater than 1\n";
					done = false;
				}
				
				// save() runs before end(), so the file receives exactly the texts that end() then
				// parses. Since every parse succeeded above, the parses in end() get the same text
				// back.
				if (done){
					save();
					end();
				}else{
					// The window stays open, so the user can correct the listed fields and press
					// Confirm again.
					IJ.showMessage("Error(s):\n" + msg);
				}
			}
		});
		
		Button btnDefaults = new Button("Defaults");
		// Restores the hard-coded values and, because setState fires no item event, enables each
		// label and field by hand. Every checkbox is set on here.
		btnDefaults.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chkbxGauss.setState(true);
				txtGauss.setText("0.6");
				txtGauss.setEnabled(true);
				lblGauss.setEnabled(true);
				txtSpatial.setText("5");
				chkbxSpatial.setState(true);
				txtSpatial.setEnabled(true);
				lblSpatial.setEnabled(true);
				chkbxMedian.setState(true);
				lblMedian.setEnabled(true);
				chkbxDifferencing.setState(true);
				lblDifferencing.setEnabled(true);
				// lblAdvDef and chkbxAdvDef are assigned further down in the constructor; this
				// works only because the handler runs on a click, after construction has finished.
				lblAdvDef.setEnabled(true);
				chkbxAdvDef.setState(true);
				txtMicrons.setText("0.142045");
				txtNorm.setText("1");
				txtNorm2.setText("2");
				txtFrameInterval.setText("30");
				txtCOM.setText("10");
				txtBox.setText("4");
				txtBoxOutput.setText("4");
				txtMFilter.setText("5");
				txtThreshold.setText("3.8");
				
			}
		});
		
		lblAdvDef = new Label("Advanced Cell Definition:");
		GridBagConstraints gbc_lblAdvDef = new GridBagConstraints();
		gbc_lblAdvDef.anchor = GridBagConstraints.EAST;
		gbc_lblAdvDef.insets = new Insets(0, 0, 5, 5);
		gbc_lblAdvDef.gridx = 1;
		gbc_lblAdvDef.gridy = 14;
		add(lblAdvDef, gbc_lblAdvDef);
		
		chkbxAdvDef = new Checkbox("Enabled");
		// State is set before the listener is attached, and the label's default enabled state
		// matches the checked box.
		chkbxAdvDef.setState(true);
		chkbxAdvDef.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				if (chkbxAdvDef.getState()){
					lblAdvDef.setEnabled(true);
				}else{
					lblAdvDef.setEnabled(false);
				}
			}
		});
		GridBagConstraints gbc_chkbxAdvDef = new GridBagConstraints();
		gbc_chkbxAdvDef.gridwidth = 3;
		gbc_chkbxAdvDef.insets = new Insets(0, 0, 5, 5);
		gbc_chkbxAdvDef.gridx = 2;
		gbc_chkbxAdvDef.gridy = 14;
		add(chkbxAdvDef, gbc_chkbxAdvDef);
		// Defaults and Confirm go in row 15, below every settings row.
		GridBagConstraints gbc_btnDefaults = new GridBagConstraints();
		gbc_btnDefaults.insets = new Insets(0, 0, 0, 5);
		gbc_btnDefaults.gridx = 1;
		gbc_btnDefaults.gridy = 15;
		add(btnDefaults, gbc_btnDefaults);
		GridBagConstraints gbc_btnConfirm = new GridBagConstraints();
		gbc_btnConfirm.gridwidth = 3;
		gbc_btnConfirm.insets = new Insets(0, 0, 0, 5);
		gbc_btnConfirm.gridx = 2;
		gbc_btnConfirm.gridy = 15;
		add(btnConfirm, gbc_btnConfirm);
		
		Button btnHelp = new Button("Help!");
		btnHelp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Extracts or locates help.pdf and opens it in the system viewer; an
					// IOException from open is only printed to the console.
					desktop.open(getFileFromResource("help",".pdf"));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});
		GridBagConstraints gbc_btnHelp = new GridBagConstraints();
		gbc_btnHelp.gridx = 5;
		gbc_btnHelp.gridy = 15;
		add(btnHelp, gbc_btnHelp);
		
		// Called last, so every widget it writes to already exists.
		open();
	}
	
	private void end(){
		// Parses each field again and passes the checkbox states as booleans. It relies on the
		// Confirm checks having passed, because unparsable text would throw NumberFormatException
		// here.
		p = new Perameters(Double.parseDouble(txtMicrons.getText()), Integer.parseInt(txtNorm.getText()), Integer.parseInt(txtNorm2.getText()), 
				Double.parseDouble(txtFrameInterval.getText()), Integer.parseInt(txtCOM.getText()), Integer.parseInt(txtBox.getText()), Integer.parseInt(txtBoxOutput.getText()), 
				Integer.parseInt(txtMFilter.getText()),Double.parseDouble(txtThreshold.getText()), Double.parseDouble(txtGauss.getText()), chkbxGauss.getState(), 
				Double.parseDouble(txtSpatial.getText()), chkbxSpatial.getState(), chkbxMedian.getState(),chkbxDifferencing.getState(), chkbxAdvDef.getState());
		// closed is set only after p is assigned, so a caller that sees getClosed() return true
		// gets a non-null result from getPerameters().
		closed = true;
		// Hiding does not dispose the frame, so this step does not fire windowClosed and does not
		// set cancelled.
		setVisible(false);
	}
	
	/**
	 * Returns null until a successful Confirm has run end().
	 */
	public Perameters getPerameters(){
		return p;
	}
	
	/**
	 * True only after a successful Confirm; closing the window any other way leaves it false.
	 */
	public boolean getClosed(){
		return closed;
	}
	
	private void open(){
		try{
			// The relative name resolves against the JVM's working directory, the same place
			// save() writes.
			File settings = new File("xyspark_settings.txt");
			FileInputStream fis = new FileInputStream(settings);
			InputStreamReader in = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(in);
			String line;
			String[] splt;
			Strings str;
			while ((line = br.readLine()) != null){
				// Splits on ":=", so "COMTol:=10" gives the key "COMTol" and the value "10".
				splt = line.split(":=");
				try{
					// valueOf is case-sensitive and needs an exact constant name. An unknown key,
					// such as "comtol" or a blank line, is reported and skipped, and loading
					// continues.
					str = Strings.valueOf(splt[0]);
				}catch(IllegalArgumentException e){
					IJ.showMessage("Error unknown parameter: " + splt[0]);
					continue;
				}
				
				// Text values are copied without checking; they are validated only when Confirm is
				// pressed.
				switch(str){
					case MPP:
						txtMicrons.setText(splt[1]);
						break;
					case Norm1:
						txtNorm.setText(splt[1]);
						break;
					case Norm2:
						txtNorm2.setText(splt[1]);
						break;
					case FrameInt:	
						txtFrameInterval.setText(splt[1]);
						break;
					case COMTol:
						txtCOM.setText(splt[1]);
						break;
					case BoxD:
						txtBox.setText(splt[1]);
						break;
					case BoxO:
						txtBoxOutput.setText(splt[1]);
						break;
					case MFilt:	
						txtMFilter.setText(splt[1]);
						break;
					case SparkTh:
						txtThreshold.setText(splt[1]);
						break;
					case GaussFilt:
						txtGauss.setText(splt[1]);
						break;
					case GaussFiltEnabled:
						// Only "0" changes this box; any other value leaves it checked. The field
						// and label are disabled by hand because setState fires no event.
						if (splt[1].equals("0")){
							chkbxGauss.setState(false);
							txtGauss.setEnabled(false);
							lblGauss.setEnabled(false);
						}
						break;
					case SpatialFilt:
						txtSpatial.setText(splt[1]);
						break;
					case SpatialFiltEnabled:
						if (splt[1].equals("0")){
							chkbxSpatial.setState(false);
							txtSpatial.setEnabled(false);
							lblSpatial.setEnabled(false);
						}
						break;
					case MedBackground:
						if (splt[1].equals("0")){
							chkbxMedian.setState(false);
							lblMedian.setEnabled(false);
						}else if(splt[1].equals("1")){
							chkbxMedian.setState(true);
							lblMedian.setEnabled(true);
						}
						break;
					case Differencing:
						if (splt[1].equals("0")){
							chkbxDifferencing.setState(false);
							lblDifferencing.setEnabled(false);
						}else if(splt[1].equals("1")){
							chkbxDifferencing.setState(true);
							lblDifferencing.setEnabled(true);
						}
						break;
					case AdvDef:
						if (splt[1].equals("0")){
							chkbxAdvDef.setState(false);
							lblAdvDef.setEnabled(false);
						}else if(splt[1].equals("1")){
							chkbxAdvDef.setState(true);
							lblAdvDef.setEnabled(true);
						}
						break;
					// Every enum constant has its own case, so this branch runs only if a constant
					// is added without one.
					default:
						IJ.showMessage("Error unknown parameter: " + splt[0]);
						break;
				}
			}
			// Closing the BufferedReader also closes the reader and stream it wraps, so the
			// following close has no further effect.
			br.close();
			in.close();
		}catch(IOException e){
			// A missing file (FileNotFoundException is an IOException) or a read error resets
			// every widget to the hard-coded values. This also overwrites any values already read
			// from earlier lines, and here median correction is set off.
			IJ.showMessage("Error opening settings file! Switching to defaults.\nA new settings file will be created at the end of the program");
			chkbxGauss.setState(true);
			txtGauss.setText("0.6");
			txtGauss.setEnabled(true);
			lblGauss.setEnabled(true);
			txtSpatial.setText("5");
			chkbxSpatial.setState(true);
			txtSpatial.setEnabled(true);
			lblSpatial.setEnabled(true);
			chkbxMedian.setState(false);
			lblMedian.setEnabled(false);
			chkbxDifferencing.setState(true);
			lblDifferencing.setEnabled(true);
			lblAdvDef.setEnabled(true);
			chkbxAdvDef.setState(true);
			txtMicrons.setText("0.142045");
			txtNorm.setText("1");
			txtNorm2.setText("2");
			txtFrameInterval.setText("30");
			txtCOM.setText("10");
			txtBox.setText("4");
			txtBoxOutput.setText("4");
			txtMFilter.setText("5");
			txtThreshold.setText("3.8");
		}
	}
	
	/**
	 * The constant names are the exact keys in the settings file. save() writes the same keys as
	 * literal strings, so renaming a constant stops open() from recognising existing files unless
	 * the written key changes as well.
	 */
	private enum Strings{
		MPP, Norm1, Norm2, FrameInt, COMTol, BoxD, BoxO, MFilt, SparkTh, GaussFilt, GaussFiltEnabled, SpatialFilt, SpatialFiltEnabled, MedBackground, Differencing, AdvDef;
	}
	
	/**
	 * Overwrites the file (append is false) with one key:=value line per setting. Text fields come
	 * first, then the checkbox flags as 1 or 0.
	 */
	private void save(){
		try{
			BufferedWriter bw = new BufferedWriter(new FileWriter(new File("xyspark_settings.txt"), false));
			bw.write("MPP:=" + txtMicrons.getText());
			bw.newLine();
			bw.write("Norm1:=" + txtNorm.getText());
			bw.newLine();
			bw.write("Norm2:=" + txtNorm2.getText());
			bw.newLine();
			bw.write("FrameInt:=" + txtFrameInterval.getText());
			bw.newLine();
			bw.write("COMTol:=" + txtCOM.getText());
			bw.newLine();
			bw.write("BoxD:=" + txtBox.getText());
			bw.newLine();
			bw.write("BoxO:=" + txtBoxOutput.getText());
			bw.newLine();
			bw.write("MFilt:=" + txtMFilter.getText());
			bw.newLine();
			bw.write("SparkTh:=" + txtThreshold.getText());
			bw.newLine();
			bw.write("GaussFilt:=" + txtGauss.getText());
			bw.newLine();
			bw.write("SpatialFilt:=" + txtSpatial.getText());
			bw.newLine();
			bw.write("GaussFiltEnabled:=");
			if (chkbxGauss.getState()){
				bw.write("1");
			}else{
				bw.write("0");
			}
			bw.newLine();
			bw.write("SpatialFiltEnabled:=");
			if (chkbxSpatial.getState()){
				bw.write("1");
			}else{
				bw.write("0");
			}
			bw.newLine();
			bw.write("MedBackground:=");
			if (chkbxMedian.getState()){
				bw.write("1");
			}else{
				bw.write("0");
			}
			bw.newLine();
			bw.write("Differencing:=");
			if (chkbxDifferencing.getState()){
				bw.write("1");
			}else{
				bw.write("0");
			}
			bw.newLine();
			// The last entry has no trailing newline; readLine in open() still returns it as a
			// full line.
			bw.write("AdvDef:=");
			if (chkbxAdvDef.getState()){
				bw.write("1");
			}else{
				bw.write("0");
			}
			// Closing flushes the buffered lines to the file, so the new settings are not saved
			// until this call succeeds.
			bw.close();
		}catch(IOException e){
			IJ.showMessage("Error writing updated settings file!");
		}
	}
    
	@Override
	public void windowClosed(WindowEvent e){
		cancelled = true;
		super.windowClosed(e);
	}
	
	/**
	 * Returns the cancelled flag, which turns true once the window-closed event has run; end()
	 * itself does not set it.
	 */
	public boolean isDone(){
		return cancelled;
	}
}

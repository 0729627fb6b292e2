/*
 * Builds an ImageJ window that previews a cell mask for one image at twenty settings and lets the
 * user pick a threshold coefficient. setUp precomputes a stack of 19 thresholded slices for
 * coefficients 0.10 to 1.00 in steps of 0.05, then adds an unthresholded float copy as slice 20.
 * The scrollbar picks a slice and the read-only text field shows its coefficient, which
 * getCoefficient parses back. threshold takes its cutoff from a mean-smoothed copy, binarises the
 * raw pixels and cleans the mask with three neighbour-count passes. Callers set things up through
 * setUp, then poll isDone and isClosed to tell Accept from closing the window.
 */
package uk.ac.ralvinex;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageCanvas;
import ij.plugin.frame.PlugInFrame;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.JPanel;

public class CellThresholdFrame extends PlugInFrame {
	TextField textField;
	Scrollbar scrollbar = new Scrollbar();
	ImagePlus stackImp;
	ImageStack stack;
	ImageProcessor ip;
	ImageCanvas ic;
	int dimension; 
	/**
	 * True while the checkbox shows the unthresholded slice; the listener flips it rather than
	 * reading the checkbox state.
	 */
	boolean onlyCell = false;
	boolean ran =false;
	
	
    /**
     * Set only by end, so it means the user pressed Accept; closed is set separately when the
     * window is closed.
     */
    private boolean done = false;
    private boolean closed = false;
    private JPanel contentPane;

	/**
	 * Create the frame.
	 */
	public CellThresholdFrame() {
		super("Cell Finder");
		
		setBounds(100, 100, 800, 600);
	}
	/**
	 * Must run before any other method, because Smoothing reads dimension and threshold reads ip,
	 * both assigned here; md is the side of the smoothing window.
	 */
	public void setUp(ImageProcessor input, int md)
	{
		GridBagLayout gbl_contentPane = new GridBagLayout();
		gbl_contentPane.columnWidths = new int[]{69, 88, 0, 380, 0};
		gbl_contentPane.rowHeights = new int[]{40, 22, 46, 22, 31, 57, 0};
		gbl_contentPane.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		gbl_contentPane.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		setLayout(gbl_contentPane);
		
		
		
		Checkbox checkbox = new Checkbox("No surrounding background");
		checkbox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				if(!onlyCell)
				{
					onlyCell = true;
					disableCell();
				}else
				{
					onlyCell = false;
					enableCell();
				}
			}
		});
		GridBagConstraints gbc_checkbox = new GridBagConstraints();
		gbc_checkbox.anchor = GridBagConstraints.EAST;
		gbc_checkbox.fill = GridBagConstraints.VERTICAL;
		gbc_checkbox.insets = new Insets(0, 0, 5, 5);
		gbc_checkbox.gridwidth = 2;
		gbc_checkbox.gridx = 0;
		gbc_checkbox.gridy = 1;
		add(checkbox, gbc_checkbox);
		
		scrollbar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent arg0) {
				updateTextBox();
				updateImage();
				
			}
		});
		// An AWT scrollbar's usable values run from minimum to maximum minus visible amount, here
		// 0 to 18, one per thresholded slice; the start value 8 gives 8*0.05+0.1 = 0.5, matching
		// the initial text and slice 9.
		scrollbar.setVisibleAmount(1);
		scrollbar.setValue(8);
		scrollbar.setMaximum(19);
		scrollbar.setOrientation(Scrollbar.HORIZONTAL);
		GridBagConstraints gbc_scrollbar = new GridBagConstraints();
		gbc_scrollbar.fill = GridBagConstraints.HORIZONTAL;
		gbc_scrollbar.insets = new Insets(0, 0, 5, 5);
		gbc_scrollbar.gridwidth = 3;
		gbc_scrollbar.gridx = 0;
		gbc_scrollbar.gridy = 2;
		add(scrollbar, gbc_scrollbar);
		
		textField = new TextField();
		textField.setText("0.5");
		textField.setEditable(false);
		GridBagConstraints gbc_textField = new GridBagConstraints();
		gbc_textField.anchor = GridBagConstraints.NORTHWEST;
		gbc_textField.insets = new Insets(0, 5, 5, 5);
		gbc_textField.gridx = 1;
		gbc_textField.gridy = 3;
		add(textField, gbc_textField);
		
		dimension = md;
		ip = input;
		stack = new ImageStack(ip.getWidth(), ip.getHeight());
		// Slice i+1 holds coefficient i*0.05+0.1, so scrollbar value v maps to slice v+1, as
		// updateImage and enableCell assume.
		for(int i = 0; i <= 18; i++)
		{
			
			
			stack.addSlice("", threshold(((i*0.05)+0.1)));
		}
		// Slice 20 is the plain image shown when the checkbox asks for no surrounding background.
		stack.addSlice("19", new ImageAccess(ip).createFloatProcessor());
		
		stackImp = new ImagePlus("",  stack);
		stackImp.setSlice(9);
		ic = new ImageCanvas(stackImp);
		GridBagConstraints gbc_ic = new GridBagConstraints();
		gbc_ic.anchor = GridBagConstraints.WEST;
		gbc_ic.gridheight = 4;
		gbc_ic.gridx = 3;
		gbc_ic.gridy = 2;
		
		add(ic, gbc_ic);
		
		Button btnAccept = new Button("Accept");
		btnAccept.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				end();
			}
		});
		GridBagConstraints gbc_btnAccept = new GridBagConstraints();
		gbc_btnAccept.anchor = GridBagConstraints.NORTHWEST;
		gbc_btnAccept.insets = new Insets(0, 0, 5, 5);
		gbc_btnAccept.gridx = 1;
		gbc_btnAccept.gridy = 4;
		add(btnAccept, gbc_btnAccept);
		
		show();
	}
	private void disableCell() {
		// Reporting 0.0 lets getCoefficient tell callers that no threshold was chosen.
		textField.setText("0.0");
		stackImp.setSlice(20);
		ic.setImageUpdated();
		ic.repaint();
		scrollbar.setEnabled(false);
		
	}
	private void enableCell() {
		// Restores the slice and coefficient from the scrollbar's last value, which is unchanged
		// while it was disabled.
		updateTextBox();
		stackImp.setSlice(scrollbar.getValue() + 1);
		ic.setImageUpdated();
		ic.repaint();
		scrollbar.setEnabled(true);
		
	}
	private void updateTextBox()
	{
		// Locale.ROOT keeps a dot as the decimal separator so getCoefficient can parse the text
		// back with Double.parseDouble.
		textField.setText(String.format(Locale.ROOT,"%.2f",(scrollbar.getValue()*0.05)+0.1));
		
	}
	private void updateScrollBar()
	{
		if(!ran)
		{
			System.out.println((int)Double.parseDouble(String.format("%.1f",Double.parseDouble(textField.getText())*10)));
			scrollbar.setValue((int)Double.parseDouble(String.format("%.1f",(Double.parseDouble(textField.getText())*10)-1.0)));
			if((int)Double.parseDouble(String.format("%.1f",(Double.parseDouble(textField.getText())*10))) != 0)
			{
				ran = true;
			}
		}else
		{
			ran = false;
		}
	}
	private void end()
	{
		done = true;
		setVisible(false);
	}
	
	/**
	 * True only after Accept; the frame is hidden, not disposed, so getCoefficient still works.
	 */
	public boolean isDone(){
		
		return done;
	}
	public boolean isClosed(){
		return closed;
	}
	/**
	 * Gets the coefficient
	 * @return coefficient
	 */
	public double getCoefficient() {
		
		// Any text that cannot be parsed as a double yields 0, the same value as the
		// background-only mode.
		try {
			return Double.parseDouble(textField.getText());
			
		} catch (Exception e) {
		

			return 0;
		}
	
	}
	private void updateImage()
	{
		stackImp.setSlice(scrollbar.getValue() + 1);
		ic.setImageUpdated();
		ic.repaint();
		
	}
	/**
	 * Returns a new image where each pixel is the mean of the dimension-by-dimension neighbourhood
	 * that getNeighborhood fills around it; the input is left as it was.
	 */
	public ImageAccess Smoothing(ImageAccess input) {

		final int nx = input.getWidth();
		final int ny = input.getHeight();

		//new array 
		double[][] arr = new double[dimension][dimension];

		double sum = 0.0;
		//new array of processed pixels ... will be used to create the processed image
		double[][] pixelArr = new double[nx][ny];
		ImageAccess out = new ImageAccess(nx, ny);
		for (int x = 0; x < nx; x++) {

			for (int y = 0; y < ny; y++) {

				input.getNeighborhood(x, y, arr);

				sum = 0;

				for (int k = 0; k < dimension; k++) {
					for (int l = 0; l < dimension; l++) {
						sum += arr[k][l];
					}
				}
				sum = sum / (dimension * dimension);

				pixelArr[x][y] = sum ;
			
			}
		}
		
		out.putArrayPixels(pixelArr);
		return out;
	}
	/**
	 * Marks pixels of the raw image at or above the cutoff as 1, cleans that mask, then adds 1 to
	 * it and multiplies it by the original pixels.
	 */
	public FloatProcessor threshold(double coefficient) 
	{
		ImageAccess in = new ImageAccess(ip);
		ImageAccess orig = new ImageAccess(ip);
		int w = in.getWidth();
		int h = in.getHeight();
		double[][] pixels = in.getArrayPixels();
		double[][] pixels2 = new double[w][h];
		
		//Determines threshold value using the coefficient
		double thresholdValue = cellThresholdValue(ip, coefficient);
		
		//compares each pixel value with threshold value
		for(int x = 0; x < w; x++)
		{
			for(int y = 0; y < h; y++)
			{
				//if is above or equal to threshold it is set to 1
				if(pixels[x][y] >= thresholdValue)
				{
					pixels2[x][y] = 1;
					
				}else//set to 0
				{
					pixels2[x][y] = 0;
				}
				
			}
		}
		in.putArrayPixels(pixels2);
		// Each pass replaces the mask in place, so the three passes compound, filling gaps and
		// dropping isolated pixels.
		for(int i = 0; i < 3;i++)
		{
			in = liveOrDie(in);
		}
		in.add(1);
		in.multiply(in, orig);
		
		return in.createFloatProcessor();
		
	}
	
	/**
	 * Determines the Threshold value
	 */
	double cellThresholdValue(ImageProcessor ip, double coefficient) 
	{
		ImageAccess input = new ImageAccess(ip);
		input = Smoothing(input);
	
	
		double max = input.getMaximum();
		double min = input.getMinimum();
		

		// Example: a smoothed minimum of 10, a maximum of 110 and coefficient 0.5 give 10 +
		// 100*0.5 = 60.
		double thresholdVal = min + (max-min) *coefficient;
		
		return thresholdVal;
	}
	/**
	 * Overwrites the input with the new mask and returns that same object.
	 */
	public ImageAccess liveOrDie(ImageAccess input) {

		final int nx = input.getWidth();
		final int ny = input.getHeight();

		//new array 
		int dimension = 7;
		double[][] arr = new double[dimension][dimension];

		double sum = 0;
		//new array of processed pixels ... will be used to create the processed image
		double[][] pixelArr = new double[nx][ny];

		for (int x = 0; x < nx; x++) {

			for (int y = 0; y < ny; y++) {

				input.getNeighborhood(x, y, arr);

				sum = 0;

				for (int k = 0; k < dimension; k++) {
					for (int l = 0; l < dimension; l++) {
						sum += arr[k][l];
					}
				}
				// For a 0/1 mask the sum counts set pixels in the 7x7 window, the centre included,
				// so a pixel stays 1 only if at least 12 of those 49 are set.
				if(sum>=12)
				pixelArr[x][y] = 1;
				else
				pixelArr[x][y] = 0;
			}
		}
		input.putArrayPixels(pixelArr);

		return input;
	}
	
	public void windowClosed(WindowEvent e) {
		
		// Lets a polling caller stop waiting when the user closes the window instead of pressing
		// Accept.
		closed = true;
		super.windowClosed(e);
	}

	

}

/*
 * Builds the results window of one run and lets a person browse its sparks. setUp writes one table
 * row per spark and shows the table, then lays out the summary, a scrollbar, three image canvases
 * and a row of buttons. The scrollbar drives showSpark, which moves each canvas to the current
 * spark's slice and reads that spark's row back from the table. The done flag is set by the Done
 * button or by closing the window, and a caller can poll it through isDone.
 */
package uk.ac.ralvinex;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageCanvas;
import ij.measure.ResultsTable;
import ij.plugin.frame.PlugInFrame;

import java.awt.Button;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

/**
 * Shows the results of a run: the table of sparks, the summary, a browser of the sparks
 * and buttons that open the stacks of the analysis in ImageJ windows.
 */
public class ImageDisplay extends PlugInFrame {
	/**
	 * One row per spark, in the order of fTable; showSpark reads row n back by heading, so it must
	 * be filled before the first showSpark.
	 */
	private ResultsTable rt = new ResultsTable();
	/**
	 * Frame of each spark. Its size is the spark count, and each value is used directly as a
	 * 1-based slice number of the detection stack.
	 */
	private ArrayList<Integer> fTable;
	private ImagePlus sparkImp, graphImp, outImp;
	private ImageCanvas sparkCanvas, graphCanvas, outCanvas;
	private Scrollbar scrollbar;
	private Label lblSpark = new Label();
	/**
	 * Set by Done or by closing the window, and never cleared.
	 */
	private boolean done = false;

	public ImageDisplay() {
		super("xySpark Results");
		setBounds(100, 100, 1200, 800);
	}

	/**
	 * Table[k].get(i) must exist for every column k from 0 to 7 and every spark i. sparkStack and
	 * graphStack need one slice per spark, in fTable order. At least one spark is expected,
	 * because showSpark(0) at the end reads fTable.get(0).
	 */
	public void setUp(final ImageStack stack, ImageStack sparkStack, String title, ArrayList<Integer> fTable, ArrayList<Double>[] Table, ImageStack graphStack,
			final ImageStack normalisedStack, final ImageStack stackOut, final ImageAccess normalBinary, final String imageTitle, double area, double frameInterval, Perameters options, double F0) {
		setTitle(title);
		this.fTable = fTable;
		setLayout(new GridBagLayout());

		//table columns: 0 = x, 1 = y, 2 = spark average, 3 = width at half max, 4 = amplitude, 5 = goodness of fit, 6 = duration, 7 = decay half-time
		for (int i = 0; i < fTable.size(); i++) {
			rt.incrementCounter();
			rt.addValue("Frame", fTable.get(i));
			rt.addValue("X (px)", Table[0].get(i));
			rt.addValue("Y (px)", Table[1].get(i));
			rt.addValue("Avg", Table[2].get(i));
			rt.addValue("FWHM (microns)", Table[3].get(i));
			rt.addValue("Amplitude", Table[4].get(i));
			rt.addValue("R^2", Table[5].get(i));
			rt.addValue("Duration (frames)", Table[6].get(i));
			// Duration in frames times the frame interval: for example, 2 frames at 30 ms gives 60
			// ms.
			rt.addValue("Duration (ms)", Table[6].get(i) * frameInterval);
			rt.addValue("Half-time (ms)", Table[7].get(i));
		}
		rt.show("xySpark results - " + imageTitle);

		place(new Label("Total number of sparks: " + fTable.size()), 0, 0, 4);
		place(new Label(String.format("Area of cell: %.2f microns^2", area)), 0, 1, 4);
		// The int product is divided by the double area, so the result is fractional: 3 sparks in
		// 6000 microns^2 gives 300 / 6000, printed as 0.0500.
		place(new Label(String.format("Sparks per 100 microns^2: %.4f", fTable.size() * 100 / area)), 0, 2, 4);
		place(new Label(String.format("Mean baseline F0 of the cell: %.2f", F0)), 0, 3, 4);

		// With a visible amount of 1 and a maximum equal to the spark count, the value runs from 0
		// to count - 1, one step per spark. For 3 sparks it takes 0, 1 and 2.
		scrollbar = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, fTable.size());
		scrollbar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				showSpark(scrollbar.getValue());
			}
		});
		place(scrollbar, 0, 4, 3);
		place(lblSpark, 0, 5, 5);

		// The canvases draw these ImagePlus objects, so showSpark can change what is drawn by
		// changing their slices.
		sparkImp = new ImagePlus("", sparkStack);
		graphImp = new ImagePlus("", graphStack);
		outImp = new ImagePlus("", stackOut);
		sparkCanvas = new ImageCanvas(sparkImp);
		graphCanvas = new ImageCanvas(graphImp);
		outCanvas = new ImageCanvas(outImp);
		place(sparkCanvas, 0, 6, 1);
		place(graphCanvas, 1, 6, 2);
		place(outCanvas, 3, 6, 2);

		addButton("Recording", 0, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each press makes a new ImagePlus, so pressing twice opens two windows on the
				// same stack.
				new ImagePlus(imageTitle, stack).show();
			}
		});
		addButton("F/F0", 1, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ImagePlus("F/F0 of " + imageTitle, normalisedStack).show();
			}
		});
		addButton("Detection", 2, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ImagePlus("Detection of " + imageTitle, stackOut).show();
			}
		});
		addButton("Cell mask", 3, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				normalBinary.show("Cell mask of " + imageTitle);
			}
		});
		addButton("Done", 4, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Set before the window is hidden, so a caller polling isDone sees it as soon as
				// the window goes away. The frame is hidden, not disposed.
				done = true;
				setVisible(false);
			}
		});

		// Fills the canvases and the label for the first spark before the window becomes visible.
		showSpark(0);
		show();
	}

	private void place(Component c, int x, int y, int width) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 5, 5, 5);
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = width;
		// Only the scrollbar stretches across its cells; every other component keeps its own size,
		// anchored left.
		if (c == scrollbar) gbc.fill = GridBagConstraints.HORIZONTAL;
		add(c, gbc);
	}

	private void addButton(String label, int x, ActionListener listener) {
		Button button = new Button(label);
		button.addActionListener(listener);
		// All buttons share grid row 7, one column each, at x = 0 to 4.
		place(button, x, 7, 1);
	}

	//shows spark n: its crop, its Gaussian fit, the detection image of its frame and its row
	private void showSpark(int n) {
		// Slices are 1-based while spark indices from the scrollbar are 0-based: spark 0 is slice
		// 1.
		sparkImp.setSlice(n + 1);
		graphImp.setSlice(n + 1);
		// The detection stack is indexed by frame, not by spark. A spark found in frame 8 shows
		// slice 8.
		outImp.setSlice(fTable.get(n));
		for (ImageCanvas ic : new ImageCanvas[]{sparkCanvas, graphCanvas, outCanvas}) {
			// Marks the image as changed so the repaint draws the new slice.
			ic.setImageUpdated();
			ic.repaint();
		}
		String row = "Spark " + (n + 1) + " -";
		for (String heading : rt.getHeadings()) {
			// Produces text such as "Spark 1 -  Frame: 8  X (px): ...", covering every column in
			// table order.
			row = row + "  " + heading + ": " + rt.getStringValue(heading, n);
		}
		lblSpark.setText(row);
	}

	public boolean isDone() {
		return done;
	}

	public void windowClosed(WindowEvent e) {
		// Lets a caller waiting on isDone stop when the window is closed without pressing Done.
		done = true;
		super.windowClosed(e);
	}
}

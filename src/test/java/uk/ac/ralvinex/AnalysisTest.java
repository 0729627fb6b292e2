/*
 * Runs the plug-in once for the whole class on a recording with three known sparks, with a
 * settings file written first. The run is driven through the input dialog and the Cell Finder up
 * to the results window. The tests check the table against the sparks and the Recording button.
 * Afterwards, Done is pressed and the run must end leaving the recording unchanged.
 */
package uk.ac.ralvinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;
import ij.measure.ResultsTable;

import java.awt.Frame;
import java.io.FileWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The analysis, run on a recording with three known sparks up to the results display. */
public class AnalysisTest {
	//frame, x, y, sigma (px), amplitude, decay half-time (frames of 30 ms); the second lies near the cell's left edge
	static final double[][] SPARKS = {{8, 40, 50, 3, 1000, 2}, {13, 16, 64, 3, 1000, 2}, {18, 85, 80, 4, 800, 3}};
	/**
	 * Shared by all tests: they all use the one run started in runToTheResults.
	 */
	static ImagePlus imp;
	static short[] firstSlice;
	static Thread run;
	static Frame display;

	@BeforeClass
	public static void runToTheResults() throws Exception {
		Gui.capturePrinted();
		// Written before the run starts, so the input dialog reads this value instead of its
		// defaults.
		FileWriter settings = new FileWriter(Gui.SETTINGS);
		settings.write("MedBackground:=1\n");
		settings.close();
		imp = Gui.recording(SPARKS);
		firstSlice = ((short[]) imp.getStack().getPixels(1)).clone();
		run = Gui.start(imp);
		Gui.press(Gui.window("xySpark Inputs"), "Confirm");
		Gui.press(Gui.window("Cell Finder"), "Accept");
		// The results window, whose title is "Test"; it stays open until done() presses its Done
		// button.
		display = Gui.window("Test");
	}

	@AfterClass
	public static void done() throws Exception {
		Gui.SETTINGS.delete();
		// The run thread waits until Done is pressed; without this press, ended would time out.
		Gui.press(display, "Done");
		Gui.ended(run, imp, firstSlice);
	}

	@Test
	public void findsTheSparksPutIn() {
		ResultsTable rt = ResultsTable.getResultsTable("xySpark results - sparks.tif");
		assertEquals(SPARKS.length, rt.size());
		for (int i = 0; i < SPARKS.length; i++) {
			double[] s = SPARKS[i];
			assertEquals(s[0], rt.getValue("Frame", i), 0);
			assertEquals(s[1], rt.getValue("X (px)", i), 2);
			assertEquals(s[2], rt.getValue("Y (px)", i), 2);
			//the boxcar of 4 px adds (16 - 1) / 12 px^2 to the spark's variance
			double sigma = Math.sqrt(s[3] * s[3] + 1.25);
			// FWHM is 2.3548 sigma in px times 0.142045 microns per px: 3.2016 px gives about
			// 1.071 microns.
			assertEquals(2.3548 * sigma * 0.142045, rt.getValue("FWHM (microns)", i), 0.1);
			// The blur widens the spark and lowers its peak by s^2 / sigma^2. For the first spark,
			// 1000 / 1001 * 9 / 10.25 is about 0.877.
			assertEquals(s[4] / 1001 * s[3] * s[3] / (sigma * sigma), rt.getValue("Amplitude", i), 0.1);
			assertTrue(rt.getValue("R^2", i) > 0.9);
			// A tolerance of 10%: a half-time of 2 frames is expected at 60 ms, plus or minus 6.
			assertEquals(s[5] * 30, rt.getValue("Half-time (ms)", i), s[5] * 3);
		}
	}

	@Test
	public void recordingButtonShowsTheHiddenRecording() throws Exception {
		Gui.press(display, "Recording");
		// Waits until the window appears, so the lookup below finds the image.
		Gui.window("sparks.tif");
		ImagePlus shown = WindowManager.getImage("sparks.tif");
		assertNotNull(shown);
		assertEquals(Gui.FRAMES, shown.getStackSize());
		shown.close();
	}
}

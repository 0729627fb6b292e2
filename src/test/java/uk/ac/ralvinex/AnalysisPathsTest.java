package uk.ac.ralvinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.measure.ResultsTable;

import java.awt.Checkbox;
import java.awt.EventQueue;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The ways a run ends without the results display, and the merging of a spark seen in several frames. */
public class AnalysisPathsTest {
	@Before
	public void capture() {
		// A fresh buffer per test, so printed() holds only this test's messages.
		Gui.capturePrinted();
	}

	@After
	public void removeSettings() {
		// Confirm saves the settings, which would otherwise carry into the next test.
		Gui.SETTINGS.delete();
	}

	@Test
	public void recordingWithoutSparksHasNoSparksFound() throws Exception {
		//three sparks in a column make one blob too tall to be a spark: it is rejected as a whole
		ImagePlus imp = Gui.recording(new double[]{8, 40, 40, 3, 1000, 2}, new double[]{8, 40, 52, 3, 1000, 2}, new double[]{8, 40, 64, 3, 1000, 2});
		// Kept to check that the run leaves the recording's pixels as they were.
		short[] firstSlice = ((short[]) imp.getStack().getPixels(1)).clone();
		Thread run = Gui.start(imp);
		Gui.press(Gui.window("xySpark Inputs"), "Confirm");
		Gui.press(Gui.window("Cell Finder"), "Accept");
		Gui.ended(run, imp, firstSlice);
		assertTrue(Gui.printed().contains("No sparks found!"));
		// In these runs the results display is titled Test. Null means it was never shown.
		assertNull(Gui.showing("Test"));
	}

	@Test
	public void closingTheCellFinderCancels() throws Exception {
		ImagePlus imp = Gui.recording(AnalysisTest.SPARKS);
		short[] firstSlice = ((short[]) imp.getStack().getPixels(1)).clone();
		Thread run = Gui.start(imp);
		Gui.press(Gui.window("xySpark Inputs"), "Confirm");
		final CellThresholdFrame finder = (CellThresholdFrame) Gui.window("Cell Finder");
		//move the bar in a locale that writes decimal commas: the coefficient is still read back
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				Locale locale = Locale.getDefault();
				// The default locale must be set while the listener formats the coefficient. It is
				// restored afterwards so other tests are not affected.
				Locale.setDefault(Locale.GERMANY);
				finder.scrollbar.setValue(9);
				for (AdjustmentListener l : finder.scrollbar.getAdjustmentListeners()) {
					// setValue fires no AdjustmentEvent in AWT, so the listeners are called by
					// hand.
					l.adjustmentValueChanged(new AdjustmentEvent(finder.scrollbar, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 9));
				}
				Locale.setDefault(locale);
			}
		});
		assertEquals(0.55, finder.getCoefficient(), 1e-9);
		//tick "No surrounding background": the preview shows the frame itself, the last of 20 slices
		final Checkbox box = (Checkbox) finder.getComponent(0);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				box.setState(true);
				for (ItemListener l : box.getItemListeners()) {
					// setState fires no ItemEvent, so the listeners are called by hand.
					l.itemStateChanged(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box, ItemEvent.SELECTED));
				}
			}
		});
		assertEquals(20, finder.stackImp.getStackSize());
		assertEquals(20, finder.stackImp.getCurrentSlice());
		// Closing, rather than Accept, must end the run without any results.
		Gui.close(finder);
		Gui.ended(run, imp, firstSlice);
		// A cancelled run must not report that no sparks were found.
		assertFalse(Gui.printed().contains("No sparks found!"));
		assertNull(Gui.showing("Test"));
	}

	@Test
	public void sparkRisingOverTwoFramesIsCountedOnceWithItsDuration() throws Exception {
		//a spark at (60, 70) that starts in frame 8 and grows in frame 9, and one at (40, 30) in frame 9 alone
		ImagePlus imp = Gui.recording(new double[]{8, 60, 70, 3, 500, 20}, new double[]{9, 60, 70, 3, 600, 2}, new double[]{9, 40, 30, 3, 1000, 2});
		imp.setTitle("rising.tif");
		short[] firstSlice = ((short[]) imp.getStack().getPixels(1)).clone();
		Thread run = Gui.start(imp);
		Gui.press(Gui.window("xySpark Inputs"), "Confirm");
		Gui.press(Gui.window("Cell Finder"), "Accept");
		Gui.press(Gui.window("Test"), "Done");
		Gui.ended(run, imp, firstSlice);
		ResultsTable rt = ResultsTable.getResultsTable("xySpark results - rising.tif");
		assertEquals(2, rt.size());
		for (int i = 0; i < 2; i++) {
			// The rising spark is reported once, at frame 9 and not at frame 8 where it started.
			assertEquals(9, rt.getValue("Frame", i), 0);
			// Rows are told apart by x, 60 against 40, so their order is not assumed. The rising
			// spark's duration covers both frames.
			assertEquals(rt.getValue("X (px)", i) > 50 ? 2 : 1, rt.getValue("Duration (frames)", i), 0);
		}
	}
}

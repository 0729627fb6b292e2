package uk.ac.ralvinex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The ways a run ends without the results display. */
public class AnalysisPathsTest {
	@Before
	public void capture() {
		Gui.capturePrinted();
	}

	@After
	public void removeSettings() {
		Gui.SETTINGS.delete();
	}

	@Test
	public void recordingWithoutSparksHasNoSparksFound() throws Exception {
		ImagePlus imp = Gui.recording();
		short[] firstSlice = ((short[]) imp.getStack().getPixels(1)).clone();
		Thread run = Gui.start(imp);
		Gui.press(Gui.window("xySpark Inputs"), "Confirm");
		Gui.press(Gui.window("Cell Finder"), "Accept");
		Gui.ended(run, imp, firstSlice);
		assertTrue(Gui.printed().contains("No sparks found!"));
		assertFalse(Gui.showing("Test"));
	}

	@Test
	public void closingTheCellFinderCancels() throws Exception {
		ImagePlus imp = Gui.recording(AnalysisTest.SPARKS);
		short[] firstSlice = ((short[]) imp.getStack().getPixels(1)).clone();
		Thread run = Gui.start(imp);
		Gui.press(Gui.window("xySpark Inputs"), "Confirm");
		Gui.close(Gui.window("Cell Finder"));
		Gui.ended(run, imp, firstSlice);
		assertFalse(Gui.printed().contains("No sparks found!"));
		assertFalse(Gui.showing("Test"));
	}
}

/*
 * Tests the input dialog. With no settings file it falls back to defaults. Confirm saves its
 * values, and a new dialog reads them back. Bad input is refused with a printed message: the
 * dialog stays open, no settings are written and the Cell Finder never opens, and closing the
 * dialog ends the run. The help PDF must contain the name of each input.
 */
package uk.ac.ralvinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;

import java.io.File;
import java.lang.reflect.Method;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The input dialog, "xySpark Inputs". */
public class InputFrameTest {
	/**
	 * Runs both before and after each test, so every test starts without a settings file and
	 * leaves none behind. It also sets up a fresh buffer for printed output.
	 */
	@Before
	@After
	public void removeSettings() {
		Gui.SETTINGS.delete();
		Gui.capturePrinted();
	}

	@Test
	public void defaultsAreSavedAndReadBack() throws Exception {
		inputFrame first = new inputFrame();
		// Printed because removeSettings deleted the file before this dialog was made.
		assertTrue(Gui.printed().contains("Error opening settings file! Switching to defaults."));
		assertEquals("0.142045", first.txtMicrons.getText());
		assertEquals("3.8", first.txtThreshold.getText());
		assertFalse(first.chkbxMedian.getState());
		first.txtThreshold.setText("4.5");
		first.chkbxGauss.setState(false);
		Gui.press(first, "Confirm");
		assertTrue(first.getClosed());
		assertEquals(4.5, first.getPerameters().getSparkThreshold(), 0);
		// With the Gaussian checkbox unticked, the parameters carry a threshold of 0, not the text
		// in txtGauss.
		assertEquals(0, first.getPerameters().getGThreshold(), 0);
		first.dispose();

		// The second dialog is built only from this file, so the values below prove they were
		// saved and read back.
		assertTrue(Gui.SETTINGS.exists());
		inputFrame next = new inputFrame();
		assertEquals("4.5", next.txtThreshold.getText());
		assertEquals("0.142045", next.txtMicrons.getText());
		assertFalse(next.chkbxGauss.getState());
		// The unticked state read from the file also disables the matching text field.
		assertFalse(next.txtGauss.isEnabled());
		assertTrue(next.chkbxDifferencing.getState());
		next.dispose();
	}

	@Test
	public void confirmRefusesBadInputAndClosingEndsTheRun() throws Exception {
		// A recording without sparks is enough here, because the run never gets past the input
		// dialog.
		ImagePlus imp = Gui.recording();
		short[] firstSlice = ((short[]) imp.getStack().getPixels(1)).clone();
		Thread run = Gui.start(imp);
		inputFrame dialog = (inputFrame) Gui.window("xySpark Inputs");
		// Each case gives a field, a bad value, and the message that Confirm must print for it.
		Object[][] cases = {
			{dialog.txtNorm, "", "Normalising frame (1) should be an integer"},
			{dialog.txtGauss, "1.5", "Gaussian filter threshold should contian a double between 0 and 1"},
			{dialog.txtThreshold, "0.5", "spark threshold should be a decimal number greater than 1"}};
		for (Object[] c : cases) {
			java.awt.TextField field = (java.awt.TextField) c[0];
			String good = field.getText();
			field.setText((String) c[1]);
			Gui.press(dialog, "Confirm");
			assertTrue(Gui.printed().contains((String) c[2]));
			assertFalse(dialog.getClosed());
			// Restores the good value, so only one field is bad in each case.
			field.setText(good);
		}
		// Gives a Cell Finder that opened by mistake time to appear before the check below.
		Thread.sleep(500);
		assertTrue(dialog.isShowing());
		assertNull(Gui.showing("Cell Finder"));
		// No Confirm succeeded, so nothing was saved.
		assertFalse(Gui.SETTINGS.exists());
		// Closing the dialog must end the run, which ended then checks.
		Gui.close(dialog);
		Gui.ended(run, imp, firstSlice);
	}

	@Test
	public void helpFindsAReadablePdf() throws Exception {
		inputFrame dialog = new inputFrame();
		// getFileFromResource is private, so it is called by reflection with a resource name and
		// an extension, and it returns a File.
		Method help = inputFrame.class.getDeclaredMethod("getFileFromResource", String.class, String.class);
		help.setAccessible(true);
		PDDocument pdf = Loader.loadPDF((File) help.invoke(dialog, "help", ".pdf"));
		String text = new PDFTextStripper().getText(pdf);
		pdf.close();
		dialog.dispose();
		for (String label : new String[]{"Microns per pixel", "Normalising image 1", "Normalising image 2", "Frame interval (ms)",
				"Center of mass tolerance", "Boxcar filter dimension (detection", "Boxcar filter dimension (analysis", "M-Filter dimension",
				"Spark threshold coefficient", "Gaussian fit filter threshold", "Spatial filter threshold", "Median background correction",
				"Consecutive image subtraction", "Advanced Cell Definition", "Cell Finder", "xyspark_settings.txt"}) {
			// The label is passed as the message, so a failure names the missing label.
			assertTrue(label, text.contains(label));
		}
	}
}

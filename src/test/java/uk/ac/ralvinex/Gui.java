package uk.ac.ralvinex;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;

import java.awt.Button;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Random;

/** Test helper: makes recordings, runs the plug-in as ImageJ does and works its windows as a person would. */
class Gui {
	static final File SETTINGS = new File("xyspark_settings.txt");
	static final int FRAMES = 30;
	private static ByteArrayOutputStream printed;

	/** Catches what IJ.showMessage prints while there is no ImageJ window. */
	static void capturePrinted() {
		printed = new ByteArrayOutputStream();
		// Autoflush makes each message visible in the buffer at once. System.out stays redirected
		// for the rest of the JVM.
		System.setOut(new PrintStream(printed, true));
	}

	static String printed() {
		return printed.toString();
	}

	/**
	 * A 128 x 128 16-bit recording: an elliptic cell at 1000 on a background of 100, noise of SD 10,
	 * and sparks {frame, x, y, sigma (px), amplitude, decay half-time (frames)}.
	 */
	static ImagePlus recording(double[]... sparks) {
		// A fixed seed makes the noise, and so the detected values, the same on every run.
		Random random = new Random(7);
		ImageStack stack = new ImageStack(128, 128);
		for (int f = 1; f <= FRAMES; f++) {
			short[] pixels = new short[128 * 128];
			for (int y = 0; y < 128; y++) {
				for (int x = 0; x < 128; x++) {
					// An ellipse centred at (64, 64) with semi-axes of 56 px in x and 50 px in y.
					double dx = (x - 64) / 56.0, dy = (y - 64) / 50.0;
					double v = dx * dx + dy * dy <= 1 ? 1000 : 100;
					for (double[] s : sparks) {
						// A spark appears in its own frame and then halves every s[5] frames. For
						// example, a half-time of 2 leaves a quarter 4 frames later.
						if (f >= s[0]) {
							double r2 = (x - s[1]) * (x - s[1]) + (y - s[2]) * (y - s[2]);
							v += s[4] * Math.pow(0.5, (f - s[0]) / s[5]) * Math.exp(-r2 / (2 * s[3] * s[3]));
						}
					}
					pixels[y * 128 + x] = (short) Math.round(v + 10 * random.nextGaussian());
				}
			}
			stack.addSlice("", pixels);
		}
		return new ImagePlus("sparks.tif", stack);
	}

	/** Runs xySpark_ on imp in a thread of its own, as ImageJ does from Plugins > xySpark. */
	static Thread start(final ImagePlus imp) {
		Thread run = new Thread(new Runnable() {
			public void run() {
				// Makes imp the current image for this thread, with no image window open.
				WindowManager.setTempCurrentImage(imp);
				IJ.runPlugIn("uk.ac.ralvinex.xySpark_", "");
			}
		});
		run.start();
		return run;
	}

	static Frame window(String title) throws InterruptedException {
		// Polls for up to 1200 * 100 ms = 2 minutes before failing.
		for (int i = 0; i < 1200; i++) {
			Frame f = showing(title);
			if (f != null) {
				return f;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No window " + title);
	}

	/** The window of that title that is on the screen, or null. */
	static Frame showing(String title) {
		for (Frame f : Frame.getFrames()) {
			// Hidden frames with the same title, such as a dismissed dialog, are skipped.
			if (f.isShowing() && title.equals(f.getTitle())) {
				return f;
			}
		}
		return null;
	}

	static void press(Frame frame, final String label) throws Exception {
		// Only the frame's direct children are searched. A button nested in a panel is not found.
		for (java.awt.Component c : frame.getComponents()) {
			if (c instanceof Button && label.equals(((Button) c).getLabel())) {
				final Button button = (Button) c;
				// The listeners run on the event thread, and invokeAndWait returns only after they
				// finish.
				EventQueue.invokeAndWait(new Runnable() {
					public void run() {
						for (ActionListener l : button.getActionListeners()) {
							l.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, label));
						}
					}
				});
				return;
			}
		}
		throw new AssertionError("No button " + label);
	}

	/** Closes the window as its close box does. */
	static void close(final Frame frame) throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				// WINDOW_CLOSING is what the close box sends, so the frame's closing handlers run.
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			}
		});
	}

	/** Waits for the run to end and checks that it ended as run() does, leaving imp's stack as it was. */
	static void ended(Thread run, ImagePlus imp, short[] firstSlice) throws InterruptedException {
		// Waits at most 60 s. A run still alive after that fails the next assertion.
		run.join(60000);
		org.junit.Assert.assertFalse(run.isAlive());
		org.junit.Assert.assertTrue(printed().contains("xySpark ending"));
		org.junit.Assert.assertEquals(FRAMES, imp.getStack().getSize());
		// The run must neither change the stack's size nor its first slice.
		org.junit.Assert.assertArrayEquals(firstSlice, (short[]) imp.getStack().getPixels(1));
	}
}

/*
 * An ImageJ filter that finds sparks: small, short-lived bright spots in a fluorescence image
 * stack, measured against a baseline frame. setup prepares the result lists, and run drives the
 * work. run puts two chosen frames at the front of the stack and builds a cell mask from the first
 * of them. It then normalises, filters, thresholds and blob-scans every original frame, recording
 * one row per spark across fTable and the parallel Table columns. tableFix merges and filters
 * those rows, and calculateDurations fits decay curves before the results go to ImageDisplay.
 * SD(ImageAccess, ImageAccess) must run before Threshold, because it sets the noise fields that
 * Threshold reads.
 */
package uk.ac.ralvinex;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Plot;
import ij.gui.Roi;
import ij.measure.CurveFitter;
import ij.plugin.filter.PlugInFilter;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Dimension;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class xySpark_ implements PlugInFilter {
	private ImagePlus imp;
	/**
	 * One Gaussian fit plot per spark row, created by the first gaussian call; slice k+1 belongs
	 * to row k and is deleted together with it.
	 */
	private ImageStack graphStack;
	private ImageStack stack;
	/**
	 * Mean baseline box intensity, written by SD(double[], int) and read by Ttest right after that
	 * call.
	 */
	private double average;
	/**
	 * Largest pixel value seen across all smoothed frames in run.
	 */
	private double max;
	/**
	 * Frame number of each detected spark, as a 1-based index into normalisedStack and
	 * smoothedStack. It is filled in ascending frame order because blobDetector is called frame by
	 * frame.
	 */
	private ArrayList<Integer> fTable;
	/**
	 * Column lists that run parallel to fTable, so that index k in every list is the same spark.
	 * Columns 0 to 6 are filled during detection and tableFix, and column 7 holds the decay time
	 * added by calculateDurations, so every removal must touch all of them at the same index.
	 */
	private ArrayList<Double>[] Table;
	/**
	 * False until gaussian has created graphStack from the size of its first plot.
	 */
	private boolean done = false;
	/**
	 * Population SD of the filtered reference frame inside the cell mask; Threshold multiplies it
	 * by the spark threshold.
	 */
	private double noiseSD;
	/**
	 * The F/F0 frame for each original slice (or the frame difference, when differencing runs
	 * without median subtraction); slice n matches stack slice n+2 while the two baseline slices
	 * are present.
	 */
	private ImageStack normalisedStack;
	/**
	 * Mean of the filtered reference frame over the nonzero masked pixels; Threshold adds it as an
	 * offset only when differencing is off.
	 */
	private double noiseMean;
	/**
	 * Mean baseline intensity over the counted cell pixels, passed on to ImageDisplay.
	 */
	private double meanF0;
	private Perameters options;
	/**
	 * Count of nonzero masked pixels from SD; it is multiplied by micronsPerPixel squared to give
	 * the cell area.
	 */
	private int cellArea;
	private boolean showSteps = false;
	/**
	 * Median of the first smoothed frame inside the mask; later frames are shifted by their median
	 * minus this value.
	 */
	private double baselineMedian;
	private ImageAccess cellMask;

	/**
	 * Stores the image and its stack and gives each table column an empty list. The returned flags
	 * accept 8-bit, 16-bit and float stacks and require a stack.
	 */
	public int setup(String arg, ImagePlus imp) {
		this.imp = imp;

		if (imp != null)
			stack = imp.getStack();

		Table = new ArrayList[8];
		fTable = new ArrayList<Integer>();

		for (int i = 0; i <= 7; i++) {
			Table[i] = new ArrayList<Double>();
		}

		// ImageJ refuses to call run unless the image is a stack of one of these types.
		return DOES_8G+DOES_16+DOES_32+STACK_REQUIRED;
	}

	/**
	 * ImageJ calls this once after setup. It waits on two dialogs and then runs the whole
	 * detection pipeline on the stack held in the stack field, ignoring the ip passed in.
	 */
	public void run(ImageProcessor ip) {

		// Fetched before the two baseline slices are inserted, so this is original slice 2; it
		// becomes the first previous frame for differencing.
		ip = stack.getProcessor(2);

		int width = ip.getWidth();
		int height = ip.getHeight();
		ImageStack stackOut = new ImageStack(width,height);
		normalisedStack = new ImageStack(width,height);
		ImageStack smoothedStack = new ImageStack(width,height);
		ImageStack mFilteredStack = new ImageStack(width,height);
		ImageStack thresholdedStack = new ImageStack(width,height);
		ImageStack liveOrDieStack = new ImageStack(width,height);
		ImageStack blobInputStack = new ImageStack(width,height);
		boolean broken = false;
		ImageStack sparkStack = new ImageStack(50,50);
		double[] doubleArray = new double[width * height];
		float[] floatArray = new float[width * height];
		FloatProcessor fp = new FloatProcessor(width, height);
		max = 0;
		double min = 100;
		inputFrame inFrame = new inputFrame();
		inFrame.setVisible(true);

		// Progress runs up to twice the stack size: one pass filters each frame and a second pass
		// detects sparks in it.
		IJ.showProgress(0,stack.getSize() * 2);

		// Polls every 100 ms. A closed parameter frame starts the analysis, and isDone ends the
		// run without touching the stack.
		while (true) {
			IJ.wait(100);
			if (inFrame.getClosed()) {
				options = inFrame.getPerameters();
				inFrame.dispose();
				// Inserting at position 0 puts the slice first. Norm1 is inserted second, so the
				// index is shifted by one to allow for Norm2 already sitting in front. Afterwards
				// slice 1 is Norm1 (the F0 baseline), slice 2 is Norm2, and original frame k is at
				// k+2.
				stack.addSlice("Norm2",stack.getProcessor(options.getNorm2()),0);
				stack.addSlice("Norm1",stack.getProcessor(options.getNorm1() + 1),0);

				ImageAccess lastImage = new ImageAccess(ip);
				ImageAccess Store = new ImageAccess(ip);
				ImageAccess image;
				// Slice 1 is now the Norm1 baseline, which normalisation, cellThreshold and SD
				// also read.
				ip = stack.getProcessor(1);
				double coefficient = 0;

				CellThresholdFrame ctf = new CellThresholdFrame();
				ctf.setUp(ip,4);

				// Waits for the threshold dialog. Finishing it continues the analysis, and closing
				// it sets broken so the inserted slices are removed afterwards.
				while (true) {
					IJ.wait(100);
					if (ctf.isDone()) {
						coefficient = ctf.getCoefficient();
						ctf.dispose();
						ImageAccess normalBinary;
						normalBinary = new ImageAccess(ip);
						// The baseline is turned into a 0/1 mask of pixels at or above the chosen
						// fraction of its smoothed range.
						normalBinary = cellThreshold(normalBinary, coefficient);

						if (showSteps) normalBinary.show("Normal Binary 1");

						// Three passes keep only pixels with at least 12 mask pixels in their 7x7
						// neighbourhood, which removes specks and fills small holes.
						for (int j = 0; j < 3; j++) {
							normalBinary = liveOrDie(normalBinary,  12);
						}
				
						// Adds 1 to the mask (giving 1 or 2) and multiplies by the baseline, so
						// pixels inside the first mask are doubled. The result is thresholded
						// again at half the smoothed baseline range and cleaned with a stricter
						// count of 30.
						if (options.advDefEnabled()) {
							normalBinary.add(1);
							normalBinary.multiply(normalBinary, new ImageAccess(ip));
							normalBinary = cellThreshold(normalBinary, 0.5);
							normalBinary = liveOrDie(normalBinary,30);
						}
						
						if (showSteps) normalBinary.show("Normal Binary 2");

						cellMask = normalBinary;
						// The reference frame goes through the same normalise, M-filter and
						// box-smooth steps as the data frames, so the noise statistics match what
						// Threshold later compares against.
						lastImage = normalisation(lastImage);
						lastImage = mFilter(lastImage,options.getMFDimension());
						lastImage = Smoothing(lastImage,options.getBoxDDimension());
						// Also sets noiseMean, meanF0 and cellArea, all of which are used later in
						// run.
						noiseSD = SD(normalBinary,lastImage);

						IJ.showStatus("Processing Images...");
						// Starts at 3 so that only original frames are processed, skipping the two
						// inserted baseline slices.
						for (int i = 3; i <= stack.getSize(); i++) {
							ip = stack.getProcessor(i);
							image = new ImageAccess(ip);
							image = normalisation(image);
							// Keeps the normalised frame before differencing; it becomes lastImage
							// for the next frame.
							Store = image;
							// The order depends on the options: without median subtraction the
							// stored F/F0 slice is already the difference, and with it the plain
							// F/F0 is stored and the difference is taken afterwards.
							if (options.differencingEnabled() && !options.medianSubtractionEnabled()) {
								image = Differencing(image,lastImage);
							}

							fp = image.createFloatProcessor();
							normalisedStack.addSlice("F/F0",fp.duplicate());
							if (options.differencingEnabled() && options.medianSubtractionEnabled()) {
								image = Differencing(image,lastImage);
							}
							image = mFilter(image,options.getMFDimension()); //M-Filter, applied before the boxcar
							if (showSteps) {
								fp = image.createFloatProcessor();
								mFilteredStack.addSlice("M-Filtered",fp.duplicate());
							}
							image = Smoothing(image,options.getBoxDDimension());
							// After differencing, negative values are set to 0 so that only rises
							// in fluorescence survive to thresholding.
							if (options.differencingEnabled()) { 
								for (int x = 0; x < ip.getWidth(); x++) {
									for (int y = 0; y < ip.getHeight(); y++) {
										if (image.getPixel(x,y) < 0) {
											image.putPixel(x,y,0);
										}
									}
								}
							}
							fp = image.createFloatProcessor();
							smoothedStack.addSlice("Smoothed and M-Filtered",fp.duplicate());
							// The next frame is differenced against this unfiltered normalised
							// frame. Only the very first frame uses the filtered reference built
							// before the loop.
							lastImage = Store;
							//track the most extreme values
							if (image.getMaximum() > max) max = image.getMaximum();
							if (image.getMinimum() < min) min = image.getMinimum();
							IJ.showProgress(i + 1,stack.getSize() * 2);
						}
						IJ.showStatus("Analysing potential sparks...");
						// Smoothed slice i corresponds to stack slice i+2, and i is the frame
						// number stored in fTable.
						for (int i = 1; i <= smoothedStack.getSize(); i++) {
							ip = smoothedStack.getProcessor(i);
							image = new ImageAccess(ip);
							// Median subtraction removes slow drift of the whole cell. Frame 1
							// fixes baselineMedian with diff 0, and each later frame is shifted by
							// its masked median minus that baseline. For example, medians of 1.05
							// against 1.00 subtract 0.05. With differencing on, only the stored
							// F/F0 slice is shifted, not the smoothed image.
							if (options.medianSubtractionEnabled()) {
								double diff = 0;
								ImageAccess filtered = new ImageAccess(normalisedStack.getProcessor(i));
								if (options.differencingEnabled()) {
									filtered = mFilter(filtered,options.getMFDimension());
									filtered = Smoothing(filtered,options.getBoxDDimension());
								}
								
								if (i == 1) {
									if (options.differencingEnabled()) baselineMedian = median(filtered.duplicate(),normalBinary);
									else baselineMedian = median(new ImageAccess(ip),normalBinary);
								} else {
									if (options.differencingEnabled()) diff = median(filtered.duplicate(),normalBinary) - baselineMedian;
									else {
										diff = median(new ImageAccess(ip),normalBinary) - baselineMedian;
										image.subtract(diff);	
									}
								}
								ImageAccess normalised = new ImageAccess(normalisedStack.getProcessor(i));
								normalised.subtract(diff);
								fp = normalised.createFloatProcessor();
								normalisedStack.setProcessor(fp.duplicate(),i);
							}

							image = Threshold(image);
							if (showSteps) {
								fp = image.createFloatProcessor();
								thresholdedStack.addSlice("After Threasholding",fp.duplicate());
							}
							// Multiplying by the mask discards candidate pixels outside the cell.
							image.multiply(image, normalBinary);
							for (int j = 0; j < 3; j++) {
								image = liveOrDie(image, 12);
							}
							if (showSteps) {
								fp = image.createFloatProcessor();
								liveOrDieStack.addSlice("After Live Or Die",fp.duplicate());
							}
							// Gives the surviving 0/1 pixels the raw intensity of the matching
							// original frame, stack slice i+2, so blobDetector scans nonzero
							// intensities.
							image.multiply(image, new ImageAccess(stack.getProcessor(i + 2)));
							if (showSteps) {
								fp = image.createFloatProcessor();
								blobInputStack.addSlice("before Blob Detection",fp.duplicate());
							}
							// Appends a row to fTable and Table for each accepted blob in this
							// frame and returns the image with crosses at the spark centres.
							image = blobDetector(image,i);
							doubleArray = image.getPixels();
							for (int j = 0; j < height * width; j++) {
								floatArray[j] = (float) doubleArray[j];
							}
							fp = new FloatProcessor(width, height);
							fp.setPixels(floatArray);
							// The (i - 2) label follows the same offset used for the stack slices.
							stackOut.addSlice("Image " + (i - 2),fp.duplicate());
							IJ.showProgress(stack.getSize() + i + 1,stack.getSize() * 2);
						}
						IJ.showStatus("Analysis successful!");
						// Must run before getSparkStack, which crops one box per remaining row.
						tableFix();
						// Still reads stack slices fTable+2, so it has to run before the two
						// baseline slices are deleted below.
						sparkStack = getSparkStack();
						if (showSteps) new ImagePlus("SparkStack",sparkStack).show();
						if (showSteps) {
							new ImagePlus("F/F0 Image",normalisedStack).show();
							new ImagePlus("M-Filtered Image",mFilteredStack).show();
							new ImagePlus("Boxcar + M-Filtered Image",smoothedStack).show();
							new ImagePlus("Thresholded Image",thresholdedStack).show();
							new ImagePlus("Live Or Died",liveOrDieStack).show();
							new ImagePlus("Before Bloby",blobInputStack).show();
							new ImagePlus("Results",stackOut).show();
						}
						// Removing slice 1 twice takes out Norm1 and then Norm2, which restores
						// the original stack order.
						stack.deleteSlice(1);
						stack.deleteSlice(1);
						if (fTable.size() == 0) {
							IJ.showMessage("No sparks found!\nTry changing input parameters");
							break;
						}
						imp.hide();
						// Adds column 7 and reads normalisedStack, which does not depend on the
						// deleted slices.
						calculateDurations();
						ImageDisplay display = new ImageDisplay();
						display.setUp(stack,sparkStack,"Test",fTable,Table,graphStack,normalisedStack,stackOut,normalBinary,imp.getTitle(),cellArea * options.getMicronsPerPixel() * options.getMicronsPerPixel(),options.getFrameInterval(),options,meanF0);
						// Blocks until the user closes the results display.
						do {
							IJ.wait(100);
						} while (!display.isDone());
						display.dispose();
						break;
					}
					if (ctf.isClosed()) {
						broken = true;
						break;
					}
				}
				break;
			}
			if (inFrame.isDone()) {
				break;
			}
		}
		// Only the cancelled threshold dialog reaches this point with the baseline slices still
		// inserted.
		if (broken) {
			stack.deleteSlice(1);
			stack.deleteSlice(1);
		}
		IJ.showMessage("xySpark ending");
	}


	//NORMALISES EACH PIXEL : F/F0
	private ImageAccess normalisation(ImageAccess image) {
		// Divides each pixel in place by the baseline slice plus 1. For example, a value of 150
		// over a baseline of 99 gives 1.5.
		ImageAccess normal = new ImageAccess(stack.getProcessor(1));
		normal.add(1); //offset by 1 so the divisor is never 0
		image.divide(image,normal);
		return image;
	}

	/**
	 * A box filter that replaces each pixel with the mean of its dimension x dimension
	 * neighbourhood from getNeighborhood. It writes into a new image, so later pixels never read
	 * values that are already smoothed.
	 */
	private ImageAccess Smoothing(ImageAccess image, int dimension) {
		int nx = image.getWidth();
		int ny = image.getHeight();
		int x,y,k,l;
		double[][] arr = new double[dimension][dimension];
		double sum = 0;
		double[][] pixelArr = new double[nx][ny];
		ImageAccess out = new ImageAccess(nx,ny);

		for (x = 0; x < nx; x++) {
			for (y = 0; y < ny; y++) {
				image.getNeighborhood(x,y,arr);
				sum = 0;
				for (k = 0; k < dimension; k++) {
					for (l = 0; l < dimension; l++) {
						sum += arr[k][l];
					}
				}
				sum /= dimension * dimension;
				pixelArr[x][y] = sum;
			}
		}
		out.putArrayPixels(pixelArr);
		return out;
	}

	/**
	 * Returns a new image holding image minus lastImage; neither input is changed.
	 */
	private ImageAccess Differencing(ImageAccess image, ImageAccess lastImage) {
		ImageAccess out = new ImageAccess(image.getWidth(),image.getHeight());

		out.subtract(image,lastImage);

		return out;
	}

	/**
	 * Binarises the image in place. With differencing the cut-off is sparkThreshold x noiseSD, and
	 * without it noiseMean is added. For example, a threshold of 3, SD 0.1 and mean 1.0 give 1.3.
	 * When both differencing and median subtraction are on, values below the negative cut-off are
	 * kept too.
	 */
	private ImageAccess Threshold(ImageAccess image) {
		int nx = image.getWidth();
		int ny = image.getHeight();
		int x,y;
		double thresholdValue;

		if (options.differencingEnabled()) thresholdValue = options.getSparkThreshold() * noiseSD;
		else thresholdValue = options.getSparkThreshold() * noiseSD + noiseMean;
		double[][] arr = image.getArrayPixels();

		for (x = 0; x < nx; x++) {
			for (y = 0; y < ny; y++) {
				if (arr[x][y] > thresholdValue) arr[x][y] = 1;
				else if ((options.differencingEnabled()) && (options.medianSubtractionEnabled())) {
					if (arr[x][y] < -thresholdValue) arr[x][y] = 1;
					else arr[x][y] = 0;
				}
				else arr[x][y] = 0;
			}
		}
		image.putArrayPixels(arr);
		return image;
	}

	/**
	 * Sets a pixel to 1 when the sum of its 7x7 neighbourhood reaches threshold, otherwise to 0.
	 * On a 0/1 image the sum counts foreground pixels out of 49. Results are collected in pixelArr
	 * first, so every pixel is judged on the input values.
	 */
	private ImageAccess liveOrDie(ImageAccess image, int threshold) {
		int nx = image.getWidth();
		int ny = image.getHeight();
		int x,y;
		int k,l;
		int dimension = 7;
		double[][] arr = new double[dimension][dimension];
		double sum = 0;
		double[][] pixelArr = new double[nx][ny];
		for (x = 0; x < nx; x++) {
			for (y = 0; y < ny; y++) {
				image.getNeighborhood(x,y,arr);
				sum = 0;
				for (k = 0; k < dimension; k++) {
					for (l = 0; l < dimension; l++) {
						sum += arr[k][l];
					}
				}
				if (sum >= threshold) pixelArr[x][y] = 1;
				else pixelArr[x][y] = 0;
			}
		}
		image.putArrayPixels(pixelArr);
		return image;
	}

	/**
	 * The cut-off comes from baseline slice 1, not from the image passed in; pixels at or above it
	 * become 1 and the rest 0, in place.
	 */
	private ImageAccess cellThreshold(ImageAccess image, double coefficient) {
		int width = image.getWidth();
		int height = image.getHeight();
		double[][] arr = image.getArrayPixels();
		double[][] binary = new double[width][height];
		double thresholdValue;
	
		thresholdValue = cellThresholdValue(stack.getProcessor(1),coefficient);

		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				if (arr[x][y] >= thresholdValue) binary[x][y] = 1;
				else binary[x][y] = 0;
			}
		}
		image.putArrayPixels(binary);
		return image;
	}

	/**
	 * Scans rows top to bottom, and at each nonzero pixel measures a candidate blob. It takes the
	 * horizontal run to the first zero and, if that run reaches 7 pixels, the vertical run down
	 * its middle column. It then traces the width left and right from the centre, letting the row
	 * drift up or down by up to 5 pixels per column. The area around every measured blob is zeroed
	 * so it is not found again.
	 */
	private ImageAccess blobDetector(ImageAccess image, int frame) {
		int width = image.getWidth();
		int height = image.getHeight();
		double[][] pixelArray = image.getArrayPixels();
		int xlength = 0;
		int ylength = 0;
		int CX = 0;
		int CY = 0;
		int CYcorrect = 0;
		int blobWidth = 0;
		double[] COM = new double[2];
		int[] yCorner1 = new int[100];
		int[] xCorner1 = new int[100];
		int[] yCorner2 = new int[100];
		int[] xCorner2 = new int[100];
		int sparkCount = 1;
		int i,j;
		xCorner2[0] = 0;
		xCorner1[0] = 0;
		yCorner2[0] = 0;
		yCorner1[0] = 0;
		ImageAccess out, origionalImage;
		out = image;
		double[][] outArray = out.getArrayPixels();
		boolean isEdge = false;
		ImageProcessor ip;

		for (int y = 0; y < height; y++) { //search from top to bottom
			for (int x = 0; x < width; x++) { //search from left to right
				if (pixelArray[x][y] != 0) {
					for (i = 1; i < width - x; i++) {
						if (pixelArray[x + i][y] == 0) {
							xlength = i;
							break;
						}
					}
					//if length < 7 then the blob has a length less than 7 pixels, and therefore isn't valid
					if (xlength < 7)  {
						for (i = 0; i <= xlength; i++) {try {pixelArray[x + i][y] = 0;} catch (ArrayIndexOutOfBoundsException ex) {break;}}
					} else {
						CX = x + xlength / 2;
						for (i = 1; i < height - y; i++) {
							if (pixelArray[CX][y + i] == 0) {
								ylength = i;
								break;
							}
						}

						CY = y + ylength / 2; //centre of blob == CX,CY

						// Walks right along the blob. When the current row turns zero, an 11-row
						// window centred on it is searched in the same column; the window is
						// clamped to the image by moving CYcorrect. A hit re-centres the row on
						// that pixel, and a window with no hit marks the right edge.
						for (i = 1; i < width - CX; i++) {
							if (CY + CYcorrect < 0) CYcorrect = 0;
							if (pixelArray[CX + i][CY + CYcorrect] == 0) {
								CYcorrect -= 5; //5 pixels above the current point on the edge
								for (j = 0; j <= 10; j++) { //goes from 5 pixels above to 5 pixels below the current pixel at the edge of the blob, in an attempt to find the next point on the edge of the blob
									if (CY + CYcorrect + j < 0) {
										CYcorrect++;
										j--;
									} else if (CY + CYcorrect + j > height - 1) {
										CYcorrect--;
										j--;
									} else {
										if (pixelArray[CX + i][CY + CYcorrect + j] != 0) {
											CYcorrect += j;
											isEdge = false;
											break;
										}
										isEdge = true;
									}
								}
								if (isEdge) {
									blobWidth = i;
									CYcorrect = 0;
									isEdge = false;
									break;
								}
							}
						}
						// The same edge trace going left from the centre column, adding the
						// distance covered to blobWidth.
						for (i = CX; i >= 0; i--) {
							if (pixelArray[i][CY + CYcorrect] == 0) {
								CYcorrect -= 5; //5 pixels above the current point on the edge
								for (j = 0; j <= 10; j++) { //goes from 5 pixels above to 5 pixels below the current pixel at the edge of the blob, in an attempt to find the next point on the edge of the blob
									if (CY + CYcorrect + j < 0 ) {
										CYcorrect++;
										j--;
									} else if (CY + CYcorrect + j > height - 1) {
										CYcorrect--;
										j--;
									} else {
										if (pixelArray[i][CY + CYcorrect + j] != 0) {
											CYcorrect += j;
											isEdge = false;
											break;
										}
										isEdge = true;
									}
								}
								if (isEdge) {
									blobWidth += CX - i;
									CYcorrect = 0;
									isEdge = false;
									break;
								}
							}
						}

						//reject blobs with unreal dimensions
						if (!(blobWidth > ylength * 1.5) && !(ylength > blobWidth * 1.5)) {
							ip = normalisedStack.getProcessor(frame);
							origionalImage = new ImageAccess(ip);
							origionalImage = Smoothing(origionalImage,options.getBoxODimension());
							if ((options.differencingEnabled()) && (!options.medianSubtractionEnabled()) ) {
								// The stored difference frames sit around 0, and adding 1 puts
								// them on the F/F0 scale used for the fit.
								origionalImage.add(1);
							}
							// The box is the blob plus a 15-pixel margin on every side, and the
							// centre of mass is measured in box coordinates.
							double[][] ROI = new double[blobWidth + 30][ylength + 30];
							origionalImage.getNeighborhood(CX,CY,ROI);
							COM = centerOfMass(ROI,blobWidth + 30,ylength + 30);
							try {
								// Corners are written at index sparkCount+1 before sparkCount is
								// incremented, so the corners used below are always the ones just
								// written.
								xCorner1[sparkCount + 1] = CX - blobWidth / 2 - 15;
								xCorner2[sparkCount + 1] = CX + blobWidth / 2 + 15;
								yCorner1[sparkCount + 1] = CY - ylength / 2 - 15;
								yCorner2[sparkCount + 1] = CY + ylength / 2 + 15;
								sparkCount++;
							} catch (Exception e) {
								IJ.showMessage("ERROR DURING SPARK CORNER ADDING");
							}
							// Adding the box's top-left corner converts the centre of mass from
							// box coordinates to image coordinates.
							gaussian(ROI,COM[1],COM[0] + xCorner1[sparkCount],COM[1] + yCorner1[sparkCount]);
							fTable.add(frame);
							Table[0].add(COM[0] + xCorner1[sparkCount]);
							Table[1].add(COM[1] + yCorner1[sparkCount]);

							//get spark average
							ip = stack.getProcessor(frame + 2);
							origionalImage = new ImageAccess(ip);
							ROI = new double[10][10];
							// The spark average is the mean of a 10x10 raw-intensity patch at the
							// image-space centre of mass.
							origionalImage.getNeighborhood((int)(COM[0] + xCorner1[sparkCount]),(int)(COM[1] + yCorner1[sparkCount]),ROI);
							double sum = 0;
							for (i = 0; i <= 9; i++) {
								for (j = 0; j <= 9; j++) {
									sum += ROI[i][j];
								}
							}
							double avg = sum / 100;
							Table[2].add(avg);
							//mark the centre of mass with a cross
							for (i = (int)(COM[0] + xCorner1[sparkCount]) - 4; i < COM[0] + xCorner1[sparkCount] + 4; i++) {
								try {
									outArray[i][(int)COM[1] + yCorner1[sparkCount]] = 0;
								} catch (Exception e) {}
							}
							for (i = (int)(COM[1] + yCorner1[sparkCount]) - 4; i < COM[1] + yCorner1[sparkCount] + 4; i++) {
								try {
									outArray[(int)COM[0] + xCorner1[sparkCount]][i] = 0;
								} catch (Exception e) {}
							}
						}
						// Clears the blob's box plus margin from the scan copy whether the blob
						// was accepted or rejected.
						for (i = CX - blobWidth / 2 - 15; i < CX + blobWidth / 2 + 15; i++) {
							for (j = CY - ylength / 2 - 15; j < CY + ylength / 2 + 15; j++) {
								try {
									pixelArray[i][j] = 0;
								} catch (Exception e) {}
							}
						}
						out.putArrayPixels(outArray);
						xlength = 0;
						ylength = 0;
						blobWidth = 0;
					}
				}
			}
		}
		return out;
	}

	/**
	 * Returns the intensity-weighted mean index along each axis. A box whose values sum to 0 gives
	 * NaN for both.
	 */
	private double[] centerOfMass(double[][] blob, int width, int height) {
		double total = 0;
		double xSum = 0;
		double ySum = 0;
		double[] COM = new double[2];

		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				total += blob[x][y];
				xSum += blob[x][y] * x;
				ySum += blob[x][y] * y;
			}
		}

		COM[0] = xSum / total;
		COM[1] = ySum / total;

		return COM;
	}

	/**
	 * Compares 3x3 box means at the centre in frame and frame+1 against the earlier baseline from
	 * SD(double[], int). Each is turned into a t-like statistic with SD/sqrt(5), and the test
	 * passes only if both exceed their fixed cut-offs. It depends on SD setting the average field
	 * first.
	 */
	public boolean Ttest(double[] COM, int frame) {
		ImageProcessor ip = stack.getProcessor(frame);
		ImageAccess spark;
		spark = new ImageAccess(ip);
		double[][] box = new double[3][3];
		double total = 0;
		double SD = SD(COM,frame);

		spark.getNeighborhood((int) COM[0],(int) COM[1],box);
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				total += box[i][j];
			}
		}

		double sparkAvg = total / 9;

		double Tstat1 = Math.abs((average - sparkAvg) / (SD / Math.sqrt(5)));

		total = 0;

		ip = stack.getProcessor(frame + 1);
		spark = new ImageAccess(ip);

		spark.getNeighborhood((int) COM[0],(int) COM[1],box);

		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				total += box[i][j];
			}
		}

		sparkAvg = total / 9;

		double Tstat2 = Math.abs((average - sparkAvg) / (SD / Math.sqrt(5)));

		if (Tstat1 > 4.6040948714 && Tstat2 > 3.4954059325) {
			return true;
		}

		return false;
	}

	/**
	 * For frame ≥ 7, it stores 3x3 box means from frame-2 down to frame-5 in boxAverage. Their
	 * mean is written to the average field and the population SD over the boxAverage array is
	 * returned. Earlier frames return 0 and leave average unchanged.
	 */
	private double SD(double[] COM, int frame) {
		double[][] box = new double[3][3];
		double[] boxAverage = new double[5];
		double total = 0;
		double[] deviation = new double[5];
		double totalDeviation = 0;
		double SD = 0;
		ImageProcessor ip;
		int count = 0;
		if (frame >= 7) {
			for (int i = frame - 2; i > frame - 6; i--) {
				ip = stack.getProcessor(i);
				ImageAccess image = new ImageAccess(ip);

				image.getNeighborhood((int) COM[0],(int) COM[1],box);
				for (int j = 0; j < 3; j++) {
					for (int k = 0; k < 3; k++) {
						total += box[j][k];
					}
				}

				boxAverage[count] = total / 9;
				count++;
				total = 0;
			}

			for (int i = 0; i < 5; i++) {
				total += boxAverage[i];
			}

			average = total / 5;
			
			for (int i = 0; i < 5; i++) {
				deviation[i] = (boxAverage[i] - average) * (boxAverage[i] - average);
				totalDeviation += deviation[i];
			}

			SD = Math.sqrt(totalDeviation / 5);
			
			return SD;
		}
		return SD;
	}

	/**
	 * Masks both the image and baseline slice 1 by cell. Only pixels whose masked value is nonzero
	 * are counted, and that count sets cellArea. The mean, baseline mean and population SD are all
	 * taken over that count. If no pixel is counted, the divisions give NaN or infinity.
	 */
	private double SD(ImageAccess cell, ImageAccess in) {
		ImageAccess image = new ImageAccess(in.getWidth(), in.getHeight());
		image.multiply(cell,in);
		ImageAccess baseline = new ImageAccess(stack.getProcessor(1));
		baseline.multiply(cell,baseline);
		double sum = 0;
		double mean;
		int numOfPixels = 0;
		double z = 0, baselineSum = 0;
		double SD;
		double[][] pixels = image.getArrayPixels();
		double[][] baselinePixels = baseline.getArrayPixels();
		for (int x = 0; x <= pixels.length - 1; x++) {
			for (int y = 0; y <= pixels[0].length - 1; y++) {
				sum += pixels[x][y];
				baselineSum += baselinePixels[x][y];
				if (pixels[x][y] != 0) numOfPixels++;
			}
		}
		cellArea = numOfPixels;
		mean = sum / numOfPixels;
		meanF0 = baselineSum / numOfPixels;
		noiseMean = mean;
		if (showSteps) image.show("This is the image");

		for (int x = 0; x <= pixels.length - 1; x++) {
			for (int y = 0; y <= pixels[0].length - 1; y++) {
				if (pixels[x][y] != 0) z += (pixels[x][y] - mean) * (pixels[x][y] - mean);
			}
		}
		SD = Math.sqrt(z / (numOfPixels));
		return SD;		
	}

	/**
	 * Fits a Gaussian to one row of the spark box, the row at the centre of mass, with x in
	 * microns. It adds a plot of the fit to graphStack and records FWHM, amplitude and R² in
	 * columns 3 to 5. CurveFitter's Gaussian has parameters offset, peak, centre and sd, so
	 * amplitude is peak minus offset.
	 */
	private void gaussian(double[][] ROI, double COM, double ACOMX, double ACOMY) {
		double[] xData = new double[ROI.length];
		double[] yData = new double[ROI.length];
		double[] graphX = new double[ROI.length];

		for (int i = 0; i <= xData.length - 1; i++) {xData[i] = i * options.getMicronsPerPixel(); }
		for (int i = 0; i <= graphX.length - 1; i++) {graphX[i] = i * options.getMicronsPerPixel(); }

		for (int i = 0; i <= yData.length - 1; i++) {yData[i] = ROI[i][(int)COM]; }

		CurveFitter cf = new CurveFitter(xData,yData);
		cf.doFit(CurveFitter.GAUSSIAN);

		double[] params = cf.getParams();
		double[] out = new double[graphX.length];

		for (int i = 0; i <= graphX.length - 1; i++) { out[i] = cf.f(params,i * options.getMicronsPerPixel()); }

		if (!(done)) {
			Plot graphOut = new Plot("Test","microns","F/Fo",graphX,out);
			graphOut.addPoints(xData,yData,Plot.CIRCLE);
			ImageProcessor tempIp = graphOut.getProcessor();
			graphStack = new ImageStack(tempIp.getWidth(),tempIp.getHeight());
			graphStack.addSlice("",graphOut.getProcessor());
			done = true;
		} else {
			Plot graphOut = new Plot("Test","microns","F/Fo",graphX,out);
			graphOut.addPoints(xData,yData,Plot.CIRCLE);
			graphStack.addSlice("",graphOut.getProcessor());
		}


		double max = 0;
		double min;

		for (int i = 0; i <= out.length - 1; i++) {
			if (max < out[i]) max = out[i];
		}

		if (out[0] > out[graphX.length - 1]) min = out[graphX.length - 1];
		else min = out[0];

		double yAtHalfMax = min + 0.5 * (max - min);
		// FWHM is 2·sqrt(2·ln 2)·sd, which is about 2.3548 times the fitted sd.
		double widthAtHalfMax = 2.354820045 * params[3];

		//calculate width @ half max as double
		Table[3].add(widthAtHalfMax);
		//calculate spark amplitude
		Table[4].add(params[1] - params[0]);
		//goodness of fit of the gaussian
		Table[5].add(cf.getRSquared());
	}

	/**
	 * Writes the spark table as tab-separated text to one of two fixed files, chosen by the flag
	 * and overwritten each time. It ends with the spark count, the cell area in µm² and the sparks
	 * per 100 µm².
	 */
	public void tableOut(boolean in) {
		try {
			String fname;
			if (in) fname = "C:/Users/Researcher/Documents/ImageJ/xySpark/tableAlpha.txt";
			else fname = "C:/Users/Researcher/Documents/ImageJ/xySpark/tableBeta.txt";
			BufferedWriter p = new BufferedWriter(new FileWriter(fname, false));
			p.write("Frame\tX\tY\tAvg\tw.5m\tAmp.");
			p.newLine();
			for (int i = 0; i <= fTable.size() - 1; i++) {
				p.write(fTable.get(i) + "\t" + String.format("%.2f", Table[0].get(i)) + "\t" + String.format("%.2f", Table[1].get(i)) + "\t" + String.format("%.2f", Table[2].get(i)) + "\t" + Table[3].get(i) + "\t" + Table[4].get(i));
				p.newLine();
			}
			p.newLine();
			p.write("Total number of sparks: " + fTable.size());
			p.newLine();
			p.write("Area of cell: " + (cellArea * options.getMicronsPerPixel() * options.getMicronsPerPixel()));
			p.newLine();
			p.write("Sparks per 100 microns^2: " + (fTable.size()*100 / (cellArea * options.getMicronsPerPixel() * options.getMicronsPerPixel())));
			p.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Merges detections of the same spark in consecutive frames. Row j matches row i if its frame
	 * is fTable(i)+len and both centre coordinates lie within COMTolerance. For example, rows at
	 * frames 10 and 11 at (50.2, 30.1) and (51.0, 30.5) with tolerance 2 merge and give duration
	 * 2, and then frame 12 is looked for. The brighter row is kept. Rows with poor fits, and
	 * optionally rows that are too wide, are then dropped.
	 */
	private void tableFix() {
		boolean broke;

		// Every spark starts with a duration of one frame in column 6.
		for (int i = 0; i < fTable.size(); i++) {Table[6].add(1D); }

		for (int i = 0; i < fTable.size(); i++) {
			int len = 1;
			broke = false;
			for (int j = i + 1; j < fTable.size(); j++) {
				//table columns: 0 = x coord of centre of mass, 1 = y, 2 = spark average, 3 = spark width at half of spark maximum, 4 = spark amplitude, 5 = goodness of fit, 6 = probable duration
				int frame1 = fTable.get(i);
				double x1 = Table[0].get(i);
				double y1 = Table[1].get(i);
				double avg1 = Table[2].get(i);
				int frame2 = fTable.get(j);
				double x2 = Table[0].get(j);
				double y2 = Table[1].get(j);
				double avg2 = Table[2].get(j);

				// This works because fTable is in ascending frame order, so later rows are checked
				// one frame further on each time a match extends the chain.
				if (frame2 == frame1 + len) { //comparing frame of current spark to frame of second spark
					if ((Math.abs(x1 - x2) < options.getCOMTolerance()) && (Math.abs(y1 - y2) < options.getCOMTolerance())) {
						len++;
						Table[6].set(i,Table[6].get(i) + 1);
						Table[6].set(j,Table[6].get(i));
						if (avg1 >= avg2) { //keep i, remove j set of data
							fTable.remove(j);
							Table[0].remove(j);
							Table[1].remove(j);
							Table[2].remove(j);
							Table[3].remove(j);
							Table[4].remove(j);
							Table[5].remove(j);
							Table[6].remove(j);
							// Plot slices are 1-based, so row j's plot is slice j+1. The j-- stops
							// the next row being skipped after the shift.
							graphStack.deleteSlice(j + 1);
							j--;
						} else { //keep j, remove i set of data
							fTable.remove(i);
							Table[0].remove(i);
							Table[1].remove(i);
							Table[2].remove(i);
							Table[3].remove(i);
							Table[4].remove(i);
							Table[5].remove(i);
							Table[6].remove(i);
							graphStack.deleteSlice(i + 1);
							// Row i was dropped, so the outer loop revisits the same index.
							i--;
							broke = true;
							break;
						}
					}
				}
			}
		}

		// Column 7 is still empty at this point, so only columns 0 to 6 are removed here.
		for (int i = 0; i < fTable.size(); i++) {
			if (Table[5].get(i) < options.getGThreshold()) { //goodness of fit
				fTable.remove(i);
				Table[0].remove(i);
				Table[1].remove(i);
				Table[2].remove(i);
				Table[3].remove(i);
				Table[4].remove(i);
				Table[5].remove(i);
				Table[6].remove(i);
				graphStack.deleteSlice(i + 1);
				i--;
			}
		}
		if (options.spacialEnabled()) {
			for (int i = 0; i < fTable.size(); i++) { 
				if (Table[3].get(i) > options.getSThreshold()) {
					fTable.remove(i);
					Table[0].remove(i);
					Table[1].remove(i);
					Table[2].remove(i);
					Table[3].remove(i);
					Table[4].remove(i);
					Table[5].remove(i);
					Table[6].remove(i);
					graphStack.deleteSlice(i + 1);
					i--;
				}
			}
		}
	}

	/**
	 * Crops a square from the raw frame of each spark, centred on its centre of mass and shifted
	 * to stay inside the image. It reads slice fTable+2, so the baseline slices must still be
	 * present.
	 */
	private ImageStack getSparkStack() {
		//box size scaled against 0.142045 microns per pixel
		int boxSize = (int) (100 / (options.getMicronsPerPixel() / 0.142045D));
		
		ImageStack out = new ImageStack(boxSize,boxSize);
		ImageProcessor frame;
		int x,y;
		int LEFT = 0;
		int TOP = 0;
		int RIGHT = stack.getWidth();
		int BOTTOM = stack.getHeight();
		Roi r;

		for (int i = 0; i <= fTable.size() - 1; i++) {
			frame = stack.getProcessor(fTable.get(i) + 2);
			x = (int)(Table[0].get(i).doubleValue());
			y = (int)(Table[1].get(i).doubleValue());
			// With half = (boxSize+1)/2 (25 for a box of 50), a box that would cross an edge is
			// placed flush against that edge instead.
			if (x - ((boxSize + 1) / 2) < LEFT) {
				if (y - ((boxSize + 1) / 2) < TOP) {r = new Roi(LEFT,TOP,boxSize,boxSize); }
				else if (y + ((boxSize + 1) / 2) > BOTTOM) {r = new Roi(LEFT,BOTTOM - boxSize,boxSize,boxSize); }
				else {r = new Roi(LEFT,y - ((boxSize + 1) / 2),boxSize,boxSize); }
			} else if ((x + ((boxSize + 1) / 2)) > RIGHT) {
				if (y - ((boxSize + 1) / 2) < TOP) {r = new Roi(RIGHT - boxSize,TOP,boxSize,boxSize); }
				else if (y + ((boxSize + 1) / 2) > BOTTOM) {r = new Roi(RIGHT - boxSize,BOTTOM - boxSize,boxSize,boxSize); }
				else {r = new Roi(RIGHT - boxSize,y - ((boxSize + 1) / 2),boxSize,boxSize); }
			} else {
				if (y - ((boxSize + 1) / 2) < TOP) {r = new Roi(x - ((boxSize + 1) / 2),TOP,boxSize,boxSize); }
				else if (y + ((boxSize + 1) / 2) > BOTTOM) {r = new Roi(x - ((boxSize + 1) / 2),BOTTOM - boxSize,boxSize,boxSize); }
				else {r = new Roi(x - ((boxSize + 1) / 2),y - ((boxSize + 1) / 2),boxSize,boxSize); }
			}
			frame.setRoi(r);
			out.addSlice("Spark",frame.crop());
		}
		return out;
	}

	/**
	 * Returns the mean of a 20x20 neighbourhood of baseline slice 1 around (x, y).
	 */
	private double getF0(int x, int y) {
		double[][] pixels = new double[20][20];
		ImageProcessor ip = stack.getProcessor(1);
		ImageAccess image = new ImageAccess(ip);
		int sum = 0;
		double avg;
		image.getNeighborhood(x, y, pixels);

		for (int i = 0; i <= 19; i++) {
			for (int j = 0; j <= 19; j++) {
				sum += pixels[i][j];
			}
		}

		avg = sum / 400;
		return avg;
	}

	/**
	 * Smooths the slice with a 7x7 box and returns min + (max − min) × coefficient. For example,
	 * min 100, max 500 and coefficient 0.25 give 200.
	 */
	double cellThresholdValue(ImageProcessor ip, double coefficient) {
		double thresholdVal;
		double max;
		double min;
		ImageAccess image = new ImageAccess(ip);
		image = Smoothing(image,7);
		max = image.getMaximum();
		min = image.getMinimum();
		thresholdVal = min + ((max - min) * coefficient);
		return thresholdVal;
	}

	/**
	 * A median-based outlier filter. For each pixel it sorts the d x d neighbourhood and replaces
	 * the pixel with the median only if it lies more than 1.5 IQR from that median. The output is
	 * a new image and the input is unchanged.
	 */
	ImageAccess mFilter(ImageAccess img, int d) {
		int width = img.getWidth();
		int height = img.getHeight();
		int dSq = d * d;
		int indx,sL;
		int index;
		double[][] arr = new double[d][d];
		double[] oneD = new double[dSq];
		double median,a,b;
		double IQR;
		double q1,q3;
		ImageAccess out = new ImageAccess(width,height);

		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				index = 0;
				img.getNeighborhood(x,y,arr);
				for (int i = 0; i < d; i++) {
					for (int j = 0; j < d; j++) {
						oneD[index++] = arr[i][j];
					}
				}
				Arrays.sort(oneD);
				// For d = 3, the median is oneD[4] and the halves are indices 0 to 3 and 5 to 8,
				// so q1 is the mean of oneD[1] and oneD[2] and q3 the mean of oneD[6] and oneD[7].
				// For d = 4, the median averages oneD[7] and oneD[8] and the halves are 0 to 7 and
				// 8 to 15.
				if ((d % 2) == 0) { //even - exclusive method
					a = oneD[dSq / 2];
					b = oneD[(dSq / 2) - 1];
					median = (a + b) / 2.0;
					indx = dSq / 2;
					sL = dSq / 2;
				} else { //odd
					median = oneD[dSq / 2];
					indx = (dSq / 2) + 1;
					sL = (dSq - 1) / 2;
				}

				if ((sL % 2) == 0) { //even
					a = oneD[sL / 2];
					b = oneD[(sL / 2) - 1];
					q1 = (a + b) / 2.0;
					a = oneD[(sL / 2) + indx];
					b = oneD[(sL / 2) - 1 + indx];
					q3 = (a + b) / 2.0;
				} else { //odd
					q1 = oneD[sL / 2];
					q3 = oneD[(sL / 2) + indx];
				}
				IQR = q3 - q1;
				if (img.getPixel(x,y) < (median - (1.5 * IQR)) || img.getPixel(x,y) > (median + (1.5 * IQR))) {
					out.putPixel(x,y,median);
				} else {
					out.putPixel(x,y,img.getPixel(x,y));
				}
			}
		}

		return out;
	}

	/**
	 * Multiplies img by cell in place, so callers pass a copy or a fresh image. It returns the
	 * median of the nonzero values that remain and needs at least one such value, because an empty
	 * array fails at ar[0].
	 */
	private double median(ImageAccess img, ImageAccess cell) {
		ArrayList<Double> al = new ArrayList<Double>();
		double[] ar;
		double median,a,b;

		img.multiply(img,cell);
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				if (img.getPixel(x,y) != 0) {
					al.add(img.getPixel(x,y));
				}
			}
		}
		ar = new double[al.size()];
		for (int i = 0; i < al.size(); i++) {
			ar[i] = al.get(i);
		}

		Arrays.sort(ar);

		if (ar.length % 2 == 0) { //even
			a = ar[ar.length / 2];
			b = ar[(ar.length / 2) - 1];
			median = (a + b) / 2.0;
		} else { //odd
			median = ar[ar.length / 2];
		}

		return median;
	}

	//Exponential fits for every spark identified, using normalisedStack (the F/Fo stack)
	private void calculateDurations() {
		// For each spark, it averages a 3x3 box at the centre over its frames plus extra following
		// frames of normalisedStack. It fits y = a·exp(−bx) + c and appends a decay time to column
		// 7. It also builds one plot per spark in expGraphs.
		double[][] arr = new double[3][3];
		ImageProcessor frame;
		int extra,n;
		double sum,avg;
		double[] xData;
		double[] yData;
		CurveFitter cf;
		double[] params;
		double[] xOut;
		double[] yOut;
		Plot plt = new Plot("","","");
		Dimension dim = plt.getSize();

		ImageStack expGraphs = new ImageStack(dim.width,dim.height);

		for (int i = 0; i < fTable.size(); i++) {
			// add extra frames after the spark, limited by the stack size
			extra = (int)(30/options.getFrameInterval()) * 7;
			while (extra > 0) {
				if((fTable.get(i) + Table[6].get(i) + extra) < normalisedStack.getSize()) break;
				else extra--;
			}
			if (fTable.get(i) + Table[6].get(i) + extra > normalisedStack.getSize()) n = normalisedStack.getSize() - fTable.get(i) + 1;
			else n = (int)(Table[6].get(i) + extra);
			xData = new double[n];
			yData = new double[n];
			for (int j = 0; j < xData.length; j++) {
				xData[j] = j * options.getFrameInterval();
				frame = normalisedStack.getProcessor(fTable.get(i) + j);
				ImageAccess img = new ImageAccess(frame);
				img.getNeighborhood(Table[0].get(i).intValue(),Table[1].get(i).intValue(),arr);
				sum = 0;
				for (int x = 0; x < 3; x++) {
					for (int y = 0; y < 3; y++) {
						sum += arr[x][y];
					}
				}
				avg = sum / 9;
				yData[j] = avg;
			}

			cf = new CurveFitter(xData,yData);
			cf.doFit(CurveFitter.EXP_WITH_OFFSET); //exponential with offset: y = a*exp(-bx) + c
			params = cf.getParams();

			//no duration when differencing is used without median subtraction
			if ((options.differencingEnabled()) && (!options.medianSubtractionEnabled()) ) Table[7].add(0.0);
			else Table[7].add(i,Math.log(((((yData[0] + 1) / 2) - params[2]) / params[0])) / -params[1]);

			yOut = new double[(int)(options.getFrameInterval() * xData.length)];
			xOut = new double[(int)(options.getFrameInterval() * xData.length)];

			// Samples the fitted curve at whole time units from 1 to frameInterval × n.
			for (int g = 1; g < (int)(options.getFrameInterval() * xData.length + 1); g++) {
				xOut[g - 1] = g;
				yOut[g - 1] = cf.f(params,g); //e-function with given params
			}
			//params[0] = a
			//params[1] = b
			//params[2] = c

			Plot plt1 = new Plot("Exponential","t/ms","Δf/fo",xOut,yOut);
			plt1.addPoints(xData,yData,Plot.CIRCLE);
			expGraphs.addSlice("",plt1.getProcessor());
		}
	}
}

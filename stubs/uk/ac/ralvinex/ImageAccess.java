/*
 * STAND-IN: a small working replacement for the outside ImageAccess helper class that
 * xySpark was written against and that no package registry serves. It holds only the
 * members that xySpark_ and CellThresholdFrame call, written from those callers.
 * Pixels are kept as doubles in row order (index y * width + x).
 */
package uk.ac.ralvinex;

import ij.ImagePlus;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

public class ImageAccess {
	private final int nx;
	private final int ny;
	private final double[] pixels;

	/** A copy of the pixel values of an 8-, 16- or 32-bit processor. */
	public ImageAccess(ImageProcessor ip) {
		this(ip.getWidth(), ip.getHeight());
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = ip.getf(i);
		}
	}

	/** An image of zeros. */
	public ImageAccess(int nx, int ny) {
		this.nx = nx;
		this.ny = ny;
		pixels = new double[nx * ny];
	}

	public int getWidth() {
		return nx;
	}

	public int getHeight() {
		return ny;
	}

	public double getPixel(int x, int y) {
		return pixels[y * nx + x];
	}

	public void putPixel(int x, int y, double value) {
		pixels[y * nx + x] = value;
	}

	/** A new array of the pixels, indexed [x][y]. */
	public double[][] getArrayPixels() {
		double[][] arr = new double[nx][ny];
		for (int x = 0; x < nx; x++) {
			for (int y = 0; y < ny; y++) {
				arr[x][y] = getPixel(x, y);
			}
		}
		return arr;
	}

	public void putArrayPixels(double[][] arr) {
		for (int x = 0; x < nx; x++) {
			for (int y = 0; y < ny; y++) {
				putPixel(x, y, arr[x][y]);
			}
		}
	}

	/** A copy of the pixels in row order. */
	public double[] getPixels() {
		return pixels.clone();
	}

	/**
	 * Fills arr with the pixels around (x, y): arr[i][j] is the pixel at
	 * (x - w/2 + i, y - h/2 + j). Outside the image, the image is mirrored at its border.
	 */
	public void getNeighborhood(int x, int y, double[][] arr) {
		int w = arr.length;
		int h = arr[0].length;
		for (int i = 0; i < w; i++) {
			int px = mirror(x - w / 2 + i, nx);
			for (int j = 0; j < h; j++) {
				arr[i][j] = getPixel(px, mirror(y - h / 2 + j, ny));
			}
		}
	}

	private static int mirror(int i, int n) {
		if (n == 1) {
			return 0;
		}
		int period = 2 * n - 2;
		i = Math.abs(i) % period;
		return i < n ? i : period - i;
	}

	public double getMaximum() {
		double max = pixels[0];
		for (double v : pixels) {
			max = Math.max(max, v);
		}
		return max;
	}

	public double getMinimum() {
		double min = pixels[0];
		for (double v : pixels) {
			min = Math.min(min, v);
		}
		return min;
	}

	public void add(double c) {
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] += c;
		}
	}

	public void subtract(double c) {
		add(-c);
	}

	/** This image becomes a * b, pixel by pixel. */
	public void multiply(ImageAccess a, ImageAccess b) {
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = a.pixels[i] * b.pixels[i];
		}
	}

	/** This image becomes a / b, pixel by pixel. */
	public void divide(ImageAccess a, ImageAccess b) {
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = a.pixels[i] / b.pixels[i];
		}
	}

	/** This image becomes a - b, pixel by pixel. */
	public void subtract(ImageAccess a, ImageAccess b) {
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = a.pixels[i] - b.pixels[i];
		}
	}

	public ImageAccess duplicate() {
		ImageAccess copy = new ImageAccess(nx, ny);
		System.arraycopy(pixels, 0, copy.pixels, 0, pixels.length);
		return copy;
	}

	public FloatProcessor createFloatProcessor() {
		return new FloatProcessor(nx, ny, pixels);
	}

	public void show(String title) {
		new ImagePlus(title, createFloatProcessor()).show();
	}
}

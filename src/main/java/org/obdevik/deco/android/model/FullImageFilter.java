/*
 * Decides whether an image holds a small, sparse set of bright pixels. filter decodes an
 * ObservationData's bytes into a full-resolution ARGB bitmap, counts the pixels whose red, green
 * and blue sum exceeds a fixed threshold, and accepts only counts strictly between a minimum and a
 * maximum. Noise values passed to setNoiseValues are kept on the instance, and getFilterParams
 * reports them together with the fixed limits.
 */
package org.obdevik.deco.android.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.zaltador.logging.Log;

public final class FullImageFilter {
	
	private final String LOGTAG = FullImageFilter.class.getSimpleName();

	private static final int SampleSize = 1;
	private static final int MinPixels = 5;
	private static final int MaxPixels = 100;
	/**
	 * A pixel counts when its channel sum exceeds this: (10,9,8) sums to 27 and counts, while
	 * (10,8,8) sums to 26 and does not.
	 */
	private static final int PixelValueThreshold = 26;
	private static final int arbitraryNoiseBaseline = 10;
	
	private static final boolean DEBUG = true;
	
	private FilterParams filterParams;
	private int redNoise = -1;
	private int greenNoise = -1;
	private int blueNoise = -1;
	private BitmapFactory.Options bitmapOptions;

	public FullImageFilter() {
		bitmapOptions = new BitmapFactory.Options();
		filterParams = new FilterParams();
		filterParams.sampleSize = FullImageFilter.SampleSize;
		filterParams.minPixels = FullImageFilter.MinPixels;
		filterParams.maxPixels = FullImageFilter.MaxPixels;
		filterParams.pixelValueThreshold = FullImageFilter.PixelValueThreshold;
		bitmapOptions.inSampleSize = FullImageFilter.SampleSize;
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
	}

	/**
	 * Writes the current noise values into the single shared FilterParams, so each call returns
	 * that same object, updated.
	 */
	public FilterParams getFilterParams() {
		filterParams.redNoise = redNoise;
		filterParams.greenNoise = greenNoise;
		filterParams.blueNoise = blueNoise;
		return filterParams;
	}
	
	public void setNoiseValues(FilterParams params) {
		this.redNoise = params.redNoise;
		this.greenNoise = params.greenNoise;
		this.blueNoise = params.blueNoise;
	}
	
    /**
     * Returns false for bytes that don't decode; otherwise true only for 6 to 99 bright pixels,
     * because both bounds are exclusive.
     */
    public boolean filter(ObservationData datum) {
    	if (DEBUG) Log.d(LOGTAG, "*** slowFilter() STARTING");
    	long start = System.currentTimeMillis();
    	boolean result;
    	int nonZeroColors = 0;
    	bitmapOptions.inSampleSize = FullImageFilter.SampleSize;
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		byte[] imageData = datum.getData();
		Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, bitmapOptions);
		// not an image: rejected
		if (bitmap == null)
			return false;
		try {
	    	int width = bitmap.getWidth();
	    	int height = bitmap.getHeight();
	    	if (DEBUG) Log.d(LOGTAG, "width=" + width);
	    	if (DEBUG) Log.d(LOGTAG, "height=" + height);
	    	int color;
			int p = 0;
			// Scan column by column; stop the whole scan once MaxPixels bright pixels are found
			columns:
			for (int c = 0; c < width; c += 1) {
				for (int r = 0; r < height; r += 1) {
					color = bitmap.getPixel(c, r);
					// p is 0, so sumColor subtracts nothing and the raw channel sum is compared.
					if (sumColor(color, p, p, p) > FullImageFilter.PixelValueThreshold) {
						if (DEBUG) Log.d(LOGTAG, "color p,r,g,b=("+c+","+r+")," + (color & 0x00FFFFFF) +
								    "," + Color.red(color) + "," + Color.green(color) + "," + Color.blue(color));
						nonZeroColors++;
						// Reaching 100 ends the scan early; that count fails the strict upper
						// bound below, so such images are rejected without reading the remaining
						// pixels.
						if (nonZeroColors >= FullImageFilter.MaxPixels)
							break columns;
					}
				}
			}
		}
		finally {
			// Runs even if the scan throws; the bitmap must not be used after it is recycled.
			bitmap.recycle();
			long stop = System.currentTimeMillis();
			long total = stop - start;
			if (DEBUG) Log.d(LOGTAG, "*** slowFilter() ENDING: " + total + "ms");
		}
		
		if (nonZeroColors > FullImageFilter.MinPixels && nonZeroColors < FullImageFilter.MaxPixels)
			result = true;
		else
			result = false;
		return result;
	}

    /**
     * Subtracts each offset from its channel, clamps the result at 0, then sums: (20,5,3) with
     * offsets (4,4,4) gives 16+1+0=17.
     */
    private int sumColor(int color, int deltaRed, int deltaGreen, int deltaBlue) {
    	int red = Color.red(color);
    	red -= deltaRed;
    	if (red < 0)
    		red = 0;
    	int green = Color.green(color);
    	green -= deltaGreen;
    	if (green < 0)
    		green = 0;
    	int blue = Color.blue(color);
    	blue -= deltaBlue;
    	if (blue < 0)
    		blue = 0;
    	return red + green + blue;
    }
}

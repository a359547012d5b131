/*
 * Decides whether an image holds a small, sparse set of bright pixels after per-channel noise is
 * removed. The bitmap is decoded downsampled by 4, and each pixel's channels are reduced by the
 * stored red, green and blue noise. Pixels whose reduced sum exceeds the threshold are counted.
 * setNoiseValues must run before filter: it loads the noise and sets the threshold to 16, whereas
 * the initial -1 values make every pixel count.
 */
package org.obdevik.deco.android.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.zaltador.logging.Log;

public final class SlowImageFilter {
	
	private final String LOGTAG = SlowImageFilter.class.getSimpleName();

	/**
	 * An inSampleSize of 4 makes BitmapFactory decode at about a quarter of the width and height,
	 * so roughly sixteen times fewer pixels are scanned.
	 */
	private static final int SampleSize = 4;
	private static final int MinPixels = 5;
	private static final int MaxPixels = 100;
	private static final int DefaultPixelValueThreshold = 16;
	
	private static final boolean DEBUG = true;
	
	private FilterParams filterParams;
	private int redNoise = -1;
	private int greenNoise = -1;
	private int blueNoise = -1;
	private int pixelValueThreshhold = -1;
	private BitmapFactory.Options bitmapOptions;

	public SlowImageFilter() {
		bitmapOptions = new BitmapFactory.Options();
		filterParams = new FilterParams();
		filterParams.sampleSize = SlowImageFilter.SampleSize;
		filterParams.minPixels = SlowImageFilter.MinPixels;
		filterParams.maxPixels = SlowImageFilter.MaxPixels;
		bitmapOptions.inSampleSize = SlowImageFilter.SampleSize;
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
	}

	/**
	 * Returns the one shared FilterParams, refreshed with the current noise and threshold.
	 */
	public FilterParams getFilterParams() {
		filterParams.redNoise = redNoise;
		filterParams.greenNoise = greenNoise;
		filterParams.blueNoise = blueNoise;
		filterParams.pixelValueThreshold = this.pixelValueThreshhold;
		return filterParams;
	}
	
	/**
	 * Takes only the three noise values from params; the threshold is always reset to
	 * DefaultPixelValueThreshold, whatever params carries.
	 */
	public void setNoiseValues(FilterParams params) {
		this.redNoise = params.redNoise;
		this.greenNoise = params.greenNoise;
		this.blueNoise = params.blueNoise;
		this.pixelValueThreshhold = DefaultPixelValueThreshold;
	}
	
    /**
     * Accepts 5 to 100 bright pixels inclusive; bytes that don't decode return false before any
     * scan or recycle.
     */
    public boolean filter(byte[] datum) {
    	if (DEBUG) Log.d(LOGTAG, "*** slowFilter() STARTING");
    	long start = System.currentTimeMillis();
    	boolean result;
    	int nonZeroColors = 0;
    	Bitmap bitmap = BitmapFactory.decodeByteArray(datum, 0, datum.length, bitmapOptions);
		// not an image: rejected
		if (bitmap == null)
			return false;
		try {
	    	int width = bitmap.getWidth();
	    	int height = bitmap.getHeight();
	    	if (DEBUG) Log.d(LOGTAG, "width=" + width);
	    	if (DEBUG) Log.d(LOGTAG, "height=" + height);
	    	if (DEBUG) Log.v(LOGTAG, "Noise=" + redNoise + "," + greenNoise + "," + blueNoise);
	    	int color;
			// Scan column by column; stop the whole scan once more than MaxPixels bright pixels are found
			columns:
			for (int c = 0; c < width; c += 1) {
				for (int r = 0; r < height; r += 1) {
					color = bitmap.getPixel(c, r);
					if (sumColor(color) > pixelValueThreshhold) {
						if (DEBUG) Log.v(LOGTAG, "color p,r,g,b=(" +
								c + "," + r + ")," + Integer.toHexString(color) +
						        "," + Color.red(color) +
								"," + Color.green(color) +
								"," + Color.blue(color));
						nonZeroColors++;
						// Stops at the 101st bright pixel, a count that already fails the upper
						// bound, so the remaining pixels are skipped.
						if (nonZeroColors > SlowImageFilter.MaxPixels)
							break columns;
					}
				}
			}
		}
		finally {
			bitmap.recycle();
			long stop = System.currentTimeMillis();
			long total = stop - start;
			if (DEBUG) Log.d(LOGTAG, "*** slowFilter() ENDING: " + total + "ms");
		}
		
		if (nonZeroColors >= SlowImageFilter.MinPixels && nonZeroColors <= SlowImageFilter.MaxPixels)
			result = true;
		else
			result = false;
		return result;
	}

    /**
     * Subtracts each channel's noise, clamps at 0, then sums: with noise (5,5,5), (12,10,4) gives
     * 7+5+0=12, which is not above 16, while (12,11,10) gives 18 and counts.
     */
    private int sumColor(int color) {
    	int red = Color.red(color);
    	red -= redNoise;
    	if (red < 0)
    		red = 0;
    	int green = Color.green(color);
    	green -= greenNoise;
    	if (green < 0)
    		green = 0;
    	int blue = Color.blue(color);
    	blue -= blueNoise;
    	if (blue < 0)
    		blue = 0;
    	return red + green + blue;
    }
}

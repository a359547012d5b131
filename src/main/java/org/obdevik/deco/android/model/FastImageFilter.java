/*
 * Decides whether a camera frame holds a small number of bright pixels above measured sensor
 * noise. Callers feed calibration frames to calibrate, which adds every positive channel value to
 * running statistics and per-channel value distributions, then call finalizeCalibration to turn
 * the distributions into per-channel noise levels with a floor of 10. fastFilter then decodes each
 * frame at one eighth size, subtracts the noise from each channel, and accepts the frame when 1 to
 * 20 pixels have a summed excess above 8. getFilterParams reports the current levels, and
 * resetCalibration restores the uncalibrated state in which noise and threshold are -1.
 */
package org.obdevik.deco.android.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.zaltador.logging.Log;
import com.zaltador.math.stats.DescriptiveStatistics;

public final class FastImageFilter {

    private final String LOGTAG = FastImageFilter.class.getSimpleName();

    /**
     * Threshold on the summed per-channel excess over noise; it only takes effect once
     * finalizeCalibration copies it into pixelValueThreshhold.
     */
    private static final int DefaultPixelValueThreshold = 8;
    
    /**
     * fastFilter accepts a frame only when its count of bright pixels is above MinPixels and at
     * most MaxPixels, that is 1 to 20.
     */
    private static final int MinPixels = 0;
    private static final int MaxPixels = 20;
    /**
     * Decode subsampling factor: frames are decoded at one eighth of their width and height, so
     * calibration and filtering see about 1/64 of the pixels.
     */
    private static final int SampleSize = 8;
    private BitmapFactory.Options bitmapOptions; 
    private static final boolean DEBUG = true;
    
    private int calibrationSamples;
    /**
     * Running statistics over every positive channel value seen in all calibrate calls since the
     * last reset; they feed only the mean-plus-three-deviations figure that finalizeCalibration
     * logs.
     */
    private DescriptiveStatistics redStats = new DescriptiveStatistics();
    private DescriptiveStatistics greenStats = new DescriptiveStatistics();
    private DescriptiveStatistics blueStats = new DescriptiveStatistics();
    private static final int MAX_RED_VALUE = 100;
    private static final int MAX_GREEN_VALUE = 100;
    private static final int MAX_BLUE_VALUE = 100;
    
    /**
     * Per-channel counts of values, sized by the MAX_*_VALUE constants; the noise levels
     * finalizeCalibration keeps are taken from these.
     */
    private ValuesDistribution redValues = new ValuesDistribution(MAX_RED_VALUE);
    private ValuesDistribution greenValues = new ValuesDistribution(MAX_GREEN_VALUE);
    private ValuesDistribution blueValues = new ValuesDistribution(MAX_BLUE_VALUE);
    private Object calibrationMutex = new Object();
    /**
     * -1 marks uncalibrated; finalizeCalibration sets each level to at least
     * arbitraryNoiseBaseline, and resetCalibration puts them back to -1.
     */
    private int redNoise = -1;
    private int greenNoise = -1;
    private int blueNoise = -1;
    private int pixelValueThreshhold = -1;
    /**
     * A single instance kept for the filter's lifetime; getFilterParams refreshes and returns it.
     */
    private FilterParams filterParams;
    
    private static final int arbitraryNoiseBaseline = 10;
    
    /**
     * Fixes the sample size and pixel-count limits in the reported parameters and prepares the
     * decode options that every calibrate and fastFilter call reuses.
     */
    public FastImageFilter() { 
        filterParams = new FilterParams();
        filterParams.sampleSize = SampleSize;
        filterParams.minPixels = MinPixels;
        filterParams.maxPixels = MaxPixels;

        bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = SampleSize;
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        
    }
    
    /**
     * Copies the current noise levels and threshold into the shared FilterParams and returns that
     * same object each time, so a caller holding an earlier result sees the values of the latest
     * call.
     */
    public FilterParams getFilterParams() { 
        filterParams.redNoise = redNoise;
        filterParams.greenNoise = greenNoise;
        filterParams.blueNoise = blueNoise;
        filterParams.pixelValueThreshold = pixelValueThreshhold;
        return filterParams;
    }
    
    /**
     * Adds one frame's pixels to the calibration data; results accumulate over calls until
     * resetCalibration, and none of them affect filtering until finalizeCalibration runs.
     */
    public void calibrate(final byte[] samples) {
        Log.d(LOGTAG, "*** calibrate() STARTING");
        final long start = System.currentTimeMillis();
        
        final Bitmap bitmap = BitmapFactory.decodeByteArray(samples, 0, samples.length, bitmapOptions);
        if (bitmap == null) {
            // not an image: nothing to calibrate with
            return;
        }

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        Log.d(LOGTAG, "width=" + width);
        Log.d(LOGTAG, "height=" + height);
        for(int i=0; i < width; i++) {
            for(int j=0; j < height; j++) {
                final int pixel = bitmap.getPixel(i, j);
                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);
                // Zero values are skipped, so a fully black channel adds nothing to its statistics
                // or distribution.
                if (r > 0) {
                    redStats.addValue(r);
                    redValues.increment(r);
                }
                if (g > 0) {
                    greenStats.addValue(g);
                    greenValues.increment(g);
                }
                if (b > 0) {
                    blueStats.addValue(b);
                    blueValues.increment(b);
                }
            }
        }
        bitmap.recycle();
        // Counts only frames that decoded; finalizeCalibration passes this count to the
        // distributions.
        calibrationSamples++;
        
        final long elapsed = System.currentTimeMillis() - start;
        Log.d(LOGTAG, "*** calibrate() ENDING: " + elapsed + "ms");
        Log.d(LOGTAG, "redMax=" + redStats.getMax());
        Log.d(LOGTAG, "greenMax=" + greenStats.getMax());
        Log.d(LOGTAG, "blueMax=" + blueStats.getMax());
        
    }
    
    public void finalizeCalibration() {
        Log.v(LOGTAG, "Noise stats:");
        Log.v(LOGTAG, "redStats=" + redStats.toString());
        Log.v(LOGTAG, "greenStats=" + greenStats.toString());
        Log.v(LOGTAG, "blueStats=" + blueStats.toString());
        // The mean plus three standard deviations is computed only to be logged; the next step
        // replaces these values.
        redNoise = (int)Math.round(redStats.getMean() + (3.0 * redStats.getStdDev()));
        greenNoise = (int)Math.round(greenStats.getMean() + (3.0 * greenStats.getStdDev()));
        blueNoise = (int)Math.round(blueStats.getMean() + (3.0 * blueStats.getStdDev()));
        Log.v(LOGTAG, "Noise by mean + 3*std-deviation:");
        Log.v(LOGTAG, "redNoise=" + redNoise);
        Log.v(LOGTAG, "greenNoise=" + greenNoise);
        Log.v(LOGTAG, "blueNoise=" + blueNoise);
        
        // The levels actually kept come from each value distribution, given the number of
        // calibration frames.
        redNoise = redValues.computeGreatestNonZero(calibrationSamples);
        greenNoise = greenValues.computeGreatestNonZero(calibrationSamples);
        blueNoise = blueValues.computeGreatestNonZero(calibrationSamples);
        Log.v(LOGTAG, "Noise by distribution:");
        Log.v(LOGTAG, "redNoise=" + redNoise);
        Log.v(LOGTAG, "greenNoise=" + greenNoise);
        Log.v(LOGTAG, "blueNoise=" + blueNoise);
        
        // Floor of 10: a level from the distribution below 10, for example 4, becomes 10.
        redNoise = Math.max(redNoise, arbitraryNoiseBaseline);
        greenNoise = Math.max(greenNoise, arbitraryNoiseBaseline);
        blueNoise = Math.max(blueNoise, arbitraryNoiseBaseline);
        
        Log.v(LOGTAG, "Set noise values.");
        Log.v(LOGTAG, "redNoise=" + redNoise);
        Log.v(LOGTAG, "greenNoise=" + greenNoise);
        Log.v(LOGTAG, "blueNoise=" + blueNoise);
        
        // The threshold becomes active only here, so until finalizeCalibration runs fastFilter
        // compares against -1.
        pixelValueThreshhold = DefaultPixelValueThreshold;
    }
    
    /**
     * The statistics are reset in place, while the distributions are replaced by new empty ones.
     */
    public void resetCalibration() {
        redNoise = -1;
        greenNoise = -1;
        blueNoise = -1;
        pixelValueThreshhold = -1;
        calibrationSamples = 0;
        redStats.reset();
        greenStats.reset();
        blueStats.reset();
        redValues = new ValuesDistribution(MAX_RED_VALUE);
        greenValues = new ValuesDistribution(MAX_GREEN_VALUE);
        blueValues = new ValuesDistribution(MAX_BLUE_VALUE);
    }
    
    /**
     * Decodes the frame and counts pixels whose noise-subtracted channel sum exceeds the
     * threshold; returns false for undecodable input, for no such pixels, or for more than 20.
     * Before calibration is finalized, noise and threshold are -1, so each channel gains 1, every
     * pixel counts, and any frame with over 20 decoded pixels is rejected.
     */
    public boolean fastFilter(final byte[] samples) {
        
        Log.d(LOGTAG, "*** fastFilter() STARTING");
        long start = System.currentTimeMillis();
        final Bitmap bitmap = BitmapFactory.decodeByteArray(samples, 0, samples.length, bitmapOptions);
        int nonZeroCount = 0;
        if (bitmap == null) {
            // not an image: rejected
            return false;
        }
        // The try makes sure the decoded bitmap is recycled on every exit, including the early
        // break.
        try {
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            Log.d(LOGTAG, "width=" + width);
            Log.d(LOGTAG, "height=" + height);
            Log.v(LOGTAG, "Noise=" + redNoise + "," + greenNoise + "," + blueNoise);

            
                outer:
                for(int i=0; i < width; i++) {
                    for(int j=0; j < height; j++) {
                        final int pixel = bitmap.getPixel(i, j);
                        int sum = sumColor(pixel);
                        if (sum > pixelValueThreshhold) {
                            Log.d(LOGTAG, "ff=(" + i + ","+ j + ")," + Integer.toHexString(pixel) + ","
                                    + Color.alpha(pixel) + "," 
                                    + Color.red(pixel) + "," 
                                    + Color.green(pixel) + "," 
                                    + Color.blue(pixel) + "; sum=" + sum);
                            nonZeroCount++;
                            // too many bright pixels: no need to scan further
                            if (nonZeroCount > MaxPixels) {
                                break outer;
                            }                       
                        }
                    }
                }           
        } finally {
            bitmap.recycle();
            long elapsed = System.currentTimeMillis() - start;
            Log.d(LOGTAG, "*** fastFilter() ENDING: " + elapsed + "ms");
        }
        
        Log.d(LOGTAG, "nonZeroCount=" + nonZeroCount);
        // After an early break the count is 21, so the frame is rejected.
        return nonZeroCount > MinPixels && nonZeroCount <= MaxPixels;
    }
    
    /**
     * Subtracts each channel's noise level, clamps the result at zero and sums the three; with
     * noise 12, 10, 10 a pixel of 20, 10, 15 gives 8 + 0 + 5 = 13, above the default threshold of
     * 8.
     */
    private int sumColor(final int color) {
        int r = (Color.red(color) - redNoise);
        r = r < 0 ? 0: r;
        int g = (Color.green(color) - greenNoise);
        g = g < 0 ? 0: g;
        int b = (Color.blue(color) - blueNoise);
        b = b < 0 ? 0: b;
        return r + g + b;
    }
    
}

/*
 * Saves and loads ObservationData objects with Java serialization on external storage, and renders
 * a scaled-down copy of an observation's image with its hit pixels marked. save assigns a path the
 * first time an object is written and stores it on the object, so read must be given that same
 * path to get the object back. highlightImageData decodes the image bytes twice, first for bounds
 * only and then scaled, logs raw channel statistics through doRawStats, then draws over a mutable
 * copy using the noise levels carried in the object's fast-filter parameters. Errors in saving and
 * loading are logged rather than thrown.
 */
package org.obdevik.deco.android.model;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Point;

import com.zaltador.android.core.storage.StorageManager;
import com.zaltador.logging.Log;
import com.zaltador.core.util.StreamUtil;
import com.zaltador.math.stats.DescriptiveStatistics;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.obdevik.deco.android.ConfigManager;

public final class DataUtil {

    /**
     * Resolved once when the class loads; every path built by buildFilePath starts with it.
     */
    private static final String AbsoluteDataStorePath = 
        ConfigManager.getAbsoluteDataStorePath();

	private static final String LOGTAG = DataUtil.class.getSimpleName();
	/**
	 * When true, read logs each path it is asked to open.
	 */
	private static final boolean DEBUG = true;

	public static void save(final ObservationData observationData) {
		
		// Declared outside the try so the finally block can close whatever stream was opened, even
		// when writing fails.
		ObjectOutputStream out = null;
		try { 
			String path = observationData.getPath();
			// Only the first save of an object builds a path; later saves reuse the stored one and
			// overwrite the same file.
			if (path == null) {
				path = buildFilePath(observationData);
				observationData.setPath(path);
			}
			out = new ObjectOutputStream(StorageManager.openExternalFileForWriting(path));
			out.writeObject(observationData);
		} catch (Exception e) { 
			// Any failure, including a failure to open the file, is logged and not rethrown, so
			// the caller is not told that nothing was written; an exception with no message is
			// logged by its class name instead.
			Log.e(LOGTAG, 
					e.getMessage() != null ? e.getMessage() : e
							.getClass().getSimpleName());
		} finally { 
			StreamUtil.close(out);
		}
	}
	
	/**
	 * Reads back one serialized ObservationData from the given path; returns null when the file
	 * cannot be opened or read, or when the stored class cannot be resolved.
	 */
	public static ObservationData read(final String path) { 

		if (DEBUG) { 
			Log.d(LOGTAG, "path=" + path);
		}
		ObservationData observationData = null;
		ObjectInputStream in = null;	
		FileInputStream fileIn = null;
		try { 
			fileIn = StorageManager.openExternalFileForReading(path);
			in = new ObjectInputStream(fileIn);
			// The file must hold an ObservationData as written by save; any other stored type
			// fails the cast with an unchecked exception that neither catch clause handles.
			observationData = (ObservationData) in.readObject();
		} catch (IOException e) {
			Log.e(LOGTAG, e.getMessage());
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			Log.e(LOGTAG, e.getMessage());
			e.printStackTrace();
		} finally { 
			// The object stream wraps the file stream, so it is closed first and the file stream
			// after it.
			StreamUtil.close(in);
			StreamUtil.close(fileIn);
		}

		return observationData;
	}
	
	/**
	 * Joins the store path, a slash, the event id and ".ser"; for a store path of /store and event
	 * id 42 this gives /store/42.ser.
	 */
	private static String buildFilePath(final ObservationData observationData) { 

        final StringBuilder sb = new StringBuilder(AbsoluteDataStorePath);
        sb.append("/");
        sb.append(observationData.getEventId());
        sb.append(".ser");
        
        return sb.toString();
	}

	/**
	 * Decodes the observation's image scaled toward the requested width, marks up to 99 pixels
	 * where any channel exceeds its noise level with a white point and a green ring of radius 10,
	 * and returns the marked bitmap. The height argument plays no part in scaling; both width and
	 * height are replaced by the decoded bitmap's own size.
	 */
	@SuppressLint("NewApi")
    public static Bitmap highlightImageData(final ObservationData observationData, 
	        int width, int height, int density)
	{   
	    
	    Log.d(LOGTAG, "*** highlightImageData() STARTING");
	    DescriptiveStatistics redStats = new DescriptiveStatistics();
	    DescriptiveStatistics greenStats = new DescriptiveStatistics();
	    DescriptiveStatistics blueStats = new DescriptiveStatistics();
	    
	    final long start = System.currentTimeMillis();
	    // Takes the image bytes and then clears them on the object, so after this call the object
	    // no longer holds them.
	    final byte[] data = observationData.getData();
	    // a channel counts as hit above the sensor noise the fast filter ran with
	    final FilterParams noise = observationData.getFilter1Params();
        observationData.setData(null);
	    final BitmapFactory.Options opts = new BitmapFactory.Options();
	    // The first decode reads only the image size, without allocating pixels, so the sample
	    // size can be chosen before the real decode.
	    opts.inJustDecodeBounds = true;

	    BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        Log.d(LOGTAG, "bitmapOptions.inDensity=" + opts.inDensity);
	    Log.d(LOGTAG, "bitmapOptions.outWidth=" + opts.outWidth);
	    Log.d(LOGTAG, "bitmapOptions.outHeight=" + opts.outHeight);
	    // For an image 1920 wide and a width of 480 this gives 1920 / 480 + 1 = 5; when the image
	    // is narrower than width the result is 1, so no subsampling is requested. width must not
	    // be zero.
	    opts.inSampleSize = (opts.outWidth / width) + 1;
	    Log.d(LOGTAG, "bitmapOptions.inSampleSize=" + opts.inSampleSize);
	    opts.inTargetDensity = density;
	    opts.inDither = true;
	    opts.inJustDecodeBounds = false;
	    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    	    
	    // Second decode with the chosen sample size and ARGB_8888 pixels; the raw statistics are
	    // logged before any drawing changes the pixels.
	    Bitmap sourceBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	    doRawStats(sourceBitmap);

	    // From here on width and height mean the decoded size, so the scan below covers every
	    // decoded pixel.
	    width = sourceBitmap.getWidth();
	    height = sourceBitmap.getHeight();
        Log.d(LOGTAG, "width=" + width);
        Log.d(LOGTAG, "height=" + height);
	    int imageSize = width * height;
        Log.d(LOGTAG, "imageSize=" + imageSize);
	    
	    // Decoded bitmaps may be immutable, so a mutable copy is made for the Canvas and the
	    // source is recycled to free its pixels.
	    Bitmap bitmap = sourceBitmap
	            .copy(Bitmap.Config.ARGB_8888, true);
	    sourceBitmap.recycle();
	    
	    final ArrayList<Point> pointsList = new ArrayList<Point>();
	    // Hits are counted past this limit, but only those counted below 100, that is the first
	    // 99, are drawn and kept for rings.
	    int max = 100;
	    int nonZeroCount = 0;
	    final Paint paint = new Paint();
	    paint.setColor(Color.WHITE);
	    paint.setStyle(Style.STROKE);
	    paint.setStrokeWidth(0.0F);
	    paint.setStrokeJoin(Join.ROUND);
	    paint.setDither(true);
	    Canvas canvas = new Canvas(bitmap);
	    for(int i=0; i < width; i++) {
	        for(int j=0; j < height; j++) {
	            final int pixel = bitmap.getPixel(i, j);
	            int red = Color.red(pixel);
	            int green = Color.green(pixel);
	            int blue = Color.blue(pixel);
	            
	            boolean processed = false;
	            // A pixel is a hit when any single channel is strictly above that channel's noise
	            // level; each channel value goes into its own statistics only when that channel
	            // passes.
	            if (red > noise.redNoise) {
	                processed = true;
	                redStats.addValue(red);
	            }
	            if (green > noise.greenNoise) {
	                processed = true;
	                greenStats.addValue(green);
	            }
	            if (blue > noise.blueNoise) {
	                processed = true;
	                blueStats.addValue(blue);
	            }
                if (processed) {
                    nonZeroCount++;
                    if (nonZeroCount < max) {
                        canvas.drawPoint(i, j, paint);
                        pointsList.add(new Point(i, j));
                    }
	            }
	        }
	    }
	    
	    Log.d(LOGTAG, "Found/Set " + pointsList.size() + " pixels");
	    // The rings reuse the stroke paint, so they are drawn as green outlines of radius 10, one
	    // per kept hit, over the white points.
	    paint.setColor(Color.GREEN);
	    for(Point p : pointsList) {
	        canvas.drawCircle(p.x, p.y, 10, paint);
	    }
	    
	    final long elapsed = System.currentTimeMillis() - start;
        Log.d(LOGTAG, "*** highlightImageData() ENDING; elapsed=" + elapsed);
        Log.d(LOGTAG, "redCount=" + redStats.getCount() + "; redMax=" + redStats.getMax());
        Log.d(LOGTAG, "greenCount=" + greenStats.getCount() + "; greenMax=" + greenStats.getMax());
        Log.d(LOGTAG, "blueCount=" + blueStats.getCount() + "; blueMax=" + blueStats.getMax());
	    
	    return bitmap;
	}

    /**
     * Logs the size, the count of pixels with any non-zero channel, and each channel's count and
     * maximum of non-zero values; the bitmap is left unchanged and nothing is returned.
     */
    private static void doRawStats(final Bitmap image) {

        DescriptiveStatistics redStats = new DescriptiveStatistics();
        DescriptiveStatistics greenStats = new DescriptiveStatistics();
        DescriptiveStatistics blueStats = new DescriptiveStatistics();       
        
        final long start = System.currentTimeMillis();
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int imageSize = width * height;
        int nonZeroCount = 0;
        for(int i=0; i < width; i++) {
            for(int j=0; j < height; j++) {
                final int pixel = image.getPixel(i, j);
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);
                
                final boolean nonZero = red > 0 
                        || green > 0 
                        || blue > 0;
                if (nonZero) {
                    nonZeroCount++;
                }
                if (red > 0) {
                    redStats.addValue(red);
                }
                if (green > 0) {
                    greenStats.addValue(green);
                }
                if (blue > 0) {
                    blueStats.addValue(blue);
                }
            }
        }
        final long elapsed = System.currentTimeMillis() - start;
        Log.d(LOGTAG, "*** doRawStats() ENDING; elapsed=" + elapsed);
        Log.d(LOGTAG, "width=" + width);
        Log.d(LOGTAG, "height=" + height);
        Log.d(LOGTAG, "imageSize=" + imageSize);
        Log.d(LOGTAG, "nonZeroCount=" + nonZeroCount);
        Log.d(LOGTAG, "redCount=" + redStats.getCount() + "; redMax=" + redStats.getMax());
        Log.d(LOGTAG, "greenCount=" + greenStats.getCount() + "; greenMax=" + greenStats.getMax());
        Log.d(LOGTAG, "blueCount=" + blueStats.getCount() + "; blueMax=" + blueStats.getMax());
        
    }
    
    /**
     * Sets every pixel to black, one setPixel call at a time, and logs the time taken.
     */
    private static void clear(final Bitmap bitmap) {
        final long start = System.currentTimeMillis();

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        for(int i=0; i < width; i++) {
            for(int j=0; j < height; j++) {
                bitmap.setPixel(i, j, Color.BLACK);
            }
        }
        
        final long elapsed = System.currentTimeMillis() - start;
        Log.d(LOGTAG, "*** clearBitmap() ENDING; elapsed=" + elapsed);
    }
    
    /**
     * Sets ten pixels at random positions to white; positions may repeat, so fewer than ten
     * distinct pixels can change. Math.random is below 1, so x and y stay inside the bitmap.
     */
    private static void speckle(Bitmap bitmap) {
        final long start = System.currentTimeMillis();
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        
        int maxDots = 10;
        for(int i=0; i < maxDots; i++) {
            int x = (int)(Math.random() * width);
            int y = (int)(Math.random() * height);
            bitmap.setPixel(x, y, Color.WHITE);
        }
        
        final long elapsed = System.currentTimeMillis() - start;
        Log.d(LOGTAG, "*** clearBitmap() ENDING; elapsed=" + elapsed);
        
    }
}

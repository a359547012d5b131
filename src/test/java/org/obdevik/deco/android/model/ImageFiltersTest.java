/*
 * Tests of FastImageFilter, SlowImageFilter and FullImageFilter on synthetic JPEG frames made by
 * frame(). They cover calibration into FilterParams noise values and pixel threshold, resetting
 * calibration, and the counts of bright pixels at which each filter passes or rejects a frame. The
 * fast filter tests use 8-pixel squares and the slow filter tests 4-pixel squares, matching the
 * sample size each decodes at. A frame that does not decode is rejected by all three filters.
 */
package org.obdevik.deco.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFiltersTest {

    /**
     * A dark 640x480 JPEG with squares of one grey level, each square one pixel once decoded at
     * the filter's sample size (the side of the square).
     */
    private static byte[] frame(int squares, int side, int grey) {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(grey, grey, grey));
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < squares; i++) {
            // Squares sit on a 32-pixel grid, 20 to a row (640 / 32), so square 21 starts a second
            // row, and 300 fill the frame.
            int x = (i % 20) * 32, y = (i / 20) * 32;
            canvas.drawRect(x, y, x + side, y + side, paint);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 keeps the decoded grey level close to the one drawn.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void fastCalibrationTakesGreatestValueBelow100WithFloorOf10() {
        FastImageFilter filter = new FastImageFilter();
        // The threshold is -1 until calibration is finalized.
        assertEquals(-1, filter.getFilterParams().pixelValueThreshold);
        filter.calibrate(frame(3, 8, 40));
        // The white frame's 255 is not below 100, so the noise comes from the grey 40 frame alone.
        filter.calibrate(frame(3, 8, 255));
        filter.finalizeCalibration();
        FilterParams params = filter.getFilterParams();
        assertEquals(40, params.redNoise);
        assertEquals(40, params.greenNoise);
        assertEquals(40, params.blueNoise);
        assertEquals(8, params.pixelValueThreshold);

        FastImageFilter dark = new FastImageFilter();
        // An all-black frame gives no value above zero, so the noise falls to the floor of 10.
        dark.calibrate(frame(0, 8, 0));
        dark.finalizeCalibration();
        assertEquals(10, dark.getFilterParams().redNoise);
        assertEquals(10, dark.getFilterParams().blueNoise);
    }

    @Test
    public void fastFilterPassesOneTo20BrightPixels() {
        FastImageFilter filter = new FastImageFilter();
        filter.calibrate(frame(0, 8, 0));
        filter.finalizeCalibration();
        // No bright pixel fails, and 1 and 20 pass; 21 is one more than the upper bound of 20 and
        // fails.
        assertFalse(filter.fastFilter(frame(0, 8, 255)));
        assertTrue(filter.fastFilter(frame(1, 8, 255)));
        assertTrue(filter.fastFilter(frame(20, 8, 255)));
        assertFalse(filter.fastFilter(frame(21, 8, 255)));
        // a pixel counts when its channels over the noise (10) sum above 8: 3 * 2 does not, 3 * 3 does
        assertFalse(filter.fastFilter(frame(5, 8, 12)));
        assertTrue(filter.fastFilter(frame(5, 8, 13)));
    }

    @Test
    public void slowFilterPasses5To100BrightPixelsOnceItHasNoiseValues() {
        SlowImageFilter filter = new SlowImageFilter();
        // threshold -1: every pixel counts, so any frame has too many
        assertFalse(filter.filter(frame(5, 4, 255)));
        FilterParams noise = new FilterParams();
        noise.redNoise = noise.greenNoise = noise.blueNoise = 10;
        filter.setNoiseValues(noise);
        // Setting the noise values also sets the threshold, which the test expects to be 16 for a
        // noise of 10.
        assertEquals(16, filter.getFilterParams().pixelValueThreshold);
        // Four squares are one below the lower bound of 5, and 101 is one above the upper bound of
        // 100.
        assertFalse(filter.filter(frame(4, 4, 255)));
        assertTrue(filter.filter(frame(5, 4, 255)));
        assertTrue(filter.filter(frame(100, 4, 255)));
        assertFalse(filter.filter(frame(101, 4, 255)));
    }

    @Test
    public void resetCalibrationStartsTheNextSessionFromNothing() {
        FastImageFilter filter = new FastImageFilter();
        filter.calibrate(frame(3, 8, 40));
        filter.finalizeCalibration();
        // Resetting drops the 40 from the first session, so a black frame brings the noise back to
        // the floor of 10.
        filter.resetCalibration();
        filter.calibrate(frame(0, 8, 0));
        filter.finalizeCalibration();
        assertEquals(10, filter.getFilterParams().redNoise);
        assertEquals(10, filter.getFilterParams().blueNoise);
    }

    @Test
    public void undecodableFrameIsRejected() {
        byte[] corrupt = { 1, 2, 3 };
        FastImageFilter fast = new FastImageFilter();
        // A frame that does not decode is passed to calibrate without an exception, and the black
        // frame after it still calibrates.
        fast.calibrate(corrupt);
        fast.calibrate(frame(0, 8, 0));
        fast.finalizeCalibration();
        assertFalse(fast.fastFilter(corrupt));
        ObservationData datum = new ObservationData(0L, 0L);
        datum.setData(corrupt);
        assertFalse(new FullImageFilter().filter(datum));
        assertFalse(new SlowImageFilter().filter(corrupt));
    }
}

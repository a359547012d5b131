/*
 * Round-trips an ObservationData through DataUtil.save and DataUtil.read and checks which fields
 * come back.
 */
package org.obdevik.deco.android.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obdevik.deco.host.DecoHost;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObservationDataTest {

	@Test
	public void savedRecordReadsBackWithoutBitmap() {
		// Inserts a card so that save has a data store to write to.
		DecoHost.insertCard();
		ObservationData od = new ObservationData(1000L, 40L);
		od.setData(new byte[] { 1, 2, 3 });
		od.setEventId("event-1");
		Location location = new Location("gps");
		location.setLatitude(46.5);
		location.setLongitude(6.6);
		od.setLocation(location);
		// After the read, the boolean values are true, true, false.
		od.setMinBiasData(true, false);
		od.setBitmap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));

		DataUtil.save(od);
		// save sets the path, naming the file by the event id.
		assertTrue(od.getPath().endsWith("/event-1.ser"));
		ObservationData read = DataUtil.read(od.getPath());

		assertEquals("event-1", read.getEventId());
		assertEquals(1000L, read.getAcquisitionTime());
		assertArrayEquals(new byte[] { 1, 2, 3 }, read.getData());
		// The location provider and latitude come back through StatusData's string and double
		// indexes.
		assertEquals("gps", read.getStringValues()[StatusData.PROVIDER_INDEX]);
		assertEquals(46.5, read.getDoubleValues()[StatusData.LATITUDE_INDEX], 0.0);
		assertArrayEquals(new boolean[] { true, true, false }, read.getBooleanValues());
		// The bitmap set before saving does not come back.
		assertNull(read.getBitmap());
	}

}

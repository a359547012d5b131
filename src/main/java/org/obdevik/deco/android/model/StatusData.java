/*
 * Holds one status record of the device by storing every field in the inherited string, double and
 * boolean arrays at fixed positions. The no-argument constructor sizes those arrays and fills the
 * version and device strings from ConfigManager; setLocation, setOnlineStatus and the time setters
 * fill the rest. Status time is kept as the acquisition time and the last status time as the gap
 * before it, so setStatusTime must come before setLastStatusTime.
 */
package org.obdevik.deco.android.model;

import android.location.Location;

import java.io.Serializable;

import org.obdevik.datalogger.android.core.model.DatumAdapter;
import org.obdevik.deco.android.ConfigManager;

public class StatusData extends DatumAdapter implements Serializable {

	private static final long serialVersionUID = 7250340195660885665L;

	public static final String Version = "1.0";
	
	/**
	 * Index groups address different arrays: the location values index the double array, the
	 * version and device fields the string array, and the online status the boolean array, so the
	 * same numbers repeat.
	 */
	public static final int LATITUDE_INDEX = 0;
	public static final int LONGITUDE_INDEX = 1;
	public static final int BEARING_INDEX = 2;
	public static final int ALTITUDE_INDEX = 3;
	public static final int ACCURACY_INDEX = 4;
	public static final int DATA_VERSION_INDEX = 0;
	public static final int PROVIDER_INDEX = 1;
	public static final int DEVICE_OS_INDEX = 2;
	public static final int DEVICE_OS_ARCH_INDEX = 3;
	public static final int DEVICE_USER_AGENT_INDEX = 4;

	public static final int ONLINE_STATUS_INDEX = 0;
	public static final int STRING_VALUES_SIZE = 7;
	public static final int DOUBLE_VALUES_SIZE = 15;

	public static final int MAGNETIC_HEADING_INDEX = 5;
	public static final int DOUBLE_VALUES_STATUS_SIZE = 5;

	public static final int SETTINGS_INDEX = 6;
	public static final int EVENT_ID_INDEX = 5;
	public static final int ROLL_INDEX = 6;
	public static final int PITCH_INDEX = 7;
	public static final int YAW_INDEX = 8;
	public static final int MAGNETIC_FIELD_X = 9;
	public static final int MAGNETIC_FIELD_Y = 10;
	public static final int MAGNETIC_FIELD_Z = 11;
	public static final int AMBIENT_TEMPERATURE = 12;
	public static final int AMBIENT_PRESSURE = 13;
	public static final int RELATIVE_HUMIDITY = 14;
	public static final int BOOLEAN_VALUES_SIZE = 1;

	public StatusData() {
		super();
		// The provider stays null until setLocation runs, and the doubles start at 0, so calling
		// getLocation first yields a null provider and zero coordinates.
		String[] values = new String[StatusData.STRING_VALUES_SIZE];
		values[StatusData.DATA_VERSION_INDEX] = StatusData.Version;
		values[StatusData.DEVICE_OS_INDEX] = ConfigManager.DEVICE_OS;
		values[StatusData.DEVICE_OS_ARCH_INDEX] = ConfigManager.DEVICE_OS_ARCH;
		values[StatusData.DEVICE_USER_AGENT_INDEX] = ConfigManager.DEVICE_USER_AGENT;
		super.setValues(values);
		// Five doubles hold exactly latitude, longitude, bearing, altitude and accuracy.
		super.setValues(new double[StatusData.DOUBLE_VALUES_STATUS_SIZE]);
		super.setValues(new boolean[StatusData.BOOLEAN_VALUES_SIZE]);
	}

	/**
	 * Sets the status time first, because setLastStatusTime derives its gap from it.
	 */
	public StatusData(long onlineStatusTime, long lastStatusTime) {
		this();
		this.setStatusTime(onlineStatusTime);
		this.setLastStatusTime(lastStatusTime);
	}

	public void setStatusTime(long onlineStatusTime) {
		super.setAcquisitionTime(onlineStatusTime);
	}

	public long getStatusTime() {
		return super.getAcquisitionTime();
	}

	/**
	 * Stores the gap rather than the time: a status time of 10000 and a last time of 7000 store
	 * 3000. A status time of 0 counts as unset and throws.
	 */
	public void setLastStatusTime(long lastStatusTime) {
		long timestamp = super.getAcquisitionTime();
		if (timestamp == 0)
			throw new IllegalStateException("onlineStatusTime not set.");
		super.setAcquisitionPeriod(timestamp - lastStatusTime);
	}

	/**
	 * Rebuilds the last time as status time minus gap, 10000-3000=7000. A gap of 0 reads as unset,
	 * so a last time equal to the status time makes this throw.
	 */
	public long getLastStatusTime() {
		long timestamp = super.getAcquisitionTime();
		if (timestamp == 0)
			throw new IllegalStateException("statusTime not set.");
		long lastStatusInterval = super.getAcquisitionPeriod();
		if (lastStatusInterval == 0)
			throw new IllegalStateException("lastStatusTime not set.");
		return timestamp - lastStatusInterval;
	}

	@Override
	public void setSensorId(String sensorId) {
		// Prefixes the id, so "abc" is stored as "Status0.abc".
		super.setSensorId("Status0." + sensorId);
	}

	public String getLocationProvider() {
		String[] strings = super.getStringValues();
		return strings[StatusData.PROVIDER_INDEX];
	}

	public String getDeviceOS() {
		String[] strings = super.getStringValues();
		return strings[StatusData.DEVICE_OS_INDEX];
	}

	public String getDeviceArchitecture() {
		String[] strings = super.getStringValues();
		return strings[StatusData.DEVICE_OS_ARCH_INDEX];
	}

	public String getDeviceUserAgent() {
		String[] strings = super.getStringValues();
		return strings[StatusData.DEVICE_USER_AGENT_INDEX];
	}

	/**
	 * Builds a new Location on each call; bearing and accuracy are narrowed to float because
	 * Location stores them that way.
	 */
	public Location getLocation() {
		String[] strings = super.getStringValues();
		Location location = new Location(strings[StatusData.PROVIDER_INDEX]);
		double[] values = super.getDoubleValues();
		location.setLatitude(values[StatusData.LATITUDE_INDEX]);
		location.setLongitude(values[StatusData.LONGITUDE_INDEX]);
		location.setBearing((float) values[StatusData.BEARING_INDEX]);
		location.setAltitude(values[StatusData.ALTITUDE_INDEX]);
		location.setAccuracy((float) values[StatusData.ACCURACY_INDEX]);
		return location;
	}

	/**
	 * Overwrites the provider and the five location slots; the device strings are left untouched.
	 */
	public void setLocation(Location location) {
		double[] values = super.getDoubleValues();
		String[] strings = super.getStringValues();
		strings[StatusData.PROVIDER_INDEX] = location.getProvider();
		values[StatusData.LATITUDE_INDEX] = location.getLatitude();
		values[StatusData.LONGITUDE_INDEX] = location.getLongitude();
		values[StatusData.BEARING_INDEX] = location.getBearing();
		values[StatusData.ALTITUDE_INDEX] = location.getAltitude();
		values[StatusData.ACCURACY_INDEX] = location.getAccuracy();
	}

	public void setOnlineStatus(boolean onlineStatus) {
		boolean[] values = super.getBooleanValues();
		values[StatusData.ONLINE_STATUS_INDEX] = onlineStatus;
	} 
	
	public boolean getOnlineStatus() {
		boolean[] values = super.getBooleanValues();
		return values[StatusData.ONLINE_STATUS_INDEX];
	} 

}

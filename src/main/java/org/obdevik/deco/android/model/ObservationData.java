package org.obdevik.deco.android.model;

import android.graphics.Bitmap;
import android.location.Location;

import java.io.Serializable;

import org.obdevik.datalogger.android.core.model.DatumAdapter;
import org.obdevik.deco.android.ConfigManager;

/**
 * One camera frame and the readings taken with it. As in StatusData, fields are stored by index in
 * the base class arrays, with StatusData's index constants: the double array holds the location
 * (0 to 4), magnetic heading, orientation, magnetic field and the ambient values (5 to 14); the
 * string array holds the data version, location provider, device details, event id and camera
 * settings. The image bytes are the datum's data. The bitmap is only for display and is not
 * serialized.
 */
public class ObservationData extends DatumAdapter implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String Version = "1.0";

	public static final int MIN_BIAS_INDEX = 0;
	public static final int PASSES_FAST_FILTER_INDEX = 1;
	public static final int PASSES_SLOW_FILTER_INDEX = 2;
	public static final int BOOLEAN_VALUES_SIZE = 3;

	private String path;
	private int sequenceId;
	private FilterParams filter1Params;
	private FilterParams filter2Params;
	private transient Bitmap bitmap;

	/**
	 * The start time becomes the acquisition time and the duration the acquisition period.
	 */
	public ObservationData(long startTime, long duration) {
		super();
		String[] values = new String[StatusData.STRING_VALUES_SIZE];
		values[StatusData.DATA_VERSION_INDEX] = ObservationData.Version;
		values[StatusData.DEVICE_OS_INDEX] = ConfigManager.DEVICE_OS;
		values[StatusData.DEVICE_OS_ARCH_INDEX] = ConfigManager.DEVICE_OS_ARCH;
		values[StatusData.DEVICE_USER_AGENT_INDEX] = ConfigManager.DEVICE_USER_AGENT;
		super.setValues(values);
		super.setValues(new double[StatusData.DOUBLE_VALUES_SIZE]);
		super.setValues(new boolean[ObservationData.BOOLEAN_VALUES_SIZE]);
		super.setAcquisitionTime(startTime);
		super.setAcquisitionPeriod(duration);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setSequenceId(int sequenceId) {
		this.sequenceId = sequenceId;
	}

	public String getEventId() {
		String[] strings = super.getStringValues();
		return strings[StatusData.EVENT_ID_INDEX];
	}

	public void setEventId(String eventId) {
		String[] strings = super.getStringValues();
		strings[StatusData.EVENT_ID_INDEX] = eventId;
	}

	public void setSettings(String settings) {
		String[] strings = super.getStringValues();
		strings[StatusData.SETTINGS_INDEX] = settings;
	}

	/**
	 * A null location (no fix yet) records nothing.
	 */
	public void setLocation(Location location) {
		if (location == null)
			return;
		double[] values = super.getDoubleValues();
		String[] strings = super.getStringValues();
		strings[StatusData.PROVIDER_INDEX] = location.getProvider();
		values[StatusData.LATITUDE_INDEX] = location.getLatitude();
		values[StatusData.LONGITUDE_INDEX] = location.getLongitude();
		values[StatusData.BEARING_INDEX] = location.getBearing();
		values[StatusData.ALTITUDE_INDEX] = location.getAltitude();
		values[StatusData.ACCURACY_INDEX] = location.getAccuracy();
	}

	public void setMagneticHeading(float magneticHeading) {
		double[] values = super.getDoubleValues();
		values[StatusData.MAGNETIC_HEADING_INDEX] = magneticHeading;
	}

	public void setOrientation(float roll, float pitch, float yaw) {
		double[] values = super.getDoubleValues();
		values[StatusData.ROLL_INDEX] = roll;
		values[StatusData.PITCH_INDEX] = pitch;
		values[StatusData.YAW_INDEX] = yaw;
	}

	/**
	 * Takes the x, y and z components in that order.
	 */
	public void setMagneticField(float[] magneticField) {
		double[] values = super.getDoubleValues();
		values[StatusData.MAGNETIC_FIELD_X] = magneticField[0];
		values[StatusData.MAGNETIC_FIELD_Y] = magneticField[1];
		values[StatusData.MAGNETIC_FIELD_Z] = magneticField[2];
	}

	public void setAmbientTemperature(float ambientTemperature) {
		double[] values = super.getDoubleValues();
		values[StatusData.AMBIENT_TEMPERATURE] = ambientTemperature;
	}

	public void setAmbientPressure(float ambientPressure) {
		double[] values = super.getDoubleValues();
		values[StatusData.AMBIENT_PRESSURE] = ambientPressure;
	}

	public void setRelativeHumidity(float relativeHumidity) {
		double[] values = super.getDoubleValues();
		values[StatusData.RELATIVE_HUMIDITY] = relativeHumidity;
	}

	public FilterParams getFilter1Params() {
		return filter1Params;
	}

	public void setFilter1Params(FilterParams filter1Params) {
		this.filter1Params = filter1Params;
	}

	public void setFilter2Params(FilterParams filter2Params) {
		this.filter2Params = filter2Params;
	}

	/**
	 * Marks this record as a minimum-bias sample and keeps what each filter said of it.
	 */
	public void setMinBiasData(boolean passesFastFilter, boolean passesSlowFilter) {
		boolean[] values = super.getBooleanValues();
		values[ObservationData.MIN_BIAS_INDEX] = true;
		values[ObservationData.PASSES_FAST_FILTER_INDEX] = passesFastFilter;
		values[ObservationData.PASSES_SLOW_FILTER_INDEX] = passesSlowFilter;
	}

}

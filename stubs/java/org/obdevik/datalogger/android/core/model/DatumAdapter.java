/*
 * Stand-in for the Datalogger app's DatumAdapter (that app's code can't be had): the base that
 * the app's StatusData and ObservationData extend. Written from their calls.
 */
package org.obdevik.datalogger.android.core.model;

import java.io.Serializable;

/**
 * Wraps one Datum and passes every call on to it; getDatum hands out that datum, which is what
 * goes to the Datalogger.
 */
public class DatumAdapter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Datum datum;

	public DatumAdapter() {
		datum = new Datum();
	}

	public Datum getDatum() {
		return datum;
	}

	public long getAcquisitionTime() {
		return datum.getAcquisitionTime();
	}

	public void setAcquisitionTime(long acquisitionTime) {
		datum.setAcquisitionTime(acquisitionTime);
	}

	public long getAcquisitionPeriod() {
		return datum.getAcquisitionPeriod();
	}

	public void setAcquisitionPeriod(long acquisitionPeriod) {
		datum.setAcquisitionPeriod(acquisitionPeriod);
	}

	public void setStationId(String stationId) {
		datum.setStationId(stationId);
	}

	public void setSensorId(String sensorId) {
		datum.setSensorId(sensorId);
	}

	public String[] getStringValues() {
		return datum.getStringValues();
	}

	public void setValues(String[] values) {
		datum.setStringValues(values);
	}

	public double[] getDoubleValues() {
		return datum.getDoubleValues();
	}

	public void setValues(double[] values) {
		datum.setDoubleValues(values);
	}

	public boolean[] getBooleanValues() {
		return datum.getBooleanValues();
	}

	public void setValues(boolean[] values) {
		datum.setBooleanValues(values);
	}

	public byte[] getData() {
		return datum.getData();
	}

	public void setData(byte[] data) {
		datum.setData(data);
	}

}

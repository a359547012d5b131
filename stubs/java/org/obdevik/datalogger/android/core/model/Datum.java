/*
 * Stand-in for the Datalogger app's datum class (that app's code can't be had): the record a
 * DatumAdapter carries and DataloggerService receives. Written from its callers.
 */
package org.obdevik.datalogger.android.core.model;

import java.io.Serializable;

/**
 * One reading: when it was taken and over what period, which station and sensor took it, its
 * values by type and an optional block of data.
 */
public class Datum implements Serializable {

	private static final long serialVersionUID = 1L;

	private long acquisitionTime;
	private long acquisitionPeriod;
	private String stationId;
	private String sensorId;
	private String[] stringValues;
	private double[] doubleValues;
	private boolean[] booleanValues;
	private byte[] data;

	public long getAcquisitionTime() {
		return acquisitionTime;
	}

	public void setAcquisitionTime(long acquisitionTime) {
		this.acquisitionTime = acquisitionTime;
	}

	public long getAcquisitionPeriod() {
		return acquisitionPeriod;
	}

	public void setAcquisitionPeriod(long acquisitionPeriod) {
		this.acquisitionPeriod = acquisitionPeriod;
	}

	public String getStationId() {
		return stationId;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	public String getSensorId() {
		return sensorId;
	}

	public void setSensorId(String sensorId) {
		this.sensorId = sensorId;
	}

	public String[] getStringValues() {
		return stringValues;
	}

	public void setStringValues(String[] stringValues) {
		this.stringValues = stringValues;
	}

	public double[] getDoubleValues() {
		return doubleValues;
	}

	public void setDoubleValues(double[] doubleValues) {
		this.doubleValues = doubleValues;
	}

	public boolean[] getBooleanValues() {
		return booleanValues;
	}

	public void setBooleanValues(boolean[] booleanValues) {
		this.booleanValues = booleanValues;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

}

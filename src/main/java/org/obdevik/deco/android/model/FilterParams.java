package org.obdevik.deco.android.model;

import java.io.Serializable;

/**
 * The settings and noise values an image filter ran with. The filters fill it and hand it out
 * through getFilterParams; it is stored with each saved observation.
 */
public final class FilterParams implements Serializable {

	private static final long serialVersionUID = 1L;

	public int sampleSize;
	public int minPixels;
	public int maxPixels;
	public int redNoise;
	public int greenNoise;
	public int blueNoise;
	public int pixelValueThreshold;

}

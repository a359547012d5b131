/*
 * Counts hits per integer index in a fixed range and ignores indexes outside 0 to limit-1.
 */
package org.obdevik.deco.android.model;

public final class ValuesDistribution {

	private int[] values;
	
	public ValuesDistribution (int limit) {
		values = new int[limit];
	}
	
	public void increment(int index) {
		if (index < 0 || index > values.length-1)
			return;
		values[index]++;
	}
	
	/**
	 * For a positive total, returns the highest index with a count, or -1 when every count is
	 * zero.
	 */
	public int computeGreatestNonZero(float total) {
		int result = -1;
		for (int i = values.length-1; i >= 0; i--) {
			float value = values[i] / total;
			if (values[i] < 1)
				continue;
			if (value > 0.0) {
				result = i;
				break;
			}
		}
		return result;
	}
}

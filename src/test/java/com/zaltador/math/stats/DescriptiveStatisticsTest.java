/*
 * Tests for DescriptiveStatistics on long values: running mean, deviation, min, max, last, sum and
 * count, and a reset whenever a value's square overflows a long.
 */
package com.zaltador.math.stats;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DescriptiveStatisticsTest {

    @Test
    public void computesRunningStatistics() {
        DescriptiveStatistics stats = new DescriptiveStatistics();
        assertEquals(0.0, stats.getMean(), 0);
        stats.addValue(4);
        assertEquals(0.0, stats.getStdDev(), 0);
        stats.addValue(2);
        assertEquals(3.0, stats.getMean(), 0);
        // For 4 and 2 the mean is 3 and the squared deviations sum to 2; dividing by n-1 = 1 gives
        // a deviation of sqrt(2).
        assertEquals(Math.sqrt(2), stats.getStdDev(), 1e-12);
        assertEquals(2, stats.getMin());
        assertEquals(4, stats.getMax());
        assertEquals(2, stats.getLast());
        assertEquals(6, stats.getSum());
        assertEquals(2, stats.getCount());
        // The mean prints as 3 without decimals, and the deviation is rounded to three places.
        assertEquals(true, stats.toString().contains("mean=3\n, dev=1.414\n}"));
    }

    @Test
    public void overflowingSquaresStartOver() {
        DescriptiveStatistics stats = new DescriptiveStatistics();
        stats.addValue(5);
        // 4000000000 squared is 1.6e19, above Long.MAX_VALUE, about 9.22e18. Everything is reset,
        // including the earlier 5, so min returns to Long.MAX_VALUE.
        stats.addValue(4000000000L);
        assertEquals(0, stats.getCount());
        assertEquals(Long.MAX_VALUE, stats.getMin());
        stats.addValue(7);
        assertEquals(7.0, stats.getMean(), 0);
        // a square that wraps to a positive long
        stats.addValue(5000000000L);
        assertEquals(0, stats.getCount());
    }
}

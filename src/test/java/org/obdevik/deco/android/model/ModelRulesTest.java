/*
 * Plain JUnit tests of ValuesDistribution's counting and range rules and of how StatusData keeps
 * its last status time.
 */
package org.obdevik.deco.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ModelRulesTest {

    @Test
    public void distributionGivesGreatestCountedValueAndIgnoresOutOfRange() {
        // A size of 100 gives the range 0–99, so increment(-1) and increment(100) count nothing
        // and the result stays -1.
        ValuesDistribution values = new ValuesDistribution(100);
        assertEquals(-1, values.computeGreatestNonZero(1));
        values.increment(-1);
        values.increment(100);
        assertEquals(-1, values.computeGreatestNonZero(1));
        values.increment(7);
        values.increment(99);
        values.increment(3);
        // With 7, 99 and 3 counted, the result is 99.
        assertEquals(99, values.computeGreatestNonZero(1000));
    }

    @Test
    public void lastStatusTimeIsKeptAsIntervalAndZeroMeansUnset() {
        StatusData status = new StatusData(10000L, 7000L);
        // Constructed as (10000, 7000), the period is the difference, 3000, and the last status
        // time reads back as 7000.
        assertEquals(3000L, status.getAcquisitionPeriod());
        assertEquals(7000L, status.getLastStatusTime());
        try {
            // Setting the last status time on a status with no time throws IllegalStateException.
            new StatusData().setLastStatusTime(7000L);
            fail("status time not set");
        } catch (IllegalStateException expected) {
        }
        try {
            // Equal times give an interval of 0, which reads back as unset and throws.
            new StatusData(10000L, 10000L).getLastStatusTime();
            fail("an interval of 0 reads as unset");
        } catch (IllegalStateException expected) {
        }
    }
}

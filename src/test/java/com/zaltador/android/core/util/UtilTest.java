/*
 * Checks the helpers that run without Android: Queue's FIFO order, its full and empty errors and
 * its capacity rules. It also covers PhoneNumberUtil's ten-digit check and formatting, basename,
 * and SystemUtil's cached device check.
 */
package com.zaltador.android.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The helpers that need no Android; AppManagerTest and FileUtilTest run the others. */
public class UtilTest {

    @Test
    public void queueIsFifoAcrossWrapAndRejectsOverAndUnderflow() {
        // With capacity 3: put a and b, take a, then add c and d. The queue then holds b, c, d and
        // is full.
        Queue queue = new Queue("q", 3);
        queue.put("a");
        queue.put("b");
        assertEquals("a", queue.get());
        queue.put("c");
        // push adds d behind c, as the later get, pop, get order b, c, d shows.
        queue.push("d");
        assertTrue(queue.isFull());
        try {
            queue.put("e");
            fail("full queue took an element");
        } catch (IndexOutOfBoundsException e) {
            assertEquals("queue is full", e.getMessage());
        }
        // pop also takes from the head here, returning c between the two gets.
        assertEquals("bcd", "" + queue.get() + queue.pop() + queue.get());
        assertTrue(queue.isEmpty());
        try {
            queue.get();
            fail("empty queue gave an element");
        } catch (IndexOutOfBoundsException e) {
            assertEquals("queue is empty", e.getMessage());
        }
        try {
            // A capacity of 1 is rejected with IllegalArgumentException; the no-arg constructor
            // uses DEFAULT_SIZE.
            new Queue(1);
            fail("capacity 1 accepted");
        } catch (IllegalArgumentException e) {
            assertEquals(Queue.DEFAULT_SIZE, new Queue().getCapacity());
        }
    }

    @Test
    public void phoneNumbersAreCheckedAndFormatted() {
        // A phone number must be exactly ten digits: a letter, nine digits or null all fail.
        assertTrue(PhoneNumberUtil.isPhoneNumber("5551234567"));
        assertFalse(PhoneNumberUtil.isPhoneNumber("555123456x"));
        assertFalse(PhoneNumberUtil.isPhoneNumber("555123456"));
        assertFalse(PhoneNumberUtil.isPhoneNumber(null));
        assertEquals("(555) 123-4567", PhoneNumberUtil.formatPhoneNumber("5551234567"));
        // Null and empty both format as "No Caller Id". Input that is not a ten-digit number comes
        // back unchanged, as with "BLOCKED".
        assertEquals("No Caller Id", PhoneNumberUtil.formatPhoneNumber(null));
        assertEquals("No Caller Id", PhoneNumberUtil.formatPhoneNumber(""));
        assertEquals("555123456x", PhoneNumberUtil.formatPhoneNumber("555123456x"));
        assertEquals("BLOCKED", PhoneNumberUtil.formatPhoneNumber("BLOCKED"));
    }

    @Test
    public void basenameIsTheTextAfterTheLastSlash() {
        assertEquals("c.txt", StringUtil.basename("/a/b/c.txt"));
        // A trailing slash leaves an empty basename.
        assertEquals("", StringUtil.basename("a/b/"));
        assertEquals("c", FileUtil.basename("c"));
    }

    @Test
    public void deviceCheckReadsOsArchOnce() {
        // System properties are shared across the JVM, so os.arch is saved here and restored in
        // finally.
        String arch = System.getProperty(SystemUtil.OS_ARCH_KEY);
        try {
            SystemUtil.DeviceCheckCompleted = false;
            System.setProperty(SystemUtil.OS_ARCH_KEY, SystemUtil.OS_ARCH_EMULATOR_VALUE);
            assertFalse(SystemUtil.isActualDevice());
            System.setProperty(SystemUtil.OS_ARCH_KEY, "armv7l");
            // This is still false after os.arch changes to a real-device value: the emulator
            // answer stays cached until DeviceCheckCompleted is reset.
            assertFalse(SystemUtil.isActualDevice());
            SystemUtil.DeviceCheckCompleted = false;
            assertTrue(SystemUtil.isActualDevice());
        } finally {
            System.setProperty(SystemUtil.OS_ARCH_KEY, arch);
            // Reset so any later caller runs the check again.
            SystemUtil.DeviceCheckCompleted = false;
        }
    }
}

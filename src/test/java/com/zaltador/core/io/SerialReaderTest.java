/*
 * Drives SerialReader on its own thread from a piped stream. Bytes come out of get in the order
 * written, and get with a timeout throws InterruptedException "Timeout" when no byte arrives.
 * Reading stops after cancel, when the queue fills, or at end of stream.
 */
package com.zaltador.core.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.Test;

public class SerialReaderTest {

    private final PipedOutputStream out = new PipedOutputStream();

    /**
     * SerialReader runs as a Runnable; the thread is returned so tests can join it or watch its
     * state.
     */
    private Thread start(SerialReader reader) {
        Thread thread = new Thread(reader);
        thread.start();
        return thread;
    }

    private static void assertTimesOut(SerialReader reader) {
        try {
            reader.get(100);
            fail("get returned without a byte");
        } catch (InterruptedException e) {
            assertEquals("Timeout", e.getMessage());
        }
    }

    @Test
    public void bytesComeOutInOrderThenGetTimesOut() throws Exception {
        SerialReader reader = new SerialReader(new PipedInputStream(out));
        start(reader);
        out.write(new byte[] {1, 2, (byte) 200});
        out.flush();
        assertEquals(1, reader.get(30000));
        assertEquals(2, reader.get(30000));
        // The byte 200 is read back as a negative signed value, so it is masked to compare as
        // unsigned.
        assertEquals(200, reader.get(30000) & 0xFF);
        assertTimesOut(reader);
        out.close();
    }

    @Test
    public void cancelEndsReadingAfterTheNextByte() throws Exception {
        SerialReader reader = new SerialReader(new PipedInputStream(out));
        Thread thread = start(reader);
        out.write(7);
        out.flush();
        assertEquals(7, reader.get(30000));
        // A blocked piped read waits with a timeout, so TIMED_WAITING shows the reader is back
        // inside read before cancel is set.
        while (thread.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(1); // until it waits in read() again
        }
        // Cancel takes effect only once the blocked read returns, so byte 8 is still queued before
        // the thread exits.
        reader.cancel();
        out.write(8);
        out.flush();
        thread.join(30000);
        assertFalse(thread.isAlive());
        assertEquals(8, reader.get(30000));
        assertTimesOut(reader);
    }

    @Test
    public void fullQueueOrEndOfStreamEndsReading() throws Exception {
        // With a queue size of 2, the third byte finds the queue full, which ends the thread with
        // two bytes kept.
        SerialReader reader = new SerialReader(new PipedInputStream(out), 2);
        Thread thread = start(reader);
        out.write(new byte[] {1, 2, 3});
        out.flush();
        thread.join(30000);
        assertFalse(thread.isAlive());
        assertEquals(2, reader.size());
        reader.flush();
        assertEquals(0, reader.size());

        PipedOutputStream closed = new PipedOutputStream();
        thread = start(new SerialReader(new PipedInputStream(closed)));
        // Closing the writer makes the pending read reach end of stream, which also ends the
        // thread.
        closed.close();
        thread.join(30000);
        assertFalse(thread.isAlive());
    }
}

/*
 * Tests for Log output: line format, filtering by maximum level, the static tagged printers, and
 * DateUtil's timestamp text. Before each test System.out is replaced by a stream over an in-memory
 * buffer, and it is restored after the test. printed returns what was written since its last call
 * and empties the buffer, so each assertion sees only the newest output.
 */
package com.zaltador.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Instant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LogTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream console;

    @Before
    public void capture() {
        console = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restore() {
        System.setOut(console);
    }

    private String printed() {
        String s = out.toString();
        out.reset();
        return s;
    }

    @Test
    public void instanceLogPrintsTimestampedLineAtItsLevel() {
        new Log("Net", Log.INFO_LEVEL).i("hello");
        Thread t = Thread.currentThread();
        String line = printed();
        // The expected line is a bracketed GMT timestamp, the thread's name and priority, then
        // level, tag and message, ending in "\n" followed by one more line break.
        assertTrue(line, line.matches("\\[\\d{4}/\\d{2}/\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}\\.\\d{1,3} GMT\\] \\["
                + t.getName() + ", " + t.getPriority() + "\\] INFO: Net: hello\\n\\R"));
    }

    @Test
    public void maxLevelFiltersAllButErrors() {
        // With ERROR_LEVEL as the maximum, only e passes; w, i and d print nothing.
        Log errorsOnly = new Log("A", Log.ERROR_LEVEL);
        errorsOnly.w("w");
        errorsOnly.i("i");
        errorsOnly.d("d");
        assertEquals("", printed());
        errorsOnly.e("e");
        assertTrue(printed().contains("] ERROR: A: e\n"));

        Log warn = new Log("B", Log.WARN_LEVEL);
        warn.i("i");
        assertEquals("", printed());
        warn.w("w");
        assertTrue(printed().contains("] WARN: B: w\n"));
        // The one-argument constructor lets DEBUG through, so its default level admits debug
        // messages.
        new Log("C").d("d");
        assertTrue(printed().contains("] DEBUG: C: d\n"));
    }

    @Test
    public void staticPrintersUseTheirTags() {
        Log.v("T", "verbose");
        assertTrue(printed().contains("] VERBOSE: T: verbose\n"));
        Log.i("T", "info");
        assertTrue(printed().contains("] INFO: T: info\n"));
        Log.e("T", new IllegalStateException("boom"));
        assertTrue(printed().contains("] ERROR: T: java.lang.IllegalStateException: boom\n"));
        Log.e("T", "failed", new RuntimeException());
        // A throwable without a message is printed as its class name, ": " and the word null.
        assertTrue(printed().contains("] ERROR: T: failed: java.lang.RuntimeException: null\n"));
    }

    @Test
    public void dateUtilPadsOnlyTheMonth() {
        long time = Instant.parse("2011-10-02T09:03:07.005Z").toEpochMilli();
        // Given 2011-10-02T09:03:07.005Z, only the month is zero-padded; day, hour, minute and
        // second are not, and 5 milliseconds prints as 5, not 005.
        assertEquals("2011/10/2 9:3:7.5 GMT", DateUtil.timeToString(time));
        assertEquals("1970/01/1 0:0:0.0 GMT", DateUtil.timeToString(0));
    }
}

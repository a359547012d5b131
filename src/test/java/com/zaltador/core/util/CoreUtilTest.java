/*
 * Tests for three helpers: ObjectUtil serialization to bytes and to files, StreamUtil copying and
 * quiet closing, and CircularList cycling. Every failing ObjectUtil call is expected to return
 * null or false rather than throw.
 */
package com.zaltador.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CoreUtilTest {

    /**
     * JUnit creates a new directory before each test and deletes it afterwards, so files written
     * by one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void objectUtilRoundTripsThroughBytesAndFiles() throws Exception {
        ArrayList<String> list = new ArrayList<String>(Arrays.asList("a", "b"));
        // ArrayList equality compares elements, so a deserialized copy passes as equal to the
        // original.
        assertEquals(list, ObjectUtil.deserialize(ObjectUtil.serialize(list)));
        File file = new File(folder.getRoot(), "list.ser");
        assertTrue(ObjectUtil.writeObject(file, list));
        // This reads back through the path-string overload, while the failure test uses the File
        // overload, so both are exercised.
        assertEquals(list, ObjectUtil.readObject(file.getPath()));
    }

    @Test
    public void objectUtilFailuresGiveNullOrFalse() throws Exception {
        assertNull(ObjectUtil.deserialize(null));
        // Three bytes are not a valid serialization stream, so deserialize must catch the failure
        // and return null.
        assertNull(ObjectUtil.deserialize(new byte[] {1, 2, 3}));
        // A plain Object is not Serializable, so serialize returns null instead of throwing.
        assertNull(ObjectUtil.serialize(new Object()));
        assertNull(ObjectUtil.readObject(new File(folder.getRoot(), "missing")));
        // The target is the temporary directory itself, which cannot be opened as a file, so the
        // write reports false.
        assertFalse(ObjectUtil.writeObject(folder.getRoot(), "x"));
    }

    @Test
    public void streamUtilCopiesCountsAndClosesQuietly() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] data = new byte[10000];
        // A nonzero last byte makes a copy that drops the tail fail the array comparison.
        data[9999] = 9;
        assertEquals(10000, StreamUtil.readUntilEOF(new ByteArrayInputStream(data), out));
        assertArrayEquals(data, out.toByteArray());

        // The cast selects the Closeable overload; a null argument must be ignored.
        StreamUtil.close((Closeable) null);
        final boolean[] closed = {false};
        StreamUtil.close(new StringReader("x") {
            public void close() {
                closed[0] = true;
            }
        });
        assertTrue(closed[0]);
        // The test passes only if the IOException thrown by close is swallowed and does not
        // escape.
        StreamUtil.close(new Closeable() {
            public void close() throws IOException {
                throw new IOException("close failed");
            }
        });
    }

    @Test
    public void circularListWrapsAround() {
        CircularList<String> list = new CircularList<String>();
        list.add("a");
        list.add("b");
        // With two elements, three calls give a, then b, then wrap back to a.
        assertEquals("aba", list.next() + list.next() + list.next());
        // Removing index 1 drops "b", so whatever the cursor position, "a" is the only value next
        // can return.
        list.remove(1);
        assertEquals("a", list.next());
    }
}

/*
 * Checks StorageManager under Robolectric. Plain and password-protected objects round trip, and a
 * wrong, missing or under-eight-byte password loads null. External saves create parent directories
 * and overwrite. External writes fail when storage is removed.
 */
package com.zaltador.android.core.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * ArrayList equality compares elements, so a deserialized copy equals this list.
     */
    private final ArrayList<String> object = new ArrayList<String>(Arrays.asList("a", "b"));

    @Before
    public void mountCard() {
        // Each test starts with a mounted card; the last test changes the state for itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void privateObjectsSaveLoadAndDelete() {
        StorageManager.save("plain.ser", object);
        assertEquals(object, StorageManager.load("plain.ser"));
        StorageManager.delete("plain.ser");
        // Loading a deleted name gives null rather than failing.
        assertNull(StorageManager.load("plain.ser"));
    }

    @Test
    public void passwordSavedObjectLoadsBackOnlyWithThePassword() {
        StorageManager.save("secret.ser", object, "password1");
        assertEquals(object, StorageManager.load("secret.ser", "password1"));
        // A wrong password and a missing password both load null, not the object.
        assertNull(StorageManager.load("secret.ser", "wrongkey"));
        assertNull(StorageManager.load("secret.ser"));
        // DESKeySpec needs 8 bytes: a shorter password saves nothing
        StorageManager.save("short.ser", object, "short");
        assertNull(StorageManager.load("short.ser", "short"));
    }

    @Test
    public void externalObjectsStringsAndBytesRoundTripInNewDirectories() throws Exception {
        // Neither a nor b exists yet, so this checks that the save creates the directories.
        String path = folder.getRoot() + "/a/b/list.ser";
        StorageManager.saveToExternalFile(path, object);
        assertEquals(object, StorageManager.loadFromExternalFile(path));

        String text = folder.getRoot() + "/c/text.txt";
        StorageManager.saveToExternalFile(text, "hello");
        // The second save replaces the content, so "hi" after "hello" reads back as exactly "hi"
        // with no leftover bytes.
        StorageManager.saveToExternalFile(text, "hi");
        assertEquals("hi", new String(StorageManager.readFromExternalStorage(text)));
        // The same path also takes a raw byte array and reads it back unchanged.
        StorageManager.saveToExternalFile(text, new byte[] {1, 2});
        assertArrayEquals(new byte[] {1, 2}, StorageManager.readFromExternalStorage(text));

        assertTrue(StorageManager.deleteExternalFile(text));
        // The second delete finds nothing and returns false. The read then gives null, while
        // loadFromExternalFile throws IOException instead.
        assertFalse(StorageManager.deleteExternalFile(text));
        assertNull(StorageManager.readFromExternalStorage(text));
        try {
            StorageManager.loadFromExternalFile(text);
            fail("missing file loaded");
        } catch (IOException expected) {
        }
    }

    @Test
    public void externalWritesNeedMountedStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Read-only still counts as available here, unlike FileUtil.hasSDCard.
        assertTrue(StorageManager.isExternalStorageAvailable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(StorageManager.isExternalStorageAvailable());
        File file = new File(folder.getRoot(), "x.ser");
        try {
            // With storage removed, the save throws IOException with this message and leaves no
            // file behind.
            StorageManager.saveToExternalFile(file, object);
            fail("saved without storage");
        } catch (IOException e) {
            assertEquals("External storage unavailable.", e.getMessage());
        }
        assertFalse(file.exists());
    }
}

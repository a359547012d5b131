/*
 * Runs AppManager, PhoneNumberUtil and FileUtil against Robolectric's shadowed telephony, secure
 * settings, broadcasts and external storage state. The telephony helper grants READ_PHONE_STATE so
 * shadow values can be set and read back. AppManager keeps the device UUID in the static
 * DeviceUUID field after computing it, so the UUID test clears that field by reflection to force a
 * fresh computation.
 */
package com.zaltador.android.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** AppManager's helpers, PhoneNumberUtil's device number and android FileUtil. */
@RunWith(RobolectricTestRunner.class)
public class AndroidUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Grants the phone-state permission on every call, then returns the application's
     * TelephonyManager, whose shadow the tests configure.
     */
    private TelephonyManager telephony() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Test
    public void deviceUuidIsBuiltFromTheDeviceIdsOnce() {
        // Clears any UUID cached by earlier tests so this one computes it from the values set
        // below.
        ReflectionHelpers.setStaticField(AppManager.class, "DeviceUUID", null);
        shadowOf(telephony()).setDeviceId("356938035643809");
        shadowOf(telephony()).setSimSerialNumber("8901");
        Settings.Secure.putString(AppManager.getContext().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        String uuid = AppManager.getDeviceUUID();
        // Expected value: the ANDROID_ID hash gives the most significant bits. The device id hash
        // shifted into the upper 32 bits, OR'd with the SIM serial hash, gives the least
        // significant bits.
        assertEquals(new UUID("a1b2".hashCode(), (long) "356938035643809".hashCode() << 32 | "8901".hashCode()).toString(), uuid);
        shadowOf(telephony()).setDeviceId("other");
        // Changing the device id leaves the result as it was, because the first UUID is cached.
        assertEquals(uuid, AppManager.getDeviceUUID());
        ReflectionHelpers.setStaticField(AppManager.class, "DeviceUUID", null);
        // Clearing the cache makes the next call use device id "other", so the UUID changes.
        assertNotEquals(uuid, AppManager.getDeviceUUID());
    }

    @Test
    public void phoneNumberKeepsTheLastTenCharacters() {
        shadowOf(telephony()).setLine1Number("+15551234567");
        // getDevicePhoneNumber passes the line number through as set, including its +1.
        assertEquals("+15551234567", AppManager.getDevicePhoneNumber());
        // The unformatted number keeps the last ten characters, so "+15551234567" loses "+1". A
        // shorter number stays whole, and a null number becomes an empty string.
        assertEquals("5551234567", PhoneNumberUtil.getDevicePhoneNumberUnformatted());
        shadowOf(telephony()).setLine1Number("12345");
        assertEquals("12345", PhoneNumberUtil.getDevicePhoneNumberUnformatted());
        shadowOf(telephony()).setLine1Number(null);
        assertEquals("", PhoneNumberUtil.getDevicePhoneNumberUnformatted());
    }

    @Test
    public void sendBroadcastSendsTheAction() {
        AppManager.sendBroadcast("org.example.PING");
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the most recently sent broadcast is checked, since the shadow list keeps all
        // broadcasts sent so far.
        assertEquals("org.example.PING", sent.get(sent.size() - 1).getAction());
        assertTrue(AppManager.getAssetManager() != null);
    }

    @Test
    public void fileUtilWritesReadsSplitsAndDeletes() throws Exception {
        String path = folder.getRoot() + "/data.bin";
        assertEquals(3, FileUtil.writeFile(path, new byte[] {1, 2, 3}));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(path).toPath()));
        // openFile gives a stream positioned at the first byte; a missing file gives null instead
        // of throwing.
        assertEquals(1, FileUtil.openFile(path).read());
        assertNull(FileUtil.openFile(path + ".missing"));
        // parseComponents splits at the last slash and keeps the slash on the directory part; a
        // bare name gives an empty directory.
        assertArrayEquals(new String[] {folder.getRoot() + "/", "data.bin"}, FileUtil.parseComponents(path));
        assertArrayEquals(new String[] {"", "name"}, FileUtil.parseComponents("name"));
        assertTrue(FileUtil.deleteFile(path));
        // A second delete returns false because the file is already gone.
        assertFalse(FileUtil.deleteFile(path));
    }

    @Test
    public void sdCardCountsOnlyWhenMountedReadWrite() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(FileUtil.hasSDCard());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // hasSDCard needs a read-write mount; read-only counts as no card.
        assertFalse(FileUtil.hasSDCard());
    }
}

/*
 * Tests for ConfigManager.getModelType, driven by setting the static user-agent and OS strings.
 * modelType resets the cached result first, so each call detects the model afresh.
 */
package org.obdevik.deco.android;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class ConfigManagerTest {

    private static int modelType(String userAgent, String os) throws Exception {
        Field cache = ConfigManager.class.getDeclaredField("DEVICE_MODEL");
        cache.setAccessible(true);
        // -1 marks the model as not yet detected; the field is reached through reflection.
        cache.setInt(null, -1);
        ConfigManager.DEVICE_USER_AGENT = userAgent;
        ConfigManager.DEVICE_OS = os;
        return ConfigManager.getModelType();
    }

    @Test
    public void modelTypeComesFromUserAgentAndKernelFirstMatchWins() throws Exception {
        // google_sdk wins even though Nexus One also appears, so the emulator check comes first.
        assertEquals(ConfigManager.MODEL_EMULATOR, modelType("Dalvik (google_sdk; Nexus One)", "2.6.29"));
        // A 2.6.29-00479 kernel gives G1 despite a Nexus One agent, while 2.6.35 gives Nexus One.
        assertEquals(ConfigManager.MODEL_G1, modelType("Dalvik (Nexus One)", "2.6.29-00479"));
        assertEquals(ConfigManager.MODEL_G1, modelType("Dalvik (HTC Dream)", null));
        assertEquals(ConfigManager.MODEL_NEXUS_ONE, modelType("Dalvik (Nexus One)", "2.6.35"));
        assertEquals(ConfigManager.MODEL_NEXUS_S, modelType("Dalvik (Nexus S)", ""));
        assertEquals(ConfigManager.MODEL_SAMSUNG_INTERCEPT, modelType("SPH-M910", ""));
        assertEquals(ConfigManager.MODEL_HTC_WIDLFIRE, modelType("HTC_A510c", ""));
        // null agent and OS give MODEL_UNKNOWN without an exception.
        assertEquals(ConfigManager.MODEL_UNKNOWN, modelType(null, null));
    }

    @Test
    public void modelTypeIsDetectedOnce() throws Exception {
        assertEquals(ConfigManager.MODEL_NEXUS_S, modelType("Nexus S", ""));
        ConfigManager.DEVICE_USER_AGENT = "google_sdk";
        // Changing the agent after detection does not change the result, because the first answer
        // is cached.
        assertEquals(ConfigManager.MODEL_NEXUS_S, ConfigManager.getModelType());
    }
}

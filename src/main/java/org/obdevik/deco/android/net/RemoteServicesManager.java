package org.obdevik.deco.android.net;

import java.io.IOException;

import org.obdevik.deco.android.model.ControlSettings;

/**
 * Class to provide access to the remote services API.
 */
public final class RemoteServicesManager {
    /**
     * Fetches the control settings document. The response is not parsed,
     * so the result is always null.
     */
    public static ControlSettings getControlSettings() throws IOException {
        // The body is fetched and discarded; only IOException from a failed or non-200 request
        // reaches the caller.
        HttpUtil.getResource(ApiConfig.CONTROL_SETTINGS_URL);
        return null;
    }
}

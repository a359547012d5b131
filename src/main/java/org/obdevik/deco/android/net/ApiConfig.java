/*
 * Collects the remote host constants and builds the control settings URL from whichever host
 * API_HOST selects.
 */
package org.obdevik.deco.android.net;

/**
 * Utility class to hold base urls for remote endpoints.
 */
public final class ApiConfig {
    public static final String PROD_API_HOST = "http://www.api-host.example";

    public static final String BETA_API_HOST = "http://www.api-host.example";

    public static final String DEV_API_HOST = "http://www.api-host.example";

    /**
     * Picks the beta host; CONTROL_SETTINGS_URL is derived from it, so changing this moves that
     * URL too.
     */
    public static final String API_HOST = BETA_API_HOST;

    public static final String CONTROL_SETTINGS_URL = API_HOST + "/ota/deco-control.xml";
}

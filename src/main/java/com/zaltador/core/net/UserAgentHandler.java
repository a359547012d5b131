/*
 * Builds a User-Agent string from app, device, OS and UID fields and sets it on each request as an
 * HttpClient request interceptor. getUserAgent assembles the string lazily and caches it in
 * userAgent. Every field setter clears that cache, so the next request rebuilds the string with
 * the new value. A missing field becomes an "unknown-..." placeholder, and a missing OS version
 * falls back to the JVM's os.version property.
 */
package com.zaltador.core.net;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

public final class UserAgentHandler implements HttpRequestInterceptor {
    public static final String HEADER = "User-Agent";

    /**
     * Cached header value; null means it must be rebuilt on the next getUserAgent call.
     */
    private String userAgent;
    private String appName;
    private String appVersion;
    private String deviceName;
    private String deviceVersion;
    private String osName;
    private String osVersion;
    private String deviceUID;

    public UserAgentHandler() {
	super();
    }

    public String getUserAgent() {
	// Example: appName "App", appVersion "2.1", all other fields null and os.version "10.0" give
	// "App/2.1 unknown-device/unknown-version; unknown-os/10.0; UID=unknown-uid".
	if (userAgent == null) {
	    StringBuilder sb = new StringBuilder();
	    sb.append((this.appName == null ? "unknown-app" : this.appName));
	    sb.append("/");
	    sb.append((this.appVersion == null ? "unknown-version" : this.appVersion));

	    sb.append(" ");
	    sb.append((this.deviceName == null ? "unknown-device" : this.deviceName));
	    sb.append("/");
	    sb.append((this.deviceVersion == null ? "unknown-version" : this.deviceVersion));

	    sb.append("; ");
	    sb.append((this.osName == null ? "unknown-os" : this.osName));
	    sb.append("/");
	    // The system property is read on every rebuild but is used only when osVersion is null.
	    String version = System.getProperty("os.version");
	    if (this.osVersion == null) {
		if (version == null) {
		    version = "unknown-version";
		}
	    }
	    else {
		version = this.osVersion;
	    }
	    sb.append(version);

	    sb.append("; UID=");
	    sb.append((this.deviceUID == null ? "unknown-uid" : this.deviceUID));
	    this.userAgent = sb.toString();
	}
	return this.userAgent;
    }

    /**
     * An explicit value is returned unchanged until any field setter clears it; passing null
     * forces a rebuild from the fields.
     */
    public void setUserAgent(String userAgent) {
	this.userAgent = userAgent;
    }

    public String getAppName() {
	return this.appName;
    }

    public void setAppName(String appName) {
	this.appName = appName;
	this.userAgent = null;
    }

    public String getAppVersion() {
	return this.appVersion;
    }

    public void setAppVersion(String appVersion) {
	this.appVersion = appVersion;
	this.userAgent = null;
    }

    public String getDeviceName() {
	return this.deviceName;
    }

    public void setDeviceName(String deviceName) {
	this.deviceName = deviceName;
	this.userAgent = null;
    }

    public String getDeviceVersion() {
	return this.deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
	this.deviceVersion = deviceVersion;
	this.userAgent = null;
    }

    public String getOsName() {
	return this.osName;
    }

    public void setOsName(String osName) {
	this.osName = osName;
	this.userAgent = null;
    }

    public String getOsVersion() {
	return this.osVersion;
    }

    public void setOsVersion(String osVersion) {
	this.osVersion = osVersion;
	this.userAgent = null;
    }

    public String getDeviceUID() {
	return this.deviceUID;
    }

    public void setDeviceUID(String deviceUID) {
	this.deviceUID = deviceUID;
	this.userAgent = null;
    }

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
	// Removing first leaves exactly one User-Agent header, replacing any that was added earlier.
	request.removeHeaders(HEADER);
	request.addHeader(HEADER, getUserAgent());
    }
}

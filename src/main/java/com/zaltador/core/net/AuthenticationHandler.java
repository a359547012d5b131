/*
 * Adds an Authorization header to outgoing requests, with the domain prefix, a space and the token
 * as its value. A null token means nothing is added. When a token is set, the prefix must be set
 * before any request is processed.
 */
package com.zaltador.core.net;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * adds an authentication token header to outgoing requests
 */
public final class AuthenticationHandler implements HttpRequestInterceptor {

	public static final String AUTHORIZATION_HEADER = "Authorization";

	private String authToken;
	private String domainPrefix;
	

	/** constructor that requires an authentication token */
	public AuthenticationHandler(String authToken) {
		this.authToken = authToken;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public void setDomainPrefix(String domain) {
		this.domainPrefix = domain;
	}

	public String getDomainPrefix() {
		return this.domainPrefix;
	}
	
	/**
	 * adds the authentication header to an HttpRequest 
	 */
	public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
		// The prefix is only checked when a token is present.
		if (this.authToken != null) {
			if (domainPrefix == null) {
				throw new IllegalStateException("domainPrefix == null");
			}
			
			// Leaves an Authorization header already on the request in place rather than adding a
			// second.
			if (!request.containsHeader(AUTHORIZATION_HEADER)) {
				// With prefix "Bearer" and token "abc", the header value is "Bearer abc".
				StringBuilder sb = new StringBuilder(domainPrefix);
				sb.append(" ");
				sb.append(this.authToken);
				request.addHeader(AUTHORIZATION_HEADER, sb.toString() );
			}
		}
	}
}

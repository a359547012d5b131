package com.zaltador.core.net;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * adds an Accept header for <code>application/octet-stream</code>
 * to every request that goes out the door
 */
public final class AcceptOctetStreamHandler implements HttpRequestInterceptor {

	public static final String ACCEPT_HEADER = "Accept";
	public static final String ACCEPT_OCTET_STREAM = "application/octet-stream";
	
	/** default constructor */
	public AcceptOctetStreamHandler() {
		/* do nothing */
	}

	/** adds the Accept header to an HttpRequest */
	public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
		request.addHeader(ACCEPT_HEADER, ACCEPT_OCTET_STREAM);
	}
}

package com.zaltador.core.net;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * adds a Content-Type = <code>application/octet-stream</code>
 * to every request that goes out the door
 */
public final class ContentOctetStreamHandler implements HttpRequestInterceptor {

	/**
	 * Uses addHeader, so a request that already carries a Content-Type gets a second one.
	 */
	public static final String CONTENT_HEADER = "Content-Type";
	public static final String CONTENT_OCTET_STREAM = "application/octet-stream";
	
	/** default constructor */
	public ContentOctetStreamHandler() {
		/* do nothing */
	}

	/** adds the Content-Type header to an HttpRequest */
	public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
		// Runs for every request through a client holding this interceptor, whatever the body.
		request.addHeader(CONTENT_HEADER, CONTENT_OCTET_STREAM);
	}
}

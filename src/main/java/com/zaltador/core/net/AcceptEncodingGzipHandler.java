package com.zaltador.core.net;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * adds an Accept-Encoding header for <code>gzip</code>
 * to every request that goes out the door
 */
public final class AcceptEncodingGzipHandler implements HttpRequestInterceptor {

	public static final String ACCEPT_ENCODING_HEADER = "Accept-Encoding";
	public static final String ENCODING_GZIP = "gzip";
	
	/** default constructor */
	public AcceptEncodingGzipHandler() {
		/* do nothing */
	}

	/** adds the Accept-Encoding header to an HttpRequest */
	public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
		request.addHeader(ACCEPT_ENCODING_HEADER, ENCODING_GZIP);
	}
}

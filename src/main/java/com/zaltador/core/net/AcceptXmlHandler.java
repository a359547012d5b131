package com.zaltador.core.net;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * adds an Accept header for <code>application/xml</code>
 * to every request that goes out the door
 */
public final class AcceptXmlHandler implements HttpRequestInterceptor {

	public static final String ACCEPT_HEADER = "Accept";
	public static final String ACCEPT_XML = "application/xml";
	
	/** default constructor */
	public AcceptXmlHandler() {
		/* do nothing */
	}

	/** adds the Accept header to an HttpRequest */
	public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
		request.addHeader(ACCEPT_HEADER, ACCEPT_XML);
	}
}

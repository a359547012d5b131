package com.zaltador.core.net;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * adds a Content-Type header for <code>application/xml</code>
 * to every request that goes out the door
 */
public final class ContentXmlHandler  implements HttpRequestInterceptor {

	public static final String CONTENT_HEADER = "Content-Type";
	public static final String CONTENT_XML = "application/xml";
	
	/** default constructor */
	public ContentXmlHandler() {
		/* do nothing */
	}

	/** adds the Content-Type header to an HttpRequest */
	public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
		// Appends rather than replaces, so an existing Content-Type is kept alongside this one.
		request.addHeader(CONTENT_HEADER, CONTENT_XML);
	}
}

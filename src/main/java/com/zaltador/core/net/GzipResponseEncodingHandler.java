package com.zaltador.core.net;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.protocol.HttpContext;

/**
 * replaces a <code>gzip</code> encoded response entity
 * with one that reads the decompressed body
 */
public final class GzipResponseEncodingHandler implements HttpResponseInterceptor {

	public static final String ENCODING_GZIP = "gzip";
	
	/** default constructor */
	public GzipResponseEncodingHandler() {
		/* do nothing */
	}

	/** wraps the entity of a gzip encoded HttpResponse */
	public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			Header encoding = entity.getContentEncoding();
			if (encoding != null && ENCODING_GZIP.equalsIgnoreCase(encoding.getValue())) {
				response.setEntity(new GzipDecompressingEntity(entity));
			}
		}
	}
}

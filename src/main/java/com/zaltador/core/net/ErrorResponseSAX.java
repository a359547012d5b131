package com.zaltador.core.net;

import com.zaltador.core.xml.SAXReflectionParser;

import java.lang.reflect.Method;

import org.xml.sax.SAXException;

/**
 * parses an xml error response body into an {@link ErrorResponse}
 * 
 * @see RemoteResourceManager#parseErrorResponse(byte[])
 */
public class ErrorResponseSAX extends SAXReflectionParser {

	/** constructor */
	public ErrorResponseSAX() {
		super(new ErrorResponse());
		// the body's tags are lower case, e.g. errorcode for setErrorCode
		for (Method method : getSetterMap(object).values()) {
			setterMap.put(method.getName().substring(3).toLowerCase(), method);
		}
	}

	@Override
	public ErrorResponse parse(byte[] bytes) throws Exception {
		return (ErrorResponse) super.parse(bytes);
	}

	/** sets the value of a tag that names an ErrorResponse property */
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if (setterMap.containsKey(name)) {
			setValue(object, name, text.toString().trim());
		}
		super.endElement(uri, localName, name);
	}
}

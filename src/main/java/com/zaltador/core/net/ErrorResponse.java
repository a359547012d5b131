/*
 * Holds the error code and the short and long messages of an error response body; ErrorResponseSAX
 * fills it through these setters, matching each lower-cased tag such as shortmessage to
 * setShortMessage.
 */
package com.zaltador.core.net;

/**
 * the error details of an http service response body
 * 
 * @see RemoteResourceManager#parseErrorResponse(byte[])
 */
public class ErrorResponse {

	private String errorCode;
	private String shortMessage;
	private String longMessage;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getShortMessage() {
		return shortMessage;
	}

	public void setShortMessage(String shortMessage) {
		this.shortMessage = shortMessage;
	}

	public String getLongMessage() {
		return longMessage;
	}

	public void setLongMessage(String longMessage) {
		this.longMessage = longMessage;
	}
}

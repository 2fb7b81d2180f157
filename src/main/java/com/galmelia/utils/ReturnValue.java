package com.galmelia.utils;

/**
 * A status and the message shown to the user when it is not STATUS_OK.
 */
public class ReturnValue {

	public enum StatusCode { STATUS_UNKNOWN, STATUS_OK, STAUTS_FAIL }

	private StatusCode statusCode;
	private String message;

	public ReturnValue(StatusCode statusCode, String message) {
		this.statusCode = statusCode;
		this.message = message;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(StatusCode statusCode) {
		this.statusCode = statusCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}

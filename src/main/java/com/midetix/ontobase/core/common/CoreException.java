package com.midetix.ontobase.core.common;

/**
 * The library's checked exception; a numeric code such as 30008 is carried in the message.
 */
public class CoreException extends Exception {
	public CoreException(String message) {
		super(message);
	}

	/**
	 * Only the code reaches the message, as "error 30008".
	 */
	public CoreException(int code) {
		super("error " + code);
	}

	public CoreException(Throwable cause) {
		super(cause);
	}
}

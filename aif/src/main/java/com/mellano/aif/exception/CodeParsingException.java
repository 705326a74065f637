/*
 * Checked exception for parsing failures, created with no message, a message, or a message with
 * the underlying cause.
 */
package com.mellano.aif.exception;

/**
 * Parsing Exception
 * 
 */
public class CodeParsingException extends Exception {

	private static final long serialVersionUID = -7671822190537647886L;

	public CodeParsingException() {
		super();
	}

	public CodeParsingException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public CodeParsingException(String msg) {
		super(msg);
	}
}

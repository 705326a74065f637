/*
 * Checked exception for WSDL parsing failures, created with no message, a message, or a message
 * with its cause.
 */
package com.mellano.aif.exception;

/**
 * Wsdl Parsing Exception
 * 
 */
public class WsdlParsingException extends Exception {

	private static final long serialVersionUID = -7671822190537647886L;

	public WsdlParsingException() {
		super();
	}

	public WsdlParsingException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public WsdlParsingException(String msg) {
		super(msg);
	}
}

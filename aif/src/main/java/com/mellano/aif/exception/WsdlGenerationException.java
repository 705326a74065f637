/*
 * Checked exception for WSDL generation failures, created with no message, a message, or a message
 * with its cause.
 */
package com.mellano.aif.exception;

/**
 * Wsdl Generation Exception
 * 
 */
public class WsdlGenerationException extends Exception {

	private static final long serialVersionUID = -7671822190537647886L;

	public WsdlGenerationException() {
		super();
	}

	public WsdlGenerationException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public WsdlGenerationException(String msg) {
		super(msg);
	}
}

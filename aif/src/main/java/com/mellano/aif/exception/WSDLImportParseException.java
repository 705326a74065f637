/*
 * Unchecked exception for WSDL import parse failures. Because it extends RuntimeException, methods
 * can throw it without declaring it, and it can wrap a cause alone.
 */
package com.mellano.aif.exception;

/**
 * WSDL parsing exception
 * 
 */
public class WSDLImportParseException extends RuntimeException {

	private static final long serialVersionUID = -110368313987808502L;

	public WSDLImportParseException() {
		super();
	}

	public WSDLImportParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public WSDLImportParseException(String message) {
		super(message);
	}

	public WSDLImportParseException(Throwable cause) {
		super(cause);
	}
}

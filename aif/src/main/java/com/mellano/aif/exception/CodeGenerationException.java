/*
 * Checked exception for code generation failures, created with no message, a message, or a message
 * with its cause.
 */
package com.mellano.aif.exception;

/**
 * Generation Exception
 * 
 */
public class CodeGenerationException extends Exception {
	
	private static final long serialVersionUID = -1379712847104212754L;

	public CodeGenerationException() {
		super();
	}

	public CodeGenerationException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public CodeGenerationException(String msg) {
		super(msg);
	}
}

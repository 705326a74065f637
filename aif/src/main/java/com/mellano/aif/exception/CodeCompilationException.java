/*
 * Checked exception for compilation failures, created with no message, a message, or a message
 * with its cause.
 */
package com.mellano.aif.exception;

/**
 * Compilation Exception
 * 
 */
public class CodeCompilationException extends Exception {

	private static final long serialVersionUID = -1379712847104212754L;

	public CodeCompilationException() {
		super();
	}

	public CodeCompilationException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public CodeCompilationException(String msg) {
		super(msg);
	}
}

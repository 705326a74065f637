/*
 * Checked exception for failures while cleaning up after generation, created with no message, a
 * message, or a message with its cause.
 */
package com.mellano.aif.exception;

/**
 * Generation cleanup Exception
 * 
 */
public class GenerationCleanupException extends Exception {

	private static final long serialVersionUID = -1379712847104212754L;

	public GenerationCleanupException() {
		super();
	}

	public GenerationCleanupException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public GenerationCleanupException(String msg) {
		super(msg);
	}
}

/*
 * Unchecked connection failure whose message LStr builds from a message id plus either one detail
 * string or a parameter array, optionally wrapping the cause.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.LStr;

public class ConnectionError extends CoreRuntimeException {
	private static final long serialVersionUID = 117945027221841L;

	public ConnectionError() {
	}

	public ConnectionError(String messageId, String errorMessage, Throwable t) {
		super(LStr.make(messageId, errorMessage), t);
	}

	public ConnectionError(String messageId, String errorMessage) {
		this(messageId, errorMessage, null);
	}

	public ConnectionError(String errorNumberOrName, String[] params) {
		this(errorNumberOrName, params, null);
	}

	public ConnectionError(String errorNumberOrName, String[] params, Throwable t) {
		super(LStr.make(errorNumberOrName, params), t);
	}

}

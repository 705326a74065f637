package com.mellano.aif.management;

import mellano.core.CoreRuntimeException;
import mellano.core.strings.LocalizableString;

/**
 * Runtime exception raised by the AIF management (JMX) layer.
 */
public class AifManagementException extends CoreRuntimeException {

	/**
	 * Fixed so serialized instances written by older builds still deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Construct an exception with an exception cause.
	 * 
	 * @param messageString
	 * @param cause
	 */
	public AifManagementException(LocalizableString messageString, Throwable cause) {
		// Passes the cause up so the original stack trace stays attached.
		super(messageString, cause);
	}

	/**
	 * Construct an exception with a localizable string.
	 * 
	 * @param messageString localizable string
	 */
	public AifManagementException(LocalizableString messageString) {
		super(messageString);
	}
}

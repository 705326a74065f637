/*
 * Extends the core exception type to report data map import failures. Callers pass either a
 * localizable message, optionally with a cause, or a plain string message.
 */
package com.mellano.aif.exception;

import mellano.core.CoreException;
import mellano.core.strings.LocalizableString;

public class DataMapImportException extends CoreException {
	private static final long serialVersionUID = 1L;

	public DataMapImportException(LocalizableString messageString, Throwable cause) {
        super(messageString, cause);
    }
	
	public DataMapImportException(LocalizableString messageString) {
        super(messageString);
    }

    public DataMapImportException(String messageString) {
        super(messageString);
    }
    
}

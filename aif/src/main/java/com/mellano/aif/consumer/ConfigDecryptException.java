/*
 * Localizable-message exception, built on CoreRuntimeException, raised when configuration data
 * cannot be decrypted; one constructor also keeps the underlying cause.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;
import mellano.core.strings.LocalizableString;

/**
 * Indicates a failure to decrypt configuration data.
 */

public class ConfigDecryptException extends CoreRuntimeException  
{
	
	private static final long serialVersionUID = 1L;

	public ConfigDecryptException( LocalizableString msg, Throwable cause ) {
		super(msg, cause);
	}
    
	public ConfigDecryptException( LocalizableString msg ) {
		super(msg);
	}	
}

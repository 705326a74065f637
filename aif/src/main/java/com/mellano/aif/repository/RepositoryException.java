/*
 * The repository's failure type, carrying a LocalizableString message and optional cause up to
 * CoreException; ReferencedInterfaceBuilder catches it from loadInterface to log and skip an
 * interface it can't load.
 */
package com.mellano.aif.repository;

import mellano.core.CoreException;
import mellano.core.strings.LocalizableString;

public class RepositoryException extends CoreException {

	/**
	 * A fixed serialVersionUID keeps the serialized form stable across recompiles that don't
	 * change the fields.
	 */
	private static final long serialVersionUID = 1L;

	public RepositoryException(LocalizableString messageString, Throwable cause) {
		super(messageString, cause);
	}
	
	public RepositoryException(LocalizableString messageString) {
		super(messageString);
	}

}

/*
 * A RepositoryException subtype for customization failures that adds no state; both constructors
 * pass the localizable message, and optionally a cause, straight to the parent.
 */
package com.mellano.aif.repository;

import mellano.core.strings.LocalizableString;

public class RepositoryCustomizationException extends RepositoryException {

	public RepositoryCustomizationException(LocalizableString messageString) {
		super(messageString);
	}
	
	public RepositoryCustomizationException(LocalizableString messageString, Throwable cause) {
		super(messageString, cause);
	}
	
}

/*
 * Exception type declared by the datamap parsing methods; it carries a plain message or a
 * localizable string, the latter optionally with a cause.
 */
package com.mellano.aif.datamodel;

import mellano.core.CoreException;
import mellano.core.strings.LocalizableString;

public class DataMapUnsupportedException extends CoreException {
	private static final long serialVersionUID = 1L;

	public DataMapUnsupportedException (LocalizableString string) {
		super (string);
	}

	public DataMapUnsupportedException (String message) {
		super (message);
	}

	public DataMapUnsupportedException (LocalizableString msgStr, Throwable t) {
		super (msgStr, t);
	}
}

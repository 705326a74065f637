package com.mellano.aif.datamodel;

import mellano.core.CoreException;
import mellano.core.strings.LocalizableString;

/**
 * Thrown
 * when an operation is requesting to create a new instance of a data
 * map object that already exists.
 */
public class DataMapDuplicateObjectException
        extends CoreException
{

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new <strong>DataMapDuplicateObjectException</strong>.
	 *
	 * @param messageString a {@link mellano.core.strings.LocalizableString}
	 *                      to get the message from.
	 * @param cause         the cause of the exception, or <i>null</i> if the
	 *                      cause is nonexistent or unknown.
	 */
	public DataMapDuplicateObjectException
	    ( LocalizableString messageString,
	      Throwable         cause )
	{
		// Both constructors pass straight to CoreException. This class adds only its type, so
		// callers can catch duplicates apart from other failures.
		super( messageString, cause );
	}


	/**
	 * Creates a new <strong>DataMapDuplicateObjectException</strong>.
	 *
	 * @param messageString a {@link mellano.core.strings.LocalizableString}
	 *                      to get the message from.
	 */
	public DataMapDuplicateObjectException
	    ( LocalizableString messageString )
	{
		super( messageString );
	}

}

/*
 * Reflection failure carrying a localizable message and, through the two-argument constructor, an
 * underlying cause; both constructors hand their arguments directly to CoreException.
 */
package com.mellano.aif.reflect;

import mellano.core.CoreException;
import mellano.core.strings.LocalizableString;

/**
 * Reflection exception.
 */
public class ReflectionException extends CoreException {

	@SuppressWarnings("compatibility:6202329329440576914")
	private static final long serialVersionUID = 1L;

    public ReflectionException(final LocalizableString messageString, final Throwable cause) {
       super(messageString, cause);
     }

     public ReflectionException(final LocalizableString messageString) {
         super(messageString);
     }
}

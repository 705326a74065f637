/*
 * Exception carrying a caller-supplied localizable message; its package-private constructor limits
 * creation to classes in this package.
 */
package com.mellano.aif.tools;

import mellano.core.CoreRuntimeException;
import mellano.core.strings.LocalizableString;

public 
class InvalidBusIntException extends CoreRuntimeException
{
  private static final long serialVersionUID = 1L;

  InvalidBusIntException(LocalizableString lstr)
  {
    super( lstr );
  }
}

package com.mellano.aif.mapping;

import mellano.core.CoreRuntimeException;
import mellano.core.strings.LocalizableString;

/**
 * Datamap exception class.
 */
public class DatamapException extends CoreRuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * This method is Constructor.
   * @param messageString is the message text retrieved in the current locale
   * @param cause - the cause of the exception
   */
  public DatamapException(LocalizableString messageString, Throwable cause)
  {
    // Unchecked through CoreRuntimeException, so mapping calls need no throws clause.
    super(messageString, cause);
  }

  /**
   * This method is Constructor.
   * @param messageString is the message text retrieved in the current locale
   */
  public DatamapException(LocalizableString messageString)
  {
    // No cause is attached; used for configuration and missing-map errors found locally.
    super(messageString);
  }
}

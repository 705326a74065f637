/*
 * Exception whose message LStr builds from the key "expInvalidOper", the given operId and the
 * localizable cause; only classes in this package can construct it.
 */
package com.mellano.aif.tools;

import mellano.core.CoreRuntimeException;
import mellano.core.strings.LocalizableString;

import com.mellano.aif.LStr;

public
class InvalidOperException extends CoreRuntimeException
{
  private static final long serialVersionUID = 1L;

  InvalidOperException(String operId, LocalizableString cause)
  {
    super( LStr.make( "expInvalidOper", operId, cause ) );
  }
}

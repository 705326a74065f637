package com.mellano.aif.mapping;

import com.mellano.aif.LStr;

/**
 * This exception indicates that a mapping context was not found.
 */
public class MissingMapContextException extends DatamapException
{
  static final long serialVersionUID = 1L;

  /**
   * This method is Constructor.
   * @param ctxName the name of the requested missing mapping context.
   */
  public MissingMapContextException(String ctxName)
  {
    // This is the com.mellano.aif.mapping type; DatamapContext rethrows the separate
    // mellano.epi.mapping type. The message is built from the context name.
    super(LStr.make("expMissingMapCtx", ctxName));
  }

  /**
   * This method is Constructor.
   * @param ctxName the name of the requested missing mapping context.
   * @param t cause
   */
  public MissingMapContextException(String ctxName, Throwable t)
  {
    // Same message as the single-argument form, with the cause attached.
    super(LStr.make("expMissingMapCtx", ctxName), t);
  }
}

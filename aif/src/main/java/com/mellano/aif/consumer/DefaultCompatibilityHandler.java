/*
 * Pass-through compatibility handler: each translate method returns the input map, output map or
 * exception it was given, unchanged, and ignores the session, operation and caller version, so
 * callers of every version see the service's own data.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreSession;

import com.mellano.aif.datamodel.Operation;

import java.util.Map;

/**
 * Default implementation of <code>CompatibilityHandler</code> that returns
 * unmodified inputs,outputs and exceptions.
 */
public class DefaultCompatibilityHandler extends CompatibilityHandler
{
  /**
   * Shared instance; the class has no fields, so one instance can serve every caller.
   */
  public static final DefaultCompatibilityHandler DEFAULT = new DefaultCompatibilityHandler();

  public Map<String, Object> translateInputs(CoreSession coreSession, Operation operation,
      Map<String, Object> inputMap, String callerVersion)
      throws RequiredInputNotSuppliedException, UnsupportedOperationException
  {
    return inputMap;
  }

  public Map<String, Object> translateOutputs(CoreSession coreSession, Operation operation,
      Map<String, Object> serviceOutputsMap, String callerVersion)
      throws RequiredOutputNotSuppliedException
  {
    return serviceOutputsMap;
  }

  public Exception translateException(CoreSession coreSession, Operation operation,
      Exception serviceException, String callerVersion)
  {
    return serviceException;
  }
}

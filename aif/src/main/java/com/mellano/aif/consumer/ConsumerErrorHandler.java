package com.mellano.aif.consumer;

import mellano.core.CoreSession;

import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.Operation;

import java.util.Map;

/**
 * Title: ConsumerErrorHandler
 * Description:  This class allows to handle an error during the consumption process.
 */
public class ConsumerErrorHandler
{

  /**
   * Returns the given exception unchanged, so by default nothing is translated or suppressed.
   */
  public Throwable handleError ( Throwable theException, CoreSession aSession, Operation oper, Binding binding, Map inputs, Map outputs, OperationInfo opInfo )
  {

    return theException;

  }
}

package com.mellano.aif.provider;

import java.util.Map;

/**
 * This interface defines methods to enable user based error
 * customization
 *
 */
public interface ErrorHandler {
   /**
    * This functions gets called by the AIF provider whenever there is an error
    * in an operation or service.   This allows clients to customize the error that is
    * returned to the consumer.  This can be done for any existing error or to
    * create new errors.
    * @param e this is the Throwable (exception/error) that is sent to the consumer
    * @param opName name of the operation where the error occurred
    * @param inputs operation inputs
    * @param outputs operation outputs 
    * @param context operation context 
    * @return this is the exception (exception/error) that is sent to the consumer
    */
   public Exception handleError(Exception e, String opName, Map inputs, Map outputs, OperationContext context);
}

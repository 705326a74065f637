package com.mellano.aif.provider;

import java.util.Map;

/**
 * This class is exists to provide means to defer the service implementation name determination until the runtime.
 * 
 * The primary use case is the runtime when we need to perform the binding determination based on the data provided
 *  by the caller.  
 */
public interface  ServiceNavigator {
   /**
    * Chooses the service name at call time from the operation id, the inputs and the context.
    */
   public String getServiceName(String operationId, Map inputs, OperationContext ctx) throws Exception;
}

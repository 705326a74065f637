/*
 * Provider-side adapter that satisfies the consumer-side CompatibilityHandler by forwarding
 * translateInputs and translateOutputs, with unchanged arguments, to the abstract transalteInputs
 * and transalteOutputs. translateException is left abstract as well. A subclass therefore
 * implements the transalte methods and translateException, while the translate entry points add no
 * behavior of their own.
 */
package com.mellano.aif.provider;

import mellano.core.CoreSession;

import com.mellano.aif.consumer.RequiredInputNotSuppliedException;
import com.mellano.aif.consumer.RequiredOutputNotSuppliedException;
import com.mellano.aif.datamodel.Operation;

import java.util.Map;

public abstract class CompatibilityHandler extends com.mellano.aif.consumer.CompatibilityHandler {

   /**
    * Returns the inputs the operation should receive for a consumer of the given version; it may
    * reject the inputs with RequiredInputNotSuppliedException or UnsupportedOperationException.
    */
   abstract public Map<String, Object> transalteInputs(CoreSession cs, Operation op, Map<String, Object> inputs, String consumerVersion)
   throws RequiredInputNotSuppliedException, UnsupportedOperationException;

   abstract public Map<String, Object> transalteOutputs(CoreSession cs, Operation op, Map<String, Object> outputs, String consumerVersion)
   throws RequiredOutputNotSuppliedException;


   @Override
   public Map<String,Object> translateInputs(CoreSession cs, Operation op, Map<String,Object> inputs, String consumerVersion)
   throws RequiredInputNotSuppliedException, UnsupportedOperationException {
      // just delegate for this implementation
      return transalteInputs(cs, op, inputs, consumerVersion);
   }

   @Override
   public Map<String,Object> translateOutputs(CoreSession cs, Operation op, Map<String,Object> outputs, String consumerVersion)
   throws RequiredOutputNotSuppliedException {
      // just delegate for this implementation
      return transalteOutputs(cs, op, outputs, consumerVersion);
   }


   @Override
   abstract public Exception translateException(CoreSession coreSession, Operation op, Exception e, String consumerVersion);
}

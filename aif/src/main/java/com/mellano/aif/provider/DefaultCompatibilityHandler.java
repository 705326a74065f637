/*
 * Identity compatibility handler: inputs, outputs and exceptions are returned exactly as received,
 * whatever the consumer version.
 */
package com.mellano.aif.provider;

import mellano.core.CoreSession;

import com.mellano.aif.consumer.RequiredInputNotSuppliedException;
import com.mellano.aif.consumer.RequiredOutputNotSuppliedException;
import com.mellano.aif.datamodel.Operation;

import java.util.Map;

/**
 * The default - it does not do anything
 */
public class DefaultCompatibilityHandler extends CompatibilityHandler {

   /**
    * The class holds no fields, so this single shared instance can serve every caller.
    */
   public final static DefaultCompatibilityHandler DEFAULT = new DefaultCompatibilityHandler();

   @Override
   public Map<String, Object> transalteInputs(CoreSession cs, Operation op, Map<String, Object> inputs, String cv)
   throws RequiredInputNotSuppliedException, UnsupportedOperationException {
      return inputs;
   }

   @Override
   public Map<String, Object> transalteOutputs(CoreSession cs, Operation op, Map<String, Object> outputs, String cv) throws RequiredOutputNotSuppliedException {
      return outputs;
   }

   @Override
   public Exception translateException(CoreSession coreSession, Operation op, Exception e, String consumerVersion) {
      return e;
   }
}

/*
 * Handler that ResourceMgr builds from the Tuxedo resource definition and opens with the resource
 * name. createServiceConnection uses that name, so open must run first. executeOperation picks the
 * service name and extra inputs from the binding kind and seeds outputs with data types. It then
 * runs the call on the connection it is given.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreSession;

import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.datamodel.TuxedoBinding;
import com.mellano.aif.datamodel.TuxedoBindingType;

import java.util.HashMap;
import java.util.Map;

class TuxedoResourceHandler extends ResourceHandler
{

   /**
    * Resolves the Tuxedo service to call from the binding and calls
    * TuxedoServiceConnection's executeService() method
    */
   @Override
   public void executeOperation(
         CoreSession session,
         ConnectionBase conn,
         Operation oper,
         Binding binding,
         Map inputs,
         Map outputs,
         OperationInfo ocfg,
         Conversation conv,
         OperPerfTimerData timerData)
         throws Exception
   {
      // Stays null if the binding kind is none of the three handled below.
      String serviceName = null;
      Map extraInputs = new HashMap();

      PerfStatsData.incTuxOpCount();
      TuxedoBinding tuxBinding = (TuxedoBinding) binding;
      TuxedoBindingType tuxType = tuxBinding.getBindingType();
      // Example: with service name "A", indirect service "B" and field "F", DIRECT calls A;
      // INDIRECT calls B with extra input F=A; CB_INDIRECT calls CB_EXESUB with CLFY_SUB=B and
      // F=A.
      if (tuxType == TuxedoBindingType.DIRECT)
      {
         serviceName = tuxBinding.getSvcName();
      }
      else if (tuxType == TuxedoBindingType.INDIRECT)
      {
         serviceName = tuxBinding.getIndirectSvcName();
         extraInputs.put(
               tuxBinding.getIndirectFmlField(),
               tuxBinding.getSvcName());
      }
      else if (tuxType == TuxedoBindingType.CB_INDIRECT)
      {
         serviceName = "CB_EXESUB";
         extraInputs.put("CLFY_SUB", tuxBinding.getIndirectSvcName());
         extraInputs.put(
               tuxBinding.getIndirectFmlField(),
               tuxBinding.getSvcName());
      }
      TuxedoServiceConnection tuxConn = (TuxedoServiceConnection) conn;
      Output[] outs = oper.getOutputParameters();
      // Each output parameter name gets its data type, replacing any value already under that
      // name.
      for (int i = 0; i < outs.length; i++)
      {
         outputs.put(outs[i].getName(), outs[i].getDataType());
      }
      // The last flag is false here, while TuxUtil.execute passes true.
      tuxConn
            .executeService(session, serviceName, extraInputs, inputs, outputs,
                  false);
   }

   /**
    * Creates a new TuxedoServiceConnection object and initializes a connection
    * with the Tuxedo server, and returns the connection object.
    */
   @Override
   public ConnectionBase createServiceConnection(CoreSession session,
         String hostId,
         String userName,
         String password,
         String domain)
   {
      // hostId is used as the connection URL and domain is ignored.
      TuxedoServiceConnection tuxConn = null;
      tuxConn = new TuxedoServiceConnection(getResourceName());
      tuxConn.createTuxedoConnection(session, hostId, userName, password);
      return tuxConn;
   }
}

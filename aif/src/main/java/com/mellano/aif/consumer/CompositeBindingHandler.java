/*
 * Runs a composite binding by starting a root process instance: the operation's inputs are
 * repacked into a RootCreateInput, the process-manager operation is looked up in the
 * OperationStore and invoked through a ServiceContext, and the RootCreateOutput it returns is
 * turned back into the operation's result object. Failures from that invocation are unwound to the
 * deepest cause whose class is one of the operation's declared faults, so callers see the declared
 * exception. The result is written to the outputs map under $Result, or null is put there when
 * there is nothing to return.
 */
package com.mellano.aif.consumer;

import mellano.bpm.ejb.ExecMode;
import mellano.bpm.ejb.RootCreateInput;
import mellano.bpm.ejb.RootCreateOutput;
import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.util.VoClass;
import mellano.epi.session.EpiSessionId;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.CompositeBinding;
import com.mellano.aif.datamodel.Fault;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.repository.OperationStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <br>
 *         Handles invocation of a composite binding by creating a root process
 *         instance of the bound process through the process manager operation.
 * 
 */

public class CompositeBindingHandler implements BindingHandler
{
    /**
     * Identifier of the process-manager operation, looked up in the OperationStore on every call.
     */
    private static final String rootProcOperIdCN = "mellano.bpm.ejb.aif.ProcMgr.createRootProcInst";
    
    /**
     * Execution service used when the binding's service name is blank.
     */
    private static final String defApmSvcCN = "Remote Container Managed";
    

    
    @Override
    @SuppressWarnings("unchecked")
	public void executeOperation
        ( CoreSession session
        , ConnectionBase connBase
        , Operation oper
        , Binding binding
        , Map inputs
        , Map outputs 
        , OperationInfo opInfo
        , Conversation conversation
        , OperPerfTimerData operPerfTimerData
        ) throws Exception
    {
        // Only CompositeBinding instances may be routed here; any other binding fails this cast.
        CompositeBinding compBinding = (CompositeBinding) binding;
        
        /**
         * --------------------------------------------------------------------------------------------------
         * handle RootCreateInput
         * --------------------------------------------------------------------------------------------------
         */
        
        // Get the inputs map
        Map inputMap = ((OperationInputs) inputs.get("$Input")).toMap(); 
        
        // The map taken from the $Input entry becomes the process's input parameters, and the
        // request is set to run in foreground mode.
        RootCreateInput in = new RootCreateInput();
        in.setExecMode(ExecMode.foregroundCN);
        in.setInParams(inputMap);

        // mandatory - unique PO name
        String proc = compBinding.getProcessName(); 
        
        // optional - version string name of a PO version
        String ver;
        // When the binding asks for the latest version, null is passed in place of a version
        // string.
        if (compBinding.useLatestVersion()) 
        {
            ver = null;
        } 
        else 
        {
            ver = compBinding.getVersion();
        }
        
        
        
        /**
         * --------------------------------------------------------------------------------------------------
         * handle apmProcMgr.createRootProcInst interface
         * --------------------------------------------------------------------------------------------------
         */
                
        
        // get the Operation 
        String rootProcOperId = rootProcOperIdCN;
        Operation createRootProcOper = OperationStore.get().queryOperationById(rootProcOperId);
        if (createRootProcOper == null) 
        {
            throw new CoreRuntimeException(LStr.make("expApmIntfNotDef"));
        }
        
        // get the Inputs for the interface
        Input[] sessIdOperInp = createRootProcOper.getInputParameters();
        
        // sanity-check
        int len = sessIdOperInp.length;
        // The four slots filled below are taken by position, so fewer than four declared inputs
        // would overrun the array.
        if (len < 4) {
            throw new CoreRuntimeException(LStr.make("expApmOperInvInp"));
        }
        
        // build the interface input structure for it
        EpiSessionId sessId = EpiSessionId.getPooledSessionId();
        ServiceContext svcCtx = ServiceContext.createContext(session);
        
        HashMap<String, Object> procInputs = new HashMap<String, Object>();
        
        // Inputs are keyed by the names declared on the process-manager operation, in order:
        // pooled session id, process name, version (possibly null), then the RootCreateInput.
        procInputs.put(sessIdOperInp[0].getName(), sessId);
        procInputs.put(sessIdOperInp[1].getName(), proc);
        procInputs.put(sessIdOperInp[2].getName(), ver);
        procInputs.put(sessIdOperInp[3].getName(), in);
    
        // the execution service name; a blank name falls back to the default APM service
        String execSvcName = compBinding.getExecutionServiceName();
        if (execSvcName.trim().length() == 0) {
            execSvcName = defApmSvcCN;
        }
        
        // The caller's application info, if any, is carried over, while the service name comes
        // from the binding.
        OperationInfo opInfoRootProc = new OperationInfo
            ( execSvcName
            , opInfo == null ? null : opInfo.getApplicationInfo()
            );
        
        // Set of ExceptionClasses to throw as checked. 
        Fault[] faults = oper.getFaults();
        // Exception class names of the operation's declared faults, used to choose which cause to
        // rethrow.
        Set<String> faultSet = new HashSet<String>();
        for (Fault fault : faults)
        {
           faultSet.add(fault.getExceptionClassName());
        }
        
                
        Map operationOutputMap; 
        
        /**
         * use the service context to execute the operation
         */
        try 
        {
            operationOutputMap = svcCtx.executeOperation
                ( createRootProcOper.getId()
                , procInputs
                , opInfoRootProc
                );
        }
        catch (Throwable e) 
        {
            // Get to the most specific checked exception
            Throwable th = e;
            // Walks the whole cause chain and keeps the last match, so the deepest declared fault
            // wins: for a wrapper caused by fault A caused by fault B, both declared, B is thrown;
            // with no match the original throwable is kept.
            for (Throwable t=th; t!=null; t=t.getCause()) {
               String cls = t.getClass().getName();
               if (faultSet.contains(cls)) {
                   th = t;
               }
            }
            // Errors and other non-Exception throwables are wrapped so that the declared throws
            // Exception clause holds.
            if (th instanceof Exception) {
                throw (Exception) th;
            } else {
                Exception ex = new Exception(th.getLocalizedMessage(), th);
                throw ex; 
            }
        }
                
        
    
        /**
         * --------------------------------------------------------------------------------------------------
         * handle RootCreateOutput
         * --------------------------------------------------------------------------------------------------
         */
        
        // Instantiate the outputs structure based on the oper's
        // OperationResultsClassName
        
        OperationResults opOutputs = null;
        String resClassName = oper.getOperationResultsClassName();
        // An operation with no output parameters uses the shared VoidResults instance; otherwise
        // the result class named by the operation is instantiated, its name trimmed first so
        // padded names still resolve.
        if (oper.getOutputParameters().length > 0) {
            if (resClassName != null) {
                resClassName = resClassName.trim();
            }
            if (resClassName != null && resClassName.length() > 0) {
                try {
                    opOutputs = (OperationResults) VoClass.newInstance(resClassName);
                } catch (Exception e) {
                    throw new CoreRuntimeException(LStr.make("expUnabletoInstantiateClass"
                            , new String[]
                            { compBinding.getType().toString(), compBinding.getName(), resClassName }), e);
                }
            }
        } else {
            // VoidResults
            opOutputs = ServiceContext.s_VoidResults;
        }
        
        RootCreateOutput out = null; 
        // Only the first RootCreateOutput among the returned values is used; other values in the
        // map are ignored.
        Iterator it = operationOutputMap.values().iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof RootCreateOutput) {
                out = (RootCreateOutput) obj;
                break;
            }
        }
        // The result object is filled from the process output parameters only when the operation
        // returns something and a RootCreateOutput came back; otherwise $Result is put as null.
        if (!(opOutputs instanceof VoidResults) && out != null) {
            // Build Result (if needed)
            opOutputs.fromMap(out.getOutParams());

            outputs.put("$Result", opOutputs);
        } else {
            // return Result
            outputs.put("$Result", null);
        }        
    }
}

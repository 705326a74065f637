package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.AdapterBinding;
import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.Fault;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.mapping.DatamapContext;
import com.mellano.aif.mapping.DatamapInfo;
import com.mellano.aif.repository.OperationStore;
import com.mellano.aif.util.ClassUtil;

import java.util.Map;

/**
 * Handler for bindings of type [AdapterBinding].
 */
public class AdapterBindingHandler implements BindingHandler {

    /**
     * Executes the target operation of an adapter binding, applying the
     * input/output datamaps and the fault mapping.
     * 
     * @param session the core session
     * @param conn the connection
     * @param oper the abstract operation
     * @param binding the adapter binding
     * @param inputs the operation inputs
     * @param outputs the operation outputs
     * @param operationInfo the operation info
     * @throws Exception if unable to execute the operation
     */
    public void executeOperation(
        CoreSession session, ConnectionBase conn, Operation oper, Binding binding, Map inputs, Map outputs, OperationInfo operationInfo,
        Conversation conversation, OperPerfTimerData perfData)
        throws Exception {

        long startTime = 0;
        long execTime = 0;
        // Throws ClassCastException if a binding of another type is routed here.
        AdapterBinding adBinding = (AdapterBinding) binding;
        
        // Counted on every call, including calls that later fail.
        PerfStatsData.incAdapterBindingOpCount();
        
        //-- Comments: We are getting the perf data for this operation only, 
        // not for any transitive (adapter) binding...
        // is this the desired functionality?
        startTime = System.currentTimeMillis();

        /*
         * 1. Call input datamapping. That is the mapper associated with this binding.
         */
        Object mappedInput, mappedResult;
        DatamapContext mapCtx = null;
        DatamapInfo mapInfo = null;
        String inputMap = adBinding.getInputMapName();
        // A missing input or a VoidInputs marker means the target is called with null.
        Object input = inputs.get("$Input");
        if (input == null || input instanceof VoidInputs) {
            mappedInput = null;
        } else {
            // A whitespace-only map name counts as no map, and the input passes through unmapped.
            if (inputMap == null || inputMap.trim().length() < 1)
            //Comments: The input datamap name is null/empty
            {
                mappedInput = input;
            } else // Comments: For input mapping, we need a DatamapContext
            {
                // This context is reused for output mapping, so both directions share one context
                // when both maps are set.
                mapCtx = DatamapContext.createContext(session);
                mapInfo = operationInfo == null ? null : operationInfo.getDatamapInfo();
                if (mapInfo == null) { 
                     // Without datamap info the mapper gets null contexts rather than failing.
                     mappedInput = mapCtx.mapWithContext(inputMap, input, null);
                } else {
                    mappedInput = mapCtx.mapWithContext(inputMap, input, mapInfo.getInputContexts());
                }
            }
        }

        /*
         * 2. Get the appropriate implementation for the operation.
         */
        ServiceContext svcCtx = ServiceContext.createContext(session);

        /*
         * 2.1. Build and set our internal operationInfo object. The target
         * service name is obtained directly from the binding.
         */
        OperationInfo opInfoNew = new OperationInfo();
        // Only the service name and application info are carried over; nothing else from the
        // caller's operationInfo reaches the target.
        opInfoNew.setServiceName(adBinding.getTargetServiceName());

        // Also propagate the application info if any:
        if (null != operationInfo)
            opInfoNew.setApplicationInfo(operationInfo.getApplicationInfo());

        // Measured from the start of the method, so this time also covers context creation and
        // building opInfoNew.
        execTime = System.currentTimeMillis() - startTime;
        perfData.setAdapterInputDMTime(execTime);

        /*-- 
         * 3. Issue the remote request with the new operationInfo.
         * TODO do we have asmTicket propagation?
         */
        Object retVal = null;
        try {
            startTime = System.currentTimeMillis();
            retVal = svcCtx.executeOperation(adBinding.getTargetOperationName(), mappedInput, opInfoNew, conversation, perfData, false);
        } catch (Exception ex) {
            /*-- 
             * 3.1 We don't have a result, so prepare for error...
             *     Comments: Instead of relying on printStackTrace we'll handle the exceptions ourselves.
             *     Get EXCEPTION class:  concrete->abstract->rethrow
             *     Let's build the fault catching scheme step by step. 
             * 3.1.1. Get the concrete operation. 
             *        The adapter binding knows more than the abstract business
             *        interface signature exactly to what is bound.
             */
            Operation concreteOper = OperationStore.get().queryOperationById(adBinding.getTargetOperationName());

            //Could be a RunTimeException as well (well known exception)
            if (concreteOper == null)
                throw ex;

            /*-- 
             * 3.1.2. If the following flag is set, then the checks of the
             * scenario Concrete->Abstract->Thrown are omitted by the
             * consumer. The benefit is a performance improvement on the
             * consumer side, but the drawback is the inability to trace
             * exceptions to their source.
             */
            if (!adBinding.isUsingFaultMappingClass()) {

                /*-- 
                 * 3.1.2.1. Get the qualified name of the concrete exception.
                 *          Find concrete operation's exception within its faults (concreteExName).
                 *          If the detailed culprit is not found just rethrow the received exception and break out.
                 *          TODO handle the case where getExceptionClassName returns null.
                 */
                String concreteExName = null;
                // Matching uses the exact runtime class name, so a subclass of a declared fault
                // class finds no match.
                String concreteExClsName = ex.getClass().getName();
                Fault[] concreteOperFaults = concreteOper.getFaults();
                // The first fault with a matching class name wins.
                for (int i = 0; (concreteExName == null) && (i < concreteOperFaults.length); i++) {
                    if (concreteExClsName.compareTo(concreteOperFaults[i].getExceptionClassName()) == 0) {
                        concreteExName = concreteOperFaults[i].getName();
                    }
                }

                // The concrete exception was not found just rethrow the received exception 
                //TODO in desperate needs of trace. The concrete exception could have not been thrown by the wrapped concrete operation...
                // Check for exception run time and so on....
                if (concreteExName == null)
                    throw ex;

                /*-- 
                 * 3.1.2.2. Map back to the corresponding abstract exception (abstractExName).
                 *          Find concrete exception in the list of concrete to abstract exception pairs.
                 *          If the concrete exception is not found in faultmap of the abstract operation's binding
                 *          just rethrow the received exception and break out.  
                 */
                String[][] faultsMap = adBinding.getFaultMapping();
                String abstractExName = null;
                // Each row is a concrete-name, abstract-name pair and needs at least two entries;
                // the first matching row wins.
                for (int i = 0; (abstractExName == null) && (i < faultsMap.length); i++) {
                    if (concreteExName.compareTo(faultsMap[i][0]) == 0) {
                        abstractExName = faultsMap[i][1];
                    }
                }

                //The abstract exception was not found just rethrow the received exception
                if (abstractExName == null)
                    throw ex;

                /*-- 
                 * 3.1.2.3. Get the qualified name of the corresponding abstract exception (abstractExClsName)
                 *          Find the abstract exception within the abstract operation.
                 *          If the abstract exception is not found just rethrow the received exception and break out.
                 *          TODO handle the case where getExceptionClassName returns null.
                 */
                String abstractExClsName = null;
                Fault[] abstractOperFaults = oper.getFaults();
                for (int i = 0; (abstractExClsName == null) && (i < abstractOperFaults.length); i++) {
                    // The abstract fault is looked up by name on the abstract operation, not on
                    // the concrete one.
                    if (abstractExName.compareTo(abstractOperFaults[i].getName()) == 0)
                        abstractExClsName = abstractOperFaults[i].getExceptionClassName();
                }

                //Just rethrow
                if (abstractExClsName == null)
                    throw ex;

                // Comments: If resolved abstract name and concrete name are equal (mean both exceptions are the same)
                // just rethrow the exception.  
                if (abstractExClsName.compareTo(concreteExClsName) == 0) {
                    // Both sides name the same class, so the received exception is thrown
                    // unchanged.
                    throw ex;
                }

                //3.1.2.4. Simple check (pretty paranoid if you ask me),
                //   make sure the abstract exception exists and extends exception.  

                //Comments: If the name is not resolvable just rethrow the exception... 
                //          To avoid ClassNotFoundException in case we don't have access to the exception class.
                Class abstractExCls = null;
                try {
                    abstractExCls = ClassUtil.safeForName(abstractExClsName);
                    // A class that is not an Exception is treated like an unresolvable one, and
                    // the received exception is rethrown.
                    if (Exception.class.isAssignableFrom(abstractExCls)) {
                        // <- the only valid case
                    } else {
                        abstractExCls = null; //Exception is not extendable 
                    }
                } catch (ClassNotFoundException cnfe) {
                    abstractExCls = null; //Exception is not resolvable just rethrow the received exception   
                }

                //Just rethrow the received exception
                if (abstractExCls == null)
                    throw ex;

                //3.1.2.5. Get the new exception instance out of the received exception
                Exception retEx = new ExceptionMapper().map(abstractExCls, ex);
                throw retEx;
            } else {
                /*-- 
                 * 3.1.3 Only class instance mapping is allowed. That option accounts
                 * the case where the concrete operation is not opened.
                 * 3.1.3.1 Check it.
                 *         Let's get the name of the fault mapping class.
                 */
                String fltMapClsName = adBinding.getFaultMappingClassName();
                // A blank mapping class name is a configuration error and replaces the received
                // exception instead of rethrowing it.
                if ((fltMapClsName == null) || (fltMapClsName.trim().length() <= 0))
                    //Comments: Empty/null or not set.
                    throw new CoreRuntimeException(LStr.make("expInvalidFaultMapClsName"));

                // A new adapter instance is created on every failure, so the class needs a public
                // no-argument constructor. Instantiation errors propagate as they are.
                try {
                    //Comments 3.1.3.2.  Let's get a new instance of the fault mapping class.
                    //                   Check if the fault mapping extends the interface. 
                    Object obj = ClassUtil.safeForName(fltMapClsName).newInstance();

                    if (obj instanceof ExceptionAdapter) {

                        //Comments 3.1.3.3. Let's call the fault mapping and buckle up...
                        //                   Check the return value.
                        //                   Throw the expectedly received exception.                  
                        //                   Throw an exception if the mapping failed(execute returns null).                
                        ExceptionAdapter excepAdp = (ExceptionAdapter) obj;
                        // The adapter must return an Exception or null. Any other Throwable fails
                        // the cast below.
                        Throwable adpExec = excepAdp.adapt(ex, concreteOper, oper, adBinding);
                        if (adpExec != null) {
                            throw (Exception) adpExec;
                        }
                        // A null result from the adapter means the adapter cannot map this
                        // exception; the original is kept as the cause.
                        throw new ExceptionNotMappableException(LStr.make("expUnhandledExcepFaultMap", fltMapClsName, ex.getClass() + " - "
                                + ex.getMessage()), ex);

                    } //End 3.1.3.2
                    //Comments: Do this check where the class is loaded to avoid further
                    // check and avoid hacks around java pecularities like:  (myClass) myObj.getClass().newInstance()
                    else {
                        // Thrown inside the try but not caught by the ClassNotFoundException
                        // handler below, so it reaches the caller.
                        throw new CoreRuntimeException(LStr.make("expClsNoInterface", fltMapClsName, ExceptionAdapter.class.getName()));
                    }
                }
                catch (ClassNotFoundException cnf) {
                    //Comments: The given fault mapping class is not found, report it with the received exception as cause
                    throw new ExceptionNotMappableException(LStr.make("expFaultMapClsNotFound", fltMapClsName), cnf);
                }
            } //End 3.1.3
        }

        // Reached only when the call returned normally, because every branch of the catch throws;
        // failed calls never record this time.
        execTime = System.currentTimeMillis() - startTime;
        perfData.setAdapterConcreteOpTime(execTime);
        startTime = System.currentTimeMillis();

        /*
         * 4.Map the result using the output mapper (if any).
         */
        String outputMap = adBinding.getOutputMapName();

        if (retVal == null || retVal instanceof VoidResults) {
            mappedResult = null;
        } else {
            if (outputMap == null || outputMap.trim().length() < 1)
            //Comments: output datamap name is null/empty
            {
                mappedResult = retVal;
            } else {
                /*
                 * We keep the top service datamap context, or create one if
                 * none has been created.
                 */
                if (mapCtx == null) {
                    // The context is created here only when the input side did not map, and
                    // mapInfo is fetched along with it.
                    mapCtx = DatamapContext.createContext(session);
                    mapInfo = operationInfo == null ? null : operationInfo.getDatamapInfo();
                }
                if (mapInfo == null) {
                    mappedResult = mapCtx.mapWithContext(outputMap, retVal, null);
                } else {
                    // Output mapping uses the output contexts, while input mapping used the input
                    // contexts.
                    mappedResult = mapCtx.mapWithContext(outputMap, retVal, mapInfo.getOutputContexts());
                }
            }
        }

        execTime = System.currentTimeMillis() - startTime;
        perfData.setAdapterDMOuputTime(execTime);

        // Always written, and holds null when the target returned nothing or returned VoidResults.
        outputs.put("$Result", mappedResult);
    }
}

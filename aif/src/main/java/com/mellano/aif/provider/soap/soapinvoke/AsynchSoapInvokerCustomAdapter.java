package com.mellano.aif.provider.soap.soapinvoke;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.consumer.OperationInputs;
import com.mellano.aif.consumer.OperationResults;
import com.mellano.aif.provider.Constants;
import com.mellano.aif.provider.soap.SoapRequest;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Custom adapter associated with operation that invokes SOAP service.
 * Thread with soap invoke job is created.
 * Operation does not return any result to callee thread thus asynchronous.
 */
public class AsynchSoapInvokerCustomAdapter extends SynchSoapInvokerCustomAdapter {

    /**
     * A cached pool starts new threads as needed, with no upper bound on how many run at once.
     */
    protected static ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * Submits the SOAP request for processing in another thread.
     * No results are set.
     *
     * @param session The session
     * @param inputs  The inputs
     * @param results The results
     * @throws Exception
     */
    public void execute(CoreSession session, OperationInputs inputs, OperationResults results)
            throws Exception {

        // Unpack the inputs payload
        SoapInvokeBeginExecuteInputs execInputs = (SoapInvokeBeginExecuteInputs) inputs;
        SoapRequest req = execInputs.getRequest();
        if(req==null) {
            throw new CoreRuntimeException(LStr.make("expSoapRequestMissing"));
        }

        // invoke the target adaptor in new thread and return immediately.
        _execute(req);
    }

    /**
     * Executes ws invocation in async manner
     * @param request
     * @return always null
     * @throws Exception
     */
    protected String _execute(final SoapRequest request) throws Exception {

        //invoke the target soap service in another thread
        Callable<String>  task = new Callable<String>(){
            public String call() throws Exception {
                try {
                    // Qualified super is needed to reach the blocking parent implementation from
                    // inside the anonymous class.
                    return AsynchSoapInvokerCustomAdapter.super._execute(request);
                } catch (Exception e) {
                    Logger.getLogger(Constants.EXCEPTION_LOGGER_NAME)
                            .log(LogLevel.SEVERE, LStr.make("expSoapInvocationFailed"), e);
                    // The Future is discarded, so this rethrow is never seen by the caller; the
                    // log entry is the only record of the failure.
                    throw e;
                }
            }
        };

        threadPool.submit(task);

        // Returns before the SOAP call has run, whether or not it later succeeds.
        return null;
    }

}

package com.mellano.aif.consumer;

import com.mellano.aif.datamodel.Operation;
import com.mellano.config.CNode;

/**
 * The interface that handles the AIF Audit log.
 */
public interface AuditHandler
{
    /**
     * A method used to initialize the AuditHanlder.
     * This is done once in the beginning of a Service Activator process.
     * @param handlerCfg a node that holds all the configuration parameters
     *        for the Audit handler class.
	 */
    void open(CNode handlerCfg);
    
    /**
     * A method that is invocated after an AIF operation activation.
     * @param operation the Operation object that was invocated.
     * @param applicationInfo information on the invocation passed from upper layers.
     * @param addedInfo free object that might describe the status added to the operation.
     *        it is used in the AIF iEvent handling.
	 * @param th the runtime exception that resulted when invoking the operation.
     */
    void log(Operation operation, ApplicationInfo applicationInfo, Object addedInfo, Throwable th);
	
    /**
     * A method to close the Audit handling.
     * This method is called at the end of the Service Activator process.
     */
	void close();
	
}

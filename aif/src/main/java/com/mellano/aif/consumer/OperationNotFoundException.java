package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.LStr;

/**
 * Run-time error that is thrown when a service is not found within the Framework
 */
public class OperationNotFoundException extends CoreRuntimeException
{
    private static final long serialVersionUID = 117944423129689L;
    
    public OperationNotFoundException(String serviceName, Throwable targetError)
    {
        // The message comes from the "expServiceNotFound" key with the service name as its only
        // argument.
        super(LStr.make("expServiceNotFound", new String[]
                { serviceName }), targetError);
    }
}

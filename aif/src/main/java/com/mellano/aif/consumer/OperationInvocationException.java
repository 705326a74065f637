/*
 * Defines the runtime error for a failed service invocation; each constructor builds a localized
 * message through LStr and keeps the cause attached.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.LStr;

/**
 * Run-time error that is thrown when invoking a service fails within the Framework
 */
public class OperationInvocationException extends CoreRuntimeException
{
    private static final long serialVersionUID = 117945300548888L;

    public OperationInvocationException(String serviceName, Throwable targetError)
    {        
        // targetError must be non-null, because its toString() text becomes the second message
        // parameter after the service name.
        super(LStr.make("expOperationInvocationFailed", new String[]
                { serviceName, targetError.toString() }), targetError);
    }
    
    
    public OperationInvocationException(String errorId, String[] params, Throwable targetError)
    {
        // Lets the caller choose the message key and its parameters instead of the fixed
        // invocation-failure key.
        super ( LStr.make(errorId,params) , targetError);     
    }
}

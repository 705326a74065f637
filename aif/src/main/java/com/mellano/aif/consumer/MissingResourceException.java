package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.LStr;

/**
 * Run-time error that is thrown when a service cannot be mapped to a resource within the Framework
 */

public class MissingResourceException extends CoreRuntimeException
{
    private static final long serialVersionUID = 117944423129689L;
	public MissingResourceException(String opName, Throwable targetError)
    {

        // The message comes from the "expMissingResource" key with the operation name as its only
        // argument, and the cause is kept.
        super(LStr.make("expMissingResource", new String[]
                { opName }), targetError);
    }
}

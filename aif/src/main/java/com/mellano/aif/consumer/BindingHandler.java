/*
 * Contract for running one operation through a binding: an implementation gets the session,
 * connection, operation, binding, inputs and timing data, plus an outputs map to fill, as the
 * composite handler does with $Result.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreSession;

import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.Operation;

import java.util.Map;

/**
 * 
 * Generic operation invocation handler.
 *
 */
public interface BindingHandler 
{

    public void executeOperation
        ( CoreSession session
        , ConnectionBase conn
        , Operation o
        , Binding b
        , Map inputs
        , Map outputs 
        , OperationInfo opInfo
        , Conversation conversation
        , OperPerfTimerData operPerfTimerData
        )
        throws Exception;
}

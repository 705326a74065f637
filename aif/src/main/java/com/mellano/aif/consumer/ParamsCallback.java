package com.mellano.aif.consumer;

/**
 * This interface is a callback for handling invocation inputs and results.
 * The contract between ParamsCallback and the AIF consumer is object-based.
 * Implementations of this interface must validate instances types as part of their logic.
 */
public interface ParamsCallback
{
    /**
     * Callback for the inputs of a service invocation.
     * 
     * @param operationName
     * @param inputs
     * @param serviceContext
     * @param conversation
     * @param operationInfo
     */
    public void onInputs(String operationName, Object inputs, ServiceContext serviceContext, 
            Conversation conversation, OperationInfo operationInfo);

    /**
     * Callback for the results of a service invocation.
     * 
     * @param operationName
     * @param inputs
     * @param results
     * @param serviceContext
     * @param conversation
     * @param operationInfo
     */
    public void onResults(String operationName, Object inputs, Object results, ServiceContext serviceContext, 
            Conversation conversation, OperationInfo operationInfo);
    
    
    /**
     * Callback for an error raised by a service invocation.
     * 
     * @param operationName
     * @param inputs
     * @param error
     * @param serviceContext
     * @param conversation
     * @param operationInfo
     */
    public void onError(String operationName, Object inputs, Throwable error, ServiceContext serviceContext, 
            Conversation conversation, OperationInfo operationInfo);

    
}

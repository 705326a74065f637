package com.mellano.aif.consumer;

import mellano.core.CoreSession;

import javax.jms.Message;

/**
 * The interface of the JmsMessageHandler is similar to the JmsMessageHandler that can
 * use a generated Switch event map as its input but also adds an Operation Info that can be
 * used to pass the connection details.
 * 
 *  
 */
public interface ConnectionAwareJmsMessageHandler extends JmsMessageHandler
{

    /**
     * 
     * Fills the JMS Message to be sent based on the operation inputs. Uses the
     * OperationInfo to transmit the connection details.
     * 
     * @param conn The connection client, which includes the JMS session
     * @param session The AIF core session
     * @param connType The AIF connection type (ConnType) determines where and how a JMS message can/will be posted
     * @param inputs the business operation inputs including additional Operation routing settings and target operation qualifier
     * @param opInfo the business operation information & connection details
     * @param message the JMS message to be populated with the provided operation inputs
     */
    void formatMessage
        ( JmsConnectionBase conn
        , CoreSession session
        , String connType
        , OperationInputs inputs
        , OperationInfo opInfo 
        , Message message
        ) throws Exception;
    
}

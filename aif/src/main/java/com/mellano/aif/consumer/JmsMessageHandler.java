package com.mellano.aif.consumer;

import mellano.core.CoreSession;

import javax.jms.Message;

/** JMS send/receive message handler, which is to be implemented by service providers.
 */
public interface JmsMessageHandler {

    /** Returns Java class type of  JMS message. Allowed values are:
	 *<ul>
	 * <li>TextMessage</li>
	 * <li>MapMessage</li>
	 * <li>StreamMessage</li>
	 * <li>ObjectMessage</li>
	 * <li>BytesMessage</li>
	 *</ul>
     * @return the JMS message class
     */
    Class getMessageType();
    
    /** Formats a JMS message and optionally populate some headers.
	 *
	 *@param session Runtime context for the current thread
	 *@param header Optional headers to be set before sending
	 *@param body Formatted body data
	 *@param oper Operation instance for incoming AIF request
	 *@param message Plain JMS message to format
	 *@throws Exception in case of any error
	 */
    void formatMessage(CoreSession session, String header, OperationInputs body,
        OperationInfo oper, Message message) throws Exception;
    
    /** Extracts correlation ID and other contents from a JMS reply message before
	 * passing it to AIF for subsequent processing.
	 *
	 *@param message Plain JMS message to process
	 *@param opInfo Operation instance for reply to AIF
	 *@throws Exception in case of any error
	 */
    void decodeMessage(Message message, OperationResults opInfo) throws Exception;
}

package com.mellano.aif.consumer;

import mellano.core.CoreSession;

import javax.jms.Message;

/** Interface which adds header and reads properties from a JMS message.
 * The interface is called internally by the JMS binding.
 */
public interface JmsMessagePropertiesAdvisor {
    /** Formats a JMS message and optionally populates some properties.
	 *
	 *@param session Runtime context for the current thread
	 *@param header Optional properties to be encoded before sending
	 *@param body Formatted body data
	 *@param oper Operation instance for incoming AIF request
	 *@param message Plain JMS message to format
	 *@throws Exception in case of any error
	 */
	void encodeMessageProperties(CoreSession session, String header, OperationInputs body,
	    OperationInfo oper, Message message) throws Exception;
	/** Extracts correlation ID and other properties from a JMS reply message before
	 * passing it to AIF for subsequent processing.
	 *
	 *@param message Plain JMS message to process
	 *@param opInfo Operation instance for reply to AIF
	 *@throws Exception in case of any error
	 */
	void decodeMessageProperties(Message message, OperationResults opInfo) throws Exception;
}

/*
 * Receives one message from the named JMS resource and copies its collected properties into the
 * results. The message is acknowledged only after that copy succeeds, and the JmsUtil is always
 * closed.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreSession;

import java.util.HashMap;

import javax.jms.Message;

public class AifReceiveJmsOperation extends CustomAdapter {

	public void execute(CoreSession session, OperationInputs inputs,
			OperationResults results) throws Exception {
		
		HashMap outputs = new HashMap();
		JmsUtil jmsUtil = new JmsUtil(session, getResourceName());
		try {
			Message message = jmsUtil.receiveMessageProps(outputs);
			ConsumerUtil.getObjectFromMap(outputs, results);
			if(message != null){
				message.acknowledge();
			}
		} finally {
			jmsUtil.close();
		}
	}
	
}

package com.mellano.aif.consumer;

import mellano.core.CoreSession;

import java.util.HashMap;

/**
 * Sends the operation inputs as a JMS message and returns its message ID.
 */

public class AifSendJmsOperation extends CustomAdapter {
	
	public void execute(CoreSession session, OperationInputs inputs,
			OperationResults results) throws Exception {
			HashMap inputMap = ConsumerUtil.getMapFromObject(inputs);

			// BODY becomes the message body; the remaining inputs are passed separately.
			Object body = inputMap.remove("BODY");

			String messageId = JmsUtil.sendMessage(session, getResourceName(), inputMap, body);

			HashMap outputMap = new HashMap();
			// The JMS message ID is returned under "MessageID".
			outputMap.put("MessageID", messageId);
			ConsumerUtil.getObjectFromMap(outputMap, results);		
	}

}

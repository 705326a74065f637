/*
 * Encodes an operation request as an OperationExecution in a JMS ObjectMessage and decodes the
 * reply. Messages of any other type fail with a ClassCastException.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;

import com.mellano.aif.LStr;
import com.mellano.aif.provider.OperationExecution;

import javax.jms.Message;
import javax.jms.ObjectMessage;

public class AifJmsMessageHandler implements JmsMessageHandler {
	public void decodeMessage(Message msg, OperationResults results) throws Exception {
		Object obj = ((ObjectMessage)msg).getObject();
		if (obj != null && obj instanceof OperationExecution) {
			OperationExecution opExec = (OperationExecution) obj;
			// A fault in the reply is rethrown as is when it is an Exception; any other Throwable
			// is wrapped in CoreRuntimeException.
			if (opExec.getOperationFault() != null) {
				Throwable t = opExec.getOperationFault();
				if (t instanceof Exception)
					throw (Exception) t;
				throw new CoreRuntimeException(LStr.make("expJmsOpFailed", opExec.getOperationFault()), opExec.getOperationFault());
			} else {
				if (opExec.getOperationResults() != null) {
					results.fromMap(opExec.getOperationResults());
				}
			}
		} else {
			// A body that is null or not an OperationExecution is rejected.
			throw new CoreRuntimeException(LStr.make("expInvalidObjInJmsMsg", OperationExecution.class.getName(), msg,obj));
		}
	}

	public void formatMessage(CoreSession session, String operationId,  OperationInputs inputs, OperationInfo operationInfo, Message msg) 
			throws Exception {
	    OperationExecution opExec = new OperationExecution();
	    opExec.setAsmTicket(session.getAsmTicket());
	    opExec.setOperationInfo(operationInfo);
	    opExec.setOperationInputs(inputs.toMap());
	    opExec.setOperationId(operationId);
		((ObjectMessage)msg).setObject(opExec);
	}
	
	public Class getMessageType() {
		return ObjectMessage.class;
	}
	
}

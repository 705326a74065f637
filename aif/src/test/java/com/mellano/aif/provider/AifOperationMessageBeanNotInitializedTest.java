/*
 * Drives AifOperationMessageBean by hand, with a null context and no AIF start. It calls
 * ejbCreate, then onMessage with an ActiveMQ object message carrying an empty OperationExecution.
 * The bean must throw CoreRuntimeException with the not-initialized message instead of processing
 * the message.
 */
package com.mellano.aif.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.apache.activemq.command.ActiveMQObjectMessage;
import org.junit.Test;

import mellano.core.CoreRuntimeException;

/** A message that reaches AifOperationMessageBean before AIF is started is refused (the container gets the error). */
public class AifOperationMessageBeanNotInitializedTest {

    @Test
    public void aMessageArrivingBeforeAifIsStartedIsRefused() throws Exception {
        AifOperationMessageBean bean = new AifOperationMessageBean();
        bean.setMessageDrivenContext(null);
        bean.ejbCreate();
        ActiveMQObjectMessage message = new ActiveMQObjectMessage();
        message.setObject(new OperationExecution());
        try {
            bean.onMessage(message);
            fail("processed a message without AIF");
        } catch (CoreRuntimeException e) {
            assertEquals("AIF is not initialized; the JMS message cannot be processed.", e.getMessage());
        }
    }
}

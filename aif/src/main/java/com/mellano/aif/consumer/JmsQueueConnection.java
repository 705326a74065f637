/*
 * Sends and receives point-to-point messages on one JMS queue, using a session opened on the
 * connection that the base class obtains. The base constructor calls setDestination and
 * createJmsSession, so m_Queue and the session exist before any send or receive. The send, receive
 * and request-reply paths all reach a queue through getQueueSender and getQueueReceiver. These
 * cache one sender and one receiver for m_Queue, and create short-lived ones for any other queue,
 * which are closed after use.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;
import mellano.core.logging.LogLevel;

import com.mellano.aif.LStr;

import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

/**
 * Specific implementation of the consumer-side Point-to-Point/Queue {@link ConnectionBase}-derived
 * class for use with JMS adapter. Concrete implementation of the abstract base class
 * {@link JmsConnectionBase}.
 */
public final class JmsQueueConnection extends JmsConnectionBase {

    /**
     * Target queue for sends and receives; the base class clears it through setDestination(null)
     * when closing.
     */
    protected Queue m_Queue;
    
    /**
     * Producer cached for m_Queue only; created on first use and kept open, since the send path
     * compares against it before closing.
     */
    private QueueSender m_QueueSender;
    private QueueReceiver m_QueueReceiver;

    /**
     * The superclass constructor does the resource lookup, the connection setup and the session
     * creation.
     */
    JmsQueueConnection (String hostId, String userName,
                        String passWord, String resName,
                        ResourceDesc resourceDesc) {
        super(hostId, userName, passWord, resName, resourceDesc);
    }

    protected Session createJmsSession() throws JMSException {
        // Non-transacted session in client-acknowledge mode; every sender and receiver of this
        // connection is created on it.
        QueueSession queueSession = 
                ((QueueConnection)m_JmsConnection).createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
        LOGGER.log(LogLevel.DEBUG,LStr.make("msgJmsSessionCreated","queue",queueSession));
        return queueSession;
    }

    void setQueue(Queue queue) {
        m_Queue = queue;
    }
    
    protected void setDestination(Destination destination) {
        // A destination that is not a Queue fails the cast with ClassCastException; null passes
        // through and clears m_Queue.
        setQueue((Queue)destination);
    }
    
    protected Destination getDestination() {
        return m_Queue;
    }
    
    protected String _sendMessage(Map inputs, Message message, 
            MessageProducerConfig config, Destination destination, 
            Destination replyTo) throws JMSException {
        QueueSender qSender = null;
        try {
            QueueSession queueSession = (QueueSession)m_JmsSession;
            // A null destination means the configured queue, which selects the cached sender; any
            // other queue gets a new sender that the finally block closes.
            Queue q = (destination == null) ? m_Queue : (Queue)destination;
            qSender = getQueueSender(queueSession, q);
            if (qSender == null) {
                throw new CoreRuntimeException(LStr.make("expJmsInvalidQueueTopic", 
                    m_ResourceName));
            }
            
            config.setConfiguration(qSender, -1L);
            
            // A prepared message takes precedence; otherwise the body and properties are built
            // from the inputs map.
            Message m = (message == null) ? createMessage(inputs) : message;
            
            if (replyTo != null) {
                m.setJMSReplyTo(replyTo);
            }
            // Delivery mode and priority come from the message's own headers, and time-to-live
            // comes from the sender.
            qSender.send(m, m.getJMSDeliveryMode(), m.getJMSPriority(),
                    qSender.getTimeToLive());
            // The provider assigns the message ID during send, so it is read only afterwards.
            return m.getJMSMessageID();
        }
        finally {
            try {
                // Only per-call senders are closed; close errors are swallowed so they cannot
                // replace the send result or its exception.
                if (qSender != null && qSender != m_QueueSender) {
                    qSender.close();
                }
            }
            catch(Throwable t) {
                // do nothing.
            }
            qSender = null;
        }
    }
    
    protected Message _receiveMessage(Map outputs) throws JMSException {
        QueueReceiver qReceiver = null;
		try {
            QueueSession queueSession = (QueueSession)m_JmsSession;
            qReceiver = getQueueReceiver(queueSession, m_Queue);
            if (qReceiver == null) {
				throw new ConnectionError("expJmsInvalidQueueTopic", new String[]{m_ResourceName});
			}
            // JMS delivers to receivers only after the connection is started; starting an already
            // started connection has no effect.
            m_JmsConnection.start();
			// Returns null at once when the queue is empty, and in that case outputs are left
			// untouched.
			Message jmsMsg = qReceiver.receiveNoWait();
            if (jmsMsg != null) {
    			extractMessage(jmsMsg, outputs);
            }
            return jmsMsg;
        }
        finally {
            _closeReceiver(qReceiver);
        }
    }
    
    protected Message _sendReceiveMessage(Message message, MessageProducerConfig config) 
    throws JMSException {
        QueueReceiver qReceiver = null;
        TemporaryQueue tempQueue = null;
        try {
            QueueSession queueSession = (QueueSession)m_JmsSession;
            // A new temporary queue for each call gives every request its own reply address.
            tempQueue = m_JmsSession.createTemporaryQueue();
            // Sets JMSReplyTo to the temporary queue, then sends to m_Queue.
            _sendMessage(null, message, config, m_Queue, tempQueue);
            
            qReceiver = getQueueReceiver(queueSession, tempQueue);
            if (qReceiver == null) {
                throw new ConnectionError("expJmsInvalidQueueTopic", 
                    new String[]{m_ResourceName});
            }
            m_JmsConnection.start();
            // Waits up to m_ReceiveTimeout milliseconds and returns null on timeout; under JMS,
            // zero waits until a message arrives.
            Message retMsg = qReceiver.receive(m_ReceiveTimeout);
            return retMsg;
        }
        finally {
            // The receiver is closed before the temporary queue is deleted, because JMS rejects
            // deleting a temporary queue that still has an open consumer.
            _closeReceiver(qReceiver);
            _closeTempQueue(tempQueue);
        }
    }
        
	private void _closeReceiver(QueueReceiver qReceiver) {
		try {
			if (qReceiver != null && qReceiver != m_QueueReceiver) {
				qReceiver.close();
			}
		}
		catch(Throwable t) {
			// do nothing.
		}
		qReceiver = null;
	}

    private void _closeTempQueue(TemporaryQueue tempQueue) {
		try {
            if (tempQueue != null) {
                // Deletion errors are swallowed so that cleanup never replaces the outcome of the
                // exchange.
                tempQueue.delete();
            }            
		}
		catch(Throwable t) {
			// do nothing
		}
        tempQueue = null;
    }
    
    private QueueSender getQueueSender(QueueSession queueSession, Queue queue) throws JMSException {
        QueueSender res;
        // Compares by identity: only the configured queue object reuses the cached sender, which
        // is created lazily on the first call.
        if (m_Queue == queue) {
            if (m_QueueSender == null) {
                m_QueueSender = queueSession.createSender(m_Queue);
            }
            res = m_QueueSender;
        }
        else {
            res = queueSession.createSender(queue);
        }
        return res;
    }
    
    private QueueReceiver getQueueReceiver(QueueSession queueSession, Queue queue) throws JMSException {
        QueueReceiver res;
        // Receivers follow the same rule, so the freshly created temporary reply queue gets its
        // own receiver.
        if (m_Queue == queue) {
            if (m_QueueReceiver == null) {
                m_QueueReceiver = queueSession.createReceiver(queue);
            }
            res = m_QueueReceiver;
        }
        else {
            res = queueSession.createReceiver(queue);
        }
        return res;
    }
}

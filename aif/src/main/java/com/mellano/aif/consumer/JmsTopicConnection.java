/*
 * Topic-based JMS connection that opens a non-transacted, client-acknowledge topic session. It
 * publishes messages to its own topic or another one, reads a pending message from a durable
 * subscription, and performs request-reply through a temporary topic. The publisher for its own
 * topic is created once and reused. Publishers for other topics, subscribers and temporary topics
 * are closed or deleted when each call ends. m_Topic is supplied through setDestination or
 * setTopic.
 */
package com.mellano.aif.consumer;

import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

class JmsTopicConnection extends JmsConnectionBase
{
    protected Topic m_Topic;
    private TopicPublisher m_TopicPublisher;


    JmsTopicConnection(String hostId, String userName, String passWord,
                       String resName, ResourceDesc resourceDesc)
    {
        super(hostId, userName, passWord, resName, resourceDesc);
    }


    protected Session createJmsSession() throws JMSException
    {
        TopicSession topicSession = ((TopicConnection) m_JmsConnection).createTopicSession(false, Session.CLIENT_ACKNOWLEDGE);
        return topicSession;
    }


    void setTopic(Topic topic)
    {
        m_Topic = topic;
    }


    protected void setDestination(Destination destination)
    {
        setTopic((Topic) destination);
    }


    protected Destination getDestination()
    {
        return m_Topic;
    }


    protected String _sendMessage(Map inputs, Message message, MessageProducerConfig config, Destination destination, Destination replyTo) throws JMSException
    {
        TopicPublisher topicPublisher = null;
        try
        {
            TopicSession topicSession = (TopicSession) m_JmsSession;
            // A null destination means the connection's own topic, which also selects the cached
            // publisher.
            Topic t = (destination==null?m_Topic : (Topic)destination);
            
            topicPublisher = getTopicPublisher(topicSession, t);
            if (topicPublisher == null)
            {
                throw new ConnectionError("expJmsInvalidQueueTopic", new String[]{m_ResourceName});
            }
            
            // The handler's settings are applied to the real publisher here, and -1 leaves
            // time-to-live unset unless one is configured.
            config.setConfiguration(topicPublisher, -1);

            // A null message is built from the inputs map instead.
            Message m = message == null ? createMessage(inputs) : message;

            if( replyTo != null )
            {
                m.setJMSReplyTo(replyTo);
            }

            topicPublisher.publish(m);

            // JMS assigns the message ID during publish, so it is read only afterwards.
            return m.getJMSMessageID();
        }
        finally
        {
            try
            {
                // Only publishers that are not cached in m_TopicPublisher are closed, because the
                // cached one is kept for the connection.
                if( topicPublisher != null && topicPublisher != m_TopicPublisher )
                {
                    topicPublisher.close();
                }
            }
            catch (Throwable t)
            {
            }
            topicPublisher = null;
        }
    }


    protected Message _receiveMessage(Map outputs) throws JMSException
    {
        TopicSubscriber topicSubscriber = null;
        try
        {
            TopicSession topicSession = (TopicSession) m_JmsSession;
            // A durable subscriber named by the client ID also gets messages published while it
            // was closed. Closing it later does not remove the subscription.
            topicSubscriber = topicSession.createDurableSubscriber(m_Topic, m_JmsConnection.getClientID());
            if( topicSubscriber == null )
            {
                throw new ConnectionError("expJmsInvalidQueueTopic", new String[]{m_ResourceName});
            }
            
            
            // The connection delivers messages only once it has been started.
            m_JmsConnection.start();

            // Returns at once with null when nothing is waiting, and outputs are then left
            // untouched.
            Message jmsMsg = topicSubscriber.receiveNoWait();
            if( jmsMsg != null )
            {
                extractMessage(jmsMsg, outputs);
            }

            return jmsMsg;
        }
        finally
        {
            _closeSubscriber(topicSubscriber);
        }
    }


    protected Message _sendReceiveMessage(Message message, MessageProducerConfig config) throws JMSException
    {
        TopicSubscriber topicSubscriber = null;
        TemporaryTopic tempTopic = null;
        try
        {
            TopicSession topicSession = (TopicSession) m_JmsSession;
            tempTopic = topicSession.createTemporaryTopic();

            // The subscriber is created before sending, because a non-durable subscriber misses
            // messages published before it exists.
            topicSubscriber = topicSession.createSubscriber(tempTopic);

            _sendMessage(null, message, config, m_Topic, tempTopic);

            if( topicSubscriber == null )
            {
                throw new ConnectionError("expJmsInvalidQueueTopic", new String[]{m_ResourceName});
            }
            
            
            m_JmsConnection.start();

            // Waits up to m_ReceiveTimeout milliseconds, where 0 blocks until a reply arrives. A
            // timeout returns null.
            Message retMsg = topicSubscriber.receive(m_ReceiveTimeout);
            
            
            return retMsg;
        }
        finally
        {
            // The subscriber is closed before the temporary topic is deleted, because JMS refuses
            // to delete a temporary topic that still has consumers.
            _closeSubscriber(topicSubscriber);
            _closeTopic(tempTopic);
        }
    }


    private void _closeSubscriber(TopicSubscriber topicSubscriber)
    {
        try
        {
            if( topicSubscriber != null )
            {
                topicSubscriber.close();
            }
        }
        catch (Throwable t)
        {
        }
        topicSubscriber = null;
    }


    private void _closeTopic(TemporaryTopic tempTopic)
    {
        try
        {
            if( tempTopic != null )
            {
                tempTopic.delete();
            }
        }
        catch (Throwable t)
        {
        }
        tempTopic = null;
    }


    private TopicPublisher getTopicPublisher(TopicSession topicSession, Topic topic) throws JMSException
    {
        TopicPublisher res;
        // Topics are compared by reference, so an equal but distinct Topic object gets a new
        // publisher that is closed after use.
        if (m_Topic == topic)
        {
            if (m_TopicPublisher == null)
            {
                m_TopicPublisher = topicSession.createPublisher(m_Topic);
            }
            res = m_TopicPublisher;
        }
        else
        {
            res = topicSession.createPublisher(topic);
        }
        return res;
    }
}

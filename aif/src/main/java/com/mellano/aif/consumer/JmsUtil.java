package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.BindingType;
import com.mellano.config.CNode;

import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

/**
 * JmsUtil acquires a JMS connection from the resource's connection pool and
 * wraps common messaging features (sending, creating and receiving messages).
 */
public class JmsUtil implements MessageProducerConfig
{
    private String m_ResourceName;
    private ResourceDesc m_ResourceDesc;
    JmsConnectionBase m_connectionBase;
    private CoreSession m_Session;
    /**
     * Field defaults. The constructor replaces them from the resource configuration when its
     * handler is a JmsResourceHandler.
     */
    private int m_DeliveryMode = DeliveryMode.PERSISTENT;
    private int m_Priority = Message.DEFAULT_PRIORITY;
    /**
     * -1 means unset. setConfiguration then falls back to the time to live the connection passes
     * in.
     */
    private long m_TimeToLive = -1;
    private boolean m_DisableMessageID = false;
    private boolean m_DisableMessageTimestamp = false;
    /**
     * Outcome of the most recent call only. close() hands it to the pool when returning the
     * connection.
     */
    private boolean m_connectionError = false;

    Logger LOGGER = Logger.getLogger(JmsUtil.class.getCanonicalName());


    /**
     * Throws CoreRuntimeException when no JMS resource has this name. No connection is taken here;
     * the first send, create or receive takes one from the pool and keeps it until close().
     */
    public JmsUtil(CoreSession session, String resourceName)
    {
        m_ResourceName = resourceName;
        m_Session = session;
        if (logActive())
        {
            LOGGER.log(LogLevel.DEBUG, LStr
                    .make("msgCreatingResourceDesc"));
        }
        m_ResourceDesc = ConsumerUtil.getResourceDesc(resourceName,
                BindingType.JMS);
        if (m_ResourceDesc == null)
        {
            throw new CoreRuntimeException(LStr
                    .make("expConfigConnRequired", m_ResourceName));
        }
        setPropertiesFromConfig();
        PerfStatsData.printStats();
    }

    private boolean logActive()
    {
        if (LOGGER.isLoggable(LogLevel.DEBUG))
            return true;
        return false;
    }


    private void setConnectionErrorFlag(boolean connectionError)
    {
        m_connectionError = connectionError;
    }

    /**
     * @param session
     * @param resourceName -
     *            name of the JMS resource
     * @param msgHeaderProperties -
     *            Map of message header properties to set
     * @param messageBody -
     *            Optional, if specified, it is used as the body of the message
     *            If not specified, key "BODY" within msgHeaderProperties is
     *            used. If for some reasons both are specified, messageBody is
     *            used
     * @return String Message Id of the sent message
     */
    public static String sendMessage(CoreSession session, String resourceName,
            Map msgHeaderProperties, Object messageBody)
    {
        // Borrows a pooled connection for this one call and always returns it, with both error
        // flags true if the send failed. Returns null without error when the pool gives no
        // connection.
        JmsConnectionBase conn = null;
        String msgId = null;
        ConnectionError err = null;
        ResourceDesc resDesc = ConsumerUtil.getResourceDesc(resourceName,
                BindingType.JMS);
        if (resDesc == null)
        {
            throw new CoreRuntimeException(LStr
                    .make("expConfigConnRequired", resourceName));
        }
        try
        {
            if (resDesc != null)
            {
                conn = (JmsConnectionBase) resDesc
                        .getConnectionFromPool(session);
            }
            if (conn != null)
            {
                if (messageBody != null)
                {
                    // Writes into the caller's map, so msgHeaderProperties is modified. A non-null
                    // messageBody replaces any "BODY" entry already present.
                    msgHeaderProperties.put("BODY", messageBody);
                }
                msgId = conn.sendMessage(session, msgHeaderProperties);
            }
        }
        catch (Exception e)
        {
            // Every failure is rethrown as a ConnectionError. err is assigned before the throw so
            // the finally block returns the connection flagged as failed.
            err = ServiceContext.mapToConnectionError(resourceName, resDesc
                    .getProviderUrl(), resDesc.getUserName(), e);
            throw err;
        }
        finally
        {
            if ((conn != null) && (resDesc != null))
            {
                resDesc.returnConnectionToPool(conn, err != null, err != null);
            }
        }
        return msgId;
    }

    /**
     * @param message
     *            to be sent to the destination specified in JMS configuration
     * @return String Message Id of the sent message
     */

    public String sendMessage(Message message)
    {
        String messageId = null;
        ConnectionError err = null;
        try
        {
            // Try to get connection from resource desc.
            if (m_connectionBase == null)
            {
                m_connectionBase = (JmsConnectionBase)m_ResourceDesc.getConnectionFromPool(m_Session);

                // connections are session affinityBased. Hence there should be
                // a warning
                LOGGER
                        .log(LogLevel.WARNING, LStr
                                .make("warnSendingMsgWithDifferentSession"));
            }

            if (m_connectionBase != null)
            {
                messageId = m_connectionBase.sendMessage(m_Session, message,
                        this);
            }
            else
            {
                warnNoJmsConnection();
            }
        }
        catch (Exception e)
        {
            err = ServiceContext.mapToConnectionError(m_ResourceName,
                    m_ResourceDesc.getProviderUrl(), m_ResourceDesc
                            .getUserName(), e);
            throw err;
        }
        finally
        {
            // Each call overwrites the flag, so close() reports only the outcome of the last call.
            setConnectionErrorFlag(err != null);
        }
        return messageId;
    }

    private void warnNoJmsConnection()
    {
        LOGGER.log(LogLevel.WARNING, LStr
                .make("warnNoJmsConnectionAvailable"));
    }

    /**
     * @param destination
     * @param message
     * @return String Message Id of the sent message
     */

    public String sendMessage(Destination destination, Message message)
    {
        String messageId = null;
        ConnectionError err = null;
        try
        {
            // Try to get connection from resource desc.
            if (m_connectionBase == null)
            {
                m_connectionBase = (JmsConnectionBase)m_ResourceDesc.getConnectionFromPool(m_Session);

                // connections are session affinityBased. Hence there should be
                // a warning
                LOGGER
                        .log(LogLevel.WARNING, LStr
                                .make("warnSendingMsgWithDifferentSession"));
            }
            if (m_connectionBase != null)
            {
                messageId = m_connectionBase.sendMessage(m_Session, message,
                        this, destination);
            }
            else
            {
                warnNoJmsConnection();
            }
        }
        catch (Exception e)
        {
            err = ServiceContext.mapToConnectionError(m_ResourceName,
                    m_ResourceDesc.getProviderUrl(), m_ResourceDesc
                            .getUserName(), e);
            throw err;
        }
        finally
        {
            setConnectionErrorFlag(err != null);
        }
        return messageId;
    }


    /**
     * Create a message of the given type through the pooled JMS connection.
     * The newly created message can then be sent with a call to sendMessage.
     * 
     * @param messageTypeClass
     * @return a Message object to be send to this JmsUtil Destination
     */

    public Message createMessage(Class messageTypeClass)
    {
        Message message = null;
        ConnectionError err = null;
        try
        {
            //Try to get connection from resource desc.
            if (m_connectionBase == null)
            {
                m_connectionBase = (JmsConnectionBase)m_ResourceDesc.getConnectionFromPool(m_Session);
                if ((m_connectionBase != null) && logActive())
                {
                    LOGGER
                            .log(
                                    LogLevel.DEBUG,
                                    LStr
                                            .make("msgGettingConnectionFromPool",
                                                    JmsConnectionBase.class
                                                            .getName(),
                                                    Integer.valueOf(
                                                            m_connectionBase
                                                                    .getUseCount())));
                }
            }

            if (m_connectionBase != null)
            {
                message = m_connectionBase.createMessage(m_Session,
                        messageTypeClass);
            }
            else
            {
                warnNoJmsConnection();
            }
        }
        catch (Exception e)
        {
            err = ServiceContext.mapToConnectionError(m_ResourceName,
                    m_ResourceDesc.getProviderUrl(), m_ResourceDesc
                            .getUserName(), e);
            throw err;
        }
        finally
        {
            setConnectionErrorFlag(err != null);
        }
        return message;
    }

    //----------------------------------------------------------------------
    // ------------ Receive methods ------------
    //----------------------------------------------------------------------


    /**
     * Receive a message; if msgProperties is given, the received message id is
     * stored in it under "MessageID".
     * 
     * @param msgProperties
     * @return the received message, or null
     */
    public Message receiveMessageProps(Map msgProperties)
    {
        Message message = null;
        String msgId = null;
        ConnectionError err = null;
        try
        {
            //Try to get connection from resource desc.
            if (m_connectionBase == null)
            {
                m_connectionBase = (JmsConnectionBase)m_ResourceDesc.getConnectionFromPool(m_Session);
                if ((m_connectionBase != null) && logActive())
                {
                    LOGGER
                            .log(
                                    LogLevel.DEBUG,
                                    LStr
                                            .make("msgGettingConnectionFromPool",
                                                    JmsConnectionBase.class
                                                            .getName(),
                                                    Integer.valueOf(
                                                            m_connectionBase
                                                                    .getUseCount())));
                }
            }
            if (m_connectionBase != null)
            {
                message = m_connectionBase.receiveMessage(m_Session,
                        msgProperties);
                // if a message is successfully received then set MessageId in properties Map
                if (message != null)
                {
                    try
                    {
                        // A failure to read the ID leaves "MessageID" unset but still returns the
                        // message.
                        msgId = message.getJMSMessageID();
                        if (msgId != null && msgProperties != null)
                        {
                            msgProperties.put("MessageID", msgId);
                        }
                    }
                    catch (JMSException jmse)
                    {
                    }
                }

                // remove property JMS_RECEIVED_MSG
                if (msgProperties != null)
                {
                    msgProperties.remove("JMS_RECEIVED_MSG");
                }

            }
            else
            {
                warnNoJmsConnection();
            }
        }
        catch (Exception e)
        {
            err = ServiceContext.mapToConnectionError(m_ResourceName,
                    m_ResourceDesc.getProviderUrl(), m_ResourceDesc
                            .getUserName(), e);
            throw err;
        }
        finally
        {
            setConnectionErrorFlag(err != null);
        }
        return message;
    }

    public Message receiveMessage()
    {
        return receiveMessageProps(null);
    }

    /**
     * Returns the held connection (m_connectionBase) to the connection pool and
     * shuts the resource down when it is configured to ignore the connection pool.
     */
    public void close()
    {
        // Never throws, because every exception is ignored. m_connectionBase is nulled so repeated
        // calls never return the same connection twice, and a later call takes a fresh one from
        // the pool.
        try
        {
            CNode resNode = m_ResourceDesc.getResourceNode();
            if (m_connectionBase != null)
            {
                m_ResourceDesc.returnConnectionToPool(m_connectionBase,
                        m_connectionError, m_connectionError);
                m_connectionBase = null;
            }
            
            // With "IgnoreConnectionPool" set, the whole resource is shut down on each close, not
            // just this connection returned.
            if (resNode != null && resNode.getBoolean("IgnoreConnectionPool"))
            {
                m_ResourceDesc.shutdown();
            }
        }
        catch (Exception ex)
        {
            // ignore
        }
    }

    /**
     * A number indicating the delivery mode. Valid values are defined in the
     * interface javax.jms.DeliveryMode: { NON_PERSISTENT (1), PERSISTENT (2) }.
     * 
     * @param deliveryMode
     */
    public void setDeliveryMode(int deliveryMode)
    {
        m_DeliveryMode = deliveryMode;
    }


    /**
     * The message priority level, ranging from 0 to 9. The default value is 4.
     * The JMS API defines 10 levels of message priority, with zero as the
     * lowest priority and 9 as the highest. Clients should consider priorities
     * 0-4 as gradations of normal priority and priorities 5-9 as gradations of
     * expedited priority. Priority is set to 4 by default.
     * 
     * @param priority
     */
    public void setPriority(int priority)
    {
        m_Priority = priority;
    }

    /**
     * 
     * @param timeToLive -
     *            override the default timeToLive in MessageProducer. The value
     *            should be specified in milliseconds
     */
    public void setTimeToLive(long timeToLive)
    {
        m_TimeToLive = timeToLive;
    }

    /**
     * The JMS API defines the JMSMessageID header field, which contains a
     * string value that uniquely identifies each message sent by a provider.
     * If disableMessageID is true, the producer is hinted not to generate
     * message IDs; a provider may choose to ignore this hint.
     * 
     * disableMessageID - default false
     * 
     * @param disableMessageID
     */
    public void setDisableMessageID(boolean disableMessageID)
    {
        m_DisableMessageID = disableMessageID;
    }

    /**
     * This method can be used to improve performance by setting the
     * disableMessageTimestamp for this particular message producer.
     * 
     * Since a provider typically determines its timestamp on a send basis, the
     * setting of the disableMessageTimestamp attribute may have no effect.
     * 
     * disableMessageTimestamp - default false
     * 
     * @param disableMessageTimestamp
     */
    public void setDisableMessageTimestamp(boolean disableMessageTimestamp)
    {
        m_DisableMessageTimestamp = disableMessageTimestamp;
    }

    public int getDeliveryMode()
    {
        return m_DeliveryMode;
    }

    public int getPriority()
    {
        return m_Priority;
    }

    public long getTimeToLive()
    {
        return m_TimeToLive;
    }

    public boolean isDisableMessageID()
    {
        return m_DisableMessageID;
    }

    public boolean isDisableMessageTimestamp()
    {
        return m_DisableMessageTimestamp;
    }

    /**
     * Delivery mode is always applied. Priority is applied only when it differs from the JMS
     * default of 4, so a default here leaves the producer's own priority.
     */
    @Override
    public void setConfiguration(MessageProducer producer, long configTimeToLive)
            throws JMSException
    {
        producer.setDeliveryMode(m_DeliveryMode);

        if (m_Priority != Message.DEFAULT_PRIORITY)
            producer.setPriority(m_Priority);

        // Set TimeToLive. A negative value falls back to the configured one; non-positive results are skipped
        long timeToLive = m_TimeToLive >= 0 ? m_TimeToLive : configTimeToLive;
        if (timeToLive > 0)
            producer.setTimeToLive(timeToLive);

        // These flags are only ever switched on here, never back to false.
        if (m_DisableMessageID)
            producer.setDisableMessageID(true);
        if (m_DisableMessageTimestamp)
            producer.setDisableMessageTimestamp(true);

    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        // Returns a still-held connection to the pool when the object is collected without
        // close().
        close();
    }

    /**
     * Runs once in the constructor. Setter calls made afterwards override these values.
     */
    private void setPropertiesFromConfig()
    {
        if (m_ResourceDesc != null)
        {
            BindingHandler bindingHandler = m_ResourceDesc.getSvcHandler();
            if (bindingHandler instanceof JmsResourceHandler)
            {
                JmsResourceHandler jmsResourceHandler = (JmsResourceHandler)bindingHandler;
                // Take the producer settings from the resource configuration
                this.m_TimeToLive = jmsResourceHandler.m_TimeToLive;
                this.m_Priority = jmsResourceHandler.m_Priority;
                this.m_DeliveryMode = jmsResourceHandler.m_DeliveryMode;
                this.m_DisableMessageID = jmsResourceHandler.m_DisableMessageId;
                this.m_DisableMessageTimestamp = jmsResourceHandler.m_DisableMessageTimestamp;
            }
        }
    }
}

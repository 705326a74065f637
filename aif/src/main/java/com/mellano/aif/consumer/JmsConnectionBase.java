package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.consumer.session.AifSecureCoreSession;
import com.mellano.aif.datamodel.BindingType;
import com.mellano.aif.j2ee.AbstractJ2eeConnector;
import com.mellano.aif.j2ee.JAASAwareJ2eeConnector;
import com.mellano.config.CNode;

import java.io.Serializable;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

/**
 * Abstract base class for Queue and Topic consumer connection implementations.
 */
public abstract class JmsConnectionBase extends ConnectionBase {
    
    private static final String LOGGER_NAME = "com.mellano.aif.consumer.binding.jms";
    protected static final Logger LOGGER = Logger.getLogger(LOGGER_NAME);
    
    // JMS related Message Header elements
    final static String JMS_JMSXUserID = "JMSXUserID";
    final static String JMS_JMSXAppID = "JMSXAppID";
    final static String JMS_JMSXDeliveryCount = "JMSXDeliveryCount";
    final static String JMS_CORRELATIONID = "JMSCorrelationID";
    final static String JMS_RECEIVER_CLASS = "JMS_RECEIVER_CLASS";
    final static String KEY_JMS_BODY = "BODY";
    final static String KEY_JMS_MESSAGEID = "MessageID";
    final static String KEY_JMS_RECEIVED_MSG = "JMS_RECEIVED_MSG";
    final static String KEY_RETURN = "Return";
    
    protected String m_HostId;
    protected String m_UserName;
    protected String m_PassWord;
    protected String m_ResourceName;
    
    protected ResourceDesc m_ResourceDesc;
    protected CNode m_ConfigNode;
    protected Connection m_JmsConnection;
    protected AbstractJ2eeConnector m_JmsAdapter;
    protected long m_ReceiveTimeout;
    
    protected Session m_JmsSession;
    
    /**
     * Constructor.
     */
    protected JmsConnectionBase(String hostId, String userName, String passWord, String resName, ResourceDesc resourceDesc) {        
        // Resolves the resource descriptor, then opens connection, destination and session. The
        // user name and password kept here feed error messages and the JAAS login in
        // executeAction; the connection itself is built from the descriptor's own credentials in
        // the handler.
        m_HostId = hostId;
        m_UserName = userName;
        m_PassWord = passWord;
        m_ResourceName = resName;
        // A caller-supplied descriptor wins; otherwise it is looked up by resource name, and a
        // miss on both fails here.
        if (resourceDesc == null) {
            m_ResourceDesc = ConsumerUtil.getResourceDesc(m_ResourceName, BindingType.JMS);
        } else {
            m_ResourceDesc = resourceDesc;
        }
        if (m_ResourceDesc == null) {
            throw new CoreRuntimeException(LStr.make("expConfigConnRequired",resName));
        }
        m_ConfigNode = m_ResourceDesc.getResourceNode();
        
        // The descriptor's service handler must be a JmsResourceHandler; any other type fails with
        // ClassCastException.
        JmsResourceHandler resourceHandler =
                (JmsResourceHandler) m_ResourceDesc.getSvcHandler();
        AIFJMSRessourceProvider jmsResources;
        try {
            jmsResources = resourceHandler.createConnectionForJMS();
        }
        catch(RuntimeException e) {
            throw ServiceContext.mapTargetError("expJmsConnError", new String[]{resName, hostId, userName}, e);
        }
        
        // Connection, destination, adapter and timeout are assigned before createJmsSession
        // because that subclass hook runs inside this constructor and may rely on them.
        m_JmsConnection = jmsResources.getJMSConnection();
        setDestination(jmsResources.getJMSDestination());
        m_JmsAdapter = resourceHandler.m_JmsAdapter;
        m_ReceiveTimeout = resourceHandler.m_ReceiveTimeout;
        
        try {
            m_JmsSession = createJmsSession();
            if (LOGGER.isLoggable(LogLevel.DEBUG)) {
                LOGGER.log(LogLevel.DEBUG,LStr.make("msgJmsSessionCreated", m_JmsSession));
            }
        }
        catch(JMSException e) {
            throw new ConnectionError("expCannotCreateJMSSession", new String[]{resName}, e);
        }
    }
    
    // Returns whether the specified destination is a queue.
    public boolean isQueue(Destination destination) {
        // The answer comes from the container adapter, so it follows the configured container
        // type.
        return m_JmsAdapter.isQueue(destination);
    }
    
    /** 
     * Return the JNDI name of the JMS Connection factory associated with this connection.
     * @return JNDI lookup name of the JMS Connection factory
     */
    public String getConnectionFactoryJndiName() {
        String jndiConFactoryName = 
            ((JmsResourceHandler)m_ResourceDesc.getSvcHandler()).m_ConnFactoryJndiName;
        return jndiConFactoryName;
    }
    
    /**
     * Return the JNDI name of the JMS Queue/Topic used by this connection.
     * @return JNDI lookup name of the JMS Queue/Topic
     */
    public String getDestinationJndiName() {
        String jndiDestName = 
            ((JmsResourceHandler)m_ResourceDesc.getSvcHandler()).m_DestinationJndiName;
        return jndiDestName;
    }
    
    /**
     * Returns JMS provider URL.
     * @return Provider URL.
     */
    public String getProviderURL() {
        // The host id passed at construction is what gets reported as the provider URL.
        return m_HostId;
    }
    
	/** 
	 * @see #getDestination() 
	 */
    protected abstract void setDestination (Destination destination);
    
    /** 
	 * @return the Queue or Topic destination
	 */    
    protected abstract Destination getDestination ();

    protected abstract Session createJmsSession() throws JMSException;
    
    /**
     * @param messageTypeClass class of the JMS message to create. Handled types are:
     * <ul>
     * <li><code>TextMessage</code></li>
     * <li><code>ObjectMessage</code></li>
     * <li><code>StreamMessage</code></li>
     * <li><code>MapMessage</code></li>
     * <li><code>BytesMessage</code></li>
     * </ul>
     * @return the new message, or <code>null</code> for any other type
     */
    protected Message createMessage(Class messageTypeClass) throws JMSException {
        // The test runs from the requested class toward each concrete type, so a supertype also
        // matches and the first branch wins. Message.class yields a TextMessage. Keep this order
        // when adding types.
        Object o = null;
        if (messageTypeClass.isAssignableFrom(TextMessage.class)) {
            o = m_JmsSession.createTextMessage();
        } else if (messageTypeClass.isAssignableFrom(ObjectMessage.class)) {
            o = m_JmsSession.createObjectMessage();
        } else if (messageTypeClass.isAssignableFrom(StreamMessage.class)) {
            o = m_JmsSession.createStreamMessage();
        } else if (messageTypeClass.isAssignableFrom(MapMessage.class)) {
            o = m_JmsSession.createMapMessage();
        } else if (messageTypeClass.isAssignableFrom(BytesMessage.class)) {
            o = m_JmsSession.createBytesMessage();
        }
        return (Message) o;
    }

    /** 
	 * Formats a JMS message based on the inputs. -- the inputs will have following entries:
     * 
     * <ul>
	 * <li><code>BODY</code> value can be either: <code>String</code> or <code>Serializable</code></li>
     * <li><code>JMSCorrelationID</code> value can be <code>String</code></li>
     * <li><code>JMSXUserID</code> value <code>String</code> not sending</li>
     * <li><code>JMSXAppID</code> value <code>String</code> not sending</li>
     * <li><code>JMSXDeliveryCount</code> value <code>Int</code> not sending</li>
	 * </ul>
     * 
     *@param inputs  Data used in creating JMS message
	 * @return a JMS message constructed from the inputs
	 */
    protected Message createMessage(Map inputs) throws JMSException {
        Message jmsMsg = null;
        Object msgObject = inputs.get(KEY_JMS_BODY);
        // String is itself Serializable, so this test must come before the Serializable one or
        // text bodies would become ObjectMessages. A missing BODY gives an empty TextMessage; a
        // non-serializable body throws.
        if (msgObject instanceof String) {
            jmsMsg = m_JmsSession.createTextMessage((String)msgObject);
        }
        else if (msgObject instanceof Serializable) {
            jmsMsg = m_JmsSession.createObjectMessage((Serializable)msgObject);
        }
        else if (msgObject != null) {
            throw new CoreRuntimeException(LStr.make("expJmsBodyMessage"));
        }
        else {
            jmsMsg = m_JmsSession.createTextMessage();
        }
        
        // set correlation id, this work differently from other properties
        String correlationId = (String)inputs.get(JMS_CORRELATIONID);
        // The correlation id is a header with its own setter, not a property, which is why the
        // loop below excludes it.
        if (correlationId != null) {
            jmsMsg.setJMSCorrelationID(correlationId);
        }
        
        // set the rest of the properties
        Iterator inKeys = inputs.keySet().iterator();
        while (inKeys.hasNext()) {
            Object nextKey = inKeys.next();
            // Non-String keys are skipped. The exclusion test ignores case, so BODY, body and Body
            // all stay off the message. Remaining values go through setObjectProperty, which under
            // JMS accepts only primitive wrappers and String and throws MessageFormatException
            // otherwise.
            if (nextKey instanceof String) {
                String propName = (String)nextKey;
                if ((propName.compareToIgnoreCase(KEY_JMS_BODY) !=0)      &&
                        (propName.compareToIgnoreCase(JMS_JMSXUserID) !=0)        &&
                        (propName.compareToIgnoreCase(JMS_JMSXAppID) !=0)         &&
                        (propName.compareToIgnoreCase(JMS_CORRELATIONID) !=0)     &&
                        (propName.compareToIgnoreCase(JMS_JMSXDeliveryCount) !=0)) {
                    // we now try to add the property anyway....
                    jmsMsg.setObjectProperty(propName, inputs.get(nextKey));
                }
            }
        }
        return jmsMsg;
    }
    
    protected Message createMessage(final CoreSession session,
                              final Class messageTypeClass) {
        // Errors are returned from run() rather than thrown, so they come back out of doAs as a
        // value; the caller rethrows anything that is a CoreRuntimeException.
        PrivilegedAction action = new PrivilegedAction() {
            public Object run() {
                try {
                    Message message = createMessage(messageTypeClass);
                    return message;
                }
                catch (Throwable t) {
                    return ServiceContext.mapTargetError("expJmsConnError",
                            new String[] { m_ResourceName, m_HostId, m_UserName }, t);
                }
            }
        };
        
        Object obj = executeAction(session, action);
        if (obj instanceof CoreRuntimeException) {
            throw (CoreRuntimeException) obj;
        }
        return (Message) obj;
    }

    public String executeSendMessage(CoreSession session, Map inputs) {
        return sendMessage(session, inputs);
    }
    
    protected String sendMessage(CoreSession session, Message message) {
        return sendMessage(session, message, MessageProducerConfig.DEFAULT_CONFIG);
    }

    /** Sends a JMS message based on the input data.
     *
     *@param session  Core session
     *@param inputs  Data used in creating JMS message
     *@return  JMS message ID
     */
    protected String sendMessage(CoreSession session, Map inputs) {
        // A null map is rejected up front with the resource name; the message-based overload does
        // the same for a null message.
        if (inputs == null) {
            throw new CoreRuntimeException(LStr.make("expJmsInputInvalid", m_ResourceName));
        }
        return sendMessage(session, inputs, null, 
                MessageProducerConfig.DEFAULT_CONFIG, null, null);
    }

    protected String sendMessage(CoreSession session, Message message, 
            MessageProducerConfig config) {
        return sendMessage(session, message, config, null);
    }
    
    protected String sendMessage(CoreSession session, Message message, 
            MessageProducerConfig config, Destination destination) {
        if (message == null) {
            throw new CoreRuntimeException(LStr.make("expJmsInputInvalid", m_ResourceName));
        }
        
        return sendMessage(session, null, message, config, destination, null);
    }
    
    /**
     * Common send path. The overloads above pass either inputs or a message, never both.
     * destination and replyTo may be null, leaving the choice to _sendMessage. Unlike receive, a
     * failed send does not close the connection.
     */
    protected String sendMessage(CoreSession session, final Map inputs, 
            final Message message, final MessageProducerConfig config, 
            final Destination destination, final Destination replyTo) {               
        PrivilegedAction action = new PrivilegedAction() {
            public Object run() {
                try {
                    return _sendMessage(inputs, message, config, destination, replyTo);
                } 
                catch(Throwable t) {
                    return ServiceContext.mapTargetError("expJmsConnError",
                            new String[]{m_ResourceName, m_HostId, m_UserName}, t);
                }
            }
        };

        Object obj = executeAction(session, action);
        if (obj instanceof CoreRuntimeException) {
            throw (CoreRuntimeException) obj;
        }
        return (String) obj;
    }
    
    protected abstract String _sendMessage(Map inputs, Message message, 
            MessageProducerConfig config, Destination destination, 
            Destination replyTo) throws JMSException;

	/** Receive one JMS message.
	 *
	 *@param session  Core session
	 *@param inputs  Data needed for receiving creating JMS message
	 *@param outputs  JMS message received
     *@return the JMS message ID of the receive message
	 */
    public String executeReceiveMessage(CoreSession session, Map inputs, Map outputs) {
        String msgId = null;
        Message jmsMsg = receiveMessage(session, outputs);
        if (jmsMsg != null) {
            try {
                // No message received gives a null ID, and a JMSException while reading the ID is
                // swallowed, also leaving null.
                msgId = jmsMsg.getJMSMessageID();
            } 
            catch(JMSException jmse) {
                // should never happen since it was retrieved from the Provider.
            }
        }
        return msgId;
    }
    
    protected Message receiveMessage(CoreSession session, final Map outputs) {
        PrivilegedAction action = new PrivilegedAction() {
            public Object run() {
                try {
                    return _receiveMessage(outputs);
                } 
                catch(Throwable t) {
                    // A failed receive closes session and connection before the error is returned,
                    // so this object has no session left for later calls.
                    close();
                    return ServiceContext.mapTargetError("expJmsConnError",
                            new String[]{m_ResourceName, m_HostId, m_UserName}, t);
                }
            }
        };

        Object obj = executeAction(session, action);
        if (obj instanceof CoreRuntimeException) {
            throw (CoreRuntimeException) obj;
        }
        return (Message) obj;
    }
    
    protected abstract Message _receiveMessage(Map outputs) throws JMSException;

	/** 
     * Sends one JMS message and then waits for reply.
	 *
	 *@param session  Core session
	 *@param message  JMS message to send
	 *@param config  Producer configuration used for sending
     *@return the reply message, or <code>null</code> if none was received
	 */    
    protected Message sendReceiveMessage(CoreSession session, final Message message, 
            final MessageProducerConfig config) {
        if (message == null) {
            throw new CoreRuntimeException(LStr.make("expJmsInputInvalid", m_ResourceName));
        }
        
        PrivilegedAction action = new PrivilegedAction() {
            public Object run() {
                try {
                    return _sendReceiveMessage(message, config);
                } 
                catch(Throwable t) {
                    // Same as receive: any failure closes session and connection before the error
                    // is returned.
                    close();
                    return ServiceContext.mapTargetError("expJmsConnError",
                                new String[] { m_ResourceName, m_HostId, m_UserName }, t);
                }
            }
        };
        
        Object obj = executeAction(session, action);
        if (obj instanceof CoreRuntimeException) {
            throw (CoreRuntimeException) obj;
        }
        return (Message) obj;
    }
    
    protected abstract Message _sendReceiveMessage(Message message, 
            MessageProducerConfig config) throws JMSException;
    
    /**
     * Runs the action under a Subject. A subject carried by an AifSecureCoreSession comes first;
     * failing that, a JAAS-aware adapter logs in with the stored user name and password. For other
     * adapters the subject may stay null. A login made here is logged out afterwards, and logout
     * errors are ignored so they cannot replace the action's result.
     */
    protected Object executeAction(CoreSession session, PrivilegedAction action) {
        LoginContext loginCtx = null;
        try {
            Subject subject = null;
            if (session instanceof AifSecureCoreSession) {
                subject = ((AifSecureCoreSession)session).getSubject();
            }
            if (subject == null && m_JmsAdapter instanceof JAASAwareJ2eeConnector) {
                loginCtx = getLoginContext(session, m_ResourceDesc, m_ResourceName, 
                        (JAASAwareJ2eeConnector)m_JmsAdapter, m_UserName, m_PassWord);
                subject = loginCtx.getSubject();
            }
            return m_JmsAdapter.doAs(subject, action);
        }
        finally {
            if (loginCtx != null) {
                try {
                    loginCtx.logout();
                }
                catch(Throwable t) {
                    // do nothing
                }
            }
        }
    }
    
    // something to note here.  A JMS message will be extracted into a Map
    // with the following entries:
    //    BODY --- the content itself if it is a text message, it will be a
    //        string, otherwise, it will just be the java object, all 
    //        properties of the message will also be populated into this
    //        list, i.e. JMSXAppID, JMSXUserID....
	static void extractMessage(Message message, Map outputs) throws JMSException {
        // Null message or map is a no-op. Only Text and Object messages are accepted; other types
        // throw before the map is touched. A null body leaves BODY unset, but the message itself
        // and its properties are still added.
        if (message == null || outputs == null) {
            return;
        }
        
        if (message instanceof TextMessage) {
            String strTxt = ((TextMessage) message).getText();
            if (strTxt != null) {
                outputs.put(KEY_JMS_BODY, strTxt);
            }
        } else if (message instanceof ObjectMessage) {
            Object strObj = ((ObjectMessage) message).getObject();
            if (strObj != null) {
                outputs.put(KEY_JMS_BODY, strObj);
            }
        } else {
            throw new CoreRuntimeException(LStr.make("expJmsBodyIllegal"));
        }
        
        // add the received JMS message to output
        outputs.put(KEY_JMS_RECEIVED_MSG, message);
        
        
        // this is in addition to the msg body, so therefore even if the msg-body is empty,
        // we will still try to populate all the JMS properties to returnList...
        Enumeration enums = message.getPropertyNames();
        // Properties are copied after BODY, so a property named BODY overwrites it; null-valued
        // properties are skipped.
        while (enums.hasMoreElements()) {
            String nextKey = (String) enums.nextElement();
            Object value = message.getObjectProperty(nextKey);
            if (value != null) {
                outputs.put(nextKey, value);
            }
        }
    }
    
    /** Close this JMS-related session.
     */
    protected void close() {
        // first, initiate the callback to set the Destination to null.
        setDestination(null);
        
        // then, close the session connection. 
        try {
            if (m_JmsSession != null) {
                // Kept so the debug log can still name the session after the field is cleared.
                Session closedSession = m_JmsSession;
                m_JmsSession.close();
                // Nulling after close makes repeated close() calls, including the one from
                // finalize, skip the session.
                m_JmsSession = null;
                if (LOGGER.isLoggable(LogLevel.DEBUG)) {
                    LOGGER.log(LogLevel.DEBUG,LStr.make("msgJmsSessionClosed", 
                            closedSession));
                }
            }
            
            // finally, close the Connection, note that this is only
            // done when the session connection has been successfully
            // closed.
            if (getDestination() != null) {
                setDestination(null);
            }
            
            if (m_JmsConnection != null) {
                m_JmsConnection.close();
                m_JmsConnection = null;
            }
        }
        catch(Throwable t) {
            // Session and connection share this try, so if the session close threw, the connection
            // stays open and m_JmsSession still holds the session here; if only the connection
            // close threw, it is already null.
            LOGGER.log(LogLevel.WARNING, LStr.make("wrnJmsSessionClose", m_JmsSession), t);
        }
    }
    
	/** 
     * Finalize the JMS related objects.
	 */
    protected void finalize() {
        // Closes whatever is still open; close() catches its own errors, so super.finalize still
        // runs.
        close();
        super.finalize();
	}
}

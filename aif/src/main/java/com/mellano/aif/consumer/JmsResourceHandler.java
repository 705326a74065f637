/*
 * Configures and drives JMS sends for one resource. initialize reads producer settings from the
 * resource's configuration node and picks a container connector, and subclasses supply the
 * concrete connection and the topic or queue lookup. For each operation, executeOperation loads
 * the service's message handler and optional properties advisor by class name. It builds a message
 * of the handler's type, stamps delivery mode and priority onto it through a proxy producer, and
 * lets the handler fill it. It then either sends it one-way or sends it and waits for a reply that
 * is decoded into the outputs map. The other methods read the fields that initialize sets.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;
import mellano.core.util.VoClass;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.JmsBinding;
import com.mellano.aif.datamodel.JmsService;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.j2ee.AbstractJ2eeConnector;
import com.mellano.aif.j2ee.ContainerType;
import com.mellano.aif.j2ee.J2eeConnectorFactory;
import com.mellano.config.CNode;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

/**
 * Passes itself as the MessageProducerConfig on send and send-receive, so a connection such as
 * JmsTopicConnection applies this handler's settings to its real producer.
 */
public abstract class JmsResourceHandler extends ResourceHandler implements MessageProducerConfig
{
    public JmsResourceHandler()
    {
        super();
    }

    protected void initialize(ResourceDesc resourceDesc)
    {
        // The descriptor is stored before the null check, so a null descriptor is already assigned
        // when the exception is thrown.
        m_ResourceDesc = resourceDesc;

        String resourceName = getResourceName();
        if (resourceDesc == null)
        {
            throw new CoreRuntimeException(LStr.make("expConfigConnRequired", resourceName));
        }

        CNode resourceNode = resourceDesc.getResourceNode();

        // Without a configuration node every setting keeps its Java default (zero, false, null)
        // and no connector is looked up.
        if (resourceNode != null)
        {
            m_ContainerType = ContainerType.parseContainerType(resourceNode.getString("ContainerType", ""));

            m_DestinationJndiName = resourceNode.getString(NODE_JmsDestinationJndiName, "");
            m_ConnFactoryJndiName = resourceNode.getString(NODE_JmsConnFactoryJndiName, "");
            // A value of 0 leaves the producer's time-to-live unset. A negative value defers to
            // the caller's value in setConfiguration.
            m_TimeToLive = resourceNode.getLong(NODE_TimeToLive, 0);
            // JMS priorities run from 0 to 9, and 4 is the JMS default.
            m_Priority = resourceNode.getInt(NODE_Priority, 4);

            m_DeliveryMode = resourceNode.getInt(NODE_DeliveryMode, DeliveryMode.PERSISTENT);

            // Both disable flags default to true, which hints to the provider to skip message IDs
            // and timestamps.
            m_DisableMessageId = resourceNode.getBoolean(NODE_DisableMessageId, true);
            m_DisableMessageTimestamp = resourceNode.getBoolean(NODE_DisableMessageTimestamp, true);
            m_ReceiveTimeout = resourceNode.getLong(NODE_ReceiveTimeout, 0);
            m_IgnoreConnectionPool = resourceNode.getBoolean(NODE_IgnoreConnectionPool, false);

            // The connector is chosen by container type. Subclasses connect through it, and
            // onClose closes and clears it.
            m_JmsAdapter = J2eeConnectorFactory.getJ2eeConnector(m_ContainerType);

        }
    }

    /**
     * Subclass hook that connects to the destination and returns a provider over the objects it
     * places in retVals.
     */
    protected abstract AIFJMSRessourceProvider createConnectionForJMS(
               String providerUrl, String username, String password,
               String destinationJndiName, Object[] retVals);
    /* retVals is filled with [0] -- connection
     *                        [1] -- destination
     *                        [2] -- connection factory
     *         all of type Object
     */
    public AIFJMSRessourceProvider createConnectionForJMS() {
            // Credentials and provider URL come from the resource descriptor, not from a caller. A
            // fresh three-slot array is allocated for each call for the subclass to fill.
            String providerUrl = m_ResourceDesc.getProviderUrl();
            String username = m_ResourceDesc.getUserName();
            String password = m_ResourceDesc.getPassword();
            return this.createConnectionForJMS(providerUrl, username, password, m_DestinationJndiName, new Object[3]);
    }

    public ConnectionBase createServiceConnection(CoreSession session, String hostId,
                                                  String userName, String password,
                                                  String domain)
    {

        // Service connections are created without a destination. createJmsConnectionImpl decides
        // whether the connection is a queue or a topic connection.
        JmsConnectionBase conn = this.createJmsConnection(session, hostId, userName,
                                                          password, domain, null);

        return conn;
    }


    public JmsConnectionBase createJmsConnection(CoreSession session, String hostId,
                                                 String userName, String password,
                                                 String domain, Destination destination)
    {
        JmsConnectionBase conn = createJmsConnectionImpl(hostId, userName, password);
        return conn;
    }

    /**
     * Subclasses return a queue or topic connection, and executeOperation later picks the
     * destination by that concrete type.
     */
    abstract protected JmsConnectionBase createJmsConnectionImpl(String hostId, String userName, String password);

    public void setConfiguration(MessageProducer producer, long configTimeToLive) throws JMSException
    {
        try
        {
            producer.setDeliveryMode(m_DeliveryMode);

            producer.setPriority(m_Priority);

            // A configured time-to-live of 0 or more wins, and only a negative one falls back to
            // configTimeToLive. For example, a configured 30000 gives 30000, while a configured -1
            // with configTimeToLive -1 gives -1, which the check below skips so the producer keeps
            // its own time-to-live.
            long timeToLive = m_TimeToLive >= 0 ? m_TimeToLive : configTimeToLive;

            if (timeToLive > 0)
            {
                producer.setTimeToLive(timeToLive);
            }

            // Exceptions from any setter are caught below and not rethrown, so settings after a
            // failing setter are not applied.
            producer.setDisableMessageID(m_DisableMessageId);
            producer.setDisableMessageTimestamp(m_DisableMessageTimestamp);

        }
        catch (Exception e)
        {

        }
    }

    /**
     * Returns null without a connection. Otherwise the connection creates a message of the
     * requested class.
     */
    private Message createMessage(CoreSession session, JmsConnectionBase jmsConn,
                                  Class messageTypeClass) throws Exception
    {
        Message message = null;

        if (jmsConn != null)
        {
            message = jmsConn.createMessage(session, messageTypeClass);
        }

        return message;
    }


    /**
     * Sends one-way and returns the message ID reported by the connection, or null without a
     * connection.
     */
    private String sendMessage(CoreSession session, JmsConnectionBase jmsConn,
                               Message message) throws Exception
    {
        String messageId = null;

        if (jmsConn != null)
        {
            messageId = jmsConn.sendMessage(session, message, this);
        }

        return messageId;
    }

    /**
     * Sends and waits for a reply. executeOperation reports a null result as a receive timeout.
     */
    private Message sendReceiveMessage(CoreSession session, JmsConnectionBase jmsConn,
                                       Message message) throws Exception
    {
        Message retMsg = null;

        if (jmsConn != null)
        {
            retMsg = jmsConn.sendReceiveMessage(session, message, this);
        }

        return retMsg;
    }

    public void executeOperation(CoreSession session, ConnectionBase conn, Operation oper,
                                 Binding binding, Map inputs, Map outputs,
                                 OperationInfo opInfo, Conversation conversation,
                                 OperPerfTimerData perfData) throws Exception
    {

        // These casts assume a JMS binding, service and connection, and any other type fails with
        // a ClassCastException.
        JmsBinding jBinding = (JmsBinding) binding;
        JmsService jService = (JmsService) jBinding.getService();
        JmsConnectionBase jmsConn = (JmsConnectionBase) conn;

        final String msgHandlerClassName = jService.getMessageHandler();


        // A handler class is mandatory, and blank names are rejected before any reflection.
        if ((msgHandlerClassName == null) || (msgHandlerClassName.trim().length() == 0))
        {
            throw new CoreRuntimeException(LStr.make("expInvalidMsgHandlerClsName").toString());
        }

        Object obj = null;

        try
        {
            // The handler is loaded by class name through VoClass, and any failure is wrapped
            // together with the class name.
            obj = VoClass.newInstance(msgHandlerClassName);
        }
        catch (Exception e)
        {
            throw new CoreRuntimeException(LStr.make("expCannotInstantiateClass", "JmsMessageHandler", msgHandlerClassName), e);
        }

        if (!(obj instanceof JmsMessageHandler))
        {
            throw new CoreRuntimeException(LStr.make("expClsNoInterface", msgHandlerClassName, JmsMessageHandler.class.getName()));
        }

        JmsMessageHandler msgHandler = (JmsMessageHandler) obj;

        JmsMessagePropertiesAdvisor propsAdvisor = null;

        final String propsAdvisorClassName = jService.getMessagePropertiesAdvisor();

        // The properties advisor is optional. When one is named, it goes through the same load and
        // interface checks as the handler.
        if ((propsAdvisorClassName != null) && (propsAdvisorClassName.trim().length() > 0))
        {
            obj = null;

            try
            {
                obj = VoClass.newInstance(propsAdvisorClassName);
            }
            catch (Exception e)
            {
                throw new CoreRuntimeException(LStr.make("expCannotInstantiateClass", "JmsMessagePropertiesAdvisor", propsAdvisorClassName), e);
            }

            if (!(obj instanceof JmsMessagePropertiesAdvisor))
            {
                throw new CoreRuntimeException(LStr.make("expClsNoInterface", propsAdvisorClassName, JmsMessagePropertiesAdvisor.class.getName()));
            }

            propsAdvisor = (JmsMessagePropertiesAdvisor) obj;
        }

        // The handler's declared type must be a javax.jms.Message subtype, because it is used as
        // the class of message to create.
        if (Message.class.isAssignableFrom(msgHandler.getMessageType()) == false)
        {
            String msgType = null;
            if (msgHandler.getMessageType() != null)
            {
                msgType = msgHandler.getMessageType().getName();
            }
            throw new CoreRuntimeException(LStr.make("expJmsInvalidMsg", msgType));
        }

        final Message msg = createMessage(session, jmsConn, msgHandler.getMessageType());

        // at this point i don't know what type of connection i'm working with

        Destination dest = null;

        // The destination is read from the concrete connection's field. Any other
        // JmsConnectionBase subclass leaves it null.
        if (jmsConn instanceof JmsQueueConnection)
        {
            dest = ((JmsQueueConnection) jmsConn).m_Queue;
        }
        else if (jmsConn instanceof JmsTopicConnection)
        {
            dest = ((JmsTopicConnection) jmsConn).m_Topic;
        }

        msg.setJMSDestination(dest);

        // Lets setConfiguration write onto the message instead of onto a producer. setDeliveryMode
        // and setPriority become JMS header values on msg, and every other call is ignored.
        InvocationHandler invhandler = new InvocationHandler()
        {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
                String methodName = method.getName();

                if ("setDeliveryMode".equals(methodName))
                {
                    msg.setJMSDeliveryMode((Integer) args[0]);
                }
                else if ("setPriority".equals(methodName))
                {
                    msg.setJMSPriority((Integer) args[0]);
                }

                Object returnVal = null;

                // Primitive int and boolean returns need a non-null value because unboxing null
                // would throw. They get 0 and false, and all other return types get null.
                if (method.getReturnType() == Integer.TYPE)
                {
                    returnVal = new Integer(0);
                }

                if (method.getReturnType() == Boolean.TYPE)
                {
                    returnVal = Boolean.FALSE;
                }

                return returnVal;
            }
        };

        // setConfiguration is called on this proxy with -1 as the fallback. The time-to-live and
        // disable-flag calls do nothing here, so only delivery mode and priority end up on the
        // message.
        MessageProducer wrappedMessage = (MessageProducer) Proxy.newProxyInstance(getClass().getClassLoader(),
                                                                                  new Class[]{MessageProducer.class},
                                                                                  invhandler);

        //set values for message according to the reource adapter configuration node
        setConfiguration(wrappedMessage, -1);

        // Builds the operation's input block, of the class the operation names, from the inputs
        // map.
        Object operInput = ConsumerUtil.getParamBlockFromMap(oper.getOperationInputsClassName(), inputs);

        // A versioned operation passes its version to the handler through OperationInfo. One is
        // created locally when the caller passed none, and the caller never sees it.
        if (oper.isVersioned())
        {
            if (opInfo == null)
            {
                opInfo = new OperationInfo();
            }
            opInfo.setVersion(oper.getVersion());
        }

        // Connection-aware handlers also receive the JMS connection along with the usual
        // arguments.
        if (msgHandler instanceof ConnectionAwareJmsMessageHandler)
        {
            ((ConnectionAwareJmsMessageHandler) msgHandler).formatMessage(jmsConn, session, oper.getId(), (OperationInputs) operInput, opInfo, msg);
        }
        else
        {
            msgHandler.formatMessage(session, oper.getId(), (OperationInputs) operInput, opInfo, msg);
        }

        // The advisor runs after the handler, so its properties are set on the already formatted
        // message.
        if (propsAdvisor != null)
        {
            propsAdvisor.encodeMessageProperties(session, oper.getId(), (OperationInputs) operInput, opInfo, msg);
        }

        Output[] results = oper.getOutputParameters();

        if ((results != null) && (results.length > 0))
        {
            // A reply is awaited only when at least one output is synchronous. For example,
            // outputs [async, sync] wait for a reply, while [async, async] or no outputs at all
            // mean a one-way send.
            if (!hasOnlyAsyncOutputs(oper))
            {
                Message retMsg = sendReceiveMessage(session, jmsConn, msg);
                if (retMsg != null)
                {
                    // The results block is built without a source map. The handler and advisor
                    // then fill it before it is merged into outputs.
                    Object operResults = ConsumerUtil.getParamBlockFromMap(oper.getOperationResultsClassName(), null);

                    msgHandler.decodeMessage(retMsg, (OperationResults) operResults);

                    if (propsAdvisor != null)
                    {
                        propsAdvisor.decodeMessageProperties(retMsg,(OperationResults) operResults);
                    }

                    outputs.putAll(((OperationResults) operResults).toMap());
                }
                else
                {
                    // A missing reply ends the operation with an exception that carries the
                    // operation, binding and inputs.
                    throw new JmsReceiveTimedOutException(oper, binding, inputs);
                }
            }
            else
            {
                sendMessage(session, jmsConn, msg);
            }
        }
        else
        {
            sendMessage(session, jmsConn, msg);
        }
    }

    /**
     * Returns true for a null operation or one without outputs, and stops at the first synchronous
     * output it finds.
     */
    private boolean hasOnlyAsyncOutputs(Operation oper)
    {
        boolean async = true;

        if (oper != null)
        {
            Output[] outParams = oper.getOutputParameters();

            if ((outParams != null) && (outParams.length > 0))
            {
                for (int i = 0; i < outParams.length; i++)
                {
                    if (!outParams[i].isAsyncOutput())
                    {
                        async = false;
                        break;
                    }
                }
            }
        }

        return async;
    }

    /**
     * A failure while closing the connector is logged, not thrown, so the field is still cleared
     * and the parent close still runs. A second call skips the close because the field is already
     * null.
     */
    public void onClose()
    {
        try
        {
            if (m_JmsAdapter != null ) {
                m_JmsAdapter.close();
            }
        }
        catch (Throwable t)
        {
            LOGGER.log(LogLevel.WARNING, LStr.make("wrnJmsAdapterClose"), t);
        }
        m_JmsAdapter = null;
        super.onClose();
    }

    /**
     * Finalization runs onClose, so a connector not closed earlier is closed here.
     */
    protected void finalize() throws Throwable
    {
        onClose();
        super.finalize();
    }

    //            ---- Members ----

    private static final String LOGGER_NAME = "com.mellano.aif.consumer.binding.jms";
    /**
     * Logger shared with subclasses under the JMS binding category.
     */
    protected static final Logger LOGGER = Logger.getLogger(LOGGER_NAME);

    /**
     * Keys that initialize looks up in the resource configuration node.
     */
    private static final String NODE_JmsDestinationJndiName = "JmsDestinationJndiName";
    private static final String NODE_JmsConnFactoryJndiName = "JmsConnFactoryJndiName";

    private static final String NODE_TimeToLive = "TimeToLive";

    private static final String NODE_Priority = "Priority";
    private static final String NODE_DeliveryMode = "DeliveryMode";
    private static final String NODE_DisableMessageId = "DisableMessageId";
    private static final String NODE_DisableMessageTimestamp = "DisableMessageTimestamp";
    private static final String NODE_ReceiveTimeout = "ReceiveTimeout";
    private static final String NODE_IgnoreConnectionPool = "IgnoreConnectionPool";

    protected ResourceDesc m_ResourceDesc;
    /**
     * Set in initialize, used by subclasses to connect, and closed and cleared in onClose.
     */
    protected AbstractJ2eeConnector m_JmsAdapter;
    protected ContainerType m_ContainerType;
    protected String m_ConnFactoryJndiName; // Connection Factory JNDI name.
    protected String m_DestinationJndiName; // JNDI name of the destination.
    /**
     * Configured time-to-live in milliseconds. See setConfiguration for how 0 and negative values
     * are handled.
     */
    protected long m_TimeToLive;
    protected int m_Priority;
    protected int m_DeliveryMode;
    protected boolean m_DisableMessageId;
    protected boolean m_DisableMessageTimestamp;
    protected long m_ReceiveTimeout;
    protected boolean m_IgnoreConnectionPool;
}

/*
 * Receives JMS ObjectMessages that carry an OperationExecution, runs the named operation through
 * ServiceProxy, and, when the request names a reply-to destination, sends the same
 * OperationExecution back holding either the results or the fault. onMessage drives each message:
 * it checks that AIF is initialized, takes the cached AifMdbConfiguration from LifeCycleManager,
 * lets fillContext record the reply destination, then calls processMessage. processMessage places
 * a JmsUtil on the per-message MdbOperationContext only when a reply is needed, and onMessage uses
 * that JmsUtil to send and then close it. While a message is being processed, it is held in a
 * thread-local so code called during the operation can read it through currentMessage().
 */
package com.mellano.aif.provider;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.AifInitializer;
import com.mellano.aif.LStr;
import com.mellano.aif.RefCoreSession;
import com.mellano.aif.configuration.refresh.LifeCycleManager;
import com.mellano.aif.configuration.refresh.Refreshable;
import com.mellano.aif.consumer.JmsUtil;
import com.mellano.aif.consumer.OperationInfo;
import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.BindingType;
import com.mellano.aif.datamodel.JmsService;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Service;
import com.mellano.aif.repository.OperationStore;
import com.mellano.aif.repository.VersioningHelper;
import com.mellano.config.CNode;
import com.mellano.config.core.util.ConfigUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

/**
 * This class serves as generic AIF Operation message driven bean This class can
 * be straight-forward deployed "as-is" without any subclass overriding
 */
public class AifOperationMessageBean implements MessageDrivenBean,
		MessageListener {
	private static final long serialVersionUID = 1L;
	private MessageDrivenContext mdbCtx = null;

	/**
	 * Set on the processing thread only after fillContext succeeds and cleared in onMessage's
	 * finally block, so it is null whenever the thread is outside that window.
	 */
	protected static ThreadLocal<Message> currentMessage = new ThreadLocal<Message>();

	public void ejbCreate() {
		// intentionally empty
	}

	public void ejbRemove() throws EJBException {
		// intentionally empty
	}

	public void setMessageDrivenContext(MessageDrivenContext mdbCtx)
			throws EJBException {
		this.mdbCtx = mdbCtx;
	}

	/**
	 * Returns the current JMS Message the Provider is processing
	 * 
	 * @return - current processed JMS message or null() - if "the current
	 *         message" is not defined
	 */
	public static Message currentMessage() {
		// Returns null on any thread that is not currently inside onMessage, including when
		// fillContext rejected the message.
		return (Message) currentMessage.get();
	}

	/**
	 * JMS Message Receiver
	 * 
	 * @param msg
	 */
	public void onMessage(Message msg) {
		// May block for three seconds and then throw; in that case the message is not processed or
		// replied to at all.
		verifyInitialize();
		AifMdbConfiguration mdbConfig = getConfiguration();
		MdbOperationContext context = new MdbOperationContext(mdbConfig);
		Logger errLogger = mdbConfig.getAIF_EXCEPTION_LOGGER();
		Logger stdLogger = mdbConfig.getLOGGER();

		// Failures here are logged and rethrown, so they leave onMessage to the container, unlike
		// processing failures below, which are only logged.
		try {
			// validate and populate MDB Context
			fillContext(context, msg);
		} catch (Throwable e) {
			if (errLogger != null && errLogger.isLoggable(LogLevel.SEVERE)) {
				errLogger.log(LogLevel.SEVERE, LStr.make("expJmsReplyFailed"),
						e);
			}
			throw new CoreRuntimeException(e);
		}

		currentMessage.set(msg);

		if (mdbConfig.isLogJmsMessageEnabled()) {
			logJmsMessage(stdLogger, MsgDirection.INCOMING, msg);
		}

		// Declared outside the try so the finally block can close whatever processMessage created.
		JmsUtil jmsUtil = null;
		try {
			// A null response means the request had no reply-to destination, so nothing is sent.
			Message response = processMessage(msg, context);
			jmsUtil = context.getJmsUtil();
			if (response != null) {
				if (jmsUtil == null) {
					String errmsg = LStr.make("aifMdbJmsUtilMissing")
							.toString();
					errLogger.log(LogLevel.SEVERE, errmsg);
					throw new CoreRuntimeException(errmsg);
				}

				// Reusing the request's correlation ID keeps a request chain under one ID; without
				// one, the request's message ID is used so the requester can match the reply. For
				// example, a request with message ID "ID:42" and no correlation ID gets a reply
				// correlated to "ID:42".
				String jmsCorrelationId = msg.getJMSCorrelationID();
				if (jmsCorrelationId == null) {
					jmsCorrelationId = msg.getJMSMessageID();
				}
				response.setJMSCorrelationID(jmsCorrelationId);
				if (mdbConfig.isLogJmsMessageEnabled()) {
					logJmsMessage(stdLogger, MsgDirection.OUTGOING, response);
				}

				// The destination is the one fillContext captured from the request's JMSReplyTo.
				jmsUtil.sendMessage(context.getReplyTo(), response);
			}
		} catch (Throwable e) {
			if (errLogger != null && errLogger.isLoggable(LogLevel.SEVERE)) {
				errLogger.log(LogLevel.SEVERE, LStr.make("expJmsReplyFailed"),
						e);
			}
		} finally {
			// Clearing the thread-local matters because container threads are reused; closing
			// releases the JmsUtil that processMessage opened.
			currentMessage.set(null);
			if (jmsUtil != null) {
				jmsUtil.close();
			}
		}
	}

	/**
	 * Rejects, before any work is done, a request that expects a reply when no JMS resource name
	 * is configured, because createJmsUtil would need it later. Requests without a reply-to pass
	 * even when the resource name is null.
	 */
	protected void fillContext(MdbOperationContext context, Message msg)
			throws Exception {
		Destination replyTo = msg.getJMSReplyTo();
		context.setReplyTo(replyTo);
		AifMdbConfiguration config = context.getConfiguration();
		String jmsResource = config.getJmsResourceName();
		if (replyTo != null && jmsResource == null) {
			// make sure we do have the replyTo JmsResource i.e. JmsResourceName value
			throw new CoreRuntimeException(LStr.make("expJmsReplyReqNoRsc"));
		}
	}

	/**
	 * Validates that the request is an ObjectMessage whose payload is an OperationExecution, then
	 * looks up the operation and requires that its binding's service is a JmsService. It executes
	 * the operation with a JMS OperationContext and writes the outputs or the fault back into that
	 * same payload object. A reply is built from it only when a reply-to destination was recorded.
	 */
	protected Message processMessage(Message request, MdbOperationContext context)
			throws Exception {
		if (context == null) {
			throw new CoreRuntimeException(LStr.make("aifMdbCtxMissing"));
		}

		AifMdbConfiguration config = context.getConfiguration();

		Object obj = null;
		// These type checks throw before anything runs, so a malformed request gets no reply;
		// onMessage only logs the failure.
		if (!(request instanceof ObjectMessage)) {
			throw new CoreRuntimeException(LStr.make(
					"expJmsInvalidMessage", request));
		}
		try {
			obj = ((ObjectMessage) request).getObject();
		} catch (JMSException jmse) {
			throw new CoreRuntimeException(LStr.make(
					"expJmsGetMsgContent", request), jmse);
		}

		if (!(obj instanceof OperationExecution)) {
			throw new CoreRuntimeException(LStr.make(
					"expJmsInvalidMessage", obj));
		}

		Logger logger = config.getLOGGER();

		OperationExecution opExec = (OperationExecution) obj;
		OperationInfo opInfo = opExec.getOperationInfo();
		String opId = opExec.getOperationId();
		if (logger != null && logger.isLoggable(LogLevel.DEBUG)) {
			logger.log(LogLevel.DEBUG, "Executing: ", new Object[] { opId });
		}

		// Any Throwable from lookup or execution becomes the operation fault instead of
		// propagating, so the requester still receives a reply that carries it.
		try {
			Operation op = OperationStore.get().queryOperationById(opId);
			Binding binding = op.getBinding(opInfo.getServiceName());
			Service svc = binding.getService();
			if (!(svc instanceof JmsService)) {
				throw new CoreRuntimeException(
						LStr.make("expNotJmsService", op.getId(), svc.getName()));
			}
			JmsService jmsService = (JmsService) svc;
			OperationContext opContext = new OperationContext();
			opContext.setSecurityToken(opExec.getAsmTicket());
			opContext.setBindingType(BindingType.JMS);
			// A blank authorization service name is normalized to null; for example "  " trims to
			// "" and then becomes null.
			String implName = jmsService.getAuthorizationService();
			// make sure we pass null if implementation name is empty
			if (implName != null) {
				implName = implName.trim();
				if (implName.length() == 0) {
					implName = null;
				}
			}
			opContext.setImplementationName(implName);
			// Only versioned operations get a consumer version; for others the context version
			// stays null.
			if (op.isVersioned()) {
				opContext.setVersion(VersioningHelper
						.getConsumerVersion(op, opInfo));
			}
			Map outputs = ServiceProxy.executeOperation(op.getId(),
					opExec.getOperationInputs(), opContext);
			opExec.setOperationResults(outputs);

		} catch (Throwable th) {
			opExec.setOperationFault(th);
			Logger errLogger = config != null ? config.getAIF_EXCEPTION_LOGGER()
					: null;

			if (errLogger != null && errLogger.isLoggable(LogLevel.SEVERE)) {
				errLogger.log(LogLevel.SEVERE, LStr.make("expJmsOpExecFailed"),
						th);
			}
			// in anyway do reply back
		}

		// The session carries the request's ASM ticket. The JmsUtil is left on the context so that
		// onMessage can send the reply and close it.
		ObjectMessage response = null;
		if (context.getReplyTo() != null) {
			CoreSession session = createSession(opExec);
			createJmsUtil(context, session);
			JmsUtil jmsUtil = context.getJmsUtil();
			response = (ObjectMessage) jmsUtil
					.createMessage(ObjectMessage.class);
			// The reply payload is the request's own OperationExecution, now holding results or a
			// fault alongside the original inputs.
			response.setObject(opExec);
		}

		return response;
	}

	/**
	 * Reads the resource name field directly and stores the new JmsUtil on the context; the
	 * caller, onMessage, is responsible for closing it.
	 */
	protected void createJmsUtil(MdbOperationContext context, CoreSession session)
			throws Exception {
		AifMdbConfiguration config = context.getConfiguration();
		if (config == null || config.jmsResourceName == null) {
			// MDB configuration or JMS resource name is missing
			throw new CoreRuntimeException(LStr.make(
					"aifMdbJmsConfigurationMissing"));
		}

		String resource = config.jmsResourceName;
		JmsUtil jmsutil = new JmsUtil(session, resource);
		context.setJmsUtil(jmsutil);
	}

	/**
	 * create new CoreSession given OperationExecution
	 * 
	 * @param spec -
	 *            OperationExecution
	 * @return - new CoreSession object with ASM Ticket context preserved
	 */
	protected CoreSession createSession(OperationExecution spec) {
		String ticket = spec.getAsmTicket();
		CoreSession session = new RefCoreSession(ticket);
		return session;
	}

	/**
	 * Gives initialization one second chance after a three-second wait; if the sleep is
	 * interrupted, the second check runs immediately.
	 */
	protected void verifyInitialize() {
		if (AifInitializer.isInitialized() == false) {
			try {
				// make a small delay - the AIF initialization might be ongoing
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
			if (AifInitializer.isInitialized() == false) {
				Logger log = Logger
						.getLogger(Constants.REGULAR_LOGGER_NAME);
				log.log(LogLevel.WARNING, LStr
						.make("expJmsAIFNotInit"));
				throw new CoreRuntimeException(LStr.make(
						"expJmsAIFNotInit"));
			}
		}
	}

	/**
	 * Builds one text block with the message headers and every property, between start and end
	 * markers. If reading the message fails, the stack trace is appended to the block and the end
	 * marker is still written. The block goes to the logger at DEBUG when that level is loggable,
	 * otherwise to standard output, which is what happens when logging is enabled only by the
	 * system property.
	 */
	protected void logJmsMessage(Logger logger, MsgDirection direction,
			Message request) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		try {
			// print out the MESSAGE
			pw.println("------start------");
			String str = "JMS Message:"
					+ ((direction != null) ? direction.toString() : "");
			pw.println(str);
			pw.println("    type :" + request.getJMSType());
			pw.println("    class :" + request.getClass());
			pw.println("    priority :" + request.getJMSPriority());
			pw.println("    deliveryMode :" + request.getJMSDeliveryMode());
			pw.println("    props :");
			// Property names are cast to String, since JMS property names are strings.
			for (Enumeration en = request.getPropertyNames(); en
					.hasMoreElements();) {
				String key = (String) en.nextElement();
				Object val = request.getObjectProperty(key);
				pw.println("        " + key + " : " + val);
			}
		} catch (Throwable th) {
			System.out.println("  failed to printout the message");
			th.printStackTrace(pw);
		} finally {
			pw.println("-------end-------");
		}

		pw.flush();
		String txt = sw.toString();
		if (logger != null && logger.isLoggable(LogLevel.DEBUG)) {
			logger.log(LogLevel.DEBUG, txt);
		} else {
			System.out.println(txt);
		}
	}

	protected enum MsgDirection {
		INCOMING, OUTGOING
	}

	/**
	 * The returned instance is the Refreshable that LifeCycleManager holds; its contents come from
	 * AifMdbConfiguration.read.
	 */
	protected AifMdbConfiguration getConfiguration() {
		LifeCycleManager<AifMdbConfiguration> lifeManager = LifeCycleManager
				.getLifeCycleManager();
		AifMdbConfiguration mdbConfig = lifeManager
				.getInstance(AifMdbConfiguration.class);
		return mdbConfig;
	}

	/**
	 * a simple structure (parameter object) holding "other things" we want to
	 * pass to "processMessage" call
	 * 
	 */
	protected static class MdbOperationContext {
		/**
		 * Per-message holder created in onMessage; replyTo is filled by fillContext and jmsUtil by
		 * createJmsUtil.
		 */
		protected Destination replyTo;
		protected JmsUtil jmsUtil;
		protected CoreSession session;
		protected AifMdbConfiguration configuration;

		public MdbOperationContext(AifMdbConfiguration configuration) {
			this.configuration = configuration;
		}

		public Destination getReplyTo() {
			return replyTo;
		}

		public void setReplyTo(Destination replyTo) {
			this.replyTo = replyTo;
		}

		public JmsUtil getJmsUtil() {
			return jmsUtil;
		}

		public void setJmsUtil(JmsUtil jmsUtil) {
			this.jmsUtil = jmsUtil;
		}

		public AifMdbConfiguration getConfiguration() {
			return configuration;
		}

		public void setConfiguration(AifMdbConfiguration configuration) {
			this.configuration = configuration;
		}
	}
	
	/**
	 *  Internal class that allows caching variables 
	 * 	extracted from the configuration and the loggers
	 */
	protected static class  AifMdbConfiguration implements Refreshable {
		/**
		 * Set only by readProviderNode and stays null when the configuration lacks a resolvable
		 * reference. A null value makes fillContext reject reply requests and makes createJmsUtil
		 * throw.
		 */
		protected String jmsResourceName = null;
		protected Logger LOGGER = null;
		protected Logger AIF_EXCEPTION_LOGGER = null;

		public String getJmsResourceName() {
			return jmsResourceName;
		}

		public Logger getLOGGER() {
			return LOGGER;
		}

		public Logger getAIF_EXCEPTION_LOGGER() {
			return AIF_EXCEPTION_LOGGER;
		}

		/**
		 * returns true - if logging of incoming and outgoing JMS messages is
		 * enabled. performs lookup of "aif.jms.debug" property or by Logger
		 * "com.mellano.aif.provider" established level
		 * 
		 * @return
		 */
		public boolean isLogJmsMessageEnabled() {
			// Decides in this order: the property "false" (trimmed, any case) vetoes logging,
			// "true" enables it, and anything else, including an unset property, falls back to
			// whether the regular logger accepts DEBUG. For example " TRUE " enables logging,
			// while "yes" defers to the logger.
			String debugStr = System.getProperty(Constants.JMD_DEBUG_PN);
			if (debugStr != null) {
				debugStr = debugStr.trim().toLowerCase();
			}
			// check if logging explicitly vetoed
			boolean isvetoed = Boolean.FALSE.toString().equals(debugStr);
			if (isvetoed) {
				return false;
			}
			boolean enabled = Boolean.parseBoolean(debugStr);
			if (enabled) {
				return true;
			}

			enabled = getLOGGER() != null
					&& getLOGGER().isLoggable(LogLevel.DEBUG);
			return enabled;
		}

		/**
		 * 
		 * @param aifRootConfig
			<Aif>
			  <Provider>
			    <JMSResourceName>xxx</JMSResourceName>
			  </Provider>
			</Aif>
		 
		 * 
		 */
		@Override
		public void read(CNode aifRootConfig) {
			// The loggers are assigned before the configuration is parsed, so they are available
			// even if reading the Provider node fails; that failure is wrapped and rethrown.
			LOGGER = Logger.getLogger(Constants.REGULAR_LOGGER_NAME);
			AIF_EXCEPTION_LOGGER = Logger
					.getLogger(Constants.EXCEPTION_LOGGER_NAME);
			
			try {
				CNode providerNode = aifRootConfig.getChildNode(Constants.PROVIDER_NODE);
				readProviderNode(providerNode);
			} catch (Throwable th) {
				throw new CoreRuntimeException(th);
			}
		}

		/**
		 * read the JMS resource name referenced by the JMSResourceName
		 * node of the Provider node
		 * 
		 * @param providerNode
		 * @throws Exception 
		 */
		protected void readProviderNode(CNode providerNode) throws Exception {
			// The JMSResourceName value is a path relative to that node; it is made absolute
			// against the node's unique path, and the Name child of the target is read. If the
			// node is not a reference or the target is missing, jmsResourceName keeps its previous
			// value.
			String jmsResourceNodeName = providerNode
					.getString(Constants.JMS_RESOURCE_REF);
			CNode jmsResourceNode = providerNode
					.getNode(Constants.JMS_RESOURCE_REF);
			// value type 13: the node holds a reference to another node
			if (jmsResourceNode != null
					&& jmsResourceNode.getValueType() == 13) {
				String connPath = ConfigUtil.relativeToAbsoluteConfig(
					jmsResourceNode.getUniquePath(), 
					jmsResourceNodeName);
				jmsResourceNode = providerNode.getNode(connPath);
				if (jmsResourceNode != null) {
					String _jmsResourceName = jmsResourceNode.getString(
							Constants.JMS_RESOURCE_NAME);
					// Surrounding whitespace is removed, and a missing Name stays null.
					_jmsResourceName = (_jmsResourceName != null) ? _jmsResourceName
							.trim() : null;
					// make this configuration available globally
					jmsResourceName = _jmsResourceName;
				}
			}
		}
	}
}

/*
 * Message-driven bean that answers SOAP requests arriving over JMS, handing every other message to
 * the normal operation processing of its superclass. When the configuration has SOAP enabled and a
 * known dialect recognizes the message, the request is extracted and run through the SoapInvoke
 * business interface in a new session. The reply is either the SOAP response or a SOAP fault built
 * from the thrown error, formatted by the same dialect. The nested configuration reads the enable
 * flag and, only when it is on, searches the operation store for a binding whose custom adapter
 * class implements SoapInvokerAdaptor.
 */
package com.mellano.aif.provider.soap;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.RefCoreSession;
import com.mellano.aif.configuration.refresh.LifeCycleManager;
import com.mellano.aif.consumer.JmsUtil;
import com.mellano.aif.consumer.OperationInfo;
import com.mellano.aif.consumer.ServiceContext;
import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.CustomAdapterBinding;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.provider.AifOperationMessageBean;
import com.mellano.aif.provider.soap.soapinvoke.SoapInvoke;
import com.mellano.aif.provider.soap.soapinvoke.SoapInvokeExecuteResults;
import com.mellano.aif.provider.soap.soapinvoke.SoapInvokerAdaptor;
import com.mellano.aif.repository.OperationStore;
import com.mellano.config.CNode;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import javax.jms.Destination;
import javax.jms.Message;

public class AifSoapEnabledOperationMessageBean extends AifOperationMessageBean {

    private static final long serialVersionUID = 1L;

    @Override
    protected Message processMessage(Message request, MdbOperationContext context) throws Exception {
        AifSoapMdbConfiguration soapMdbConfig = (AifSoapMdbConfiguration)context.getConfiguration();
        // The dialect is looked up only when SOAP is enabled; a null dialect sends the message
        // down the ordinary path.
        SoapOverJmsDialect soapDialect = soapMdbConfig.isSoapEnabled() ? SoapDialects.findSoapDialect(request) : null;
        if (soapDialect == null)
            return super.processMessage(request, context);
        String soapResponse = null;
        CoreSession session = null;
        Message responseMessage = null;
        try {
            Binding localWsInvoker = soapMdbConfig.getLocalWsInvoker();
            // The invoker binding is resolved when the configuration is read, so it is null here
            // if that search found nothing or SOAP was off then.
            if (localWsInvoker == null) 
                throw new CoreRuntimeException(LStr.make("expTunnelingIntfNotLoaded",SoapInvoke.class.getName()));
            SoapRequest req = soapDialect.extractRequest(request);            
            String svcName = localWsInvoker.getService().getName();
            OperationInfo opInfo = new OperationInfo();
            opInfo.setServiceName(svcName);
            // Held in the outer variable so the finally block can use the same session when
            // building the reply; it stays null if an earlier step threw.
            session = createSession(req);
            ServiceContext svcContext = ServiceContext.createContext(session);
            SoapInvoke invokeIntf = (SoapInvoke)svcContext.createBusinessInterface(SoapInvoke.class, opInfo);
            soapResponse = invokeIntf.execute(req);
        } catch(Throwable th) {
            Logger errLogger = soapMdbConfig.getAIF_EXCEPTION_LOGGER();
            if (errLogger != null && errLogger.isLoggable(LogLevel.SEVERE))
                errLogger.log(LogLevel.SEVERE, LStr.make("expSoapInvocationFailed"), th);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            th.printStackTrace(pw);
            pw.flush();
            String trace = sw.toString();
            // The stack trace is escaped before MessageFormat puts it in place of {0}, so markup
            // characters in it cannot break the envelope.
            soapResponse = MessageFormat.format(AifSoapEnabledOperationMessageBean.SOAP_FAULT_TEMPLATE, new Object[] {escapeXml(trace)});
        } finally {
            // A reply is built only when the request named a reply-to destination and there is
            // non-empty response text; otherwise nothing is sent back.
            Destination replayTo = context.getReplyTo();
            if (replayTo != null && soapResponse != null && soapResponse.length() > 0) {
                try {
                    SoapInvokeExecuteResults soapResult = new SoapInvokeExecuteResults();
                    soapResult.setResponse(soapResponse);
                    createJmsUtil(context, session);
                    JmsUtil jmsUtil = context.getJmsUtil();
                    // The reply uses the dialect's own message type, so it matches the format the
                    // request arrived in.
                    responseMessage = jmsUtil.createMessage(soapDialect.getMessageType());                    
                    soapDialect.formatResponseMessage(session, soapResult, request, responseMessage);
                } catch(Throwable th) {                                
                    Logger errLogger = soapMdbConfig.getAIF_EXCEPTION_LOGGER();
                    if (errLogger != null && errLogger.isLoggable(LogLevel.SEVERE)) 
                        errLogger.log(LogLevel.SEVERE, LStr.make("expJmsReplyFailed"), th);
                } 
            }
        }
        return responseMessage;                       
    }

    // makes text safe for use as XML element content
    private static String escapeXml(String text) {
        // The ampersand is replaced first so the entities added afterwards are not escaped twice:
        // "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * SOAP 1.1 fault envelope with a fixed server fault code; MessageFormat fills {0} with the
     * escaped trace.
     */
    protected static final String SOAP_FAULT_TEMPLATE = 
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + 
        "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " + 
                          "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " + 
                          "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" + 
           "<soapenv:Body>" + 
              "<soapenv:Fault>" + 
                 "<faultcode>soapenv:Server.userException</faultcode>" + 
                 "<faultstring>{0}</faultstring>" + 
              "</soapenv:Fault>" + 
           "</soapenv:Body>" + 
        "</soapenv:Envelope>";



    
    /**
     * The request is not used here; a subclass can override this to build a session from it.
     */
    protected CoreSession createSession(SoapRequest spec) {
        return new RefCoreSession();
    }
    
    @Override
    protected AifSoapMdbConfiguration getConfiguration() {
        // The configuration comes from the shared lifecycle manager rather than from a per-bean
        // copy.
        LifeCycleManager<AifSoapMdbConfiguration> lifeManager = LifeCycleManager.getLifeCycleManager();
        AifSoapMdbConfiguration mdbConfig = lifeManager.getInstance(AifSoapMdbConfiguration.class);
        return mdbConfig;
    }
    
    public static class AifSoapMdbConfiguration extends AifMdbConfiguration {
        
        /**
         * Name of the provider child node whose boolean value turns SOAP handling on.
         */
        public static final String SOAP_ENABLED = "JmsSoapEnabled";
        
        public boolean isSoapEnabled() {
            return soapEnabled;
        }
        
        public Binding getLocalWsInvoker() {                        
            if (LOGGER != null && LOGGER.isLoggable(LogLevel.DEBUG))
                LOGGER.log(LogLevel.DEBUG, LStr.make("msgGetLocalWsInvoker",String.valueOf(localWsInvoker)));
            return localWsInvoker;
        }
        
        @Override
        protected void readProviderNode(CNode providerNode) throws Exception {
            super.readProviderNode(providerNode);
            // Reset before reading, so a reload whose provider node lacks the child disables SOAP
            // again.
            soapEnabled = false;
            CNode soapEnabledNode = providerNode.getChildNode(SOAP_ENABLED);
            if (soapEnabledNode != null) 
                soapEnabled = soapEnabledNode.getBoolean();
            
            // Cleared on every read and looked up again only when enabled, so a disabled
            // configuration never keeps an old binding.
            localWsInvoker = null;
            if (soapEnabled) 
                localWsInvoker = loadLocalWsInvoker();
        }
        
        protected Binding loadLocalWsInvoker() throws Exception {            
            if (LOGGER != null && LOGGER.isLoggable(LogLevel.DEBUG))
                LOGGER.log(LogLevel.DEBUG, LStr.make("msgLoadLocalWsInvokerEnter"));            
            Binding wsInvoker = null;
            LifeCycleManager<OperationStore> lifeManager = LifeCycleManager.getLifeCycleManager();
            OperationStore store = lifeManager.getInstance(OperationStore.class);
            // Ids of the operations registered under the SoapInvoke interface name; a null result
            // is treated as none.
            String[] invokeOps = store.queryOperationIds(SoapInvoke.class.getName());
            int len = invokeOps == null ? 0 : invokeOps.length;            
            Operation invoker = null;
            for (int i = 0; i < len && invoker == null; ++i) {
                Operation op = store.queryOperationById(invokeOps[i]);
                Output[] outs = op.getOutputParameters();
                // the first operation with output parameters is taken as the invoker
                if (outs != null && outs.length > 0)
                    invoker = op;
            }            
            if (LOGGER != null && LOGGER.isLoggable(LogLevel.DEBUG)) {
                if (invoker == null)
                    LOGGER.log(LogLevel.DEBUG,LStr.make("msgLoadLocalWsInvokerNotFoundOper"));
                else 
                    LOGGER.log(LogLevel.DEBUG,LStr.make("msgLoadLocalWsInvokerFoundOper",invoker.getId()));
            }            
            // Without an invoker operation the binding search is skipped and null is returned.
            Binding[] allBnds = invoker == null ? null : invoker.getBindings();
            len = allBnds == null ? 0 : allBnds.length;
            for (int i = 0; i < len && wsInvoker == null; ++i) {
                Binding bnd = allBnds[i];
                // Only custom adapter bindings are considered; the first whose adapter class is
                // SoapInvokerAdaptor or a subtype of it wins.
                if (CustomAdapterBinding.class.isInstance(bnd)) {
                    CustomAdapterBinding caBnd = (CustomAdapterBinding)bnd;
                    String adapterCN = caBnd.getClassName();
                    try {
                        Class adapterClass = Class.forName(adapterCN);
                        if (SoapInvokerAdaptor.class.isAssignableFrom(adapterClass))
                            wsInvoker = bnd;
                    } catch(Throwable th) {
                        if (AIF_EXCEPTION_LOGGER != null && AIF_EXCEPTION_LOGGER.isLoggable(LogLevel.DEBUG))
                            AIF_EXCEPTION_LOGGER.log(LogLevel.DEBUG, LStr.make("warnLoadLocalWsInvokerError"),th);
                    }
                } 
                if (LOGGER != null && LOGGER.isLoggable(LogLevel.DEBUG)) {
                    if (bnd == null) 
                        LOGGER.log(LogLevel.DEBUG,LStr.make("msgLoadLocalWsInvokerNotFoundBinding",invoker.getId()));
                    else 
                        LOGGER.log(LogLevel.DEBUG,LStr.make("msgLoadLocalWsInvokerFoundBinding",bnd.getName(),invoker.getId()));
                }                    
            }
            if (LOGGER != null && LOGGER.isLoggable(LogLevel.DEBUG))
                LOGGER.log(LogLevel.DEBUG, LStr.make("msgLoadLocalWsInvokerExit",String.valueOf(wsInvoker)));            
            return wsInvoker;
        }
        
        /**
         * Both fields are set by readProviderNode and read by the bean for each message.
         */
        protected boolean soapEnabled = false;
        protected Binding localWsInvoker = null;
    }

}

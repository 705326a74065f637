/*
 * Carries operation inputs and SOAP invoke results over JMS as Java-serialized objects inside
 * ObjectMessage bodies. On the calling side, formatMessage stores the inputs and marks the message
 * with a boolean property, and decodeMessage later reads the results back. On the receiving side,
 * canUnderstand checks for that property, extractRequest pulls the SoapRequest out of the inputs,
 * and formatResponseMessage writes the results into the reply. The encoding and the property name
 * pass through overridable hooks, so a subclass can change the body format and the label together.
 * This dialect is never selected from a WSDL port element and supplies no connection data or
 * transport URI.
 */
package com.mellano.aif.provider.soap;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;

import com.mellano.aif.LStr;
import com.mellano.aif.consumer.OperationInfo;
import com.mellano.aif.consumer.OperationInputs;
import com.mellano.aif.consumer.OperationResults;
import com.mellano.aif.provider.soap.soapinvoke.SoapInvokeBeginExecuteInputs;
import com.mellano.aif.provider.soap.soapinvoke.SoapInvokeExecuteInputs;
import com.mellano.aif.provider.soap.soapinvoke.SoapInvokeExecuteResults;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;

import org.w3c.dom.Element;

public class AifJmsBinarySoapDialect implements SoapOverJmsDialect {
    
    /**
     * Instance field rather than static, and read only through getDialectLabel, so a subclass that
     * overrides the label never uses this name.
     */
    public final String BINARY_SOAP_FLAG_PN = "aifBinarySoap";
    
    @Override
    public Class getMessageType() {
        return ObjectMessage.class;
    }
    
    @Override
    public void formatMessage(CoreSession session, String operationId, OperationInputs inputs, OperationInfo operationInfo, Message msg) throws Exception {
        // The cast on the next line assumes msg was created from getMessageType, so it is an
        // ObjectMessage.
        Serializable msgObj = toMessageObject(inputs);
        ((ObjectMessage)msg).setObject(msgObj);
        // Only request messages get the flag; receivers use it in canUnderstand to pick this
        // dialect.
        setDialectLabel(msg);
    }
    

    @Override
    public void decodeMessage(Message msg, OperationResults results) throws Exception {
        if ( !(msg instanceof ObjectMessage) )
            throw new CoreRuntimeException(LStr.make("expJmsInvalidMessage", msg));
        Serializable messageObject = null;
        try {
            messageObject = ((ObjectMessage)msg).getObject();
        } catch(JMSException jmse) {
            throw new CoreRuntimeException(LStr.make("expJmsGetMsgContent", msg), jmse);
        }
        // Decoding through the hook comes before the type check, so a subclass can unwrap an
        // encoded body first.
        Object obj = fromMessageObject(messageObject);
        if ( !(obj instanceof SoapInvokeExecuteResults) )
            throw new CoreRuntimeException(LStr.make("expJmsInvalidMessage", obj));
        SoapInvokeExecuteResults soapResult = (SoapInvokeExecuteResults)obj;
        // Results are copied across through their map form, not by passing the deserialized object
        // itself.
        results.fromMap(soapResult.toMap());
    }

    @Override
    public boolean canUnderstand(Message soapMessage) {
        boolean res = false;
        res = (soapMessage instanceof ObjectMessage);
        if (res) {
            try {
                // Under JMS property rules an absent boolean property reads as false, so an object
                // message without the flag is not claimed.
                res = soapMessage.getBooleanProperty(getDialectLabel());
            } catch (Throwable th) {
            }
        }
        return res;
    }

    @Override
    public boolean canUnderstand(Element jmsPortElement) {
        return false;
    }

    @Override
    public JmsConnectionData extractJmsConnectionData(Element jmsPortElement) {
        return null;
    }

    @Override
    public String getJmsTransportURI() {
        return null;
    }

    @Override
    public SoapRequest extractRequest(Message soapMessage) throws Exception {
        if ( !(soapMessage instanceof ObjectMessage) )
            throw new CoreRuntimeException(LStr.make("expJmsInvalidMessage", soapMessage));
        Serializable messageObject = null;
        try {
            messageObject = ((ObjectMessage)soapMessage).getObject();
        } catch(JMSException jmse) {
            throw new CoreRuntimeException(LStr.make("expJmsGetMsgContent", soapMessage), jmse);
        }
        Object obj = fromMessageObject(messageObject);
        if ( !(obj instanceof OperationInputs) )
            throw new CoreRuntimeException(LStr.make("expJmsInvalidMessage", obj));
        OperationInputs inputs = (OperationInputs)obj;
        SoapRequest soapReq = null;
        // Both the execute and the begin-execute inputs carry a SoapRequest; any other
        // OperationInputs type is rejected.
        if (inputs instanceof SoapInvokeExecuteInputs) 
            soapReq = ((SoapInvokeExecuteInputs)inputs).getRequest();
        else if ( inputs instanceof SoapInvokeBeginExecuteInputs)
            soapReq = ((SoapInvokeBeginExecuteInputs)inputs).getRequest();
        else 
            throw new CoreRuntimeException(LStr.make("expJmsInvalidMessage", inputs));
        return soapReq;
    }

    @Override
    public void formatResponseMessage(CoreSession session, SoapInvokeExecuteResults soapResult, Message requestMessage, Message responseMessage) throws Exception {
        if ( !(responseMessage instanceof ObjectMessage) )
            throw new CoreRuntimeException(LStr.make("expJmsInvalidMessage", responseMessage));
        // Uses the same encoding hook as requests, so a compressing subclass also packs the reply.
        Serializable messageObject = toMessageObject(soapResult);
        ((ObjectMessage)responseMessage).setObject(messageObject);
    }

    @Override
    public void addJmsDialectSpecific(Element jmsPortElement,
                                      JmsConnectionData queueData) {
    }

    protected void setDialectLabel(Message msg) throws Exception {
        msg.setBooleanProperty(getDialectLabel(), true);
    }
    
    protected String getDialectLabel() {
        return this.BINARY_SOAP_FLAG_PN;
    }

    
    /**
     * The base encoding passes the object through unchanged; a non-Serializable argument fails
     * here with a ClassCastException.
     */
    protected Serializable toMessageObject(Object object) throws Exception {
        return (Serializable)object;
    }
    
    protected Object fromMessageObject(Serializable messageObject) throws Exception {
        return messageObject;
    }

}

package com.mellano.aif.provider.soap;

import mellano.core.CoreSession;

import com.mellano.aif.consumer.JmsMessageHandler;
import com.mellano.aif.provider.soap.soapinvoke.SoapInvokeExecuteResults;

import javax.jms.Message;

import org.w3c.dom.Element;

public interface SoapOverJmsDialect extends JmsMessageHandler 
{
	/**
	 * SoapDialects picks the first dialect in its list for which this returns true.
	 */
	boolean canUnderstand(Message reqMsg);
	
	SoapRequest extractRequest(Message reqMsg) throws Exception;
	
	/**
	 * reqMsg is the request being answered; the response is written into reqMsgOut.
	 */
	void formatResponseMessage(CoreSession session, SoapInvokeExecuteResults results, Message reqMsg, Message reqMsgOut) throws Exception;

	/**
	 * Same first-match selection as the message overload.
	 */
	boolean canUnderstand(Element wsdlPortElement);

	/**
	 * Returns the URI used as the JMS transport address of this dialect.
	 */
	String getJmsTransportURI();

	JmsConnectionData extractJmsConnectionData(Element wsdlPortElement);

	/**
	 * Gives the dialect a chance to add its own ports/addresses to the wsdlPortElement.
	 */
	void addJmsDialectSpecific(Element wsdlPortElement, JmsConnectionData jcd);
}

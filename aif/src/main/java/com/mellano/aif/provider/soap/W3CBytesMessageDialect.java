/*
 * Reads and writes SOAP envelopes carried in JMS BytesMessage bodies. It inherits the rest of its
 * behaviour from the W3C text-message dialect and overrides only the reported message type and how
 * the envelope moves in and out of the message.
 */
package com.mellano.aif.provider.soap;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.LStr;

import java.nio.charset.Charset;

import javax.jms.BytesMessage;
import javax.jms.Message;

public class W3CBytesMessageDialect extends W3CTextMessageDialect
{
	@Override
	public Class getMessageType(){
		return BytesMessage.class;
	}

	@Override
	protected String getSoapEnvelop(Message soapMessage) throws Exception
	{
		// A null or non-bytes message is rejected with a localized error naming its class and this
		// dialect's class.
		if( ! (soapMessage instanceof BytesMessage) ) {
			throw new CoreRuntimeException(LStr.make("expUnexpectedMessageType", 
					soapMessage == null ? "null" : soapMessage.getClass().getCanonicalName(), 
					getClass().getCanonicalName()));
		}
		
		// Incoming bytes are decoded with whatever charset getCharset reports, while outgoing
		// bytes are always UTF-8.
		String charset = getCharset(soapMessage);
		ByteMessageReader reader = ByteMessageReader.getInstance();
		String soapBody = reader.readAsText((BytesMessage) soapMessage, charset);
		return soapBody;
	}

	@Override
	protected void setSoapEnvelop(Message soapMessage, String envelop) throws Exception
	{
		// Encode the envelope explicitly as UTF-8 rather than with the platform default charset
		byte[] bytes = envelop.getBytes(Charset.forName("UTF-8"));
		((BytesMessage) soapMessage).writeBytes(bytes);       	
	}
}

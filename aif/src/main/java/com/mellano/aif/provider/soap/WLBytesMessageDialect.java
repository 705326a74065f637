/*
 * Carries the SOAP envelope in a JMS BytesMessage body for the WL dialect, and inherits property
 * names, address format and request URI rules unchanged from the WL text dialect. Incoming bytes
 * are decoded with the charset from getCharset, and outgoing text is encoded as UTF-8.
 */
package com.mellano.aif.provider.soap;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.LStr;

import java.nio.charset.Charset;

import javax.jms.BytesMessage;
import javax.jms.Message;

public class WLBytesMessageDialect extends WLTextMessageDialect {

    public Class getMessageType()  {
        return BytesMessage.class;
    }


    protected String getSoapEnvelop(Message soapMessage) throws Exception {
        // Anything but a BytesMessage, null included, ends in a localized error that names the
        // received class and this dialect.
        if(!(soapMessage instanceof BytesMessage))
            throw new CoreRuntimeException(
                    LStr.make("expUnexpectedMessageType", soapMessage == null ? "null" : soapMessage.getClass().getCanonicalName(), this.getClass().getCanonicalName()));
        String charset = getCharset(soapMessage);
        ByteMessageReader reader = ByteMessageReader.getInstance();
        String soapBody = reader.readAsText((BytesMessage)soapMessage,charset);
        return soapBody;
    }

    protected void setSoapEnvelop(Message soapMessage, String envelop) throws Exception {
        byte[] bytes = envelop.getBytes(Charset.forName("UTF-8"));
        ((BytesMessage) soapMessage).writeBytes(bytes);
    }
}

/*
 * Logs SOAP messages and faults at FINEST level. handleMessage picks an incoming or outgoing title
 * from the context's outbound flag, and handleFault uses a fault title. Both pass to logMessage,
 * which serializes the whole message into memory and logs it as text. Every callback returns true,
 * so processing of the message continues whether or not anything was logged.
 */
package com.mellano.aif.consumer.jaxws;

import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;

import java.io.ByteArrayOutputStream;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

public class AifLoggingHandler implements SOAPHandler<SOAPMessageContext> {

    private static final Logger LOGGER = Logger.getLogger(AifLoggingHandler.class.getName());

    public Set<QName> getHeaders() {
        // No header names are claimed as understood by this handler.
        return null;
    }

    public void close(MessageContext context) {
    }

    /**
     * No level check is needed here because logMessage does its own FINEST check.
     */
    public boolean handleFault(SOAPMessageContext context) {
        logMessage(LStr.make("msgJaxWsLogFault").toString(), context);
        return true;
    }

    /**
     * This method is invoked for both request and response XML messages.
     */
    public boolean handleMessage(SOAPMessageContext context) {
        // log message if log level is finest
        if (LOGGER.isLoggable(LogLevel.FINEST)) {
            // check if it is a request or response
            Boolean outboundProperty = (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

            if (!outboundProperty.booleanValue()) {
                logMessage(LStr.make("msgJaxWsLogIncoming").toString(), context);
            } else {
                logMessage(LStr.make("msgJaxWsLogOutgoing").toString(), context);
            }
        }// end if level

        return true;
    }

    private void logMessage(String title, SOAPMessageContext smc) {
        if (LOGGER.isLoggable(LogLevel.FINEST)) {

            try {
                // write the message to the output stream
                SOAPMessage message = smc.getMessage();

                LOGGER.log(LogLevel.FINEST, title);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                message.writeTo(baos);

                // ByteArrayOutputStream.toString decodes the bytes with the platform default
                // charset.
                LOGGER.log(LogLevel.FINEST, String.valueOf(baos.toString()));
                LOGGER.log(LogLevel.FINEST, "\n");

            } catch (Throwable t) {
                t.printStackTrace();
            }
        }// end if finest
    }
}

/*
 * Reads the body of a JMS BytesMessage as text through a lazily created shared instance. The
 * decoded text is cached per message, so later calls for the same message return the cached string
 * instead of decoding the body again.
 */
package com.mellano.aif.provider.soap;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

public abstract class ByteMessageReader {
    
    public static ByteMessageReader getInstance() {
        // The check is repeated inside the class lock so that two threads racing here create only
        // one instance.
        if (instance == null) {
            synchronized(ByteMessageReader.class) {
                if (instance == null) 
                    instance = new ByteMessageReaderImpl();
            }
        }
        return instance;
    }
    
    public String readAsText(BytesMessage message, String charset) throws JMSException, UnsupportedEncodingException {
        String cached = processedMessages.get(message);
        if (cached != null)
            return cached;
        long size = message.getBodyLength();
        // Narrowing to int: body lengths above Integer.MAX_VALUE wrap around.
        int intsize = new Long(size).intValue();
        byte[] bytes = new byte[intsize];
        message.readBytes(bytes);
        // Rewinds the body so other code can still read the bytes after this call.
        message.reset();
        String body = new String(bytes,charset);
        processedMessages.put(message, body);
        return body;
    }
    
    protected static ByteMessageReader instance = null;

    /**
     * Weak keys let an entry disappear once its message is no longer referenced elsewhere; the
     * synchronized wrapper allows shared use across threads.
     */
    protected Map<BytesMessage, String> processedMessages = Collections.synchronizedMap(new WeakHashMap<BytesMessage,String>());
    
    /**
     * Empty concrete subclass that lets getInstance create an object of the abstract base type.
     */
    protected static class ByteMessageReaderImpl extends ByteMessageReader {
        
    }
}

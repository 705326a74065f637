package com.mellano.aif.provider.soap;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

public abstract class ByteMessageReader {
    
    public static ByteMessageReader getInstance() {
        if (instance == null) {
            synchronized(ByteMessageReader.class) {
                if (instance == null) 
                    instance = new ByteMessageReaderImpl();
            }
        }
        return instance;
    }
    
    public String readAsText(BytesMessage message, String charset) throws JMSException, UnsupportedEncodingException {
        Integer key = new Integer(System.identityHashCode(message));
        String cached = processedMessages.get(key);
        if (cached != null)
            return cached;
        long size = message.getBodyLength();
        int intsize = new Long(size).intValue();
        byte[] bytes = new byte[intsize];
        message.readBytes(bytes);
        message.reset();
        String body = new String(bytes,charset);
        processedMessages.put(key, body);
        return body;
    }
    
    protected static ByteMessageReader instance = null;

    protected Map<Integer, String> processedMessages = Collections.synchronizedMap(new WeakHashMap<Integer,String>());
    
    protected static class ByteMessageReaderImpl extends ByteMessageReader {
        
    }
}

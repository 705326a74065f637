/*
 * Converts message payloads to and from gzip-compressed Java serialization bytes for a binary SOAP
 * dialect, labelled by the flag value. Sending runs toMessageObject then pack; receiving runs
 * fromMessageObject then unpack, which reverses the same stream chain.
 */
package com.mellano.aif.provider.soap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class AifJmsCompressedBinarySoapDialect extends AifJmsBinarySoapDialect {
    
    public final String COMPRESSED_BINARY_SOAP_FLAG_PN = "aifGzipBinarySoap";

    @Override
    protected String getDialectLabel() {
        return this.COMPRESSED_BINARY_SOAP_FLAG_PN;
    }

    
    @Override
    protected Serializable toMessageObject(Object object) throws Exception {
        // An object that is not Serializable fails here with a ClassCastException.
        byte[] packed = pack((Serializable)object);
        return packed;
    }
    
    @Override
    protected Object fromMessageObject(Serializable messageObject) throws Exception {
        // Payloads that are not byte arrays are returned unchanged rather than decoded.
        if ( !(messageObject instanceof byte[]) )
            return messageObject;
        byte[] packed = (byte[])messageObject;
        Object obj = unpack(packed);
        return obj;
    }
    
    protected byte[] pack(Serializable object) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gzipOut = new GZIPOutputStream(baos);
        ObjectOutputStream oos = new ObjectOutputStream(gzipOut);
        oos.writeObject(object);
        oos.flush();
        // Closing finishes the gzip stream and writes its trailer, so reading the buffer before
        // this would give incomplete data.
        oos.close();
        byte[] bytes = baos.toByteArray();
        return bytes;
    }    
    
    protected Object unpack(byte[] bytes) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        GZIPInputStream gzipIn = new GZIPInputStream(bais);
        ObjectInputStream ois = new ObjectInputStream(gzipIn);
        // Only classes in this package and its subpackages are accepted, and any other class makes
        // readObject throw.
        ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("com.mellano.aif.provider.soap.**;!*"));
        Object val = ois.readObject();
        return val;
    }
    
}

/*
 * Operation results holding the SOAP response body as a String, which the synchronous adapter
 * fills with the UTF-8 decoded reply. The response maps to and from the key "response".
 */
package com.mellano.aif.provider.soap.soapinvoke;

import mellano.core.mapping.Mappable;

import com.mellano.aif.consumer.OperationResults;

import java.util.HashMap;
import java.util.Map;

public final class SoapInvokeExecuteResults implements OperationResults, Mappable, java.io.Serializable {
    private static final long serialVersionUID = 117944164983233L;
    public SoapInvokeExecuteResults() { }
    private String m_response;
    /**
     * Values under "response" that are null or not a String are ignored, so an earlier response
     * survives.
     */
    public void fromMap(Map map) {
        if (map != null) {
            Object value = null;
            value = map.get("response");
            if (value != null && value instanceof String)  m_response = (String) value;
        }
    }
    public Map toMap() {

        HashMap retMap = new HashMap();
        retMap.put("response", m_response);
        return retMap;
    }
    public String getResponse() { return m_response; }
    public void setResponse( String value) { m_response = value; }
    public String toString() {StringBuffer buf = new StringBuffer("com.mellano.aif.provider.soap.soapinvoke.SoapInvokeExecuteResults@");
        buf.append(Integer.toHexString(hashCode()) +" {");
        buf.append("\nresponse=");
        // A null response prints as the word null, giving for example "response=null" before the
        // closing brace.
        buf.append(m_response==null ? "null" : m_response.toString());
        buf.append("\n}");
        return buf.toString();
    }
}

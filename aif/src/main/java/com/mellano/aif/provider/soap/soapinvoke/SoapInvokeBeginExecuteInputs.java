/*
 * Operation inputs carrying one SoapRequest, the type the asynchronous SOAP adapter casts its
 * inputs to. The request moves through a map under the single key "request" and prints as the
 * class name, hex hash and request text.
 */
package com.mellano.aif.provider.soap.soapinvoke;

import mellano.core.mapping.Mappable;

import com.mellano.aif.consumer.OperationInputs;
import com.mellano.aif.provider.soap.SoapRequest;

import java.util.HashMap;
import java.util.Map;

public final class SoapInvokeBeginExecuteInputs implements OperationInputs, Mappable, java.io.Serializable {
    private static final long serialVersionUID = 117944698936339L;
    public SoapInvokeBeginExecuteInputs() { }
    private SoapRequest m_request;
    /**
     * A null map, a missing entry or a value that is not a SoapRequest leaves m_request as it was
     * instead of clearing it.
     */
    public void fromMap(Map map) {
    if (map != null) {
      Object value = null;
      value = map.get("request");
      if (value != null && value instanceof SoapRequest)  m_request = (SoapRequest) value;
    }
  }
  public Map toMap() {

    HashMap retMap = new HashMap();
    retMap.put("request", m_request);
    return retMap;
  }
  public SoapRequest getRequest() { return m_request; }
  public void setRequest( SoapRequest value) { m_request = value; }
  public String toString() {StringBuffer buf = new StringBuffer("com.mellano.aif.provider.soap.soapinvoke.SoapInvokeBeginExecuteInputs@");
    buf.append(Integer.toHexString(hashCode()) +" {");
    buf.append("\nrequest=");
    buf.append(m_request==null ? "null" : m_request.toString());
    buf.append("\n}");
    return buf.toString();
  }
}

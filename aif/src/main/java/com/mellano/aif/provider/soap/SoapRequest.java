package com.mellano.aif.provider.soap;

import java.io.Serializable;

/**
 * A SOAP request taken out of a message: the name of the target service, the SOAP action and
 * the SOAP envelope as text. It is the input of the <code>SoapInvoke</code> operations.
 */
public class SoapRequest implements Serializable {

   private static final long serialVersionUID = 1L;

   private String m_serviceName;
   private String m_soapAction;
   private String m_soapBody;

   public String getServiceName() {
      return m_serviceName;
   }

   public void setServiceName(String serviceName) {
      m_serviceName = serviceName;
   }

   public String getSoapAction() {
      return m_soapAction;
   }

   public void setSoapAction(String soapAction) {
      m_soapAction = soapAction;
   }

   public String getSoapBody() {
      return m_soapBody;
   }

   public void setSoapBody(String soapBody) {
      m_soapBody = soapBody;
   }

   public String toString() {
      // Prints the whole envelope, so the text grows with the message size.
      return "SoapRequest {serviceName=" + m_serviceName + ", soapAction=" + m_soapAction
            + ", soapBody=" + m_soapBody + "}";
   }
}

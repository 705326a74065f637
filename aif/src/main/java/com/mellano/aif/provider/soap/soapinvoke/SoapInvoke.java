/*
 * Business interface for SOAP calls: execute returns a response string, beginExecute returns
 * nothing, and INTERFACE_ID repeats the interface's fully qualified name.
 */
package com.mellano.aif.provider.soap.soapinvoke;

import com.mellano.aif.consumer.BusinessInterface;
import com.mellano.aif.provider.soap.SoapRequest;

public interface SoapInvoke extends BusinessInterface {
	public static final String INTERFACE_ID="com.mellano.aif.provider.soap.soapinvoke.SoapInvoke";

	public String execute(SoapRequest request);
    public void beginExecute(SoapRequest request);
}

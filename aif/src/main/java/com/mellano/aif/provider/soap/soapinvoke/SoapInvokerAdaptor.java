package com.mellano.aif.provider.soap.soapinvoke;

/**
 * Marker interface for SOAP invoker adapters.
 */
public interface SoapInvokerAdaptor {
}

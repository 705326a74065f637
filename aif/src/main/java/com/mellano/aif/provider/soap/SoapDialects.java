/*
 * Picks a SOAP-over-JMS dialect for an incoming JMS message, a WSDL port element, or a named
 * flavor. The message and element lookups scan one shared array of dialect instances in declared
 * order and return the first that can understand the input, or null if none can. The flavor lookup
 * instead reads a map of separate text-message instances.
 */
package com.mellano.aif.provider.soap;

import java.util.EnumMap;
import java.util.Map;

import javax.jms.Message;

import org.w3c.dom.Element;

public class SoapDialects
{
	public static enum Flavor {W3C, Weblogic, WAS};
	
	/**
	 * Array order is lookup priority, so each text dialect is tried before its bytes counterpart
	 * of the same family.
	 */
	protected static SoapOverJmsDialect[] knownSoapJmsDialects = {
		new AifJmsBinarySoapDialect(),
		new AifJmsCompressedBinarySoapDialect(),
		new W3CTextMessageDialect(),
		new W3CBytesMessageDialect(),
		new WLTextMessageDialect(),
		new WLBytesMessageDialect(),
		new WASTextMessageDialect(),
		new WASBytesMessageDialect(),
	};
	
	/**
	 * Only text-message dialects are mapped, and they are instances distinct from those in the
	 * array; a null flavor gives null.
	 */
	protected static Map<Flavor, SoapOverJmsDialect> flavorsMap = new EnumMap<Flavor, SoapOverJmsDialect>(Flavor.class){
		{
            put(Flavor.W3C, new W3CTextMessageDialect());
            put(Flavor.Weblogic, new WLTextMessageDialect());
            put(Flavor.WAS, new WASTextMessageDialect());
		}
	};
	
	public static SoapOverJmsDialect findSoapDialect(Message msg)
	{
		SoapOverJmsDialect dialect = null;
		final int len = knownSoapJmsDialects == null ? 0 : knownSoapJmsDialects.length;
		// The loop stops once a dialect is set, so the earliest match wins.
		for(int i = 0; i < len && dialect == null; ++i) {
			SoapOverJmsDialect _d = knownSoapJmsDialects[i];
			if(_d.canUnderstand(msg)) {
				dialect = _d;
			}
		}
		return dialect;
	}
	
	public static SoapOverJmsDialect findSoapDialect(Element wsdlPortElement)
	{
		SoapOverJmsDialect dialect = null;	
		final int len = knownSoapJmsDialects == null ? 0 : knownSoapJmsDialects.length;
		for(int i = 0; i < len && dialect == null; ++i) {
			SoapOverJmsDialect _d = knownSoapJmsDialects[i];
			if(_d.canUnderstand(wsdlPortElement)) {
				dialect = _d;
			}
		}
		return dialect;		
	}
	
	public static SoapOverJmsDialect findSoapDialect(Flavor flavor)
	{
		return flavorsMap.get(flavor);
	}
	
}

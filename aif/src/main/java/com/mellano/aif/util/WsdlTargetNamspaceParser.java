/*
 * Reads the WSDL at the set location and keeps a package name derived from its target namespace,
 * one service name, and a map from service name to "_" plus port type name. The result is cached
 * against the location, so a repeat parse of the same URI does no work. Callers set the location,
 * call parse, then read isValidParsing, getParsedValues, getException and getMainWsdlDef. A failed
 * parse clears the cached location so that the next call retries.
 */
package com.mellano.aif.util;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;

import org.apache.axis.wsdl.toJava.Utils;

public class WsdlTargetNamspaceParser {
    // in order to be more efficiency the parsed fields data are content from single service in the WSDL file, so we can cache it for future parsing.
    private URI prevWsdlLocation = null;
    private boolean valid = false;
	private FieldsData parsedValues = new FieldsData();
	private URI wsdlLocation = null;
	private Throwable parserErr = null;

	private Definition mainWsdlDef;

	public void setWsdlLocation(URI location) {
		this.wsdlLocation = location;
	}

	public boolean isValidParsing() {
		return valid;
	}

	public FieldsData getParsedValues() {
		return parsedValues;
	}

	public Throwable getException() {
		return parserErr;
	}

	public boolean parse() {
		boolean retStatus = false;

		// A null location, or one already parsed successfully, returns true without touching the
		// cached values.
		if ((wsdlLocation == null) || (wsdlLocation.equals(prevWsdlLocation)))
		{
			retStatus = true;
		}
		else
		{
			try {
				// make sure that the data cache does not exist
				parsedValues = new FieldsData();
				valid = false;
				Definition def = WsdlUtil.retrieveWsdlDefinition(wsdlLocation);

				if (def!=null){
				    mainWsdlDef = def;
					String defPackageName = targetNamespaceToPackage(def.getTargetNamespace());
					parsedValues.setPkgName(defPackageName);
					if (def != null && def.getServices() != null) {

						Map<String, String> portTypeAndBindingBySvc = new HashMap<String, String>();

						// Only the first port of each service is examined. A service enters the
						// map only when that port has both a binding and a port type; for port
						// type StockQuote the stored value is "_StockQuote".
						for (Iterator itr = def.getServices().values().iterator(); itr.hasNext();) {
							Service service = (Service) itr.next();
							Map portTypes = service.getPorts();
							if (portTypes != null && portTypes.size() > 0) {
								Port port = (Port) portTypes.values().iterator().next();
								if (port != null) {
									String serviceName = service.getQName().getLocalPart();
									String portTypeName = "";
									Binding binding = port.getBinding();    
									PortType portType = binding != null ? binding.getPortType() : null;
									if (binding != null && portType != null) {
										portTypeName = portType.getQName().getLocalPart();
										String bindingAndPortType = ("_" + portTypeName);
										portTypeAndBindingBySvc.put(serviceName, bindingAndPortType);
									}
								}
							}
						}
						// The map is a HashMap, so with several services the name picked here does
						// not follow document order.
						parsedValues.setSvcName((String) portTypeAndBindingBySvc.keySet().iterator().next());
						parsedValues.setPortTypesAndBindingsBySvc(portTypeAndBindingBySvc);
					}

                    // This runs before the location is cached and valid is set, so if it throws,
                    // the parse counts as failed.
                    FileUtil.deleteTempFile(FileUtil.getTempFolder());
					
                    prevWsdlLocation = wsdlLocation;
                    valid = true;
                    
					retStatus = true;
				}
			} catch (Throwable t) {
				// Clearing the cached location makes the next parse of the same URI retry; valid
				// stays false from the reset above, and parserErr keeps the cause.
				prevWsdlLocation = null;
				parserErr = t;
			}
		}

		return retStatus;
	}

	protected String targetNamespaceToPackage(String targetNamespace){
       String res = Utils.makePackageName(targetNamespace);
   	    return res;
	}

	public static class FieldsData
	{
		private String pkgName;
		private String svcName;
		private Map portTypesAndBindingsBySvc = null;

		public String getPkgName()
		{
			return pkgName;
		}

		public void setPkgName(String pkgName)
		{
			this.pkgName = pkgName;
		}

		public String getSvcName() {
			return svcName;
		}

		public void setSvcName(String svcName) {
			this.svcName = svcName;
		}

		public Map getPortTypesAndBindingsBySvc() {
			return portTypesAndBindingsBySvc;
		}

		public void setPortTypesAndBindingsBySvc(Map portTypesAndBindingsBySvc) {
			this.portTypesAndBindingsBySvc = portTypesAndBindingsBySvc;
		}
		
		/**
		 * Overloads rather than overrides Object.equals. A null argument throws
		 * NullPointerException, while null stored fields just yield false.
		 */
		public boolean equals(String svcName, String pkgName) {
			boolean status = false;
			if (svcName.equals(this.svcName) && pkgName.equals(this.pkgName)){
				status = true;
			}
			return status;
		}		
	}

    public Definition getMainWsdlDef() {
        return mainWsdlDef;
    }
}

/*
 * Reads the JAX-WS client annotations on the wrapped stub class to supply the service name,
 * namespace, port getter name and port QName text for generated code. The two overridden lookups
 * read @WebServiceClient instead of @WebService, so the inherited getQNameString uses them. The
 * port getter and the port name both come from the first zero-argument @WebEndpoint method in
 * getDeclaredMethods order.
 */
package com.mellano.aif.genmodel;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Map;

import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

/**
 * Wraps no artifact stub class in order to generate new stub class
 */
public class JaxWsClientStubGenerationWrapper extends JaxWsStubGenerationWrapper {
	public JaxWsClientStubGenerationWrapper (Map<String, Object> attributes, Class stub) {
		super(attributes, stub);
	}
	
	protected String getWsName() {
		Class stubClass = this.getStub();
		String ret = null;
		// Gives null when the stub has no @WebServiceClient annotation.
		Annotation wsAnnotation = stubClass.getAnnotation(WebServiceClient.class);
		if (wsAnnotation != null) {
			ret = ((WebServiceClient) wsAnnotation).name();
		}
		return ret;
	}
	
	protected String getWsNS() {
		Class stubClass = this.getStub();
		String ret = null;
		Annotation wsAnnotation = stubClass.getAnnotation(WebServiceClient.class);
		if (wsAnnotation != null) {
			ret = ((WebServiceClient) wsAnnotation).targetNamespace();
		}
		return ret;
	}
	
	public String getGetPortMethod() {
		String ret = null;
		Method[] methods = getStub().getDeclaredMethods();
		for (Method method:methods) {
			Class[] paramTypes = method.getParameterTypes();
			if (paramTypes.length == 0) {
				Annotation endPointAnnotation = method.getAnnotation(WebEndpoint.class);
				if (endPointAnnotation != null) {
					ret = method.getName();
					break;
				}
			}
		}
		return ret;
	}
	
	public String getPortQNameString() {
	     String portNs = getWsNS();
	     String portName = getPortName();
	     // Produces Java source text, not a QName object; namespace "urn:a" and port "APort" give
	     // new QName("urn:a", "APort").
	     return "new QName(\"" + portNs + "\", \"" + portName + "\")";
	}
	
	/**
	 * Applies the same selection rule as getGetPortMethod but returns the annotation's name, not
	 * the method's name.
	 */
	private String getPortName() {
		String ret = null;
		Method[] methods = getStub().getDeclaredMethods();
		for (Method method:methods) {
			Class[] paramTypes = method.getParameterTypes();
			if (paramTypes.length == 0) {
				WebEndpoint endPointAnnotation = method.getAnnotation(WebEndpoint.class);
				if (endPointAnnotation != null) {
					ret = endPointAnnotation.name();
					break;
				}
			}
		}
		return ret;
	}
}

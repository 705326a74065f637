/*
 * JAXB adapter for plain Class-typed descriptor values, delegating both directions to
 * ClassConverter with no checks of its own.
 */
package com.mellano.aif.tools.java2jaxws.descriptor;

import com.mellano.aif.ws.jaxws.adapters.ClassConverter;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class Adapter1 extends XmlAdapter<String, Class>
{
	public Class unmarshal(String value)
	{
		return ClassConverter.parseXmlClass(value);
	}

	public String marshal(Class value)
	{
		return ClassConverter.printXmlClass(value);
	}
	
}

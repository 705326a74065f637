/*
 * JAXB adapter for the impl-factory element; going through ImplFactoryConverter means a class that
 * is not an ImplFactory, or an abstract one when marshalling, raises IllegalArgumentException.
 */
package com.mellano.aif.tools.java2jaxws.descriptor;

import com.mellano.aif.tools.java2jaxws.ImplFactory;
import com.mellano.aif.tools.java2jaxws.adapters.ImplFactoryConverter;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class Adapter2 extends XmlAdapter<String, Class<? extends ImplFactory>>
{
	public Class<? extends ImplFactory> unmarshal(String value)
	{
		return ImplFactoryConverter.parseXmlClass(value);
	}

	public String marshal(Class<? extends ImplFactory> value)
	{
		return ImplFactoryConverter.printXmlClass(value);
	}	
}

/*
 * Converts between ImplFactory classes and their XML string form by wrapping ClassConverter with
 * extra checks. Printing rejects classes that are not ImplFactory types and abstract classes.
 * Parsing rejects named classes that are not ImplFactory types. A null class prints as null, and a
 * name that StringHelper.isStrNull accepts parses to null without calling ClassConverter.
 */
package com.mellano.aif.tools.java2jaxws.adapters;

import com.mellano.aif.LStr;
import com.mellano.aif.tools.java2jaxws.ImplFactory;
import com.mellano.aif.util.StringHelper;
import com.mellano.aif.ws.jaxws.adapters.ClassConverter;

import java.lang.reflect.Modifier;

public class ImplFactoryConverter
{
	public static String printXmlClass(Class<? extends ImplFactory> factoryClazz)
	{
		if(factoryClazz == null)
			return null;
		
		// Generics are erased, so a raw caller can still pass any Class; this runtime check is
		// what enforces the bound.
		if(!ImplFactory.class.isAssignableFrom(factoryClazz))
			throw new IllegalArgumentException(LStr.make("errNotInstanceOf", factoryClazz.getName(), 
															ImplFactory.class.getName()).toString());
		
		// Only concrete factory classes may be written out; an abstract one fails with
		// errAbstractClass.
		if(Modifier.isAbstract(factoryClazz.getModifiers()))
			throw new IllegalArgumentException(LStr.make("errAbstractClass", factoryClazz.getName()).toString());
		
		return ClassConverter.printXmlClass(factoryClazz);
	}
	public static Class<? extends ImplFactory> parseXmlClass(String className)
	{
		Class<ImplFactory> factoryClazz = null;
		
		if(!StringHelper.isStrNull(className))
		{
			// The cast is unchecked and cannot fail here; the check below is what rejects a class
			// outside the ImplFactory hierarchy.
			factoryClazz = (Class<ImplFactory>) ClassConverter.parseXmlClass(className);

			if(!ImplFactory.class.isAssignableFrom(factoryClazz))
				throw new IllegalArgumentException(LStr.make("errNotInstanceOf", factoryClazz.getName(), 
																ImplFactory.class.getName()).toString());
		}
		
		return factoryClazz;
	}

}

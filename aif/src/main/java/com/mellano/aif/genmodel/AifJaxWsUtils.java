/*
 * Singleton, created on first request, that converts a value to a target class. It asks the
 * converter factory for a TypeConverter matching the source's runtime class and the target.
 */
package com.mellano.aif.genmodel;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.consumer.jaxws.JaxWsProxy;
import com.mellano.aif.tools.awsi2jaxws.LStr;

/**
 * utility class to be used by generated AIF code
 * 
 */
public class AifJaxWsUtils {

    private static AifJaxWsUtils instance;

    private AifJaxWsUtils() {
	super();
    }

    public static AifJaxWsUtils getInstance() {
	if (instance == null) {
	    instance = new AifJaxWsUtils();
	}
	return instance;
    }

    /**
     * Any exception from the converter lookup or the conversion becomes a CoreRuntimeException
     * whose message names the source and target classes. The original exception is not attached as
     * its cause.
     */
    public Object convert(Object source, Class targetClass, JaxWsProxy.JaxWsVendor vendor) {
	ConverterFactory convFactory = ConverterFactory.getInstance();

	try {
	    TypeConverter converter = convFactory.getConverter(source.getClass(), targetClass);

	    return convertFromInternal(converter, source);
	} catch (Exception e) {
	    throw new CoreRuntimeException(LStr.make("errCantConvertType", source.getClass(), targetClass).toString());
	}
    }

    private Object convertFromInternal(TypeConverter converter, Object source) throws Exception {
	return converter.convertFrom(source);
    }
}

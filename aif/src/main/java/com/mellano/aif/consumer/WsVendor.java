/*
 * Runtime-retained, type-level annotation that attaches a JaxWsProxy.JaxWsVendor value to a type,
 * readable through reflection.
 */
package com.mellano.aif.consumer;

import com.mellano.aif.consumer.jaxws.JaxWsProxy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)

public @interface WsVendor
{
	public JaxWsProxy.JaxWsVendor vendor();
}

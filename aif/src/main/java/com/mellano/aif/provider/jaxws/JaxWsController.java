/*
 * Base class for per-operation hooks around a JAX-WS call. Every hook is a no-op by default, so a
 * subclass overrides only the hooks it needs.
 */
package com.mellano.aif.provider.jaxws;

import com.mellano.aif.provider.OperationContext;

import java.util.Map;

import javax.xml.ws.WebServiceContext;

public abstract class JaxWsController
{
	
	/**
	 * This is the only hook that declares a checked exception.
	 */
	public void preExecute(WebServiceContext ws_context, OperationContext oper_context, String oper_id, Map inputs)
	throws Exception
	{
		
	}
	
	public void postExecute(WebServiceContext ws_context, OperationContext oper_context, String oper_id, Map inputs, Map outputs)
	{
		
	}
	/**
	 * Returns null by default; an override receives the failing stage and may return another
	 * Throwable.
	 */
	public Throwable onError(WebServiceContext ws_context, OperationContext oper_context, String oper_id, Map inputs, Map outputs, Throwable t, JWSOperationCallStage stage) 
	{
		return null; 
	}
}

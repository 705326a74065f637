/*
 * Base class for JAX-WS endpoint classes. It shares the provider logger and turns the caller's
 * user principal from the web service context into a token string.
 */
package com.mellano.aif.provider.jaxws;

import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import java.security.Principal;

import javax.xml.ws.WebServiceContext;

public abstract class AifJws
{
	protected static final Logger PROVIDER_LOGGER = JaxWsControllerFactory.providerLogger;
	
	/**
	 * Returns the principal's name only when the context, the principal and a non-empty name are
	 * all present; otherwise it returns the "no-password" literal. Debug lines are written only
	 * when the context is non-null.
	 */
	protected String getToken(WebServiceContext ctx)
	{
		String token = "no-password";
		
		if (ctx != null)
		{
			Principal principal = ctx.getUserPrincipal();
			
			if (principal != null)
			{
				String principalName = principal.getName();
				
				if (principalName != null && principalName.length() > 0)
				{
					token = principalName;
				}
			}
			
			if(PROVIDER_LOGGER.isLoggable(LogLevel.DEBUG)) {			
				PROVIDER_LOGGER.log(LogLevel.DEBUG,  "Got Token \"" + token + "\" from UserPrincipal retrieved from WebServiceContext");
				PROVIDER_LOGGER.log(LogLevel.DEBUG,  "If token= \"no-password\", then there is no token available");
			}
		}
		return token;
	}

	
}

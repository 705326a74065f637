/*
 * Empty public class in the JAX-WS templates package, with no members.
 */
package com.mellano.aif.genmodel.templates.ws.jaxws;

public class JaxwsTemplateLoader
{
}

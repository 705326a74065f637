/*
 * Declares createCustomSerializer, which throws UnsupportedOperationException on every call.
 */
package com.mellano.aif.tools.awsi2jaxws;

class CustomSerializerCreator {

	protected void createCustomSerializer(String typeName, String srcPath)
	{
		throw new UnsupportedOperationException("Not implemented yet");
	}
}

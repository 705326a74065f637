/*
 * Common contract for tools that parse classes for a WSDL import and record the results in the
 * given WSDLImportingContext.
 */
package com.mellano.aif.util;

import com.mellano.aif.exception.CodeParsingException;
import com.mellano.aif.repository.importer.WSDLImportingContext;

public interface ClassParsingToolProvider{
			
	public void parse(WSDLImportingContext ctx,Object ... arguments) throws com.mellano.aif.exception.CodeParsingException;

}

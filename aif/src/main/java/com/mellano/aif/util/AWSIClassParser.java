/*
 * Reads the consumer jar of a WSDL import and registers each web service proxy interface it
 * describes with the import context. If creating the ClassParser in the system temp directory
 * fails, the error goes to WsdlImporter.handleError and parser stays null, which makes parse do
 * nothing. ClassParsingProviderFactory creates this package-private class by name through its
 * public no-argument constructor.
 */
package com.mellano.aif.util;

import mellano.awsi.tools.wsdl.ClassParser;
import mellano.awsi.tools.wsdl.ProxyClassDescription;

import com.mellano.aif.exception.CodeParsingException;
import com.mellano.aif.repository.importer.AbstractImporter;
import com.mellano.aif.repository.importer.WSDLImportingContext;
import com.mellano.aif.repository.importer.WsdlImporter;

import java.io.File;

class AWSIClassParser implements ClassParsingToolProvider {

	ClassParser parser = null;

	public AWSIClassParser() {
		try{
			parser = new ClassParser(new File(System.getProperty("java.io.tmpdir")), ClassParser.DEFAULT_PREFER_EXISTING_CLASSES, 2);
		}catch (Throwable cause) {
			WsdlImporter.handleError(cause);
		}
	}

	public void parse(WSDLImportingContext ctx,Object ... arguments) throws com.mellano.aif.exception.CodeParsingException {
		
		if(parser!=null && ctx!=null){
			try{
				File consumerJar = ctx.getConsumerGeneratedJar(null);
				ProxyClassDescription[] descArr = parser.getFullDescription(consumerJar.toURI().toURL());
				// The full description list is narrowed to proxy descriptors; a null result counts
				// as zero entries.
				descArr = AbstractImporter.getProxyDescriptors(descArr);
			
				int len = descArr != null ? descArr.length : 0;
				for(int i=0;i<len;i++){
					Class importedInterfaceClass = getImportedIntefaceClass(descArr[i]);
					ctx.addClassToImport(importedInterfaceClass, descArr[i]);
				}
			}catch (Throwable cause) {
					WsdlImporter.handleError(cause);
			}
				
		}

	}

	/**
	 * Returns null when the description or its proxy class is missing, and that null is still
	 * passed to addClassToImport.
	 */
	private Class getImportedIntefaceClass(ProxyClassDescription classDescription) {
		Class retInterface = null;
		if(classDescription !=null && classDescription.getWsProxyClass()!=null)	{
			retInterface = classDescription.getWsProxyClass().getDescribedClass();
		}
		return retInterface;
	}
	
}

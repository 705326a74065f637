/*
 * Hands out ClassParsingToolProvider instances: the AWSI parser is loaded by class name at run
 * time, and the wsimport parser is built directly.
 */
package com.mellano.aif.util;

import com.mellano.aif.repository.importer.WsdlImporter;


public class ClassParsingProviderFactory {

	public static final String  AWSI_CLS_PARSER = "com.mellano.aif.util.AWSIClassParser";
	
	/**
	 * Any failure to load, instantiate or cast the class goes to WsdlImporter.handleError and
	 * yields null, so callers must check for null.
	 */
	public static ClassParsingToolProvider getAWSIClassParser(){

		try{
			Class toolCls = Class.forName(AWSI_CLS_PARSER);
			ClassParsingToolProvider tool = (ClassParsingToolProvider)toolCls.newInstance();
			return tool;
		}catch (Throwable cause) {
			WsdlImporter.handleError(cause);
			return null;
		}

	}
	public static ClassParsingToolProvider getWsImportClassParser(){
		return new WsImportClassParser();
	}
}

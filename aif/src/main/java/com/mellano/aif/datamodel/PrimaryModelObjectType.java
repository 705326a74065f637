/*
 * Lists the kinds of primary model object. Each constant except UNKNOWN takes its key from
 * LStr.make for a message key, and toString returns that key rather than the constant name.
 */
package com.mellano.aif.datamodel;

import com.mellano.aif.LStr;

public enum PrimaryModelObjectType {
	UNKNOWN("UNKNOWN"),
	INTERFACE( LStr.make( "enumINTERFACE" ).toString() ),
	OPERATION( LStr.make( "enumOPERATION" ).toString() ),
	PACKAGE( LStr.make( "enumPACKAGE" ).toString() ),
	DATA_TYPE( LStr.make( "enumDATATYPE" ).toString() ), 
	ENUM_TYPE( LStr.make( "enumENUMTYPE" ).toString() ),
	EXCEPTION_TYPE( LStr.make( "enumEXCEPTIONTYPE" ).toString() ),
	DATAMAP( LStr.make( "enumDATAMAP" ).toString() );
	
	private String m_key;
	
	private PrimaryModelObjectType(String key) {
		m_key = key;
	}
	
	public String getKey() {
		return m_key;
	}
	
	public String toString() {
		return m_key;
	}
}

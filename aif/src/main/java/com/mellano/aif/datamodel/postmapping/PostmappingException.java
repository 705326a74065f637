/*
 * Application exception for postmapping failures, carrying a message and, optionally, the
 * underlying cause.
 */
package com.mellano.aif.datamodel.postmapping;

import mellano.epi.error.ApplicationException;

public class PostmappingException extends ApplicationException {
	
    static final long serialVersionUID = -8602864318638008538L;

	public PostmappingException(String msg) {
		super(msg);
	}
	
	public PostmappingException(String msg, Throwable cause) {
		super(msg,cause);
	}

}

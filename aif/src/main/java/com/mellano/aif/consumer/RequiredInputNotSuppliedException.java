/*
 * Runtime exception raised by the defaulting pass when a required input has no value, with a
 * message naming the operation and the colon-path field.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.LStr;

public class RequiredInputNotSuppliedException extends CoreRuntimeException {
	private static final long serialVersionUID = 117944577323387L;

	public RequiredInputNotSuppliedException(String operationName,
											 String field,
											 Throwable targetError) {
		super(LStr.make("expRequiredInputMissing", 
						new String[] {operationName,
					  				  field}),
			  targetError);
	}
}

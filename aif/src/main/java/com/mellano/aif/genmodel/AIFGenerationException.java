/*
 * Checked exception for generation errors that can name the identifiable object involved. Only the
 * message-and-identifiable constructor sets it.
 */
package com.mellano.aif.genmodel;

import com.mellano.aif.datamodel.Identifiable;

/**
 * Exception raised during AIF generation, optionally bound to the identifiable object involved.
 * 
 */
public class AIFGenerationException extends Exception
{
	private Identifiable ident = null;

	public Identifiable getIdent() {
		return ident;
	}

	/**
	 * The message-only, cause-only and message-and-cause constructors leave the identifiable null,
	 * so this setter is how it gets attached afterwards.
	 */
	public void setContainerId(Identifiable ident) {
		this.ident = ident;
	}

	public AIFGenerationException(String message) 
	{
		super(message);
	}
	
	public AIFGenerationException(String message, Identifiable ident)
	{
		super(message);
		this.ident = ident;
	}

	public AIFGenerationException(String message, 	Throwable cause)
	{
		super(message, cause);
	}

	public AIFGenerationException(Throwable cause)
	{
		super(cause);
	}
}

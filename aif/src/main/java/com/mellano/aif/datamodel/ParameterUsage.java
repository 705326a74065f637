package com.mellano.aif.datamodel;

import com.mellano.aif.LStr;

import java.io.Serializable;

/**
 * The usages of a parameter.
 * 
 * 
 */
public class ParameterUsage implements Serializable {

	/** Usage values */
	public static final ParameterUsage REQUIRED = new ParameterUsage( LStr
	        .make( "enumRequired" ).toString() );
	public static final ParameterUsage OPTIONAL = new ParameterUsage( LStr
	        .make( "enumOptional" ).toString() );

	private static final long serialVersionUID = 1L;

	private String mText;

	/**
	 * Constructor.
	 * 
	 * @param text
	 */
	public ParameterUsage( String text ) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	/** Compare if the usage objects are the same. */
	public boolean equals( Object o ) {
		// Equal when both texts are equal or both are null, even for distinct instances.
		boolean res = false;

		if ( o != null ) {
			if ( o instanceof ParameterUsage ) {
				ParameterUsage pu = (ParameterUsage) o;

				// The reference check covers the case where both texts are null.
				if ( mText == pu.mText ) { // same reference or both null
					res = true;
				} else if ( mText != null && mText.equals( pu.mText ) ) {
					res = true;
				}

			}
		}
		return res;
	}
}

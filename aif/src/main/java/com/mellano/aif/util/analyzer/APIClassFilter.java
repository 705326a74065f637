/*
 * Predicate by which filterApiClasses keeps or drops each APIClass.
 */
package com.mellano.aif.util.analyzer;

public interface APIClassFilter {

	public boolean isMatched(APIClass apiClass);
	
}

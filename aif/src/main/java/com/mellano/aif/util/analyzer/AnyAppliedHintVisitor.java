/*
 * Single callback through which an AnyAppliedHintGroup is visited.
 */
package com.mellano.aif.util.analyzer;

import com.mellano.aif.util.analyzer.hint.AnyAppliedHintGroup;

public interface AnyAppliedHintVisitor {
	
	public void visit(AnyAppliedHintGroup entry);
	
}

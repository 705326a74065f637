package com.mellano.aif.util.analyzer;

/**
 * PostProcessingHintsVisitor - visitor for the hints to apply a strategy
 * on all applicable hints
 */
public interface PostProcessingHintsVisitor {
	
	/**
	 * Called for single hints; whole groups go to the overload below.
	 */
	public void visit(PostProcessingHint entry);
	
	public void visit(PostProcessingHintGroup entry);
}

package com.mellano.aif.util.analyzer;

import java.util.List;

/**
 * PostProcessingHint is an (abstract) hint that may be applied on API classes
 * analyzed on AbstractAPIAnalyzer
 */
public interface PostProcessingHint {

	/**
	 * the hints analyze method executed by visit method analyze
	 * @param item 
	 */
	public void analyze(AnalyzedItem item);

	/**
	 * the hints accept method visits the hint visitor
	 */
	public void accept(PostProcessingHintsVisitor visitor);

	/**
	 * @return the list of items that this hint was applied on
	 */
	public List<PostProcessingContext> getHintedItems();
}

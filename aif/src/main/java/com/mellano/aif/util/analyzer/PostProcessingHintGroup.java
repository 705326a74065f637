package com.mellano.aif.util.analyzer;

import java.util.List;

/**
 * PostProcessingHintGroup is a group of related hints that maybe applied 
 * on an API class and may be processed on a visitor in certain strategy
 * (according to the specific visitor selection) 
 * 
 */
public interface PostProcessingHintGroup {
	
	/**
	 * Every hint in the group; getAppliedHints is the subset actually applied, read by index 0 in
	 * FirstAppliedHintVisitorBasicImpl.
	 */
	public PostProcessingHint[] getGroup();

	public void accept(PostProcessingHintsVisitor visitor);

	/**
	 * @return list of hints that actually had been applied on a certain context
	 */
	public List<PostProcessingHint> getAppliedHints();
}

/*
 * Visitor that runs each visited hint's analyze on one item and, when visiting a group, keeps the
 * group's first applied hint, which the analyzer reads back through getAppliedHint.
 */
package com.mellano.aif.util.analyzer;

import com.mellano.aif.tools.awsi2jaxws.LStr;

import org.apache.log4j.Logger;

public class FirstAppliedHintVisitorBasicImpl implements PostProcessingHintsVisitor {

	Logger log = Logger.getLogger(PostProcessingHintsVisitor.class.getPackage().getName());

	PostProcessingHint appliedHint;
	AnalyzedItem item;
	
	FirstAppliedHintVisitorBasicImpl(AnalyzedItem item) {
		this.item = item;
	}
	
	
	public void visit(PostProcessingHintGroup group) {
		if (group.getAppliedHints().size() > 0) {
			// Only index 0 is kept; with no applied hints the field keeps its earlier value, null
			// for a fresh visitor.
			appliedHint = (PostProcessingHint)group.getAppliedHints().get(0);
			if (log.isDebugEnabled()) {
				log.debug(LStr.make("debugMsgAnalyzerVisitorGroup", 
						new Object[]{group.getClass().getName(), 
						Integer.valueOf(group.getAppliedHints().size())}));
			}
		}
	}

	public void visit(PostProcessingHint hint) {
		hint.analyze(item);
		if (log.isDebugEnabled()) {
			log.debug(LStr.make("debugMsgAnalyzerVisitorHint", new Object[]{hint.getClass().getName()}));
		}
	}

	public PostProcessingHint getAppliedHint() {
		return appliedHint;
	}
}

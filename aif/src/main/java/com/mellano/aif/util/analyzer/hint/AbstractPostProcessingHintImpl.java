/*
 * Base for hints that record matches: subclasses append a PostProcessingContext to the shared
 * hintedItems list per matched item, and accept passes the hint to a visitor.
 */
package com.mellano.aif.util.analyzer.hint;

import mellano.core.logging.Logger;

import com.mellano.aif.util.analyzer.PostProcessingContext;
import com.mellano.aif.util.analyzer.PostProcessingHint;
import com.mellano.aif.util.analyzer.PostProcessingHintsVisitor;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPostProcessingHintImpl implements PostProcessingHint {

    Logger log = Logger.getLogger(PostProcessingHint.class.getPackage().getName());
    /**
     * Package-private so subclasses here add to it directly; nothing clears it, so matches from
     * repeated analysis accumulate.
     */
    List<PostProcessingContext> hintedItems = new ArrayList<PostProcessingContext>();

    public List<PostProcessingContext> getHintedItems() {
        return hintedItems;
    }

    public void accept(PostProcessingHintsVisitor visitor) {
        visitor.visit(this);
    }
}

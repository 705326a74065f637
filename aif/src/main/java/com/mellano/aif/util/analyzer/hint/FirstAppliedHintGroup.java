/*
 * Visits the hints from getGroup in order and stops at the first that ends up with hinted items,
 * recording that hint alone, then visits the group itself. Hints after the applied one are never
 * visited.
 */
package com.mellano.aif.util.analyzer.hint;

import com.mellano.aif.util.analyzer.PostProcessingHint;
import com.mellano.aif.util.analyzer.PostProcessingHintGroup;
import com.mellano.aif.util.analyzer.PostProcessingHintsVisitor;

import java.util.ArrayList;
import java.util.List;

public abstract class FirstAppliedHintGroup implements PostProcessingHintGroup {

    /**
     * Holds at most one hint per accept call, but grows if accept runs again.
     */
    List<PostProcessingHint> appliedHints = new ArrayList<PostProcessingHint>();

    public void accept(PostProcessingHintsVisitor visitor) {
        for (PostProcessingHint hint : getGroup()) {
            hint.accept(visitor);
            if (hint.getHintedItems() != null && hint.getHintedItems().size() > 0) {
                appliedHints.add(hint);
                break;
            }
        }
        visitor.visit(this);
    }

    public List<PostProcessingHint> getAppliedHints() {
        return appliedHints;
    }
}

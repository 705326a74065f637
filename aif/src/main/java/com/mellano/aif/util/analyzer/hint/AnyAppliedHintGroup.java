/*
 * Visits every hint of the group returned by the subclass's getGroup and records each hint that
 * has at least one hinted item afterwards, then visits the group itself, so the visitor sees the
 * members before the group. analize and getHintedItems throw UnsupportedOperationException.
 */
package com.mellano.aif.util.analyzer.hint;

import com.mellano.aif.util.analyzer.AnalyzedItem;
import com.mellano.aif.util.analyzer.PostProcessingContext;
import com.mellano.aif.util.analyzer.PostProcessingHint;
import com.mellano.aif.util.analyzer.PostProcessingHintGroup;
import com.mellano.aif.util.analyzer.PostProcessingHintsVisitor;

import java.util.HashSet;
import java.util.Set;

public abstract class AnyAppliedHintGroup implements PostProcessingHintGroup {

    /**
     * A set, so a hint counted on several accept calls is stored once.
     */
    Set<PostProcessingHint> appliedHintSet = new HashSet<PostProcessingHint>();

    public Set<PostProcessingHint> getAppliedHintSet() {
        return appliedHintSet;
    }

    public void accept(PostProcessingHintsVisitor visitor) {
        for (PostProcessingHint hint : getGroup()) {
            hint.accept(visitor);
            // Checked after hint.accept, so items added during that visit count; a null or empty
            // list leaves the hint out.
            if (hint.getHintedItems() != null && hint.getHintedItems().size() > 0) {
                appliedHintSet.add(hint);
            }
        }
        visitor.visit(this);
    }

    public void analize(AnalyzedItem item) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Set<PostProcessingContext> getHintedItems() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

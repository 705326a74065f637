/*
 * Tries the non-default-constructor hint first, then the enum-like hint; the first producing
 * hinted items wins.
 */
package com.mellano.aif.util.analyzer.hint;

import com.mellano.aif.util.analyzer.PostProcessingHint;

public class JaxWsHintGroup extends FirstAppliedHintGroup {

    private PostProcessingHint[] hintGruop = new PostProcessingHint[]{new NonDefaultConstractorHint(), new EnumLikeHint()};

    public PostProcessingHint[] getGroup() {
        return hintGruop;
    }
}

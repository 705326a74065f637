/*
 * Exposes a PostProcessingContext to templates: getApiType wraps the context's API class anew on
 * each call, with null attributes, and getEnumLikeNames passes the context's list through. The
 * attributes go to the base wrapper.
 */
package com.mellano.aif.genmodel;

import com.mellano.aif.genmodel.xmladapter.APITypeGenerationWrapper;
import com.mellano.aif.util.analyzer.PostProcessingContext;

import java.util.List;
import java.util.Map;

public class PostProcessingContextGenerationWrapper extends BasicGenerationWrapper {

    private PostProcessingContext context;

    public PostProcessingContextGenerationWrapper(PostProcessingContext context, Map<String, Object> attributes) {
        super(attributes);
        this.context = context;
    }

    public APITypeGenerationWrapper getApiType() {
        return new APITypeGenerationWrapper(context.getApiClass(), null);
    }

    public List<String> getEnumLikeNames() {
        return context.getEnumLikeNames();
    }
}

/*
 * Flags a class that has public constructors but none taking no parameters, adding one context for
 * it to hintedItems. Classes with no public constructors, or with a public no-argument one, are
 * not flagged. Any exception thrown here is rethrown wrapped in CoreRuntimeException.
 */
package com.mellano.aif.util.analyzer.hint;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.util.analyzer.APIClass;
import com.mellano.aif.util.analyzer.AnalyzedItem;
import com.mellano.aif.util.analyzer.PostProcessingContext;

import java.lang.reflect.Constructor;

public class NonDefaultConstractorHint extends AbstractPostProcessingHintImpl {

    public void analyze(AnalyzedItem item) {
        if (item instanceof APIClass) {
            analyze((APIClass) item);
        }
    }

    void analyze(APIClass apiClass) {
        if (apiClass == null || apiClass.getJavaClass() == null) {
            return;
        }
        Class javaClass = apiClass.getJavaClass();
        try {
            // getConstructors returns only public constructors, so a private no-argument
            // constructor does not prevent the class being flagged.
            Constructor[] constructors = javaClass.getConstructors();
            if (constructors == null || constructors.length == 0) {
                return;
            }
            boolean found = false;
            for (Constructor ctr : constructors) {
                // Overwritten on each pass, but the loop breaks once it turns true, so afterwards
                // it is true only if some constructor has zero parameters.
                found = ctr.getParameterTypes().length == 0;
                if (found) {
                    break;
                }
            }
            if (!found) {
                PostProcessingContext context = new PostProcessingContext(apiClass);
                this.hintedItems.add(context);
            }
        } catch (Exception e) {
            throw new CoreRuntimeException(e);
        }
    }
}

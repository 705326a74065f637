/*
 * Flags a class whose own declared fields include public static final constants typed as the class
 * or one of its supertypes, the shape of a type-safe enum. Every matching field name goes into one
 * context for the class, and that context is recorded only when at least one field matched.
 */
package com.mellano.aif.util.analyzer.hint;

import com.mellano.aif.util.analyzer.APIClass;
import com.mellano.aif.util.analyzer.AnalyzedItem;
import com.mellano.aif.util.analyzer.PostProcessingContext;

import java.lang.reflect.Modifier;

public class EnumLikeHint extends AbstractPostProcessingHintImpl {

    public void analyze(AnalyzedItem item) {
        if (item instanceof APIClass) {
            analyze((APIClass) item);
        }
    }

    void analyze(APIClass apiClass) {
        if (apiClass == null || apiClass.getJavaClass() == null) {
            return;
        }
        PostProcessingContext context = new PostProcessingContext(apiClass);
        // getDeclaredFields excludes inherited fields, so constants declared in a superclass are
        // not counted.
        java.lang.reflect.Field[] members = apiClass.getJavaClass().getDeclaredFields();
        if (members == null) {
            return;
        }
        int counter = 0;
        for (java.lang.reflect.Field memberField : members) {
            int mod = memberField.getModifiers();
            // Example: in class Color a public static final field of type Object passes, since
            // Object accepts Color; a String field does not.
            if (Modifier.isFinal(mod) && Modifier.isPublic(mod) && Modifier.isStatic(mod)
                    && memberField.getType().isAssignableFrom(apiClass.getJavaClass())) {
                context.addEnumLikeName(memberField.getName());
                counter++;
            }
        }
        if (counter > 0) {
            this.hintedItems.add(context);
        }
    }
}

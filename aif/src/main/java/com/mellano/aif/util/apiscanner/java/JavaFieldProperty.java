/*
 * Exposes a reflected Field as a TypeProperty, taking the name, type name and declaring class from
 * the field itself; the property counts as indexed when the field's type is an array.
 */
package com.mellano.aif.util.apiscanner.java;

import com.mellano.aif.util.apiscanner.TypeProperty;

import java.lang.reflect.Field;

/**
 * JavaBean field property wrapper.
 */

public class JavaFieldProperty implements TypeProperty {

    private Field f;

    public JavaFieldProperty(Field f) {
        super();
        this.f = f;
    }

    public Field getField() {
        return f;
    }

    public String getName() {
        return f.getName();
    }

    public String getType() {
        return f.getType().getName();
    }

    public String getDeclaringType() {
        return f.getDeclaringClass().getName();
    }

    public boolean isIndexed() {
        return f.getType().isArray();
    }
}

/*
 * Adapts a java.beans PropertyDescriptor to the TypeProperty view, reporting its name, its type's
 * class name and the declaring class given to the constructor, which may be null.
 */
package com.mellano.aif.util.apiscanner.java;

import com.mellano.aif.util.apiscanner.TypeProperty;

import java.beans.PropertyDescriptor;

/**
 * JavaBean type property implementation. Wraps PropertyDescriptor class
 */

public class JavaBeanProperty implements TypeProperty {

    private Class declaringClass;
    private PropertyDescriptor pd;

    public JavaBeanProperty(Class container, PropertyDescriptor pd) {
        super();
        this.declaringClass = container;
        this.pd = pd;
    }

    public PropertyDescriptor getPropertyDescriptor() {
        return pd;
    }

    public String getName() {
        return pd.getName();
    }

    public String getType() {
        return pd.getPropertyType().getName();
    }

    public String getDeclaringType() {
        if (declaringClass == null) return null;
        return declaringClass.getName();
    }

    public boolean isIndexed() {
        // A property counts as indexed when its type is an array, not by the kind of descriptor.
        return pd.getPropertyType().isArray();
    }

}

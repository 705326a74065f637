package com.mellano.aif.util.apiscanner;

/**
 * Property of a public Java class.
 * <p/>
 * This interface provides only part of the property-related information that can be obtained
 * using Java Reflection API.
 */
public interface TypeProperty {
    /**
     * Returns name of the property.
     *
     * @return property name.
     */
    String getName();

    /**
     * Returns name of the property type. This method may return the base type of
     * an array for indexed properties.
     *
     * @return property type name.
     */
    String getType();

    /**
     * Returns name of the type or superclass which declares the property.
     *
     * @return the name of the declaring type.
     */
    String getDeclaringType();

    /**
     * Tells whether the property is indexed.
     *
     * @return <code>true</code> if the property type is a collection or array, otherwise
     *         <code>false</code>.
     */
    boolean isIndexed();
}

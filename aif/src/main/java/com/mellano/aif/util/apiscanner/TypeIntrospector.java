package com.mellano.aif.util.apiscanner;

import java.beans.IntrospectionException;
import java.util.List;

/**
 * This interface should be implemented for different domains, i.e.
 * we would have something like "AdtIntrospector" and "JavaBeanIntrospector".
 * The responsibility of the implementation is to get type definition from any
 * source and to return it in uniformed form. For example, while working with JavaBeans,
 * it is an introspector's responsibility to inspect Bean classes and extract the data from them.
 * <p/>
 * Interface contains 3 methods:
 * - getType, to get the type meta data, by type name
 * - getBaseType, idem
 * - getProperties, to get properties meta data, by type
 */
public interface TypeIntrospector {
    /**
     * Returns Type definition for the type name
     *
     * @param typeName to look for, i.e. com.mellano.mytype
     * @return Type definition
     * @throws IntrospectionException      if an exception occurs during introspection.
     */
    Type getType(String typeName) throws IntrospectionException;

    /**
     * Returns Type definition for the base type
     *
     * @param type to look for base type
     * @return Type definition
     * @throws IntrospectionException      if an exception occurs during introspection.
     */
    Type getBaseType(Type type) throws IntrospectionException;

    /**
     * Returns list of properties for the type definition
     *
     * @param type to look for
     * @return List of properties
     * @throws IntrospectionException      if an exception occurs during introspection.
     */
    List<TypeProperty> getProperties(Type type) throws IntrospectionException;
}

package com.mellano.aif.reflect;

public interface JavaAttribute {
    String getName();
    JavaClass getType();
    int getModifiers();
    JavaClass getDeclaringClass();
    /**
     * For Collection class return Collection impl class name
     * @return
     */
    JavaClass getCollectionType();

    /**
     * if this attibute  type is collection or array then return  collection item type (component type for array) else return its own type
     * @return component type  for collection and array.
     */
    JavaClass getListItemType();

    /**
     * In JavaLangAttribute these two flags exclude each other and are both false by default.
     */
    boolean isReadOnly();
    boolean isWriteOnly();
}

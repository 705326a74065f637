package com.mellano.aif.reflect;

/**
 * Reflection view of a class that is separate from java.lang.Class. Attachment here resolves in
 * this package, not to mellano.epi.reflect.Attachment.
 */
public interface JavaClass {
    JavaAttribute[] getAttributes();

    JavaMethod[] getMethods();

    JavaClass[] getInterfaces();

    JavaClass getSuperclass();

    Attachment[] getAttachments();

    Attachment[] getAttachments(String category);

    /**
     * Returns the Java language modifiers for the member represented by this Class.
     *
     * @return The modifer for this Class
     */
    int getModifiers();

    /**
     *    Returns the name of this Class.
     */

    String getName();
    String getBinaryName();

    boolean isPrimitive();

    boolean isPrimitiveClass();

    boolean isArray();

    boolean isCollection();

    boolean isEnum();

    boolean isAssignableFrom(JavaClass cls);

    JavaClass getComponentType();

    JavaAttribute getAttribute(String s);

    JavaClass getDeclaringClass();

    JavaMethod[] getMethodsByName(String s);

    JavaMethod getMethodFromSignature(String s, String x);

    boolean isVoid();

    JavaMethod getGetter(String s);

    JavaMethod getSetter(String s);

    String getPrimaryKeyName();

    boolean isInterface();

    boolean isEncodedString();

    /**
     * Returns whether or not this Class is equal to another Class.
     *
     * @param obj The other class to check equality
     * @return true if obj is equal to this class, false otherwise
     */
    boolean equals(Object obj);

    ReflectionManager getReflectionManager();

    JavaAttribute getThisAtr();

    JavaAttribute getClassAtr();
}

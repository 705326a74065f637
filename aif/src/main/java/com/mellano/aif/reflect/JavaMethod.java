package com.mellano.aif.reflect;

/**
 * Java reflection wrapper method. The interface provides a simple view of
 * {@link JavaMethod}'s reflection properties.
 * <p>
 * 
 */
public interface JavaMethod {

    /**
     * Returns the name of the method represented by this <code>JavaMethod</code> object.
     * <p>
     */
    public String getName();
    /**
     * Return the <code>JavaClass</code> of type this <code>JavaMethod</code> returns.
     * <p>
     */
    public JavaClass getReturnType();
    /**
     * Returns an array of <code>JavaClass</code>s that represent the formal parameter types,
     * in declaration order, of the method represented by this <code>JavaMethod</code> object.
     * Returns an array of length 0 if the underlying method takes no parameters.
     * <p>
     */
    public JavaClass[] getParameterTypes();
    /**
     * Returns the Java language modifiers for the method represented by this
     * <code>JavaMethod</code> object, as an integer. The <code>Modifier</code> class
     * should be used to decode the modifiers.
     */
    public int getModifiers();
    /**
     * Returns the <code>JavaClass<code> representing this 
     * <code>JavaMethod<code>'s declaring class.
     * <p>
     */
    public JavaClass getDeclaringClass();
    /**
     * Returns the JNI signature for the method reflected by this 
     * <code>JavaMethod</code> object as a String.
     * <p>
     */
    public String getSignature();
}

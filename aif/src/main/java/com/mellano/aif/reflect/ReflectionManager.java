package com.mellano.aif.reflect;

/**
 * Manager for Java reflection library wrapper classes. Java reflection wrapper classes are classes that describe
 * Java language classes.
 * The manager keeps map of already constructed wrapper classes (name-->wrapper class).
 */
public interface ReflectionManager {

	/**
	 * Returns a wrapper (implementation of {@link JavaClass}) for class <code>className</code>.
	 * 
	 */
	public JavaClass getNamedClass(String className);
	
    /**
     * Returns all descendents (based on Java is-a-kind-of relationship) of <code>baseClass</code>
     * among all the Java classes <code>this</code> manager has already constructed.
     * <p>
     * The method has nothing to do with the Java reflection related methods such as <code>getAttributes()</code>
     * or alike.  
     * 
     * @param baseClass The class from which the family (descendents) classes should be taken.
     * @return The family of the <code>baseClass</code>--all the classes (known to <code>this</code> manager)
     * that are descendents or instances of <code>baseClass</code> includes <code>baseClass</code>. 
     *
     */	
	public JavaClass[] getClassFamily(JavaClass baseClass);
    
    /**
     * Returns text explaining why className could not be loaded, for use in error messages.
     */
    public String getClassLoadingError(String className);
    
    public boolean isJavaPrimitive(JavaClass clsType);
    /**
     * JavaLangClass.isPrimitiveClass relies on this for types that are not Java primitives.
     */
    public boolean isPrimitiveClass(JavaClass clsType);
    public JavaClass getPrimitiveObjectClass(JavaClass clsType);

    /**
     * Sets whether <code>this</code> manager should remember the Java reflection wrapper classes
     * it returns (see {@link #getNamedClass(String)}).
     */	
	public void setCaching(boolean cache);
    /**
     * @see #setCaching
     * 
     */
	public boolean isCaching();

}

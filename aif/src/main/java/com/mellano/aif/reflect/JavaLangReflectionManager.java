/*
 * Turns class names into cached JavaLangClass wrappers. getNamedClass loads a name through one
 * shared class loader, without running static initializers, and stores each wrapper it builds in
 * nameToClass, so later lookups of the same name return the same object. Names that cannot be
 * loaded are matched against a fixed table of primitive and primitive-array classes.
 * getClassFamily searches only this cache.
 */
package com.mellano.aif.reflect;

import com.mellano.aif.LStr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Manager for Java reflection wrapper classes. Java reflection wrapper classes are classes that describe
 * Java language classes.
 * The manager keeps map of already constructed wrapper classes (name-->wrapper class).
 */

public class JavaLangReflectionManager extends ReflectionManagerBase implements ReflectionManager {

	private final static Class booleanClassCN = Boolean.TYPE;
	private final static Class byteClassCN = Byte.TYPE;
	private final static Class charClassCN = Character.TYPE;	
	private final static Class shortClassCN = Short.TYPE;
	private final static Class intClassCN = Integer.TYPE;
	private final static Class longClassCN = Long.TYPE;
	private final static Class floatClassCN = Float.TYPE;
	private final static Class doubleClassCN = Double.TYPE;
	private final static Class voidClassCN = Void.TYPE;		
	private final static Class booleanArr1CN = boolean[].class;
	private final static Class byteArr1CN = byte[].class;
	private final static Class charArr1CN = char[].class;	
	private final static Class shortArr1CN = short[].class;
	private final static Class intArr1CN = int[].class;
	private final static Class longArr1CN = long[].class;
	private final static Class floatArr1CN = float[].class;
	private final static Class doubleArr1CN = double[].class;
	private final static Class booleanArr2CN = boolean[][].class;
	private final static Class byteArr2CN = byte[][].class;
	private final static Class charArr2CN = char[][].class;	
	private final static Class shortArr2CN = short[][].class;
	private final static Class intArr2CN = int[][].class;
	private final static Class longArr2CN = long[][].class;
	private final static Class floatArr2CN = float[][].class;
	private final static Class doubleArr2CN = double[][].class;
	
	private final static JavaClass[] emptyJavaClassCN = new JavaClass[0];
	
	/**
	 * Consulted only after loading by name fails, for example for "int", which names a primitive
	 * type rather than a loadable class.
	 */
	private final static Class[] primitiveClassesCN = {
		booleanClassCN,
		byteClassCN,
		charClassCN,
		shortClassCN,
		intClassCN,
		longClassCN,
		floatClassCN,
		doubleClassCN,
		voidClassCN,
		booleanArr1CN,
		byteArr1CN,
		charArr1CN,
		shortArr1CN,
		intArr1CN,
		longArr1CN,
		floatArr1CN,
		doubleArr1CN,
		booleanArr2CN,
		byteArr2CN,
		charArr2CN,
		shortArr2CN,
		intArr2CN,
		longArr2CN,
		floatArr2CN,
		doubleArr2CN,};
	
	/** Map from java class name (String name) to {@link JavaClass} object */
	private final Map<String, JavaClass> nameToClass = new HashMap<String, JavaClass>();
	/**
	 * Every lookup goes through the loader of ReflectionManager, so classes visible only to other
	 * loaders are not found.
	 */
	private final static ClassLoader clsLoader =  ReflectionManager.class.getClassLoader();

	/**
	 * <p>See {@link ReflectionManager#getNamedClass(String)}
	 * 
	 */
	public JavaClass getNamedClass(String className) {
       // A null name gives null and leaves the cache untouched.
       if (className == null) {
            return null;
        }
	    JavaClass cls = (JavaClass)nameToClass.get(className);
	    if (cls == null) {
	    	try{
	    		cls = new JavaLangClass(classForName(className), this);
	    	}    	
	        catch (Exception ex) {
	            // find in the special predefined primitive classes
	            for (int i=0; i < primitiveClassesCN.length; i++){
	    			if (className.equals(primitiveClassesCN[i].getName())){
	    				cls = new JavaLangClass(primitiveClassesCN[i], this);
	    				nameToClass.put(className, cls);
	    				return cls;
	    			}
	    		}    		
	    		// Unknown names are not cached, so each later call tries to load them again.
	    		return null;
	    	}
	    	nameToClass.put(className, cls);
	    }
	    return cls;		
	}
	
	/**
	 * <p>See {@link ReflectionManager#getClassFamily(JavaClass)}
	 * 
	 */
	public JavaClass[] getClassFamily(JavaClass baseClass){	
		// Only wrappers already built by getNamedClass are candidates; classes never looked up are
		// not included.
		final Collection<JavaClass> col = nameToClass.values();
		final ArrayList<JavaClass> l = new ArrayList<JavaClass>(); 
		// The base class always comes first, even when it is not cached. The contains check
		// compares the underlying Class objects, so it is not added twice.
		l.add(baseClass);
		JavaClass jc = null;
		for (Iterator it = col.iterator(); it.hasNext();) {
			jc = (JavaClass) it.next();
			if (baseClass.isAssignableFrom(jc)) {				
				if (! l.contains(jc)) {
					l.add(jc);
				}
			}
		}
		return (JavaClass[])( l.toArray(emptyJavaClassCN));
	}
    
    public String getClassLoadingError(String className) {
        try {
            clsLoader.loadClass(className);
            // The class loaded, so a localized message built from the name is returned instead of
            // an error text.
            return LStr.make("expClassNotFoundWithNoError", className).toString();
        } catch ( Exception e ){
            return e.getMessage();
        }
    }
 
	/**
	 * Reports true because getNamedClass stores every wrapper it builds.
	 */
	public boolean isCaching() {
		return true;
	}

	public void setCaching(boolean bCache) {
		// ignore...
	}
	
    
    /**
     * Rewrites dots to '$' from the right, one per failed attempt. For "a.b.Outer.Mid.Inner", the
     * next name tried is "a.b.Outer.Mid$Inner", and after that "a.b.Outer$Mid$Inner".
     */
    private static Class classForName (String className) throws ClassNotFoundException {
        try {
        	// load without running static initializers
        	return Class.forName(className, false, clsLoader);
        } catch (ClassNotFoundException cnfe) {
            // retry with the last '.' taken as a nested class separator
            int lastDot = className.lastIndexOf('.');
            // A name with no dot, or only a leading dot, is not rewritten.
            if (lastDot > 0) {
                className = className.substring(0, lastDot) + '$' + className.substring(lastDot + 1);
                try { 
                	return classForName(className);
                } catch (ClassNotFoundException cnfe2) { 
                	//ignore
                }
            }
            // The first exception is rethrown, so the caller sees the error for the name it
            // passed.
            throw cnfe;
        }
    }
	
}

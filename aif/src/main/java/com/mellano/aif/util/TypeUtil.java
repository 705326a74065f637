/*
 * Converts between JVM type descriptors and source-style type names for primitives and arrays,
 * using three static maps that the static initializer fills once through registerPrimitiveType.
 * getNiceType and unwrapArray read descriptor letters through s_charToType, makeLoadable goes the
 * other way through s_typeToChar, and getPrimitiveClass resolves a primitive name to its Class.
 */
package com.mellano.aif.util;

import java.util.HashMap;
import java.util.Map;

public class TypeUtil {
	/**
	 * Descriptor letter to primitive name, for example 'I' to "int"; void has no letter, so it
	 * never appears here.
	 */
	private static final Map<Character, String> s_charToType = new HashMap<Character, String>();
	private static final Map<String, Character> s_typeToChar = new HashMap<String, Character>();
	private static final Map<String, Class> s_nameToClass = new HashMap<String, Class>();

	static  {
		registerPrimitiveType(void.class, null);
		registerPrimitiveType(byte.class, 'B');
		registerPrimitiveType(byte.class, 'B');
		registerPrimitiveType(char.class, 'C');
		registerPrimitiveType(short.class, 'S');
		registerPrimitiveType(boolean.class, 'Z');
		registerPrimitiveType(int.class, 'I');
		registerPrimitiveType(long.class, 'J');
		registerPrimitiveType(double.class, 'D');
		registerPrimitiveType(float.class, 'F');
	}

	/**
	 * Returns true for null, empty or whitespace-only text.
	 */
	public static boolean isStrNull(String value) {
		boolean ret = true;
		if((value != null) && (value.trim().length() > 0)) {
			ret = false;
		}

		return ret;
	}

	/**
	 * Trace for "[Ljava.util.Map$Entry;": the trailing ';' goes, one '[' is counted, the leading
	 * 'L' is dropped, "[]" is appended and '$' becomes '.', giving "java.util.Map.Entry[]"; "[[I"
	 * gives "int[][]".
	 */
	public static String getNiceType(String t, boolean keep_inner_cls) {
		if(isStrNull(t)) {
			return t;
		}

		if(t.endsWith(";")) {
			t = t.substring(0, t.length() - 1);
		}

		//Strip array symbols
		int i = 0;
		for(; t.charAt(i) == '['; i++) {
		}
		int nArray = i;
		if(nArray > 0) {
			t = t.substring(nArray);
		}

		//Try to get from primitive char
		String simpleType = null;
		if(t.length() == 1) {
			Character ch = t.charAt(0);
			simpleType = s_charToType.get(ch);
		}
		if(simpleType != null) {
			t = simpleType;
		} else if(t.startsWith("L") || t.startsWith("Q")) {
			//Strip leading L or Q
			t = t.substring(1);
		}

		if(nArray > 0) {
			//Reconstruct array type
			StringBuffer sb = new StringBuffer(t);
			for(int n = 0; n < nArray; n++) {
				sb.append("[]");
			}
			t = sb.toString();
		}

		//Convert inner class separator $ to .
		if(!keep_inner_cls) {
			t = t.replace('$', '.');
		}
		return t;
	}

	public static String getNiceType(String t){
		return getNiceType(t, false);
	}



    /**
     * Builds a descriptor from a source-style array name. For "int[][]", each pass removes one
     * "[]" so dim becomes 2, "int" becomes "I", and two '[' are prefixed, giving "[[I";
     * "java.lang.String[]" gives "[Ljava.lang.String;". A name without brackets comes back
     * unchanged.
     */
    public static String makeLoadable(String className) {
        int dim = 0;
    	if (className.length()>0 && className.charAt(0)=='['){
   			return className;
    	}
    	for(int x=className.lastIndexOf('['); x>0; x=className.lastIndexOf('['), ++dim) {
   			className=className.substring(0,x);
   		}
   		// Only the first pass converts the element name; any later pass stops at the break.
   		for(int i=0; i<dim; ++i) {
   			if (i!=0) {
   				break;
   			}
   			Character primitiveChar=s_typeToChar.get(className);
   			if (primitiveChar!=null){
   				className=String.valueOf(primitiveChar);
   			} else {
   				className='L'+className+';';
   			}
   		}
   		for(int i=0; i<dim; ++i) {
   			className='['+className;
   		}
   		return className;

    }

    public static Class getPrimitiveClass(String clsName) {
    	return s_nameToClass.get(clsName);
    }

    /**
     * "[[Ljava.lang.String;" yields the text between 'L' and the final character, "[I" yields
     * "int", and trailing "[]" pairs are stripped, so "int[][]" gives "int".
     */
    public static String unwrapArray(String clsName) {
    	String res=clsName;
    	int len=res.length();
		int x;
		for(x=0; x<len && res.charAt(x)=='['; ++x);
		if (x>0) {
   			if (x<len && res.charAt(x)=='L'){
   				if (len>++x){
   					String s=res.substring(x,len-1);
   					if (!StringHelper.isStrNull(s)){
   						res=s;
   					}
   				}
   			} else {
   				String s=res.substring(x);
   				if (s.length()==1){
   					Character ch=s.charAt(0);
   					s=s_charToType.get(ch);
   					if (s!=null){
   						res=s;
   					}
   				}
   			}
   		}
   		while (res.endsWith("[]")){
   			res = res.substring(0, res.length()-2);
   		}
		return res;
    }

    /**
     * A null letter registers the class only by name, which keeps void out of both descriptor
     * maps.
     */
    private static void registerPrimitiveType(Class cls, Character arrayChar) {
        //Register primitive classes
        String clsName = cls.getName();
		s_nameToClass.put(clsName, cls);
    	if (arrayChar!=null) {
	        s_typeToChar.put(clsName, arrayChar);
			s_charToType.put(arrayChar, clsName);
    	}
    }
}

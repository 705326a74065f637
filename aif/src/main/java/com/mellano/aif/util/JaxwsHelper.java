/*
 * Reflection helpers for JAX-WS service interfaces: they read @WebParam and @WebResult
 * annotations, recognise Holder types, and render a parameter's declared type as a source-style
 * name. getParamTypeName drives the rendering; it can unwrap a Holder<T> to T through
 * unwrapHolderType and turn lists into arrays through list2array, and it formats the result with
 * toString, which can strip generic arguments.
 */
package com.mellano.aif.util;

import com.mellano.aif.genmodel.AIFGenerationUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.xml.ws.Holder;

/**
 * Utils for JAX-WS interfaces processing
 */
public class JaxwsHelper {

    private JaxwsHelper() {}
    
    /**
     * Extracts JAX-WS @WebParam annotation
     * 
     * @param mtd - method to process
     * 
     * @return - array of parsed annotations or null 
     */
    public static WebParam[] getJaxWsMethodParameters(Method mtd) {
        // The result has one slot per parameter in declaration order; a slot stays null when that
        // parameter carries no @WebParam, and the whole result is null only for a null method.
        WebParam[] retArr = null;

        if (mtd == null) return retArr;

        Annotation[][] all = mtd.getParameterAnnotations();
        int paramLen = ((all != null) ? all.length : 0);  
        retArr = new WebParam[paramLen];

        for (int i = 0; i < paramLen; i++) {
            if (all[i] != null) {
                for (Annotation annotation : all[i]) {
                    if (annotation instanceof WebParam) {
                        retArr[i] = (WebParam)annotation;
                    }
                }
            }
        }

        return retArr;
    }
    
    public static String getWebResultName(Method method, String defaultName) {
        Annotation[] annotations = method.getAnnotations();
        for (Annotation annotation : annotations) {
            if (annotation instanceof WebResult) {
                String name = ((WebResult)annotation).name();
                if (!AIFGenerationUtils.isJavaIdentifier(name))
                    name = AIFGenerationUtils.makeJavaIdentifierCompliant(name);
                if (name != null && name.length() > 0) { 
                    return name;
                }
            }
        }
        return defaultName;
    }
    
    public static boolean isHolder(Class cls) {
        return Holder.class.isAssignableFrom(cls);
    }
    
    /**
     * Loads the class by name and tests it; if loading throws, it falls back to an exact name
     * comparison with javax.xml.ws.Holder, so a Holder subclass that cannot be loaded is not
     * recognised.
     */
    public static boolean isHolder(String clsName) {
        try {
            Class cls = ClassUtil.safeForName(clsName);
            return isHolder(cls);
        }
        catch (Throwable t) {
            return Holder.class.getName().equals(clsName);
        }
    }
    
    /**
     * Renders a parameter's declared type. For a Holder<List<String>> with unwrapHolder and
     * list2array the result is java.lang.String[]; with unwrapHolder and removeGenerics but
     * without list2array it is java.util.List.
     */
    public static String getParamTypeName(Class cls, Type type,
                                          boolean unwrapHolder, boolean list2array,
                                          boolean removeGenerics) {
        if (unwrapHolder && isHolder(cls)) {
            // A raw Holder with no type arguments resolves to the Holder class itself.
            Type t = unwrapHolderType(cls, type);
            if (t == null) {
                return Object.class.getName();
            }
            if (list2array) {
                return list2array(t, removeGenerics);
            }
            return toString(t, removeGenerics);
        }
        if (type == null) type = cls;
        if (list2array) {
            return list2array(type, removeGenerics);
        }
        // Generate raw type name without generic parameters if needed
        // For example List<String> will be List
        return toString(type, removeGenerics);
    }

    /**
     * Classes render through getName, so arrays appear as, for example, [Ljava.lang.String;. Other
     * Types use their toString, and removeGenerics cuts from the first '<' to the last '>', so
     * java.util.Map<K, java.util.List<V>> becomes java.util.Map.
     */
    private static String toString(Type t, boolean removeGenerics) {
        if (t instanceof Class) return ((Class)t).getName();
        String s = String.valueOf(t);
        if (removeGenerics) {
            int start = s.indexOf('<');
            if (start > 0) {
                int end = s.lastIndexOf('>');
                if (end > start) {
                    s = s.substring(0, start) + s.substring(end + 1);
                }
            }
        }    
        return s;
    }

    private static Type unwrapHolderType(Class cls, Type type) {
        if (isHolder(cls) && type instanceof ParameterizedType) {
            
            ParameterizedType pt = (ParameterizedType)type;
            Type[] atas = pt.getActualTypeArguments();
            if (atas != null && atas.length > 0) {
                return atas[0];
            }
        }
        return cls;
    }
    
    /**
     * A raw List class or subtype becomes java.lang.Object[], and a parameterized List<T> becomes
     * T[] with T rendered by toString; any other type is rendered as it is.
     */
    private static String list2array(Type type, boolean removeGenerics) {
        if ((type instanceof Class) && List.class.isAssignableFrom((Class)type)) {
            // List => return Object[]
            return Object.class.getName() + "[]";
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType)type;
            Type rt = pt.getRawType();
            if ((rt instanceof Class) && List.class.isAssignableFrom((Class)rt)) {
                // List<SomeType> => return SomeType[] 
                Type[] atas = pt.getActualTypeArguments();
                if (atas != null && atas.length > 0) {
                    return toString(atas[0], removeGenerics) + "[]";
                }
            }
        }
        
        return toString(type, removeGenerics);
    }
}

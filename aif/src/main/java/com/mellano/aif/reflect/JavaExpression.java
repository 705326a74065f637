/*
 * Checks an expression's syntax by loading mellano.epi.expression.Expression through the given
 * class loader and calling its static checkSyntax reflectively. Every overload ends in the
 * four-argument form, which turns type names into Class objects and returns one of three things:
 * the engine's String answer, a "Class Not Found" message, or a caught throwable's message.
 */
package com.mellano.aif.reflect;

import java.util.ArrayList;
import java.util.List;

public class JavaExpression {
    /**
     * Resolves both the expression engine and every named type. If it is null, resolving a
     * non-primitive name throws NullPointerException out of checkSyntax, because those lookups sit
     * outside the try block.
     */
    ClassLoader m_classLoader = null;

    public JavaExpression(ClassLoader classLoader) {
        super();
        m_classLoader = classLoader;
    }

    public String checkSyntax(String exprString, String contextClsName, String typeClsName) {
        return checkSyntax(exprString, contextClsName, null, typeClsName);
    }

    /**
     * Names are added in a fixed order, "myObj" then "myElement", and a null or empty class name
     * drops its slot. For example, passing only an element class yields names ["myElement"] with
     * one type.
     */
    public String checkSyntax(String exprString, String contextClsName, String elemCtxClsName, String typeClsName) {
        List<String> names = new ArrayList<String>();
        List<String> types = new ArrayList<String>();

        if (contextClsName != null && contextClsName.length() > 0) {
            names.add("myObj");
            types.add(contextClsName);
        }
        if (elemCtxClsName != null && elemCtxClsName.length() > 0) {
            names.add("myElement");
            types.add(elemCtxClsName);
        }
        String[] namesArr = names.toArray(new String[names.size()]);
        String[] typesArr = types.toArray(new String[types.size()]);

        return checkSyntax(exprString, namesArr, typesArr, typeClsName);
    }


    /**
     * ctxNames and ctxTypes are parallel arrays. A null or empty type entry leaves a null Class in
     * that slot, and the first unresolvable name returns "Class Not Found: name" before the engine
     * is loaded.
     */
    public String checkSyntax(String exprString, String ctxNames[],
                              String ctxTypes[], String typeClsName) {
        Class typeCls = null;
        if (typeClsName != null && typeClsName.length() > 0) {
            typeCls = getJavaClass(typeClsName);
            if (typeCls == null) {
                return "Class Not Found: " + typeClsName;
            }
        }
        Class[] ctxCls = new Class[ctxTypes.length];
        for (int i = 0; i < ctxTypes.length; i++) {
            if (ctxTypes[i] != null && ctxTypes[i].length() > 0) {
                ctxCls[i] = getJavaClass(ctxTypes[i]);
                if (ctxCls[i] == null) {
                    return "Class Not Found: " + ctxTypes[i];
                }
            }
        }
        try {
            Class exprCls = m_classLoader.loadClass("mellano.epi.expression.Expression");
            // The method looked up is checkSyntax(String, String[], Class[], Class), with the
            // array types taken from the runtime classes of the argument arrays.
            Class[] paramTypes = {java.lang.String.class, ctxNames.getClass(), ctxCls.getClass(), java.lang.Class.class};
            java.lang.reflect.Method checkSyntax = exprCls.getMethod("checkSyntax", paramTypes);
            Object[] methodArgs = {exprString, ctxNames, ctxCls, typeCls};
            return (String) checkSyntax.invoke(null, methodArgs);
        } catch (Throwable t) {
            return t.getLocalizedMessage();
        }

    }

    /**
     * Primitive keywords map to their primitive Class. A trailing "[]" is stripped and resolved
     * recursively, so "int[][]" resolves "int[]" and then "int", and builds int[] and int[][] from
     * zero-length arrays. Any other name goes to the loader, giving null when not found.
     */
    private Class getJavaClass(String clsName){
        if (clsName.equals("int")) return Integer.TYPE;
        if (clsName.equals("boolean")) return Boolean.TYPE;
        if (clsName.equals("double")) return Double.TYPE;
        if (clsName.equals("byte")) return Byte.TYPE;
        if (clsName.equals("char")) return Character.TYPE;
        if (clsName.equals("float")) return Float.TYPE;
        if (clsName.equals("long")) return Long.TYPE;
        if (clsName.equals("short")) return Short.TYPE;
        if (clsName.equals("void")) return Void.TYPE;
        if (clsName.lastIndexOf("[]") > 0) {
            String compClsName = clsName.substring(0, clsName.lastIndexOf("[]"));
            Class compCls = getJavaClass(compClsName);
            if (compCls == null) return null;
            Object arrayObj = java.lang.reflect.Array.newInstance(compCls, 0);
            return arrayObj.getClass();
        }

        try {
            return  m_classLoader.loadClass(clsName);
        } catch (java.lang.ClassNotFoundException cnfex) {
            return null;
        }
    }

}

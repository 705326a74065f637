/*
 * Collects the class names of the parameter, return and declared exception types of every public
 * method of a class, plus the names of any extra classes, and hands them as one array to a
 * TypeScanner that does the deeper type scanning. Names are passed in the order found, and repeats
 * are not removed here, so a type used by several methods appears several times.
 */
package com.mellano.aif.util.apiscanner.java;

import com.mellano.aif.util.apiscanner.TypeScanner;

import java.beans.IntrospectionException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class that scans an API class and begins type scanning on data types included as arguments,
 * return value and exceptions.
 */

public class ApiScanner {

    private TypeScanner scanner;

    public ApiScanner(TypeScanner scanner) {
        // A null scanner is replaced with a new default TypeScanner, so the field is never null
        // and scan can call it without a check.
        if (scanner == null) scanner = new TypeScanner();
        this.scanner = scanner;
    }

    public ApiScanner() {
        this(null);
    }

    public void scan(Class api, Class[] extraClasses) throws IntrospectionException {
        String[] topLevelTypes = collectTopLevelTypes(api, extraClasses);
        scanner.scan(topLevelTypes);
    }

    private String[] collectTopLevelTypes(Class api, Class[] extraClasses) {
        List<String> types = new ArrayList<String>();
        // Either argument may be null; a null api contributes no method types, and a null
        // extraClasses adds nothing, so scanning both nulls passes an empty array.
        if (api != null) {
            Method[] methods = api.getMethods();
            for (Method method : methods) {
                Class[] paramTypes = method.getParameterTypes();
                for (Class paramType : paramTypes) {
                    types.add(paramType.getName());
                }
                // For a method returning nothing, getReturnType gives void.class, so the name
                // "void" is added as well.
                Class retType = method.getReturnType();
                types.add(retType.getName());
                Class[] expTypes = method.getExceptionTypes();
                for (Class expType : expTypes) {
                    types.add(expType.getName());
                }
            }
        }

        if (extraClasses != null) {
            for (Class extraClass : extraClasses) {
                types.add(extraClass.getName());
            }
        }

        String[] res = new String[types.size()];
        types.toArray(res);
        return res;
    }
}

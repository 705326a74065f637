/*
 * Creates localizable strings from the resource bundle named by RESOURCE_BUNDLE. Each fixed-arity
 * overload wraps its zero to four parameters into an array and delegates to the array overload.
 * That overload passes the bundle, key and parameters to CoreLocalizableString, as in
 * LStr.make("infoOverLoadedMethodNameChange", methodName, operationName).
 */
package com.mellano.aif.tools.awsi2jaxws;

import mellano.core.strings.CoreLocalizableString;
import mellano.core.strings.LocalizableString;

public class LStr {
    public static final String RESOURCE_BUNDLE = "com.mellano.aif.tools.awsi2jaxws.Strings";

    public static LocalizableString make(String key, Object[] params) {
        return(new CoreLocalizableString(RESOURCE_BUNDLE, key, params));
    }
   
    public static LocalizableString make(String key) {
        return(make(key, new Object[] {}));
    }
    
    public static LocalizableString make(String key, Object p1) {
        return(make(key, new Object[] {p1}));
    }
    
    public static LocalizableString make(String k,Object p1,Object p2) {
        return(make(k, new Object[] {p1,p2}));
    }
    
    public static LocalizableString make(String k,Object p1,Object p2,Object p3) {
        return(make(k,new Object[] {p1,p2,p3}));
    }
    
    public static LocalizableString make(String k,Object p1,Object p2,Object p3,Object p4) {
        return(make(k,new Object[] {p1,p2,p3,p4}));
    }
}

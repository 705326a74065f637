/*
 * Reflective access to declared methods and fields that turns off Java access checks and wraps
 * every reflection failure in a RuntimeException. Lookups use getDeclaredMethod and
 * getDeclaredField, so only members declared directly on the object's class are found, not
 * inherited ones.
 */
package com.mellano.aif.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionHelper {

    public static Object invokeByReflection(
        String methodName, Class[] signature, Object obj, Object[] args) {
        try {
            Method mtd = obj.getClass().getDeclaredMethod(methodName, signature);
            // To be able to invoke methods & fields
            // with various access modes
            mtd.setAccessible(true);
            return mtd.invoke(obj, args);
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString(), e);
        }
    }
    
    public static Object getByReflection(String fldName, Object obj) {
        try {
            Field fld = null;
            // Given a Class, the field is looked up on that class and read as a static field,
            // since Field.get ignores its argument for statics.
            if (obj instanceof Class) {
                fld = ((Class)obj).getDeclaredField(fldName);
            }
            else {
                fld = obj.getClass().getDeclaredField(fldName);
            }
            fld.setAccessible(true);
            return fld.get(obj);
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString(), e);
        }
    }

    
    public static boolean getBooleanFld(String name, Object inst) {
        // The value comes back boxed, so the cast needs a boolean or Boolean field; a field of any
        // other type fails with ClassCastException.
        return ((Boolean)ReflectionHelper.getByReflection(name, inst)).booleanValue();
    }
    
    public static int getIntFld(String name, Object inst) {
        return ((Integer)ReflectionHelper.getByReflection(name, inst)).intValue();
    }
}

package com.mellano.aif.ws.jaxws.adapters;

import com.mellano.aif.util.ClassUtil;
import com.mellano.aif.util.StringHelper;
import com.mellano.aif.util.TypeUtil;

public class ClassConverter {

    /**
     * @param cls
     * @return the canonical name of the class or null for the null class
     */
    public static String printXmlClass(final Class<?> cls) {
        String res = null;
        if (cls != null) {
            res = cls.getCanonicalName();
        }
        return res;
    }

    /**
     * @param canonicalName
     *            - a canonical class name
     * @return the class described in the specified name. The canonical name can
     *         reference any type
     */
    public static Class<?> parseXmlClass(final String canonicalName) {
        Class<?> res = null;
        if (!StringHelper.isStrNull(canonicalName)) {
            // Primitive names such as "int" are looked up first, before any class loading.
            res = TypeUtil.getPrimitiveClass(canonicalName);
            if (res == null) {
                try {
                    // The name passes through TypeUtil.makeLoadable before loading, so any type a
                    // canonical name can express may be given.
                    final String clsName = TypeUtil
                            .makeLoadable(canonicalName);
                    res = ClassUtil.safeForName(clsName);

                } catch (ClassNotFoundException ex) {
                    // A name that cannot be loaded surfaces as an unchecked
                    // IllegalArgumentException.
                    throw new IllegalArgumentException(ex);
                }
            }
        }
        return res;
    }
}

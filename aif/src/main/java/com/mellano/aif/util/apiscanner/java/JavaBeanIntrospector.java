/*
 * Resolves type names to Type objects and lists their JavaBean properties through
 * java.beans.Introspector. getType strips array notation and marks primitive names as simple.
 * getProperties and getBaseType load the class again by name, retrying with a nested-class
 * spelling when the plain name fails. Properties are read only below the direct superclass, and
 * getBaseType returns that superclass's Type, so a caller walks the hierarchy one level at a time.
 * Simple types and java./javax. types yield no properties.
 */
package com.mellano.aif.util.apiscanner.java;

import com.mellano.aif.LStr;
import com.mellano.aif.util.ClassUtil;
import com.mellano.aif.util.TypeUtil;
import com.mellano.aif.util.apiscanner.Type;
import com.mellano.aif.util.apiscanner.TypeIntrospector;
import com.mellano.aif.util.apiscanner.TypeProperty;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JavaBean introspection implementation. Uses java.beans.Introspector class to obtain type properties.
 */

public class JavaBeanIntrospector implements TypeIntrospector {

    /**
     * Maps the primitive and void type names to their classes; only the static block fills it,
     * through registerSimpleType.
     */
    private static final Map<String, Class> SIMPLES = new HashMap<String, Class>();
    /**
     * One shared unmodifiable empty list, returned for every type that is not introspected, so
     * callers must not add to the result.
     */
    private static final List<TypeProperty> EMPTY_PROPS;

    static {
        EMPTY_PROPS = Collections.unmodifiableList(new ArrayList<TypeProperty>());
        registerSimpleType(void.class);
        registerSimpleType(byte.class);
        registerSimpleType(char.class);
        registerSimpleType(short.class);
        registerSimpleType(boolean.class);
        registerSimpleType(int.class);
        registerSimpleType(long.class);
        registerSimpleType(double.class);
        registerSimpleType(float.class);
    }

    public Type getType(String typeName) throws IntrospectionException {
        // Array notation is first removed with TypeUtil.unwrapArray; a name that
        // TypeUtil.getPrimitiveClass recognises makes the Type simple and skips class loading
        // entirely.
        typeName = TypeUtil.unwrapArray(typeName);

        boolean simple = false;

        Class cls = TypeUtil.getPrimitiveClass(typeName);
        if (cls == null) {
            cls = getIntrospectedClass(typeName);
            if (cls == null) {
                throw new IntrospectionException(LStr.make("errCantLoadClass", typeName).toString());
            }
            // A loaded array class, such as "[[Ljava.lang.String;", is peeled down to its
            // innermost component, so the Type is named "java.lang.String".
            while (cls.isArray()) {
                cls = cls.getComponentType();
                typeName = cls.getName();
            }
        } else {
            simple = true;
        }

        return new Type(typeName, simple);

    }

    public List<TypeProperty> getProperties(Type type) throws IntrospectionException {
        if (!isIntrospectable(type)) return EMPTY_PROPS;

        List<TypeProperty> props = null;

        String typeName = type.getName();

        Class cls = getIntrospectedClass(typeName);
        if (cls == null) {
            throw new IntrospectionException("Cannot load class " + type.getName());
        }

        props = getProperties(cls);
        return props;
    }

    private Class getIntrospectedClass(String typeName) {
        Class cls = null;
        try {
            cls = ClassUtil.safeForName(TypeUtil.makeLoadable(typeName));
        } catch (ClassNotFoundException e) {
            // When the name does not load, its last dot is swapped for '$' to try it as a nested
            // class: "a.b.Outer.Inner" becomes "a.b.Outer$Inner". Only one level is retried, and a
            // name without a dot, or ending in one, is not retried, so null comes back.
            int loc = typeName.lastIndexOf(".");
            if (loc > 0 && loc < typeName.length() - 1) {
                String alternativeName = typeName.substring(0, loc) + '$' + typeName.substring(loc + 1);
                try {
                    cls = ClassUtil.safeForName(alternativeName);
                } catch (ClassNotFoundException e1) {
                }
            }
        }
        return cls;
    }

    public Type getBaseType(Type type) throws IntrospectionException {
        if (type == null || type.isSimple()) return null;

        Type res = null;

        Class cls = getIntrospectedClass(type.getName());
        if (cls == null) {
            throw new IntrospectionException("Cannot load class " + type.getName());
        }

        Class superClass = cls.getSuperclass();
        // A null superclass or Object both leave the result null, which is what ends a caller's
        // walk up the hierarchy.
        if (superClass != null && superClass != Object.class) {
            res = getType(superClass.getName());
        }
        return res;
    }

    protected List<TypeProperty> getProperties(Class cls) throws IntrospectionException {
        List<TypeProperty> props = new ArrayList<TypeProperty>();

        // Using the direct superclass as the stop class keeps the superclass's and its ancestors'
        // properties out of this list; they are reached through the Type from getBaseType.
        BeanInfo bi = Introspector.getBeanInfo(cls, cls.getSuperclass());
        if (bi != null) {
            PropertyDescriptor[] pds = bi.getPropertyDescriptors();
            if (pds != null) {
                for (PropertyDescriptor pd : pds) {
                    // Every descriptor is wrapped with the introspected class as its declaring
                    // type.
                    TypeProperty tp = new JavaBeanProperty(cls, pd);
                    props.add(tp);
                }
            }
        }
        return props;
    }

    private static void registerSimpleType(Class cls) {
        SIMPLES.put(cls.getName(), cls);
    }

    private boolean isIntrospectable(Type type) {
        if (type.isSimple()) return false;
        String typeName = type.getName();
        if (typeName == null) return false;
        // Platform classes under java. and javax. are not introspected, so types such as String or
        // Date end the scan.
        if (typeName.startsWith("java.") || typeName.startsWith("javax.")) return false;
        return true;
    }

}

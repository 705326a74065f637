/* Stand-in for the maker's library mellano.core.util (not the real product): written from how AIF calls it. */
package mellano.core.util;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflection helper for value-object classes: one cached instance per class
 * knows its bean getters and setters. Property names are accessor names such as
 * "Amount" (for getAmount/isAmount/setAmount); a lower-case first letter is
 * accepted as well.
 */
public class VoClass {

    private static final Map<Class<?>, VoClass> s_cache = new ConcurrentHashMap<>();

    private final Class<?> m_class;
    private final Map<String, Method> m_getters = new HashMap<>();
    private final Map<String, List<Method>> m_setters = new HashMap<>();

    private VoClass(Class<?> cls) {
        m_class = cls;
        for (Method m : cls.getMethods()) {
            if (Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            String name = m.getName();
            int nParams = m.getParameterCount();
            if (nParams == 0 && name.startsWith("get") && name.length() > 3
                && m.getReturnType() != void.class && !name.equals("getClass")) {
                m_getters.put(name.substring(3), m);
            } else if (nParams == 0 && name.startsWith("is") && name.length() > 2
                && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                m_getters.putIfAbsent(name.substring(2), m);
            } else if (nParams == 1 && name.startsWith("set") && name.length() > 3) {
                m_setters.computeIfAbsent(name.substring(3), k -> new ArrayList<>()).add(m);
            }
        }
    }

    /** The (cached) helper for the class. */
    public static VoClass findVoClass(Class<?> cls) {
        if (cls == null) {
            throw new CoreRuntimeException("VoClass.findVoClass: class is null");
        }
        return s_cache.computeIfAbsent(cls, VoClass::new);
    }

    /**
     * The public method with that name whose parameters accept the given types
     * (null entries match any reference type). With null types, the method is
     * matched by name alone (the one with fewest parameters wins). Returns null
     * when there is none.
     */
    public static Method findMethod(Class<?> cls, String strName, Class<?>[] paramTypes) {
        if (cls == null || strName == null) {
            return null;
        }
        if (paramTypes != null) {
            boolean noNulls = true;
            for (Class<?> t : paramTypes) {
                noNulls &= t != null;
            }
            if (noNulls) {
                try {
                    return cls.getMethod(strName, paramTypes);
                } catch (NoSuchMethodException e) {
                    // look for a compatible one below
                }
            }
        }
        Method best = null;
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(strName)) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            if (paramTypes == null) {
                if (best == null || types.length < best.getParameterCount()) {
                    best = m;
                }
            } else if (accepts(types, paramTypes)
                && (best == null || accepts(best.getParameterTypes(), types))) {
                // m is compatible, and more specific than the best so far
                best = m;
            }
        }
        return best;
    }

    private static boolean accepts(Class<?>[] params, Class<?>[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            if (args[i] == null) {
                if (params[i].isPrimitive()) {
                    return false;
                }
            } else if (!wrap(params[i]).isAssignableFrom(wrap(args[i]))) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> cls) {
        return MethodType.methodType(cls).wrap().returnType();
    }

    /**
     * Invokes the method on the object (null for static methods), converting
     * each argument to its parameter type with {@link ConvertType} where needed.
     * An unchecked exception thrown by the method is passed on; a checked one is
     * wrapped in a CoreRuntimeException.
     */
    public static Object invokeMethod(CoreSession session, Object obj, Method method, Object[] args) {
        Class<?>[] types = method.getParameterTypes();
        Object[] callArgs = new Object[types.length];
        int nArgs = args == null ? 0 : args.length;
        if (nArgs != types.length) {
            throw new CoreRuntimeException("Method " + method + " takes " + types.length
                + " argument(s), " + nArgs + " given");
        }
        for (int i = 0; i < types.length; i++) {
            Object arg = args[i];
            if (arg == null || !wrap(types[i]).isInstance(arg)) {
                arg = ConvertType.convert(session, arg, types[i]);
            }
            callArgs[i] = arg;
        }
        try {
            if (!method.canAccess(Modifier.isStatic(method.getModifiers()) ? null : obj)) {
                method.setAccessible(true);
            }
            return method.invoke(obj, callArgs);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new CoreRuntimeException("Method " + method + " failed: " + cause, cause);
        } catch (IllegalAccessException | RuntimeException e) {
            if (e instanceof CoreRuntimeException) {
                throw (CoreRuntimeException) e;
            }
            throw new CoreRuntimeException("Cannot invoke " + method + ": " + e, e);
        }
    }

    /**
     * Loads the named class (the thread's context class loader first, then this
     * library's loader) and creates an instance with its no-argument constructor.
     */
    public static Object newInstance(String strClassName) {
        if (strClassName == null || strClassName.trim().isEmpty()) {
            throw new CoreRuntimeException("VoClass.newInstance: no class name given");
        }
        String name = strClassName.trim();
        Class<?> cls = null;
        ClassLoader ctx = Thread.currentThread().getContextClassLoader();
        Throwable failure = null;
        if (ctx != null) {
            try {
                cls = Class.forName(name, true, ctx);
            } catch (ClassNotFoundException | LinkageError e) {
                failure = e;
            }
        }
        if (cls == null) {
            try {
                cls = Class.forName(name);
            } catch (ClassNotFoundException | LinkageError e) {
                throw new CoreRuntimeException("Class not found: " + name, failure != null ? failure : e);
            }
        }
        try {
            Constructor<?> ctor = cls.getDeclaredConstructor();
            if (!ctor.canAccess(null)) {
                ctor.setAccessible(true);
            }
            return ctor.newInstance();
        } catch (InvocationTargetException e) {
            throw new CoreRuntimeException("Cannot instantiate " + name + ": " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new CoreRuntimeException("Cannot instantiate " + name + ": " + e, e);
        }
    }

    /** Calls the getter (getX or isX) of the property on the object. */
    public Object invokeGetter(Object obj, String strProperty) {
        Method getter = m_getters.get(strProperty);
        if (getter == null) {
            getter = m_getters.get(capitalize(strProperty));
        }
        if (getter == null) {
            throw new CoreRuntimeException("Class " + m_class.getName() + " has no getter for property " + strProperty);
        }
        return invokeMethod(null, obj, getter, null);
    }

    /**
     * Calls the setter of the property on the object. When the setter is
     * overloaded, one that accepts the value as it is wins; otherwise the value
     * is converted to the setter's parameter type.
     */
    public void invokeSetter(CoreSession session, Object obj, String strProperty, Object value) {
        List<Method> setters = m_setters.get(strProperty);
        if (setters == null) {
            setters = m_setters.get(capitalize(strProperty));
        }
        if (setters == null) {
            throw new CoreRuntimeException("Class " + m_class.getName() + " has no setter for property " + strProperty);
        }
        Method setter = setters.get(0);
        for (Method m : setters) {
            Class<?> type = m.getParameterTypes()[0];
            if (value == null ? !type.isPrimitive() : wrap(type).isInstance(value)) {
                setter = m;
                break;
            }
        }
        invokeMethod(session, obj, setter, new Object[] {value});
    }

    private static String capitalize(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }
}

/* Stand-in for the maker's library mellano.core.util (not the real product): written from how AIF calls it. */
package mellano.core.util;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Type names to classes, and conversion of values between strings, numbers,
 * booleans, characters and dates.
 */
public class ConvertType {

    private static final Map<String, Class<?>> s_primitives = new HashMap<>();
    private static final Map<Class<?>, Class<?>> s_wrappers = new HashMap<>();
    private static final String[] s_datePatterns = {
        "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm", "yyyy-MM-dd"
    };

    static {
        Class<?>[][] pairs = {
            {boolean.class, Boolean.class}, {byte.class, Byte.class}, {char.class, Character.class},
            {short.class, Short.class}, {int.class, Integer.class}, {long.class, Long.class},
            {float.class, Float.class}, {double.class, Double.class}, {void.class, Void.class}
        };
        for (Class<?>[] pair : pairs) {
            s_primitives.put(pair[0].getName(), pair[0]);
            s_wrappers.put(pair[0], pair[1]);
        }
    }

    /**
     * The class for a type name: primitive names ("int"), arrays ("int[]",
     * "java.lang.String[][]" or "[I"), fully qualified names, and short names of
     * java.lang classes ("String"). Generic arguments are ignored. Returns null
     * when no such class can be loaded.
     */
    public static Class<?> getClassFromTypeName(String strType) {
        if (strType == null) {
            return null;
        }
        String name = strType.trim();
        int lt = name.indexOf('<');
        if (lt > 0 && name.indexOf('>') > lt) {
            name = name.substring(0, lt) + name.substring(name.lastIndexOf('>') + 1);
            name = name.trim();
        }
        if (name.isEmpty()) {
            return null;
        }
        if (name.endsWith("[]")) {
            Class<?> comp = getClassFromTypeName(name.substring(0, name.length() - 2));
            return (comp == null || comp == void.class) ? null : Array.newInstance(comp, 0).getClass();
        }
        Class<?> cls = s_primitives.get(name);
        if (cls != null) {
            return cls;
        }
        cls = loadClass(name);
        if (cls == null && name.indexOf('.') < 0) {
            cls = loadClass("java.lang." + name);
        }
        return cls;
    }

    private static Class<?> loadClass(String name) {
        ClassLoader ctx = Thread.currentThread().getContextClassLoader();
        if (ctx != null) {
            try {
                return Class.forName(name, false, ctx);
            } catch (ClassNotFoundException | LinkageError e) {
                // try the next loader
            }
        }
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /** True for primitives, their wrappers, String, numbers, dates and calendars. */
    public static boolean isSimpleType(Class<?> cls) {
        if (cls == null) {
            return false;
        }
        return cls.isPrimitive() || s_wrappers.containsValue(cls) || cls == String.class
            || Number.class.isAssignableFrom(cls) || Date.class.isAssignableFrom(cls)
            || Calendar.class.isAssignableFrom(cls);
    }

    /** True for the names of the eight Java primitive types ("int", "boolean", ...). */
    public static boolean isPrimitiveType(String strType) {
        if (strType == null) {
            return false;
        }
        String name = strType.trim();
        return s_primitives.containsKey(name) && !"void".equals(name);
    }

    /**
     * Converts the value to the given class. Null stays null (a primitive class
     * gets its zero value); values already of the class are returned as they are.
     *
     * @throws CoreRuntimeException when the value cannot be converted
     */
    public static Object convert(CoreSession session, Object value, Class<?> target) {
        if (target == null || target == Object.class) {
            return value;
        }
        Class<?> cls = target.isPrimitive() ? s_wrappers.get(target) : target;
        if (value == null) {
            return target.isPrimitive() ? zero(target) : null;
        }
        if (cls.isInstance(value)) {
            return value;
        }
        try {
            Object result = doConvert(session, value, cls);
            if (result != null) {
                return result;
            }
        } catch (CoreRuntimeException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new CoreRuntimeException("Cannot convert '" + value + "' ("
                + value.getClass().getName() + ") to " + target.getName(), e);
        }
        throw new CoreRuntimeException("Cannot convert '" + value + "' ("
            + value.getClass().getName() + ") to " + target.getName());
    }

    private static Object zero(Class<?> prim) {
        if (prim == boolean.class) {
            return Boolean.FALSE;
        }
        if (prim == char.class) {
            return Character.valueOf('\0');
        }
        return prim == void.class ? null : toNumber(BigDecimal.ZERO, s_wrappers.get(prim));
    }

    private static Object doConvert(CoreSession session, Object value, Class<?> cls) {
        if (cls.isArray()) {
            return toArray(session, value, cls.getComponentType());
        }
        if (value instanceof Calendar) {
            value = ((Calendar) value).getTime();
        }
        if (cls == String.class) {
            if (value instanceof Date) {
                return new SimpleDateFormat(s_datePatterns[1]).format((Date) value);
            }
            if (value instanceof char[]) {
                return new String((char[]) value);
            }
            return value.toString();
        }
        if (value instanceof Character) {
            value = value.toString();
        }
        if (cls == Character.class) {
            if (value instanceof Number) {
                return Character.valueOf((char) ((Number) value).intValue());
            }
            String str = value.toString();
            if (str.length() > 1) {
                throw new CoreRuntimeException("Cannot convert '" + str + "' to a single character");
            }
            return Character.valueOf(str.isEmpty() ? '\0' : str.charAt(0));
        }
        if (cls == Boolean.class) {
            if (value instanceof Number) {
                return Boolean.valueOf(((Number) value).doubleValue() != 0);
            }
            String str = value.toString().trim().toLowerCase();
            if (str.equals("true") || str.equals("yes") || str.equals("y") || str.equals("1")) {
                return Boolean.TRUE;
            }
            if (str.equals("false") || str.equals("no") || str.equals("n") || str.equals("0") || str.isEmpty()) {
                return Boolean.FALSE;
            }
            throw new CoreRuntimeException("Cannot convert '" + value + "' to a boolean");
        }
        if (Number.class.isAssignableFrom(cls)) {
            BigDecimal bd;
            if (value instanceof Boolean) {
                bd = ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
            } else if (value instanceof Date) {
                bd = BigDecimal.valueOf(((Date) value).getTime());
            } else if (value instanceof Double || value instanceof Float) {
                double d = ((Number) value).doubleValue();
                if (cls == Double.class || cls == Float.class || cls == Number.class) {
                    return toNumber(d, cls);
                }
                bd = BigDecimal.valueOf(d);
            } else {
                String str = value.toString().trim();
                bd = str.isEmpty() ? BigDecimal.ZERO : new BigDecimal(str.startsWith("+") ? str.substring(1) : str);
            }
            return toNumber(bd, cls);
        }
        if (Date.class.isAssignableFrom(cls) || Calendar.class.isAssignableFrom(cls)) {
            long millis;
            if (value instanceof Date) {
                millis = ((Date) value).getTime();
            } else if (value instanceof Number) {
                millis = ((Number) value).longValue();
            } else {
                millis = parseDate(value.toString().trim()).getTime();
            }
            if (Calendar.class.isAssignableFrom(cls)) {
                Calendar cal = cls == Calendar.class || cls == GregorianCalendar.class
                    ? new GregorianCalendar() : (Calendar) newObject(cls);
                cal.setTimeInMillis(millis);
                return cal;
            }
            if (cls == Date.class) {
                return new Date(millis);
            }
            try {
                return cls.getConstructor(long.class).newInstance(millis);
            } catch (ReflectiveOperationException e) {
                throw new CoreRuntimeException("Cannot create a " + cls.getName(), e);
            }
        }
        if (cls.isEnum()) {
            String str = value.toString().trim();
            for (Object constant : cls.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(str)) {
                    return constant;
                }
            }
            throw new CoreRuntimeException("'" + str + "' is not a constant of " + cls.getName());
        }
        if (value instanceof String) {
            // a class that can be built from its string form
            try {
                Method valueOf = cls.getMethod("valueOf", String.class);
                if (java.lang.reflect.Modifier.isStatic(valueOf.getModifiers()) && cls.isAssignableFrom(valueOf.getReturnType())) {
                    return valueOf.invoke(null, value);
                }
            } catch (ReflectiveOperationException e) {
                // try a constructor
            }
            try {
                return cls.getConstructor(String.class).newInstance(value);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return null;
    }

    private static Object newObject(Class<?> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new CoreRuntimeException("Cannot create a " + cls.getName(), e);
        }
    }

    private static Object toNumber(double d, Class<?> cls) {
        return cls == Float.class ? (Object) Float.valueOf((float) d) : (Object) Double.valueOf(d);
    }

    private static Object toNumber(BigDecimal bd, Class<?> cls) {
        if (cls == Integer.class) {
            return Integer.valueOf(bd.intValue());
        }
        if (cls == Long.class) {
            return Long.valueOf(bd.longValue());
        }
        if (cls == Short.class) {
            return Short.valueOf(bd.shortValue());
        }
        if (cls == Byte.class) {
            return Byte.valueOf(bd.byteValue());
        }
        if (cls == Double.class) {
            return Double.valueOf(bd.doubleValue());
        }
        if (cls == Float.class) {
            return Float.valueOf(bd.floatValue());
        }
        if (cls == BigInteger.class) {
            return bd.toBigInteger();
        }
        if (cls == BigDecimal.class || cls == Number.class) {
            return bd;
        }
        return null;
    }

    private static Date parseDate(String str) {
        if (str.matches("-?\\d{6,}")) {
            return new Date(Long.parseLong(str));
        }
        for (String pattern : s_datePatterns) {
            SimpleDateFormat fmt = new SimpleDateFormat(pattern);
            fmt.setLenient(false);
            try {
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                Date date = fmt.parse(str, pos);
                if (date != null && pos.getIndex() == str.length()) {
                    return date;
                }
            } catch (RuntimeException e) {
                // try the next pattern
            }
        }
        try {
            return java.text.DateFormat.getDateTimeInstance().parse(str);
        } catch (ParseException e) {
            throw new CoreRuntimeException("Cannot convert '" + str + "' to a date", e);
        }
    }

    private static Object toArray(CoreSession session, Object value, Class<?> comp) {
        List<Object> items = new ArrayList<>();
        if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else {
            items.add(value);
        }
        Object array = Array.newInstance(comp, items.size());
        for (int i = 0; i < items.size(); i++) {
            Array.set(array, i, convert(session, items.get(i), comp));
        }
        return array;
    }
}

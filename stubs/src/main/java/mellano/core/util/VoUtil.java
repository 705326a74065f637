/* Stand-in for the maker's library mellano.core.util (not the real product): written from how AIF calls it. */
package mellano.core.util;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Readable dumps of value objects. */
public class VoUtil {

    private static final String INDENT = "  ";

    /**
     * A multi-line dump of the object: simple values as text (strings quoted),
     * arrays, collections and maps element by element, other objects as their
     * bean properties (public getters), nested down to the given depth.
     */
    public static String object2String(Object obj, int nDepth) {
        StringBuilder sb = new StringBuilder();
        append(sb, obj, nDepth, "", new IdentityHashMap<>());
        return sb.toString();
    }

    private static void append(StringBuilder sb, Object obj, int depth, String indent, Map<Object, Object> seen) {
        if (obj == null) {
            sb.append("null");
            return;
        }
        Class<?> cls = obj.getClass();
        if (obj instanceof CharSequence || obj instanceof Character) {
            sb.append('"').append(obj).append('"');
            return;
        }
        if (obj instanceof Calendar) {
            sb.append(((Calendar) obj).getTime());
            return;
        }
        if (ConvertType.isSimpleType(cls) || cls.isEnum()) {
            sb.append(obj);
            return;
        }
        if (seen.containsKey(obj)) {
            sb.append("<cycle: ").append(cls.getName()).append('>');
            return;
        }
        if (depth <= 0) {
            sb.append(cls.isArray() ? cls.getComponentType().getName() + "[" + Array.getLength(obj) + "]" : "<" + cls.getName() + ">");
            return;
        }
        seen.put(obj, obj);
        String inner = indent + INDENT;
        if (cls.isArray() || obj instanceof Collection) {
            Iterator<?> it = cls.isArray() ? arrayItems(obj).iterator() : ((Collection<?>) obj).iterator();
            sb.append(cls.isArray() ? cls.getComponentType().getName() + "[]" : cls.getName()).append(" [");
            int i = 0;
            while (it.hasNext()) {
                sb.append('\n').append(inner).append('[').append(i++).append("] ");
                append(sb, it.next(), depth - 1, inner, seen);
            }
            sb.append(i > 0 ? "\n" + indent : "").append(']');
        } else if (obj instanceof Map) {
            sb.append(cls.getName()).append(" {");
            Map<?, ?> map = (Map<?, ?>) obj;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                sb.append('\n').append(inner).append(e.getKey()).append(" = ");
                append(sb, e.getValue(), depth - 1, inner, seen);
            }
            sb.append(map.isEmpty() ? "" : "\n" + indent).append('}');
        } else {
            List<Method> getters = getters(cls);
            if (getters.isEmpty()) {
                sb.append(cls.getName()).append(": ").append(obj);
            } else {
                sb.append(cls.getName()).append(" {");
                for (Method m : getters) {
                    sb.append('\n').append(inner).append(propertyName(m)).append(" = ");
                    try {
                        append(sb, m.invoke(obj), depth - 1, inner, seen);
                    } catch (Exception e) {
                        sb.append("<").append(e.getCause() != null ? e.getCause() : e).append('>');
                    }
                }
                sb.append('\n').append(indent).append('}');
            }
        }
        seen.remove(obj);
    }

    private static String propertyName(Method m) {
        String name = m.getName().substring(m.getName().startsWith("is") ? 2 : 3);
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static List<Object> arrayItems(Object array) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < Array.getLength(array); i++) {
            items.add(Array.get(array, i));
        }
        return items;
    }

    private static List<Method> getters(Class<?> cls) {
        List<Method> getters = new ArrayList<>();
        if (!Modifier.isPublic(cls.getModifiers())) {
            return getters;
        }
        for (Method m : cls.getMethods()) {
            String name = m.getName();
            if (m.getParameterCount() == 0 && !Modifier.isStatic(m.getModifiers())
                && m.getReturnType() != void.class && m.getDeclaringClass() != Object.class
                && ((name.startsWith("get") && name.length() > 3)
                    || (name.startsWith("is") && name.length() > 2))) {
                getters.add(m);
            }
        }
        getters.sort(Comparator.comparing(VoUtil::propertyName));
        return getters;
    }
}

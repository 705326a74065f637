/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Class loading helpers.
 */
public final class ClassUtil {

    private static final Map<String, Class<?>> s_primitives = new HashMap<String, Class<?>>();

    static {
        Class<?>[] prims = {boolean.class, byte.class, char.class, short.class, int.class,
            long.class, float.class, double.class, void.class};
        for (Class<?> prim : prims) {
            s_primitives.put(prim.getName(), prim);
        }
    }

    private ClassUtil() {
    }

    /**
     * Loads a class by name through the context class loader, then the loader of this class.
     * Also takes primitive names ("int"), array names ("int[]", "java.lang.String[][]", "[I")
     * and nested classes written with dots ("a.Outer.Inner").
     *
     * @throws ClassNotFoundException when no such class can be loaded
     */
    public static Class<?> safeForName(String name) throws ClassNotFoundException {
        if (name == null) {
            throw new ClassNotFoundException("null");
        }
        String clsName = name.trim();
        if (clsName.endsWith("[]")) {
            Class<?> component = safeForName(clsName.substring(0, clsName.length() - 2));
            return java.lang.reflect.Array.newInstance(component, 0).getClass();
        }
        Class<?> prim = s_primitives.get(clsName);
        if (prim != null) {
            return prim;
        }
        ClassNotFoundException first = null;
        String candidate = clsName;
        while (true) {
            try {
                return load(candidate);
            } catch (ClassNotFoundException | LinkageError e) {
                if (first == null) {
                    first = (e instanceof ClassNotFoundException)
                        ? (ClassNotFoundException) e : new ClassNotFoundException(clsName, e);
                }
            }
            int dot = candidate.lastIndexOf('.');
            if (dot < 0 || candidate.startsWith("[")) {
                throw first;
            }
            candidate = candidate.substring(0, dot) + '$' + candidate.substring(dot + 1);
        }
    }

    private static Class<?> load(String name) throws ClassNotFoundException {
        ClassLoader ctx = Thread.currentThread().getContextClassLoader();
        if (ctx != null) {
            try {
                return Class.forName(name, false, ctx);
            } catch (ClassNotFoundException e) {
                // try the loader of this class
            }
        }
        return Class.forName(name, false, ClassUtil.class.getClassLoader());
    }
}

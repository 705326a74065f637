/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.mapping;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import mellano.core.CoreSession;
import mellano.core.util.ConvertType;

/**
 * Writes values through data paths, used by generated data map code. A data path is a list of
 * attribute names separated by ':' ("Address:City"); each name is reached through its getter
 * (getX/isX) and the last one is written through its setter (setX), the value converted to the
 * setter's type. Null objects on the way are created (no-argument constructor) and set. A
 * collection attribute without a setter is cleared and filled.
 */
public final class DataPathHelper {

    private DataPathHelper() {
    }

    /**
     * Writes the value to the data path of the object.
     *
     * @param contextMap when given, the object is put in it under contextName
     * @throws DataMapperException when the path cannot be written
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void writeItem(CoreSession session, Map contextMap, String contextName, Object obj,
        String dataPath, Object value) {
        if (contextMap != null && contextName != null) {
            contextMap.put(contextName, obj);
        }
        try {
            String[] names = dataPath.split(":");
            Object current = obj;
            for (int i = 0; i < names.length - 1; i++) {
                Method getter = getter(current.getClass(), names[i]);
                Object next = getter.invoke(current);
                if (next == null) {
                    next = getter.getReturnType().getDeclaredConstructor().newInstance();
                    setter(current.getClass(), names[i]).invoke(current, next);
                }
                current = next;
            }
            String last = names[names.length - 1];
            Method setter = setter(current.getClass(), last);
            if (setter != null) {
                Class<?> type = setter.getParameterTypes()[0];
                setter.invoke(current, ConvertType.convert(session, value, type));
                return;
            }
            Object coll = getter(current.getClass(), last).invoke(current);
            if (!(coll instanceof Collection)) {
                throw new NoSuchMethodException("set" + capitalize(last));
            }
            ((Collection) coll).clear();
            if (value instanceof Collection) {
                ((Collection) coll).addAll((Collection) value);
            } else if (value instanceof Object[]) {
                ((Collection) coll).addAll(java.util.Arrays.asList((Object[]) value));
            } else if (value != null) {
                ((Collection) coll).add(value);
            }
        } catch (DataMapperException e) {
            throw e;
        } catch (Exception e) {
            throw new DataMapperException(Msg.def.get(Msg.expDataPathCN, dataPath,
                (obj == null) ? null : obj.getClass().getName(), e), e);
        }
    }

    private static Method getter(Class<?> cls, String name) throws NoSuchMethodException {
        String cap = capitalize(name);
        for (Method m : cls.getMethods()) {
            if (m.getParameterCount() == 0 && !Modifier.isStatic(m.getModifiers())
                && (m.getName().equals("get" + cap) || m.getName().equals("is" + cap))) {
                return m;
            }
        }
        throw new NoSuchMethodException(cls.getName() + ".get" + cap + "()");
    }

    /** The one-argument setter, or null. */
    private static Method setter(Class<?> cls, String name) {
        String setName = "set" + capitalize(name);
        for (Method m : cls.getMethods()) {
            if (m.getParameterCount() == 1 && m.getName().equals(setName) && !Modifier.isStatic(m.getModifiers())) {
                return m;
            }
        }
        return null;
    }

    private static String capitalize(String name) {
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}

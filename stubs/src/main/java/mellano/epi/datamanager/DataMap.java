/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.datamanager;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;
import mellano.epi.mapping.DataPathHelper;
import mellano.epi.util.ClassUtil;
import mellano.epi.xml.DatXmlReader;
import mellano.epi.xml.IllegalValueException;

/**
 * A loaded data map: maps objects of the business class to objects of the intermediate class
 * and back by calling the methods generated for it (its {@link ValueMapApplier}).
 * <p>
 * Data maps are loaded from the object lists the data map generator writes (datamaps.xml, see
 * {@link mellano.epi.xml.DatXmlWriter}); each object of a class ending in "DataMap" becomes a data
 * map, with the value maps it lists in AllValueMaps. Mapping an object runs, in this order: the
 * validations of the source, the class map (which class to create) and, towards the business
 * object, the primary key map; then it creates the target (running its default values) unless one
 * is given, and runs the other value maps in their order. Relational value maps need a data store
 * and are not run. There is no data store behind this stand-in: {@link #findOrLoad} finds objects
 * met earlier in the same mapping call and creates the others with their key set.
 */
public class DataMap {

    private static final Logger s_log = Logger.getLogger("mellano.epi.datamanager");

    private static volatile Map<String, DataMap> s_maps = Collections.emptyMap();

    /** Objects met in the current mapping call, by data map and primary key. */
    private static final ThreadLocal<Map<DataMap, Map<Object, Object>>> s_met =
        new ThreadLocal<Map<DataMap, Map<Object, Object>>>();

    private final String m_name;
    private Class<?> m_bizClass;
    private Class<?> m_intClass;
    private Direction m_direction = Direction.bothCN;
    private ValueMapApplier m_applier;
    private final List<VMap> m_valueMaps = new ArrayList<VMap>();
    private boolean m_iterative;
    private int m_bizDefValueIndex;
    private int m_intDefValueIndex;
    private int m_bizValidAtrsIndex;
    private int m_bizValidObjIndex;
    private int m_intValidAtrsIndex;
    private int m_intValidObjIndex;

    private DataMap(String name) {
        m_name = name;
    }

    /** The loaded data map of that name, or null. */
    public static DataMap find(String name) {
        return (name == null) ? null : s_maps.get(name);
    }

    /**
     * The business object of the class with that primary key: the one met earlier in the current
     * mapping call, else a new instance (default values run) with its key attribute set. Uses the
     * data map of the class that has a primary key map.
     *
     * @return null for a null key
     */
    public static Object findOrLoad(Class<?> cls, Serializable key) throws DataManagerException {
        if (key == null) {
            return null;
        }
        DataMap dm = forBizClass(cls);
        if (dm == null) {
            throw new DataManagerException(Msg.def.get(Msg.expNoPkMapCN, cls.getName()));
        }
        boolean scope = openScope();
        try {
            Object obj = dm.met(key);
            if (obj == null) {
                boolean concrete = !cls.isInterface() && !Modifier.isAbstract(cls.getModifiers());
                obj = dm.create(concrete ? cls : dm.m_bizClass, true);
                dm.setKey(obj, dm.valueMap(ValueMapKind.pkMapCN, null), key);
                dm.remember(key, obj);
            }
            return obj;
        } catch (DataManagerException e) {
            throw e;
        } catch (Exception e) {
            throw new DataManagerException(Msg.def.get(Msg.expCannotCreateCN, cls.getName(), e), e);
        } finally {
            closeScope(scope);
        }
    }

    public Class<?> getBizClass() {
        return m_bizClass;
    }

    public Class<?> getIntermediateClass() {
        return m_intClass;
    }

    public Direction getDirection() {
        return m_direction;
    }

    /**
     * Loads the data maps of the object list files; they replace the data maps loaded before.
     *
     * @param skipInvalid leave out (and log) data maps whose classes or applier cannot be loaded,
     *        instead of failing
     */
    public static synchronized void load(List<URL> files, boolean skipInvalid) throws DataMapException {
        Map<String, DatXmlReader.Item> items = new LinkedHashMap<String, DatXmlReader.Item>();
        for (URL url : files) {
            try (InputStream in = url.openStream()) {
                for (DatXmlReader.Item item : DatXmlReader.read(in)) {
                    items.put(key(item.getClassName(), item.getId()), item);
                }
            } catch (IOException | IllegalValueException e) {
                throw new DataMapException(Msg.def.get(Msg.expReadXmlCN, url, e.getMessage()), e);
            }
        }
        Map<String, DataMap> maps = new LinkedHashMap<String, DataMap>();
        for (DatXmlReader.Item item : items.values()) {
            if (!item.getClassName().endsWith("DataMap")) {
                continue;
            }
            try {
                maps.put(item.getId(), build(item, items));
            } catch (DataMapException e) {
                if (!skipInvalid) {
                    throw e;
                }
                s_log.log(LogLevel.WARNING, Msg.def.get(Msg.wrnSkipDataMapCN, item.getId(), e.getMessage()));
            }
        }
        s_maps = Collections.unmodifiableMap(maps);
    }

    /**
     * The only loaded data map that maps the input (to the output, when one is given): first by
     * exact class, then by instance of.
     *
     * @return null when there is no such data map or more than one
     */
    public static DataMap findFor(Object input, Object output) {
        for (boolean exact : new boolean[] {true, false}) {
            List<DataMap> found = new ArrayList<DataMap>();
            for (DataMap dm : s_maps.values()) {
                if (dm.fits(input, output, exact)) {
                    found.add(dm);
                }
            }
            if (found.size() == 1) {
                return found.get(0);
            }
            if (found.size() > 1) {
                return null;
            }
        }
        return null;
    }

    /**
     * Maps the source object.
     *
     * @param trg the target to map into; null creates one
     * @param dir the direction; null or both: from the class of the source
     * @return the target, or trg for a null source
     */
    public Object map(Object src, Object trg, Direction dir) throws DataMapException {
        if (src == null) {
            return trg;
        }
        if (dir == null || dir == Direction.bothCN) {
            dir = directionFor(src);
        } else if (m_direction != Direction.bothCN && dir != m_direction) {
            throw new DataMapException(Msg.def.get(Msg.expWrongDirectionCN, m_name, dir));
        }
        boolean toBiz = dir == Direction.intermediateToBizCN;
        boolean scope = openScope();
        try {
            apply(toBiz ? m_intValidAtrsIndex : m_bizValidAtrsIndex, src, null);
            apply(toBiz ? m_intValidObjIndex : m_bizValidObjIndex, src, null);
            VMap pkMap = toBiz ? valueMap(ValueMapKind.pkMapCN, dir) : null;
            VMap classMap = classMap(dir);
            Object key = (pkMap == null) ? null : apply(pkMap.index(dir), src, null);
            if (trg == null) {
                Class<?> cls = toBiz ? m_bizClass : m_intClass;
                if (classMap != null) {
                    cls = classFrom(apply(classMap.index(dir), src, null), cls);
                }
                trg = (key == null) ? null : met(key);
                if (trg == null) {
                    trg = create(cls, toBiz);
                    if (key != null) {
                        setKey(trg, pkMap, key);
                        remember(key, trg);
                    }
                }
            } else if (key != null) {
                setKey(trg, pkMap, key);
            }
            for (VMap vm : m_valueMaps) {
                int index = vm.index(dir);
                if (index <= 0 || vm == pkMap || vm == classMap || vm.m_kind == ValueMapKind.relationalCN) {
                    continue;
                }
                boolean wrap = m_iterative && toBiz && vm.m_kind != ValueMapKind.iteratorCN
                    && !(src instanceof Object[]);
                m_applier.apply(index, wrap ? new Object[] {src} : src, trg);
            }
            return trg;
        } catch (DataMapException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new DataMapException(Msg.def.get(Msg.expMappingFailedCN, m_name, e), e);
        } finally {
            closeScope(scope);
        }
    }

    /**
     * Maps a list of source objects (null elements are left out). The objects that meet the page
     * condition are taken, and when the applier gives a page size, only the objects of the page
     * number given. The result is an array of the target class.
     */
    public Object[] mapAll(Object[] inputs) throws DataMapException {
        if (inputs == null) {
            return null;
        }
        List<Object> results = new ArrayList<Object>();
        Direction first = null;
        int pageSize = 0;
        int skip = 0;
        boolean scope = openScope();
        try {
            for (Object in : inputs) {
                if (in == null) {
                    continue;
                }
                Direction dir = directionFor(in);
                if (first == null) {
                    first = dir;
                    pageSize = m_applier.getPageSize(dir);
                    skip = (pageSize > 0) ? m_applier.getPageNumber(dir) * pageSize : 0;
                }
                if (!m_applier.isPageConditionMet(in, dir)) {
                    continue;
                }
                if (skip > 0) {
                    skip--;
                    continue;
                }
                results.add(map(in, null, dir));
                if (pageSize > 0 && results.size() >= pageSize) {
                    break;
                }
            }
        } catch (DataMapException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new DataMapException(Msg.def.get(Msg.expMappingFailedCN, m_name, e), e);
        } finally {
            closeScope(scope);
        }
        Class<?> cls = (first == Direction.intermediateToBizCN) ? m_bizClass
            : (first == null) ? Object.class : m_intClass;
        return results.toArray((Object[]) Array.newInstance(cls, results.size()));
    }

    @Override
    public String toString() {
        return "DataMap " + m_name + " (" + name(m_bizClass) + " - " + name(m_intClass) + ")";
    }

    // ---- loading ----

    private static DataMap build(DatXmlReader.Item item, Map<String, DatXmlReader.Item> items)
        throws DataMapException {
        DataMap dm = new DataMap(item.getId());
        try {
            dm.m_bizClass = dm.loadClass(item.getString("DomainClass"));
            dm.m_intClass = dm.loadClass(item.getString("IntermediateClass"));
            String dir = item.getString("Direction");
            if (dir != null && !dir.trim().isEmpty()) {
                dm.m_direction = Direction.valueOf(dir.trim());
            }
            dm.m_bizDefValueIndex = item.getInt("BizDefValueIndex", -2);
            dm.m_intDefValueIndex = item.getInt("IntDefValueIndex", -2);
            dm.m_bizValidAtrsIndex = item.getInt("BizValidAtrsIndex", -2);
            dm.m_bizValidObjIndex = item.getInt("BizValidObjIndex", -2);
            dm.m_intValidAtrsIndex = item.getInt("IntValidAtrsIndex", -2);
            dm.m_intValidObjIndex = item.getInt("IntValidObjIndex", -2);
            for (Object value : item.getList("AllValueMaps")) {
                if (value instanceof DatXmlReader.Ref) {
                    DatXmlReader.Ref ref = (DatXmlReader.Ref) value;
                    DatXmlReader.Item vm = items.get(key(ref.getClassName(), ref.getId()));
                    if (vm != null) {
                        dm.m_valueMaps.add(new VMap(vm, item.getString("DomainClass"),
                            item.getString("IntermediateClass")));
                        dm.m_iterative |= dm.m_valueMaps.get(dm.m_valueMaps.size() - 1).m_kind
                            == ValueMapKind.iteratorCN;
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            throw new DataMapException(Msg.def.get(Msg.expMappingFailedCN, dm.m_name, e), e);
        }
        String applier = item.getString("ApplierClassName");
        if (applier == null || applier.trim().isEmpty()) {
            throw new DataMapException(Msg.def.get(Msg.expNoApplierCN, dm.m_name));
        }
        try {
            Constructor<?> ctor = ClassUtil.safeForName(applier.trim()).getDeclaredConstructor();
            ctor.setAccessible(true);
            dm.m_applier = (ValueMapApplier) ctor.newInstance();
        } catch (Exception | LinkageError e) {
            throw new DataMapException(Msg.def.get(Msg.expBadApplierCN, dm.m_name, applier, e), e);
        }
        return dm;
    }

    private Class<?> loadClass(String name) throws DataMapException {
        try {
            return ClassUtil.safeForName(name);
        } catch (ClassNotFoundException | LinkageError e) {
            throw new DataMapException(Msg.def.get(Msg.expClassNotFoundCN, m_name, name), e);
        }
    }

    private static String key(String className, String id) {
        return className + '#' + id;
    }

    // ---- mapping helpers ----

    private Direction directionFor(Object src) throws DataMapException {
        if (m_direction != Direction.bothCN) {
            return m_direction;
        }
        if (m_bizClass.isInstance(src)) {
            return Direction.bizToIntermediateCN;
        }
        if (m_intClass.isInstance(src)) {
            return Direction.intermediateToBizCN;
        }
        throw new DataMapException(Msg.def.get(Msg.expNotMappableCN, m_name, src.getClass().getName()));
    }

    private boolean fits(Object input, Object output, boolean exact) {
        boolean toInt = m_direction != Direction.intermediateToBizCN
            && isOf(m_bizClass, input, exact) && (output == null || isOf(m_intClass, output, exact));
        boolean toBiz = m_direction != Direction.bizToIntermediateCN
            && isOf(m_intClass, input, exact) && (output == null || isOf(m_bizClass, output, exact));
        return toInt || toBiz;
    }

    private static boolean isOf(Class<?> cls, Object obj, boolean exact) {
        return exact ? obj.getClass() == cls : cls.isInstance(obj);
    }

    private static DataMap forBizClass(Class<?> cls) {
        for (boolean exact : new boolean[] {true, false}) {
            for (DataMap dm : s_maps.values()) {
                boolean match = exact ? dm.m_bizClass == cls
                    : cls.isAssignableFrom(dm.m_bizClass) || dm.m_bizClass.isAssignableFrom(cls);
                if (match && dm.valueMap(ValueMapKind.pkMapCN, null) != null) {
                    return dm;
                }
            }
        }
        return null;
    }

    /** The first value map of the kind (with a method in the direction, if one is given). */
    private VMap valueMap(ValueMapKind kind, Direction dir) {
        for (VMap vm : m_valueMaps) {
            if (vm.m_kind == kind && (dir == null ? !vm.m_domainAtrs.isEmpty() : vm.index(dir) > 0)) {
                return vm;
            }
        }
        return null;
    }

    /** The class map whose method gives the class of the target ("Class" attribute). */
    private VMap classMap(Direction dir) {
        for (VMap vm : m_valueMaps) {
            List<String> trgAtrs = (dir == Direction.intermediateToBizCN) ? vm.m_domainAtrs : vm.m_intAtrs;
            if (vm.m_kind == ValueMapKind.classMapCN && vm.index(dir) > 0 && (trgAtrs.isEmpty()
                || trgAtrs.size() == 1 && (trgAtrs.get(0).equals("Class") || trgAtrs.get(0).equals("[Class]")))) {
                return vm;
            }
        }
        return null;
    }

    private static Class<?> classFrom(Object value, Class<?> dflt) throws ClassNotFoundException {
        if (value instanceof Class) {
            return (Class<?>) value;
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return ClassUtil.safeForName((String) value);
        }
        return (value == null) ? dflt : value.getClass();
    }

    private Object apply(int index, Object src, Object trg) throws Exception {
        return (index > 0) ? m_applier.apply(index, src, trg) : null;
    }

    /** A new instance of the class, with the default values of its side run on it. */
    private Object create(Class<?> cls, boolean biz) throws Exception {
        Object obj;
        try {
            Constructor<?> ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            obj = ctor.newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new DataMapException(Msg.def.get(Msg.expCannotCreateCN, cls.getName(), e), e);
        }
        apply(biz ? m_bizDefValueIndex : m_intDefValueIndex, obj, null);
        return obj;
    }

    private void setKey(Object obj, VMap pkMap, Object key) throws DataManagerException {
        if (pkMap == null || pkMap.m_domainAtrs.isEmpty()) {
            throw new DataManagerException(Msg.def.get(Msg.expNoPkMapCN, obj.getClass().getName()));
        }
        DataPathHelper.writeItem(null, null, null, obj, pkMap.m_domainAtrs.get(0), key);
    }

    private static boolean openScope() {
        if (s_met.get() != null) {
            return false;
        }
        s_met.set(new HashMap<DataMap, Map<Object, Object>>());
        return true;
    }

    private static void closeScope(boolean opened) {
        if (opened) {
            s_met.remove();
        }
    }

    private Object met(Object key) {
        Map<Object, Object> objs = s_met.get().get(this);
        return (objs == null) ? null : objs.get(key);
    }

    private void remember(Object key, Object obj) {
        s_met.get().computeIfAbsent(this, dm -> new HashMap<Object, Object>()).put(key, obj);
    }

    private static String name(Class<?> cls) {
        return (cls == null) ? null : cls.getName();
    }

    /**
     * A value map as the data map runs it: its kind, attributes and method indexes.
     */
    private static final class VMap {
        private final ValueMapKind m_kind;
        private final List<String> m_domainAtrs = new ArrayList<String>();
        private final List<String> m_intAtrs = new ArrayList<String>();
        private final int m_toDomainIndex;
        private final int m_toIntIndex;

        VMap(DatXmlReader.Item item, String bizClassName, String intClassName) {
            String kind = item.getString("MapKind");
            m_kind = (kind == null || kind.trim().isEmpty()) ? ValueMapKind.normalCN : ValueMapKind.valueOf(kind.trim());
            for (Object atr : item.getList("DomainAtrs")) {
                m_domainAtrs.add(localName(String.valueOf(atr).trim(), bizClassName));
            }
            for (Object atr : item.getList("IntermediateAtrs")) {
                m_intAtrs.add(localName(String.valueOf(atr).trim(), intClassName));
            }
            m_toDomainIndex = item.getInt("ToDomainMethodIndex", 0);
            m_toIntIndex = item.getInt("ToIntermediateMethodIndex", 0);
        }

        /**
         * The attribute name without the class name the generator puts before it
         * ("a.B.Name" or "a.B:Address:City" for the class a.B).
         */
        private static String localName(String atr, String className) {
            String cls = (className == null) ? "" : className.trim();
            if (!cls.isEmpty() && atr.length() > cls.length() + 1 && atr.startsWith(cls)
                && (atr.charAt(cls.length()) == '.' || atr.charAt(cls.length()) == ':')) {
                return atr.substring(cls.length() + 1);
            }
            return atr;
        }

        int index(Direction dir) {
            return (dir == Direction.intermediateToBizCN) ? m_toDomainIndex : m_toIntIndex;
        }
    }
}

/*
 * Resolves a fixed set of well-known type names into JavaClass instances and answers questions
 * about primitives, wrappers and number types. Subclasses supply getNamedClass, which turns a name
 * into a JavaClass. The first call to any of the three map getters runs init, which fills all
 * three maps at once. After that, getPredefinedClass, isPrimitiveClass, isJavaPrimitive and
 * getPrimitiveObjectClass only read the maps, keyed by the string from JavaClass.getName().
 */
package com.mellano.aif.reflect;

import mellano.epi.domains.EncodedStringType;
import mellano.epi.reflect.BusinessObject;
import mellano.epi.util.ListSet;
import mellano.epi.xml.internal.XmlElementCls;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Defines methods common to all ReflectionManager implementations
 *
 */
public abstract class ReflectionManagerBase implements ReflectionManager {
    // class name strings.
    public static final String numberClsStrCN = "java.lang.Number";
    public static final String byteClsStrCN = "java.lang.Byte";
    public static final String shortClsStrCN = "java.lang.Short";
    public static final String intClsStrCN = "java.lang.Integer";
    public static final String longClsStrCN = "java.lang.Long";
    public static final String floatClsStrCN = "java.lang.Float";
    public static final String doubleClsStrCN = "java.lang.Double";
    public static final String booleClsStrCN = "java.lang.Boolean";
    public static final String charClsStrCN = "java.lang.Character";
    public static final String stringClsStrCN = "java.lang.String";
    /**
     * This is the keyword name "void", not java.lang.Void. The same key is used in both the
     * primitive class map and the primitive-to-object map, so both resolve to the same instance.
     */
    public static final String voidClsStrCN = "void";

    /**
     * Taken from class literals, so these keys always match the runtime names of the referenced
     * types.
     */
    public static final String classClsStrCN = Class.class.getName();
    public static final String objectClsStrCN = Object.class.getName();
    public static final String listClsStrCN = List.class.getName();
    public static final String setClsStrCN = Set.class.getName();
    public static final String collectionClsStrCN = Collection.class.getName();
    public static final String utilDateClsStrCN = Date.class.getName();
    public static final String utilCalendarClsStrCN = Calendar.class.getName();
    public static final String primaryKeyCN = "PrimaryKey";
    public static final String elementTypeCN = "ElementType";

    // DM constants
    public static final String dmObjIntrfStrCN = BusinessObject.class.getName();
    public static final String xmlElmntClsStrCN = XmlElementCls.class.getName();
    /**
     * Given as a literal rather than a class literal, so this type is reached only through
     * getNamedClass during init.
     */
    public static final String omsUtiClsStrCN = "mellano.oms.infra.Uti";
    public static final String encodedClsStrCN = EncodedStringType.EncodedString.class.getName();
    public static final String listSetClsStrCN = ListSet.class.getName();


    /**
     * A map of primitive classes
     */
    private Map<String, JavaClass> m_primitiveClassMap = null;

    /**
     * Map of other (non primitive) classes
     */
    private Map<String, JavaClass> m_otherClassMap = null;

    /**
     * A map of primitive classes to JavaClass instances of object versions of primitives
     */
    private Map<String, JavaClass> m_primitiveToObjectMap = null;

    public abstract JavaClass[] getClassFamily(JavaClass aCls);

    /**
     * init calls this for every predefined name after assigning the empty maps. A call back into
     * getPredefinedClass during init therefore finds nothing instead of recursing into init again.
     */
    public abstract JavaClass getNamedClass(String aName);

    public abstract String getClassLoadingError(String aName);

    /**
     * Looks in the primitive map first, then the other map. Null comes back when the name is in
     * neither map, or when getNamedClass returned null for it during init.
     */
    public JavaClass getPredefinedClass(String aName) {
        JavaClass cls = (JavaClass) getPrimitiveClassMap().get(aName);
        if (cls == null) {
            cls = (JavaClass) getOtherClassMap().get(aName);
        }
        return cls;
    }

    /**
     * True only for keyword names such as "int" or "void". For example, "java.lang.Integer" gives
     * false.
     */
    public boolean isJavaPrimitive(JavaClass aCls) {
        return getPrimitiveToObjectMap().containsKey(aCls.getName());
    }

    /**
     * Accepts both keyword primitives and the names in the primitive class map. For example,
     * "double" and "java.util.Date" give true, while "java.util.List" gives false.
     */
    public boolean isPrimitiveClass(JavaClass aCls) {
        String type = aCls.getName();
        if (getPrimitiveToObjectMap().containsKey(type) ||
            getPrimitiveClassMap().containsKey(type)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Maps a keyword primitive to its wrapper, so "int" gives the java.lang.Integer instance. Any
     * other class, or a keyword whose wrapper resolved to null, comes back unchanged.
     */
    public JavaClass getPrimitiveObjectClass(JavaClass aCls) {
        JavaClass objCls = (JavaClass) getPrimitiveToObjectMap().get(aCls.getName());
        if (objCls != null) {
            return objCls;
        } else {
            return aCls;
        }
    }

    /**
     * Unlike the JavaClass overload, this returns null for a name that is not a keyword primitive
     * instead of echoing the input.
     */
    public JavaClass getPrimitiveObjectClass(String aName) {
        JavaClass objCls =  (JavaClass) getPrimitiveToObjectMap().get(aName);
        if (objCls != null) {
            return objCls;
        } else {
            return null;
        }
    }

    /**
     * Matches only the six numeric wrapper names. Keyword "int", java.lang.Number and
     * java.lang.Character all give false.
     */
    public boolean isNumberClass(JavaClass aCls) {
        String typeName = aCls.getName();
        if (typeName.equals(intClsStrCN) ||
            typeName.equals(doubleClsStrCN) ||
            typeName.equals(byteClsStrCN) ||
            typeName.equals(shortClsStrCN) ||
            typeName.equals(longClsStrCN) ||
            typeName.equals(floatClsStrCN)) {
            return true;
        }
        return false;
    }

    /**
     * Any of the three getters triggers init, which builds all three maps. The null checks in the
     * other two getters then pass without reinitialising.
     */
    public Map<String, JavaClass> getPrimitiveClassMap() {
        if (m_primitiveClassMap == null) {
            init();
        }
        return m_primitiveClassMap;
    }

    public Map<String, JavaClass> getOtherClassMap() {
        if (m_otherClassMap == null) {
            init();
        }
        return m_otherClassMap;
    }

    public Map<String, JavaClass> getPrimitiveToObjectMap() {
        if (m_primitiveToObjectMap == null) {
            init();
        }
        return m_primitiveToObjectMap;
    }

    /**
     * Private initialization routine
     */
    private void init() {
        // The maps are assigned before any getNamedClass call, so a re-entrant getter sees
        // non-null, partly filled maps.
        m_primitiveClassMap = new HashMap<String, JavaClass>();
        m_otherClassMap = new HashMap<String, JavaClass>();
        m_primitiveToObjectMap = new HashMap<String, JavaClass>();

        // pre-load the classes once.
        JavaClass byteCls = getNamedClass(byteClsStrCN);
        JavaClass shortCls = getNamedClass(shortClsStrCN);
        JavaClass intCls = getNamedClass(intClsStrCN);
        JavaClass longCls = getNamedClass(longClsStrCN);
        JavaClass floatCls = getNamedClass(floatClsStrCN);
        JavaClass doubleCls = getNamedClass(doubleClsStrCN);
        JavaClass charCls = getNamedClass(charClsStrCN);
        JavaClass booleCls = getNamedClass(booleClsStrCN);
        JavaClass stringCls = getNamedClass(stringClsStrCN);
        JavaClass objectCls = getNamedClass(objectClsStrCN);
        JavaClass voidCls = getNamedClass(voidClsStrCN);

        m_primitiveClassMap.put(booleClsStrCN, booleCls);
        m_primitiveClassMap.put(byteClsStrCN, byteCls);
        m_primitiveClassMap.put(charClsStrCN, charCls);
        m_primitiveClassMap.put(doubleClsStrCN, doubleCls);
        m_primitiveClassMap.put(floatClsStrCN, floatCls);
        m_primitiveClassMap.put(intClsStrCN, intCls);
        m_primitiveClassMap.put(longClsStrCN, longCls);
        m_primitiveClassMap.put(shortClsStrCN, shortCls);
        m_primitiveClassMap.put(stringClsStrCN, stringCls);
        // Number, Date and Calendar count as primitive here for isPrimitiveClass, but
        // isNumberClass does not include Number.
        m_primitiveClassMap.put(numberClsStrCN, getNamedClass(numberClsStrCN));
        m_primitiveClassMap.put(voidClsStrCN, voidCls);
        m_primitiveClassMap.put(utilDateClsStrCN, getNamedClass(utilDateClsStrCN));
        m_primitiveClassMap.put(utilCalendarClsStrCN, getNamedClass(utilCalendarClsStrCN));

        // Object and the collection and domain types go into the other map, so isPrimitiveClass is
        // false for them while getPredefinedClass still finds them.
        m_otherClassMap.put(objectClsStrCN, objectCls);
        m_otherClassMap.put(dmObjIntrfStrCN, getNamedClass(dmObjIntrfStrCN));
        m_otherClassMap.put(xmlElmntClsStrCN, getNamedClass(xmlElmntClsStrCN));
        m_otherClassMap.put(omsUtiClsStrCN, getNamedClass(omsUtiClsStrCN));
        m_otherClassMap.put(listClsStrCN, getNamedClass(listClsStrCN));
        m_otherClassMap.put(setClsStrCN, getNamedClass(setClsStrCN));
        m_otherClassMap.put(collectionClsStrCN, getNamedClass(collectionClsStrCN));
        m_otherClassMap.put(encodedClsStrCN, getNamedClass(encodedClsStrCN));
        m_otherClassMap.put(listSetClsStrCN, getNamedClass(listSetClsStrCN));

        // Keyword names map to the wrapper instances resolved above. For example, "char" gives the
        // java.lang.Character JavaClass.
        m_primitiveToObjectMap.put("boolean", booleCls);
        m_primitiveToObjectMap.put("byte", byteCls);
        m_primitiveToObjectMap.put("char", charCls);
        m_primitiveToObjectMap.put("double", doubleCls);
        m_primitiveToObjectMap.put("float", floatCls);
        m_primitiveToObjectMap.put("int", intCls);
        m_primitiveToObjectMap.put("long", longCls);
        m_primitiveToObjectMap.put("short", shortCls);
        m_primitiveToObjectMap.put("void", voidCls);
    }

}

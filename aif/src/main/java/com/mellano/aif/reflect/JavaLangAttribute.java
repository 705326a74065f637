/*
 * Attribute description with a fixed name, type, declaring class and modifiers, plus a settable
 * access flag and a collection item type resolved lazily through the type's ReflectionManager.
 */
package com.mellano.aif.reflect;

public class JavaLangAttribute implements JavaAttribute {
    private static final int READ_ONLY = 1;
    private static final int WRITE_ONLY = -1;
    private final String m_name;
    private final JavaClass m_type;
    private final JavaClass m_declCls;
    private final int m_modifier;
    /**
     * 0 means readable and writable, 1 read-only and -1 write-only; the last setter called wins.
     */
    private int m_readwrite = 0;
    private String collectionTypeName = ReflectionManagerBase.objectClsStrCN;
    private JavaClass collectionType = null;


    protected JavaLangAttribute(String name, JavaClass type, JavaClass declaringClass, int modifier) {
        super();
        m_name = name;
        m_type = type;
        m_declCls = declaringClass;
        m_modifier = modifier;
    }

    public String getName() {
        return m_name;
    }

    public JavaClass getType() {
        return m_type;
    }

    public int getModifiers() {
        return m_modifier;
    }

    public JavaClass getDeclaringClass() {
        return m_declCls;
    }

    public JavaClass getCollectionType() {
        // The type is resolved once and cached, so calling setCollectionType after the first call
        // has no effect. An unknown name falls back to a JavaLangClass for Object, and m_type must
        // be non-null here.
        if (collectionType == null) {
            ReflectionManager reflectMgr = m_type.getReflectionManager();
            collectionType = reflectMgr.getNamedClass(collectionTypeName);
            if (collectionType == null) {
                collectionType = new JavaLangClass(Object.class, reflectMgr);
            }
        }
        return collectionType;
    }
    /**
     * if this attibute  type is collection then return  collection item type,
     * if it is an array then its component type, else return its own type
     * @return
     */
    public JavaClass getListItemType() {
        // Collection is tested before array, so a type reporting both returns the collection item
        // type.
        if (getType().isCollection()) return getCollectionType();
        if (getType().isArray()) return getType().getComponentType();
        return getType();
    }

    protected void setCollectionType (String type)  {
        // A null type keeps the current name.
        if (type != null) collectionTypeName = type;
    }

    protected void setReadOnly() {
        m_readwrite = READ_ONLY;
    }

    public boolean isReadOnly() {
        return m_readwrite > 0;
    }

    protected void setWriteOnly() {
        m_readwrite = WRITE_ONLY;
    }

    public boolean isWriteOnly() {
        return m_readwrite < 0;
    }
}

package com.mellano.aif.util.apiscanner;

/**
 * A type found by a <code>TypeIntrospector</code>: its name, and whether it is a simple
 * (non-introspectable) type.
 */
public class Type {
    /**
     * Both fields are final, so a Type never changes after it is built.
     */
    private final String m_name;
    private final boolean m_simple;

    /**
     * The name is stored as given, with no check for null or empty.
     */
    public Type(String name, boolean simple) {
        m_name = name;
        m_simple = simple;
    }

    /**
     * @return the fully qualified name of the type.
     */
    public String getName() {
        return m_name;
    }

    /**
     * @return <code>true</code> if the type has no properties to introspect.
     */
    public boolean isSimple() {
        return m_simple;
    }
}

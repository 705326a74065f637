/*
 * A fixed set of five connection-type constants, implemented as a class-based enumeration. Each
 * constant pairs a string key with an int value, and the constants can be looked up by key or by
 * value. s_Objects lists them in value order, so a constant's index equals its getValue.
 * readResolve maps a deserialized copy back to the shared constant, so identity comparison keeps
 * working.
 */
package com.mellano.aif.repository;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.NoSuchElementException;

public final class OperStoreConnType implements Serializable {
    static final long serialVersionUID = 1L;
	
    private final int m_Value;

    private final String m_Key;

    /**
     * The *_ENUM_VAL ints are compile-time constants, so referencing them before their declaration
     * still yields 0 to 4 here, not the default 0.
     */
    public static final OperStoreConnType DATASOURCE = 
        new OperStoreConnType( "DATASOURCE", OperStoreConnType.DATASOURCE_ENUM_VAL );

    public static final OperStoreConnType CONNECTION_FACTORY = 
        new OperStoreConnType( "CONNECTION_FACTORY", OperStoreConnType.CONNECTION_FACTORY_ENUM_VAL );

    public static final OperStoreConnType JDBC = 
        new OperStoreConnType( "JDBC", OperStoreConnType.JDBC_ENUM_VAL );
    
    public static final OperStoreConnType EJB = 
        new OperStoreConnType( "EJB", OperStoreConnType.EJB_ENUM_VAL );

    public static final OperStoreConnType SAR_FILE = 
        new OperStoreConnType( "SAR_FILE", OperStoreConnType.SAR_FILE_ENUM_VAL );


    public final static int DATASOURCE_ENUM_VAL = 0;
    public final static int CONNECTION_FACTORY_ENUM_VAL = 1;
    public final static int JDBC_ENUM_VAL = 2;
    public final static int EJB_ENUM_VAL = 3;
    public final static int SAR_FILE_ENUM_VAL = 4;

    /**
     * Declared after the constants because static initializers run in textual order. When init
     * fills this array, all five constants already exist.
     */
    private final static OperStoreConnType[] s_Objects = 
    	new OperStoreConnType[5];

    static {
        init();
    }


    private static void init() {
        // Starting at -1 with pre-increment fills indices 0 to 4, in the same order as the
        // ENUM_VAL numbers.
        int i = -1;
        s_Objects[ ++i ] = DATASOURCE;
        s_Objects[ ++i ] = CONNECTION_FACTORY;
        s_Objects[ ++i ] = JDBC;
        s_Objects[ ++i ] = EJB;
        s_Objects[ ++i ] = SAR_FILE;
    }


    private OperStoreConnType( String key, int value ) {
        m_Value = value;
        m_Key = key;
    }


    /**
     * @return The key value
     */
    public String toString() {
        return m_Key;
    }


    public String getKey() {
    	return m_Key;
    }


    /**
     * Looks up a constant by its name, ignoring case.
     *
     * @exception NoSuchElementException  if no constant matches
     */
    public static OperStoreConnType valueOf( String name ) {
        // Matching is case-insensitive: "jdbc" returns JDBC. A null name never matches, so it ends
        // in NoSuchElementException.
        int num = s_Objects.length;
        for ( int i = 0; i < num; ++i ) {
            if ( s_Objects[ i ].toString().equalsIgnoreCase( name ) ) {
                return s_Objects[ i ];
            }
        }
        throw new NoSuchElementException( "OperStoreConnType.valueOf " + name );
    }


    /**
     * Looks up a constant by its numeric value.
     *
     * @exception NoSuchElementException  if no constant matches
     */
    public static OperStoreConnType valueOf( int value ) {
        // Any value outside 0 to 4 falls through to the exception.
        switch ( value ) {
            case DATASOURCE_ENUM_VAL:
                return DATASOURCE;
            case CONNECTION_FACTORY_ENUM_VAL:
                return CONNECTION_FACTORY;
            case JDBC_ENUM_VAL:
                return JDBC;
            case EJB_ENUM_VAL:
                return EJB;
            case SAR_FILE_ENUM_VAL:
                return SAR_FILE;
        }
        throw new NoSuchElementException( "OperStoreConnType.valueOf " + value );
    }

    public static OperStoreConnType valueOfKey(String key) {
        int num = s_Objects.length;
        for ( int i = 0; i < num; ++i ) {
            // Behaves the same as valueOf(String), since toString returns m_Key.
            if ( s_Objects[ i ].m_Key.equalsIgnoreCase( key ) ) {
                return s_Objects[ i ];
            }
        }
        throw new NoSuchElementException( "OperStoreConnType.valueOf " + key );
    }


    /**
     * @return a copy of all constants
     */
    public static OperStoreConnType[] getObjects() {
        // A fresh array is returned each call, so callers cannot reorder or replace entries in
        // s_Objects.
        OperStoreConnType[] retVal = new OperStoreConnType[s_Objects.length];
        for ( int i = 0; i < s_Objects.length; ++i ) {
            retVal[i] = s_Objects[ i ];
        }
        return retVal;
    }


    public int getValue() {
        return m_Value;
    }



    // Keeps the constants unique across deserialization.
    private Object readResolve() throws ObjectStreamException {
        // Resolving by the int value keeps one instance per constant across deserialization.
        return valueOf(m_Value);
    }



    public static void main( String[] args ) {
        OperStoreConnType[] all = getObjects();
        for ( int i = 0; i < all.length; ++i ) {
            // Prints each key twice, for example "enumJDBC = JDBC".
            System.out.println( "enum" + all[ i ].m_Key + " = " + all[i].m_Key );
        }
    }

}

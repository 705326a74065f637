/*
 * Defines three fixed singleton constants, LOG, IGNORE and EXCEPTION, each with an int value, a
 * key and a display name localized from "enum" plus the key. The static block fills s_Objects in
 * declaration order, and the string lookups scan that array. readResolve maps deserialized copies
 * back to the same constants, so comparing by identity keeps working.
 */
package com.mellano.aif.repository;

import mellano.core.strings.LocalizableString;

import com.mellano.aif.LStr;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

public final class ConfigErrOptType implements Serializable {
    static final long serialVersionUID = 1L;

    public static final ConfigErrOptType LOG = new ConfigErrOptType("LOG", 0);
    public static final ConfigErrOptType IGNORE = new ConfigErrOptType("IGNORE", 1);
    public static final ConfigErrOptType EXCEPTION = new ConfigErrOptType("EXCEPTION", 2);

    public static final int LOG_ENUM_VAL = 0;
    public static final int IGNORE_ENUM_VAL = 1;
    public static final int EXCEPTION_ENUM_VAL = 2;

    private static final ConfigErrOptType[] s_Objects =
        new ConfigErrOptType[ 3 ];

    private final int m_Value;
    private final LocalizableString m_Name;
    private final String m_Key;

    // Static constructor
    static {
        // This block follows the constant and array declarations, so the three instances and
        // s_Objects already exist when init fills the array.
        init();
    }
    private static void init() {
          int i = -1;
              s_Objects[ ++i ] = LOG ;
              s_Objects[ ++i ] = IGNORE ;
              s_Objects[ ++i ] = EXCEPTION ;
    }

    private ConfigErrOptType( String key, int value)
    {
        m_Value = value;
        m_Key = key;
        m_Name = LStr.make( "enum" + m_Key );
    }

    public String toString() {
        return m_Name.toString();
    }
    public String getKey() {
    	return m_Key;
    }
    public String toString(Locale l) {
        return m_Name.toString(l);
    }

    public static ConfigErrOptType valueOf( String s ) {
        return valueOf(s, Locale.getDefault());
    }

    public static ConfigErrOptType valueOf( String s, Locale l ) {
        int num = s_Objects.length;
        for ( int i = 0; i < num; i++ ) {
            // Matches against the localized display name for the given locale, not the key, so the
            // result depends on the locale's strings.
            if ( s_Objects[ i ].toString(l).equals( s ) ) {
                return s_Objects[ i ];
            }
        }
        throw new NoSuchElementException(
            "ConfigErrOptType.valueOf " + s );
    }
    public static ConfigErrOptType valueOf(int val)
    {
        switch(val){
            case 0 : return LOG;
            case 1 : return IGNORE;
            case 2 : return EXCEPTION;
        }
        throw new NoSuchElementException(
            "ConfigErrOptType.valueOf " + val);
    }
    public static ConfigErrOptType valueOfKey( String s ) {
        int num = s_Objects.length;
        for ( int i = 0; i < num; i++ )  {
            // Matches the key exactly and with case, for example "LOG" but not "log".
            if ( s_Objects[ i ].m_Key.equals( s ) ) {
                return s_Objects[ i ];
            }
        }
        throw new NoSuchElementException(
            "ConfigErrOptType.valueOf " + s );
    }


    public static ConfigErrOptType[] getObjects() {
            // Defensive copy
         ConfigErrOptType[] retVal =
            new ConfigErrOptType[ s_Objects.length ];
        // Returns a copy, so callers cannot change the table the lookups scan.
        for (int i=0; i<s_Objects.length; i++) {
            retVal[ i ] = s_Objects[ i ];
        }
        return retVal;
    }


    public int getValue() {
        return m_Value;
    }

    // Resolve instances being deserialized
    private Object readResolve()
        throws ObjectStreamException
    {
        // Replaces a deserialized instance with the constant of the same value; an unknown value
        // throws NoSuchElementException.
        return valueOf(m_Value);
    }



    public static void main( String[] args ) {
        ConfigErrOptType[] all = getObjects();
        for( int i = 0; i < all.length; i++ )  {
            System.out.println( "enum" + all[ i ].m_Key + " = " + all[ i ].m_Key);
        }
    }
}

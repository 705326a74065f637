/*
 * Type-safe enumeration of the eight binding kinds, using a final class with a private constructor
 * and shared static instances. Each instance holds an int value, a fixed key and a localizable
 * display name built from the key. Lookups by int, by key or by localized text all resolve against
 * the s_Objects table. readResolve keeps == comparisons valid after deserialization.
 */
package com.mellano.aif.datamodel;

import mellano.core.strings.LocalizableString;

import com.mellano.aif.LStr;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

public final class BindingType
        implements Serializable
{
    static final long serialVersionUID = 1L;


    private final int m_Value;
    private final LocalizableString m_Name;
    private final String m_Key;


    /**
     * The int passed to each constructor must equal its matching ..._ENUM_VAL constant and its
     * slot in s_Objects, because valueOf(int) and readResolve depend on that match.
     */
    public static final BindingType ADAPTER = new BindingType( "ADAPTER", 0 );

    public static final BindingType APP_FRAMEWORK
            = new BindingType( "APP_FRAMEWORK", 1 );

    public static final BindingType CUSTOM_ADAPTER
            = new BindingType( "CUSTOM_ADAPTER", 2 );

    public static final BindingType EJB = new BindingType( "EJB", 3 );

    public static final BindingType JMS = new BindingType( "JMS", 4 );

    public static final BindingType TUXEDO = new BindingType( "TUXEDO", 5 );

    public static final BindingType WEB_SERVICE
            = new BindingType( "WEB_SERVICE", 6 );

    public static final BindingType COMPOSITE
            = new BindingType( "COMPOSITE", 7 );


    public static final int ADAPTER_ENUM_VAL = 0;
    public static final int APP_FRAMEWORK_ENUM_VAL = 1;
    public static final int CUSTOM_ADAPTER_ENUM_VAL = 2;
    public static final int EJB_ENUM_VAL = 3;
    public static final int JMS_ENUM_VAL = 4;
    public static final int TUXEDO_ENUM_VAL = 5;
    public static final int WEB_SERVICE_ENUM_VAL = 6;
    public static final int COMPOSITE_ENUM_VAL = 7;


    /**
     * Sized for exactly eight instances. This declaration and the static block must stay below the
     * constants: static initializers run in text order, so moving them up would store nulls.
     */
    private static final BindingType[] s_Objects = new BindingType[ 8 ];


    static
    {
        init();
    }


    private static void init()
    {
        // Starting at -1 with pre-increment puts ADAPTER at index 0, so each slot index equals
        // that instance's value.
        int i = -1;

        s_Objects[++i] = ADAPTER;
        s_Objects[++i] = APP_FRAMEWORK;
        s_Objects[++i] = CUSTOM_ADAPTER;
        s_Objects[++i] = EJB;
        s_Objects[++i] = JMS;
        s_Objects[++i] = TUXEDO;
        s_Objects[++i] = WEB_SERVICE;
        s_Objects[++i] = COMPOSITE;
    }


    private BindingType( String key,
                         int    value )
    {
        m_Value = value;
        m_Key = key;
        // The name is keyed by "enum" plus the key, for example "enumADAPTER" for ADAPTER.
        m_Name = LStr.make( "enum" + m_Key );
    }


    public String toString()
    {
        return m_Name.toString();
    }


    public String getKey()
    {
        return m_Key;
    }


    public String toString( java.util.Locale l )
    {
        return m_Name.toString( l );
    }


    public static BindingType valueOf( String s )
    {
        return valueOf( s, Locale.getDefault() );
    }


    /**
     * Matches on the localized display text rather than the key, scanning all eight entries.
     * Unmatched text throws NoSuchElementException.
     */
    public static BindingType valueOf( String s, Locale l )
    {
        int num = s_Objects.length;

        for ( int i = 0; i < num; ++i )
        {
            if ( s_Objects[i].toString( l ).equals( s ) )
            {
                return s_Objects[i];
            }
        }

        throw new NoSuchElementException( "BindingType.valueOf " + s );
    }


    public static BindingType valueOf( int val )
    {
        switch ( val )
        {
            case 0: return ADAPTER;
            case 1: return APP_FRAMEWORK;
            case 2: return CUSTOM_ADAPTER;
            case 3: return EJB;
            case 4: return JMS;
            case 5: return TUXEDO;
            case 6: return WEB_SERVICE;
            case 7: return COMPOSITE;
            default: throw new NoSuchElementException(
                                "BindingType.valueOf " + val );
        }
    }


    /**
     * Exact, case-sensitive match on the fixed key, for example "WEB_SERVICE", regardless of
     * locale.
     */
    public static BindingType valueOfKey( String s )
    {
        int num = s_Objects.length;

        for ( int i = 0; i < num; ++i )
        {
            if ( s_Objects[i].m_Key.equals( s ) )
            {
                return s_Objects[i];
            }
        }

        throw new NoSuchElementException( "BindingType.valueOf " + s );
    }


    public static BindingType[] getObjects()
    {
        // Returns a new array on each call, so callers cannot overwrite the shared table. The
        // instances inside it are still shared.
        BindingType[] retVal = new BindingType[ s_Objects.length ];

        for ( int i = 0; i < s_Objects.length; ++i )
        {
            retVal[i] = s_Objects[i];
        }

        return retVal;
    }


    public int getValue()
    {
        return m_Value;
    }


    /**
     * Deserialization builds a fresh object, and this swaps it for the canonical instance with the
     * same value. A value outside 0..7 throws NoSuchElementException.
     */
    private Object readResolve()
        throws ObjectStreamException
    {
        return valueOf( m_Value );
    }


    public static void main( String[] args )
    {
        BindingType[] all = BindingType.getObjects();

        for ( int i=0; i<all.length; ++i )
        {
            System.out.println( "enum" + all[i].m_Key
                                     + " = " + all[i].m_Key );
        }
    }

}

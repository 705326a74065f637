/*
 * Defines a fixed, serializable set of publish states, DRAFT and PUBLISHED, each with an integer
 * value, a key string and a localizable display name. The constants are built first, then the
 * static block copies them into a lookup table that the string lookups scan. The integer lookup
 * uses a switch and also serves deserialization, so each state stays a single shared instance.
 */
package com.mellano.aif.datamodel;

import mellano.core.strings.LocalizableString;

import com.mellano.aif.LStr;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * This class represents a publish status.
 */
public final class PublishStatus implements Serializable
{
    static final long serialVersionUID = 1;

    /** Draft
     */
	public static final PublishStatus DRAFT         = new PublishStatus( "DRAFT"   ,  0 );
    /** Published
     */
	public static final PublishStatus PUBLISHED    = new PublishStatus( "PUBLISHED",  1 );
    
	
	/**
	 * These ints must match the values passed to the constructors above, because valueOf(int) and
	 * readResolve rely on them.
	 */
	public static final int DRAFT_ENUM_VAL       = 0;
    public static final int PUBLISHED_ENUM_VAL  = 1;
    
    private final int m_Value;
    
    private final LocalizableString m_Name;
    private final String m_Key;

	/**
	 * Sized for exactly the two states; the static block below fills it only after both constants
	 * exist.
	 */
	private static final PublishStatus [] s_Objects = new PublishStatus[2];

	static
	{
		init();
	} 
	private static void init()
	{
		 int i = -1;
		 s_Objects[ ++i ] = DRAFT;
		 s_Objects[ ++i ] = PUBLISHED;
	}
	
    private PublishStatus( String key, int value )
    {
        m_Value = value;
        m_Key = key;
        // Display text comes from a localizable string whose key is "enum" plus the key, for
        // example enumDRAFT.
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

    public String toString( Locale l )
    {
        return m_Name.toString( l );
    }
    public static PublishStatus valueOf( String s )
    {
        return valueOf( s, Locale.getDefault() );
    }

    /**
     * Matches against the localized display text in the given locale, not the key, so the same
     * input may resolve in one locale and fail in another; no match throws NoSuchElementException.
     */
    public static PublishStatus valueOf( String s, Locale l )
    {
        int num = s_Objects.length;
        for ( int i = 0 ; i < num ; i ++ )
        {
            if ( s_Objects[ i ].toString( l ).equals( s ) )
            {
                return s_Objects[ i ];
            }            
        }
        throw new NoSuchElementException( "Status.valueOf " + s );
    }

    public static PublishStatus valueOf( int val )
    {
        switch( val )
        {
            case DRAFT_ENUM_VAL:
                return DRAFT;

            case PUBLISHED_ENUM_VAL:
                return PUBLISHED;

            default:
                throw new NoSuchElementException( "Status.valueOf " + val );
        }
    }

    /**
     * Matches the locale-independent key exactly, so "PUBLISHED" gives PUBLISHED; any other string
     * throws.
     */
    public static PublishStatus valueOfKey( String s )
    {
        int num = s_Objects.length;
        for ( int i = 0 ; i < num ; i ++ )
        {
            if ( s_Objects[ i ].m_Key.equals( s ) )
            {
                return s_Objects[ i ];
            }            
        }
        throw new NoSuchElementException( "Status.valueOf " + s );
    }

    /**
     * Copies the table so callers cannot change the lookup contents or order.
     */
    public static final PublishStatus[] getObjects()
    {
        PublishStatus[] retVal = new PublishStatus[ s_Objects.length ];
        for ( int i = 0; i < s_Objects.length; i ++ )
        {
            retVal[ i ] = s_Objects[ i ];
        }

        return retVal;
    }

    public int getValue()
    {
        return this.m_Value;
    }

    /**
     * Replaces a deserialized copy with the shared constant of the same value, so identity
     * comparisons keep working.
     */
    private Object readResolve() throws ObjectStreamException
    {
      return PublishStatus.valueOf( this.m_Value );
    }

    public static void main( String[] args )
    {
        PublishStatus[] all = getObjects();
        for ( int i = 0; i < all.length; i++ )
        {
            System.out.println( "enum" + all[ i ].m_Key + " = " + all[ i ].m_Key );    
        }
    }

}

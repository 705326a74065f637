/*
 * Defines a fixed set of seven search-type constants. Each one carries an integer value, a stable
 * key and a localizable display name built from the key. Callers can look a constant up by display
 * name in a locale, by integer value or by key. Deserialization goes through the integer lookup,
 * so only the seven shared instances ever exist.
 */
package com.mellano.aif.repository;

import mellano.core.strings.LocalizableString;

import com.mellano.aif.LStr;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 *  Typesafe enumeration of repository search types.
 */
public final class SearchType implements Serializable {
	static final long serialVersionUID = 1L;
	
	private final int m_Value;
	private final LocalizableString m_Name;
	private final String m_Key;

	public static final SearchType ALL = new SearchType("ALL",0);
	public static final SearchType CLASS = new SearchType("CLASS",1);
	public static final SearchType NAME = new SearchType("NAME",2);
	public static final SearchType TEXT = new SearchType("TEXT",3);
	public static final SearchType CATEGORY = new SearchType("CATEGORY",4);
	public static final SearchType RESOURCE = new SearchType("RESOURCE",5);
	public static final SearchType PROPERTY = new SearchType("PROPERTY",6);
	
	public static final int ALL_ENUM_VAL = 0;
	public static final int CLASS_ENUM_VAL = 1;
	public static final int NAME_ENUM_VAL = 2;
	public static final int TEXT_ENUM_VAL = 3;
	public static final int CATEGORY_ENUM_VAL = 4;
	public static final int RESOURCE_ENUM_VAL = 5;
	public static final int PROPERTY_ENUM_VAL = 6;

	/**
	 * Lookup table indexed by value: init fills it in declaration order, so slot i holds the
	 * constant whose value is i.
	 */
	private static final SearchType[] s_Objects = new SearchType[7];

	static {
		init();
	}

	private static void init() {
		int i = -1;
		s_Objects[++i] = ALL;
		s_Objects[++i] = CLASS;
		s_Objects[++i] = NAME;
		s_Objects[++i] = TEXT;
		s_Objects[++i] = CATEGORY;
		s_Objects[++i] = RESOURCE;

		s_Objects[++i] = PROPERTY;
	}

	private SearchType( final String key, final int value ) {
		m_Value = value;
		m_Key = key;
		// The display-name resource key is "enum" plus the key, for example "enumCLASS" for CLASS.
		m_Name = LStr.make( "enum" + m_Key );
	}

	public String toString() {
		return m_Name.toString();
	}
	
	public String getKey() {
		return m_Key;
	}

	public String toString( final Locale l ) {
		return m_Name.toString( l );
	}

	public static SearchType valueOf( final String s ) {
		return valueOf( s, Locale.getDefault() );
	}
	
	/**
	 * Compares against the localized display name, not the key, so the match depends on the
	 * locale; valueOfKey matches the stable key instead. Throws NoSuchElementException when
	 * nothing matches.
	 */
	public static SearchType valueOf( final String s, final Locale l ) {
		final int num = s_Objects.length;
		for ( int i = 0; i < num; i++ ) {
			if ( s_Objects[i].toString( l ).equals( s ) ) {
				return s_Objects[i];
			}
		}

		throw new NoSuchElementException( "SearchType.valueOf " + s );
	}

	/**
	 * Values outside 0 to 6 throw NoSuchElementException.
	 */
	public static SearchType valueOf ( final int val ) {
		switch ( val ) {
			case 0: return ALL;
			case 1: return CLASS;
			case 2: return NAME;
			case 3: return TEXT;
			case 4: return CATEGORY;
			case 5: return RESOURCE;
			case 6: return PROPERTY;
		}

		throw new NoSuchElementException( "SearchType.valueOf " + val );
	}
	
	public static SearchType valueOfKey( final String s ) {
		final int num = s_Objects.length;
		for ( int i = 0; i < num; i++ ) {
			if ( s_Objects[i].m_Key.equals( s ) ) {
				return s_Objects[i];
			}
		}

		throw new NoSuchElementException( "SearchType.valueOf " + s );
	}
	
	/**
	 * Returns a fresh copy so callers cannot change the shared lookup table.
	 */
	public static SearchType[] getObjects() {
		SearchType[] retVal = new SearchType[s_Objects.length];
		for( int i = 0; i<s_Objects.length; i++ ) {
			retVal[i] = s_Objects[i];
		}
		return retVal;
	}

	public int getValue() {
		return m_Value;
	}
	
	/**
	 * Replaces a deserialized copy with the matching shared constant, so identity comparisons keep
	 * working after serialization.
	 */
	private Object readResolve() throws ObjectStreamException {  
		return valueOf(m_Value);
	}

	/**
	 * Prints one line per constant, pairing its "enum" resource key with the key.
	 */
	public static void main( final String[] args ) {
		SearchType all[] = getObjects();
		for ( int i = 0; i < all.length; i++ ) {
			System.out.println( "enum" + all[i].m_Key + " = " + all[i].m_Key );
		}
	}
}

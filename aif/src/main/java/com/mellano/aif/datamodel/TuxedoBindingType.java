/*
 * Models a fixed set of three binding types. Each is a shared instance carrying an integer value,
 * a key and a localized name taken from the resource key "enum" plus the key. Lookups run against
 * the s_Objects table, which a static block fills after the three constants are built, and can go
 * by display name in a locale, by key or by integer value. readResolve maps a deserialized copy
 * back to the shared instance, so identity comparison keeps working.
 */
package com.mellano.aif.datamodel;

import mellano.core.strings.LocalizableString;

import com.mellano.aif.LStr;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Description: encapsulates the binding type as an enum.
 */
public final class TuxedoBindingType implements Serializable {

	static final long serialVersionUID = 1L;

	/** Direct binding type */
	public static final TuxedoBindingType DIRECT = new TuxedoBindingType("DIRECT", 0);
	/** Indirect binding type */
	public static final TuxedoBindingType INDIRECT = new TuxedoBindingType("INDIRECT", 1);
	/** CB indirect binding type */
	public static final TuxedoBindingType CB_INDIRECT = new TuxedoBindingType("CB_INDIRECT", 2);

	/**
	 * Integer codes matching the values passed to the constructors above; they are compile-time
	 * constants so valueOf(int) can use them as switch labels.
	 */
	public static final int DIRECT_ENUM_VAL = 0;
	public static final int INDIRECT_ENUM_VAL = 1;
	public static final int CB_INDIRECT_ENUM_VAL = 2;

	private final int m_Value;
	private final LocalizableString m_Name;
	private final String m_Key;

    /* Enum and valueOf handling*/
    private static final TuxedoBindingType[] s_Objects = new TuxedoBindingType[3];
	static {
		// Runs after DIRECT, INDIRECT and CB_INDIRECT are assigned, because static initializers
		// execute in textual order; if it ran before them the table would hold nulls.
		init();
	}
	private static void init() {
		int i = -1;
        s_Objects [++ i]  = DIRECT;
        s_Objects [++ i]  = INDIRECT;
        s_Objects [++ i]  = CB_INDIRECT;
	}

    /* Private constructor to avoid instantiation of unknown values*/
    private TuxedoBindingType(String key, int value) {
    	super();
    	m_Value = value;
    	m_Key = key;
    	// The display name comes from a resource key, so the constructor call for DIRECT looks up
    	// "enumDIRECT".
    	m_Name = LStr.make("enum" + m_Key);
    }

    public String toString() {
    	return m_Name.toString();
    }

    /**
     * returns the key of the enum property.
     * @return enum key
     */
    public String getKey() {
    	return m_Key;
    }

    public String toString(Locale l) {
        return m_Name.toString(l);
    }

    public static TuxedoBindingType valueOf(String s) {
        return valueOf(s, Locale.getDefault());
    }

    public static TuxedoBindingType valueOf(String s, Locale l) {
		for (int i = 0, num = s_Objects.length; i < num; i++) {
		    // Matches the localized display name, not the key, so the same string can resolve in
		    // one locale and throw NoSuchElementException in another.
		    if (s_Objects[i].toString(l).equals(s)) {
		        return s_Objects[i];
		    }
		}
		String msg = "TuxedoBindingType.valueOf " + s;
        throw new NoSuchElementException(msg);
    }

    public static TuxedoBindingType valueOf(int val) {
		switch (val) {
			case DIRECT_ENUM_VAL: return DIRECT;
			case INDIRECT_ENUM_VAL: return INDIRECT;
			case CB_INDIRECT_ENUM_VAL: return CB_INDIRECT;
		}
		String msg = "TuxedoBindingType.valueOf " + val;
        throw new NoSuchElementException(msg);
    }

    public static TuxedoBindingType valueOfKey(String s) {
		for (int i = 0, num = s_Objects.length; i < num; i++) {
		    // Matches the raw key such as "INDIRECT", whatever the locale; a null s matches
		    // nothing and ends in the NoSuchElementException.
		    if (s_Objects[i].m_Key.equals(s)) {
		        return s_Objects[i];
		    }
		}
		String msg = "TuxedoBindingType.valueOf " + s;
        throw new NoSuchElementException(msg);
    }

    public static TuxedoBindingType [] getObjects() {
		// Returns a fresh array so callers cannot reorder or overwrite the shared lookup table.
		TuxedoBindingType [] retVal = new TuxedoBindingType [s_Objects.length];
		for (int i = 0; i < s_Objects.length; i++) {
		    retVal [i] = s_Objects [i];
		}
		return retVal;
    }

    public int getValue() {
    	return m_Value;
    }

    private Object readResolve() throws ObjectStreamException {
        return valueOf(m_Value);
    }
    public static void main(String[] args) {
		TuxedoBindingType[] all = getObjects();
		for (int i = 0; i < all.length; i++) {
			// Prints one line per constant such as "enumDIRECT = DIRECT", pairing the resource key
			// built in the constructor with the raw key.
			System.out.println("enum" + all[i].m_Key + " = " + all[i].m_Key);
		}
    }
}

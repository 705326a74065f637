package com.mellano.aif.datamodel;

import mellano.core.strings.LocalizableString;

import com.mellano.aif.LStr;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * JmsAction Operation Action Type enumeration.
 * 
 */

public final class JmsAction implements Serializable {

    static final long serialVersionUID = 1;

    /** send Action. */
    public static final JmsAction SEND = new JmsAction("SEND", 0);

    /** receive Action. */
    public static final JmsAction RECEIVE = new JmsAction("RECEIVE", 1);

    /**
     * The enum value of the SEND type.
     * 
     * @see #SEND
     */
    public static final int SEND_ENUM_VAL = 0;

    /**
     * The enum value of the RECEIVE type.
     * 
     * @see #RECEIVE
     */
    public static final int RECEIVE_ENUM_VAL = 1;

    /**
     * Holds SEND and RECEIVE in value order, so index matches getValue().
     */
    private static final JmsAction[] s_Objects;

    static {
        // SEND and RECEIVE are declared above this block, so they exist when init() copies them.
        // Moving the block higher would store nulls.
        s_Objects = new JmsAction[3 - 1];
        init();
    }

    private static void init() {
        int i = -1;
        s_Objects[++i] = SEND;
        s_Objects[++i] = RECEIVE;
    }

    private final int m_Value;

    private final LocalizableString m_Name;

    private final String m_Key;

    private JmsAction(String key, int value) {
        m_Value = value;
        m_Key = key;
        // Display text is looked up under "enum" plus the key, e.g. "enumSEND".
        m_Name = LStr.make("enum" + m_Key);
    }

    /**
     * Converts this object symbolic name to a String value.
     * 
     * @return a <code>String</code> which holds the symbolic name which was returned.
     */
    @Override
    public String toString() {
        return m_Name.toString();
    }

    /**
     * Returns the key of the enumeration instance
     * 
     * @return a <code>String</code> which holds the value
     */
    public String getKey() {
        return m_Key;
    }

    /**
     * Converts this object symbolic name to a String value.
     * 
     * @param l locale definition
     * @return a <code>String</code> which holds the symbolic name which was returned.
     */
    public String toString(Locale l) {
        return m_Name.toString(l);
    }

    /**
     * Converts a value of type String to an object of type JmsAction.
     * 
     * @param s a <code>String</code> to be converted.
     * @return an object of type <code>JmsAction</code> representing the specified value.
     * @exception NoSuchElementException If no enumeration of the desired type has the specified name.
     * @see #toString
     */
    public static JmsAction valueOf(String s) {
        // Matches the localized display name in the default locale, not the key. Use valueOfKey
        // for keys.
        return valueOf(s, Locale.getDefault());
    }

    /**
     * Converts a value of type String to an object of type JmsAction.
     * 
     * @param s a <code>String</code> to be converted.
     * @param l a <code>Locale</code> to translate the string.
     * @return an object of type <code>JmsAction</code> representing the specified value.
     * @exception NoSuchElementException If no enumeration of the desired type has the specified name.
     * @see #toString
     */
    public static JmsAction valueOf(String s, Locale l) {
        final int num = s_Objects.length;
        for (int i = 0; i < num; i++) {
            // A null or unmatched string falls through to NoSuchElementException.
            if (s_Objects[i].toString(l).equals(s)) return s_Objects[i];
        }
        throw new NoSuchElementException("JmsAction.valueOf " + s);
    }

    /**
     * Converts an int value to an object of type JmsAction.
     * 
     * @param i an <code>int</code> value to be converted.
     * @return an object of type <code>JmsAction</code> representing the specified value.
     * @exception NoSuchElementException If no enumeration of the desired type has the specified name.
     * @see #getValue
     */
    public static JmsAction valueOf(int i) {

        switch (i) {
            case SEND_ENUM_VAL:
                return SEND;

            case RECEIVE_ENUM_VAL:
                return RECEIVE;

            default:
                throw new NoSuchElementException("JmsAction.valueOf " + i);
        }
    }

    /**
     * Converts a key value to an object of type JmsAction.
     * 
     * @param s a <code>String</code> key value to be converted.
     * @return an object of type <code>JmsAction</code> representing the specified key value.
     * @exception NoSuchElementException If no enumeration of the desired type has the specified key.
     * @see #getKey
     */
    public static JmsAction valueOfKey(String s) {
        final int num = s_Objects.length;
        for (int i = 0; i < num; i++) {
            // A null key never matches and ends in NoSuchElementException.
            if (s_Objects[i].m_Key.equals(s)) return s_Objects[i];
        }
        throw new NoSuchElementException("JmsAction.valueOf " + s);
    }

    /**
     * Gets all declared objects of the dynamic enumeration JmsAction.
     * 
     * @return an array of objects which hold all objects of the dynamic enumeration.
     */
    public static JmsAction[] getObjects() {
        // Returns a copy, so callers cannot alter the internal table.
        final JmsAction[] retVal = new JmsAction[s_Objects.length];
        for (int i = 0; i < s_Objects.length; i++)
            retVal[i] = s_Objects[i];
        return retVal;
    }

    /**
     * Gets the value associated with the dynamic enumeration entity.
     * 
     * @return a int representing the internal value associated with this dynamic enumeration type.
     */
    public int getValue() {
        return m_Value;
    }

    // resolves a deserialized object to the canonical JmsAction instance
    private Object readResolve() throws ObjectStreamException {
        // Maps by value back to the shared constants, so == comparisons keep working after
        // deserialization. An unknown value throws NoSuchElementException.
        return valueOf(m_Value);
    }

    /**
     * Returns all enumerated values as a listing to System.out
     * 
     * @param args program parameters - not used
     */
    public static void main(String[] args) {
        // Prints lines like "enumSEND = SEND".
        final JmsAction[] all = JmsAction.getObjects();
        for (int i = 0; i < all.length; i++)
            System.out.println("enum" + all[i].m_Key + " = " + all[i].m_Key);
    }
}

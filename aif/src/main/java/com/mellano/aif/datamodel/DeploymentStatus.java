/*
 * Defines four fixed deployment status instances, each holding an integer value, a key and a
 * localized name looked up under "enum" plus the key. Callers find an instance by integer, by key
 * or by the name as shown in a locale; each lookup searches or switches over the same four
 * instances. On deserialization, readResolve swaps in the shared instance, so comparing statuses
 * with == keeps working.
 */
package com.mellano.aif.datamodel;

import mellano.core.strings.LocalizableString;

import com.mellano.aif.LStr;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Locale;
import java.util.NoSuchElementException;

public final class DeploymentStatus implements Serializable 
{
  static final long serialVersionUID = 1;
	private final int m_Value;
	private final LocalizableString m_Name;
  private final String m_Key;

	public static final DeploymentStatus DRAFT = new DeploymentStatus("DRAFT",0);
	public static final DeploymentStatus PUBLISHED = new DeploymentStatus("PUBLISHED",1);
	public static final DeploymentStatus OBSOLETE = new DeploymentStatus("OBSOLETE",2);
	public static final DeploymentStatus DEPRECATED = new DeploymentStatus("DEPRECATED",3);

  public static final int DRAFT_ENUM_VAL = 0;
  public static final int PUBLISHED_ENUM_VAL = 1;
  public static final int OBSOLETE_ENUM_VAL = 2;
  public static final int DEPRECATED_ENUM_VAL = 3;

	private static final DeploymentStatus[] s_Objects;
  
	static {
    // Static initializers run in textual order, so the four constants above already exist when
    // init fills this array; the array order matches each instance's integer value.
    s_Objects = new DeploymentStatus[4];
		init();
	}
	
	private static void
	init() {
		int i  = -1;
		s_Objects[++i] = DRAFT;
		s_Objects[++i] = PUBLISHED;
		s_Objects[++i] = OBSOLETE;
		s_Objects[++i] = DEPRECATED;
		
	}
	
	private DeploymentStatus(String key,int value) {
		m_Value = value;
    m_Key = key;
		m_Name = LStr.make("enum"+m_Key);
	}

	/** 
	 * Use: deploymentStatus.toString() (no arguments) to retrieve local string
	 * @see DeploymentStatus#toString(Locale)
	 */
	public String 
	toString() { return m_Name.toString();}

  public String
  getKey() { return m_Key;}
	/** 
	 * Use: deploymentStatus.toString(locale) where locale is the target locale
	 * @see mellano.core.strings.LocalizableString#toString(Locale)
	 */
	public String 
	toString(Locale l) { return m_Name.toString(l);}
	
	/** 
	 * Use: DeploymentStatus.valueOf(String in Default Locale)
	 * @exception NoSuchElementException Failure to return valid deployment status objects
	 */
	static public DeploymentStatus 
	valueOf(String s) { return valueOf(s, Locale.getDefault());}

	/** 
	 * Use: DeploymentStatus.valueOf(String, Locale)
	 * @exception NoSuchElementException Failure to return valid deployment status objects
	 */
	static public DeploymentStatus 
	valueOf(String s,Locale l){
		int num = s_Objects.length;
		for(int i = 0;i<num;i++){
			// Matches the localized text, not the key, so the same input can resolve in one locale
			// and fail in another; a null s matches nothing and ends in NoSuchElementException.
			if( s_Objects[i].toString(l).equals(s))
				return s_Objects[i];
		}
		throw new NoSuchElementException("DeploymentStatus".concat("."+"valueOf ")+ s);
	}

	/**
	 * Use: DeploymentStatus.valueOf(int)
	 * @exception NoSuchElementException Failure to return valid deployment status objects
	 */
	static public DeploymentStatus
	valueOf(int val) {
		// These cases must agree with the constructor values and the _ENUM_VAL constants; for
		// example, 2 returns OBSOLETE and 4 throws.
		switch(val) {
			case 0: return DRAFT;
			case 1: return PUBLISHED;
			case 2: return OBSOLETE;
			case 3: return DEPRECATED;
			default: throw new NoSuchElementException("DeploymentStatus"+"."+"valueOf "+val);
		}
	}
  
  /**
    * Use: DeploymentStatus.valueOfKey(String)
    * @exception NoSuchElementException Failure to return valid deployment status objects
    */
  static public DeploymentStatus
  valueOfKey(String s) {
    int num = s_Objects.length;
		for(int i = 0;i<num;i++){
			// Compares the raw key, such as "PUBLISHED", regardless of locale.
			if( s_Objects[i].m_Key.equals(s))
				return s_Objects[i];
		}
		throw new NoSuchElementException("DeploymentStatus".concat("."+"valueOf ")+ s);
  }
	
  static public DeploymentStatus[]
  getObjects() {
    int len = s_Objects.length;
    // Returns a new array, so changing the result leaves the lookup table unchanged.
    DeploymentStatus[] retVal = new DeploymentStatus[len];
    for(int i = 0; i < len; i++){
      retVal[i] = s_Objects[i];
    }
    return retVal;
  }
  
	public int
	getValue() { return m_Value;}
	
	private Object 
	readResolve() 
	throws ObjectStreamException {
    // Replaces the deserialized copy with the shared instance for its value; an unknown value
    // fails with NoSuchElementException.
    return valueOf(m_Value);
	}
	
	public static void main(String[] args) {
		DeploymentStatus[] all = DeploymentStatus.getObjects();

		for (int i = 0; i < all.length; i++) {			
			// Prints lines such as "enumDRAFT = DRAFT", one for each status.
			System.out.println("enum" + all[i].m_Key + " = " + all[i].m_Key);
		}
	}
	
	
}

package com.mellano.aif.tools;

import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.Field;
import com.mellano.aif.genmodel.GenerationMode;
import com.mellano.aif.repository.Util;
import com.mellano.aif.repository.VersioningHelper;

/**
 * The ExcpFieldView class provides data for the fields
 * of an exception type.
 * It uses a Field object from the data model as an input
 * and provides access to the information that is used in the
 * exception-type template.
 *
 */

public class ExcpFieldView {

	/** String used for boolean function. */  
	private static final String IS_STR = "is";
  

	/** String used for all non boolean function. */  
  	private static final String GET_STR = "get";
  	
  	
  	private static final String ARRAY_STR = "[]";
  	
  	
  	private Config mConfig = null;
  	
  	
	private Field mField = null;

  
  	/** Field type set to a legal Java type */
  	private String mType = "";


  	/** True, if the field type is boolean */
	private boolean mBoolean = false;
	
	
	/** True, if the field type is array */
	private boolean mArray = false;

  
 	/** Use "is" string instead of "get" if this flag is set. */
	private String mIsGetStr = GET_STR;
	
	
	private String mArrayStr = "";
	

	VersioningHelper m_versioningHelper;
	private VersioningHelper.VersionedTypeInfo m_versionedTypeInfo;
	
	private String m_rawType = "";
	private String m_genericType = "";
	
  /**
   * Constructor.
   * @param f the exception-type field for which we generate the view
   */
	public ExcpFieldView(Field f, Config config) {
		mConfig = config;
		mField = f;
		prepareView();
	}
  

	/**
	 * Returns the name of the field in a format applicable to accessor generation.
	 * @return name of the field
	 */
	public String getName() { 
		// The accessor name is derived from the field name on every call.
		return (Util.toAccessorName(mField.getName())); 
	}

  
	/**
	 * Returns the type of the exception-type field.
	 * @return type of the exception-type field
	 */
	public String getType() { return mType; }


	/**
	 * Returns deprecation flag associated with this field.
	 * @return true if field is marked as deprecated
	 */
	public boolean isDeprecated() { return mField.isDeprecated(); }
  
  
   	/**
	 * Returns the deprecated description associated with this field.
	 * @return deprecated description of the field
	 */
	public String getDeprDesc() { return mField.getDeprecatedDescription(); }

	
	public boolean isBoolean() { 
	return mBoolean; }
 
	
	public boolean isArray() { 
	return mArray; }
	
	
	public String getArrayStr() { 
	return mArrayStr; }	

 
	/**
	 * Returns the string that indicates how to create the get methods based on the
 	 * field type (boolean -> is, non-boolean -> get).
	 * @return field
	 */
	public String getIsGetStr() { return mIsGetStr; }
  
  
  
	/**
	 * Returns the JavaDoc comments specified for this field.
	 * @return JavaDoc comments (without the comment line signs)
	 */
	public String getJavaDoc() { return mField.getDescription(); }

  
	/**
	 * Prepares the field strings from the exception-type field data
	 */
	private void prepareView() {
		// The steps run in this order: physical type, then versioned type, then raw type recorded,
		// then array suffix stripped, then generics truncated, then the boolean check.
		mType = AdtGenUtil.getPhysicalType( mConfig.getValidTypes(), mField.getType() );
		if (mConfig.getGenerationMode () == GenerationMode.VERSIONED)
		{
			m_versioningHelper = mConfig.getVersioningHelper ();
			if (m_versioningHelper == null)
			{
				throw new IllegalStateException ();
			}
			
			// The pre-versioning type, including any array suffix, must be kept before mType is
			// replaced.
			m_genericType = mType;
			m_versionedTypeInfo = m_versioningHelper.getVersionedTypeInfo (m_genericType);
			mType = m_versionedTypeInfo.getVersionedType ();
		}
		// The raw type keeps the array suffix and any generics, which the steps below may remove
		// from mType.
		m_rawType = mType;
		if (AdtGenUtil.isArray (mType))
		{
			mType = AdtGenUtil.stripArray (mType);
			mArray = true;
			mArrayStr = ARRAY_STR;
		}
		
		// For JDK "1.4" generic parameters are removed from the type.
		if ( mConfig.getJdkVersion().equals("1.4") )
			mType = AdtGenUtil.truncateGenerics (mType);
		
		// Boolean fields get the "is" accessor prefix; every other type keeps "get".
		if ( mType.trim().equals("boolean") || mType.trim().equals("boolean[]") ){
			mBoolean = true;
			mIsGetStr = IS_STR;
		}
	}
	
	/**
	 * This returns the ordinal so callers can compare it with VersionedKind ordinals. It throws
	 * outside versioned mode, where no type info exists, or when the kind is missing.
	 */
	public int getVersionedKind () 
	{
		if (m_versionedTypeInfo != null)
		{
			VersioningHelper.VersionedKind kind = m_versionedTypeInfo.getKind ();
			if (kind != null)
			{
				return kind.ordinal ();
			}
			else
			{
				throw new IllegalStateException ();
			}
		}
		else
		{
			throw new IllegalStateException ();
		}
	}
	
	
	public String getGenericType ()
	{
		// An empty string when not in versioned mode.
		return AdtGenUtil.stripArray (m_genericType);
	}
	
	
	public String getRawType ()
	{
		return m_rawType;
	}

	
	public String getRawGenericType ()
	{
		return m_genericType;
	}
	
	
	/**
	 * Gets the list element type.
	 * @return the list element type
	 */
	public String getListElementType () 
	{
		// Valid only for DATATYPE_LIST fields in versioned mode; the element comes from datatype1.
		if (m_versionedTypeInfo == null || m_versioningHelper == null || m_versionedTypeInfo.getKind () != VersioningHelper.VersionedKind.DATATYPE_LIST)
		{
			throw new IllegalStateException ();
		}
		DataType dtp = m_versionedTypeInfo.getDatatype1 ();
		if (dtp != null)
		{
			return m_versioningHelper.getVersionedClassName (dtp);
		}
		else
		{
			throw new IllegalStateException ();
		}
	}
	

	/**
	 * Gets the set element type.
	 * @return the set element type
	 */
	public String getSetElementType () 
	{
		if (m_versionedTypeInfo == null || m_versioningHelper == null || m_versionedTypeInfo.getKind () != VersioningHelper.VersionedKind.DATATYPE_SET)
		{
			throw new IllegalStateException ();
		}
		DataType dtp = m_versionedTypeInfo.getDatatype1 ();
		if (dtp != null)
		{
			return m_versioningHelper.getVersionedClassName (dtp);
		}
		else
		{
			throw new IllegalStateException ();
		}
	}
	

	/**
	 * Gets the map key element type.
	 * @return the map key element type
	 */
	public String getMapKeyElementType () 
	{
		// The key type comes from datatype1 and is accepted for MAP and LMAP kinds only.
		if (m_versionedTypeInfo == null || m_versioningHelper == null || (m_versionedTypeInfo.getKind () != VersioningHelper.VersionedKind.DATATYPE_MAP && m_versionedTypeInfo.getKind () != VersioningHelper.VersionedKind.DATATYPE_LMAP) )
		{
			throw new IllegalStateException ();
		}
		DataType dtp = m_versionedTypeInfo.getDatatype1 ();
		if (dtp != null)
		{
			return m_versioningHelper.getVersionedClassName (dtp);
		}
		else
		{
			throw new IllegalStateException ();
		}
	}
	

	/**
	 * Gets the map value element type.
	 * @return the map value element type
	 */
	public String getMapValueElementType () 
	{
		// The value type comes from datatype2 and is accepted for MAP and RMAP kinds only.
		if (m_versionedTypeInfo == null || m_versioningHelper == null || (m_versionedTypeInfo.getKind () != VersioningHelper.VersionedKind.DATATYPE_MAP && m_versionedTypeInfo.getKind () != VersioningHelper.VersionedKind.DATATYPE_RMAP) )
		{
			throw new IllegalStateException ();
		}
		DataType dtp = m_versionedTypeInfo.getDatatype2 ();
		if (dtp != null)
		{
			return m_versioningHelper.getVersionedClassName (dtp);
		}
		else
		{
			throw new IllegalStateException ();
		}
	}
	
	
	/**
	 * Null unless the field was prepared in versioned mode.
	 */
	public VersioningHelper.VersionedTypeInfo getVersionedTypeInfo ()
	{
		return m_versionedTypeInfo;
	}
	
  
}//ExcpFieldView

package com.mellano.aif.tools;

import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.Field;
import com.mellano.aif.genmodel.GenerationMode;
import com.mellano.aif.repository.Util;
import com.mellano.aif.repository.VersioningHelper;

import java.util.HashMap;

/**
 * View for field of data type. First calls the base class methods then calls its own.
 * This means that if a property/method/member of the same name was loaded by the base
 * class, the one loaded in this class will override it.
 */
public
class FieldView extends AnnotateableModelObjectView
{
	public FieldView( Field field, Config config )
	{
    super( field, config );

		m_config = config;
		prepareView( field );
	}
	
	// ==================================================================
	// Private section
	// ==================================================================
	void	prepareView( Field field )
	{
		m_field = field;
		// Order matters: the short type is built from the physical type, generics are removed for
		// 1.4, and only then is the versioned type substituted. m_bString keeps the pre-versioning
		// short type, while the later checks see the versioned m_type.
		m_type = AdtGenUtil.getPhysicalType( m_config.getValidTypes(), field.getType() );

    // if the type is generic, create the short type info appropriately
    if (m_type.indexOf("<") != -1) {
      // Only the raw class part is shortened. The generic arguments are appended unchanged, e.g.
      // "a.List" plus "<a.B>" keeps "<a.B>" as written.
      m_shortType = AdtGenUtil.getShortClassName (m_type.substring (0, m_type.indexOf("<")));
      m_shortType = m_shortType + m_type.substring (m_type.indexOf ("<"));
    } else {
      m_shortType = AdtGenUtil.getShortClassName( m_type );
    }

    // Separate the generic types from a generic class. <1.5 does not support generics.
		if ( m_config.getJdkVersion().equals( "1.4" ) )
		{
			// Exact string match: only "1.4" removes generic arguments, and every other version
			// keeps them.
			m_type = AdtGenUtil.truncateGenerics( m_type );
			m_shortType = AdtGenUtil.truncateGenerics( m_shortType );
		}
		
		if (m_config.getGenerationMode() == GenerationMode.VERSIONED)
		{
			m_versioningHelper = m_config.getVersioningHelper();
			// Versioned generation cannot proceed without a helper, so this fails at construction
			// time rather than later in the templates.
			if (m_versioningHelper == null) throw new IllegalStateException();
      // m_genericType keeps the type before versioning. Outside versioned mode it stays "".
      m_genericType = m_type;
			m_versionedTypeInfo = m_versioningHelper.getVersionedTypeInfo(m_genericType);
			m_type = m_versionedTypeInfo.getVersionedType();
		}

		m_name = Util.toAccessorName(field.getName());
		
		// Both flags need the field attribute and the configuration switch. Either one alone
		// leaves them false.
		m_bReadOnly = field.isReadOnly() && m_config.isBCADTImmutable();
		m_bDirty = field.isDirtySupported() && m_config.isBCADTDirtyField();
		
		m_initMethod	= field.getInitMethod();
		m_initVal = field.getInitValue();

		m_bDeprecated = field.isDeprecated();
		m_deprDesc	  = field.getDeprecatedDescription();
		
		m_bPrimitive  = AdtGenUtil.isPrimitiveType( m_type );
    m_bJavaPrimitive = AdtGenUtil.isJavaPrimitiveType( m_type );
		m_bString     = m_shortType.equals("String");
		m_typeHasEquals = AdtGenUtil.hasEquals( m_type );
    
    // Check for booleans:
    if (m_type.trim().equals ("boolean") || m_type.trim().equals ("boolean[]")) {
      m_bBoolean = true;
    }

		// Check for arrays:
		if ( AdtGenUtil.isArray(m_type) )
		{
			m_bArray = true;
			m_arrayStr = ARRAY_STR;
		}

		// Check for cloneability:
		if ( AdtGenUtil.isClassCloneable( m_type ) )
		{
			m_typeIsCloneable = true;
			m_cloneStr = CLONE_STR;
		}

		// Check for equality:
		if ( AdtGenUtil.hasEquals( m_type ) )	
			m_typeHasEquals = true;

		// -----------------

		prepareCustomStr();
	}

	public
	void		prepareCustomStr()
	{
	// Example: with a data type view of short type "Order" and name n, custom access yields
	// "getOrderCustom().m_" + n. Otherwise the result is just "m_" + n.
	if ( m_bCustom && m_dtpView != null )
			m_memberAccessStr = "get" + m_dtpView.getShortType() + "Custom()." + SUFFIX_STR + m_name;
		else
			m_memberAccessStr = SUFFIX_STR + m_name;
	}
	
	// Shortens each class name of a generic type, keeping the ',' and '<' separators.
	private String getShortClassName (String type)
	{
		// Splits on ',' and then '<' and shortens every piece, e.g. "a.Map<a.K,a.V>" is handled as
		// "a.Map", "a.K" and "a.V>". The separators are put back in place.
		String typ = "";
		if (type != null && type.trim().length() > 0) {
			String[] genCls = type.split(",");
			for (int i = 0; i < genCls.length; i++) {
				String[] innerGenCls = genCls[i].split("<");
				for (int j = 0; j < innerGenCls.length; j++) {
					innerGenCls[j] = AdtGenUtil.getShortClassName (innerGenCls[j]);
					if (j > 0) {
						typ += "<";
					}
					typ += innerGenCls[j];
				}
				typ += ",";
			}
		}

		// Removes only the trailing ',' appended after the last piece. Null or blank input returns
		// "".
		if (typ.endsWith(",")) {
			typ = typ.substring(0, typ.length() - 1);
		}
		return typ;
	}
  
	// ==================================================================
	// Public section
	// ==================================================================

	// Boolean related:
	public	boolean
	isArray()
	{ return m_bArray; }
	
  public boolean
  isBoolean() {
    return m_bBoolean;
  }

	// Direct access to the short type.
	public	String
	getShortType()
	{ return m_shortType;}
	
	// Direct access to the type
	public	String
	getType()
	{ return AdtGenUtil.stripArray(m_type); }

	public	String
	getName()
	{ return m_name; }

	// Boolean related:
	public	boolean
	isReadOnly()
	{ return m_bReadOnly; }
	
	public	boolean
	isDirty()
	{ return m_bDirty; }
	
	/**
	 * A read-only field is never dirtyable, even when dirty support is on.
	 */
	public	boolean
	isDirtyable()
	{ return !m_bReadOnly && m_bDirty; }
	
	public	boolean
	isPrimitive()
	{ return m_bPrimitive; }
	
  public  boolean
  isJavaPrimitive() 
  { return m_bJavaPrimitive; }
  
	public	boolean
	isAString()
	{ return m_bString; }
	
	public	boolean
	hasEquals()
	{ return m_typeHasEquals; }
	
	public	boolean
	isCloneable()
	{ return m_typeIsCloneable; }
	

	// About initialization of the value
	public	String
	getInitMethod()
	{ return m_initMethod; }
	
	public	String
	getInitVal()
	{ return m_initVal; }

	// About docs.
	public	String
	getJavaDoc()
	{ return m_field.getDescription(); }

	public	boolean
	isDeprecated()
	{ return m_bDeprecated; }

	public	String
	getDeprDesc()
	{ return m_deprDesc; }

	// ------------------------
	
	public	boolean
	isCustom()
	{ return m_bCustom; }


	// ------------------------
	// Macro related

	public String
	getArrayStr()
	{ return m_arrayStr; }
	
	public String
	getCloneStr()
	{ return m_cloneStr; }

	public String
	getIsGetStr()
	{ return m_isGetStr; }
	
	public String
	getCustomStr()
	{ return m_custStr; }


	public String
	getMemberAccessStr()
	{ return m_memberAccessStr; }

	// ------------------------

	// Return the "_" data type view for _this_ field. If there was no corresponding
	// data type in the BC with this field, this call returns null.
	public	DataTypeView
	_getDataTypeView()
	{ return m_dtpView; }
	
	// This method has the <b>side effects of changing</b> the members <code>m_memberAccessStr</code>
	// and <code>m_dtpView</code>!
	public	void
	_setDataTypeView( DataTypeView dtpv )
	{ 
		m_dtpView = dtpv; 
		// The member access string depends on m_dtpView, so it must be rebuilt whenever the view
		// changes.
		prepareCustomStr();
	}

	
	// ------------------------
  // Old VO support backward stuff
	
	public	String
	getGetMethodStrForOldVos()
	{
		// The array check comes first, so arrays always use the untyped getValue_ accessor, even
		// when the typed map has an entry for their short type.
		if(isArray())
			return "getValue_(\"" + getName() +"\")";
		// "char" has no entry in the typed map and is unboxed from Character instead.
		if(m_shortType.equals("char"))
			return "((Character)getValue_(\"" + getName() + "\")).charValue()";
		if(g_VoBaseGetMethodMap.containsKey(m_shortType))
			return (String)g_VoBaseGetMethodMap.get(m_shortType)+
				"(\"" + getName() + "\")";
		else
			return "getValue_(\"" + getName() + "\")";
	}
	
	// ------------------------
	
	public	String
	getSetMethodStrForOldVos()
	{
		if(isArray())
			return "setValue_(\"" + getName() + "\",value)";
		if(m_shortType.equals("char"))
			return "setValue_(\"" + getName() + "\", new Character(value))";
		if(g_VoBaseSetMethodMap.containsKey(m_shortType))
			return (String)g_VoBaseSetMethodMap.get(m_shortType)+
					"(\"" + getName()+ "\",value)";
		else
			return "setValue_(\"" + getName() + "\",value)";
	}
	
	// ------------------------
	
	public	String
	getReturnCastForOldVos()
	{
		// No explicit cast for "char" or Java primitives: their generated getters
		// already produce the value in its proper type.
		if(m_shortType.equals("char")||isJavaPrimitive())
			return "";
		else
			return "(" + getShortType()+ getArrayStr() + ")";
	}
	
	// ------------------------
	
	public	String
	getIsDirtyStrForOldVos()
	{
		return "checkFieldDirty(\""+getName()+"\")";
	}
	
	// ------------------------
	
	public	String
	getSetDirtyStrForOldVos()
	{
		return "setDirty_(\"" + getName() + "\",value)";
	}

	// support for VersionedTypeInfo
	
	public VersioningHelper.VersionedTypeInfo getVersionedTypeInfo()
	{
     return m_versionedTypeInfo;
	}
	
	public int getVersionedKind()
	{
     // Valid only in versioned mode. The value is the enum ordinal, so reordering the
     // VersionedKind constants changes what templates receive.
     if (m_versionedTypeInfo == null) throw new IllegalStateException();
     VersioningHelper.VersionedKind kind = m_versionedTypeInfo.getKind();
     if (kind != null) return kind.ordinal();
     throw new IllegalStateException();
	}
  
  public String getGenericType()
  {
    return AdtGenUtil.stripArray (m_genericType);
  }
  
	// Direct accessor to the type, array brackets included.
	// Use with care!
	public	String
	getRawType()
	{ return m_type; }
	
  // Direct accessor to the generic type, array brackets included.
  // Use with care!
  public	String
  getRawGenericType()
  { return m_genericType; }
	
	public String getListElementType()
	{
		// Valid only for list-kind versioned types. The element class comes from datatype1.
		if (m_versionedTypeInfo == null || m_versioningHelper == null ||
		    m_versionedTypeInfo.getKind() != VersioningHelper.VersionedKind.DATATYPE_LIST)
			throw new IllegalStateException();
		DataType dtp = m_versionedTypeInfo.getDatatype1();
		if (dtp != null) return m_versioningHelper.getVersionedClassName(dtp);
		else throw new IllegalStateException();
	}

	public String getSetElementType()
	{
		if (m_versionedTypeInfo == null || m_versioningHelper == null ||
		    m_versionedTypeInfo.getKind() != VersioningHelper.VersionedKind.DATATYPE_SET)
			throw new IllegalStateException();
		DataType dtp = m_versionedTypeInfo.getDatatype1();
		if (dtp != null) return m_versioningHelper.getVersionedClassName(dtp);
		else throw new IllegalStateException();
	}

	public String getMapKeyElementType()
	{
		// Map keys are allowed for MAP and LMAP and are taken from datatype1.
		if (m_versionedTypeInfo == null || m_versioningHelper == null ||
		  (m_versionedTypeInfo.getKind() != VersioningHelper.VersionedKind.DATATYPE_MAP &&
		  m_versionedTypeInfo.getKind() != VersioningHelper.VersionedKind.DATATYPE_LMAP))
			throw new IllegalStateException();
		DataType dtp = m_versionedTypeInfo.getDatatype1();
		if (dtp != null) return m_versioningHelper.getVersionedClassName(dtp);
		else throw new IllegalStateException();
	}

	public String getMapValueElementType()
	{
		// Map values are allowed for MAP and RMAP and are taken from datatype2, not datatype1.
		if (m_versionedTypeInfo == null || m_versioningHelper == null ||
		  (m_versionedTypeInfo.getKind() != VersioningHelper.VersionedKind.DATATYPE_MAP &&
		  m_versionedTypeInfo.getKind() != VersioningHelper.VersionedKind.DATATYPE_RMAP))
			throw new IllegalStateException();
		DataType dtp = m_versionedTypeInfo.getDatatype2();
		if (dtp != null) return m_versioningHelper.getVersionedClassName(dtp);
		else throw new IllegalStateException();
	}

	
	// ==================================================================
	// End of public section
	// ==================================================================
	
	// ==================================================================
	static	String		ARRAY_STR = "[]";
	static	String		CLONE_STR = ".clone()";
	static	String		CUSTOM_STR= "Custom";
	static	String		SUFFIX_STR = "m_";
  Field  m_field;

	// Boolean related:
	private	boolean		m_bArray = false;
  private boolean   m_bBoolean = false;
	private	String 		m_shortType = "";
	private String		m_type="";
	private	String		m_name = "";
	private	boolean		m_bReadOnly = false;
	private	boolean		m_bDirty = true;
	private	boolean		m_bPrimitive = false;
  private boolean   m_bJavaPrimitive = false;
  private boolean   m_typeHasEquals = false;
	private	boolean		m_typeIsCloneable = false;
	private	boolean		m_bString = false;
	
	private	String		m_initMethod = "";
	private	String		m_initVal = "";
	
	private	String		m_deprDesc = "";
	private	boolean		m_bDeprecated = false;

	private	boolean		m_bCustom = false;
	
	// Basically, if m_bArray is true, then m_arrayStr should be "[]" (brackets).
	private	String		m_arrayStr = "";

	private	String		m_cloneStr = "";
	private	String		m_isGetStr = "get";
	
	private	String		m_custStr = "";
	private	String		m_memberAccessStr = "";
	
	private AnnotationView[]	m_annotations = null;
	
	// This member may be null if there is no equivalent data type def for
	// this field view.
	private	DataTypeView	m_dtpView = null;

	VersioningHelper m_versioningHelper;
	private VersioningHelper.VersionedTypeInfo m_versionedTypeInfo;
  private String m_genericType = "";
  
  
  // methods for old vo backward compatibility
  private static HashMap g_VoBaseGetMethodMap = new HashMap(11);
  static
  {
    g_VoBaseGetMethodMap.put("int","getIntValue");
    g_VoBaseGetMethodMap.put("double","getDoubleValue");
    g_VoBaseGetMethodMap.put("float","getFloatValue");
    g_VoBaseGetMethodMap.put("short","getShortValue");
    g_VoBaseGetMethodMap.put("byte","getByteValue");
    g_VoBaseGetMethodMap.put("long","getLongValue");
    g_VoBaseGetMethodMap.put("boolean","getBooleanValue");
    g_VoBaseGetMethodMap.put("BigDecimal","getDecimalValue");
    g_VoBaseGetMethodMap.put("String","getStringValue");
    g_VoBaseGetMethodMap.put("Date","getDateValue");
  }
  
  private static HashMap g_VoBaseSetMethodMap = new HashMap(11);
  static
  {
    g_VoBaseSetMethodMap.put("int","setIntValue");
    g_VoBaseSetMethodMap.put("double","setDoubleValue");
    g_VoBaseSetMethodMap.put("float","setFloatValue");
    g_VoBaseSetMethodMap.put("short","setShortValue"); 
    g_VoBaseSetMethodMap.put("byte","setByteValue");
    g_VoBaseSetMethodMap.put("long","setLongValue");
    g_VoBaseSetMethodMap.put("boolean","setBooleanValue");
    g_VoBaseSetMethodMap.put("BigDecimal","setDecimalValue");
    g_VoBaseSetMethodMap.put("String","setStringValue");
    g_VoBaseSetMethodMap.put("Date","setDateValue");
  }
  
}

package com.mellano.aif.tools;

import mellano.core.util.CodeGenUtil;

import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.ExceptionType;
import com.mellano.aif.datamodel.Field;
import com.mellano.aif.datamodel.Str;
import com.mellano.aif.genmodel.GenerationMode;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;
import com.mellano.aif.repository.VersionedException;
import com.mellano.aif.repository.VersioningHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The ExceptionTypeView class provides data for the exception types
 * generation.
 * It uses an ExceptionType object from the data model as an input
 * and provides access to the information that is used in the
 * ExceptionType code generation templates.
 */


public class ExceptionTypeView  {

	/**  The exception type for which the view is created. */
	private ExceptionType mExcpType; 


	/** Javadoc text for this exception type. */
	private String mJavaDoc = "";
  

	/** Is this type deprecated? */
	private boolean mDeprecated = false;

  
	/** Text explaining the deprecation */
	private String mDeprDesc = "";
	
	
	/** Base type string (if present) */
	private String mBaseType = ""; 
	
	
	/** Exception class name without package name */
	private String mShortName = "";
	
	
	/** Package name that this exception type belongs to. */
	private String mPckgName = "";
	
	
	/** The serial UID string.*/
	private String mSerialId = "";
	
	
	private FileRepository mFRep;
	
	
	/** The name of this exception (with (or without) package name). */
	private String mName = "";
	
	
	private Config mConfig = null;
	
	
	private ArrayList <ExcpFieldView> allFields = 
		new ArrayList<ExcpFieldView>();
	
	private ArrayList <ExcpFieldView> AllFieldsIncludingInherited = 
	new ArrayList<ExcpFieldView>();
	
	
	/** Contains all parameters (including inherited ones) in string format separated with comma. */ 
	private StringBuffer mParamStr = new StringBuffer ();
	
	
	/** Contains the inherited (super class) field names in string format separated with comma. */ 
	private StringBuffer mSuperFieldsStr = new StringBuffer ();
	
	
	/** True if the exception type has only inherited fields (no fields of its own). */ 
	private boolean mCallSuperCons = true;
	
	
	private GenerationMode m_GenerationMode;
	private VersioningHelper m_VersioningHelper;
	private String m_version = "";
	private String m_javadocVersion = "";
	private String m_genericClassName = "";
	
	/**
	 * Constructor.
	 * @param exType the exception type for which to generate the view
	 */
	public ExceptionTypeView (ExceptionType exType, FileRepository frep, Config config) {
		
		this.mExcpType = exType;
		this.mFRep = frep;
		this.mConfig = config;
		
		// All view data is computed once here, so the getters reflect the exception type as it was
		// at construction time.
		prepareView();
	}//constructor


	/**
	 * Returns the JavaDoc comments specified for this exception type.
	 * @return JavaDoc comments (without the comment line signs)
	 */
	public String getJavaDoc() { return mJavaDoc; }


	/**
	 * Returns the deprecated attribute specified for this exception type.
	 * @return a boolean indicating if this exception type is deprecated
	 */
	public boolean isDeprecated() { return mDeprecated; }


	/**
	 * Returns the deprecated description text of this exception type.
	 * @return deprecated description 
	 */
	public String getDeprDesc() { return mDeprDesc; }
  
	
	/**
	 * Gets the complete name of this type.
	 * For versioned mode it will be versioned exception type name.
	 * @return complete name of this type
	 */
  public String getName ()
  {
  	return mName;
  }
	
	
	/**
  	* Returns the base type.
  	* If no base type is used for the exception type, the returned string is
  	* empty ("").
  	* @return string indicating the base type
  	*/
  public String getBaseType() { return mBaseType; }

 
  /**
   * Returns the exception class name without package name.
   * @returns exception class name without package name.
   */
  public String getShortName() { return mShortName; }


  /**
   * Returns the name of the package where this exception type belongs.
   * @returns package name of the exception type
   */
  public String getPckgName() { return mPckgName; }
  
  
  /**
   * Returns the Serial Version UID.
   * @return the serial Version Id.
   */
  public String getSerialId () {return mSerialId;}

  
  /**
   * Prepares the view strings from the exception type data
   */
  private void prepareView() {

  	// A null type or a blank id leaves every field at its default: empty strings, empty field
  	// lists, and a super-constructor call.
  	if( mExcpType != null ){
	  	String name = Str.safe(mExcpType.getId());
	  	if(name.trim().length()>0){
		  	
	  		 // SERIAL UID
	  		this.mSerialId = CodeGenUtil.generateSerialVerUidString(name);
		  	
		  	// JavaDoc
		  	mJavaDoc = Str.safe(mExcpType.getDescription());
		  	
		  	// Deprecated
		  	mDeprecated = mExcpType.isDeprecated();
	  	
		  	// Exception type name
		  	mName = mExcpType.getId();
		  	
		  	// Deprecated Description string
		  	mDeprDesc = Str.safe(mExcpType.getDeprecatedDescription());
		  	
	    	// Type name without package name
		  	mShortName = CodeGenUtil.getClassName( name );
		  	
		  	// The config is only read once the id is known to be non-blank.
		  	m_GenerationMode = mConfig.getGenerationMode ();
		  	m_VersioningHelper =  mConfig.getVersioningHelper ();
		  	
		  	// The version is recorded whenever the helper reports the type as versioned, even
		  	// outside versioned generation mode; isVersioned() and the javadoc version depend on
		  	// it.
		  	if (m_VersioningHelper != null && m_VersioningHelper.isVersioned (mExcpType))
		  	{
		  		m_version = m_VersioningHelper.getVersion (mExcpType);
		  	}
		  	
		  	// In versioned mode the version becomes the package, and the name and base type are
		  	// replaced with their versioned forms. This requires a versioning helper.
		  	if (m_GenerationMode == GenerationMode.VERSIONED)
		  	{
		  		if (m_VersioningHelper == null)
		  		{
		  			throw new IllegalStateException ();
		  		}
		  		
		  		mPckgName = m_VersioningHelper.getVersion (mExcpType);
		  		
		  		// The unversioned id must be saved before the next line overwrites mName.
		  		m_genericClassName = mName;
		  		
		  		mName = m_VersioningHelper.getVersionedClassName (mExcpType);
		  		mBaseType = m_VersioningHelper.getVersionedExceptionType (mExcpType.getBaseType());
		  	}
		  	else
		  	{
			    // Package name
			  	mPckgName = CodeGenUtil.getPackageName( name );
			  	mBaseType = mExcpType.getBaseType();
		  	}
		  	

		  	// m_javadocVersion stays empty when the description already contains a version tag.
		  	if (isVersioned ())
		  	{
		  		if ( ! VersioningHelper.containsVersionTag (getJavaDoc()) )
		  		{
		  			m_javadocVersion = m_version;
		  		}
		  	}
		  	
		  	// This is reset to true; addField clears it as soon as one of the type's own fields is
		  	// kept.
		  	mCallSuperCons = true;
		  	
		  	// This must run after the generation mode and helper are set, because addField checks
		  	// the mode and base lookup uses the helper.
		  	buildFieldLists();

	  	}      
  	}
  }//prepareView

  
	/**
	 * Returns the exception type's fields for the view. It returns the fields defined in this exception type 
	 * @return exception type's fields
	 */  
  public ExcpFieldView[] getAllFields() {
    return(allFields.toArray(new ExcpFieldView[] {}));
  }

  
	/**
	 * Returns the effective exception type's fields for the view. It returns the fields defined for this exception type and inherited exception types.
	 * @return exception type's fields
	 */  
  public ExcpFieldView[] getAllFieldsIncludingInherited() {
    return(AllFieldsIncludingInherited.toArray(new ExcpFieldView[] {}));
  }

  
  /**
   * Get exception type's field in string format rearranged as parameters in the constructor,
   * for example: int myField, String myOtherField ...
   * @return string with the exception type's fields
   */
  public String getParamStr() { return mParamStr.toString();}

  
  /**
   * Get superclass's field in string format rearranged as parameters in call to superclass,
   * for example: super(myField, myOtherField ...)
   * @return string with the superclass's fields
   */
  public String getSuperFieldsStr() { return mSuperFieldsStr.toString();}
  
  
  /**
   * Returns a boolean indicating if call the super constructor is required or not.
   * @return a boolean indicating if call the super constructor is required or not.
   */
  public boolean isCallSuperCons (){return mCallSuperCons;}

    
  /**
   * Prepares exception type's fields for rendering
   * It recursively goes over the base exception type (if exists)
   * to get all the fields included in it
   */
  private void buildFieldLists() {
  	
  	// Inherited fields are collected from the topmost base down to the direct base.
  	ArrayList <Field> inhFields = new ArrayList <Field>();
  	
    buildInheritedFields(mExcpType, inhFields);
    
    // Inherited fields are added first, so mParamStr and the inherited-inclusive list put base
    // fields before the type's own fields.
    for (Field f : inhFields) {	
      addField(f, true);  
    }
    
    for (Field f : mExcpType.getFields() ) {
      addField(f, false);
    }
    
  }//buildFieldList
  
  
  /**
   * In versioned mode, deprecated fields are dropped. A String field named "message" (in any case)
   * is skipped everywhere. Every kept entry ends with ", ", so the strings carry a trailing
   * separator. Example: inherited String detail plus own int code gives mParamStr "String detail,
   * int code, " and mSuperFieldsStr "detail, ".
   */
  private void addField (Field field, boolean inhField) {
  	
  	if (isVersionedMode () && field.isDeprecated ())
  	{
  		return;
  	}
  	
  	ExcpFieldView fieldView = new ExcpFieldView(field, mConfig);
  	if ( ! ( (fieldView.getType().equals("String") || fieldView.getType().equals("java.lang.String")) &&
			fieldView.getName().equalsIgnoreCase("message") ) ) {
  			if (!inhField) {
  				allFields.add(fieldView);
  				AllFieldsIncludingInherited.add(fieldView);
  				mCallSuperCons = false;
  			}
  			else {
  				AllFieldsIncludingInherited.add(fieldView);  				
  				mSuperFieldsStr.append(fieldView.getName()).append(", ");
  			}
  			mParamStr.append(fieldView.getType()); 
  			if (fieldView.isArray())
  				mParamStr.append(fieldView.getArrayStr());
  			mParamStr.append(" ");
  			mParamStr.append(fieldView.getName()); 
  			mParamStr.append(", ");
  	}  	
  }
  
  
  /**
   * Recursion happens before the base's own fields are added, which yields base-most-first order.
   * The walk ends when a base id is null, blank or unresolvable.
   */
  private void buildInheritedFields(ExceptionType exType, ArrayList <Field> fieldList)
  {
    if (exType != null) {
      String base = exType.getBaseType();
      
      ExceptionType baseType = getExceptionType (base);
      
      if (baseType != null) {
        buildInheritedFields(baseType, fieldList);
        Collections.addAll(fieldList, baseType.getFields());
      }
    }
  }
  
  
  /**
   * A null or blank id returns null. The helper is used whenever present, regardless of mode.
   * Otherwise a RepositoryException yields null, which silently ends the inheritance walk.
   */
  private ExceptionType getExceptionType (String id)
  {
  	if (id == null)
  	{
  		return null;
  	}
  	
  	id = id.trim ();
  	if (id.length () == 0)
  	{
  		return null;
  	}
    if (m_VersioningHelper != null)
    {
    	return m_VersioningHelper.getException(id);
    }
    else
    {
    	try
    	{
    		return (mFRep.loadExceptionType(id, false));
    	}
    	catch (RepositoryException ex){
    	}
    }
    
    return null;
  }//getExceptionType
  
	
	/**
	 * Returns true if generation mode is versioned.
	 * @return true if generation mode is versioned
	 */
	public boolean isVersionedMode ()
	{
		return m_GenerationMode == GenerationMode.VERSIONED;
	}


	/**
	 * Returns the class javadoc version.
	 * @return the class javadoc version
	 */
	public String getJavadocVersion ()
	{
		return m_javadocVersion; 
	}


	/**
	 * Returns true if the exception is versioned.
	 * @return true if the exception is versioned 
	 */
	public boolean isVersioned ()
	{
		return ! m_version.isEmpty();
	}
	
	
	
  /**
   * Returns definition of versioned exception implementation.
   * @return the definition of versioned exception implementation
   */
  public String getVersionedExcpTypeImpl() 
  {
  	// The clause starts on a new indented line and ends with a space, so it fits between the class
  	// header and its body.
  	if (isVersionedMode ())
  	{
  		return "\n"
  			+ "      implements " + VersionedException.class.getName() + " ";
  	}
  	return "";
  }

  
  /**
   * Returns true if type conversion map implementation is required.
   * @return true if type conversion map implementation is required
   */
  public boolean requiresConversionMap () 
  {
  	// Only the type's own fields are checked. getVersionedKind throws outside versioned mode, so
  	// call this only in that mode.
  	for (ExcpFieldView f : getAllFields())
  	{
  		if (f.getVersionedKind () != VersioningHelper.VersionedKind.SIMPLE.ordinal())
  		{
  			return true;
  		}
  	}
  	return false;
  }
  
  
  /**
   * Returns placeholder parameter names (p0, p1, ...) for all fields including inherited ones.
   * @return comma separated parameter names, or an empty string if there are no fields
   */
  public String getObjParamStr ()
  {
  	// This counts inherited and own fields that survived addField. Example: three fields give "p0,
  	// p1, p2, " with a trailing separator.
  	int len = getAllFieldsIncludingInherited().length;
  	if (len == 0) return "";
  	StringBuilder b = new StringBuilder ();
  	for (int i=0; i<len; i++)
  	{
  		b.append ('p');
  		b.append (i);
  		b.append (", ");
  	}
  	return b.toString();
  }

  
	/**
	 * Gets the complete name of the generic class
	 * @return generic class name of this type
	 */
  public String getGenericClassName () {
  	
  	// Empty unless generated in versioned mode.
  	return m_genericClassName;
  }
	
  
  /**
   * This requires a helper, and every own field must have versioned type info, otherwise it throws
   * IllegalStateException. Data types are deduplicated through a HashSet, so the order of the
   * returned names is not defined.
   */
  public List <String> getVersionedDataTypes ()
  {
  	if (m_VersioningHelper == null)
  	{
  		throw new IllegalStateException();
  	}
  	
  	Set<DataType> dataTypes = new HashSet<DataType>();
  	for (ExcpFieldView f : getAllFields()) {
  		VersioningHelper.VersionedTypeInfo typeInfo = f.getVersionedTypeInfo ();
  		if (typeInfo == null)
  		{
  			throw new IllegalStateException();
  		}
  		typeInfo.getAllDataTypes (dataTypes);
  	}
  	
  	if (dataTypes.isEmpty()) {
  		// This returns an immutable empty list when no field refers to a data type.
  		return Collections.<String>emptyList();
  	}
  	
  	List <String> ret = new ArrayList<String> ();
  	for (DataType dtp : dataTypes) {
  		ret.add (m_VersioningHelper.getVersionedClassName (dtp));
  	}
  	
  	return ret;
  }
  
  
}//ExceptionTypeView

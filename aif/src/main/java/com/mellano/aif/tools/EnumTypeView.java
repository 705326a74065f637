package com.mellano.aif.tools;

import mellano.core.util.CodeGenUtil;

import com.mellano.aif.datamodel.EnumType;
import com.mellano.aif.datamodel.EnumTypeValue;
import com.mellano.aif.datamodel.Str;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The EnumTypeView class provides data for the enum types
 * generation.
 * It uses an EnumType object from the data model as an input
 * and provides access to the information that is used in the
 * enum code generation templates.
 */

public class EnumTypeView extends ClassLevelAnnotateableModelObjectView{


  /**
   * Java implements an extends phrase before base types.
   */
  static String EXTENDS_STR = "extends "; 


  /**
   * The enum type for which the view is created.
   */
  private EnumType mEnumType; 


  /** Javadoc text for this enum type. */
  private String mJavaDoc = "";


  /** Is this type deprecated? */
  private boolean mDeprecated = false;


  /** Text explaining the deprecation */
  private String mDeprDesc = "";


  /** Base type string (if present) */
  private String mExtendsStr = "";


  /** Type name without package name and generics arguments */
  private String mShortType = "";


  /** Package name that this enum type belongs to. */
  private String mPckgName = "";
  
  
  /** The serial UID string.*/
  private String mSerialId = "";
  
  
  private EnumTypeValue[] enumValues;
  
  
  private FileRepository mFRep;
  
  
  private FileRepository[] mLinkedFReps;


	/** The complete name of this type. */
	private String mName = "";

	
	/**
	 * Constructor.
	 * @param enType the enum type for which to generate the view
	 */
	public EnumTypeView(EnumType enType, FileRepository frep, 
		FileRepository[] lnkFreps)
	{
		this (enType, frep,lnkFreps, null);
	}

	public EnumTypeView(EnumType enType, FileRepository frep, 
			FileRepository[] lnkFreps, Config config)
	{
		super (enType, config);
		
		mEnumType = enType;
		mFRep = frep;
		mLinkedFReps = lnkFreps;
    
		// Runs last because prepareConst reads mFRep and mLinkedFReps, which must already be
		// assigned.
		prepareView();
	}


	/**
	 * Returns the JavaDoc comments specified for this enum type.
	 * @return JavaDoc comments (without the comment line signs)
	 */
	public String getJavaDoc() { return mJavaDoc; }


	/**
	 * Returns the deprecated attribute specified for this enum type.
	 * @return a boolean indicating if this enum type is deprecated
	 */
	public boolean isDeprecated() { return mDeprecated; }


  /**
   * Returns the deprecated description text of this enum type.
   * @return deprecated description 
   */
  public String getDeprDesc() { return mDeprDesc; }

 
 	/**
  	* Returns the extension string.
  	* If no base type is used for the enum type, the returned string is
  	* empty ("").
  	* @return string indicating the base type
  	*/
  public String getExtendsStr() { return mExtendsStr; }

 
 
  /**
   * Returns the type without package name and generic arguments.
   * @returns short type of the enum type
   */
  public String getShortType() { return mShortType; }


  /**
   * Returns the name of the package where this enum type belongs.
   * @returns package name of the enum type
   */
  public String getPckgName() { return mPckgName; }
  
  
  /**
   * Returns the Serial Version UID.
   * @return the serial Version Id.
   */
  public String getSerialId () {return mSerialId;}


  
	/**
	 * Gets the complete name of this type.
	 * @return complete name of this type
	 */
  public String getName ()
  {
  	return mName;
  }

  
  /**
   * Returns all values defined for this enum type.
   * @return array of EnumTypeValue values defined for this enum type.
   */
  public EnumTypeValue[] getValues(){
  	return this.enumValues;
  }
  


	/**
	 * Returns the number of values defined for this enum type.
	 * @return number of values, or 0 if no values were prepared
	 */
	public Integer getValuesLength() {
		if(enumValues == null ) 
			return 0;
		
		return enumValues.length;
	}

  
  /**
   * Prepares the view strings from the enum type data
   */
  private void prepareView() {
  	
  	if( mEnumType != null ){
  		String name = Str.safe(mEnumType.getId());
  		// A null type or a blank id leaves every string empty and enumValues null, so getValues
  		// returns null while getValuesLength returns 0.
  		if(name.trim().length()>0){
	  		
	  		 // SERIAL UID
	  		this.mSerialId = CodeGenUtil.generateSerialVerUidString(name);
        
	  		// JavaDoc
	  		mJavaDoc = Str.safe(mEnumType.getDescription());
        
	  		// Deprecated
	  		mDeprecated = mEnumType.isDeprecated();
        
	  		// Deprecated Description string
	  		mDeprDesc = Str.safe(mEnumType.getDeprecatedDescription());
        
  			// Extends string
	  		// The base type is used if one exists.
	  		// EXTENDS_STR is used if the baseType exists (variable length is not zero)
	  		mExtendsStr = Str.safe(AdtGenUtil.getClassName( mEnumType.getBaseType()));
	  		// A non-blank base class name X becomes "extends X". A missing base leaves the empty
	  		// string, so templates can print it unconditionally.
	  		if (mExtendsStr.trim().length() > 0) {
	  			mExtendsStr = EXTENDS_STR + mExtendsStr; 
	  		}

        
	  		// Type name without package name
	  		mShortType = CodeGenUtil.getClassName( name );
        
	  		// Package name
	  		mPckgName = CodeGenUtil.getPackageName( name );
	    	
	  		// Type name
	  		mName = mEnumType.getId();
        
	  		//Prepare list of constants.
	  		prepareConst();
  		
  		}      
  	}
  }//prepareView

  
  private void prepareConst(){
  	if(this.mEnumType != null){
    	ArrayList <EnumTypeValue> enumConst = new ArrayList <EnumTypeValue> ();
  		
  		// Own values are added before base values, so a base value with the same name as an own
  		// value is dropped.
  		addValues (this.mEnumType.getValues(), enumConst);
  		
  		getBaseValuesFromBaseType (this.mFRep, this.mEnumType, enumConst);
  			
  		// After this point enumValues is never null. A type without values yields an empty array.
  		this.enumValues = enumConst.toArray(EnumTypeValue.EMPTY_ARRAY);
  		
  	}
  }
  
  
  /**
   * Walks the base-type chain depth first, appending each ancestor's values under the
   * first-name-wins rule of addValues.
   */
  private void getBaseValuesFromBaseType (FileRepository frep, EnumType entp, ArrayList <EnumTypeValue> enumVal) {
	
	if (entp != null) {
		String base = entp.getBaseType();
		if(base != null && base.trim().length()>0) {
			EnumType baseType;
			try {
				baseType = frep.loadEnumType(base, false);
				EnumTypeValue [] vals = baseType.getValues();
				addValues (vals, enumVal);	
				getBaseValuesFromBaseType (frep, baseType, enumVal);					
			}
			catch (RepositoryException ex) {
				// Only a miss in the primary repository falls back to the linked ones. A miss
				// inside a linked repository ends that branch instead of starting another round
				// over all linked repositories.
				if (frep == mFRep)
					getBaseValuesFromRefProj (entp, enumVal);
			}
		}
	}
  }
  
  
  private void getBaseValuesFromRefProj (EnumType entp, ArrayList <EnumTypeValue>  enumVal)
  {
  	if (mLinkedFReps != null && mLinkedFReps.length > 0)
  	{
  		for (int i=0; i<mLinkedFReps.length; i++)
  		{
  			// Repositories with the same root as the primary one are skipped, since the lookup
  			// there has already failed.
  			if ( ! mFRep.getRoot().equals(mLinkedFReps[i].getRoot()))
  			{
  				// Passes the derived type, so its base name is looked up again from scratch in the
  				// linked repository.
  				getBaseValuesFromBaseType (mLinkedFReps[i], entp, enumVal);
  			}
  		}
  	}	
  }
  
  
  /**
   * Skips any value whose name is already in enumVal. When enumVal is empty, the whole array is
   * added without that check, so duplicate names inside vals itself are kept.
   */
  private void addValues (EnumTypeValue[] vals, ArrayList <EnumTypeValue> enumVal)
  {
  	boolean toAdd;
    	
  	if (vals != null && vals.length > 0)
  	{
  		if(!enumVal.isEmpty() ) { 		
  			for (int i=0; i<vals.length; i++) {
  				toAdd = true;
  				for (int j=0; j<enumVal.size(); j++) {
  					if(vals[i].getName().equals(enumVal.get(j).getName())){
  						toAdd = false;
  						break;
  					}
  				}
  				
  				if(toAdd)
  					enumVal.add (vals[i]);
  			}
  		}
  		else
  			enumVal.addAll(Arrays.asList(vals));
  	}
  }
  
  
  
}//EnumTypeView

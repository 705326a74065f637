/*
 * Value map model that carries one method index per mapping direction and several helper values,
 * and reports which of its attribute names are transient. getTransientAttributes starts from one
 * shared list and, once a direction is known, adds the method index of the other direction, so the
 * caller gets a set that depends on the direction. The four expression and condition setters write
 * inherited fields and turn empty strings into null. getXmlId ties the XML id to the object name.
 */
package com.mellano.aif.datamodel.postmapping;

import mellano.epi.datamanager.Direction;

import com.mellano.aif.datamodel.DoNotSave;
import com.mellano.aif.datamodel.ValueMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SnapValueMap extends ValueMap implements SnapReflector
{
	/**
	 * Auto generated serial UID
	 */
	private static final long serialVersionUID = -962563457528762063L;


	protected static final String xmlSymbolicFilterCN
		= "mellano.epi.datamanager.xmldatastore.filter.FilterUtility::symbolicMap(Ljava.lang.Object;Ljava.lang.Object;)V";
	

	private static final String javaNameCN = "mellano.epi.datamanager.ValueMap";
	
	/**
	 * Fixed-size list from Arrays.asList, shared by every instance and returned as-is when no
	 * direction is set; add or remove on it throws UnsupportedOperationException, and a set would
	 * change it for all instances, so callers must not modify what they receive.
	 */
	protected static final List<String> transientAttrs = Arrays.asList
		( "ObjName"                         , "ToDomainDataMap"
		, "ToIntermediateDataMap"           , "ToDomainFilter"
		, "ToIntermediateFilter"            , "ToDomainExpr"
		, "ToIntermediateExpr"              , "ToDomainCondition"
		, "ToIntermediateCondition"         , "ToDomainArrayElement"
		, "ToIntermediateArrayElement"      , "ToDomainIsJavaExpr"
		, "ToIntermediateIsJavaExpr"        , "ToDomainIsJavaCond"
		, "ToIntermediateIsJavaCond"        , "ToDomMthdCallStr"
		, "ToIntMthdCallStr"                , "PackageOfDefiningDataMap"
		, "MapsDomainListAtr"               , "RelVMapRef"
		, "AtrNamePadded"                   , "IsConstraint"
		, "ToDomainPageSize"                , "ToDomainPageNumber"
		, "ToIntermediatePageSize"          , "ToIntermediatePageNumber"
		, "Id"								, "Description"
		, "DateModified"					, "State"
		, "BaseCustomizationLevel"			, "CustomizationLevel"
		, "IntermediateDescription"			, "DomainDescription"
		, "FromSdk"							
		);


	// Not transient properties.

	private int toDomainMethodIndex       = 0;
	/**
	 * Both indexes start at 0. With intermediateToBizCN only the to-domain index stays out of the
	 * transient list, and with bizToIntermediateCN only the to-intermediate index does; with any
	 * other direction both stay out.
	 */
	private int toIntermediateMethodIndex = 0;

	// Transient properties.

	private String toDomMthdCallStr = null;
	private String toIntMthdCallStr = null;

	/**
	 * Each of these fields, and the two call strings above, is named in transientAttrs under its
	 * capitalized property name.
	 */
	private String packageOfDefiningDataMap = null;
	private boolean atrNamePadded = false;
	private boolean mapsDomainListAtr = false;
	private SnapRelationalValueMap relVMapRef = null;
	
	
	@DoNotSave
	public Collection<String> getTransientAttributes()	{
		// Defaults to the shared list, which is returned unchanged when the direction is neither
		// of the two values checked below.
		List<String> transAtrs = transientAttrs;

		// Just to be sure that we are truly controlling input versus
		// output, don't bother recording the other when a direction
		// is known.
		
		if (getDirection()==Direction.intermediateToBizCN)	{
			// Copies before adding because the shared list is fixed size and because changing it
			// would affect every instance; each known-direction call builds a new list.
			transAtrs = new ArrayList<String>(transientAttrs);
			transAtrs.add("ToIntermediateMethodIndex");
		} else
		if (getDirection()==Direction.bizToIntermediateCN)	{
			transAtrs = new ArrayList<String>(transientAttrs);
			transAtrs.add("ToDomainMethodIndex");
		}	// if (getDirection()==Direction.intermediateToBizCN)
					
		return transAtrs;
		
	}	// getTransientAttributes

	public void setToDomainExpr(String expr)	{
		// An empty string is stored as null, so "" and null read back the same, while a blank such
		// as " " is kept as given; the three setters below follow the same rule.
		if (expr != null && expr.length() == 0)
		{
			expr = null;
		}
		// Writes the inherited field directly, with no other check.
		this.toDomainExpr = expr;
	}	// setToDomainExpr

	public void setToIntermediateExpr(String expr)	{
		if (expr != null && expr.length() == 0)
		{
			expr = null;
		}
		this.toIntermediateExpr = expr;
	}	// setToIntermediateExpr

	public void setToDomainCondition(String expr)	{
		if (expr != null && expr.length() == 0)
		{
			expr = null;
		}
		this.toDomainCondition = expr;
	}	// setToDomainCondition

	public void setToIntermediateCondition(String expr)	{
		if (expr != null && expr.length() == 0)
		{
			expr = null;
		}
		this.toIntermediateCondition = expr;
	}	// setToIntermediateCondition
	

	
	@DoNotSave
	public String getClassName()	{
		// Returns a fixed class name, not this object's runtime class.
		return javaNameCN;
	}	// getClassName
	
	@DoNotSave
	public boolean getConstraint()	{
		// Has no field of its own; the value comes from getIsConstraint.
		return getIsConstraint();
	}	// getConstraint
	
	/**
	 * There is nothing to store because getConstraint reads getIsConstraint, so a call here never
	 * changes what getConstraint returns.
	 */
	public void setConstraint(boolean value)	{
		// Intentionally a no-op.
	}	// setConstraint
	
	@DoNotSave
	public boolean isAtrNamePadded()	{
		return atrNamePadded;
	}	// isAtrNamePadded

	@DoNotSave
	public int getToDomainMethodIndex()	{
		return toDomainMethodIndex;
	}	// getToDomainMethodIndex
	
	public void setToDomainMethodIndex(int toDomainMethodIndex)	{
		this.toDomainMethodIndex = toDomainMethodIndex;
	}	// setToDomainMethodIndex
	
	@DoNotSave
	public String getToDomMthdCallStr()	{
		return toDomMthdCallStr;
	}	// getToDomMthdCallStr
	
	public void setToDomMthdCallStr(String toDomMthdCallStr)	{
		this.toDomMthdCallStr = toDomMthdCallStr;
	}	// setToDomMthdCallStr
	
	@DoNotSave
	public int getToIntermediateMethodIndex()	{
		return toIntermediateMethodIndex;
	}	// getToIntermediateMethodIndex
	
	public void setToIntermediateMethodIndex(int toIntermediateMethodIndex)	{
		this.toIntermediateMethodIndex = toIntermediateMethodIndex;
	}	// setToIntermediateMethodIndex
	
	@DoNotSave
	public String getToIntMthdCallStr()	{
		return toIntMthdCallStr;
	}	// getToIntMthdCallStr
	
	public void setToIntMthdCallStr(String toIntMthdCallStr)	{
		this.toIntMthdCallStr = toIntMthdCallStr;
	}	// setToIntMthdCallStr

	@DoNotSave
	public String getPackageOfDefiningDataMap()	{
		return packageOfDefiningDataMap;
	}	// getPackageOfDefiningDataMap
	
	public void setPackageOfDefiningDataMap(String packageOfDefiningDataMap)	{
		this.packageOfDefiningDataMap = packageOfDefiningDataMap;
	}	// setPackageOfDefiningDataMap
	
	public void setAtrNamePadded(boolean atrNamePadded)	{
		this.atrNamePadded = atrNamePadded;
	}	// setAtrNamePadded

	@DoNotSave
	public boolean isMapsDomainListAtr()	{
		return mapsDomainListAtr;
	}	// isMapsDomainListAtr

	public void setMapsDomainListAtr(boolean mapsDomainListAtr)	{
		this.mapsDomainListAtr = mapsDomainListAtr;
	}	// setMapsDomainListAtr
	
	@DoNotSave
	public SnapRelationalValueMap getRelVMapRef()	{
		return this.relVMapRef;
	}	// getRelVMapRef
	
	public void setRelVMapRef(SnapRelationalValueMap relVMapRef)	{
		this.relVMapRef = relVMapRef;
	}	// setRelVMapRef

	
	/**
	 * Returns the name of the value map as its XML id.
	 */
	@DoNotSave
	public final String getXmlId()
	{
		// Declared final, so every subclass, including the XML value map, uses the object name as
		// its XML id; a null name gives a null id.
		return getObjName();
	}

}

package com.mellano.aif.datamodel.postmapping;

import com.mellano.aif.datamodel.DataMap;
import com.mellano.aif.datamodel.OmdObject;

/**
 * <P>
 * Snap Object for a query method
 * </P>
 */
public class SnapQueryMethod extends OmdObject {

  private static final long serialVersionUID = -1016238277183767887L;

  /**
   * Held in this field rather than the inherited object name. getName() overrides the base method
   * and returns this value.
   */
  private String name;
  private String querySelect;
  private String queryWhere;
  private String returnType;
  private String sourceClass;
  /**
   * False until setIsCollection is called.
   */
  private boolean isCollection;
  /**
   * Null until setDatamap is called; any DataMap subclass is accepted.
   */
  private DataMap datamap;
  
  /**
   * Null until setparams is called. getparams returns this array itself, not a copy.
   */
  private SnapQueryParameter[] params;
  
 

  /** Get the method name */
  @Override
  public String getName() {
    return name;
  }


  /** Set the method name */
  public void setName(String value) {
    name = value;
  }

  /** Get the query selection */
  public String getQuerySelect() {
    return querySelect;
  }


  /** Set the query selection */
  public void setQuerySelect(String value) {
    querySelect = value;
  }


  /** Get the query WHERE clause */
  public String getQueryWhere() {
    return queryWhere;
  }


  /** Set the query WHERE clause */
  public void setQueryWhere(String value) {
    queryWhere = value;
  }


  /** Get the return type */
  public String getReturnType() {
    return returnType;
  }


  /** Set the return type */
  public void setReturnType(String value) {
    returnType = value;
  }

  /** Get Source Class*/
  public String getSourceClass() {
    return sourceClass;
  }


  /** Set Source Class */
  public void setSourceClass(String value) {
    sourceClass = value;
  }

  /** Get IsCollection */
  public boolean getIsCollection() {
    return isCollection;
  }


  /** Set IsCollection */
  public void setIsCollection(boolean value) {
    isCollection = value;
  }

  /** Get DataMap */
  public DataMap getDatamap() {
    return datamap;
  }


  /** Set DataMap */
  public void setDatamap(DataMap value) {
    datamap = value;
  }


  
  

  /** Get query parameters */
  public SnapQueryParameter[] getparams() {
    return params;
  }


  /** Set query parameters */
  public void setparams(SnapQueryParameter[] value) {
    params = value;
  }
 
 

} // end SnapQueryMethod class

/*
 * Abstract base for connector snap objects: the object name serves as both the XML id and the
 * reflector name, and a shared list names the inherited attributes reported as XML-transient.
 */
package com.mellano.aif.datamodel.postmapping;

import com.mellano.aif.datamodel.OmdObject;

/**
 * <P>
 * Snap Object for the abstract Connector object
 * </P>
 */

public abstract class SnapConnector extends OmdObject
    implements SnapReflector {

  /**
   * Built once when the class loads and shared by every subclass instance; getTransientAttributes
   * returns this same collection, not a copy.
   */
  protected static final java.util.Collection transientAttrs = setupTransients();

  private String description = null;

  /** Make xmlTransient */
  public java.util.Collection getTransientAttributes() {
    return transientAttrs;
  } 


  /** Return the XML id */
  public final String getXmlId() {
    return getObjName();
  } 


  public void setDescription(String value) {
      description = value;
  }

  public String getDescription() {
      return description;
  }


  /** Implement SnapReflector */
  @Override
  public String getName() {
    return getObjName();
  }

  /**
   * Writes the object name, so it also changes what getName and getXmlId return.
   */
  public void setName(String value) {
    setObjName(value);
  }
  
  private static java.util.Collection setupTransients() {
  	java.util.List<String> list = new java.util.ArrayList<String>();
  	list.add("ObjName");
  	list.add("Description");
  	list.add("Id");
  	list.add("Description");
  	list.add("DateModified");
  	list.add("State");
  	list.add("BaseCustomizationLevel");
  	list.add("CustomizationLevel");
  	list.add("FromSdk");
  	return list;  
  
  }


} // end SnapConnector abstract class

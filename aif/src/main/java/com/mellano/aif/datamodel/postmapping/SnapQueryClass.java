package com.mellano.aif.datamodel.postmapping;

import com.mellano.aif.datamodel.OmdObject;

/**
 * Snap Object for the QueryClass
 * </P>
 */

public class SnapQueryClass extends OmdObject {

  private static final long serialVersionUID = -1841161573822960196L;
  /**
   * All fields are null until set, and the getters return the stored references as they are.
   */
  private String pkgName;
  private String component;
  /**
   * getMethods returns this array itself, not a copy.
   */
  private SnapQueryMethod[] methods;
  private String javaFileTarget;
 


  /** Get the package name */
  public String getPkgName() {
    return pkgName;
  }


  /** Set the package name */
  public void setPkgName(String value) {
    pkgName = value;
  }


  /** Get the Component */
  public String getComponent() {
    return component;
  }


  /** Set the Component */
  public void setComponent(String value) {
    component = value;
  }

  /** Get the Methods */
  public SnapQueryMethod[] getMethods() {
    return methods;
  }


  /** Set the Methods */
  public void setMethods(SnapQueryMethod[] value) {
	methods = value;
  }
  
  /** Get the Java File Target */
  public String getJavaFileTarget() {
	return javaFileTarget;
  }


  /** Set the Java File Target */
  public void setJavaFileTarget(String value) {
	javaFileTarget = value;
  }


} // end SnapQueryClass class

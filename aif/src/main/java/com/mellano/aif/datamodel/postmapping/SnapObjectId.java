package com.mellano.aif.datamodel.postmapping;

/** 
* Base class for data-modeled objects
*/
public abstract class SnapObjectId {
	 private String snapId = null;

  /**
   * Set the objects UID
   */
  public final void setObjName(String id) {
    snapId = id;
  }

  
  /**
   * Return the objects UID
   */
  public final String getObjName() {
    return snapId;
  }


  /**
   * Compare objects
   */
  public final boolean equals(Object obj) {
    // Equality needs the same runtime class, so two different subclasses with the same id are
    // never equal. Two null ids count as equal.
    if (obj != null && getClass().equals(obj.getClass())) {
      String otherId = ((SnapObjectId)obj).snapId;
      return snapId == null ? otherId == null : snapId.equals(otherId);
    } 
    return false;
  }


  /**
   * Return a hash code consistent with equals
   */
  public int hashCode() {
    return snapId == null ? 0 : snapId.hashCode();
  }


  /**
   * Return a string representation of the obj containing its short class
   * name and its UID
   */
  public final String toString() {
    String clsName = getClass().getName();
    // Drops everything up to and including the last ".Snap", so a class named
    // ...postmapping.SnapQueryParameter prints as QueryParameter.
    String shortName = 
      clsName.substring(clsName.lastIndexOf(".Snap") + 5); 
  
    return shortName + ":\"" + getObjName() + "\""; 
  }

}

package com.mellano.aif.datamodel.postmapping;

import com.mellano.aif.datamodel.DoNotSave;

/**
 * <P>
 * Snap Object for the datamap RelationalDataMap object
 * </P>
 */

public class SnapRelationalDataMap extends SnapDataMap {

  private static final long serialVersionUID = -9083685454100514744L;

  private static final String javaNameCN = "mellano.epi.datamanager.RelationalDataMap";

  
  /** Return java name */
  @Override
  @DoNotSave
  public String getClassName() {
    // A relational map keeps all SnapDataMap state and transient rules and differs only in the
    // class name it reports.
    return javaNameCN;
  }

} // end SnapRelationalDataMap class

package com.mellano.aif.datamodel.postmapping;

import com.mellano.aif.datamodel.DoNotSave;

/**
 * <P>
 * Snap Object for the StoredProcedureConnector
 * </P>
 */

public class SnapStoredProcedureConnector extends SnapConnector {

  private static final long serialVersionUID = 6302964925645026621L;

  /**
   * Fully qualified class name for this connector type. Unlike the Jdbc and Cbo connectors, it has
   * no applyOrdered flag.
   */
  private static final String javaNameCN = "mellano.epi.datamanager.storedproc.StoredProcedureConnector";


  /**
   * Stays null until setDataSourceName is called.
   */
  private String dataSourceName = null;


  /** Return Java name */
  @DoNotSave
  public String getClassName() {
    return javaNameCN;
  } 


  /** Set the data source name */
  public void setDataSourceName(String value) {
    dataSourceName = value;
  }


  /** Get the data source name */
  public String getDataSourceName() {
    return dataSourceName;
  }


} // end SnapStoredProcedureConnector class

package com.mellano.aif.datamodel.postmapping;

/**
 * <P>
 * Snap Object for the CboConnector
 * </P>
 */

public class SnapCboConnector extends SnapConnector {

  private static final long serialVersionUID = -3036273254514813349L;

  /**
   * Fully qualified class name returned by getClassName() for this connector type.
   */
  private static final String javaNameCN = "mellano.epi.datamanager.clarify.CboConnector";

  /**
   * Stays null until setDataSourceName is called.
   */
  private String dataSourceName = null;

  /**
   * False until setApplyOrdered is called.
   */
  private boolean applyOrdered;

  /** Return Java name */
  public String getClassName() {
    return javaNameCN;
  } 


  /** Set the apply order baby */
  public void setApplyOrdered(boolean value) {
    applyOrdered = value;
  }


  /** Get the ApplyOrdered bool */
  public boolean getApplyOrdered() {
    return applyOrdered;
  }


  /** Set the data source name */
  public void setDataSourceName(String value) {
    dataSourceName = value;
  }


  /** Get the data source name */
  public String getDataSourceName() {
    return dataSourceName;
  }


} // end SnapCboConnector class

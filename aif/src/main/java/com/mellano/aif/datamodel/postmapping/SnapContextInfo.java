package com.mellano.aif.datamodel.postmapping;

import com.mellano.aif.datamodel.ContextInfo;

/**
* <P>
* Snap Object for the datamap ContextInfo object
* </P>
*/

public class SnapContextInfo extends ContextInfo {

  /**
   * Adds no state to ContextInfo; only the serial version id is declared here.
   */
  private static final long serialVersionUID = 3223647843054761207L;


} // end SnapContextInfo class

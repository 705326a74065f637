package com.mellano.aif.datamodel.postmapping;

import com.mellano.aif.datamodel.DefaultValue;

/**
 * <P>
 * Snap Object for the datamap DefaultValue object
 * </P>
 */

public class SnapDefaultValue extends DefaultValue {

  /**
   * Adds no state to DefaultValue; only the serial version id is declared here.
   */
  private static final long serialVersionUID = 5529351093907240847L;

}

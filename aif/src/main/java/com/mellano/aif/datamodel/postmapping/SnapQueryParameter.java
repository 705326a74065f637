package com.mellano.aif.datamodel.postmapping;

import com.mellano.aif.datamodel.OmdObject;

/**
 * Snap Object for the QueryParameter (a parameter of a <code>SnapQueryMethod</code>; not
 * currently supported by the data map generator).
 * </P>
 */

public class SnapQueryParameter extends OmdObject {

  /**
   * This class declares no state of its own; everything comes from OmdObject.
   */
  private static final long serialVersionUID = 1L;
}

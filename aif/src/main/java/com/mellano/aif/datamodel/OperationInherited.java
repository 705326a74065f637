/*
 * OperationRef subtype that adds nothing; the constructor only passes its arguments on.
 */
package com.mellano.aif.datamodel;

public class OperationInherited extends OperationRef {

  public OperationInherited(Operation original, ModelObject container) {
    super(original, container);
  }

}

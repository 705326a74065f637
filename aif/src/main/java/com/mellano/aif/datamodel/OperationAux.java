/*
 * Marks the operation references that Operation.isAuxiliary reports as auxiliary.
 */
package com.mellano.aif.datamodel;

public class OperationAux extends OperationRef {

  public OperationAux(Operation original, ModelObject container) {
    super(original, container);
  }

}

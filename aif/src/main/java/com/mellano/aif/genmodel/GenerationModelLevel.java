package com.mellano.aif.genmodel;

import com.mellano.aif.datamodel.AifProject;
import com.mellano.aif.datamodel.ArtifactContainer;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.InterfaceAux;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.OperationAux;

/**
 * This enumeration represents the different generation model levels - The entry level for generation.
 *
 */
public enum GenerationModelLevel {
  
  Project,
  Interface,
  Operation,
  AuxInterface,
  AuxOperation;
  
  
  /**
   * Derives the Generation Model Level from the specified artifact container
   * @param ac
   * @return Generation Model Level, or null if the container's exact class is not one of the known levels
   */
  public static GenerationModelLevel getLevel(ArtifactContainer ac) {
    // Compares exact classes, so a subclass of any of these containers yields null, not its
    // parent's level. ac must not be null.
    Class<? extends ArtifactContainer> cls = ac.getClass();
    if (cls == AifProject.class) return Project;
    if (cls == Interface.class) return Interface;
    if (cls == Operation.class) return Operation;
    if (cls == InterfaceAux.class) return AuxInterface;
    if (cls == OperationAux.class) return AuxOperation;
    return null;
  }

}

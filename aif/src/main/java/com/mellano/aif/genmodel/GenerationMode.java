package com.mellano.aif.genmodel;

import java.util.EnumSet;
import java.util.Set;

/**
 * Generation modes as defined by {@link Artifact}
 *
 */
public enum GenerationMode {
  
  /**
   * Generic  mode specifies artifacts that generate generic, non-versioned sources.
   */
  GENERIC,
  
  /**
   * Versioned mode specifies artifacts that generate versioned sources
   */
  VERSIONED;
  
  /**
   * Defines a set containing only the {@link #GENERIC} mode
   */
  public final static Set<GenerationMode> GENERIC_ONLY = EnumSet.of(GENERIC);
  
  
  /**
   * Defines a set containing only the {@link #VERSIONED} mode
   */
  public final static Set<GenerationMode> VERSIONED_ONLY = EnumSet.of(VERSIONED);
  
  
  /**
   * Defines a set containing all enumeration values
   */
  public final static Set<GenerationMode> BOTH = EnumSet.of(GENERIC, VERSIONED);
}

/*
 * Reuses AnnotationsBuilder as is, except that each single annotation is written as an
 * "Annotations" element, the same tag the default wrapper uses.
 */
package com.mellano.aif.repository;

import com.mellano.aif.datamodel.ObjectState;

/**
 * Old style annotations builder.
 */
class AnnotationsBuilderOldStyle extends AnnotationsBuilder
{
  /**
   * Default constructor.
   */
  public AnnotationsBuilderOldStyle() {
  }
  public AnnotationsBuilderOldStyle(ObjectState state) {
    super(state);
  }

  /** {@inheritDoc} */
  @Override
  protected String singleAnnotationElementName() {
    return "Annotations";
  }
}

package com.mellano.aif.repository;

import mellano.core.jdom.Element;

import com.mellano.aif.datamodel.Annotation;
import com.mellano.aif.datamodel.ObjectState;

/**
 * Builds a {@linkplain AnnotateableModelObject} object from
 * DOM or other object model and vice-versa.<br>
 *
 * @see AnnotateableModelObject
 */
public abstract class AnnotateableModelObjectBuilder
  extends DataModelBuilder
{
  /**
   * Default constructor.
   */
  public AnnotateableModelObjectBuilder() {
  }

  /**
   * Constructor.
   *
   * @param state the objects state
   */
  public AnnotateableModelObjectBuilder(ObjectState state) {
    super(state);
  }

  /**
   * Builds the Annotations array from the
   *   {@linkplain AnnotateableModelObject} object
   *   represented by the given xml element. <br>
   * @param annotateableMoElement
   *   the root xml element of representing the {@link AnnotateableModelObject}.
   * @return the new Annotations array, {@code null} is returned
   *   if no Annotation attached to context.
   */
  protected Annotation[] buildAnnotations(Element annotateableMoElement) {
    // Null is returned for a null element, for a missing wrapper and for an empty wrapper, so
    // callers never see an empty array.
    Annotation[] annotations = null;
    if (annotateableMoElement == null) return annotations;

    String wrapperName = getAnnotationsArrayWrapperElementName();
    Element annotationsWrapper = annotateableMoElement.getChild(wrapperName);
    if (annotationsWrapper == null) return annotations;

    annotations = (Annotation[]) traverse(annotationsWrapper,
      null, new Visitor(new Annotation[0]) {
        @Override
        public Object visit(Element e) {
          if (e == null) return null;
          AnnotationsBuilder ab = getAnnotationsBuilder();
          // Each child is built with this builder's annotation level as the fallback for levels
          // outside 1..4.
          return ab.build(e, getAnnotationLevel());
        }
    });
    // An empty result becomes null so that an empty wrapper and no wrapper look the same to
    // callers.
    if (annotations != null && annotations.length == 0) annotations = null;

    return annotations;
  }

  /**
   * Builds the Annotations xml element from a given Annotation array. <br>
   * @param annotations
   *   array of {@link Annotation} objects.
   * @return
   *   xml sub element representing the Annotations array.
   *   {@code null} is returned when the array is empty or {@code null}.
   */
  protected Element buildAnnotationsElement(Annotation[] annotations) {
    // Mirrors buildAnnotations: nothing is written for a null or empty array, and callers get null
    // instead of an empty wrapper.
    if (annotations == null || annotations.length == 0) return null;

    Element arrayWrapperEl = new Element(getAnnotationsArrayWrapperElementName());
    // One builder is reused for every annotation in the array.
    AnnotationsBuilder anb = getAnnotationsBuilder();
    int len = annotations.length;
    for (int i = 0; i < len; i++) {
      Annotation ann = annotations[i];
      Element annEl = anb.buildXml(ann);
      arrayWrapperEl.addContent(annEl);
    }
    return arrayWrapperEl;
  }

  /**
   * Gets the tag name that wraps the array of annotations. <br>
   * @return
   *   the Annotations array wrapper tag name. Default: {@code "Annotations"}
   */
  protected String getAnnotationsArrayWrapperElementName() {
    return "Annotations";
  }

  /**
   * Gets the Annotations builder used by methods of this class. <br>
   * @return
   *   the annotations builder.
   */
  protected AnnotationsBuilder getAnnotationsBuilder() {
    // A new builder on each call, sharing this builder's state; overriding this changes how single
    // annotations are read and written.
    return new AnnotationsBuilder(getState());
  }

  /**
   * Gets level of the Annotation to be built.
   *    This is used by the annotations builder. <br>
   * @return
   *   the annotations level. Default: {@code 3}
   */
  protected int getAnnotationLevel() {
    // Lies within 1..4, so it passes the range check in AnnotationsBuilder.build.
    return 3;
  }
}

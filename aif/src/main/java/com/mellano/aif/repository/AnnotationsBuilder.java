package com.mellano.aif.repository;

import mellano.core.jdom.Element;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Annotation;
import com.mellano.aif.datamodel.ObjectState;

/**
 * Builds an {@link Annotation} object from
 * DOM or other object model and vice-versa.
 */
class AnnotationsBuilder extends DataModelBuilder
{
  /**
   * Default constructor.
   */
  public AnnotationsBuilder() {
  }
  public AnnotationsBuilder(ObjectState state) {
    super(state);
  }

  /**
   * Builds an Annotation from the given xml element. A level outside
   * 1..4 is replaced by the given default level.
   */
  public Annotation build(Element e, int defaultLevel) {
    if (e == null) {
      // A null element is rejected here, whereas the array-level builder returns null instead.
      throw new IllegalArgumentException(LStr.make("expNullXMLElement").toString());
    }
    Annotation annotation = new Annotation();
    annotation.setState(getState());
    annotation.setName(val(e, "Name"));
    annotation.setValue(val(e, "Value"));
    int level = intVal(e, "Level");
    // Only 1 through 4 are kept; for example 0 or 7 is replaced by defaultLevel.
    if (!(0 < level && level < 5)) level = defaultLevel;
    annotation.setLevel(level);
    annotation.setRelease(val(e, "Release"));
    setElementCustomizationLevels(annotation, e, "0");
    return annotation;
  }

  /**
   * Builds a DOM representation from a given Annotation object. <br>
   * @param annotation
   *   the annotation to build xml sub element representation from.
   * @return
   *   xml sub element representation of the given {@link Annotation} object.
   */
  public Element buildXml(Annotation annotation) {
    // The tag comes from an overridable method, so the old style subclass writes "Annotations"
    // here.
    Element root = new Element(singleAnnotationElementName());
    // Version is always written as 2.0, but build never reads it back.
    root.setAttribute("Version", "2.0");
    root.setAttribute("Name", annotation.getName());
    root.setAttribute("Value", annotation.getValue());
    root.setAttribute("Level",
                      Integer.toString(annotation.getLevel()));
    root.setAttribute("Release", annotation.getRelease());
    root.setAttribute("CustomizationLevel",
      Integer.toString(annotation.getCustomizationLevel()));
    root.setAttribute("BaseCustomizationLevel",
      Integer.toString(annotation.getBaseCustomizationLevel()));
    return root;
  }

  /**
   * Gets the xml tag name of an Annotation. <br>
   * @return
   *   annotation xml tag name.
   */
  protected String singleAnnotationElementName() {
    return "Annotation";
  }
}

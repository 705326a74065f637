/*
 * Shared XML read and write steps for top-level model objects; each subclass supplies the root tag
 * name and a factory for its concrete object. createPrimaryModelObject validates a root element,
 * has the subclass instantiate the object by id, then fills in the customization levels,
 * description, this builder's state and any annotations. createPrimaryModelElement goes the other
 * way for the same shared attributes and annotations.
 */
package com.mellano.aif.repository;

import mellano.core.jdom.Element;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Annotation;
import com.mellano.aif.datamodel.ObjectState;
import com.mellano.aif.datamodel.PrimaryModelObject;

import java.util.NoSuchElementException;

/**
 * Handles boilerplate for top-level model objects.
 *
 */
public abstract class PrimaryModelObjectBuilder
        extends AnnotateableModelObjectBuilder {

    /**
     * Empty, no-op default constructor.
     */
    public PrimaryModelObjectBuilder() {
        super();
    }

    /**
     * Construct a PrimaryModelObjectBuilder with proper state variable.
     */
    public PrimaryModelObjectBuilder(ObjectState state) {
        super(state);
    }

    /**
     * The name of the root element for the model object subclass.
     */
    protected abstract String rootModelObjectTag();

    /**
     * Factory method to instantiate a primary model object.
     *
     * @param id The object's identifier.
     */
    protected abstract PrimaryModelObject instantiateModelObject(String id);

    /**
     * Factory method to instantiate a model object.
     *
     * @param root The XML element from which to construct the object.
     */
    protected PrimaryModelObject createPrimaryModelObject(Element root) {
        // A null root is rejected before any attribute is read, so the checks below can call
        // methods on it.
        if (root == null) {
            throw new IllegalArgumentException(
                    LStr.make("expNullXMLElement").toString());
        }

        String version = val(root, "Version");
        // Only the exact strings "1.0" and "2.0" are accepted; "2" or "2.0.0" fails here.
        if (!version.equals("2.0") && !version.equals("1.0")) {
            throw new UnsupportedOperationException(
                    LStr.make("expWrongXMLVersion", root.getName(), version)
                            .toString());
        }
        // The version is checked before the tag name, so a wrong element with an unsupported
        // version reports the version error.
        if (!root.getName().equals(rootModelObjectTag())) {
            throw new NoSuchElementException(
                    LStr.make("expWrongXMLElement", root.getName(),
                            rootModelObjectTag()).toString());
        }
        String id = val(root, "Id");
        // The id goes to the subclass factory, which decides the concrete type; the shared fields
        // are set afterwards on whatever it returns.
        PrimaryModelObject modelObject = instantiateModelObject(id);
        setElementCustomizationLevels(modelObject, root, "0");
        modelObject.setDescription(val(root, "Description"));
        modelObject.setState(getState());
        Annotation[] annots = buildAnnotations(root);
        // Annotations are set only when at least one was built, so an object from XML with no
        // annotations keeps whatever value the factory gave it.
        if (annots != null && annots.length > 0) {
            modelObject.setAnnotations(annots);
        }
        return modelObject;
    }

    /**
     * Always writes Version "2.0", whichever version the object was read from, and writes both
     * customization levels as decimal strings.
     */
    protected Element createPrimaryModelElement(PrimaryModelObject modelObject) {
        Element root = new Element(rootModelObjectTag());
        root.setAttribute("Version", "2.0");
        root.setAttribute("Description", modelObject.getDescription());
        root.setAttribute("BaseCustomizationLevel",
                Integer.toString(
                        modelObject.getBaseCustomizationLevel()));
        root.setAttribute("CustomizationLevel",
                Integer.toString(
                        modelObject.getCustomizationLevel()));
        Annotation[] annots = modelObject.getAnnotations();
        // An annotations child is added only when the object has annotations and the annotation
        // builder returns an element.
        if (annots != null && annots.length != 0) {
            Element annotsElt = buildAnnotationsElement(annots);
            if (annotsElt != null) {
                root.addContent(annotsElt);
            }
        }
        return root;
    }
}

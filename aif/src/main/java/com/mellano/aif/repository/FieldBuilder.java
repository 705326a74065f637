/*
 * Converts one field between a Property element and a Field object. The allAttributes flag decides
 * how much is handled. When it is true, build also reads the dirty-support, init method and value,
 * read-only, read-only-by-me and deprecated-by-me settings plus the annotations, and buildXml
 * writes them back. When it is false, only name, type, description, deprecation, release and
 * customization levels are handled. Annotations go through the AnnotationsBuilderOldStyle returned
 * by getAnnotationsBuilder.
 */
package com.mellano.aif.repository;

import mellano.core.jdom.Element;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Annotation;
import com.mellano.aif.datamodel.Field;
import com.mellano.aif.datamodel.ObjectState;

/**
 * Build a Field object.
 * 
 */
class FieldBuilder extends AnnotateableModelObjectBuilder
{
    
    /**
     * Defaults to true. Only the three-argument constructor can switch it off, as
     * ExceptionTypeBuilder does.
     */
    private boolean allAttributes = true;

	public FieldBuilder()
    {
        allAttributes = true;
    }
	
    public FieldBuilder(ObjectState state)
    {
        super(state);
        allAttributes = true;
    }
	
    /**
     *  @param addAllAttributes
     * 		set to 'false' if you don't want to build/set the additional
     * 		attributes and annotations.
     */
    public FieldBuilder(ObjectState state, boolean addAllAttributes)
    {
        super(state);
        allAttributes = addAllAttributes;
    }

    public Field build(Element e)
    {
        // A null element is rejected with an IllegalArgumentException that carries a localized
        // message, rather than yielding an empty result.
        if (e == null)
            throw new IllegalArgumentException(LStr.make("expNullXMLElement").toString());

        Field field = new Field();
        field.setState(getState());

        field.setDescription(val(e, "Description"));
        field.setType(val(e, "Type"));
        field.setName(val(e, "Name"));
        field.setDeprecated(boolVal(e, "Deprecated"));
        field.setDeprecatedDescription(val(e, "DeprecatedDescription"));

        // Both levels are kept as strings. Each is looked up with findDefaultCustomizationLevel,
        // and getDefaultCustomizationLevel("0") supplies the fallback. The strings are stored
        // through the underscore setters without being parsed here.
        String atrCustomizationLevel = findDefaultCustomizationLevel(e, "CustomizationLevel",
				    getDefaultCustomizationLevel("0"));

        String atrBaseCustomizationLevel = findDefaultCustomizationLevel(e, "BaseCustomizationLevel",
				    getDefaultCustomizationLevel("0"));

        field._setCustomizationLevelString(atrCustomizationLevel);
        field._setBaseCustomizationLevelString(atrBaseCustomizationLevel);

        field.setRelease(val(e, "Release"));


        //	setting the additional attributes
        if (allAttributes)
        {
        	field.setDirtySupported(boolVal(e, "DirtySupported"));
	        field.setInitMethod(val(e, "InitMethod"));
	        field.setInitValue(val(e, "InitValue"));
	        field.setReadOnly(boolVal(e, "ReadOnly"));
	        field.setReadOnlyByMe(boolVal(e, "ReadOnlyByMe"));
	        field.setDeprecatedByMe(boolVal(e, "DeprecatedByMe"));

            // Annotations are read only in full mode, through the builder from
            // getAnnotationsBuilder.
            Annotation[] annotations = buildAnnotations(e);
            field.setAnnotations(annotations);
        }
        
        return field;
    }

    public Element buildXml(Field field)
    {	        
        // Each field becomes one Property element, and callers such as ExceptionTypeBuilder
        // collect these under a Properties parent.
        Element root = new Element("Property");
        
        root.setAttribute("Name", field.getName());
        root.setAttribute("Version", "2.0");
        root.setAttribute("Name", field.getName());
        root.setAttribute("Description", field.getDescription());
        // The levels are written as integers from the getters, while build stores them from
        // strings.
        root.setAttribute("CustomizationLevel", Integer.toString(field.getCustomizationLevel()));
        root.setAttribute("BaseCustomizationLevel", Integer.toString(field.getBaseCustomizationLevel()));
        root.setAttribute("Type", field.getType());
        root.setAttribute("Deprecated", Boolean.toString(field.isDeprecated()));
        root.setAttribute("DeprecatedDescription", field.getDeprecatedDescription());
        root.setAttribute("Release", field.getRelease());

        //	Building the additional attributes
        if (allAttributes)
        {
         	root.setAttribute("InitMethod", field.getInitMethod());
        	root.setAttribute("InitValue", field.getInitValue());
        	root.setAttribute("ReadOnly", Boolean.toString(field.isReadOnly()));
            root.setAttribute("DirtySupported", Boolean.toString(field.isDirtySupported()));
            root.setAttribute("ReadOnlyByMe", Boolean.toString(field.isReadOnlyByMe()));
            root.setAttribute("DeprecatedByMe", Boolean.toString(field.isDeprecatedByMe()));

	        // The annotations element is added only when buildAnnotationsElement returns one, so a
	        // field may be written without it.
	        Element annots = buildAnnotationsElement(field.getAnnotations());
	        if (annots != null)
	        {
	            root.addContent(annots);
	        }
        }

        return root;
    }

    protected AnnotationsBuilder getAnnotationsBuilder()
    {
        // A new old-style annotations builder is created on each call, using this builder's
        // current state.
        return new AnnotationsBuilderOldStyle(getState());
    }

    protected int getAnnotationLevel()
    {
        // Returns the fixed annotation level 2 for fields.
        return 2;
    }
}

/*
 * Converts enumeration types between the document model and EnumType objects. build reads the
 * element's settings and the EnumValue children under EnumValues into an EnumType, and buildXml
 * writes an EnumType back under the same attribute names. Object and root element creation is left
 * to the PrimaryModelObjectBuilder base, for which instantiateModelObject and rootModelObjectTag
 * are this class's hooks. The ObjectState given to the constructor is set on every built type.
 */
package com.mellano.aif.repository;

import mellano.core.jdom.Element;

import com.mellano.aif.datamodel.EnumType;
import com.mellano.aif.datamodel.EnumTypeValue;
import com.mellano.aif.datamodel.ObjectState;
import com.mellano.aif.datamodel.PrimaryModelObject;

/**
 * Builds and sets up EnumType object from document model.
 * 
 */
public class EnumTypeBuilder extends PrimaryModelObjectBuilder
{
    
    public EnumTypeBuilder()
    {
    }
    
    public EnumTypeBuilder(ObjectState state)
    {
        super(state);
    }

    public EnumType build(Element e)
    {
        // The cast holds only while the base builder's object is the EnumType made in
        // instantiateModelObject.
        EnumType enType = (EnumType)createPrimaryModelObject(e);
        enType.setState(getState());

        EnumTypeValue[] values = null;

        enType.setBaseType(val(e, "BaseType"));

        enType.setDeprecated(boolVal(e, "Deprecated"));
        enType.setDeprecatedDescription(val(e, "DeprecatedDescription"));

        enType.setDescription(val(e, "Description"));

        enType.setRelease(val(e, "Release"));

        enType.setGenerateJavaEnum(boolVal(e, "GenerateJavaEnum"));

	    // buildValues accepts a missing EnumValues child and then returns the shared empty array,
	    // so the type never gets null values.
	    values = buildValues(e.getChild("EnumValues"));
	    enType.setValues(values);
        
        return enType;
    }
    
    protected PrimaryModelObject instantiateModelObject(String name)
    {
        // The name argument is ignored, so every instance starts with the placeholder name
        // "<unknown>".
        return new EnumType("<unknown>", getRepository());
    }

    protected String rootModelObjectTag()
    {
        return "EnumType";
    }

    private EnumTypeValue[] buildValues(Element e)
    {
        if ( e == null ) return EnumTypeValue.EMPTY_ARRAY;

        // Each EnumValue child becomes one EnumTypeValue. The Visitor is seeded with
        // EnumTypeValue.EMPTY_ARRAY, matching the cast to EnumTypeValue[] below.
        Object[] values =
            traverse(e, "EnumValue",
                new Visitor(EnumTypeValue.EMPTY_ARRAY)
                {
                    public Object visit(Element e)
                    {
                        EnumTypeValue en = new EnumTypeValue();
                        en.setName(val(e, "Name"));
                        en.setValue(val(e, "Value"));
                        en.setDescription(val(e, "Description"));
				        // "0" is passed as the default customization level for each value.
				        setElementCustomizationLevels(en, e, "0");
                        en.setRelease(val(e, "Release"));
                        return en;
                    }
                });
        // Both a null and a zero-length result fall back to EMPTY_ARRAY, so callers can always
        // iterate the result.
        return (values != null && values.length > 0) ? (EnumTypeValue[])values
                : EnumTypeValue.EMPTY_ARRAY;
    }

    public Element buildXml(EnumType ent)
    {
        Element root = createPrimaryModelElement(ent);

        root.setAttribute("BaseType", ent.getBaseType());
        root.setAttribute("Description", ent.getDescription());        
        // Booleans are written as "true" or "false", which is the text boolVal reads back in
        // build.
        root.setAttribute("Deprecated", Boolean.toString(ent.isDeprecated()));
        root.setAttribute("DeprecatedDescription", ent.getDeprecatedDescription());
        root.setAttribute("Release", ent.getRelease());
        root.setAttribute("GenerateJavaEnum",
            Boolean.toString(ent.isJavaEnum()));
        // An EnumValues element is always added, so a type with zero values is written as an empty
        // EnumValues. getValues() must not be null, because buildValuesXml reads its length.
        root.addContent(buildValuesXml(ent.getValues()));

        return root;
    }

	private Element buildValuesXml(EnumTypeValue[] vals)
	{
		// Every EnumValue is tagged with Version "2.0", and both customization levels are written
		// as decimal integers.
		final String VERSION = "2.0";
		Element eVals = new Element("EnumValues");

		for (int i=0; i<vals.length; i++)
		{
			Element value = new Element("EnumValue");
			value.setAttribute("Name", vals[i].getName());
			value.setAttribute("Value", vals[i].getValue());
			value.setAttribute("Description", vals[i].getDescription());
			value.setAttribute("Release", vals[i].getRelease());
			value.setAttribute("Version", VERSION);
			value.setAttribute("CustomizationLevel", Integer.toString(vals[i].getCustomizationLevel()));
			value.setAttribute("BaseCustomizationLevel", Integer.toString(vals[i].getBaseCustomizationLevel()));

			eVals.addContent(value);
		}
		return eVals;
	}

}

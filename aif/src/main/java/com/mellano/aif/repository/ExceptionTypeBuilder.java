/*
 * Converts exception types between the document model and ExceptionType objects. build reads the
 * type's settings and turns each child of Properties into a Field. buildXml writes the type back
 * with Version "2.0" and a Properties element. Both directions use FieldBuilder with
 * addAllAttributes set to false, so only a field's basic attributes are read or written.
 * Annotations and the extra flags of a field are left out.
 */
package com.mellano.aif.repository;

import mellano.core.jdom.Element;

import com.mellano.aif.datamodel.ExceptionType;
import com.mellano.aif.datamodel.Field;
import com.mellano.aif.datamodel.ObjectState;
import com.mellano.aif.datamodel.PrimaryModelObject;

public class ExceptionTypeBuilder extends PrimaryModelObjectBuilder
{
    public ExceptionTypeBuilder()
    {
    }
    
    public ExceptionTypeBuilder(ObjectState state)
    {
        super(state);
    }

    protected PrimaryModelObject instantiateModelObject(String name)
    {
        // The name argument is unused, so each instance starts as "<unknown>".
        return new ExceptionType("<unknown>", getRepository());
    }

    protected String rootModelObjectTag()
    {
        return "ExceptionType";
    }

    public ExceptionType build(Element e)
    {
        ExceptionType expType = (ExceptionType)createPrimaryModelObject(e);
        expType.setState(getState());
        // Unlike EnumTypeBuilder, the exception type itself receives customization levels, with
        // "0" as the default.
        setElementCustomizationLevels(expType, e, "0");
        expType.setBaseType(val(e, "BaseType"));
        expType.setDeprecated(boolVal(e, "Deprecated"));
        expType.setDeprecatedDescription(val(e, "DeprecatedDescription"));
        expType.setRelease(val(e, "Release"));

        Element fieldsElement = null;
        
        // The Properties child may be absent. buildFields then returns Field.EMPTY_ARRAY rather
        // than null.
        fieldsElement = e.getChild("Properties");

        Field[] fields = buildFields(fieldsElement);
        expType.setFields(fields);

        return expType;
    }

    private Field[] buildFields(Element e)
    {
        if (e == null) return Field.EMPTY_ARRAY;

        Object[] properties =
            traverse(e, null,
                new Visitor(Field.EMPTY_ARRAY)
                {
                    public Object visit(Element e)
                    {
	                    if (e == null)
	    	                    return null;
	                    
                        // A fresh FieldBuilder in reduced mode is made for each child. It shares
                        // this builder's state, so every field carries the same ObjectState as the
                        // exception type.
                        FieldBuilder pb =
                            new FieldBuilder(getState(), false);
                        return pb.build(e);
                    }
                });
        return (Field[])properties;
    }

    public Element buildXml(ExceptionType expType)
    {
        Element root = createPrimaryModelElement(expType);

        root.setAttribute("BaseType", expType.getBaseType());
        root.setAttribute("Deprecated", Boolean.toString(expType.isDeprecated()));
        root.setAttribute("DeprecatedDescription", expType.getDeprecatedDescription());
        
        root.setAttribute("Release", expType.getRelease());
        
        // The version is fixed at "2.0" no matter what was read.
        root.setAttribute("Version", "2.0");

        root.addContent(xmlFields(expType.getFields()));
        
        return root;
    }

    //  Writing top level Properties elements under root
    private Element xmlFields(Field[] fields)
    {
        Element eDataTypes = new Element("Properties");
        // A single reduced-mode FieldBuilder serves every field, so the attributes written match
        // what build reads back. The fields array must be non-null.
        FieldBuilder fb = new FieldBuilder(getState(), false);
        for (int i=0; i<fields.length; i++)
            eDataTypes.addContent(fb.buildXml(fields[i]));
        return eDataTypes;
    }

}

/*
 * Converts between a DataType XML element and a DataType model object in both directions. build
 * starts from the inherited primary-object creation and adds its own attributes. It reads nested
 * fields through FieldBuilder, reads constants inline, and adds annotations through the old-style
 * annotations builder. buildXml writes the same attributes back, with a Properties child for
 * fields and a Constants child for constants. Nested builders receive this builder's ObjectState.
 */
package com.mellano.aif.repository;

import mellano.core.jdom.Element;

import com.mellano.aif.datamodel.Annotation;
import com.mellano.aif.datamodel.Constant;
import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.Field;
import com.mellano.aif.datamodel.ObjectState;
import com.mellano.aif.datamodel.PrimaryModelObject;

class DataTypeBuilder extends PrimaryModelObjectBuilder
{
    ////////////////////////////////////////////////// 
    //
    // Constructor(s)
    //
    ////////////////////////////////////////////////// 
    
    public DataTypeBuilder(){
    }    
    public DataTypeBuilder(ObjectState state){
        super(state);
    }
    
    public DataType build(Element e)
    {
        DataType dataType = (DataType)createPrimaryModelObject(e);
        // Ties the new DataType to the state this builder was created with.
        dataType.setState(getState());
        dataType.setRelease(           val(e, "Release"));
        dataType.setBaseType(          val(e, "BaseType"));
        dataType.setDeprecated(        boolVal(e, "Deprecated"));
        dataType.setDeprecatedDescription(val(e, "DeprecatedDescription"));
        dataType.setFinal(             boolVal(e, "Final")); 
        dataType.setMutable(           boolVal(e, "Mutable"));  
        dataType.setOldAvo(            boolVal(e, "OldStyleAVo"));
        Element fieldsElement=null;
        // If getChild throws, the finally block still runs before the exception propagates, so
        // Fields serves only as a fallback when Properties is absent.
        try{
        fieldsElement=e.getChild("Properties");
        }finally
        {
        // Fix for backward compatibility - read Fields for datafields
        if (fieldsElement==null)
            fieldsElement=e.getChild("Fields");
        }
        Field[] fields = buildFields(fieldsElement);
        dataType.setFields(fields);
        // A missing Constants child yields an empty array, not null.
        Constant[] constants = buildConstants(e.getChild("Constants"));
        dataType.setConstants( constants);

        Annotation[] annotations = buildAnnotations(e);
        dataType.setAnnotations(annotations);
        
        return dataType;
    }
    
    Field[] buildFields(Element e)
    {
        // With no fields element, the shared empty array is returned without any traversal.
        if (e == null) return Field.EMPTY_ARRAY; 
        // A null child name means every child element is built as a field, whatever its tag. The
        // Field.EMPTY_ARRAY type makes traverse return a Field[], which the cast below relies on.
        Object[] properties = traverse(e, null, 
        		new Visitor(Field.EMPTY_ARRAY){
            public Object visit(Element e){
                if(e == null){
                  return null;
                }
                
                // A fresh FieldBuilder is made for each child and shares this builder's state.
                FieldBuilder pb = new FieldBuilder(DataTypeBuilder.this.getState());
                return pb.build(e);
            }
        });
        return (Field[])properties;
    }

    private Constant[] buildConstants(Element e)
    {
        if (e == null) return Constant.EMPTY_ARRAY;
        // Only children tagged Constant are read; any other children of Constants are ignored.
        Object[] constants = traverse(e, "Constant", 
        		new Visitor(Constant.EMPTY_ARRAY){
        	public Object visit(Element e){
        		Constant c = new Constant();
        		c.setName(                val(e,"Name"));
        		c.setType(                val(e,"Type"));
        		c.setValue(               val(e,"Value"));
        		c.setRelease(             val(e,"Release"));
        		c.setDescription(         val(e,"Description"));
        		c.setDeprecated(          boolVal(e, "Deprecated"));
        		c.setDeprecatedDescription(val(e, "DeprecatedDescription"));

                // Falls back to level "0" when neither the element nor the configuration supplies
                // a level.
                setElementCustomizationLevels(c, e, AIF_DEFAULT_CUSTOMIZATION_LEVEL);
        		
        		return c;
        	}
        });
        // An empty result is replaced by the shared Constant.EMPTY_ARRAY.
        if (constants == null || constants.length <= 0) return Constant.EMPTY_ARRAY;
        return (Constant[])constants;
    }

    /**
     * Expects non-null fields and constants arrays, since both are iterated by length.
     */
    public Element buildXml(DataType dataType)
    {
        Element root = createPrimaryModelElement(dataType);
        root.setAttribute("BaseType",               dataType.getBaseType());
        root.setAttribute("Deprecated",             Boolean.toString(dataType.isDeprecated()));
        root.setAttribute("DeprecatedDescription",  dataType.getDeprecatedDescription());
        root.setAttribute("Final",                  Boolean.toString(dataType.isFinal()));
        root.setAttribute("Mutable",                Boolean.toString(dataType.isMutable()));
        root.setAttribute("Release",                dataType.getRelease());
       
        // Written as OldStyleAVo so that build reads it back into the same flag.
        root.setAttribute("OldStyleAVo",            Boolean.toString(dataType.isOldAVo()));
        
        root.addContent(xmlFields(dataType.getFields()));
        root.addContent(xmlConstants(dataType.getConstants()));

        return root;
    }
    
    private Element xmlFields(Field[] fields){
        // Named Properties, the tag build tries first, so a written element reads back without the
        // Fields fallback.
        Element eDataTypes = new Element("Properties");
        FieldBuilder fb = new FieldBuilder(getState());
        for(int i = 0; i < fields.length; i++){
            eDataTypes.addContent(fb.buildXml(fields[i]));
        }
        return eDataTypes;
    }
    
    private Element xmlConstants(Constant[] constants)
    {
        Element eConsts = new Element("Constants");
        for (int i = 0; i < constants.length; i++)
        {
            Element eConst = new Element("Constant");
            eConst.setAttribute("Name",                 constants[i].getName());
            eConst.setAttribute("Type",                 constants[i].getType());
            eConst.setAttribute("Value",                constants[i].getValue());
            eConst.setAttribute("Release",              constants[i].getRelease());
            // Each constant is stamped with SUPPORTED_VERSION; build does not read this attribute
            // back.
            eConst.setAttribute("Version",              SUPPORTED_VERSION);
            eConst.setAttribute("Description",          constants[i].getDescription());
            eConst.setAttribute("Deprecated",           Boolean.toString(constants[i].isDeprecated()));
            eConst.setAttribute("DeprecatedDescription",constants[i].getDeprecatedDescription());
            // Levels are written as integer strings, which setElementCustomizationLevels reads
            // back as the element's own levels on the next build.
            eConst.setAttribute("CustomizationLevel",       Integer.toString(constants[i].getCustomizationLevel()));
            eConst.setAttribute("BaseCustomizationLevel", Integer.toString(constants[i].getBaseCustomizationLevel()));
            eConsts.addContent(eConst);
        }
        return eConsts;
    }

	@Override
	protected String rootModelObjectTag() {
		
		return "DataType";
	}
	@Override
	protected PrimaryModelObject instantiateModelObject(String id) {
		
		// The id argument is not used here. The name starts as a placeholder, and the object is
		// bound to this builder's repository, which may be null.
		return new DataType("<unknown>", getRepository());
	}
    
	@Override
	protected AnnotationsBuilder getAnnotationsBuilder() {
		
		// A new old-style builder is made on each call, using the current state.
		return new AnnotationsBuilderOldStyle(getState());
	}    
}

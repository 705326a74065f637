package com.mellano.aif.repository;

import mellano.core.jdom.Element;

import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.ObjectState;
import com.mellano.aif.datamodel.Package;
import com.mellano.aif.datamodel.PrimaryModelObject;

/**
 * This class builds the Package instance from XML and vice versa.
 */
class PackageBuilder extends PrimaryModelObjectBuilder {
    private static final String s_Package = "Package";
    private static final String s_Release = "Release";
    private static final String s_DeprecatedDescription = "DeprecatedDescription";
    private static final String s_Deprecated = "Deprecated";

    /**
     * @see PrimaryModelObjectBuilder#PrimaryModelObjectBuilder()
     */
    public PackageBuilder() {
        super();
    }

    /**
     * @see PrimaryModelObjectBuilder#PrimaryModelObjectBuilder(ObjectState)
     */
    public PackageBuilder(ObjectState state) {
        super(state);
    }

    /**
     * Builds Package from XML element.
     * @param e XML representation.
     * @return Parsed Package.
     */
    public Package build(Element e) {
        // The package takes this builder's state, not a state read from the element.
        Package pack = (Package) createPrimaryModelObject(e);
        pack.setState(getState());
        pack.setRelease(val(e, s_Release));
        pack.setDeprecatedDescription(val(e, s_DeprecatedDescription));
        pack.setDeprecated(boolVal(e, s_Deprecated));
        pack.setPackageVersion(val(e, "PackageVersion"));
        pack.setPackageVersionDescription(val(e, "PackageVersionDescription"));
        pack.setCompatibilityHandlerClassName(val(e, "CompatibilityHandlerClassName"));
        
        return pack;
    }

    /**
     * Builds DataTypes from XML element. 
     * @param e XML representation.
     * @return Parsed DataType list. 
     */
    DataType[] buildDataTypes(Element e) {
        // A missing element yields the shared empty array, not null.
        if (e == null) {
            return DataType.EMPTY_ARRAY;
        }
        
        // A null tag name visits every child element, and each one is built as a DataType with the
        // same state.
        Object[] dataTypes = traverse(e, null, new Visitor(DataType.EMPTY_ARRAY) {
            public Object visit(Element e) {
                if (e == null) {
                    return null;
                }                    
                DataTypeBuilder sb = new DataTypeBuilder(getState());
                return sb.build(e);
            }            
        });
        
        return (DataType[])dataTypes;
    }

    /**
     * Builds XML representation for Package. 
     * @return XML representation of provided Package.
     */
    public Element buildXml(Package pack) {
        Element root = createPrimaryModelElement(pack);
        root.setAttribute(s_Release, pack.getRelease());
        root.setAttribute(s_Deprecated, Boolean.toString(pack.isDeprecated()));
        root.setAttribute(s_DeprecatedDescription, pack.getDeprecatedDescription());
        root.setAttribute("PackageVersion", pack.getPackageVersion());
        root.setAttribute("PackageVersionDescription", pack.getPackageVersionDescription());
        root.setAttribute("CompatibilityHandlerClassName", pack.getCompatibilityHandlerClassName());
        return root;
    }

    /**
     * Returns "Package".
     * @see PrimaryModelObjectBuilder#rootModelObjectTag
     */
    protected String rootModelObjectTag() {
        return s_Package;
    }

    /**
     * Instantiates new Package using "&lt;unknown&gt;" for the name.
     * @see PrimaryModelObjectBuilder#instantiateModelObject
     */
    protected PrimaryModelObject instantiateModelObject(String id) {
        // The id argument is not passed to the Package; only the placeholder name and repository
        // are set here.
        return new Package("<unknown>", getRepository());
    }

}

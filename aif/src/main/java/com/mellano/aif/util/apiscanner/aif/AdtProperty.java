/*
 * Presents one field of an ADT as a TypeProperty: name and type string are kept as passed, the
 * declaring type is read from the container DataType on each call, and indexing is judged from the
 * type name.
 */
package com.mellano.aif.util.apiscanner.aif;

import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.tools.AdtGenUtil;
import com.mellano.aif.util.apiscanner.TypeProperty;

/**
 * TypeProperty that represents property of an ADT.
 */
public class AdtProperty implements TypeProperty {
    private String typeName;
    private String fieldName;
    private DataType container;

    public AdtProperty(DataType container, String typeName, String fieldName) {
        this.container = container;
        this.typeName = typeName;
        this.fieldName = fieldName;
    }

    /**
     * @see TypeProperty#getName()
     */
    public String getName() {
        return fieldName;
    }

    /**
     * @see TypeProperty#getType()
     */
    public String getType() {
        return typeName;
    }

    /**
     * @see TypeProperty#getDeclaringType()
     */
    public String getDeclaringType() {
        return container.getName();
    }

    /**
     * @see TypeProperty#isIndexed()
     */
    public boolean isIndexed() {
        // getType returns the same unstripped name, so an indexed property's type still carries
        // whatever array form isArray detects.
        return AdtGenUtil.isArray(typeName);
    }
}

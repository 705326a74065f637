/*
 * Holds one enumeration entry: a name, its value, a description, release and deprecation data, and
 * the owning enum type's name kept as a plain string. Every setter except _setEnumType passes its
 * argument through Str.safe and then calls change().
 */
package com.mellano.aif.datamodel;

import java.io.Serializable;

public class EnumTypeValue extends ModelObject implements Serializable, Cloneable {

    private static final long serialVersionUID = 1676866607721552798L;

    public static final EnumTypeValue[] EMPTY_ARRAY = new EnumTypeValue[0];

    private String mName = "";
    private String mValue = "";
    private String mDescription = "";
    private boolean mDeprecated = false;
    private String mDeprecatedDesc = "";
    private String mRelease = "";

    // Because of the back references of EnumType:
    private String mEnumType = "";

    public void setName(String name) {
        mName = Str.safe(name);

        change();
    }

    public String getName() {
        return mName;
    }

    public void setValue(String value) {
        mValue = Str.safe(value);

        change();
    }

    public String getValue() {
        return mValue;
    }

    public void setDescription(String desc) {
        mDescription = Str.safe(desc);

        change();
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDeprecated(boolean dep) {
        mDeprecated = dep;

        change();
    }

    public boolean isDeprecated() {
        return mDeprecated;
    }

    public void setDeprecatedDescription(String depDesc) {
        mDeprecatedDesc = Str.safe(depDesc);

        change();
    }

    public String getDeprecatedDescription() {
        return mDeprecatedDesc;
    }

    public void setRelease(String rel) {
        mRelease = Str.safe(rel);

        change();
    }

    public String getRelease() {
        return mRelease;
    }

    public String _getEnumType() {
        return mEnumType;
    }

    /**
     * Stores the argument as given, with neither Str.safe nor a following change(), so a null
     * stays null here.
     */
    public void _setEnumType(String et) {
        mEnumType = et;
    }
}

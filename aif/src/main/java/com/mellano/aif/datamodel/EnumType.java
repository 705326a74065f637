/*
 * Models a named enumeration type as an ordered list of EnumTypeValue entries plus base type,
 * release, deprecation and package data. String setters pass input through Str.safe and then call
 * change(). Values enter only through setValues or add, and both route through addValue, so each
 * stored value adopts this type's current state and has this type registered as its listener.
 */
package com.mellano.aif.datamodel;

import com.mellano.aif.repository.FileRepository;

import java.util.ArrayList;
import java.util.List;

public class EnumType extends PrimaryModelObject implements Identifiable {

    private static final long serialVersionUID = -2677418562971858598L;

    public static final EnumType[] EMPTY_ARRAY = new EnumType[0];

    private String m_Id;
    private String m_BaseType = "";
    private boolean m_Deprecated = false;
    private String m_DeprecatedDesc = "";
    private Package m_Package = null;
    private String m_Release = "";
    private boolean m_GenerateJavaEnum;

    private List mValues = new ArrayList();

    /**
     * Delegates with a null repository and then prints a warning to standard output on every call.
     */
    public EnumType(String id) {
        this(id, null);
        System.out.println("WARNING! In order to initialize the EnumType please use the following constructor: public EnumType(String id, FileRepository p_rep)");
    }

    /**
     * Stores the repository in the inherited m_repository field and keeps the id as given, without
     * the Str.safe call that setId applies.
     */
    public EnumType(String id, FileRepository p_rep) {
        m_repository = p_rep;
        m_Id = id;
    }

    public String getId() {
        return m_Id;
    }

    public void setId(String id) {
        m_Id = Str.safe(id);

        change();
    }

    public String getName() {
        return m_Id;
    }

    public void setBaseType(String baseType) {
        m_BaseType = Str.safe(baseType);

        change();
    }

    public String getBaseType() {
        return m_BaseType;
    }

    public String getRelease() {
        return m_Release;
    }

    public void setRelease(String rel) {
        m_Release = Str.safe(rel);

        change();
    }

    public boolean isDeprecated() {
        return m_Deprecated;
    }

    public void setDeprecated(boolean dep) {
        m_Deprecated = dep;

        change();
    }

    public String getDeprecatedDescription() {
        return m_DeprecatedDesc;
    }

    public void setDeprecatedDescription(String dep) {
        m_DeprecatedDesc = Str.safe(dep);

        change();
    }

    /**
     * Unlike the string setters, this does not call change().
     */
    public void setPackage(Package pckg) {
        m_Package = pckg;
    }

    public Package getPackage() {
        return m_Package;
    }

    /**
     * Replaces the whole list, and a null array leaves it empty. change() runs once at the end
     * rather than once per value. Elements must be non-null because addValue calls setState on
     * each one.
     */
    public void setValues(EnumTypeValue values[]) {
        mValues.clear();
        if (values != null) {
            for (int i = 0; i < values.length; ++i) {
                addValue(values[i]);
            }
        }
        change();
    }

    /**
     * A null argument is ignored and raises no change().
     */
    public void add(EnumTypeValue val) {
        if (val != null) {
            addValue(val);
            change();
        }
    }

    /**
     * change() fires only when an element equal to the argument was actually removed.
     */
    public void remove(EnumTypeValue val) {
        if (mValues.remove(val)) {
            change();
        }
    }

    private void addValue(EnumTypeValue val) {
        mValues.add(val);
        val.setState(getState());
        val.addListener(this);
    }

    /**
     * Returns a fresh array when values exist. With an empty list, toArray returns the shared
     * EMPTY_ARRAY itself.
     */
    public EnumTypeValue[] getValues() {
        return (EnumTypeValue[])mValues.toArray(EnumTypeValue.EMPTY_ARRAY);
    }

    public void setGenerateJavaEnum(boolean generateJavaEnum) {
        m_GenerateJavaEnum = generateJavaEnum;
    }

    public boolean isJavaEnum() {
        return m_GenerateJavaEnum;
    }
}

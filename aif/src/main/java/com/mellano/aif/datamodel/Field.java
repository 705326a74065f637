/*
 * Describes one data member: its name, declared type, description, initial value or init method,
 * release, and flags for read-only, dirty support and deprecation. Most setters turn null into the
 * empty string and call change(). Two extra ByMe flags sit beside the plain read-only and
 * deprecated flags. Equality looks only at name and type, and ExceptionType.remove relies on this
 * when matching fields.
 */
package com.mellano.aif.datamodel;

import java.io.Serializable;

public class Field extends AnnotateableModelObject implements Serializable, Cloneable {

    public static final Field[] EMPTY_ARRAY = new Field[0];

    private static final long serialVersionUID = 117944635342116L;

    private String m_Name = "";
    private String m_Description = "";
    private String m_Type = "";
    private String m_InitValue = "";
    private String m_InitMethod = "";
    private boolean m_ReadOnly = false;
    private boolean m_DirtySupported = false;
    private boolean m_Deprecated = false;
    private String m_DeprecatedDesc = "";
    private String m_Release = "";

    /**
     * Independent of m_ReadOnly and m_Deprecated, so setting one flag of a pair never changes the
     * other.
     */
    private boolean m_ReadOnlyByMe = false;
    private boolean m_DeprecatedByMe = false;

    /**
     * Set only through _setPrimaryType, which neither normalises null nor calls change().
     */
    private String s_PrimaryType = "";

    public Field() {
    }

    /**
     * Uses the inherited clone. Every field declared here is a String or a boolean, so none of
     * them needs a deeper copy.
     */
    public Object clone() {
        return super.clone();
    }

    public String getName() {
        return m_Name;
    }

    public String getRelease() {
        return m_Release;
    }

    public void setRelease(String rel) {
        if (rel == null) {
            rel = "";
        }
        m_Release = rel;

        change();
    }

    public void setName(String name) {

        if (name == null) {
            name = "";
        }

        m_Name = name;

        change();
    }

    public String getDescription() {
        return m_Description;
    }

    public void setDescription(String description) {
        if (description == null) {
            description = "";
        }

        m_Description = description;

        change();
    }

    public String getType() {
        return m_Type;
    }

    public void setType(String dataType) {
        if (dataType == null) {
            dataType = "";
        }

        m_Type = dataType;

        change();
    }

    public String getInitValue() {
        return m_InitValue;
    }

    public void setInitValue(String iv) {
        if (iv == null) {
            iv = "";
        }

        m_InitValue = iv;

        change();
    }

    public String getInitMethod() {
        return m_InitMethod;
    }

    public void setInitMethod(String im) {
        if (im == null) {
            im = "";
        }

        m_InitMethod = im;

        change();
    }

    public boolean isDeprecated() {
        return m_Deprecated;
    }

    public void setDeprecated(boolean dep) {
        m_Deprecated = dep;

        change();
    }

    public boolean isDeprecatedByMe() {
        return m_DeprecatedByMe;
    }

    public void setDeprecatedByMe(boolean dep) {
        m_DeprecatedByMe = dep;

        change();
    }

    public String getDeprecatedDescription() {
        return m_DeprecatedDesc;
    }

    /**
     * Unlike the other setters, this stores null as given and does not call change().
     */
    public void setDeprecatedDescription(String depDesc) {
        m_DeprecatedDesc = depDesc;
    }

    public boolean isReadOnly() {
        return m_ReadOnly;
    }

    public void setReadOnly(boolean ro) {
        m_ReadOnly = ro;

        change();
    }

    public boolean isReadOnlyByMe() {
        return m_ReadOnlyByMe;
    }

    public void setReadOnlyByMe(boolean ro) {
        m_ReadOnlyByMe = ro;

        change();
    }

    public boolean isDirtySupported() {
        return m_DirtySupported;
    }

    public void setDirtySupported(boolean ds) {
        m_DirtySupported = ds;

        change();
    }

    public String _getPrimaryType() {
        return s_PrimaryType;
    }

    public void _setPrimaryType(String primaryType) {
        s_PrimaryType = primaryType;
    }

    /**
     * Name and type are compared first by reference and then with equals. Description, release,
     * initial values and all flags are ignored. For example, two fields named id with types int
     * and long differ, while two id/int fields with different descriptions are equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Field)) {
            return false;
        }

        Field other = (Field) obj;

        if (m_Name != other.m_Name && (m_Name == null || !m_Name.equals(other.m_Name)))
            return false;

        if (m_Type != other.m_Type && (m_Type == null || !m_Type.equals(other.m_Type)))
            return false;

        return true;
    }

}

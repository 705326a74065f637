/*
 * Models a named exception type that carries an ordered list of Field members plus base type,
 * release, deprecation and package data. String setters pass through Str.safe and then call
 * change(). setFields and add both go through addField, so each stored field adopts this type's
 * current state and gets this type as a listener.
 */
package com.mellano.aif.datamodel;

import com.mellano.aif.repository.FileRepository;

import java.util.ArrayList;
import java.util.List;

public class ExceptionType extends PrimaryModelObject implements Identifiable {

    private static final long serialVersionUID = -8903935818657270047L;

    static final String LOGGER_NAME = "com.mellano.datatypes.datamodel";

    public static final ExceptionType[] EMPTY_ARRAY = new ExceptionType[0];

    private String m_Id;
    private String m_BaseType = "";
    private boolean m_Deprecated = false;
    private String m_DeprecatedDesc = "";
    private Package m_Package = null;
    private String m_Release = "";

    private List m_Fields = new ArrayList();

    /**
     * Delegates with a null repository and prints a warning to standard output each time it is
     * used.
     */
    public ExceptionType(String id) {
        this(id, null);
        System.out.println("WARNING! In order to initialize the ExceptionType please use the following constructor: public ExceptionType(String id, FileRepository p_rep)");
    }

    public ExceptionType(String id, FileRepository p_rep) {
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
     * This setter does not call change(), unlike the other setters.
     */
    public void setPackage(Package pckg) {
        m_Package = pckg;
    }

    public Package getPackage() {
        return m_Package;
    }

    /**
     * Clears first, so passing null or an empty array leaves no fields, and change() runs once
     * after the loop. A null element fails inside addField when setState is called on it.
     */
    public void setFields(Field[] fields) {
        m_Fields.clear();
        if (fields != null) {
            for (int i = 0; i < fields.length; ++i) {
                addField(fields[i]);
            }
        }

        change();
    }

    /**
     * Null arguments are skipped without raising change().
     */
    public void add(Field field) {
        if (field != null) {
            addField(field);
            change();
        }
    }

    private void addField(Field field) {
        m_Fields.add(field);
        field.setState(getState());
        field.addListener(this);
    }

    /**
     * Removes the first field equal to the argument. Field.equals compares only name and type, so
     * a different object with the same name and type is removed as well. change() fires only on
     * success.
     */
    public void remove(Field field) {
        if (m_Fields.remove(field)) {
            change();
        }
    }

    /**
     * Returns a fresh array when the list is non-empty. An empty list yields the shared
     * Field.EMPTY_ARRAY.
     */
    public Field[] getFields() {
        return (Field[])m_Fields.toArray(Field.EMPTY_ARRAY);
    }
}

package com.mellano.aif.datamodel.postmapping;

import com.mellano.aif.datamodel.DataMap;
import com.mellano.aif.datamodel.OmdObject;

import java.util.Arrays;
import java.util.Collection;

/**
 * <P>
 * Snap Object for the datamap DataStore object
 * </P>
 */
public class SnapDataStore extends OmdObject implements SnapReflector {


    private static final long serialVersionUID = -4912627880442818401L;

    /**
     * Attribute names left out of the XML form. The list is shared by all stores and has a fixed
     * size, so adding to it throws UnsupportedOperationException.
     */
    protected static final Collection transientAttrs = Arrays.asList("ObjName", "Id", "Description", "DateModified",
            "State", "BaseCustomizationLevel", "CustomizationLevel", "FromSdk");

    private static final String javaNameCN = "mellano.epi.datamanager.DataStore";

    /**
     * Null until setDataMaps is called. The getter returns this same array, so changes made by a
     * caller show up here.
     */
    private DataMap[] dataMaps = null;
    private SnapConnector connector = null;
    /**
     * False until setManagedStore is called.
     */
    private boolean managedStore = false;


    /** Return the XML id */
    public final String getXmlId() {
        // The XML id is the object name, so stores with the same name get the same id.
        return getObjName();
    }


    /** Make xmlTransient */
    public Collection getTransientAttributes() {
        return transientAttrs;
    }


    /** Return java name */
    public String getClassName() {
        return javaNameCN;
    }


    /** Get underlying Connector */
    public SnapConnector getConnector() {
        return connector;
    }


    /** Set underlying Connector */
    public void setConnector(SnapConnector connector) {
        this.connector = connector;
    }


    /** Get associated DataMaps Class */
    public DataMap[] getDataMaps() {
        return dataMaps;
    }


    /** Set associated DataMaps Class */
    public void setDataMaps(DataMap[] dataMaps) {
        this.dataMaps = dataMaps;
    }


    /** Get Managed Store flag */
    public boolean isManagedStore() {
        return managedStore;
    }


    /** Set Managed Store flag */
    public void setManagedStore(boolean managedStore) {
        this.managedStore = managedStore;
    }


    /** Implement SnapReflector */
    @Override
    public String getName() {
        return getObjName();
    }


    public void setName(String value) {
        setObjName(value);
    }
    
    
}

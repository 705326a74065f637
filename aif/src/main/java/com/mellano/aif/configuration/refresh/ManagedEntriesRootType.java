/*
 * Holds the entry list that JAXB unmarshals from the managedEntriesRoot element;
 * LifeCycleManager.loadDefaults walks getEntry to register each managed type.
 */
package com.mellano.aif.configuration.refresh;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ManagedEntriesRootType", propOrder = {
    "entry"
})
public class ManagedEntriesRootType {

    protected List<ManagedInstanceEntryType> entry;

    public List<ManagedInstanceEntryType> getEntry() {
        // The list is created on the first call, so getEntry never returns null.
        if (entry == null) {
            entry = new ArrayList<ManagedInstanceEntryType>();
        }
        return this.entry;
    }

}

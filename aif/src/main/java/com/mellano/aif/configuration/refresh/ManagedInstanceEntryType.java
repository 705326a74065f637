/*
 * Maps the three attributes of one entry element onto fields. loadDefaults reads them, trims the
 * class names, and registers the managed class with an optional factory instance.
 */
package com.mellano.aif.configuration.refresh;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ManagedInstanceEntryType")
public class ManagedInstanceEntryType {

    /**
     * The attribute is marked required, and loadDefaults also skips any entry whose value is null.
     */
    @XmlAttribute(required = true)
    protected String managedClass;
    @XmlAttribute
    protected String factoryClass;
    @XmlAttribute
    protected Boolean avoidReloading;

    public String getManagedClass() {
        return managedClass;
    }

    public void setManagedClass(String value) {
        this.managedClass = value;
    }

    public String getFactoryClass() {
        return factoryClass;
    }

    public void setFactoryClass(String value) {
        this.factoryClass = value;
    }

    public boolean isAvoidReloading() {
        // A missing attribute leaves the Boolean null, which is read as false, so refreshing stays
        // enabled by default.
        if (avoidReloading == null) {
            return false;
        } else {
            return avoidReloading;
        }
    }

    public void setAvoidReloading(Boolean value) {
        this.avoidReloading = value;
    }

}

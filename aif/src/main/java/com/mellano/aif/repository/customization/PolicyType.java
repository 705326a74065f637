package com.mellano.aif.repository.customization;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * 			Element is used as root element of policy provider xml file.
 * 		
 * 
 * <p>Java class for PolicyType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="PolicyType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="policyEntry" type="PolicyEntryType" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PolicyType", propOrder = {
    "policyEntry"
})
public class PolicyType {

    // Stays null until the getter is first called. A file with no policyEntry elements then yields
    // an empty list, not null.
    protected List<PolicyEntryType> policyEntry;

    /**
     * Gets the value of the policyEntry property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the policyEntry property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPolicyEntry().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PolicyEntryType }
     * 
     * 
     */
    public List<PolicyEntryType> getPolicyEntry() {
        // Created lazily so callers always get a live list. There is no setter, so entries are
        // added by mutating the returned list.
        if (policyEntry == null) {
            policyEntry = new ArrayList<PolicyEntryType>();
        }
        return this.policyEntry;
    }

}

package com.mellano.aif.repository.customization;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.mellano.aif.repository.customization package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _PolicyRoot_QNAME = new QName("", "policyRoot");

    /**
     * Create a new ObjectFactory that can be 
     * used to create new instances of schema 
     * derived classes for package: 
     *      com.mellano.aif.repository.customization
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link PolicyType }
     */
    public PolicyType createPolicyType() {
        return new PolicyType();
    }

    /**
     * Create an instance of {@link PolicyEntryType }
     */
    public PolicyEntryType createPolicyEntryType() {
        return new PolicyEntryType();
    }

    /**
     * Create an instance of {@link JAXBElement}{@code <}{@link PolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "", name="policyRoot")
    public JAXBElement<PolicyType> createPolicyRoot(PolicyType value) {
        // PolicyType has no root element annotation of its own, so it must be wrapped here to be
        // marshalled as the policyRoot document element. The null scope makes the declaration
        // global.
        return new JAXBElement<PolicyType>(_PolicyRoot_QNAME, PolicyType.class, null, value);
    }

}

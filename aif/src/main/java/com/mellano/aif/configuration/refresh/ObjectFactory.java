/*
 * Acts as the JAXB registry that JAXBContext.newInstance needs when it is given this package name.
 * It creates both bound types and wraps the root value in a JAXBElement.
 */
package com.mellano.aif.configuration.refresh;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _ManagedEntriesRoot_QNAME = new QName("", "managedEntriesRoot");

    public ObjectFactory() {
    }

    public ManagedInstanceEntryType createManagedInstanceEntryType() {
        return new ManagedInstanceEntryType();
    }

    public ManagedEntriesRootType createManagedEntriesRootType() {
        return new ManagedEntriesRootType();
    }

    @XmlElementDecl(namespace = "", name = "managedEntriesRoot")
    public JAXBElement<ManagedEntriesRootType> createManagedEntriesRoot(ManagedEntriesRootType value) {
        // The null scope makes managedEntriesRoot a global element, which is what lets the
        // unmarshaller return this JAXBElement at the document root.
        return new JAXBElement<ManagedEntriesRootType>(_ManagedEntriesRoot_QNAME, ManagedEntriesRootType.class, null, value);
    }

}

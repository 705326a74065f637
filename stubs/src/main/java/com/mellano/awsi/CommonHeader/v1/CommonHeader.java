/* Stand-in for the maker's library (AWSI-generated CommonHeader v1 beans; not the real product): written from how AIF calls it. */
package com.mellano.awsi.CommonHeader.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The AWSI common SOAP header. A proxy method takes it as its last argument and sends it as a
 * SOAP header block.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommonHeader", propOrder = { "credentials" })
@XmlRootElement(name = "CommonHeader")
public class CommonHeader {

    @XmlElement(name = "Credentials", required = true)
    protected CHCredentials credentials;

    public CHCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(CHCredentials value) {
        this.credentials = value;
    }
}

/* Stand-in for the maker's library (AWSI-generated CommonHeader v1 beans; not the real product): written from how AIF calls it. */
package com.mellano.awsi.CommonHeader.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Credentials of the common header: the ASM ticket of the calling session.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CHCredentials", propOrder = { "ticket" })
public class CHCredentials {

    @XmlElement(name = "Ticket", required = true)
    protected String ticket;

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String value) {
        this.ticket = value;
    }
}

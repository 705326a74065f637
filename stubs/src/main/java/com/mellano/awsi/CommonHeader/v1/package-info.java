/* Stand-in for the maker's library (AWSI-generated CommonHeader v1 beans; not the real product): written from how AIF calls it. */
/**
 * The AWSI common SOAP header, version 1: credentials (an ASM ticket) sent with each request.
 */
@XmlSchema(namespace = "http://www.mellano.com/awsi/CommonHeader/v1", elementFormDefault = XmlNsForm.QUALIFIED)
package com.mellano.awsi.CommonHeader.v1;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;

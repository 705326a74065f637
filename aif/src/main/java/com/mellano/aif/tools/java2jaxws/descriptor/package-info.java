/**
 * Puts every descriptor element in one namespace, qualifying local elements too.
 */
@XmlSchema(namespace = "http://tools.example/aif/tools/java2jaxws/descriptor", elementFormDefault = XmlNsForm.QUALIFIED)
package com.mellano.aif.tools.java2jaxws.descriptor;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;

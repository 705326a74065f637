package com.mellano.aif.repository.customization;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PolicyEntryType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="PolicyEntryType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="modelObject" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="fieldName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="currentValue" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="customizationPolicy" type="CustomizationPolicy"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PolicyEntryType", propOrder = {
    "modelObject",
    "fieldName",
    "currentValue",
    "customizationPolicy"
})
public class PolicyEntryType {

    // required marks the element as mandatory in the schema. JAXB does not enforce this when
    // reading without a schema, so an absent element leaves the field null.
    @XmlElement(required = true)
    protected String modelObject;
    @XmlElement(required = true)
    protected String fieldName;
    @XmlElement(required = true)
    protected String currentValue;
    // The value is bound by the CustomizationPolicy type's own XML mapping.
    @XmlElement(required = true)
    protected CustomizationPolicy customizationPolicy;

    /**
     * Gets the value of the modelObject property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getModelObject() {
        return modelObject;
    }

    /**
     * Sets the value of the modelObject property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setModelObject(String value) {
        this.modelObject = value;
    }

    /**
     * Gets the value of the fieldName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Sets the value of the fieldName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFieldName(String value) {
        this.fieldName = value;
    }

    /**
     * Gets the value of the currentValue property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCurrentValue() {
        return currentValue;
    }

    /**
     * Sets the value of the currentValue property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCurrentValue(String value) {
        this.currentValue = value;
    }

    /**
     * Gets the value of the customizationPolicy property.
     * 
     * @return
     *     possible object is
     *     {@link CustomizationPolicy }
     *     
     */
    public CustomizationPolicy getCustomizationPolicy() {
        return customizationPolicy;
    }

    /**
     * Sets the value of the customizationPolicy property.
     * 
     * @param value
     *     allowed object is
     *     {@link CustomizationPolicy }
     *     
     */
    public void setCustomizationPolicy(CustomizationPolicy value) {
        this.customizationPolicy = value;
    }

}

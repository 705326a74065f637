/*
 * Defines the five customization policies as a JAXB-bound XML enumeration whose XML value is each
 * constant's exact name.
 */
package com.mellano.aif.repository.customization;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CustomizationPolicy")
@XmlEnum
public enum CustomizationPolicy
{
    HIDDEN,
    READ_ONLY,
    CAN_WRITE_NO_OVERRIDE,
    CAN_OVERRIDE,
    ALWAYS_OVERRIDE;

    public String value()
    {
        return name();
    }

    public static CustomizationPolicy fromValue(String v)
    {
        // valueOf throws IllegalArgumentException for an unmatched name and NullPointerException
        // for null.
        return valueOf(v);
    }
}

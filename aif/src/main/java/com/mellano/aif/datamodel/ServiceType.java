/*
 * Lists the service kinds, five of which reuse a BindingType key as their string form so the two
 * enums share keys; toString returns that key rather than the constant name.
 */
package com.mellano.aif.datamodel;

public enum ServiceType {
   UNKNOWN                        ("UNKNOWN"),
   EJB                            (BindingType.EJB.getKey()),
   WEB_SERVICE                    (BindingType.WEB_SERVICE.getKey()),
   APP_FRAMEWORK_SERVICE          (BindingType.APP_FRAMEWORK.getKey()),
   COMPOSITE                      (BindingType.COMPOSITE.getKey()),
   JMS_SERVICE                    (BindingType.JMS.getKey()) ;


    private String m_key;

    ServiceType(String key)
    {
        this.m_key = key;
    }

    public String getKey()
    {
        return m_key;
    }

    @Override
    public String toString()
    {
        return m_key;
    }
}

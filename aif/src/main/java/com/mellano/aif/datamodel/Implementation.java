/*
 * Records an implementation's name, a service name and a configured flag. Setters store their
 * arguments as given, so null is kept, and each setter calls change().
 */
package com.mellano.aif.datamodel;

public class Implementation extends ModelObject {

    static final long serialVersionUID = 1L;

    public static final Implementation[] EMPTY_ARRAY = new Implementation[0];

    private String m_name = "";
    private String m_svcName = "";
    private boolean m_configured = false;

    public void setName(String name) {
        m_name = name;
        change();
    }

    public String getName() {
        return m_name;
    }

    public void setServiceName(String svcName) {
        m_svcName = svcName;
        change();
    }

    public String getServiceName() {
        return m_svcName;
    }

    public boolean isConfigured() {
        return m_configured;
    }

    public void setConfigured(boolean configured) {
        m_configured = configured;
        change();
    }
}

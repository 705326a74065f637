package com.mellano.aif.consumer;

import mellano.core.CoreSession;

public class WebServicesSecCommonConfig {

    protected ActionType action = ActionType.NoSecurity;

    protected CoreSession session = null;

    protected String passwordCallbackClass = "";

    protected String resourceName = "";

    /**
     * Each constant maps to the action string returned by toWss4j. Combined actions are
     * space-separated lists of the single names, so Authenticate maps to "UsernameToken" and
     * AuthenticateAndEncrypt to "UsernameToken Encrypt".
     */
    public enum ActionType {
        NoSecurity("NoSecurity"),
        Signature("Signature"),
        Encrypt("Encrypt"),
        Authenticate("UsernameToken"),
        AuthenticateAndEncrypt("UsernameToken Encrypt"),
        SignatureAndEncrypt("Signature Encrypt");

        private String wss4jAction;

        ActionType(String action) {
            this.wss4jAction = action;
        }

        public String toWss4j() {
            return wss4jAction;
        }
    };

    public boolean isEnabled() {
        return !ActionType.NoSecurity.equals(getAction());
    }

    public void setResourceName(String name) {
        resourceName = name;
    }

    public String getResourceName() {
        return resourceName;
    }

    public CoreSession getSession() {
        return session;
    }

    public void setSession(CoreSession session) {
        this.session = session;
    }

    public ActionType getAction() {
        return action;
    }

    /**
     * Takes the constant name, not the toWss4j string: "Authenticate" is accepted, while
     * "UsernameToken" throws IllegalArgumentException and null throws NullPointerException.
     */
    public void setAction(String action) {
        this.action = ActionType.valueOf(action);
    }

    /**
     * @param passwordCallbackClass
     *            the passwordCallbackClass to set
     */
    public void setPasswordCallbackClass(String passwordCallbackClass) {
        this.passwordCallbackClass = passwordCallbackClass;
    }

    /**
     * @return the passwordCallbackClass
     */
    public String getPasswordCallbackClass() {
        return passwordCallbackClass;
    }
    
    /**
     * False for both null and the default empty string.
     */
    public boolean hasPasswordCallbackClass() {
        return passwordCallbackClass != null && passwordCallbackClass.length() > 0;
    }
}

package com.mellano.aif.datamodel;

/**
 * A JMS Service
 */
public class JmsService extends Service {

    private static final long serialVersionUID = 1L;

    /**
     * Fields start empty rather than null, so getters return non-null before any setter runs.
     */
    private String mMessageHandler = "";

    private String mMessagePropertiesAdvisor = "";

    private String mAuthService = "";

    /**
     * Create the JMS service with the given name
     */
    public JmsService(String name) {
        super(name, ServiceType.JMS_SERVICE);
    }

    /**
     * @param ejbService the auth service name to set
     */
    public void setAuthorizationService(String ejbService) {
        // Each setter stores the value and then calls change(), so every update is recorded.
        mAuthService = Str.safe(ejbService);
        change();
    }

    /**
     * @return the auth service name
     */
    public String getAuthorizationService() {
        return mAuthService;
    }

    /**
     * @param msgHandler the handler name to set
     */
    public void setMessageHandler(String msgHandler) {
        mMessageHandler = Str.safe(msgHandler);
        change();
    }

    /**
     * @return the handler name
     */
    public String getMessageHandler() {
        return mMessageHandler;
    }

    /**
     * @param messagePropertiesAdvisor the messagePropertiesAdvisor to set
     */
    public void setMessagePropertiesAdvisor(String messagePropertiesAdvisor) {
        mMessagePropertiesAdvisor = Str.safe(messagePropertiesAdvisor);
        change();
    }

    /**
     * @return the messagePropertiesAdvisor
     */
    public String getMessagePropertiesAdvisor() {
        return mMessagePropertiesAdvisor;
    }

    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer();
        // Each field goes on its own line, and the closing parenthesis follows the last one.
        sb.append("JmsService( " + super.toString() + "\n");

        sb.append("MessageHandler = " + mMessageHandler + "\n");
        sb.append("MessagePropertiesAdvisor = " + mMessagePropertiesAdvisor + "\n");

        sb.append("AuthorizationService = " + mAuthService + "\n");
        sb.append(")");

        return sb.toString();
    }
}

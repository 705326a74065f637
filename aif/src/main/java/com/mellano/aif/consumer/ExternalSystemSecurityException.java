package com.mellano.aif.consumer;

import mellano.core.CoreNonRetriable;

/**
 * This exception can be thrown in multiple places - whenever service call
 * should not be retried due to the lack of required permissions.
 * <br>
 * This exception is thrown for example if :
 *  - the authentication on the target CORBA server does not succeed
 *  - the WS server is secure and requires authentication with a username + Password
 *
 *   One of the characteristics of this exception is that it indicates that the
 * whole service call is non-retriable.
 */
public class ExternalSystemSecurityException extends ConnectionError
                                       implements CoreNonRetriable {
    /**
     * Serial vesion UID for this class.
     */
    private static final long serialVersionUID = 117944955267449L;


    /** creates new instance from resource name, urpl, and user name
     *  @param resourceName resource name.
     *  @param connUrl used to access external resource.
     *  @param user user name used to access external resource.
     *  @param targetError underlying error.
     */
    public ExternalSystemSecurityException(final String resourceName,
           final String connUrl, final String user, final Throwable targetError) {

        // Parameters go in the order resource name, connection URL, user, the same order the
        // availability exception uses. CoreNonRetriable marks the whole service call as not to be
        // retried.
        this("expResourceAuthError",
                new String[] {resourceName, connUrl, user}, targetError);
    }


    /** creates specific exception instance
     *  @param errorId description.
     *  @param params - the error parameters
     *  @param targetError underlying error.
     */
    public ExternalSystemSecurityException(final String errorId, final String[] params,
            final Throwable targetError) {
        super(errorId, params, targetError);
    }
}

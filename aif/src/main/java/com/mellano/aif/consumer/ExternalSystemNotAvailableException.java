package com.mellano.aif.consumer;

import mellano.core.CoreRetriable;

/**
 * This exception indicates that the external system which is the target of the
 * service call is not available.<p>
 * This exception can be thrown for example if :
 * - the target CORBA server is down
 * - CORBA server running on the same machine but in a different port
 * - the JMS queue is wrong.<p>
 * One of the characteristics of this exception is that it indicates that the
 * whole service call is retriable.
 */
public class ExternalSystemNotAvailableException extends ConnectionError implements CoreRetriable {

    /**
     * Serial vesion UID for this class.
     */
    private static final long serialVersionUID = 117945027221841L;


    /** creates new instance from resource name, urpl, and user name
     *  @param resourceName resource name.
     *  @param connUrl used to access external resource.
     *  @param user user name used to access external resource.
     *  @param targetError underlying error.
     */
    public ExternalSystemNotAvailableException(final String resourceName,
            final String connUrl, final String user, final Throwable targetError) {
        // Parameters go in the order resource name, connection URL, user, the same order the
        // security exception uses. CoreRetriable marks the whole service call as retriable.
        this("expResourceConnError",
                new String[] {resourceName, connUrl, user}, targetError);
    }

    /** creates exception instance with errorId.
     *  @param errorId description.
     *  @param params - the error parameters
     *  @param targetError underlying error.
     */
    public ExternalSystemNotAvailableException(final String errorId,
            final String[] params, final Throwable targetError) {
        super(errorId, params, targetError);
    }
}

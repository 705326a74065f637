/*
 * Checked exception for migration failures, with the four standard Exception constructors passing
 * message and cause to the superclass.
 */
package com.mellano.aif.tools.awsi2jaxws;

public class AwsiMigrationException extends Exception {

    public AwsiMigrationException() {
        super();
    }

    public AwsiMigrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public AwsiMigrationException(String message) {
        super(message);
    }

    public AwsiMigrationException(Throwable cause) {
        super(cause);
    }

}

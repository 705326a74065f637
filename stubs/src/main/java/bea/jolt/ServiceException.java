/* Stand-in for the vendor library bea.jolt (BEA Tuxedo Jolt client; not the real product): written from how AIF calls it. */
package bea.jolt;

/**
 * Thrown when a service cannot be found or its call fails.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}

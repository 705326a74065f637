/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.error;

/**
 * A checked application error, the base of the application's own exceptions.
 */
public class ApplicationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}

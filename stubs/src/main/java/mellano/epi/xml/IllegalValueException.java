/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.xml;

/**
 * A value that cannot be created, read or written.
 */
public class IllegalValueException extends Exception {

    private static final long serialVersionUID = 1L;

    public IllegalValueException(String message) {
        super(message);
    }

    public IllegalValueException(String message, Exception cause) {
        super(message, cause);
    }
}

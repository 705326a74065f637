/* Stand-in for the maker's library mellano.uams (not the real product): written from how AIF calls it. */
package mellano.uams;

/**
 * Thrown when a UAMS service has nothing stored for the given key.
 */
public class UamsNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public UamsNotFoundException(String message) {
        super(message);
    }
}

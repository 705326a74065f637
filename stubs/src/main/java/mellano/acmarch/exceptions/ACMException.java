/* Stand-in for the maker's library mellano.acmarch.exceptions (not the real product): written from how AIF calls it. */
package mellano.acmarch.exceptions;

/**
 * Checked exception of the generation tool kits.
 */
public class ACMException extends Exception {

    private static final long serialVersionUID = 1L;

    public ACMException(String message) {
        super(message);
    }

    public ACMException(String message, Throwable cause) {
        super(message, cause);
    }

    public ACMException(Throwable cause) {
        super(cause);
    }
}

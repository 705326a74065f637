/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.error;

/**
 * An illegal argument (unchecked).
 */
public class EpiIllegalArgumentException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public EpiIllegalArgumentException(String message) {
        super(message);
    }
}

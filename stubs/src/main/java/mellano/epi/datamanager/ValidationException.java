/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.datamanager;

import java.util.Collections;
import java.util.List;

/**
 * The validations of a data map failed for an object; the message lists each failure.
 */
public class ValidationException extends DataMapException {

    private static final long serialVersionUID = 1L;

    /** @param errors the {@link ValidationErrorInfo}s of the failed validations */
    public ValidationException(DataMap map, List<?> errors) {
        super(Msg.def.get(Msg.expValidationCN, String.valueOf(map), errors),
            firstCause(errors));
    }

    public ValidationException(DataMap map, ValidationErrorInfo error) {
        this(map, Collections.singletonList(error));
    }

    /** The exception of the first failure, as the cause. */
    private static Throwable firstCause(List<?> errors) {
        if (errors != null && !errors.isEmpty() && errors.get(0) instanceof ValidationErrorInfo) {
            return ((ValidationErrorInfo) errors.get(0)).getError();
        }
        return null;
    }
}

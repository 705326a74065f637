/* Stand-in for the maker's library mellano.core.vo (not the real product): written from how AIF calls it. */
package mellano.core.vo;

import java.io.Serializable;

/**
 * Base class of value objects.
 */
public class VoBase implements Serializable {

    private static final long serialVersionUID = 1L;
}

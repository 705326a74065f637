/* Stand-in for the maker's library mellano.core (not the real product): written from how AIF calls it. */
package mellano.core;

import java.util.Locale;

/**
 * A plain session in the default locale, optionally carrying the caller's security ticket.
 */
public class GenericCoreSession extends AbstractCoreSession {

    public GenericCoreSession() {
        super(null);
    }

    public GenericCoreSession(String asmTicket) {
        super(asmTicket);
    }

    @Override
    public Locale getLocale() {
        return Locale.getDefault();
    }
}

/* Stand-in for the maker's library mellano.core (not the real product): written from how AIF calls it. */
package mellano.core;

import java.util.Calendar;
import java.util.Locale;

/**
 * The caller's session: its security ticket, locale, clock and a small data store.
 */
public interface CoreSession {

    /** The ASM security ticket of the session user, or null. */
    String getAsmTicket();

    /** The current date and time as seen by the session. */
    Calendar getCurrentDate();

    Locale getLocale();

    void putData(String classNameBasedKey, Object value);

    Object getData(String classNameBasedKey);

    void registerSessionCloseListener(CoreSessionCloseListener listener);

    void unregisterSessionCloseListener(CoreSessionCloseListener listener);
}

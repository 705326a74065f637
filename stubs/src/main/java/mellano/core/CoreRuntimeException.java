/* Stand-in for the maker's library mellano.core (not the real product): written from how AIF calls it. */
package mellano.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import mellano.core.strings.CoreLocalizableString;
import mellano.core.strings.LocalizableString;

/**
 * Unchecked exception whose message is a {@link LocalizableString}.
 */
public class CoreRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final LocalizableString m_message;

    public CoreRuntimeException() {
        super();
        m_message = null;
    }

    public CoreRuntimeException(LocalizableString message) {
        super((String) null);
        m_message = message;
    }

    public CoreRuntimeException(LocalizableString message, Throwable cause) {
        super((String) null, cause);
        m_message = message;
    }

    public CoreRuntimeException(String message) {
        super(message);
        m_message = literal(message);
    }

    public CoreRuntimeException(String message, Throwable cause) {
        super(message, cause);
        m_message = literal(message);
    }

    public CoreRuntimeException(Throwable cause) {
        super(cause);
        m_message = literal(super.getMessage());
    }

    /** The message as given, or the plain text message wrapped as a LocalizableString. */
    public LocalizableString getLocalizableString() {
        return m_message;
    }

    @Override
    public String getMessage() {
        return (m_message != null) ? m_message.toString() : super.getMessage();
    }

    /** The class and message of this exception followed by those of each cause. */
    public String getCompleteInfo() {
        return completeInfo(this);
    }

    static String completeInfo(Throwable t) {
        StringBuilder sb = new StringBuilder();
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        for (Throwable cur = t; cur != null && seen.add(cur); cur = cur.getCause()) {
            if (cur != t) {
                sb.append(System.lineSeparator()).append("Caused by: ");
            }
            sb.append(cur.getClass().getName());
            String msg = cur.getLocalizedMessage();
            if (msg != null) {
                sb.append(": ").append(msg);
            }
        }
        return sb.toString();
    }

    static LocalizableString literal(String text) {
        return (text == null) ? null : new CoreLocalizableString(null, text, null);
    }
}

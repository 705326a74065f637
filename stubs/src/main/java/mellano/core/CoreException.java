/* Stand-in for the maker's library mellano.core (not the real product): written from how AIF calls it. */
package mellano.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

import mellano.core.strings.LocalizableString;

/**
 * Checked exception whose message is a {@link LocalizableString}.
 */
public class CoreException extends Exception {

    private static final long serialVersionUID = 1L;

    private final LocalizableString m_message;

    public CoreException() {
        super();
        m_message = null;
    }

    public CoreException(LocalizableString message) {
        super((String) null);
        m_message = message;
    }

    public CoreException(LocalizableString message, Throwable cause) {
        super((String) null, cause);
        m_message = message;
    }

    public CoreException(String message) {
        super(message);
        m_message = CoreRuntimeException.literal(message);
    }

    public CoreException(String message, Throwable cause) {
        super(message, cause);
        m_message = CoreRuntimeException.literal(message);
    }

    public CoreException(Throwable cause) {
        super(cause);
        m_message = CoreRuntimeException.literal(super.getMessage());
    }

    /** The message as given, or the plain text message wrapped as a LocalizableString. */
    public LocalizableString getLocalizableString() {
        return m_message;
    }

    @Override
    public String getMessage() {
        return (m_message != null) ? m_message.toString() : super.getMessage();
    }

    /**
     * Removes the reflection envelopes (InvocationTargetException, UndeclaredThrowableException)
     * around an exception and returns the exception they wrap; other exceptions are returned as is.
     */
    public static Throwable getInnerException(Throwable t) {
        Throwable cur = t;
        for (int depth = 0; cur != null && depth < 100; depth++) {
            Throwable inner;
            if (cur instanceof InvocationTargetException) {
                inner = ((InvocationTargetException) cur).getTargetException();
            } else if (cur instanceof UndeclaredThrowableException) {
                inner = ((UndeclaredThrowableException) cur).getUndeclaredThrowable();
            } else {
                break;
            }
            if (inner == null || inner == cur) {
                break;
            }
            cur = inner;
        }
        return cur;
    }
}

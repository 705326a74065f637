/* Stand-in for the maker's library mellano.core (not the real product): written from how AIF calls it. */
package mellano.core;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Session base: keeps the ticket, the session data and the close listeners; subclasses give the locale.
 */
public abstract class AbstractCoreSession implements CoreSession {

    private final String m_asmTicket;
    private final Map<String, Object> m_data = new HashMap<String, Object>();
    private final List<CoreSessionCloseListener> m_listeners = new ArrayList<CoreSessionCloseListener>();
    private boolean m_closed;

    protected AbstractCoreSession() {
        this(null);
    }

    protected AbstractCoreSession(String asmTicket) {
        m_asmTicket = asmTicket;
    }

    @Override
    public abstract Locale getLocale();

    @Override
    public String getAsmTicket() {
        return m_asmTicket;
    }

    @Override
    public Calendar getCurrentDate() {
        Locale locale = getLocale();
        return (locale == null) ? Calendar.getInstance() : Calendar.getInstance(locale);
    }

    @Override
    public synchronized void putData(String classNameBasedKey, Object value) {
        if (value == null) {
            m_data.remove(classNameBasedKey);
        } else {
            m_data.put(classNameBasedKey, value);
        }
    }

    @Override
    public synchronized Object getData(String classNameBasedKey) {
        return m_data.get(classNameBasedKey);
    }

    @Override
    public synchronized void registerSessionCloseListener(CoreSessionCloseListener listener) {
        if (listener != null && !m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    @Override
    public synchronized void unregisterSessionCloseListener(CoreSessionCloseListener listener) {
        m_listeners.remove(listener);
    }

    /** Tells the close listeners (last registered first) and drops the session data; later calls do nothing. */
    public void close() {
        List<CoreSessionCloseListener> listeners;
        synchronized (this) {
            if (m_closed) {
                return;
            }
            m_closed = true;
            listeners = new ArrayList<CoreSessionCloseListener>(m_listeners);
            m_listeners.clear();
        }
        for (int i = listeners.size() - 1; i >= 0; i--) {
            listeners.get(i).sessionClosed(this);
        }
        synchronized (this) {
            m_data.clear();
        }
    }
}

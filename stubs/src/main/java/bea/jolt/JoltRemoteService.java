/* Stand-in for the vendor library bea.jolt (BEA Tuxedo Jolt client; not the real product): written from how AIF calls it. */
package bea.jolt;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A call of a named service. Instead of a Tuxedo domain, the service is a
 * {@link Handler} registered in this JVM with {@link #register(String, Handler)}.
 * Input items are collected per name and occurrence; {@link #call(Object)}
 * hands them to the handler, and the handler's result becomes the output
 * message, read back through the get...ItemDef methods.
 */
public class JoltRemoteService {

    /**
     * A service. It gets the input items (name to occurrences, in order) and
     * returns the output items: name to a single value, an array or a
     * Collection of occurrences, each a Short, Integer, Byte, Float, Double or
     * String. An output mapped to an empty list is defined but has no value.
     * An exception thrown here fails the call with a {@link ServiceException}.
     */
    public interface Handler {
        Map<String, ?> call(Map<String, List<Object>> inputs) throws Exception;
    }

    private static final Map<String, Handler> s_services = new ConcurrentHashMap<>();

    private final String m_serviceName;
    private final JoltSession m_session;
    private final Handler m_handler;
    private final Map<String, List<Object>> m_inputs = new LinkedHashMap<>();
    private JoltMessage m_outputs = emptyMessage();

    /**
     * Makes a service callable under this name; a null handler removes it.
     */
    public static void register(String serviceName, Handler handler) {
        if (handler == null) {
            s_services.remove(serviceName);
        } else {
            s_services.put(serviceName, handler);
        }
    }

    public JoltRemoteService(String serviceName, JoltSession session) throws ServiceException {
        if (session == null || !session.isAlive()) {
            throw new IllegalStateException("no live session");
        }
        Handler handler = serviceName == null ? null : s_services.get(serviceName);
        if (handler == null) {
            throw new ServiceException("service not found: " + serviceName);
        }
        m_serviceName = serviceName;
        m_session = session;
        m_handler = handler;
    }

    /** Removes all input items and the outputs of the last call. */
    public void clear() {
        m_inputs.clear();
        m_outputs = emptyMessage();
    }

    public void setStringItem(String name, int index, String value) {
        setItem(name, index, value);
    }

    public void setIntItem(String name, int index, int value) {
        setItem(name, index, Integer.valueOf(value));
    }

    public void setDoubleItem(String name, int index, double value) {
        setItem(name, index, Double.valueOf(value));
    }

    public void setFloatItem(String name, int index, float value) {
        setItem(name, index, Float.valueOf(value));
    }

    public void setShortItem(String name, int index, short value) {
        setItem(name, index, Short.valueOf(value));
    }

    /**
     * Calls the service with the current input items. The transaction
     * argument is not used: the stand-in has no transactions.
     */
    public void call(Object transaction) throws ServiceException {
        if (!m_session.isAlive()) {
            throw new IllegalStateException("session ended");
        }
        Map<String, List<Object>> inputs = new LinkedHashMap<>();
        for (Map.Entry<String, List<Object>> e : m_inputs.entrySet()) {
            inputs.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        Map<String, ?> result;
        try {
            result = m_handler.call(inputs);
        } catch (Exception e) {
            throw new ServiceException("service " + m_serviceName + " failed: " + e, e);
        }
        m_outputs = toMessage(result);
    }

    public JoltMessage getOutputs() {
        return m_outputs;
    }

    public int getOccurrenceCount(String name) {
        return m_outputs.count(name);
    }

    public String getStringItemDef(String name, int index, String defaultValue) {
        Object value = m_outputs.get(name, index);
        return value == null ? defaultValue : value.toString();
    }

    public int getIntItemDef(String name, int index, int defaultValue) {
        Number value = number(name, index);
        return value == null ? defaultValue : value.intValue();
    }

    public double getDoubleItemDef(String name, int index, double defaultValue) {
        Number value = number(name, index);
        return value == null ? defaultValue : value.doubleValue();
    }

    public float getFloatItemDef(String name, int index, float defaultValue) {
        Number value = number(name, index);
        return value == null ? defaultValue : value.floatValue();
    }

    public short getShortItemDef(String name, int index, short defaultValue) {
        Number value = number(name, index);
        return value == null ? defaultValue : value.shortValue();
    }

    public byte getByteItemDef(String name, int index, byte defaultValue) {
        Number value = number(name, index);
        return value == null ? defaultValue : value.byteValue();
    }

    private void setItem(String name, int index, Object value) {
        if (index < 0) {
            throw new IllegalArgumentException("negative occurrence " + index + " of " + name);
        }
        List<Object> occurrences = m_inputs.computeIfAbsent(name, k -> new ArrayList<>());
        while (occurrences.size() <= index) {
            occurrences.add(null);
        }
        occurrences.set(index, value);
    }

    private Number number(String name, int index) {
        Object value = m_outputs.get(name, index);
        if (value == null || value instanceof Number) {
            return (Number) value;
        }
        throw new IllegalArgumentException("item " + name + "[" + index + "] is not a number: " + value);
    }

    private JoltMessage toMessage(Map<String, ?> result) throws ServiceException {
        Map<String, List<Object>> values = new LinkedHashMap<>();
        Map<String, JoltParam> params = new LinkedHashMap<>();
        if (result != null) {
            for (Map.Entry<String, ?> e : result.entrySet()) {
                String name = e.getKey();
                List<Object> occurrences = occurrences(e.getValue());
                int type = JoltParam.STRING;
                boolean typed = false;
                for (Object value : occurrences) {
                    if (value == null) {
                        continue;
                    }
                    int t = JoltParam.typeOf(value);
                    if (t < 0) {
                        throw new ServiceException("service " + m_serviceName + " returned "
                                + name + " of unsupported type " + value.getClass().getName());
                    }
                    if (typed && t != type) {
                        throw new ServiceException("service " + m_serviceName
                                + " returned occurrences of different types for " + name);
                    }
                    type = t;
                    typed = true;
                }
                values.put(name, occurrences);
                params.put(name, new JoltParam(name, type));
            }
        }
        return new JoltMessage(values, params);
    }

    private static List<Object> occurrences(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            int n = Array.getLength(value);
            for (int i = 0; i < n; i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    private static JoltMessage emptyMessage() {
        return new JoltMessage(Collections.emptyMap(), Collections.emptyMap());
    }
}

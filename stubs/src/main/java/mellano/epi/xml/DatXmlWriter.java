/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.xml;

import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes objects as an XML object list, the run-time form of data maps read by
 * {@link DatXmlReader}:
 * <pre>
 * &lt;epi:objectList xmlns:epi="urn:mellano:epi:objectList"&gt;
 *   &lt;object class="mellano.epi.datamanager.DataMap" id="a.b.Map1"&gt;
 *     &lt;Direction&gt;both&lt;/Direction&gt;
 *     &lt;AllValueMaps&gt;
 *       &lt;item&gt;&lt;ref type="mellano.epi.datamanager.ValueMap" id="a.b.Map1.vm1"/&gt;&lt;/item&gt;
 *     &lt;/AllValueMaps&gt;
 *   &lt;/object&gt;
 *   &lt;object class="mellano.epi.datamanager.ValueMap" id="a.b.Map1.vm1"&gt; ... &lt;/object&gt;
 * &lt;/epi:objectList&gt;
 * </pre>
 * Each object is written with every bean property that has a getter (getX/isX) and a setter
 * (setX), in name order, except the properties a {@link DatTransient} names. A
 * {@link DatXmlTransformer} gives the class and id written for its object; other objects are
 * written with their Java class name. A property whose value is a DatXmlTransformer is written as
 * a reference; the referenced object, if not in the written list, is written after the object
 * that first refers to it. Arrays and collections become &lt;item&gt; elements; null values, empty
 * lists and maps are left out; enumerations are written by name, classes by class name, other
 * values with toString(). Each &lt;object&gt; start tag has a line of its own. Characters outside
 * ASCII are written as character references, so the output is ASCII whatever the writer's encoding.
 */
public class DatXmlWriter {

    private static final String s_namespace = "urn:mellano:epi:objectList";

    private final PrintWriter m_out;
    private final Set<Object> m_listed = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private final Set<Object> m_written = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private final Deque<Object> m_pending = new ArrayDeque<Object>();

    /** Starts the object list on the writer. */
    public DatXmlWriter(PrintWriter out) {
        m_out = out;
        m_out.println("<?xml version=\"1.0\"?>");
        m_out.println("<epi:objectList xmlns:epi=\"" + s_namespace + "\">");
    }

    /** Writes the objects of the list (and the objects they refer to). */
    public void write(List<?> objects) throws IllegalValueException {
        for (Object obj : objects) {
            if (obj != null) {
                m_listed.add(obj);
            }
        }
        for (Object obj : objects) {
            writeObject(obj);
            while (!m_pending.isEmpty()) {
                writeObject(m_pending.poll());
            }
        }
    }

    /** Ends the object list and flushes the writer. */
    public void end() {
        m_out.println("</epi:objectList>");
        m_out.flush();
    }

    private void writeObject(Object obj) throws IllegalValueException {
        if (obj == null || !m_written.add(obj)) {
            return;
        }
        m_out.println("  <object class=\"" + escape(classOf(obj)) + "\" id=\"" + escape(idOf(obj)) + "\">");
        Collection<?> transients = (obj instanceof DatTransient)
            ? ((DatTransient) obj).getTransientAttributes() : null;
        for (Method getter : properties(obj.getClass())) {
            String prop = propertyName(getter);
            if (transients != null && transients.contains(prop)) {
                continue;
            }
            Object value;
            try {
                value = getter.invoke(obj);
            } catch (Exception e) {
                throw new IllegalValueException("Cannot read the property " + prop + " of " + classOf(obj)
                    + " " + idOf(obj), e);
            }
            writeProperty(prop, value);
        }
        m_out.println("  </object>");
    }

    private void writeProperty(String prop, Object value) {
        if (value == null || value instanceof Map) {
            return;
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            List<Object> items = new ArrayList<Object>();
            if (value instanceof Collection) {
                items.addAll((Collection<?>) value);
            } else {
                for (int i = 0, n = Array.getLength(value); i < n; i++) {
                    items.add(Array.get(value, i));
                }
            }
            items.removeIf(item -> item == null);
            if (items.isEmpty()) {
                return;
            }
            m_out.println("    <" + prop + ">");
            for (Object item : items) {
                m_out.println("      <item>" + valueText(item) + "</item>");
            }
            m_out.println("    </" + prop + ">");
        } else {
            m_out.println("    <" + prop + ">" + valueText(value) + "</" + prop + ">");
        }
    }

    /** The XML of a single value: a reference or escaped text. */
    private String valueText(Object value) {
        if (value instanceof DatXmlTransformer) {
            if (!m_listed.contains(value) && !m_written.contains(value)) {
                m_pending.add(value);
            }
            return "<ref type=\"" + escape(classOf(value)) + "\" id=\"" + escape(idOf(value)) + "\"/>";
        }
        String text;
        if (value instanceof java.lang.Enum) {
            text = ((java.lang.Enum<?>) value).name();
        } else if (value instanceof Class) {
            text = ((Class<?>) value).getName();
        } else {
            text = String.valueOf(value);
        }
        return escape(text);
    }

    private static String classOf(Object obj) {
        if (obj instanceof DatXmlTransformer) {
            String name = ((DatXmlTransformer) obj).getClassName();
            if (name != null) {
                return name;
            }
        }
        return obj.getClass().getName();
    }

    private static String idOf(Object obj) {
        String id = (obj instanceof DatXmlTransformer) ? ((DatXmlTransformer) obj).getXmlId() : null;
        return id == null ? "" : id;
    }

    /** The public getters of the class that have a matching setter, sorted by property name. */
    private static List<Method> properties(Class<?> cls) {
        List<Method> getters = new ArrayList<Method>();
        Set<String> names = new HashSet<String>();
        Method[] methods = cls.getMethods();
        for (Method m : methods) {
            String prop = propertyName(m);
            if (prop == null || Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0
                || m.getReturnType() == void.class || m.getDeclaringClass() == Object.class
                || names.contains(prop)) {
                continue;
            }
            for (Method setter : methods) {
                if (setter.getName().equals("set" + prop) && setter.getParameterCount() == 1
                    && !Modifier.isStatic(setter.getModifiers())) {
                    getters.add(m);
                    names.add(prop);
                    break;
                }
            }
        }
        getters.sort(Comparator.comparing(DatXmlWriter::propertyName));
        return getters;
    }

    /** "X" for getX(), and for isX() returning boolean; else null. */
    private static String propertyName(Method m) {
        String name = m.getName();
        if (name.startsWith("get") && name.length() > 3) {
            return name.substring(3);
        }
        if (name.startsWith("is") && name.length() > 2
            && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
            return name.substring(2);
        }
        return null;
    }

    private static String escape(String text) {
        StringBuilder buf = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                default:
                    if (c >= 0x20 && c < 0x7f || c == '\n' || c == '\t') {
                        buf.append(c);
                    } else if (c == '\r') {
                        buf.append("&#13;");
                    } else if (Character.isHighSurrogate(c) && i + 1 < text.length()) {
                        buf.append("&#").append(text.codePointAt(i)).append(';');
                        i++;
                    } else if (c >= 0x7f && !Character.isSurrogate(c) && c != 0xfffe && c != 0xffff) {
                        buf.append("&#").append((int) c).append(';');
                    }
                    // other control characters cannot be written in XML 1.0 and are left out
            }
        }
        return buf.toString();
    }
}

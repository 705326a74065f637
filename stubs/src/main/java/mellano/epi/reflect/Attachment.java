/* Stand-in for the maker's library mellano.epi (not the real product): written from how AIF calls it. */
package mellano.epi.reflect;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A named string value attached to a class or to one of its attributes (the entity).
 * <p>
 * Attachments are declared as static final String fields named
 * {@code ATCH_<name>} (attached to the class, entity "") or {@code ATCH_<entity>_<name>}
 * (attached to the attribute {@code <entity>}); the field value is the attachment value. Example:
 * {@code static final String ATCH_PrimaryKey = "id";} and
 * {@code static final String ATCH_orders_ElementType = "com.acme.Order";}.
 * An {@link AtchLoader} finds the fields (for instance from the class file) and builds the attachments.
 */
public class Attachment {

    private static final String s_prefix = "ATCH_";

    private final String m_entityName;
    private final String m_name;
    private final String m_value;

    protected Attachment(String entityName, String name, String value) {
        m_entityName = entityName;
        m_name = name;
        m_value = value;
    }

    /** The attribute the attachment belongs to; "" for the class itself. */
    public String getEntityName() {
        return m_entityName;
    }

    public String getName() {
        return m_name;
    }

    public String getValue() {
        return m_value;
    }

    @Override
    public String toString() {
        return m_entityName + "_" + m_name + "=" + m_value;
    }

    /** All attachments of the class, its superclasses and interfaces, as the loader finds them. */
    public static Collection<Attachment> findAttachments(Class<?> cls, AtchLoader loader) {
        return loader.loadAttachments(cls);
    }

    /** The attachments of the class that belong to the given entity. */
    public static Collection<Attachment> findAttachments(Class<?> cls, String entityName, AtchLoader loader) {
        Collection<Attachment> result = new ArrayList<Attachment>();
        for (Attachment atch : loader.loadAttachments(cls)) {
            if (atch.getEntityName().equals(entityName)) {
                result.add(atch);
            }
        }
        return result;
    }

    /**
     * Finds the attachment fields of a class.
     */
    public abstract static class AtchLoader {

        /** The attachments declared by the class and the types it extends. */
        public abstract Collection<Attachment> loadAttachments(Class<?> realCls);

        /** The constant value of a field object of the loader's kind. */
        protected abstract String getFieldValue(Object field);

        /**
         * The attachment a static final String field declares, or null when its name does
         * not follow the attachment naming ({@code ATCH_[<entity>_]<name>}).
         */
        protected Attachment createAtchFromFieldName(String fieldName, Object field) {
            if (fieldName == null || !fieldName.startsWith(s_prefix)) {
                return null;
            }
            String rest = fieldName.substring(s_prefix.length());
            int sep = rest.lastIndexOf('_');
            String entity = sep < 0 ? "" : rest.substring(0, sep);
            String name = rest.substring(sep + 1);
            if (name.isEmpty()) {
                return null;
            }
            return new Attachment(entity, name, getFieldValue(field));
        }
    }
}

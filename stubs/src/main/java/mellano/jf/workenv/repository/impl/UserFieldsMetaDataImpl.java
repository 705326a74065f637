/* Stand-in for the maker's library mellano.jf.workenv.repository (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.repository.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import mellano.jf.workenv.repository.IElementMetaData;
import mellano.jf.workenv.repository.IUserFieldsMetaData;

/**
 * A named set of user fields, in declaration order.
 */
public class UserFieldsMetaDataImpl implements IUserFieldsMetaData {

    private final String m_name;
    private final Map<String, IElementMetaData> m_fields = new LinkedHashMap<>();

    public UserFieldsMetaDataImpl(String name) {
        m_name = name;
    }

    @Override
    public String getName() {
        return m_name;
    }

    /** Adds a field; a field of the same name declared before is replaced (keeping its position). */
    public void addField(IElementMetaData field) {
        m_fields.put(field.getName(), field);
    }

    @Override
    public IElementMetaData getField(String name) {
        return m_fields.get(name);
    }

    @Override
    public IElementMetaData[] getFields() {
        return m_fields.values().toArray(new IElementMetaData[0]);
    }

    @Override
    public boolean hasField(String name) {
        return m_fields.containsKey(name);
    }

    @Override
    public String toString() {
        return m_name + m_fields.values();
    }
}

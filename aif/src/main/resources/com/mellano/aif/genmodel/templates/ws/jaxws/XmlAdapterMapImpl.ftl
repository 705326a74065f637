<#-- XML type of a map for JAXB (awsi2jaxws, genmodel/xmladapter/XmlAdapterMapGenerator): <Key><Value>XmlType with a
     list of key/value entries and the nested XmlAdapter "Adapter" to and from java.util.Map.
     Data: keyClass, valueClass (class names), xmlClass (the class's simple name), xmlPackage. -->
<#assign keyType = keyClass?replace("$", ".")>
<#assign valueType = valueClass?replace("$", ".")>
<#if xmlPackage?has_content>
package ${xmlPackage};

</#if>
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * XML form of a Map&lt;${keyType}, ${valueType}&gt;; bind a map with {@code @XmlJavaTypeAdapter(${xmlClass}.Adapter.class)}.
 */
@XmlType(name = "${xmlClass}")
@XmlAccessorType(XmlAccessType.FIELD)
public class ${xmlClass}
{
    @XmlElement(name = "entry")
    private List<Entry> m_entries = new ArrayList<Entry>();

    public List<Entry> getEntries()
    {
        return m_entries;
    }

    /** One key/value pair of the map. */
    @XmlType(name = "${xmlClass}Entry")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Entry
    {
        @XmlElement(name = "key")
        private ${keyType} m_key;
        @XmlElement(name = "value")
        private ${valueType} m_value;

        public Entry()
        {
        }

        public Entry(${keyType} key, ${valueType} value)
        {
            m_key = key;
            m_value = value;
        }

        public ${keyType} getKey()
        {
            return m_key;
        }

        public ${valueType} getValue()
        {
            return m_value;
        }
    }

    /** Converts between the map and its XML form. */
    public static class Adapter extends XmlAdapter<${xmlClass}, Map<${keyType}, ${valueType}>>
    {
        public Map<${keyType}, ${valueType}> unmarshal(${xmlClass} value)
        {
            if (value == null)
            {
                return null;
            }
            Map<${keyType}, ${valueType}> map = new HashMap<${keyType}, ${valueType}>();
            for (Entry entry : value.getEntries())
            {
                map.put(entry.getKey(), entry.getValue());
            }
            return map;
        }

        public ${xmlClass} marshal(Map<${keyType}, ${valueType}> value)
        {
            if (value == null)
            {
                return null;
            }
            ${xmlClass} result = new ${xmlClass}();
            for (Map.Entry<${keyType}, ${valueType}> entry : value.entrySet())
            {
                result.getEntries().add(new Entry(entry.getKey(), entry.getValue()));
            }
            return result;
        }
    }
}

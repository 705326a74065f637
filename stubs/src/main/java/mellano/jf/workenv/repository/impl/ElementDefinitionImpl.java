/* Stand-in for the maker's library mellano.jf.workenv.repository (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.repository.impl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import mellano.jf.workenv.repository.BasicType;
import mellano.jf.workenv.repository.ElementCustomizationPolicy;
import mellano.jf.workenv.repository.IElementMetaData;
import mellano.jf.workenv.repository.ISimpleType;

/**
 * The definition of a model element, filled by a metadata reader through its setters.
 * Besides the fixed properties an element carries free annotations (key to text), e.g. "displayName",
 * "customizationPolicy" or "validValues". Setting the annotations "displayName" and "customizationPolicy"
 * also sets the display name and the customization policy.
 * Defaults: type STRING, minOccurs 1, maxOccurs 1.
 */
public class ElementDefinitionImpl implements IElementMetaData {

    public static final String ANNOTATION_DISPLAY_NAME = "displayName";
    public static final String ANNOTATION_CUSTOMIZATION_POLICY = "customizationPolicy";

    private final String m_name;
    private String m_displayName;
    private String m_description;
    private ISimpleType m_simpleType = new SimpleTypeImpl(BasicType.STRING, null);
    private Object m_defaultValue;
    private Object m_fixedValue;
    private int m_minOccurs = 1;
    private int m_maxOccurs = 1;
    private ElementCustomizationPolicy m_customizationPolicy;
    private final Map<String, String> m_annotations = new LinkedHashMap<>();

    public ElementDefinitionImpl(String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("element name is empty");
        }
        m_name = name;
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public String getDisplayName() {
        return m_displayName != null ? m_displayName : m_name;
    }

    public void setDisplayName(String displayName) {
        m_displayName = displayName;
    }

    @Override
    public String getDescription() {
        return m_description;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    @Override
    public ISimpleType getSimpleType() {
        return m_simpleType;
    }

    public void setSimpleType(ISimpleType simpleType) {
        m_simpleType = simpleType != null ? simpleType : new SimpleTypeImpl(BasicType.STRING, null);
    }

    @Override
    public Object getDefaultValue() {
        return m_defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        m_defaultValue = defaultValue;
    }

    @Override
    public Object getFixedValue() {
        return m_fixedValue;
    }

    public void setFixedValue(Object fixedValue) {
        m_fixedValue = fixedValue;
    }

    @Override
    public int getMinOccurs() {
        return m_minOccurs;
    }

    public void setMinOccurs(int minOccurs) {
        m_minOccurs = minOccurs;
    }

    @Override
    public int getMaxOccurs() {
        return m_maxOccurs;
    }

    /** @param maxOccurs the maximal number of occurrences, or {@link #UNBOUNDED} */
    public void setMaxOccurs(int maxOccurs) {
        m_maxOccurs = maxOccurs;
    }

    @Override
    public boolean isArray() {
        return m_maxOccurs == UNBOUNDED || m_maxOccurs > 1;
    }

    @Override
    public boolean isMandatory() {
        return m_minOccurs > 0;
    }

    @Override
    public ElementCustomizationPolicy getCustomizationPolicy() {
        return m_customizationPolicy;
    }

    public void setCustomizationPolicy(ElementCustomizationPolicy customizationPolicy) {
        m_customizationPolicy = customizationPolicy;
    }

    /** @return the text of the annotation, or <code>null</code> if the element has no such annotation. */
    public String getAnnotation(String key) {
        return m_annotations.get(key);
    }

    /**
     * Sets an annotation; "displayName" and "customizationPolicy" also set those properties.
     *
     * @throws IllegalArgumentException if a "customizationPolicy" text names no policy.
     */
    public void setAnnotation(String key, String value) {
        m_annotations.put(key, value);
        if (ANNOTATION_DISPLAY_NAME.equals(key)) {
            m_displayName = value;
        } else if (ANNOTATION_CUSTOMIZATION_POLICY.equals(key)) {
            m_customizationPolicy = ElementCustomizationPolicy.fromText(value);
        }
    }

    /** @return all annotations, in the order they were set. */
    public Map<String, String> getAnnotations() {
        return Collections.unmodifiableMap(m_annotations);
    }

    @Override
    public String toString() {
        return m_name + ":" + m_simpleType + "[" + m_minOccurs + ".."
                + (m_maxOccurs == UNBOUNDED ? "*" : String.valueOf(m_maxOccurs)) + "]";
    }
}

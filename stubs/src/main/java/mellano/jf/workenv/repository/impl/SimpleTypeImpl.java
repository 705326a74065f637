/* Stand-in for the maker's library mellano.jf.workenv.repository (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.repository.impl;

import mellano.jf.workenv.repository.BasicType;
import mellano.jf.workenv.repository.ISimpleType;

/**
 * A simple type: a basic type and, if restricted by an enumeration, its valid values.
 */
public class SimpleTypeImpl implements ISimpleType {

    private final BasicType m_basicType;
    private final Object[] m_validValues;

    /**
     * @param basicType the basic type (null means STRING)
     * @param validValues the valid values, or <code>null</code> if the type is not restricted
     */
    public SimpleTypeImpl(BasicType basicType, Object[] validValues) {
        m_basicType = basicType != null ? basicType : BasicType.STRING;
        m_validValues = validValues == null ? null : validValues.clone();
    }

    @Override
    public BasicType getBasicType() {
        return m_basicType;
    }

    @Override
    public Object[] getValidValues() {
        return m_validValues == null ? null : m_validValues.clone();
    }

    @Override
    public String toString() {
        return m_validValues == null ? m_basicType.toString()
                : m_basicType + java.util.Arrays.toString(m_validValues);
    }
}

package com.mellano.aif.repository;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Identifiable;
import com.mellano.aif.datamodel.ModelObject;

/**
 * This is used during model import to queue references and enable them to be resolved
 * after all model objects have been iterated.
 *
 *       Indicates the location where the referred model object is to be plugged in.
 */
public class ModelReference {
	
	/**
	 * A non-null primary and a non-empty field name are required, while secondary may be null when
	 * the reference goes straight into a field of the primary. The sub field name starts out null.
	 */
	public ModelReference(Identifiable primary, ModelObject secondary, String fieldName) {
		if(primary == null || fieldName == null || fieldName.equals("")) {
			throw new CoreRuntimeException(LStr.make("expBadModelRef"));
		}
		m_Primary = primary;
		m_Secondary = secondary;
		m_FieldName = fieldName;
	}
	/**
	 * The beginning of the reference (the referenced object)
	 */
	Identifiable m_Primary;
	
	/**
	 * This field is used in the rare cases the primary model object has a 
	 * structured field which in turn designates the location of the reference.
	 * The reference will be applied using Identifiable.setReferenceField(secondary, referenced_object);
	 */
	ModelObject m_Secondary;
	/**
	 * The name where the reference need to be place when it is resolved.
	 */
	String m_FieldName;
	
	String m_SubFieldName;


	/**
	 * @return Returns the fieldName.
	 */
	public String getFieldName() {
		return m_FieldName;
	}
	/**
	 * @param fieldName The fieldName to set.
	 */
	public void setFieldName(String fieldName) {
		m_FieldName = fieldName;
	}
	/**
	 * @return Returns the subFieldName.
	 */
	public String getSubFieldName() {
		return m_SubFieldName;
	}
	/**
	 * @param subFieldName The subFieldName to set.
	 */
	public void setSubFieldName(String subFieldName) {
		m_SubFieldName = subFieldName;
	}
	/**
	 * @return Returns the primary.
	 */
	public Identifiable getPrimary() {
		return m_Primary;
	}
	/**
	 * @param primary The primary to set.
	 */
	public void setPrimary(Identifiable primary) {
		m_Primary = primary;
	}
	/**
	 * @return Returns the secondary.
	 */
	public ModelObject getSecondary() {
		return m_Secondary;
	}
	/**
	 * @param secondary The secondary to set.
	 */
	public void setSecondary(ModelObject secondary) {
		m_Secondary = secondary;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ModelReference( Primary = ");
		// Assumes a non-null primary, as the constructor requires.
		sb.append(m_Primary.getId());
		sb.append(", Secondary = ");
		// Secondary is optional, so a placeholder is printed instead of dereferencing it.
		if(m_Secondary == null) {
			sb.append("<null>");
		} else {
			sb.append(m_Secondary.getClass().getName());
		}
		sb.append(", FieldName = ");
		sb.append(m_FieldName);
		sb.append(")");
		return sb.toString();
	}
}

package com.mellano.aif.genmodel;

import mellano.core.AppFramework;

import com.mellano.aif.datamodel.Annotation;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.ObjectState;
import com.mellano.aif.datamodel.Service;

import java.util.Date;
import java.util.Map;
import java.util.Properties;

/**
 * Represents interfaces during code generation for
 * interface-level templates. It is intended to be used in templates.
 */

public class InterfaceGenerationWrapper extends BasicGenerationWrapper{
	private Interface 						m_interfaceModel;
	private OperationGenerationWrapper[]	m_operations;
	
	/**
	 * The interface model must not be null, since every delegating getter below dereferences it.
	 */
	public InterfaceGenerationWrapper(Interface interfaceModel,OperationGenerationWrapper[] operations, Map<String,Object> attributes) {
		super(attributes);
		m_interfaceModel = interfaceModel;
		m_operations = operations;
	}
	
	/**
	 * A convenience constructor that does not require
	 * interface operations.
	 * 
	 * @param interfaceModel
	 * @param attributes
	 */
	public InterfaceGenerationWrapper(Interface interfaceModel,Map<String,Object> attributes) {
		// getOperations returns null until setOperations is called.
		this(interfaceModel,null,attributes);
	}
	
	public OperationGenerationWrapper[] getOperations() {
		return m_operations;
	}
	
	public void setOperations(OperationGenerationWrapper[] operations) {
		m_operations = operations;
	}
	
	//Delegation methods
	
	/**
	 * Returns the name of the business interface of this interface.
	 * 
	 * @return business interface name
	 * @see com.mellano.aif.datamodel.Interface#getBusinessInterfaceName()
	 */
	public String getBusinessInterfaceName() { return m_interfaceModel.getBusinessInterfaceName(); }
	
	/**
	 * Returns the category of the interface.
	 * 
	 * @return interface category
	 */
	public String getCategory() { return m_interfaceModel.getCategory(); }

	/**
	 * @return The name of the conversation class (if any).
	 */
	public String getConversationClassName() { return m_interfaceModel.getConversationClassName(); }

	/**
	 * @return the customization level of the interface
	 */
	public int getCustomizationLevel() { return m_interfaceModel.getCustomizationLevel(); }

	/**
	 * Gives the date on which the interface was modified.
	 * 
	 * @return Last modification date
	 */
	public Date getDateModified() { return m_interfaceModel.getDateModified(); }
	
	/**
	 * Returns the description of the interface.
	 * 
	 * @return the interface description
	 * @see com.mellano.aif.datamodel.Interface#getDescription()
	 */
	public String getDescription() { return m_interfaceModel.getDescription(); }
	
	/**
	 * @return The <code>Interface</code>'s <code>Id</code>
	 * @see com.mellano.aif.datamodel.Interface#getId()
	 */
	public String getId() { return m_interfaceModel.getId(); }
	
	/**
	 * @see com.mellano.aif.datamodel.Interface#getName
	 * @return The name of the <code>Interface</code>
	 */
	public String getName() {
		return m_interfaceModel.getName();
	}
	
	/**
	 * @return The primary provider of this interface (if any).
	 * @see com.mellano.aif.datamodel.Interface#getPrimaryProvider()
	 */
	public AppFramework getPrimaryProvider() { return m_interfaceModel.getPrimaryProvider(); }

	/**
	 * @return The release string of the <code>Interface</code>.
	 * @see com.mellano.aif.datamodel.Interface#getRelease
	 */
	public String getRelease() { return m_interfaceModel.getRelease(); }

	/**
	 * @return The release when the <code>Interface</code> was added.
	 * @see com.mellano.aif.datamodel.Interface#getSinceRelease
	 */
	public String getSinceRelease() { return m_interfaceModel.getSinceRelease(); }		
	
	/**
	 * @see com.mellano.aif.datamodel.Interface#getState()
	 */	
	public ObjectState getState() { return m_interfaceModel.getState(); }
	
	/**
	 * @see com.mellano.aif.datamodel.Interface#isConversational()
	 */
	public boolean isConversational() { return m_interfaceModel.isConversational(); }	
	
	/**
	 * @return Services that are associated with the interface.
	 * @see com.mellano.aif.datamodel.Interface#getServices()
	 */
	public Service[] getServices() { return m_interfaceModel.getServices(); }
	
	/**
	 * @see com.mellano.aif.datamodel.Interface#getProperties()
	 */
	public Properties getProperties() { return m_interfaceModel.getProperties(); }	
	
	/**
	 * @see com.mellano.aif.datamodel.Interface#getRepository()
	 * @return location of the repositroy
	 */
	public String getRepositoryLocation() {
		// Without a repository this returns an empty string rather than null, so templates can
		// print it directly.
		return (m_interfaceModel.getRepository() != null ? 
				m_interfaceModel.getRepository().getRoot().getAbsolutePath() : "");
	}
	
	/**
	 * Extract custom annotations
	 * @param value
	 * @return the annotations as source text, one per line
	 */
	public String getCustomAnnotations(String value) {
		// Each annotation with a non-empty name becomes one line. A name "Deprecated" with no
		// value gives "@Deprecated\n", and a name "WebMethod" with value "exclude=true" gives
		// "@WebMethod(exclude=true)\n". Annotations with an empty name are dropped, and a null or
		// empty parse result gives "".
		StringBuilder  sb = new StringBuilder();
		Annotation[] annotations = AIFGenerationUtils.getCustomAnnotationsFromAttribute(
				value, 
				"|_|", 
				"=>");
		if (annotations != null) {
			for (Annotation annot:annotations) {
				String annotName = annot.getName();
				if (annotName == null || annotName.length() == 0) {
					continue;
				}
				String annotValue = annot.getValue();
				sb.append("@");
				sb.append(annotName);
				if (annotValue != null && annotValue.length() > 0) {
					sb.append("(");
					sb.append(annotValue);
					sb.append(")");
				}
				sb.append("\n");
			}
		}
		return sb.toString();
	}
}

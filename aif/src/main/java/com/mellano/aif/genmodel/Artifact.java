package com.mellano.aif.genmodel;

import mellano.jf.common.utils.MappingList;

import com.mellano.aif.datamodel.ModelObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents an AIF Artifact. This class holds a reference to the
 * AIF Artifact Type and a map of Attribute objects.
 * 
 * @see Attribute
 */
public class Artifact extends ModelObject
{
	private static final String OPEN_BRACKET = "(";
	private static final String ClOSE_BRACKET = ")";
	private static final String SPACE = " ";
	private static final String UNDERSCORE = "_";
	private static final String DEPRECATED_STRING = "Deprecated";
	private BasicArtifactType m_type;
	private String m_serviceName;
	/**
	 * Keyed by attribute name in insertion order. An attribute with the same name as an earlier
	 * one replaces it.
	 */
	private Map<String, Attribute> m_attributes = new LinkedHashMap<String, Attribute>();

	private boolean m_isSelected = true;

	private Artifact m_parent = null;
	private MappingList m_childrenList = new MappingList();

	public Artifact(BasicArtifactType type, String serviceName)
	{
		m_type = type;
		m_serviceName = serviceName;
		if (type instanceof ArtifactType)
		{
			// Only an ArtifactType can change the default of selected.
			m_isSelected = ((ArtifactType)type).isInitiallySelected();
		}
	}
	
	/**
	 * Gets the type of the Object in BasicArtifactType level.
	 * @return
	 */
	public BasicArtifactType getType()
	{
		return m_type;
	}
	
	/**
	 * Gets the service name if defined.
	 * @return
	 */
	public String getServiceName()
	{
		return m_serviceName;
	}
	
	/**
	 * Gets the name of the Object in the form of servicename_artifacttype.
	 */
	public String getName()
	{
		try {
			return buildArtifactName(m_type, m_serviceName);
		}
		catch (AIFGenerationException e) {
			throw new RuntimeException(e);
		}
	}
	
	public String getDisplayName() throws AIFGenerationException 
	{
		StringBuffer strBuf = new StringBuffer();
		
		strBuf.append(m_type.getDisplayName());
		
		// Example: display name "Type" and service "svc" give "Type (svc)".
		if (m_serviceName != null)
		{
			strBuf.append(SPACE);
			strBuf.append(OPEN_BRACKET);
			strBuf.append(m_serviceName);
			strBuf.append(ClOSE_BRACKET);
		}
		
		return strBuf.toString();
	}
	
	public boolean isDeprecated()
	{
		boolean res = false;
		
		try {
			String displayName = getDisplayName();
			
			// Plain substring test on the whole display name, so a service name containing the
			// text also counts. If the display name fails to build, the artifact counts as not
			// deprecated.
			if (displayName != null && displayName.contains(DEPRECATED_STRING))
			{
				res = true;
			}
				
		}
		catch (AIFGenerationException e) {
			res = false;
		}
		
		return res;
	}
	
	public Attribute getAttribute(String attributeName)
	{
		return m_attributes.get(attributeName);
	}
	
	/**
	 * Gets all the Attribute objects of the Artifact.
	 * @return
	 */
	public Attribute[] getAttributes()
	{
		Collection<String> keys = m_attributes.keySet();
		Collection<Attribute> values = new ArrayList<Attribute>();
		
		for (String key : keys) {
			Attribute attribute = m_attributes.get(key);
			values.add(attribute);
		}
		
		Attribute[] attributes = new Attribute[values.size()];
		values.toArray(attributes);
		
		return attributes;
	}
	
	/**
	 * Adds an attribute to the Artifact Attributes.
	 * @param attribute
	 */
	public void addAttribute(Attribute attribute)
	{
		m_attributes.put(attribute.getName(), attribute);
		attribute.setState(getState());
		attribute.addListener(this);
	}
	
	/**
	 * Removes the specified attribute from the attributes list.
	 * @param attribute The attribute to be removed.
	 * @return The removed attribute.
	 */
	public Attribute removeAttribute(Attribute attribute)
	{
		// Removal is by name, so the entry returned is the one stored under that name and may be a
		// different instance from the argument. Null means nothing was stored.
		attribute = (Attribute)m_attributes.remove(attribute.getName());
		
		if (attribute != null) {
			attribute.setState(null);
			attribute.removeListener(this);
		}
		
		return attribute;
	}

	/**
	 * Returns whether this artifact is selected.
	 */
	public boolean isSelected()
	{
		return m_isSelected;
	}
	
	/**
	 * Selecting marks all ancestors and all descendants. Deselecting only clears descendants and
	 * leaves ancestors selected.
	 */
	public void setSelected(boolean isSelected) 
	{
		setArtifactSelected(isSelected);
		
		if (isSelected)
		{
			// Set the parent selected (if not selected...)
			setParentAsSelected();
			setChildrenSelected(true);
		}
		else
		{
			setChildrenSelected(false);
		}
	}

	/**
	 * Sets the selected state of this Artifact without any nested effect.
	 * @param isSelected
	 */
	public void _setSelectedNotNested(boolean isSelected)
	{
		setArtifactSelected(isSelected);
	}

	/**
	 * Gets the parent artifact of this artifact.
	 */
	public Artifact getParent()
	{
		return m_parent;
	}
	
	public void setParent(Artifact parent)
	{
		m_parent = parent;
	}
	
	/**
	 * Gets the child artifacts of this artifact.
	 */
	public Artifact[] getChildren()
	{
		Collection<String> keys = m_childrenList.keyList(); 
		Collection<Artifact> values = new ArrayList<Artifact>();
		
		for (String key : keys) {
			Artifact artifact = (Artifact)m_childrenList.getValue(key);
			values.add(artifact);
		}
		
		Artifact[] artifacts = new Artifact[values.size()];
		values.toArray(artifacts);
		
		return artifacts;
	}
	
	public Artifact getChild(int index)
	{
		return (Artifact)m_childrenList.getValue(index);
	}
	
	/**
	 * Returns the child artifact with the specified name.
	 * @param artifactName The name of the child to be returned.
	 * @return The child, or null if there isn't a child with this name.
	 */
	public Artifact getChild(String artifactName)
	{
		return (Artifact)m_childrenList.getValue(artifactName);
	}
	
	/**
	 * Checks whether this artifact has a direct child with the specified name. If the specified artifact exists somewhere
	 * down the hierarchy, this method will return false, unless there is also a direct child with this name.
	 * @param artifactName The name of the child to be searched.
	 * @return TRUE if a direct child with this name exists, else FALSE.
	 */
	public boolean hasChildArtifact(String artifactName)
	{
		return m_childrenList.containsKey(artifactName);
	}
	
	/**
	 * Adds an Artifact (switched) as a child of this artifact.
	 * @param child
	 */
	public void addChild(Artifact child) throws AIFGenerationException
	{
		// Children are keyed by getName(), which includes the service name. This artifact
		// registers as the child's listener.
		m_childrenList.add(child.getName(),child);
		child.addListener(this);
	}
	
	public void addChild(int index, Artifact child) throws AIFGenerationException
	{
		// Unlike addChild(Artifact), this does not register this artifact as the child's listener.
		m_childrenList.add(index, child.getName(), child);
	}
	
	public Artifact removeChild(int index)
	{
		return (Artifact)m_childrenList.remove(index);
	}
	
	public boolean removeChild(Artifact child) throws AIFGenerationException
	{
		Object removedItem = m_childrenList.remove(child.getName());
		
		if (removedItem == null) {
			return false;
		}
		
		return true;
	}
	
	public void removeAllChildren()
	{
		m_childrenList.clear();
	}

	public int getChildrenSize()
	{
		return m_childrenList.size();
	}

	/**
	 * Direct children are checked by name before any subtree. Subtrees are then searched
	 * depth-first in child order, and the first match wins.
	 */
	public Artifact findNestedChild(String artifactName)
	{
		if (getChildrenSize() == 0)
		{
			return null;
		}
		
		Artifact result = (Artifact) getChild(artifactName);
		
		if (result == null)
		{
			Artifact[] nestedChildren = getChildren();

			if (nestedChildren != null)
			{
				int i = 0;

				while ((result == null) && (i < nestedChildren.length))
				{
					result = (Artifact) nestedChildren[i++].findNestedChild(artifactName);
				}
			}
		}
		
		return result;
	}
	
	
	
	/**
	 * Adds matching descendants, but not this artifact, to res in pre-order. A null type name adds
	 * nothing.
	 */
	void findChildrenByType(String artifactTypeName, Collection<Artifact> res) throws AIFGenerationException
	{
		if (artifactTypeName == null)
		{
			return;
		}
		
		Collection<Artifact> children = m_childrenList.values(); 
		
		for (Artifact artifact : children)
		{
			if (artifactTypeName.equals(artifact.getType().getName()))
			{
				res.add(artifact);
			}
			
			artifact.findChildrenByType(artifactTypeName, res);
		}
		
	}

	
	private void setArtifactSelected(boolean isSelected)
	{
		m_isSelected = isSelected;
		// Listeners are notified on every call, even when the flag does not change.
		change();
	}
	
	
	private void setParentAsSelected()
	{
		// Stops at the first ancestor that is already selected. Siblings are never touched, since
		// only the flag is set.
		if ((m_parent != null) && (m_parent.isSelected() == false))
		{
			m_parent.setArtifactSelected(true);
			m_parent.setParentAsSelected();
		}
	}

	private void setParentAsDeselected()
	{
		if ((m_parent != null) && (m_parent.isSelected()))
		{
			boolean foundSelectedChild = false;
			int numOfChildren = m_parent.getChildrenSize();
			
			for (int i = 0; !foundSelectedChild && i < numOfChildren; foundSelectedChild |= m_parent.getChild(i++).isSelected());
			
			if (!foundSelectedChild)
			{
				m_parent.setArtifactSelected(false);
				m_parent.setParentAsDeselected();
			}
		}
	}

	private void setChildrenSelected(boolean isSelected)
	{
		int numOfChildren = getChildrenSize();
		
		if (numOfChildren > 0)
		{
			for (int i = 0; i < numOfChildren; i++)
			{
				Artifact child = getChild(i);
				
				// A child already in the target state is skipped along with its whole subtree.
				if (child.isSelected() != isSelected)
				{
					child.setArtifactSelected(isSelected);
					child.setChildrenSelected(isSelected);
				}
			}
		}
	}

	/**
	 * Gets the artifact name in the form of servicename_artifacttype.
	 * @param aType
	 * @param serviceName
	 * @return
	 * @throws AIFGenerationException
	 */
	static String buildArtifactName(BasicArtifactType aType, String serviceName) throws AIFGenerationException
	{
		// Example: service "svc" and type "Type" give "svc_Type". A null or empty service gives
		// just the type name.
		if ((serviceName == null) || (serviceName.length() == 0))
		{
			return aType.getName();
		}
		else
		{
			return serviceName + UNDERSCORE + aType.getName();
		}
	}
	
	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append("Artifact Name: " + this.getName() + " , ");
		buf.append("Srv Name: " + this.getServiceName() + " , ");
		
		try {
			buf.append("Type Name: " + m_type.getName() + " \n");
		} catch (AIFGenerationException e) {
			e.printStackTrace();
		}
		
		Collection<Attribute> col = m_attributes.values();
		
		for (Iterator<Attribute> iter = col.iterator(); iter.hasNext();) {
			Attribute atr = (Attribute) iter.next();
			buf.append("Atr Name: " + atr.getName() + " = \"" + atr.getValue() + "\"\n");
		}
		
		return buf.toString();
		
	}
}

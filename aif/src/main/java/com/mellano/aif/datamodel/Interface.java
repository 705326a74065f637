package com.mellano.aif.datamodel;

import mellano.core.AppFramework;
import mellano.core.CoreRuntimeException;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.AifInitializer;
import com.mellano.aif.LStr;
import com.mellano.aif.genmodel.GenerationData;
import com.mellano.aif.repository.OperationRefPersistant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Container for the properties and methods of the interface.
 */
public class Interface extends BaseArtifactContainer implements Identifiable {
	private static final String MSG_LOAD_REF_IOPER_NOT_FOUND = "msgLoadRefIOperNotFound";

	private static final String MSG_LOAD_REF_INTF_NOT_FOUND = "msgLoadRefIntfNotFound";
	
	private static final long serialVersionUID = -5907242001625712810L;

	private static final Logger m_Log = Logger.getLogger(Interface.class.getName());

	public static final Interface[] EMPTY_ARRAY = new Interface[0];

	/**
	 * A shared placeholder that detached services and operations are pointed at, so that their
	 * interface is never null.
	 */
	private static final Interface DEFAULT_INTERFACE = new Interface("unnamed");

	/**
	 * The id (name) of the interface.
	 */
	private String m_Id;

	/**
	 * The special category to which the interface belongs. If null, it is
	 * treated as an empty string (no special category).
	 */
	private String m_Category = "";

	/** The operations belonging to this interface. */
	private Map<String, Operation> m_Operations = new HashMap<String, Operation>();

	/** The Services of this interface. */
	private List<Service> m_Services = new ArrayList<Service>();

	/** The package name for the interface's implementation classes. */
	private String m_PackageName = "";

	/**
	 * The name of the business interface, if different from the one derived
	 * from the Interface name. If null, it is treated as an empty string.
	 */
	private String m_BusinessInterfaceName = "";

	/**
	 * The primary provider of the interface, such as EJB, WebService,
	 * etc. If null, it is treated as AppFramework.UNKNOWN.
	 */
	private AppFramework m_PrimaryProvider = AppFramework.UNKNOWN;

	/**
	 * An application framework name kept as a plain string. The m_PrimaryProviderName
	 * value gets set by the setPrimaryProviderName method below and is cleared by the
	 * setPrimaryProvider method.
	 */
	private String m_PrimaryProviderName = null;

	/**
	 * The default service name for the interface's implementation classes. If
	 * null, it is treated as an empty string.
	 */
	private String m_DefaultServiceName = "";

	/**
	 * Whether the interface is conversational. The default is false.
	 */
	private boolean m_Conversational = false;

	private String m_ConversationClassName;

	/**
	 * The properties for the AppFramework-specific implementation.
	 */
	private Properties m_Properties = new Properties();

	/** The version in which this interface was updated/created. */
	private String m_Release = "";

	/**
	 * The version in which this interface was released.
	 */
	private String m_SinceRelease = "";

	/**
	 * The provider profile to which the interface belongs. If null, it is
	 * treated as an empty string.
	 */
	private String m_ProviderProfile = "";

	/**
	 * The set of customized properties.
	 */
	private Set m_CustomizedProps = Collections.EMPTY_SET;

	/** whether interface is abstract */
	private boolean m_Abstract = false;

	/** inherited and auxiliary interfaces */
	private Map<String, InterfaceRef> m_ExtendedInterface = new HashMap<String, InterfaceRef>();
	
	/** time (System.nanoTime) of the last change in the hierarchy of this interface */
	private transient long m_HierarchyChanged;
	
	/**
	 * The full-qualified name of the class that handle operations of this case in order to support callers using a 
	 * different version of the interface.
	 */
	private String m_CompatibilityHandlerClassName = "";
	

	/**
	 * Constructs an Interface with a given name (id).
	 * 
	 * @param id
	 *            The interface's id (name).
	 */
	public Interface(String id) {
		m_Id = id;
		// The default conversation class name is the id followed by the localized
		// "msgConversation" text. setId keeps it in step while it stays at this default.
		m_ConversationClassName = buildConversationClassName(id);
	}

	/**
	 * Builds a conversation class name for a default interface.
	 *
	 * @param id
	 *            an interface id
	 * @return a new conversation class name
	 */
	private String buildConversationClassName(String id) {
		return Str.safe(id) + LStr.make("msgConversation");
	}

	/**
	 * Returns the default interface that is assigned to services and operations
	 * detached from an interface.
	 */
	static Interface getDefaultInterface() {
		return DEFAULT_INTERFACE;
	}

	/**
	 * Returns the interface's Service.
	 */
	public Service[] getServices() {
		Service[] services = (Service[]) m_Services.toArray(Service.EMPTY_ARRAY);
		return services;
	}

	/**
	 * Returns the Service that match to the service type sent.
	 */
	public Service[] _getServicesForServiceType(ServiceType serviceType) {
		Service[] allServices = getServices();

		// A null type means no filtering, and all services are returned.
		if (serviceType == null) {
			return allServices;
		}

		List<Service> filteredServices = new ArrayList<Service>();

		for (Service service : allServices) {
			if (serviceType.equals(service.getType())) {
				filteredServices.add(service);
			}
		}

		Service[] retVal = (Service[]) filteredServices.toArray(Service.EMPTY_ARRAY);

		return retVal;
	}

	/**
	 * Sets the services for this interface. It makes the services
	 * point to this interface.
	 * Overwrites the current set (all current services are removed). 
	 * 
	 * @param services
	 *            the new services set. Services are not cloned.
	 */
	public void setServices(Service[] services) {
		// Existing services are first pointed at the shared default interface so that they do not
		// keep a reference to this one after being dropped.
		for (int i = 0; i < m_Services.size(); i++) {
			Service svc = (Service) m_Services.get(i);
			svc.setInterface(getDefaultInterface());
		}

		m_Services.clear();

		if (services != null) {
			for (int i = 0; i < services.length; i++) {
				addService(services[i]);
			}
		}
		change();
	}

	/**
	 * Adds the specified service to the interface's Services.
	 * 
	 * @param srvc
	 *            the new service to be added. Service is not cloned.
	 */
	public void add(Service srvc) {
		addService(srvc);
		change();
	}

	/**
	 * Adds the specified service to the interface's Services.
	 * 
	 * @param srvc
	 *            the new service to be added. Service is not cloned.
	 */
	protected void addService(Service srvc) {
		// Null services are ignored, and an abstract interface never takes services. This method
		// does not call change(); callers do it once after all additions.
		if (srvc != null && !m_Abstract) {
			m_Services.add(srvc);
			srvc.setInterface(this);
			srvc.setState(getState());
			srvc.addListener(this);
		}
	}

	/**
	 * Removes the service from the list of the interface's services.
	 * 
	 * @param srvc
	 *            the service to be removed.
	 */
	public void remove(Service srvc) {
		if (srvc == null) {
			return;
		}

		if (m_Services.remove(srvc)) {
			removeArtifacts(srvc.getName());
			change();
			srvc.setInterface(DEFAULT_INTERFACE);
			// Remove all the bindings with this service from the list of
			// bindings in its operations.
			for (Operation op : m_Operations.values()) {
				Binding[] bindings = op.getBindings();
				for (int j = 0; j < bindings.length; j++) {
					if (bindings[j].getService() == srvc) {
						op.remove(bindings[j]);
					}
				}
			}
		}
	}

	/**
	 * Returns the special category to which the interface belongs. If null, it
	 * is treated as an empty string (no special category).
	 */
	public String getCategory() {
		return m_Category;
	}

	/**
	 * Sets the special category to which the interface belongs. Setting the
	 * category to null is treated as setting it to an empty string (no special
	 * category).
	 */
	public void setCategory(String category) {
		m_Category = Str.safe(category);
		change();
	}

	/**
	 * Returns the ID (name) of this interface.
	 */
	public String getId() {
		return m_Id;
	}

	public String getName() {
		// m_Id must not be null here. The constructor stores id unchanged, while setId applies
		// Str.safe. For "a.b.Orders" this returns "Orders".
		int last = m_Id.lastIndexOf(".");

		if (last == -1) {
			return m_Id;
		} else {
			return m_Id.substring(last + 1);
		}
	}

	/**
	 * Sets the interface's id (name). If conversation class name equals to the
	 * old name, update it with the new ID
	 * 
	 * @param interfaceId
	 *            the new interface's Id (name).
	 */
	public void setId(String interfaceId) {
		// The old default must be computed from m_Id before it is overwritten. A conversation
		// class name the user customised no longer matches this default and is left unchanged.
		String oldConvClass = buildConversationClassName(m_Id);

		if (oldConvClass.equals(m_ConversationClassName)) {
			m_ConversationClassName = buildConversationClassName(interfaceId);
		}

		m_Id = Str.safe(interfaceId);
		change();
	}

	/**
	 * Returns all the inherited operations from extended interfaces.
	 * Is the same as getInheritedOperations(true)
	 */
	public Operation[] getInheritedOperations() {
		// This refreshes the hierarchy: extended refs are rebuilt and problems are reported. Use
		// getInheritedOperations(false) for a read-only view.
		return getInheritedOperationAsList(true).toArray(Operation.EMPTY_ARRAY);
	}
	
	/**
	 * Returns all the inherited operations from extended interfaces.
	 * @param checkChange checks if hierarchy is changed
	 */
	public Operation[] getInheritedOperations(boolean checkChange) {
        return getInheritedOperationAsList(checkChange).toArray(Operation.EMPTY_ARRAY);
    }
	
    private List<Operation> getInheritedOperationAsList(boolean checkChange)
    {
        List<Operation> inheritedOpers = new ArrayList<Operation>();
		ArrayList<ModelProblem> modelReport = new ArrayList<ModelProblem>();
		// The refs are copied to an array first because, when checkChange is set, the loop removes
		// and re-adds entries in m_ExtendedInterface. Iterating the map's live values view during
		// that would not be possible.
		InterfaceRef[] extendedInterfaces = m_ExtendedInterface.values().toArray(InterfaceRef.EMPTY_ARRAY);
		Operation[] currExtendedInterfaceOpers = null;
		
		for (int i =0; i < extendedInterfaces.length; i++)
		{
			if (checkChange)
			{
				// Each ref is rebuilt from its original interface so that it reflects the
				// original's current operations. The old ref is kept only to copy its services,
				// bindings and generation data onto the new one. A non-null modelReport makes
				// validation problems collect there instead of being thrown.
				InterfaceRef oldInterfaceRef = extendedInterfaces[i];
				Interface original = extendedInterfaces[i].getOriginal();
				removeExtendedInterfaceInternal(original);
				try {
					InterfaceRef reAddedExtendedInterface = addExtendedInterfaceInternal(original, true, modelReport);
					reAddedExtendedInterface.importSrvBndAndGen(oldInterfaceRef);
					currExtendedInterfaceOpers = reAddedExtendedInterface.getOperations(checkChange);
				}
				catch (ModelException e)
				{
					m_Log.log(LogLevel.SEVERE, e.getLocalizableString());
					modelReport.add(new ModelProblem(e.getMessage(), extendedInterfaces[i].getOriginal().getId()));
				}
			}
			else  {
				currExtendedInterfaceOpers = extendedInterfaces[i].getOperations(checkChange);
			}

			int size = (currExtendedInterfaceOpers != null) ? currExtendedInterfaceOpers.length : 0;
			for (int j=0; j < size; j++)
			{
				inheritedOpers.add(currExtendedInterfaceOpers[j]);
			}
		}
		
		// Problems are always passed to notifyProblems, even when the list is empty. They are
		// stored in the repository only when one is attached.
		if (checkChange)
		{
			// report changes
			notifyProblems(modelReport);
			if (getRepository() != null)
				getRepository().addModelReportForInterface(modelReport, getId());
		}

		// remove duplicate operations names from inherited operations
		removeDuplicateOperations(inheritedOpers);
		
		return inheritedOpers;
    }
    
	/**
	 * Remove duplicate operations names from inherited operations
	 * @param inheritedOpers List contains inherited operations from extended interfaces
	 */
	private void removeDuplicateOperations(List<Operation> inheritedOpers) {
		// For each operation name, the first operation met is kept and later ones are dropped.
		// Which one survives therefore depends on the iteration order of the extended-interface
		// map.
		HashSet<String> nonDuplicateInheritedOpers = new HashSet<String>();
		List<Operation> duplicateInheritedOpers = new ArrayList<Operation>();
		
		for (Operation oper: inheritedOpers){
			if (!nonDuplicateInheritedOpers.add(oper.getName())){
				duplicateInheritedOpers.add(oper);
			}
		}
		
		for (Operation duplicateOper: duplicateInheritedOpers){
			inheritedOpers.remove(duplicateOper);
		}
	}

	/**
	 * Returns the list of operations that belong to this interface directly
	 * (not inherited from parent interface)
	 * 
	 * @return the list of public operations
	 */
	public Operation[] getDeclaredOperations() {
		return (Operation[]) m_Operations.values().toArray(Operation.EMPTY_ARRAY);
	}

	/**
	 * The same as calling getOperations(true).
	 * 
	 * @see #getOperations(boolean)
	 */
	public Operation[] getOperations() {
		return getOperations(true);
	}

	/**
	 * Returns the operation that belongs to this interface directly
	 * (not inherited from parent interface)
	 * 
	 * @param operId Operation Id
	 */
	public Operation getDeclaredOperation(String operId) {
		Operation op = null;
		// Declared operations are keyed by name, so lookup by id is a linear scan. A null or empty
		// id returns null.
		if (operId != null && operId.length() > 0)
		{
			Operation[] ops = getDeclaredOperations();
			for (int i = 0 ; i < ops.length; i++)
			{
				if (ops[i].getId().equals(operId))
				{
					op = ops[i];
					break;
				}
			}		
		}
		return op;
	}
	
	/**
	 * Returns the operations that belong to this interface, including those
	 * inherited from parent interfaces. Declared operations take precedence
	 * over inherited ones with the same name.
	 * 
	 * @param checkRefresh if true then will refresh all inconsistency relations:
	 *   operation reference model/interface, AND inherited interface references. 
	 * 
	 * @return Array of the operations
	 */
	public Operation[] getOperations(boolean checkRefresh)
	{
		Map<String,Operation> operationMap = new HashMap<String, Operation>();
		
		List<Operation> inheritedOpers = getInheritedOperationAsList(checkRefresh);
		for (Operation inheritedOper : inheritedOpers) {
			operationMap.put(inheritedOper.getName(), inheritedOper);
		}
		// Declared operations are put after the inherited ones, so a declared operation replaces
		// an inherited one with the same name. Both maps are keyed by getName(). The order of the
		// returned array follows HashMap iteration and is not defined.
		operationMap.putAll(m_Operations);
		return operationMap.values().toArray(Operation.EMPTY_ARRAY);
	}

	/**
	 * Sets the operations for this interface.
	 * 
	 * @param operations
	 *            the new operations set.
	 */
	public void setDeclaredOperations(Operation[] operations) 
	{
		// A null array leaves the operations untouched, unlike setServices, where null clears all
		// services.
		if (operations == null)
			return;
		
		for(Operation op : m_Operations.values()) {
			op.setInterface(getDefaultInterface());
		}
		m_Operations.clear();

		for (int i = 0; i < operations.length; i++) {
			addOperation(operations[i]);
		}

		notifyListeners();
	}

	/**
	 * Adds the specified operation to the interface's operations.
	 * 
	 * @param op
	 *            the new operation to be added.
	 */
	public void add(Operation op)
	{
		if (op != null)
		{
			addOperation(op);
			notifyListeners();
		}
	}

	/**
	 * Removes the specified operation from the interface's operations.
	 * 
	 * @param op
	 *            Operation to be removed.
	 */
	public void remove(Operation op)
	{
		// Removal is by name, so any declared operation with op's name is removed, not only this
		// instance. op must not be null.
		if (m_Operations.remove(op.getName())!=null)
		{
			markHierarchyChanged();
			notifyListeners();
		}
	}

	/**
	 * 
	 * @param op the new operation to be added.
	 */
	protected void addOperation(Operation op) {
        // An operation with an existing name replaces the previous one, and the replaced operation
        // keeps pointing at this interface. Only non-abstract InterfaceAux instances listen to
        // their operations.
        m_Operations.put(op.getName(), op);
		op.setInterface(this);
		if (this instanceof InterfaceAux && !isAbstract()) {
            op.addListener(this);
        }
        markHierarchyChanged();
	}

	/**
	 * Returns the package name for the interface's implementation classes. If
	 * null, it is treated as an empty string.
	 */
	public String getPackageName() {
		return m_PackageName;
	}

	/**
	 * Sets the package name for the interface's implementation classes. Setting
	 * the package name to null is treated as setting it to an empty string.
	 */
	public void setPackageName(String packageName) {
		m_PackageName = Str.safe(packageName).trim();
		change();
	}

	/**
	 * Returns the name of the business interface. If it is empty, the
	 * interface id is returned.
	 */
	public String getBusinessInterfaceName() {
		if (m_BusinessInterfaceName.length() == 0) {
			return getId();
		} else {
			return m_BusinessInterfaceName;
		}
	}

	/**
	 * Returns true if the business interface name gets a default value, otherwise false
	 */
	public boolean hasDefaultBusinessInterfaceName() {
		return m_BusinessInterfaceName.equals("");
	}

	/**
	 * Sets the name of the business interface. Setting the name to null is
	 * treated as setting it to an empty string.
	 */
	public void setBusinessInterfaceName(String name) {
		String candidate = Str.safe(name).trim();

		// A name equal to the current id is stored as empty. getBusinessInterfaceName then follows
		// the id, and hasDefaultBusinessInterfaceName reports true.
		if (candidate.equals(m_Id)) {
			m_BusinessInterfaceName = "";
		} else {
			m_BusinessInterfaceName = candidate;
		}
		change();
	}

	/**
	 * Returns the primary provider of the interface.
	 * @throws CoreRuntimeException if used at runtime with an unrecognized application framework name
	 */
	public AppFramework getPrimaryProvider() {
		// Outside generation time, a provider kept only as a name, which is an unrecognised
		// framework, causes a throw. setPrimaryProvider clears the name and so ends this.
		if(!AifInitializer.isGenerationTime() && m_PrimaryProviderName != null) {
			throw new CoreRuntimeException(LStr.make("expBadAppFramework", m_PrimaryProviderName));
		}
		
		return m_PrimaryProvider;
	}

	/**
	 * Sets the primary provider of the interface. Setting the
	 * primary provider to null is treated as setting it to AppFramework.UNKNOWN.
	 * @param primaryProvider the AppFramework enum value
	 */
	public void setPrimaryProvider(AppFramework primaryProvider) {
		// Clearing the raw name makes the enum value authoritative again for getPrimaryProvider.
		m_PrimaryProviderName = null;
		if (primaryProvider == null) {
			m_PrimaryProvider = AppFramework.UNKNOWN;
		} else {
			m_PrimaryProvider = primaryProvider;
		}
		change();
	}

	/**
	 * Returns PrimaryProviderName
	 * 
	 * @return a string
	 */
	public String getPrimaryProviderName() {
		return m_PrimaryProviderName;
	}

	/**
	 * Sets PrimaryProviderName
	 * 
	 * @param name
	 *            primary provider name to set
	 */
	public void setPrimaryProviderName(String name) {
		m_PrimaryProviderName = name;
	}

	/**
	 * Returns whether the interface is conversational.
	 */
	public boolean isConversational() {
		return m_Conversational;
	}

	/**
	 * Sets whether the interface is conversational.
	 */
	public void setConversational(boolean conversational) {
		m_Conversational = conversational;
		change();
	}

	/**
	 * Returns the interface's conversation class name.
	 */
	public String getConversationClassName() {
		return m_ConversationClassName;
	}

	/**
	 * Sets the conversation class name.
	 */
	public void setConversationClassName(String conversationClassName) {
		m_ConversationClassName = Str.safe(conversationClassName).trim();
		change();
	}

	/**
	 * Returns the default service name for the interface's implementation
	 * classes. If null, it is treated as an empty string.
	 */
	public String getDefaultServiceName() {
		return m_DefaultServiceName;
	}

	/**
	 * Sets the default service name for the interface's implementation classes.
	 * Setting the default service name to null is treated as setting it to an
	 * empty string.
	 */
	public void setDefaultServiceName(String defaultServiceName) {
		m_DefaultServiceName = Str.safe(defaultServiceName).trim();
		change();
	}

	public Service getNamedService(String serviceName) {
		Service[] services = getServices();

		// The loop reads m_Services but returns from the snapshot array taken above. Both have the
		// same order and size, so the index matches. A null serviceName never matches.
		for (int i = 0; i < m_Services.size(); i++) {
			if (((Service) m_Services.get(i)).getName().equals(serviceName)) {
				return services[i];
			}
		}

		return null;
	}

	/**
	 * Gets the properties for the AppFramework-specific implementation of the
	 * interface.
	 */
	public Properties getProperties() {
		// A copy is returned, so changes to it do not reach this interface without setProperties.
		return (Properties) m_Properties.clone();
	}

	/**
	 * Sets the properties for the AppFramework-specific implementation of the
	 * interface. The properties object is copied.
	 */
	public void setProperties(Properties properties) {
		if (properties == null) {
			properties = new Properties();
		}

		m_Properties = (Properties) properties.clone();
		change();
	}

	/**
	 * Gets a property value.
	 *
	 * @param key
	 *            - The property's name.
	 * @return The property's value, or null if the given property is not found.
	 */
	public String getProperty(String key) {
		return m_Properties.getProperty(key);
	}

	/**
	 * Sets a property. Modifies the properties if the original key already
	 * existed. Otherwise, adds a new property with the key and its value. Leading
	 * and trailing white space is trimmed from both the given key and value.
	 *
	 * @param key
	 *            - The property's name.
	 * @param value
	 *            - The property's value.
	 * @return The original value for the given property, or null if a new
	 *         property was added.
	 */
	public String setProperty(String key, String value) {
		if (key != null) {
			key = key.trim();
		}

		if (value != null) {
			value = value.trim();
		}

		// Properties is a Hashtable, so a null key or value makes this throw NullPointerException.
		String oldVal = (String) m_Properties.setProperty(key, value);

		change();

		return oldVal;
	}

	/**
	 * Returns the version in which this interface was updated/created.
	 */
	public String getRelease() {
		return m_Release;
	}

	/**
	 * Sets the version in which this interface was updated/created.
	 */
	public void setRelease(String release) {
		m_Release = release;
	}

	/**
	 * Returns the version in which this interface was released.
	 */
	public String getSinceRelease() {
		return m_SinceRelease;
	}

	/**
	 * Sets the version in which this interface was released.
	 */
	public void setSinceRelease(String sinceRelease) {
		m_SinceRelease = sinceRelease;
	}

	/**
	 * Returns the provider profile to which the interface belongs. If null, it
	 * is treated as an empty string.
	 */
	public String getProviderProfile() {
		return m_ProviderProfile;
	}

	/**
	 * Sets the provider profile to which the interface belongs. Setting the
	 * provider profile to null is treated as setting it to an empty string.
	 */
	public void setProviderProfile(String providerProfile) {
		m_ProviderProfile = Str.safe(providerProfile).trim();
		change();
	}

	public String toString() {
		// print standard configurations
		StringBuffer sb = new StringBuffer("Interface( Id = " + m_Id + "\n"
				+ "Description = " + getDescription() + "\n" + "Category = "
				+ m_Category + "\n" + "PackageName = " + m_PackageName + "\n"
				+ "PrimaryProvider = " + m_PrimaryProvider + "\n"
				+ "ProviderProfile = " + m_ProviderProfile + "\n"
				+ "Conversational = " + Boolean.toString(m_Conversational)
				+ "ConvClassName = " + m_ConversationClassName + "\n"
				+ "Release = " + m_Release + "\n" + "SinceRelease = "
				+ m_SinceRelease);

		// print all Services
		sb.append("\nServices [");

		for (int i = 0; i < m_Services.size(); i++) {
			sb.append(((Service) m_Services.get(i)).toString());
			if (i + 1 < m_Services.size()) {
				sb.append(",\n");
			}
		}

		sb.append("]\n");

		// print all properties
		sb.append("Properties [");

		boolean firstProp = true;

		for (Enumeration e = m_Properties.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();

			if (firstProp != true) {
				sb.append(", ");
			}

			sb.append(key);
			sb.append("=");
			sb.append(m_Properties.getProperty(key));
			firstProp = false;
		}

		sb.append("]\n");
		sb.append(")\n");

		return sb.toString();
	}

	/**
	 * Sets the customized properties.
	 *
	 * @param customizedProperties
	 *            The properties to set.
	 */
	public void setCustomizedProperties(Set customizedProperties) {
		m_CustomizedProps = customizedProperties;
	}

	/**
	 * Checks if property was customized or not.
	 *
	 * @param propertyKey
	 *            name of property
	 *
	 * @return true if property is in customize set, otherwise false.
	 */
	public boolean isPropertyCustomized(String propertyKey) {
		// The set defaults to the immutable empty set. A null set passed to
		// setCustomizedProperties would make this throw.
		return m_CustomizedProps.contains(propertyKey);
	}

	/**
	 * whether interface is abstract
	 */
	public boolean isAbstract() {
		return m_Abstract;
	}

	/**
	 * sets whether interface is abstract
	 * @param isabstract
	 */
	public void setAbstract(boolean isabstract) {
		m_Abstract = isabstract;
	}

	/**
	 * Set generation data.
	 * For abstract interfaces sets nothing.
	 */
	@Override
	public void setGenerationData(GenerationData generationData) {
		// Abstract interfaces never hold generation data; the call is ignored.
		if (isAbstract()) {
			return;
		}

		super.setGenerationData(generationData);
	}

	/**
	 * Returns extended interfaces.
	 */
	public InterfaceRef[] getExtendedInterfaces() {
		return m_ExtendedInterface.values().toArray(InterfaceRef.EMPTY_ARRAY);
	}

	/**
	 * Add extended interface to the list
	 * @param extended
	 * @throws ModelException
	 * -	InheritanceCircleFound
	 * -	WrongOperationInheritedSignature
	 */
	public void addExtendedInterface(Interface extended) throws ModelException {
		addExtendedInterfaceInternal(extended, true, null);

		markHierarchyChanged();
		change();
	}
	
	public void addExtendedInterface(Interface extended, Map<String,OperationRefPersistant> operationsPersist)throws ModelException
	{
		addExtendedInterfaceInternal(extended,true, operationsPersist,null);
		change();
	}

	/**
	 * The same functionality as addExtendedInterface method (delegates to addExtendedInterfaceInternal method)
	 * 
	 * @param extended
	 * @param performValidation If set, validations (such as checking duplications) will occur
	 * @param modelReport If a model report is being used, then modelReport is the list that contains the corresponding errors(if occurred)
	 * @return the extended interface object
	 * @throws ModelException 
	 */
	protected InterfaceRef addExtendedInterfaceInternal(Interface extended, boolean performValidation, ArrayList<ModelProblem> modelReport) throws ModelException
	{
		return addExtendedInterfaceInternal(extended, performValidation, null, modelReport);
	}
	
	/**
	 * The same functionality as addExtendedInterface method
	 * 
	 * @param extended
	 * @param performValidation If set, validations (such as checking duplications) will occur
	 * @param operationsPersist this is the OperationRef persistant attrs
	 * @param modelReport If not null, validation errors are collected here instead of being thrown
	 * @return the extended interface object
	 * @throws ModelException 
	 */
	protected InterfaceRef addExtendedInterfaceInternal(Interface extended, boolean performValidation, Map<String,OperationRefPersistant> operationsPersist, ArrayList<ModelProblem> modelReport)throws ModelException
	{
		if (extended == null) 
			  return null;
			
		// The kind of ref depends on this interface: an auxiliary interface creates InterfaceAux
		// refs, and any other creates InterfaceInherited refs. Both receive the enclosing
		// interface as container.
		boolean iAux = isAuxiliary(this);
		
		Interface container = getInterfaceContainer();
		InterfaceRef extendedRef;
		
		if (!performValidation)
		{			
			if (iAux) {
				extendedRef = new InterfaceAux(extended, operationsPersist, container);
			} else {
				extendedRef = new InterfaceInherited(extended, operationsPersist, container);
			}
		}
		else 
		{
			// first check that current interface(inheritedInterface) doesn't has same operation with different signature
			Map<String, Operation> operationMap = new HashMap<String, Operation>();
			operationMap.putAll(m_Operations);
			Iterator<InterfaceRef> extendedInterfacesIter = m_ExtendedInterface.values().iterator();
			while(extendedInterfacesIter.hasNext()) {
	            InterfaceRef currExtendedInterface = extendedInterfacesIter.next();
	            validateInterface(currExtendedInterface, operationMap, modelReport);
	        }
	        
	        if (iAux) {
				extendedRef = new InterfaceAux(extended, operationsPersist, container);
			} else {
				extendedRef = new InterfaceInherited(extended, operationsPersist, container);
			}
	
			// second check that current inherited interfaces doesn't has same operation with different signature
			// for this reason we push new inherited interface with all it's operations into map and check validation
			try {
				validateInterface(extendedRef, operationMap, modelReport);
			}
			catch(ModelException ex){
				if (ex.isChangesAllowed()){
					m_ExtendedInterface.put(extendedRef.getId(), extendedRef);
				}
				throw ex;
			}
		}
		// Refs are keyed by id, so adding an interface whose id is already present replaces the
		// earlier ref.
		m_ExtendedInterface.put(extendedRef.getId(), extendedRef);
		return extendedRef;
	}
	
	private void validateInterface(InterfaceRef interfaceRef, Map<String, Operation> existingOperations, ArrayList<ModelProblem> modelReport)throws ModelException
	{
		try
		{
			if (interfaceRef == null) return;
			
    		// A circle exists if the candidate ref already extends this interface's id, directly
    		// or through its own refs.
    		if (interfaceRef.hasExtendedInterfaceIdRecurcive(m_Id))
    		{
				throw new ModelException(LStr.make("errInheritanceCircleFound",interfaceRef.getId(),m_Id));
    		}
	           
            Operation[] interfaceOpers = interfaceRef.getOperations(false);
            for (int i = 0; i < interfaceOpers.length; i++)
            {
                // an operation with the same name may be declared and inherited
                // only if it has the same signature
            	
            	String currOperationName = interfaceOpers[i].getName();
            	Operation currOperationFromMap = existingOperations.get(currOperationName);
            	
            	if (currOperationFromMap != null)
	               {
					if (!(interfaceOpers[i].getSignature().equals(currOperationFromMap.getSignature())))
							{
								throw new ModelException(
									LStr.make(
										"errWrongOperationInheritedSignature",
										currOperationName,
										getInterfaceIdFromOperation(interfaceOpers[i]),
										getInterfaceIdFromOperation(currOperationFromMap)
									), true
							);
						}
	               }
            	   else {
            		   existingOperations.put(currOperationName, interfaceOpers[i]);
            	   }
	          }
		}
		catch (ModelException e) {
			if (modelReport == null)
			{
				throw e;
			}
			m_Log.log(LogLevel.SEVERE, e.getLocalizableString());
			modelReport.add(new ModelProblem(e.getMessage(), interfaceRef.getOriginal().getId()));
		}
	}

	/**
	 * This gives the owning interface id by dropping the last dotted segment; for a ref, the
	 * original operation's id is used. For example, "a.b.Orders.cancel" becomes "a.b.Orders". An
	 * id with no dot is returned whole, and a null id returns null.
	 */
	private String getInterfaceIdFromOperation(Operation op)
	{
		String opId = op.getId();
		if (op instanceof OperationRef)
			opId = ((OperationRef)op).getOriginalId();
		if (opId!=null) {
            int ind = opId.lastIndexOf(".");
            if (ind > -1) {
	            return opId.substring(0, ind);
	        }
		}
		return opId;
	}

	/**
	 * Remove extended interface from the list
	 * @param extended
	 * @return true if interface was removed
	 */
	public boolean removeExtendedInterface(Interface extended) {
		boolean res = removeExtendedInterfaceInternal(extended);
		change();
		return res;
	}

	/**
	 * a method for internal use which separate real operation of removal and
	 * omits change notification
	 *
	 * @param extended
	 * @return true if interface was removed
	 */
	private boolean removeExtendedInterfaceInternal(Interface extended) {
		// extended must not be null. This does not mark the hierarchy changed or notify listeners;
		// removeExtendedInterface calls change().
		InterfaceRef removedIntf = m_ExtendedInterface.remove(extended.getId());
		final boolean res = removedIntf != null;
		return res;
	}

	public boolean hasInheritedOperations() {
		boolean hasInheritedOperations = false;
		Iterator<InterfaceRef> iter = m_ExtendedInterface.values().iterator();
		while(!hasInheritedOperations && iter.hasNext()) {
			if (!iter.next().isEmpty()) {
				hasInheritedOperations = true;
			}
		}
		return hasInheritedOperations;
	}

	public boolean hasExtendedInterfaces()
	{
		return m_ExtendedInterface.size() > 0;
	}

	public boolean hasExtendedInterfaceId(String id) {
		return m_ExtendedInterface.containsKey(id);
	}

	/**
	 * checks if interface id is being used by extended interfaces in recurcive
	 * @param interfaceId
	 * @return true if some interface ref contains extended interface id 
	 */
	protected boolean hasExtendedInterfaceIdRecurcive(String interfaceId)
	{
		// A direct match is checked first, then each ref is searched depth-first, stopping at the
		// first hit.
		boolean res = hasExtendedInterfaceId(interfaceId);
        if (res) {
            return true;
        }
        
		Iterator<InterfaceRef> extendedInterfacesIter = m_ExtendedInterface.values().iterator();
		while(extendedInterfacesIter.hasNext() && !res) {
			res = extendedInterfacesIter.next().hasExtendedInterfaceIdRecurcive(interfaceId);
		}
		
		return res;
	}

	public boolean isEmpty()
	{
		// An interface is empty only when it declares no operations and every extended ref is
		// empty.
		return m_Operations.isEmpty() && !hasInheritedOperations();
	}

	public String[] getExtendedInterfaceIds()
	{
		return m_ExtendedInterface.keySet().toArray(new String[0]);
	}
	
	/**
	 * Returns the inherited operations that have no generation artifacts.
	 */
	public Operation[] getUnboundedInheritedOperations() {
		List<Operation> unboundedInheritedOperations = new ArrayList<Operation>();
		
		// false avoids rebuilding the extended refs while only reading their operations.
		Operation[] inheritedOperations = getInheritedOperations(false);
		int size = (inheritedOperations != null) ? inheritedOperations.length : 0;
		for (int i = 0; i < size; i++) {
			GenerationData currGenData = inheritedOperations[i].getGenerationData();
			// An operation counts as unbound when it has no generation data or its artifact array
			// is empty.
			if (currGenData == null || currGenData.getArtifacts().length == 0) {
				unboundedInheritedOperations.add(inheritedOperations[i]);
			}
		}
		
		return unboundedInheritedOperations.toArray(Operation.EMPTY_ARRAY);
	}

	/**
	 * @return true if interface or it's inherited interfaces
	 *         refs were changed after passed time.
	 */
	public boolean isHierarchyChangedRecursive(long time) {
		// Timestamps come from System.nanoTime and are comparable only within the same JVM run.
		// The field is transient, so after deserialization it is 0 until the next change. Extended
		// refs are checked through isChanged, not against time.
		if (m_HierarchyChanged > time) {
			return true;
		}

		boolean isChnaged = false;

		Iterator<InterfaceRef> extendedInterfacesIter = m_ExtendedInterface.values().iterator();
		while(!isChnaged && extendedInterfacesIter.hasNext()) {
			final InterfaceRef extended = extendedInterfacesIter.next();
			isChnaged = extended.isChanged();
		}

		return isChnaged;
	}

	/**
	 * @return time when hierarchy was changed for interface
	 */
	public long getHierarchyChangedTime() {
		return m_HierarchyChanged;
	}

    void markHierarchyChanged() {
        m_HierarchyChanged = System.nanoTime();
    }

	/**
	 * Carries state from a replaced ref into this freshly built one. Services and generation data
	 * are copied first, then per-operation bindings, generation data and ref properties.
	 */
	protected void importSrvBndAndGen(InterfaceRef old)
	{
		setServices(old.getServices());
		setGenerationData(old.getGenerationData());
		Operation[] oldOps = old.getOperations(false);
		if (oldOps!=null && oldOps.length>0)
		{
			// Operations that have no matching OperationRef in the old ref fall back to the first
			// old operation's generation data, or to a new empty GenerationData. They take that
			// operation's bindings only if they have none of their own.
			GenerationData defGenData = oldOps[0].getGenerationData();
			if (defGenData == null)
				defGenData = new GenerationData();

			Binding[] defBnds = oldOps[0].getBindings();

			// getOperations() refreshes this ref's own inherited refs as well, so nested
			// hierarchies are rebuilt recursively.
			Operation[] newOps = getOperations();
			if (newOps != null) {
				for (Operation newOp : newOps) {
					Operation oldOp = null;
					Binding[] newBnds = null;
	                GenerationData newOpGenData = null;
					Properties refProps = null;
	                for (int i = 0; i < oldOps.length; i++) {
						if (newOp.equals(oldOps[i]) && oldOps[i] instanceof OperationRef) {
							oldOp = oldOps[i];
							break;
						}
					}

	                if (oldOp != null) {
		                newBnds = oldOp.getBindings();
		                newOpGenData = oldOp.getGenerationData();
		                refProps = ((OperationRef)oldOp).getRefProperties();
	                } else {
		                List<Binding> newBndList = newOp.getBindingList();
		                if(newBndList == null || newBndList.size() == 0) {
			                newBnds = defBnds;
		                }
		                newOpGenData = defGenData;
	                }

	                if(newBnds != null) {
		                newOp.setBindings(newBnds);
	                }

	                newOp.setGenerationData(newOpGenData);

					if(refProps != null){
						newOp.setProperties(refProps);
					}
                }
			}
		}
	}

	public static boolean isAuxiliary(Interface intf)
	{
		if (intf != null && intf instanceof InterfaceAux)
		{
			return true;
		}
		return false;
	}

	private Interface getInterfaceContainer()
	{
		Interface res = this;
		// For a ref, new nested refs are created with its enclosing interface as container;
		// otherwise this interface itself is used.
		if (this instanceof InterfaceRef)
		{
			InterfaceRef intfRef = (InterfaceRef)this;
			if (intfRef.getContainer() instanceof Interface)
			{
				Interface container = ((Interface)intfRef.getContainer());
				if (container != null)
				{
					res = container;
				}
			}
		}
		return res;
	}

	/**
	 * Returns the full-qualified name of the class that handle operations of this case in order to support callers using a 
	 * different version of the interface.
	 * @return The full-qualified name of the class that handle operations of this case in order to support callers using a 
	 * different version of the interface.
	 */
	public String getCompatibilityHandlerClassName() {
		return m_CompatibilityHandlerClassName;
	}
	
	/**
	 * Sets the full-qualified name of the class that handle operations of this case in order to support callers using a 
	 * different version of the interface.
	 * @param compatibilityHandlerClassName The full-qualified name of the class that handle operations of this case in order to support callers using a 
	 * different version of the interface.
	 */
	public void setCompatibilityHandlerClassName(String compatibilityHandlerClassName) {
		m_CompatibilityHandlerClassName = Str.safe(compatibilityHandlerClassName);
		change();
	}
}

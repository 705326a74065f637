/*
 * Wraps an existing Interface (the original) so it can sit as its own model object under an
 * Interface or Operation container. The constructor copies the id and abstract flag. It then wraps
 * each declared operation through the subclass hook newOperation, restoring persisted properties,
 * bindings and generation data by operation name. Next it re-registers the original's extended
 * interfaces, and finally marks the hierarchy changed so isChanged can later compare against the
 * original. Most descriptive getters delegate to the original, while operations, services, id,
 * name and generation data come from this object's inherited state. Structural mutators and
 * descriptive setters throw UnsupportedOperationException, but services, generation data and
 * reference-local properties remain changeable here.
 */
package com.mellano.aif.datamodel;

import mellano.core.AppFramework;

import com.mellano.aif.genmodel.GenerationData;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.OperationRefPersistant;

import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * InterfaceRef is a generic class containing reference to interface object
 */
public abstract class InterfaceRef extends Interface {

    /** Empty array of InterfaceRef objects, for use where null is not allowed */
    public static final InterfaceRef[] EMPTY_ARRAY = new InterfaceRef[0];

    // the referenced original interface
    private final Interface m_origInterface;

    // parent container
    private final ModelObject m_container;

    /**
     * Create the InterfaceRef
     * 
     * @param origIntf
     * @param container
     */
    public InterfaceRef(Interface origIntf, ModelObject container) throws ModelException {
        // Passing a null persisted map means every wrapped operation keeps the defaults its
        // wrapper class gives it.
        this(origIntf, container, null);
    }

    /**
     * Create the InterfaceRef
     * 
     * @param origIntf
     * @param operationsPersist
     * @param container
     */
    public InterfaceRef(Interface origIntf, ModelObject container, Map<String, OperationRefPersistant> operationsPersist)
            throws ModelException {
        // The original's id is handed to the Interface constructor, so the reference carries the
        // same id as the interface it wraps.
        super(origIntf.getId());
        m_origInterface = origIntf;
        // A null container is accepted; any non-null container other than an Interface or
        // Operation, such as a Service, aborts construction before any operation is wrapped.
        if (container != null) {
            if ((!(container instanceof Interface)) && (!(container instanceof Operation))) {
                throw new UnsupportedOperationException("InterfaceRef Container must be Interface or Operation");
            }
        }
        // The container must be assigned before the wrapping calls below, because subclass
        // newOperation implementations pass getContainer() to the operation wrappers they create.
        m_container = container;

        setAbstract(origIntf.isAbstract());

        // Operations are wrapped before extended interfaces are registered. newOperation runs from
        // inside this constructor, so an override may rely only on fields assigned above, not on
        // fields declared in the subclass itself, which are not yet initialized.
        wrapDeclaredOperations(origIntf, operationsPersist);
        wrapExtendedInterfaces(origIntf, operationsPersist);

        // Marking happens after all wrapping, so the hierarchy-changed time that isChanged reads
        // reflects the fully built reference.
        markHierarchyChanged();
    }

    /**
     * Wrap declared operations in the interface with the proper wrapper class
     * 
     * @param origInterface
     * @param operationsPersist
     */
    protected void wrapDeclaredOperations(Interface origInterface,
            Map<String, OperationRefPersistant> operationsPersist) {

        // wrap the operations
        Operation[] declaredOperations = origInterface.getDeclaredOperations();
        // A null array from the original leaves the reference with no operations rather than
        // failing.
        if (declaredOperations != null) {
            for (int i = 0; i < declaredOperations.length; i++) {
                // Each wrapper is created by the subclass, so the concrete operation type (for
                // example an aux or inherited operation) depends on which InterfaceRef subclass is
                // being built.
                OperationRef op = newOperation(declaredOperations[i]);

                // Persisted values are matched by operation name: with a map holding an entry
                // under "getOrder", only the wrapped operation named getOrder gets its properties,
                // bindings and generation data restored. Names absent from the map, or a null map,
                // keep the wrapper's defaults.
                if (operationsPersist != null) {
                    // set persistant fields
                    OperationRefPersistant persisted = operationsPersist.get(op.getName());
                    if (persisted != null) {
                        op.setProperties(persisted.getProperties());
                        op.setBindingList(persisted.getBindings());
                        op.setGenerationData(persisted.getGenerationData());
                    }
                }
                // Goes straight to the base class because this class's own add(Operation) always
                // throws.
                super.addOperation(op);
            }
        }
    }

    /**
     * Wrap extended interfaces
     * 
     * @param origInterface
     * @param operationsPersist
     * @throws ModelException
     */
    protected void wrapExtendedInterfaces(Interface origInterface,
            Map<String, OperationRefPersistant> operationsPersist) throws ModelException {

        // wrap the extended interfaces
        InterfaceRef[] extendedInterfaces = origInterface.getExtendedInterfaces();
        // The original's extended interfaces are themselves InterfaceRef wrappers; each is
        // unwrapped with getOriginal and wrapped again for this reference. A null array means none
        // are added.
        if (extendedInterfaces != null) {
            for (int i = 0; i < extendedInterfaces.length; i++) {
                // The super call uses the base implementation even when a subclass overrides
                // addExtendedInterfaceInternal. The wrapped interface's isChanged result is passed
                // as the validation flag, so validation runs only for extended interfaces whose
                // original hierarchy has changed since they were wrapped. No problem report is
                // collected here.
                super.addExtendedInterfaceInternal(extendedInterfaces[i].getOriginal(), extendedInterfaces[i]
                        .isChanged(), operationsPersist, null);
            }
        }
    }

    /**
     * Wrap-around operations
     * 
     * @param origOper
     * @return
     */
    protected abstract OperationRef newOperation(Operation origOper);

    /**
     * @return orig interface
     */
    public Interface getOriginal() {
        return m_origInterface;
    }

    /**
     * @return the container
     */
    public ModelObject getContainer() {
        return m_container;
    }

    public boolean isChanged() {
        boolean isChanged = false;

        // True when the original, or anything beneath it checked recursively, changed its
        // hierarchy after this reference's own hierarchy-changed time, which the constructor set
        // after wrapping.
        isChanged = (m_origInterface.isHierarchyChangedRecursive(getHierarchyChangedTime()));

        return isChanged;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void add(Operation op) {
        // Operations on a reference come only from wrapping the original's declared operations in
        // the constructor.
        throw new UnsupportedOperationException("Should not add opeation to interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void add(Service srvc) {
        // Services are stored in the reference's own state, not in the original, so they can
        // differ per reference.
        super.addService(srvc);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addExtendedInterface(Interface extended) throws ModelException {
        // The set of extended interfaces is fixed at construction from the original.
        throw new UnsupportedOperationException("Should not add inherited interfaces to interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBaseCustomizationLevel() {
        return m_origInterface.getBaseCustomizationLevel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getBusinessInterfaceName() {
        return m_origInterface.getBusinessInterfaceName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCategory() {
        return m_origInterface.getCategory();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getConversationClassName() {
        return m_origInterface.getConversationClassName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCustomizationLevel() {
        return m_origInterface.getCustomizationLevel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getDateModified() {
        return m_origInterface.getDateModified();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Operation[] getDeclaredOperations() {
        // Returns the original's unwrapped operations; the wrappers created in the constructor are
        // returned by getOperations instead.
        return m_origInterface.getDeclaredOperations();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDefaultServiceName() {
        return m_origInterface.getDefaultServiceName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return m_origInterface.getDescription();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getExtendedInterfaceIds() {
        // This query and the other inherited-operation and extended-interface queries below are
        // not answered for a reference and always throw.
        throw new UnsupportedOperationException(
                "Should not call getExtendedInterfaceIds method on interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GenerationData getGenerationData() {
        return super.getGenerationData();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        return super.getId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Operation[] getInheritedOperations() {
        throw new UnsupportedOperationException(
                "Should not call getInheritedOperations method on interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return super.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Service getNamedService(String serviceName) {
        // Looks the name up in the original's services, whereas getServices returns the services
        // added to this reference.
        return m_origInterface.getNamedService(serviceName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Operation[] getOperations() {
        return super.getOperations();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPackageName() {
        return m_origInterface.getPackageName();
    }

    /**
     * @return primary provider of the interface
     */
    @Override
    public AppFramework getPrimaryProvider() {
        return m_origInterface.getPrimaryProvider();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPrimaryProviderName() {
        return m_origInterface.getPrimaryProviderName();
    }

    /**
     * @return the properties from the referenced interface
     */
    @Override
    public Properties getProperties() {
        // Builds a fresh Properties so neither source is altered by the caller. The original's
        // entries go in first and the reference's own entries overwrite them. For example, an
        // original foo=a with a reference foo=b yields foo=b.
        Properties res = new Properties();
        Properties origProps = m_origInterface.getProperties();
        Properties thisProps = super.getProperties();
        res.putAll(origProps);
        res.putAll(thisProps);
        return res;
    }

    /**
     * @return thre properties of the reference object
     */
    public Properties getRefProperties() {
        // Holds only the values set on the reference, without the original's values merged in.
        return super.getProperties();
    }

    /**
     * @return the property by key
     */
    @Override
    public String getProperty(String key) {
        // Uses the same precedence as getProperties: the reference's own value wins, and the
        // original is consulted only when the reference has no value for the key.
        String res = super.getProperty(key);
        if (res == null) {
            res = m_origInterface.getProperty(key);
        }
        return res;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getProviderProfile() {
        return m_origInterface.getProviderProfile();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRelease() {
        return m_origInterface.getRelease();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Service[] getServices() {
        return super.getServices();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSinceRelease() {
        return m_origInterface.getSinceRelease();
    }

    /**
     * @return the object state
     */
    @Override
    public ObjectState getState() {
        // State is always that of the original; setState below rejects changes.
        return m_origInterface.getState();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Operation[] getUnboundedInheritedOperations() {
        throw new UnsupportedOperationException(
                "Should not call getUnboundedInheritedOperations method on interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDefaultBusinessInterfaceName() {
        return m_origInterface.hasDefaultBusinessInterfaceName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasExtendedInterfaces() {
        throw new UnsupportedOperationException(
                "Should not call hasExtendedInterfaces method on interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // A reference hashes the same as the interface it wraps, so hash-based collections place
        // both in the same bucket; equals is not overridden in this class.
        return m_origInterface.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAbstract() {
        // return always false since Interface reference is never abstract
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConversational() {
        return m_origInterface.isConversational();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPropertyCustomized(String propertyKey) {
        // Customization is judged from the original only, even for keys the reference itself
        // overrides in its own properties.
        return m_origInterface.isPropertyCustomized(propertyKey);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove(Operation op) {
        throw new UnsupportedOperationException("Should not call remove method on interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove(Service srvc) {
        // Removal affects only services held by this reference, matching add(Service).
        super.remove(srvc);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeExtendedInterface(Interface extended) {
        throw new UnsupportedOperationException(
                "Should not call removeExtendedInterface method on interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    public void setAuxiliary(boolean auxiliary) {
        throw new UnsupportedOperationException("Should not call setAuxiliary method on interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBaseCustomizationLevel(int baseCustomizationLevel) {
        // This setter and the other descriptive setters below always throw, because those fields
        // are read from the original and are not stored on the reference.
        throw new UnsupportedOperationException(
                "Should not call setBaseCustomizationLevel method on interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBusinessInterfaceName(String name) {
        throw new UnsupportedOperationException(
                "Should not call setBusinessInterfaceName method on interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCategory(String category) {
        throw new UnsupportedOperationException("Should not call setCategory method on interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setConversational(boolean conversational) {
        throw new UnsupportedOperationException(
                "Should not call setConversational method on interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setConversationClassName(String conversationClassName) {
        throw new UnsupportedOperationException(
                "Should not call setConversationClassName method on interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCustomizationLevel(int customizationLevel) {
        throw new UnsupportedOperationException(
                "Should not call setCustomizationLevel method on interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCustomizedProperties(Set customizedProperties) {
        throw new UnsupportedOperationException(
                "Should not call setCustomizedProperties method on interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDateModified(Date modifiedDate) {
        throw new UnsupportedOperationException("Should not call setDateModified method on interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDeclaredOperations(Operation[] operations) {
        throw new UnsupportedOperationException(
                "Should not call setDeclaredOperations method on interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDefaultServiceName(String defaultServiceName) {
        throw new UnsupportedOperationException(
                "Should not call setDefaultServiceName method on interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDescription(String description) {
        throw new UnsupportedOperationException("Should not call setDescription method on interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    public void setFileRepository(FileRepository repository) {
        throw new UnsupportedOperationException(
                "Should not call setFileRepository method on interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setGenerationData(GenerationData generationData) {
        // Generation data is kept on the reference itself, so each wrapper of the same original
        // can hold its own.
        super.setGenerationData(generationData);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setId(String interfaceId) {
        throw new UnsupportedOperationException("Should not call setId method on interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPackageName(String packageName) {
        throw new UnsupportedOperationException("Should not call setPackageName method on interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPrimaryProviderName(String primaryProvider) {
        throw new UnsupportedOperationException(
                "Should not call setPrimaryProviderName method on interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPrimaryProvider(AppFramework primaryProvider) {
        throw new UnsupportedOperationException(
                "Should not call setPrimaryProvider method on interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProviderProfile(String providerProfile) {
        throw new UnsupportedOperationException(
                "Should not call setProviderProfile method on interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRelease(String release) {
        throw new UnsupportedOperationException("Should not call setRelease method on interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSinceRelease(String sinceRelease) {
        throw new UnsupportedOperationException("Should not call setSinceRelease method on interface reference object");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setState(ObjectState state) {
        throw new UnsupportedOperationException("Should not call setState method on interface reference object");
    }
}

/*
 * Wraps an existing Operation so it can appear inside another container, such as an Interface,
 * under its own id. Almost every getter and setter forwards to the wrapped original, so
 * parameters, faults, status and other definition data are shared with it and with any other
 * wrapper of the same original. The wrapper keeps only its container, a container-qualified id,
 * its own property layer and its own generation data. Property reads merge the two layers, and the
 * wrapper's values take precedence.
 */
package com.mellano.aif.datamodel;

import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.genmodel.GenerationData;
import com.mellano.aif.management.OperationStatistics;
import com.mellano.aif.repository.FileRepository;

import java.util.Properties;
import java.util.Set;

public abstract class OperationRef extends Operation {
	private static final long serialVersionUID = 1L;
	public static final OperationRef[] EMPTY_ARRAY = new OperationRef[0];
	private static final Logger m_Log = Logger.getLogger(OperationRef.class.getName());

	/**
	 * Container the wrapper is placed in; it may be null, and it decides what getInterface and
	 * getProviderProfile return.
	 */
	protected ModelObject m_container;
	/**
	 * Qualified id computed once in the constructor; it stays null when no container was given,
	 * and getId then falls back to the id copied from the original.
	 */
	protected String m_containerId;

	private final Operation m_Original;

	/**
	 * The original must not be null or a NullPointerException is thrown; the container may be
	 * null.
	 */
	public OperationRef(Operation original, ModelObject container) {
		if (original == null) {
			throw new NullPointerException(LStr.make("expNotNull", "original operation").toString());
		}
		m_Original = original;
		m_container = container;
		if (container != null) {
			// For an Identifiable container with id "Billing" and an original named "charge", the
			// id becomes "Billing.charge"; any other non-null container yields just "charge".
			if (m_container instanceof Identifiable) {
				m_containerId = ((Identifiable) m_container).getId() + '.' + original.getName();
			}
			else {
				m_containerId = original.getName();
			}
		}
		// Copies the original's id into the inherited id, which getId returns only when no
		// qualified id was built.
		setId(original.getId());
	}

	@Override
	public Interface getInterface() {
		// A containing Interface takes priority; for any other container, or none, the inherited
		// lookup is used.
		if (m_container == null || !(m_container instanceof Interface)) {
			return super.getInterface();
		}
		else {
			return (Interface) m_container;
		}
	}

	@Override
	public String getId() {
		if (m_containerId != null) {
			return m_containerId;
		}
		return super.getId();
	}

	private Operation getOriginal() {
		return m_Original;
	}

	public String getOriginalId() {
		return getOriginal().getId();
	}

	@Override
	public void add(Fault f) {
		getOriginal().add(f);
	}

	@Override
	public void add(Input inp) {
		getOriginal().add(inp);
	}

	@Override
	public void add(Output out) {
		getOriginal().add(out);
	}

	@Override
	public void addAuxiliaryInterface(Interface intf) throws ModelException {
		getOriginal().addAuxiliaryInterface(intf);
	}

	@Override
	public void setImplementation(Implementation impl) {
		getOriginal().setImplementation(impl);
	}

	/**
	 * Two wrappers match here when they wrap operations with the same id, even if their containers
	 * differ; null or any object that is not an OperationRef gives false.
	 */
	public boolean equalsOriginal(Object obj) {
		if (obj != null && obj instanceof OperationRef) {
			return getOriginal().getId().equals(((OperationRef) obj).getOriginal().getId());
		}
		return false;
	}

	@Override
	public Interface[] getAuxiliaryInterfaces() {
		return getOriginal().getAuxiliaryInterfaces();
	}

	@Override
	public String getCategory() {
		return getOriginal().getCategory();
	}

	@Override
	public String getExecutionPolicyName() {
		return getOriginal().getExecutionPolicyName();
	}

	@Override
	public Fault[] getFaults() {
		return getOriginal().getFaults();
	}

	@Override
	public Implementation getImplementation(String name) {
		return getOriginal().getImplementation(name);
	}

	@Override
	public Input[] getInputParameters() {
		return getOriginal().getInputParameters();
	}

	@Override
	public OperationStatistics getOperStat() {
		return getOriginal().getOperStat();
	}

	@Override
	public Output[] getOutputParameters() {
		return getOriginal().getOutputParameters();
	}

	@Override
	public Properties getProperties() {
		// Starts from a fresh Properties, so the merge modifies neither layer's storage.
		Properties res = new Properties();
		Properties origProps = getOriginal().getProperties();
		Properties thisProps = super.getProperties();

		res.putAll(origProps);
		// Copied second so that a key set on the wrapper overrides the same key from the original.
		res.putAll(thisProps);

		return res;
	}

	/**
	 * Returns only the wrapper's own layer, without the original's values.
	 */
	public Properties getRefProperties() {
		return super.getProperties();
	}

	@Override
	public String getProperty(String key) {
		// Same precedence as getProperties: the wrapper's value if it is set, otherwise the
		// original's.
		String res = super.getProperty(key);
		if (res == null) {
			res = getOriginal().getProperty(key);
		}
		return res;
	}

	@Override
	public String getRelease() {
		return getOriginal().getRelease();
	}

	@Override
	public String getSamServiceName() {
		return getOriginal().getSamServiceName();

	}

	@Override
	public String getSignature() {
		return getOriginal().getSignature();
	}

	@Override
	public DeploymentStatus getStatus() {
		return getOriginal().getStatus();
	}

	@Override
	public boolean isAnyDefaultInputs() {
		return getOriginal().isAnyDefaultInputs();
	}

	@Override
	public boolean isAnyDefaultOutputs() {
		return getOriginal().isAnyDefaultOutputs();
	}

	@Override
	public boolean isAnyRequiredInputs() {
		return getOriginal().isAnyRequiredInputs();
	}

	@Override
	public boolean isAnyRequiredOutputs() {
		return getOriginal().isAnyRequiredOutputs();
	}

	@Override
	public boolean isAbstract() {
		// Always false, whatever the original reports.
		return false;
	}

	@Override
	public boolean isBeginConversation() {
		return getOriginal().isBeginConversation();
	}

	@Override
	public boolean isComplete() {
		return getOriginal().isComplete();
	}

	@Override
	public boolean isPropertyCustomized(String propertyKey) {
		return getOriginal().isPropertyCustomized(propertyKey);
	}

	@Override
	public void remove(Fault f) {
		getOriginal().remove(f);
	}

	@Override
	public void remove(Input inp) {
		getOriginal().remove(inp);

	}

	@Override
	public void remove(Output out) {
		getOriginal().remove(out);
	}

	@Override
	public void removeAuxiliaryInterface(Interface intf) {
		getOriginal().removeAuxiliaryInterface(intf);
	}

	@Override
	public void setAnyDefaultInputs(boolean hasDefaultInputs) {
		getOriginal().setAnyDefaultInputs(hasDefaultInputs);
	}

	@Override
	public void setAnyDefaultOutputs(boolean hasDefaultOutputs) {
		getOriginal().setAnyDefaultOutputs(hasDefaultOutputs);
	}

	@Override
	public void setAnyRequiredInputs(boolean hasRequiredInputs) {
		getOriginal().setAnyRequiredInputs(hasRequiredInputs);
	}

	@Override
	public void setAnyRequiredOutputs(boolean hasRequiredOutputs) {
		getOriginal().setAnyRequiredOutputs(hasRequiredOutputs);
	}

	@Override
	public void setAuxiliaryInterfaces(Interface[] auxiliaryInterfaces) {
		// Replacing the whole auxiliary interface list through a wrapper is refused; single add
		// and remove calls still forward to the original.
		throw new UnsupportedOperationException("OperationRef should not set an auxiliary interfaces");
	}

	@Override
	public void setBeginConversation(boolean beginConversation) {
		getOriginal().setBeginConversation(beginConversation);
	}

	@Override
	public void setCategory(String category) {
		getOriginal().setCategory(category);
	}

	@Override
	public void setCustomizedProperties(Set customizedProperties) {
		getOriginal().setCustomizedProperties(customizedProperties);
	}

	@Override
	public void setExecutionPolicyName(String executionPolicy) {
		getOriginal().setExecutionPolicyName(executionPolicy);
	}

	@Override
	public void setFaults(Fault[] faults) {
		getOriginal().setFaults(faults);
	}

	@Override
	public void setInputParameters(Input[] inputParameters) {
		getOriginal().setInputParameters(inputParameters);
	}

	@Override
	public void setOutputParameters(Output[] outputParameters) {
		getOriginal().setOutputParameters(outputParameters);
	}

	@Override
	public void setRelease(String release) {
		getOriginal().setRelease(release);
	}

	@Override
	public void setSamServiceName(String samServiceName) {
		getOriginal().setSamServiceName(samServiceName);
	}

	@Override
	public void setStatus(DeploymentStatus status) {
		getOriginal().setStatus(status);
	}

	@Override
	public void setGenerationData(GenerationData generationData) {

		// sets the value on this instance and not on the original operation

		super.setGenerationData(generationData);
	}

	@Override
	public boolean hasAuxInterfaces() {
		return getOriginal().hasAuxInterfaces();
	}

	@Override
	public FileRepository getRepository() {
		return getOriginal().getRepository();
	}

	@Override
	public String getProviderProfile() {
		// The profile comes from the container, whether it is an Interface or another Operation;
		// with no such container the result is the string LStr.make yields for the key "enumNone".
		if (m_container instanceof Interface) {
			return ((Interface) m_container).getProviderProfile();
		}
		else if (m_container instanceof Operation) {
			return ((Operation) m_container).getProviderProfile();
		}
		else {
			return LStr.make("enumNone").toString();
		}
	}

}

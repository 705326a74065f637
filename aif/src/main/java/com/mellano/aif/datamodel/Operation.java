/*
 * Models one service operation: its id, its inputs, outputs and faults, its bindings, default
 * implementation, status, properties, auxiliary interfaces and version data. Setters that alter
 * the model call change(). Adding or removing inputs, outputs or faults, and adding an auxiliary
 * interface, also mark the owning interface's hierarchy as changed. Each child added through the
 * add methods or list setters gets the operation's current state and registers this operation as
 * its listener. Parameter class names, the provider profile and the compatibility handler are
 * worked out on demand from stored values, with fallbacks when nothing is stored. Equality and
 * hash code rest on the id alone.
 */
package com.mellano.aif.datamodel;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.LStr;
import com.mellano.aif.consumer.CompatibilityHandler;
import com.mellano.aif.consumer.DefaultCompatibilityHandler;
import com.mellano.aif.management.JmxConfigInfo;
import com.mellano.aif.management.OperationStatistics;
import com.mellano.aif.repository.VersioningHelper;
import com.mellano.aif.util.ClassUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Instances built through the protected constructor have no statistics object and no default
 * implementation; only the public constructor sets those up.
 */
public class Operation extends BaseArtifactContainer implements Identifiable {
  private static final long serialVersionUID = 3L;
  static final String LOGGER_NAME = "com.mellano.aif.datamodel";
  
  public static final Operation[] EMPTY_ARRAY = new Operation[0];
  /**
   * Reported by the class-name getters when the matching parameter list is empty; the class-name
   * setters turn these names back into an empty stored name.
   */
  static final String s_VoidResults = "com.mellano.aif.consumer.VoidResults";
  static final String s_VoidInputs = "com.mellano.aif.consumer.VoidInputs";

  private String m_Id;
  private String m_Category = "";
  private List<Input> m_InputParameters = new ArrayList<Input>();
  private List<Output> m_OutputParameters = new ArrayList<Output>();
  private List<Fault> m_Faults = new ArrayList<Fault>();
  private List<Binding> m_Bindings = new ArrayList<Binding>();
  private Implementation m_Implementation = null;
  /**
   * Starts as DRAFT, and setStatus falls back to DRAFT when given null.
   */
  private DeploymentStatus m_Status = DeploymentStatus.DRAFT;
  private String m_ExecutionPolicy = "";
  /**
   * An empty value means no custom name is stored, and the getters then build one from the
   * interface and operation names.
   */
  private String m_OperationInputsClassName = "";
  private String m_OperationResultsClassName = "";
  private boolean m_CustomParamClassNames = false;
  /**
   * Starts as the default interface; m_InterfaceInitialized stays false until setInterface runs,
   * and only after that does getProviderProfile defer to the interface's profile.
   */
  private Interface m_Interface = Interface.getDefaultInterface();
  private boolean m_InterfaceInitialized = false;
  private boolean m_BeginConversation = false;
  private String m_SamServiceName = "";
  private Properties m_Properties = new Properties();
  private boolean m_anyRequiredInputs = false;
  private boolean m_anyDefaultInputs = false;
  private boolean m_anyRequiredOutputs = false;
  private boolean m_anyDefaultOutputs = false;
  private String m_Release = "";
  /**
   * Starts as an immutable empty set, so isPropertyCustomized answers false until
   * setCustomizedProperties supplies a set.
   */
  private Set m_CustomizedProps = Collections.EMPTY_SET;
  private String m_DeprecatedDesc = "";
  private String m_DepSinceRelease = "";
  /**
   * Created only by the public constructor when JMX is enabled, so it may be null; being
   * transient, it is also null after deserialization.
   */
  private transient OperationStatistics m_OperStat = null;
  private String m_ProviderProfile = null;
  /**
   * Keyed by interface id, so adding an interface whose id is already present replaces the earlier
   * entry.
   */
  private Map<String, Interface> m_AuxiliaryInterfaces = new HashMap<String, Interface>();
  private boolean m_IsBulkOper = false;
  private String m_BulkOperId = "";

  private String m_CompatibilityHandlerClassName = "";

  private String m_RuntimeVersion = "";
  private String m_BaselineVersion = "";
  /**
   * Written by setVersion; true only when the runtime version differs from the baseline version.
   */
  private boolean m_IsVersioned = false;

  /**
   * non-serialized
   */
  private transient volatile CompatibilityHandler m_CompatibilityHandler;

  public Operation(String id) {
    m_Id = id;
    // Statistics are only kept if JMX is enabled when the operation is built; nothing later
    // creates them.
    if (JmxConfigInfo.get().isEnabled()) {
      m_OperStat = new OperationStatistics(id);
    }
    // Every operation built this way starts with an implementation named by the enumDefault text,
    // which getImplementation returns for a blank or default binding name.
    addDefaultImplementation();
  }

  /**
   * Leaves the id null, so getName, equals and hashCode need setId to run before they are used.
   */
  protected Operation() {
  }

  /**
   * Takes the list as given: unlike addBinding, it does not set the operation, state or listener
   * on the bindings and does not call change(); a null list keeps the current one.
   */
  protected void setBindingList(List<Binding> list) {
    if (list != null) {
      m_Bindings = list;
    }
  }

  protected List<Binding> getBindingList() {
    return m_Bindings;
  }

  public void setId(String id) {
    // Keeps the statistics names in step with the new id when statistics exist.
    m_Id = Str.safe(id);
    if (m_OperStat != null) {
      m_OperStat.setNames(m_Id);
    }
    change();
    markHierarchyTimeStamp();
  }

  public String getExecutionPolicyName() {
    return m_ExecutionPolicy;
  }

  public void setExecutionPolicyName(String executionPolicy) {
    m_ExecutionPolicy = Str.safe(executionPolicy).trim();
    change();
  }

  public String getSamServiceName() {
    return m_SamServiceName;
  }

  public void setSamServiceName(String samServiceName) {
    m_SamServiceName = Str.safe(samServiceName).trim();
  }

  public boolean isBeginConversation() {
    return m_BeginConversation;
  }

  public void setBeginConversation(boolean beginConversation) {
    m_BeginConversation = beginConversation;
  }

  public Binding[] getBindings() {
    return m_Bindings.toArray(Binding.EMPTY_ARRAY);
  }

  /**
   * Matches on the binding's service name, ignoring case, and returns the first match; a null name
   * matches nothing because equalsIgnoreCase(null) is false, so the result is null.
   */
  public Binding getBinding(String serviceName) {
    for (int i = 0; i < m_Bindings.size(); i++) {
      Binding b = m_Bindings.get(i);
      if (b.getService().getName().equalsIgnoreCase(
          serviceName)) {
        return b;
      }
    }
    return null;
  }

  public void add(Binding b) {
    if (b != null) {
      addBinding(b);
      change();
    }
  }

  /**
   * Acts only if the binding was in the list: it then drops the artifacts stored under the
   * binding's name, removes the binding from its service and fires change().
   */
  public void remove(Binding b) {
    if (b == null) {
      return;
    }
    if (m_Bindings.remove(b)) {
      removeArtifacts(b.getName());
      b.getService();
      b.getService().remove(b);
      change();
    }
  }

  /**
   * Adds to the list, then gives the binding a back reference to this operation, copies the
   * operation's current state into it and subscribes this operation to its changes.
   */
  private void addBinding(Binding b) {
    m_Bindings.add(b);
    b.setOperation(this);
    b.setState(getState());
    b.addListener(this);
  }

  /**
   * Replaces the whole list and fires change() once at the end; a null array leaves the list
   * empty, and each element must be non-null because addBinding dereferences it.
   */
  public void setBindings(Binding[] _bindings) {
    m_Bindings.clear();
    if (_bindings != null) {
      for (int i = 0; i < _bindings.length; i++) {
        addBinding(_bindings[i]);
      }
    }
    change();
  }

  public String getCategory() {
    return m_Category;
  }

  public void setCategory(String category) {
    m_Category = Str.safe(category);
    change();
  }

  public Fault[] getFaults() {
    return m_Faults.toArray(Fault.EMPTY_ARRAY);
  }

  public void setFaults(Fault[] faults) {
    m_Faults.clear();
    if (faults != null) {
      for (int i = 0; i < faults.length; i++) {
        addFault(faults[i]);
      }
    }
    change();
  }

  public void add(Fault f) {
    if (f != null) {
      addFault(f);
      change();
    }
  }

  /**
   * Does nothing when f is not in the list; only an actual removal marks the interface hierarchy
   * and fires change().
   */
  public void remove(Fault f) {
    if (m_Faults.remove(f)) {
      markHierarchyTimeStamp();
      change();
    }
  }

  /**
   * The same steps as addInput and addOutput: store, copy state, subscribe, then mark the
   * interface hierarchy as changed.
   */
  private void addFault(Fault f) {
    m_Faults.add(f);
    f.setState(getState());
    f.addListener(this);
    markHierarchyTimeStamp();
  }

  public Input[] getInputParameters() {
    return m_InputParameters.toArray(Input.EMPTY_ARRAY);
  }

  /**
   * Clears first, so a null array leaves no inputs; each added input marks the hierarchy, and
   * change() fires once after the loop.
   */
  public void setInputParameters(Input[] inputParameters) {
    m_InputParameters.clear();
    if (inputParameters != null) {
      for (int i = 0; i < inputParameters.length; i++) {
        addInput(inputParameters[i]);
      }
    }
    change();
  }

  public void add(Input in) {
    if (in != null) {
      addInput(in);
      change();
    }
  }

  public void remove(Input in) {
    if (m_InputParameters.remove(in)) {
      markHierarchyTimeStamp();
      change();
    }
  }

  private void addInput(Input in) {
    m_InputParameters.add(in);
    in.setState(getState());
    in.addListener(this);
    markHierarchyTimeStamp();
  }

  public Output[] getOutputParameters() {
    return m_OutputParameters.toArray(Output.EMPTY_ARRAY);
  }

  public void setOutputParameters(Output[] outputParameters) {
    m_OutputParameters.clear();
    if (outputParameters != null) {
      for (int i = 0; i < outputParameters.length; i++) {
        addOutput(outputParameters[i]);
      }
    }
    change();
  }

  public void add(Output out) {
    if (out != null) {
      addOutput(out);
      change();
    }
  }

  public void remove(Output out) {
    if (m_OutputParameters.remove(out)) {
      markHierarchyTimeStamp();
      change();
    }
  }

  private void addOutput(Output out) {
    m_OutputParameters.add(out);
    out.setState(getState());
    out.addListener(this);
    markHierarchyTimeStamp();
  }

  /**
   * A null, blank or enumDefault name returns the stored default implementation. A name matching a
   * binding's service returns a new Implementation named after it on each call; this object is not
   * stored and has no listener. Any other name returns null.
   */
  public Implementation getImplementation(String bindingName) {
    if (bindingName == null
          || bindingName.trim().length() == 0
          || bindingName.trim().equals(LStr.make("enumDefault").toString())) {
      return m_Implementation;
    }
    Binding binding = getBinding(bindingName);
    if (binding != null) {
      Implementation impl = new Implementation();
      impl.setName(bindingName);
      impl.setServiceName(bindingName);
      return impl;
    }
    return null;
  }

  /**
   * A null argument clears the implementation and still fires change().
   */
  public void setImplementation(Implementation impl) {
    m_Implementation = impl;
    if (impl != null) {
      m_Implementation.addListener(this);
    }
    change();
  }

  public void addDefaultImplementation() {
    Implementation defImpl = new Implementation();
    defImpl.setName(LStr.make("enumDefault").toString());
    setImplementation(defImpl);
  }

  public DeploymentStatus getStatus() {
    return m_Status;
  }

  public void setStatus(DeploymentStatus status) {
    if (status == null) {
      status = DeploymentStatus.DRAFT;
    }
    m_Status = status;
    change();
  }

  public String getId() {
    return m_Id;
  }

  /**
   * Returns the text after the last dot, for example "billing.getInvoice" gives "getInvoice"; with
   * no dot lastIndexOf is -1, so the whole id comes back.
   */
  public String getName() {
    int last = m_Id.lastIndexOf(".");
    return m_Id.substring(last + 1);
  }

  /**
   * Three cases: no inputs gives the void inputs class name, no stored name gives the synthesized
   * name plus "Inputs", otherwise the stored name is returned.
   */
  public String getOperationInputsClassName() {
    Input[] params = getInputParameters();
    if (params == null || params.length == 0) {
      return s_VoidInputs;
    }
    else {
      if (m_OperationInputsClassName.equals("")) {
        return getSynthesizedName() + "Inputs";
      }
      return m_OperationInputsClassName;
    }
  }

  public boolean hasDefaultInputsClassName_() {
    return m_OperationInputsClassName.equals("");
  }

  /**
   * Appends the operation name with its first letter upper-cased to the business interface name;
   * for interface name "Orders" and operation "place" this gives "OrdersPlace". It needs a
   * non-empty name, because charAt(0) throws on an empty one.
   */
  private String getSynthesizedName() {
    String opname = this.getName();
    String name = getInterface().getBusinessInterfaceName()
        + Character.toUpperCase(opname.charAt(0)) + opname.substring(1);
    return name;
  }

  /**
   * If there are no inputs, passing the void inputs name stores "" instead, so adding inputs later
   * makes the getter return the synthesized name rather than the void one.
   */
  public void setOperationInputsClassName(String className) {
    String s = Str.safe(className).trim();
    if (m_InputParameters.size() == 0 && s_VoidInputs.equals(s)) {
      m_OperationInputsClassName = "";
    }
    else {
      m_OperationInputsClassName = s;
    }
    change();
  }

  /**
   * Mirrors getOperationInputsClassName: void results name, then synthesized name plus "Results",
   * then the stored name.
   */
  public String getOperationResultsClassName() {
    Output[] params = getOutputParameters();
    if (params == null || params.length == 0) {
      return s_VoidResults;
    }
    else {
      if (m_OperationResultsClassName.equals("")) {
        return getSynthesizedName() + "Results";
      }
      else {
        return m_OperationResultsClassName;
      }
    }
  }

  public boolean hasDefaultResultsClassName_() {
    return m_OperationResultsClassName.equals("");
  }

  public void setOperationResultsClassName(String className) {
    String s = Str.safe(className).trim();
    if (m_OutputParameters.size() == 0 && s_VoidResults.equals(s)) {
      m_OperationResultsClassName = "";
    }
    else {
      m_OperationResultsClassName = s;
    }
    change();
  }

  /**
   * True as soon as one binding reports itself complete; an operation with no bindings is never
   * complete.
   */
  public boolean isComplete() {
    if (m_Bindings.size() == 0) {
      return false;
    }
    for (int i = 0; i < m_Bindings.size(); i++) {
      Binding b = m_Bindings.get(i);
      if (b.isComplete()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns a copy, so callers cannot change the stored properties without going through the
   * setters, which fire change().
   */
  public Properties getProperties() {
    return (Properties) m_Properties.clone();
  }

  public void setProperties(Properties properties) {
    if (properties == null) {
      properties = new Properties();
    }
    m_Properties = (Properties) properties.clone();
    change();
  }

  public String getProperty(String key) {
    return m_Properties.getProperty(key);
  }

  /**
   * Trims both key and value before storing. Properties is a Hashtable, so a null key or value
   * still makes setProperty throw. The previous value is returned, or null if there was none.
   */
  public String setProperty(String key, String value) {
    if (key != null) {
      key = key.trim();
    }
    if (value != null) {
      value = value.trim();
    }
    Object oldVal = m_Properties.setProperty(key, value);
    change();
    return (String) oldVal;
  }

  /**
   * @return the m_DeprecatedDescription
   */
  public String getDeprecatedDescription() {
    return m_DeprecatedDesc;
  }

  /**
   * @param dep
   *          the m_DeprecatedDescription to set
   */
  public void setDeprecatedDescription(String dep) {
    if (dep == null) {
      dep = "";
    }
    m_DeprecatedDesc = dep;
    change();
  }

  /**
   * Depends only on the status; a deprecation description or release has no effect on the result.
   */
  public boolean isDeprecated() {
    return m_Status == DeploymentStatus.DEPRECATED;
  }

  /**
   * @return the deprecatedSinceRelease
   */
  public String getDeprecatedSinceRelease()
  {
    return m_DepSinceRelease;
  }

  /**
   * @param depSinceRelease
   *          the deprecatedSinceRelease to set
   */
  public void setDeprecatedSinceRelease(String depSinceRelease)
  {
    m_DepSinceRelease = depSinceRelease;
  }

  /**
   * Properties are listed as key=value pairs separated by commas, followed by each child's own
   * toString, indexed from zero.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Operation( Id = " + m_Id + "\n");
    sb.append("Description = " + getDescription() + "\n");
    sb.append("Category = " + m_Category + "\n");
    sb.append("ExecutionPolicy = " + m_ExecutionPolicy + "\n");
    sb.append("OpInputsClassName = " + getOperationInputsClassName() + "\n");
    sb.append("OpResultsClassName = " + getOperationResultsClassName() + "\n");
    sb.append("BeginsConversation = " + Boolean.toString(m_BeginConversation)
        + "\n");
    sb.append("Status = " + m_Status.getKey() + "\n");
    sb.append("Properties [");
    boolean firstProp = true;
    for (Enumeration e = m_Properties.propertyNames(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      if (!firstProp) {
        sb.append(", ");
      }
      sb.append(key);
      sb.append("=");
      sb.append(m_Properties.getProperty(key));
      firstProp = false;
    }
    sb.append("]\n");
    sb.append("InputParameters [ \n");
    for (int i = 0; i < m_InputParameters.size(); i++) {
      sb.append("Input[" + i + "] = \n" + m_InputParameters.get(i).toString());
    }
    sb.append("]\n");
    sb.append("OutputParameters [ \n");
    for (int i = 0; i < m_OutputParameters.size(); i++) {
      sb.append("Output[" + i + "] = \n"
          + m_OutputParameters.get(i).toString());
    }
    sb.append("]\n");
    sb.append("Faults [ \n");
    for (int i = 0; i < m_Faults.size(); i++) {
      sb.append("\nFault[" + i + "] = " + m_Faults.get(i).toString());
    }
    sb.append("]\n");
    sb.append("Bindings [ \n");
    for (int i = 0; i < m_Bindings.size(); i++) {
      sb.append("\nBinding[" + i + "] = " + m_Bindings.get(i).toString());
    }
    sb.append("]\n)\n");

    return sb.toString();
  }

  /**
   * @return the m_Interface
   */
  public Interface getInterface() {
    return m_Interface;
  }

  public boolean isCustomParamClassNames() {
    return m_CustomParamClassNames;
  }

  /**
   * Switching to default names clears both stored class names through their setters, so each of
   * them fires change().
   */
  public void setCustomParamClassNames(boolean customClassNames) {
    this.m_CustomParamClassNames = customClassNames;
    if (!m_CustomParamClassNames) { // in case of default -> clear names
      setOperationResultsClassName("");
      setOperationInputsClassName("");
    }
  }

  /**
   * @return the Release
   */
  public String getRelease() {
    return m_Release;
  }

  /**
   * @param release
   *          the Release to set
   */
  public void setRelease(String release) {
    this.m_Release = release;
  }

  public void setInterface(Interface _interface) {
    this.m_Interface = _interface;
    m_InterfaceInitialized = true;
  }

  /**
   * Two operations with the same id are equal even when their parameters or bindings differ, and
   * hashCode uses the same id to stay consistent with this.
   */
  public boolean equals(Object obj) {
    if (obj instanceof Operation) {
      return getId().equals(((Operation) obj).getId());
    }
    return false;
  }

  public int hashCode() {
    return getId().hashCode();
  }

  /**
   * Joins the name and each input type, output type and fault exception class with no separators;
   * for name "find", input "String" and output "List" this gives "findStringList".
   */
  public String getSignature() {
    StringBuffer buff = new StringBuffer(getName());
    for (Input param : getInputParameters()) {
      buff.append(param.getDataType());
    }
    for (Output param : getOutputParameters()) {
      buff.append(param.getDataType());
    }
    for (Fault fault : getFaults()) {
      buff.append(fault.getExceptionClassName());
    }
    return buff.toString();
  }

  public boolean isAnyDefaultInputs() {
    return m_anyDefaultInputs;
  }

  public void setAnyDefaultInputs(boolean hasDefaultInputs) {
    this.m_anyDefaultInputs = hasDefaultInputs;
  }

  public boolean isAnyDefaultOutputs() {
    return m_anyDefaultOutputs;
  }

  public void setAnyDefaultOutputs(boolean hasDefaultOutputs) {
    this.m_anyDefaultOutputs = hasDefaultOutputs;
  }

  public boolean isAnyRequiredInputs() {
    return m_anyRequiredInputs;
  }

  public void setAnyRequiredInputs(boolean hasRequiredInputs) {
    this.m_anyRequiredInputs = hasRequiredInputs;
  }

  public boolean isAnyRequiredOutputs() {
    return m_anyRequiredOutputs;
  }

  public void setAnyRequiredOutputs(boolean hasRequiredOutputs) {
    this.m_anyRequiredOutputs = hasRequiredOutputs;
  }

  public OperationStatistics getOperStat() {
    return m_OperStat;
  }

  public void setCustomizedProperties(Set customizedProperties) {
    m_CustomizedProps = customizedProperties;
  }

  public boolean isPropertyCustomized(String propertyKey) {
    return m_CustomizedProps.contains(propertyKey);
  }

  /**
   * An operation without an interface counts as not abstract.
   */
  public boolean isAbstract() {
    if (m_Interface == null) {
      return false;
    }
    return m_Interface.isAbstract();
  }

  public Interface[] getAuxiliaryInterfaces() {
    return m_AuxiliaryInterfaces.values().toArray(Interface.EMPTY_ARRAY);
  }

  /**
   * A null array leaves the map untouched. Each interface is wrapped as an InterfaceAux; when
   * wrapping throws ModelException, that interface is skipped and the loop continues.
   */
  public void setAuxiliaryInterfaces(Interface[] auxiliaryInterfaces) {
    if (auxiliaryInterfaces != null) {
      m_AuxiliaryInterfaces.clear();
      for (int i = 0; i < auxiliaryInterfaces.length; ++i) {
        try {
          _addAuxiliaryInterface(auxiliaryInterfaces[i]);
        } catch (ModelException ignore) {
        }
      }
      change();
    }
  }

  /**
   * Unlike the array form, the refs are stored as given under their ids, without wrapping, and
   * each gets this operation as a listener.
   */
  public void setAuxiliaryInterfaces(List<InterfaceRef> auxiliaryInterfaces) {
    if (auxiliaryInterfaces != null) {
      m_AuxiliaryInterfaces.clear();
      for (InterfaceRef aux : auxiliaryInterfaces) {
        m_AuxiliaryInterfaces.put(aux.getId(), aux);
        aux.addListener(this);
      }
      change();
    }
  }

  public void addAuxiliaryInterface(Interface intf) throws ModelException {
    if (intf != null) {
      _addAuxiliaryInterface(intf);
      markHierarchyTimeStamp();
      change();
    }
  }

  /**
   * Wraps the interface with this operation as its container, stores the wrapper under the
   * interface's id and subscribes to the wrapper rather than to the interface.
   */
  private void _addAuxiliaryInterface(Interface intf) throws ModelException {
    InterfaceAux aux = new InterfaceAux(intf, null, this);
    m_AuxiliaryInterfaces.put(intf.getId(), aux);
    aux.addListener(this);

  }

  /**
   * Looks the entry up by id only; change() fires only when an entry was actually removed.
   */
  public void removeAuxiliaryInterface(Interface intf) {
    if (m_AuxiliaryInterfaces.remove(intf.getId()) != null) {
      change();
    }
  }

  public boolean hasAuxInterfaces() {
    return !m_AuxiliaryInterfaces.isEmpty();
  }

  /**
   * Tells the owning interface that its hierarchy changed; nothing happens when the interface is
   * null.
   */
  private void markHierarchyTimeStamp() {
    if (m_Interface != null) {
      m_Interface.markHierarchyChanged();
    }
  }

  /**
   * instanceof is already false for null, so this is true only for OperationAux instances.
   */
  public static boolean isAuxiliary(Operation op) {
    if (op != null && op instanceof OperationAux) {
      return true;
    }
    return false;
  }

  public void refreshAuxiliaryInterfaces() {
    // copy before clearing, the values view would be emptied along with the map
    Collection<Interface> auxInterfaces = new ArrayList<Interface>(m_AuxiliaryInterfaces.values());
    m_AuxiliaryInterfaces.clear();
    Iterator<Interface> iter = auxInterfaces.iterator();
    while (iter.hasNext()) {
      Interface oldIntf = iter.next();
      // Only InterfaceAux entries are rebuilt; other entries are not put back into the cleared
      // map, and an entry whose wrapping throws is dropped.
      if ((oldIntf instanceof InterfaceAux)) {
        // Builds a new interface with the same id, copies data from the old wrapper, wraps it
        // again and subscribes this operation to the new inner interface.
        Interface newIntf = new Interface(oldIntf.getId());
        newIntf.importSrvBndAndGen((InterfaceAux) oldIntf);
        try {
          m_AuxiliaryInterfaces.put(newIntf.getId(), new InterfaceAux(newIntf));
          newIntf.addListener(this);
        } catch (ModelException e) {
          e.printStackTrace();
        }
      }
    }

  }

  /**
   * Once setInterface has run, the interface's profile wins when the local one is null or empty,
   * or when isNoneProviderProfile accepts the interface's profile; in that last case the local
   * value is also cleared without firing change().
   */
  public String getProviderProfile() {
    if (m_InterfaceInitialized
        && (m_ProviderProfile == null || m_ProviderProfile.length() == 0 || isNoneProviderProfile(m_Interface
            .getProviderProfile())))
    {
      if (isNoneProviderProfile(m_Interface.getProviderProfile())) {
        setProviderProfileNoValidate(null);
      }
      return m_Interface.getProviderProfile();
    }
    // Without an interface decision and without a local value, the enumNone text is returned
    // instead of null.
    if (m_ProviderProfile == null) {
      return LStr.make("enumNone").toString();
    }
    return m_ProviderProfile;
  }

  public void setProviderProfile(String providerProfile) {
    m_ProviderProfile = providerProfile;
    change();
  }

  private void setProviderProfileNoValidate(String providerProfile) {
    m_ProviderProfile = providerProfile;
  }

  public boolean isBulkOperation() {
    return m_IsBulkOper;
  }

  public void setBulkOperation(boolean isBulkOper) {
    m_IsBulkOper = isBulkOper;
    change();
  }

  public String getBulkOperationId() {
    return m_BulkOperId;
  }

  public void setBulkOperationId(String operId) {
    m_BulkOperId = Str.safe(operId);
    change();
  }

  public void setCompatibilityHandlerClassName(String CompatibilityHandlerClassName) {
    m_CompatibilityHandlerClassName = Str.safe(CompatibilityHandlerClassName);
    change();
  }

  public String getCompatibilityHandlerClassName() {
    return m_CompatibilityHandlerClassName;
  }

  /**
   * The baseline name comes from VersioningHelper for this operation. An empty runtime version
   * falls back to the baseline, so the operation then reads as not versioned.
   */
  public void setVersion(String runtimeVersion) {

    m_BaselineVersion = VersioningHelper.getPackageName(this).intern();

    runtimeVersion = Str.safe(runtimeVersion);
    if (runtimeVersion.isEmpty()) {
      m_RuntimeVersion = m_BaselineVersion;
    } else {
      m_RuntimeVersion = runtimeVersion.intern();
    }

    // Both strings are interned, so this reference comparison gives the same answer as comparing
    // their contents.
    m_IsVersioned = m_RuntimeVersion != m_BaselineVersion;

    change();
  }

  public String getVersion() {
    return m_RuntimeVersion;
  }

  public String getBaselineVersion() {
    return m_BaselineVersion;
  }

  public boolean isVersioned() {
    return m_IsVersioned;
  }

  /**
   * Built on first use. Because the field is transient, it is rebuilt after deserialization;
   * volatile makes an assigned handler visible to other threads.
   */
  public CompatibilityHandler getCompatibilityHandler() {
    if (m_CompatibilityHandler == null) {
      m_CompatibilityHandler = obtainCompatibilityHandler();
    }

    return m_CompatibilityHandler;
  }

  /**
   * An empty class name gives the shared default handler. Otherwise the class is loaded and
   * checked to be a CompatibilityHandler subtype, then created through its no-argument
   * constructor.
   */
  private CompatibilityHandler obtainCompatibilityHandler() {
    try {
      if (m_CompatibilityHandlerClassName.isEmpty()) {
        return DefaultCompatibilityHandler.DEFAULT;
      }

      Class<? extends CompatibilityHandler> cls =
          ClassUtil.safeForName(m_CompatibilityHandlerClassName)
              .asSubclass(CompatibilityHandler.class);
      return cls.newInstance();

    } catch (Exception e) {
      // Any failure in loading, type checking or creating the handler is rethrown unchecked, with
      // a message that includes the operation id.
      throw new CoreRuntimeException(LStr.make("expFailedToCreateCompatibilityHandler", getId()).toString(), e);
    }
  }
}

/*
 * Converts an operation between its XML element form and the Operation data model, in both
 * directions. buildOperation reads attributes and child elements into a new Operation: parameters,
 * faults, bindings, properties, auxiliary interfaces, interface, implementation and generation
 * data. buildXml writes the same data back, and m_Target decides which parts appear. Run-time
 * output adds the id, the interface, the parameter summary flags and the versioning attributes.
 * Design-time output adds the generation data, the auxiliary interfaces and the compatibility
 * handler class. m_Target is shared by both directions, and buildXml sets it to null on return, so
 * a later buildOperation on the same builder no longer reads RuntimeVersion.
 */
package com.mellano.aif.repository;

import mellano.core.jdom.Element;

import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.DeploymentStatus;
import com.mellano.aif.datamodel.Fault;
import com.mellano.aif.datamodel.Implementation;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.InterfaceRef;
import com.mellano.aif.datamodel.ObjectState;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.datamodel.Parameter;
import com.mellano.aif.datamodel.PrimaryModelObject;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.GenerationModelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class builds the Operation from XML and vice versa.
 *
 */
class OperationBuilder extends PrimaryModelObjectBuilder {
    /**
     * Chooses run-time or design-time encoding. buildOperation reads it to decide on
     * RuntimeVersion, and each buildXml call overwrites it and clears it at the end.
     */
    EncodingTarget m_Target = EncodingTarget.RUN_TIME;
    /**
     * Created lazily by setVersioning once a repository is present, then reused by later buildXml
     * calls on this builder.
     */
    private VersioningHelper m_VersioningHelper;

    private static final String s_CustomParamClassNames = "CustomParamClassNames";
    private static final String s_BeginConversation     = "BeginConversation";
    private static final String s_Status                = "Status";
    private static final String s_ExecutionPolicy       = "ExecutionPolicy";
    /**
     * The four Any* attributes are written only for run-time XML, by setParamSummary, and
     * buildOperation reads them back as booleans.
     */
    private static final String s_AnyDefaultInputs      = "AnyDefaultInputs";
    private static final String s_AnyDefaultOutputs     = "AnyDefaultOutputs";
    private static final String s_AnyRequiredInputs     = "AnyRequiredInputs";
    private static final String s_AnyRequiredOutputs    = "AnyRequiredOutputs";
    
    private static final String s_Interface = "Interface";
    
    private static final String s_Faults      = "Faults";
    private static final String s_Fault       = "Fault";
    
    private static final String s_Implementations     = "Implementations";
    private static final String s_Implementation      = "Implementation";

    
    /**
     * These two names are package-visible, unlike the other tag names. s_GenerateCheckedException
     * is the fault attribute that xmlFault writes and buildFaults reads.
     */
    static final String s_ParamMembers             = "ParamMembers";
    static final String s_GenerateCheckedException = "GenerateCheckedException";
    
    private static final String s_ImplServiceName     = "ServiceName";
    
    private static final String s_ProviderProfileName = "ProviderProfile";
    

    /**
     * Creates new instance with internal target set to RUN_TIME.
     */
    public OperationBuilder() {
        //default is RUN_TIME
    }
    
    /**
     * Creates new instance with internal target set to given value.
     * @param target Target container of build results.
     */
    public OperationBuilder(EncodingTarget target) {
        m_Target = target;
    }
    
    /**
     * Builds Operation from XML element.
     * @param e XML representation.
     * @return Parsed Operation.
     */
    public Operation buildOperation(Element e) {
        // Delegates with a fresh ObjectState and no id override.
        return buildOperation(e, new ObjectState());
    }
    
    /**
     * Builds Operation from XML element.
     * @param e XML representation.
     * @param id Id of the Primary Model Object.
     * @return Parsed Operation.
     */
    public Operation buildOperation(Element e, String id) {
        return buildOperation(e, id, new ObjectState());
    }
    
    /**
     * Builds Operation from XML element.
     * @param e XML representation.
     * @param state Object state for the Operation to be built.
     * @return Parsed Operation.
     */
    public Operation buildOperation(Element e, ObjectState state) {
        return buildOperation(e, null, state);
    }
    /**
     * Builds Operation from XML element.
     * @param e XML representation.
     * @param id Id of the Primary Model Object.
     * @param state The state for the new Operation.
     * @return Parsed Operation.
     */
    public Operation buildOperation(Element e, String id, ObjectState state) {

        // The cast relies on instantiateModelObject below returning an Operation.
        Operation op = (Operation) createPrimaryModelObject(e);
        // A non-null id replaces the id the created object carries. Null keeps it.
        if (id != null) {
            op.setId(id);
        }
        
        // The builder's state is shared with the operation and with the fault and parameter
        // objects built below. Its modifiable flag is saved here, forced on while the fields are
        // filled, and restored before returning.
        setState(state);
        boolean wasModifiable = getState().isModifiable();
        op.setState(getState());
        op.getState().setModifiable(true);

        op.setCategory(val(e, "Category"));
        op.setProviderProfile(val(e, s_ProviderProfileName));
        op.setCustomParamClassNames(boolVal(e, s_CustomParamClassNames));
        op.setBeginConversation(boolVal(e, s_BeginConversation));
        op.setStatus(DeploymentStatus.valueOfKey(val(e, s_Status)));
        op.setExecutionPolicyName(val(e,s_ExecutionPolicy));
        op.setSamServiceName(val(e, "SamServiceName"));
        
        op.setRelease(val(e, "Release"));
        op.setDeprecatedSinceRelease(val(e, "DeprecatedSinceRelease"));
        op.setDeprecatedDescription(val(e, "DeprecatedDescription"));
        
        op.setAnyRequiredInputs(boolVal(e, s_AnyRequiredInputs));
        op.setAnyRequiredOutputs(boolVal(e, s_AnyRequiredOutputs));
        op.setAnyDefaultInputs(boolVal(e, s_AnyDefaultInputs));
        op.setAnyDefaultOutputs(boolVal(e, s_AnyDefaultOutputs));
        
        // The parameter builder gets the shared state and the operation, so inputs and outputs are
        // built against this operation.
        ParameterBuilder pb = new ParameterBuilder(getState(), op);
        Input[] inputs = pb.buildInputs(e);
        op.setInputParameters(inputs);
        
        Output[] outputs = pb.buildOutputs(e);
        op.setOutputParameters(outputs);
        
        Object[] faults = buildFaults(e);
        op.setFaults((Fault[])faults);

        op.setOperationInputsClassName(val(e, "OperationInputsClassName"));
        op.setOperationResultsClassName(val(e, "OperationResultsClassName"));

        
        Binding[] bindings = buildBindings(e);
        op.setBindings(bindings);
        
        PropertiesBuilder propb = new PropertiesBuilder();
        op.setProperties(propb.buildProperties(e));
        
        // Auxiliary interface references are resolved through the repository.
        AuxInterfaceBuilder auxBuilder = new AuxInterfaceBuilder(getRepository(), op);
        List<InterfaceRef> auxInetrfaces = auxBuilder.build(e);
        op.setAuxiliaryInterfaces(auxInetrfaces);
        
        // When an Interface child exists, a new Interface is built from it and the operation is
        // added to that interface. The interface is not set on the operation directly.
        Element eIntf = e.getChild(s_Interface);
        if (eIntf != null) {
            InterfaceBuilder ib = new InterfaceBuilder();
            Interface intf = ib.buildInterface(eIntf);
            intf.add(op);
        }
        
        // Only the first Implementation child is used. With none, setImplementation is not called.
        Implementation implementation = buildImplementation(e);
        if (implementation != null) {
            op.setImplementation(implementation);
        }
        
        op.setBulkOperation(boolVal(e, "BulkOperation"));
        op.setBulkOperationId(val(e, "BulkOperationId"));
        
        op.setCompatibilityHandlerClassName(val(e, "CompatibilityHandlerClassName"));

        // RuntimeVersion is read only for run-time targets, matching setVersioning, which writes
        // it only into run-time XML.
        if (m_Target == EncodingTarget.RUN_TIME) {
            op.setVersion(val(e, "RuntimeVersion"));
        }
        
        op.setRepository(m_Repository);
        
        // Generation data is built only when a repository with a generation model provider is set.
        // Its checked AIFGenerationException is rethrown as an unchecked RuntimeException.
        GenerationModelProvider gmProvider = (m_Repository == null) ? null : m_Repository.getGenerationModelProvider();
        if (gmProvider != null) {
            try {
                GenerationDataBuilder genDataBuilder = new GenerationDataBuilder(m_Repository);
                op.setGenerationData(genDataBuilder.buildGenerationData(e, op));
            }
            catch(AIFGenerationException genex) {
                throw new RuntimeException(genex);
            }
        }
        
        // Restores the flag captured before parsing. For example, a caller-supplied read-only
        // state ends read-only again, even though the fields above were filled.
        op.getState().setModifiable(wasModifiable);
        
        return op;
    }
    
    /**
     * Builds XML representation for Operation.
     * @param op Operation object to represent as XML.
     * @param target Encoding target.
     * @return XML representation of provided Operation.
     */
    public Element buildXml(Operation op, EncodingTarget target) {
        // The given target replaces m_Target for this whole call.
        m_Target = target;
        Element root = createPrimaryModelElement(op);
        
        root.setAttribute(s_ProviderProfileName, op.getProviderProfile());
        root.setAttribute("Category", op.getCategory());

        if (m_Target == EncodingTarget.RUN_TIME) {
            root.setAttribute("Id", op.getId());
        }
        // The class names are written when custom names are set or when encoding for run time. In
        // the run-time case the flag is written as "true" even if isCustomParamClassNames is
        // false, so parsing that XML back yields true.
        if (op.isCustomParamClassNames() || (m_Target == EncodingTarget.RUN_TIME)) {
            root.setAttribute("OperationInputsClassName", op.getOperationInputsClassName());
            root.setAttribute("OperationResultsClassName", op.getOperationResultsClassName());
            root.setAttribute(s_CustomParamClassNames, "true");
        } 
        else {
            root.setAttribute(s_CustomParamClassNames, "false");
        }
        root.setAttribute(s_BeginConversation, Boolean.toString(op.isBeginConversation()));
        // getStatus must return non-null here, otherwise getKey throws a NullPointerException.
        root.setAttribute(s_Status, op.getStatus().getKey());
        root.setAttribute(s_ExecutionPolicy, op.getExecutionPolicyName());
        root.setAttribute("SamServiceName", op.getSamServiceName());
        root.setAttribute("Release", op.getRelease());
        root.setAttribute("DeprecatedSinceRelease", op.getDeprecatedSinceRelease());
        root.setAttribute("DeprecatedDescription", op.getDeprecatedDescription());
        
        PropertiesBuilder propb = new PropertiesBuilder();
        root.addContent(propb.buildXml(op.getProperties()));
        // One parameter builder writes both inputs and outputs. Unlike when parsing, it is created
        // without the operation.
        ParameterBuilder pb = new ParameterBuilder(getState());
        root.addContent(pb.buildXml(op.getInputParameters()));
        root.addContent(pb.buildXml(op.getOutputParameters()));
        root.addContent(xmlFaults(op.getFaults()));
        
        BindingsBuilder bb = new BindingsBuilder();
        root.addContent(bb.buildXml(op.getBindings(), m_Target));
        
        // When this returns null, xmlImplementations still adds an empty Implementations element.
        root.addContent(xmlImplementations(op.getImplementation(null)));
        
        root.setAttribute("BulkOperation", Boolean.toString(op.isBulkOperation()));
        root.setAttribute("BulkOperationId", op.getBulkOperationId());

        // Run-time-only content: the interface element, the Any* summary attributes derived from
        // the parameters, and the versioning attributes.
        if (m_Target == EncodingTarget.RUN_TIME) {
            InterfaceBuilder ib = new InterfaceBuilder(getState());
            root.addContent(ib.buildXml(op.getInterface(), m_Target));
            setParamSummary(root, op);
            
            setVersioning(root, op);
        }
        
        // Design-time-only content: generation data, auxiliary interfaces and the compatibility
        // handler class. Generation failures are rethrown unchecked.
        if (m_Target == EncodingTarget.DESIGN_TIME) {
            try {
                GenerationDataBuilder gendataBuilder = new GenerationDataBuilder(m_Repository);
                root.addContent(gendataBuilder.buildXml(op.getGenerationData()));
                Interface[] auxInts = op.getAuxiliaryInterfaces();
                AuxInterfaceBuilder auxBuilder = new AuxInterfaceBuilder(getRepository(), op);
                root.addContent(auxBuilder.buildXml(auxInts, m_Target));
                
                root.setAttribute("CompatibilityHandlerClassName", op.getCompatibilityHandlerClassName());
            }
            catch(AIFGenerationException afex) {
                throw new RuntimeException(afex);
            }
        }
        
        // Clears the target, so a later buildOperation on this builder skips RuntimeVersion until
        // the target is set again.
        m_Target = null;
        return root;        
    }
    
    /**
     * Computes the four Any* attributes, scanning inputs and outputs separately, each including
     * its nested members. Both arrays must be non-null for Arrays.asList.
     */
    private void setParamSummary(Element e, Operation op) {
        Parameter[] ins = op.getInputParameters();
        setRequiredAndDefault(e, s_AnyDefaultInputs, s_AnyRequiredInputs, Arrays.asList(ins));
        Parameter[] outs = op.getOutputParameters();
        setRequiredAndDefault(e, s_AnyDefaultOutputs, s_AnyRequiredOutputs, Arrays.asList(outs));
    }
    
    /**
     * ORs the two flags over all parameters and stops once both are true, since later parameters
     * cannot change the result. For example, with [optional parameter with a default, required
     * parameter], hasDefaults turns true at the first and hasRequired at the second, then the loop
     * breaks. An empty list writes "false" for both.
     */
    private void setRequiredAndDefault(Element e, String defAtrName, String reqAtrName, List params) {
        boolean hasDefaults = false;
        boolean hasRequired = false;
        for(int i=0; i<params.size(); ++i) {
            Parameter p = (Parameter)params.get(i);
           
            hasRequired |= isRequired(p);
            hasDefaults |= hasDefault(p);
            if (hasRequired && hasDefaults) {
                break; //all is true
            }
        }
        e.setAttribute(reqAtrName, Boolean.toString(hasRequired));
        e.setAttribute(defAtrName, Boolean.toString(hasDefaults));
    }

    /**
     * True when the parameter's own default value is non-empty, or when any nested member, at any
     * depth, has one. getDefaultValue must not return null.
     */
    private boolean hasDefault(Parameter p) {
        if (!p.getDefaultValue().equals("")) {
            return true;
        }
        List subParams = getSubParams(p);
        for(int i=0; i < subParams.size(); ++i) {
            if (hasDefault((Parameter)subParams.get(i))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same depth-first search as hasDefault, but for the required flag: the first required
     * parameter found ends the search.
     */
    private boolean isRequired(Parameter p) {
        if (p.isRequired()) {
            return true;
        }
        List subParams = getSubParams(p);
        for(int i=0; i < subParams.size(); ++i) {
            if (isRequired((Parameter)subParams.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nested members come from getParamMembers for Input or Output. Any other Parameter type
     * yields an empty list, which ends the recursion in hasDefault and isRequired.
     */
    private List getSubParams(Parameter p) {
        List subParams = new ArrayList();
        if (p instanceof Input) {
            Input[] subInputs = ((Input)p).getParamMembers();
            subParams.addAll(Arrays.asList(subInputs));
        }
        else if (p instanceof Output) {
            Output[] subOutputs = ((Output)p).getParamMembers();
            subParams.addAll(Arrays.asList(subOutputs));
        }
        return subParams;
    }
    
    /**
     * Each Fault child of the Faults element becomes a Fault that shares the builder's state. The
     * visitor is seeded with Fault.EMPTY_ARRAY, and the cast to Fault[] below depends on traverse
     * returning that array type.
     */
    protected Fault[] buildFaults(Element parent) {
        Element e = parent.getChild(s_Faults);
        Object[] faults = traverse(e, s_Fault, new Visitor(Fault.EMPTY_ARRAY) {
            public Object visit(Element e) {
                Fault f = new Fault();
                f.setState(getState());
                f.setName(val(e, "Name"));
                f.setDescription(val(e, "Description"));
                setElementCustomizationLevels(f, e, "0"); //no faults base customization level
                f.setExceptionClassName(val(e, "ExceptionClassName"));
                f.setGenerateCheckedException(boolVal(e, s_GenerateCheckedException));
                
                return f;
            }
        });
        return (Fault[])faults;
    }

    /**
     * Returns null rather than an empty array when there is no Bindings child, and setBindings
     * receives that null.
     */
    protected Binding[] buildBindings(Element parent) {
        Element e = parent.getChild("Bindings");
        if (e == null) {
            return null;
        }
        BindingsBuilder bb = new BindingsBuilder(getState());
        return bb.buildBindings(e);
    }
    
    /**
     * faults must be non-null. An empty array yields an empty Faults element.
     */
    private Element xmlFaults(Fault[] faults) {
        Element eFaults = new Element(s_Faults);
        for(int i=0; i<faults.length; ++i) {
            eFaults.addContent(xmlFault(faults[i]));
        }
        return eFaults;
    }

    private Element xmlFault(Fault f) {
        Element eFault = new Element(s_Fault);
        eFault.setAttribute("Name", f.getName());
        eFault.setAttribute("Description", f.getDescription());
        eFault.setAttribute("ExceptionClassName", f.getExceptionClassName());
        eFault.setAttribute("CustomizationLevel", Integer.toString(f.getCustomizationLevel()));
        eFault.setAttribute("BaseCustomizationLevel", Integer.toString(f.getBaseCustomizationLevel()));

        eFault.setAttribute(s_GenerateCheckedException, Boolean.toString(f.isGenerateCheckedException()));
        
        return eFault;
    }
    
    /**
     * Writes at most one Implementation child, mirroring buildImplementation, which reads only the
     * first.
     */
    private Element xmlImplementations(Implementation implementation) {
        Element eImplementations = new Element(s_Implementations);
        if (implementation != null) {
            eImplementations.addContent(xmlImplementation(implementation));
        }
        return eImplementations;
    }
    
    private Element xmlImplementation(Implementation impl) {
        Element eImplementation = new Element(s_Implementation);
        
        eImplementation.setAttribute("Name", impl.getName());
        eImplementation.setAttribute("Configured", Boolean.toString(impl.isConfigured()));
        eImplementation.setAttribute(s_ImplServiceName, impl.getServiceName());
        eImplementation.setAttribute("CustomizationLevel", Integer.toString(impl.getCustomizationLevel()));
        eImplementation.setAttribute("BaseCustomizationLevel", Integer.toString(impl.getBaseCustomizationLevel()));
        return eImplementation;
    }
    
    /**
     * Returns the first built Implementation, or null when traverse yields none.
     */
    protected Implementation buildImplementation(Element parent) {
        Element e = parent.getChild(s_Implementations);
        Object[] implementations = traverse(e, null, new Visitor(Implementation.EMPTY_ARRAY) {
            public Object visit(Element e) {
                Implementation impl = new Implementation();
                impl.setName(val(e, "Name"));
                impl.setConfigured(boolVal(e, "Configured"));
                impl.setServiceName(val(e, s_ImplServiceName));
                // default implementation has no customization levels. but the build missing atributes anyway.
                setElementCustomizationLevels(impl, e, "0");
                return impl;
            }
        });
        if (implementations.length > 0) {
            return (Implementation)implementations[0];
        }
        return null;
    }
    
    /**
     * Base-class hook that names the root element tag for operations.
     */
    protected String rootModelObjectTag() {
        return "Operation";
    }

    /**
     * Base-class factory hook: the id it receives becomes the new Operation's id.
     */
    protected PrimaryModelObject instantiateModelObject(String id) {
        return new Operation(id);
    }

    /**
     * Sets versioning info in the operation element.
     * @param root the operation element
     * @param op the operation
     */
    private void setVersioning(Element root, Operation op) {
        // The helper is created only once a repository is set. Without one, no versioning
        // attributes are written.
        if (m_VersioningHelper == null && m_Repository != null) {
            m_VersioningHelper = new VersioningHelper(m_Repository);
        }

        // Only versioned operations get RuntimeVersion and CompatibilityHandlerClassName.
        // buildOperation reads RuntimeVersion back for run-time targets.
        if (m_VersioningHelper != null && m_VersioningHelper.isVersioned(op)) {
            root.setAttribute("RuntimeVersion", m_VersioningHelper.getVersion(op));
            root.setAttribute("CompatibilityHandlerClassName", m_VersioningHelper.getCompatibilityHandlerClassName(op));
        }
    }
}

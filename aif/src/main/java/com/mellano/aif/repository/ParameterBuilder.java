package com.mellano.aif.repository;

import mellano.core.jdom.Element;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;
import mellano.core.util.ConvertType;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.ObjectState;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.datamodel.Parameter;
import com.mellano.aif.datamodel.ParameterUsage;

/**
 * Builder for {@link com.mellano.aif.datamodel.Input Input} and {@link
 * com.mellano.aif.datamodel.Output Output} objects, to avoid duplication.
 */
class ParameterBuilder extends DataModelBuilder {

    /**
     * One shared logger for the warnings raised while parameters are being built.
     */
    static final Logger CONSUMER_PARAMS_LOGGER = Logger.getLogger("com.mellano.aif.consumer.params");

    /**
     * Used only to put the operation id into warnings. It stays null with the shorter
     * constructors, and the warning then carries an empty id.
     */
    private Operation m_oper = null;

    /**
     * Default constructor.
     */
    public ParameterBuilder() {
        super();
    }

    /**
     * Construct a parameter builder instance with the specified object state.
     *
     * @param state The state assigned to the built parameters
     */
    public ParameterBuilder(ObjectState state) {
        super(state);
    }

    /**
     * Construct a parameter builder instance with the specified object state & enclosing operation
     * for building parameters.
     *
     * @param state The state assigned to the built parameters
     * @param oper  The enclosing operation
     */
    public ParameterBuilder(ObjectState state, Operation oper) {
        super(state);
        m_oper = oper;
    }

    /**
     * Builds up an array of all inputs from the specified element.
     * <p>
     * <br><b>Input XML Structure</b>
     * <pre>
     * &lt;Inputs&gt;
     *   (0 or more occurrences of "Input")
     *   &lt;Input Name="" Description="" Usage="[Required|Optional]" DefaultValue="" DataType=""&gt;
     *               (see XML structure for Input objects in this class)
     *   &lt;/Input&gt;
     * &lt;/Inputs&gt;
     * </pre>
     *
     * @param parent The XML element to build the parameters from
     * @return An array of input parameter objects
     */
    public Input[] buildInputs(Element parent) {
        // A null parent gives the shared empty array instead of null, so callers can always loop
        // over the result.
        if (parent == null) {
            return Input.EMPTY_ARRAY;
        }

        // Looked up as a direct child. buildInput passes an Input element here, so each Input's
        // own Inputs child becomes its members, to any depth the XML has.
        Element e = parent.getChild("Inputs");
        Object[] inputs = traverse(e, "Input", new Visitor(Input.EMPTY_ARRAY) {

            @Override
            public Object visit(Element e) {
                return buildInput(e);
            }
        });

        // The cast only works when the array really has runtime type Input[]. The empty case
        // returns the shared constant instead.
        if (inputs.length > 0) {
            return (Input[]) inputs;
        } else {
            return Input.EMPTY_ARRAY;
        }
    }

    /**
     * Builds up an array of all outputs from the specified element.
     * <p>
     * <br><b>Output XML Structure</b>
     * <pre>
     * &lt;Outputs&gt;
     *   (0 or more occurrences of "Output")
     *   &lt;Output Name="" Description="" Usage="" DefaultValue="" DataType="" AsyncOutput="[true|false]" SimulationExpr=""&gt;
     *               (see XML structure for Output objects in this class)
     *   &lt;/Output&gt;
     * &lt;/Outputs&gt;
     * </pre>
     *
     * @param parent The XML element to build the parameters from
     * @return An array of output parameter objects
     */
    public Output[] buildOutputs(Element parent) {
        if (parent == null) {
            return Output.EMPTY_ARRAY;
        }
        Element e = parent.getChild("Outputs");
        // This mirrors buildInputs: a nested Outputs child of an Output element becomes that
        // output's members.
        Object[] outputs = traverse(e, "Output", new Visitor(Output.EMPTY_ARRAY) {

            @Override
            public Object visit(Element e) {
                return buildOutput(e);
            }
        });

        if (outputs.length > 0) {
            return (Output[]) outputs;
        } else {
            return Output.EMPTY_ARRAY;
        }
    }

    /**
     * Builds the &lt;Inputs&gt; XML element for the specified set of input parameter objects.
     *
     * @param inputs An array of Input objects
     * @return An XML element built from the specified Inputs
     */
    public Element buildXml(Input[] inputs) {
        Element eInputs = new Element("Inputs");
        // The array must not be null. An empty array gives an Inputs element with no children.
        for (int i = 0; i < inputs.length; i++) {
            eInputs.addContent(buildXml(inputs[i]));
        }
        return eInputs;
    }

    /**
     * Builds the &lt;Outputs&gt; XML element for the specified set of output parameter objects.
     *
     * @param outputs An array of Output objects
     * @return An XML element built from the specified Outputs
     */
    public Element buildXml(Output[] outputs) {
        Element eOutputs = new Element("Outputs");
        for (int i = 0; i < outputs.length; i++) {
            eOutputs.addContent(buildXml(outputs[i]));
        }
        return eOutputs;
    }

    /**
     * Builds a parameter object from the specified element.
     * <p/>
     * <br><b>XML Structure</b>
     * <pre>
     * This depends upon the element used, which can be "Input" or "Output".
     * Delegates to buildInput or buildOutput accordingly.
     * </pre>
     *
     * @param e The XML element to build the parameter from
     * @return A Parameter object built from the XML element, or null for any other element
     */
    public Parameter buildParameter(Element e) {
        // The element must not be null. Names are matched exactly and with case.
        if (e.getName().equals("Input")) {
            return buildInput(e);
        } else if (e.getName().equals("Output")) {
            return buildOutput(e);
        } else {
            return null;
        }
    }

    /**
     * Builds an output parameter from the specified element.
     * <p/>
     * <br><b>Output XML Structure</b>
     * <pre>
     * &lt;Output Name="" Description="" Usage="" DefaultValue="" DataType="" AsyncOutput="[true|false]" SimulationExpr=""&gt;
     *     &lt;Outputs&gt;
     *         (0 or more occurrences of "Output")
     *         &lt;Output ...&gt;
     *                 (see XML structure for Output objects in this class)
     *         &lt;/Output&gt;
     *     &lt;/Outputs&gt;
     * &lt;/Output&gt;
     * </pre>
     *
     * @param e The XML element to build the parameter from
     * @return An Output parameter object built from the specified element
     */
    public Output buildOutput(Element e) {

        Output outp = new Output();
        // The common fields must be set first, because the check below reads DataType.
        setCommonFields(e, outp);
        outp.setAsyncOutput(boolVal(e, "AsyncOutput"));
        outp.setSimulationExpr(val(e, "SimulationExpr"));
        // This recursion is how nested Output elements become member outputs.
        Output[] subfields = buildOutputs(e);
        outp.setParamMembers(subfields);

        // This runs only after the members are set, since the check walks getParamMembers.
        checkNestedArrayRequired(outp);
        return outp;
    }

    /**
     * Builds an input parameter from the specified element.
     * <p/>
     * <br><b>Input XML Structure</b>
     * <pre>
     * &lt;Input Name="" Description="" Usage="" DefaultValue="" DataType=""&gt;
     *     &lt;Inputs&gt;
     *         (0 or more occurrences of "Input")
     *         &lt;Input ...&gt;
     *                 (see XML structure for Input objects in this class)
     *         &lt;/Input&gt;
     *     &lt;/Inputs&gt;
     * &lt;/Input&gt;
     * </pre>
     *
     * @param e The XML element to build the parameter from
     * @return An Input parameter object built from the specified element
     */
    public Input buildInput(Element e) {

        Input inp = new Input();
        setCommonFields(e, inp);
        Input[] subfields = buildInputs(e);
        inp.setParamMembers(subfields);

        checkNestedArrayRequired(inp);
        return inp;
    }

    /**
     * This only logs a warning, when an array-typed input has a required member at any depth; the
     * parameter itself is left unchanged. Any exception from type lookup or logging is dropped, so
     * a DataType that cannot be resolved never stops the build.
     */
    private void checkNestedArrayRequired(Input inp) {
        try {
            Class type = ConvertType.getClassFromTypeName(inp.getDataType());
            // A type name that does not resolve gives null and is skipped.
            if (type != null && type.isArray() && hasRequiredInputs(inp)) {
                CONSUMER_PARAMS_LOGGER.log(LogLevel.WARNING,
                        LStr.make("msgRequiredParametersNotChecked",
                                new Object[]{inp.getName(),
                                        (m_oper != null && m_oper.getId() != null ? m_oper.getId()
                                                : ""),
                                        inp.getDataType()}));
            }
        } catch (Exception e) {
        }
    }

    private void checkNestedArrayRequired(Output outp) {
        try {
            Class type = ConvertType.getClassFromTypeName(outp.getDataType());
            if (type != null && type.isArray() && hasRequiredInputs(outp)) {
                CONSUMER_PARAMS_LOGGER.log(LogLevel.WARNING,
                        LStr.make("msgRequiredParametersNotChecked",
                                new Object[]{outp.getName(),
                                        (m_oper != null && m_oper.getId() != null ? m_oper.getId()
                                                : ""),
                                        outp.getDataType()}));
            }
        } catch (Exception e) {
        }
    }

    /**
     * A depth-first search that returns true at the first required member found at any depth. It
     * handles both Input and Output trees. Any other Parameter subtype gives false.
     */
    private static boolean hasRequiredInputs(Parameter parameter) {
        if (parameter instanceof Input) {
            Input input = (Input) parameter;
            Input[] members = input.getParamMembers();
            for (Input member : members) {
                if (member.isRequired()) {
                    return true;
                }

                if (hasRequiredInputs(member)) {
                    return true;
                }
            }
        } else if (parameter instanceof Output) {
            Output output = (Output) parameter;
            Output[] members = output.getParamMembers();
            for (Output member : members) {
                if (member.isRequired()) {
                    return true;
                }

                if (hasRequiredInputs(member)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds a parameter XML element from the specified parameter.
     * <p/>
     * <br><b>XML Structure</b>
     * <pre>
     * <br>This method calls either the {@link #buildXml(com.mellano.aif.datamodel.Input) buildXml} method for Inputs or the
     * <br>{@link #buildXml(com.mellano.aif.datamodel.Output) buildXml} method for Outputs.
     * </pre>
     *
     * @param parm The parameter object to build an XML element from
     * @return An XML element built from the specified parameter, or null if neither an input or output
     */
    public Element buildXml(Parameter parm) {
        // A null parameter fails both instanceof tests and gives null.
        if (parm instanceof Input) {
            return buildXml((Input) parm);
        } else if (parm instanceof Output) {
            return buildXml((Output) parm);
        } else {
            return null;
        }
    }

    /**
     * Builds an Input XML element from the specified parameter.
     * <br/>
     * <p/>
     * <b>XML Structure</b>
     * <pre>
     * <br>&lt;Input Name="" Description="" Usage="" DefaultValue="" DataType="" CustomizationLevel=""&gt;
     * <br>&lt;Inputs&gt;
     * <br>0 or more
     * <br>&lt;Input ...&gt;
     * <br>(see XML structure for Input objects in this class)
     * <br>&lt;/Input&gt;
     * <br>&lt;/Inputs&gt;
     * <br>&lt;/Input&gt;
     * </pre>
     * <p/>
     * <p/>
     * <b>XML Attributes</b>
     * <table bgcolor='#ffffff' border='1' width='100%'>
     * <tr><td width='25%' valign='top'><b>Attribute</b></td><td valign='top'><b>Description</b></td></tr>
     * <tr><td valign='top'>Name</td><td valign='top'>The name of the parameter</td></tr>
     * <tr><td valign='top'>Description</td><td valign='top'>A more detailed description of the parameter</td></tr>
     * <tr><td valign='top'>Usage</td><td valign='top'>Optional or Required</td></tr>
     * <tr><td valign='top'>DefaultValue</td><td valign='top'>The default value of the parameter</td></tr>
     * <tr><td valign='top'>DataType</td><td valign='top'>The Java classname of the parameter data type</td></tr>
     * </table>
     *
     * @param inp The input parameter object to build the XML element from
     * @return An input XML element built from the specified input parameter
     */
    private Element buildXml(Input inp) {
        Element eInput = new Element("Input");
        setCommonElements(eInput, inp);

        Input[] paramMembers = inp.getParamMembers();
        // A leaf Input writes no Inputs child at all, rather than an empty one.
        if (paramMembers.length > 0) {
            eInput.addContent(buildXml(paramMembers));
        }
        return eInput;
    }

    /**
     * Sets field values from an XML element to a parameter object.  The fields include:
     * name, description, usage, default value, and data type
     *
     * @param e    The XML element containing the configuration information
     * @param parm The parameter object
     */
    private void setCommonFields(Element e, Parameter parm) {

        // The state comes from this builder, not from the XML.
        parm.setState(getState());
        parm.setName(val(e, "Name"));
        parm.setDescription(val(e, "Description"));

        String use = val(e, "Usage");

        // A non-blank Usage wins. A Usage that is empty or only whitespace counts as absent.
        if (use != null && use.trim().length() > 0) {
            parm.setUsage(new ParameterUsage(use));
        } else {
            // Without a usage, fall back to the 'Required' attribute.
            boolean oldReq = boolVal(e, "Required");
            if (oldReq) {
                parm.setUsage(ParameterUsage.REQUIRED);
            } else {
                parm.setUsage(ParameterUsage.OPTIONAL);
            }
        }

        parm.setDefaultValue(val(e, "DefaultValue"));
        setElementCustomizationLevels(parm, e, "0");
        parm.setDataType(val(e, "DataType"));
        parm.setExternalType(boolVal(e, "ExternalType"));
        // The parameter's properties come from its own Properties child.
        PropertiesBuilder propb = new PropertiesBuilder();
        parm.setProperties(propb.buildProperties(e));
    }

    /**
     * Sets attributes on an XML element from a parameter object.  The fields include: name,
     * description, usage, default value and data type
     *
     * @param e    The XML element that receives the parameter's attributes
     * @param parm The parameter object
     */
    private void setCommonElements(Element e, Parameter parm) {
        // Usage is always written here, so XML written by this class never needs the Required
        // fallback when read back. getUsage must be non-null; setCommonFields always sets one.
        e.setAttribute("Name", parm.getName());
        e.setAttribute("Description", parm.getDescription());
        e.setAttribute("Usage", parm.getUsage().getText());
        e.setAttribute("DefaultValue", parm.getDefaultValue());
        e.setAttribute("DataType", parm.getDataType());
        e.setAttribute("CustomizationLevel", Integer.toString(parm.getCustomizationLevel()));
        e.setAttribute("BaseCustomizationLevel", Integer.toString(parm.getBaseCustomizationLevel()));
        e.setAttribute("ExternalType", Boolean.toString(parm.isExternalType()));
        PropertiesBuilder propb = new PropertiesBuilder();
        // A Properties element is added even when there are no properties.
        e.addContent(propb.buildXml(parm.getProperties()));
    }

    /**
     * Builds an Output XML element from the a specified parameter.  If the parameter has any
     * members of their own, those are added to the XML element as well.
     *
     * <br/>
     * <b>XML Structure</b>
     * <pre>
     * &lt;Output Name=""
     *                 Description=""
     *                 Usage=""
     *                 DefaultValue=""
     *                 DataType=""
     *                 AsyncOutput="[true|false]"
     *                 SimulationExpr=""
     *                 CustomizationLevel=""&gt;
     *     &lt;Outputs&gt;
     *         (0 or more occurrences)
     *         &lt;Output ...&gt;
     *                 (see XML structure for Output objects in this class)
     *         &lt;/Output&gt;
     *     &lt;/Outputs&gt;
     * &lt;/Output&gt;
     * </pre>
     *
     * <p/>
     * <br>
     * <b>XML Attributes</b>
     * <table bgcolor='#ffffff' border='1' width='100%'>
     * <tr><td width='25%' valign='top'><b>Attribute</b></td><td valign='top'><b>Description</b></td></tr>
     * <tr><td valign='top'>Name</td><td valign='top'>The name of the parameter</td></tr>
     * <tr><td valign='top'>Description</td><td valign='top'>A more detailed description of the parameter</td></tr>
     * <tr><td valign='top'>Usage</td><td valign='top'>Optional or Required</td></tr>
     * <tr><td valign='top'>DefaultValue</td><td valign='top'>The default value of the parameter</td></tr>
     * <tr><td valign='top'>DataType</td><td valign='top'>The Java classname of the parameter data type</td></tr>
     * <tr><td valign='top'>AsyncOutput</td><td valign='top'>Whether or not the parameter is asynchronous
     * or not.</td></tr>
     * <tr><td valign='top'>SimulationExpr</td><td valign='top'>The simulation expression of the
     * parameter.</td></tr>
     * </table>
     *
     * @param outp The output parameter object to build the XML element from
     * @return An output XML element built from the specified output parameter
     */
    private Element buildXml(Output outp) {

        Element eOutput = new Element("Output");
        setCommonElements(eOutput, outp);
        // These two Output-only attributes are added on top of the common ones.
        eOutput.setAttribute("SimulationExpr", outp.getSimulationExpr());
        eOutput.setAttribute("AsyncOutput", Boolean.toString(outp.isAsyncOutput()));

        Output[] paramMembers = outp.getParamMembers();
        if (paramMembers.length > 0) {
            eOutput.addContent(buildXml(paramMembers));
        }
        return eOutput;
    }
}

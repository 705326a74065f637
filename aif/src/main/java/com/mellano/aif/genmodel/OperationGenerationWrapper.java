/*
 * Wraps one Operation for code templates. Most getters pass straight through to the Operation,
 * while getSignature, getReturnType, getReturnName, getWebResultString and getThrowsJavaDoc build
 * Java source text from its inputs, outputs and faults. The shorter getSignature overloads chain
 * down to the six-argument form, filling in false or null. Versioned signatures take type names
 * from the VersioningHelper held by the GenerationContext. The input and output setters write
 * through to the Operation, so the return type and return name derived later reflect them.
 */
package com.mellano.aif.genmodel;

import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.DeploymentStatus;
import com.mellano.aif.datamodel.Fault;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.ObjectState;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.management.OperationStatistics;
import com.mellano.aif.repository.VersioningHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Wraps {@link Operation} object and supply information useful for code
 * generation
 */
public class OperationGenerationWrapper extends BasicGenerationWrapper
{

	// constants
	public static final String DEFAULT_OPERATION_RESULT_NAME = "result"; //$NON-NLS-1$
	public static final String INPUTS_CLASS_PARAM_NAME = "__operationInputs__"; //$NON-NLS-1$
	public static final String COMMON_HEADER_NAME="__commonHeader_";
	// private data members
	private Operation m_operation;

	private InterfaceGenerationWrapper m_interface;

	private InterfaceGenerationWrapper[] m_auxiliaryInterfaces;

	/**
	 * Empty by default; set through setTargetMethodName.
	 */
	private String m_targetMethodName = ""; // will have value in case of
											// overload

	// c'tor
	public OperationGenerationWrapper(Operation operation, Map<String, Object> attributes, InterfaceGenerationWrapper enclosingInterface,
			InterfaceGenerationWrapper[] auxiliaryInterfaces)
	{
		// The attribute map is handed to BasicGenerationWrapper; the operation and interfaces are
		// kept as given.
		super(attributes);
		m_operation = operation;
		m_interface = enclosingInterface;
		m_auxiliaryInterfaces = auxiliaryInterfaces;
	}

	public String getName()
	{
		return m_operation.getName();
	}

	/**
	 * @return name of method this method delegates to. Returns empty string for
	 *         non-overloads
	 */
	public String getTargetMethodName()
	{
		return m_targetMethodName;
	}

	public void setTargetMethodName(String targetMethodName)
	{
		m_targetMethodName = targetMethodName;
	}

	public InterfaceGenerationWrapper getInterface()
	{
		return m_interface;
	}

	public void setInterface(InterfaceGenerationWrapper enclosingInterface)
	{
		m_interface = enclosingInterface;
	}

	public String getCategory()
	{
		return m_operation.getCategory();
	}

	public int getCustomizationLevel()
	{
		return m_operation.getCustomizationLevel();
	}

	public Date getDateModified()
	{
		return m_operation.getDateModified();
	}

	public String getDescription()
	{
		return m_operation.getDescription();
	}

	public String getRelease()
	{
		return m_operation.getRelease();
	}

	public String getExecutionPolicyName()
	{
		return m_operation.getExecutionPolicyName();
	}

	public Fault[] getFaults()
	{
		return m_operation.getFaults();
	}

	public Fault[] getFilteredFaults()
	{
		// Drops faults whose exception class name is exactly java.lang.RuntimeException or
		// java.lang.Exception and keeps all others in their original order; an operation with no
		// faults yields an empty array.
		Fault[] operFaults = m_operation.getFaults();
		List<Fault> faultsList = new ArrayList<Fault>();
		for (Fault fault : operFaults) {
			String clsName = fault.getExceptionClassName();
			if (!clsName.equals("java.lang.RuntimeException") && !clsName.equals("java.lang.Exception")) {
				faultsList.add(fault);
			}
		}

		return faultsList.toArray(new Fault[faultsList.size()]);
	}

	public String getId()
	{
		return m_operation.getId();
	}

	public Input[] getInputParameters()
	{
		return m_operation.getInputParameters();
	}

	public void setInputParameters(Input[] inputs)
	{
		m_operation.setInputParameters(inputs);
	}

	public void setInputParameter(Input input, int inx)
	{
		// Replaces the element at inx in the array the operation returns and passes that array
		// back; inx must lie inside the current inputs or an ArrayIndexOutOfBoundsException is
		// thrown.
		Input[] allInputs = m_operation.getInputParameters();
		allInputs[inx] = input;
		m_operation.setInputParameters(allInputs);
	}

	public String getOperationInputsClassName()
	{
		return m_operation.getOperationInputsClassName();
	}

	public String getOperationResultsClassName()
	{
		return m_operation.getOperationResultsClassName();
	}

	public OperationStatistics getOperStat()
	{
		return m_operation.getOperStat();
	}

	public Output[] getOutputParameters()
	{
		return m_operation.getOutputParameters();
	}

	public void setOutputParameters(Output[] outputs)
	{
		m_operation.setOutputParameters(outputs);
	}

	public void setOutputParameter(Output output)
	{
		// Replaces every existing output with this single one, so getReturnType then yields its
		// data type.
		Output[] allOutputs = { output };
		m_operation.setOutputParameters(allOutputs);
	}

	public Output createOutput()
	{
		// Only builds an output named "result"; it is not attached to the operation until it is
		// passed to a setter.
		Output out = new Output();
		out.setName(DEFAULT_OPERATION_RESULT_NAME);
		return out;
	}

	public boolean hasOutputParameters()
	{
		return (m_operation.getOutputParameters().length > 0);
	}

	public String getSamServiceName()
	{
		return m_operation.getSamServiceName();
	}

	public ObjectState getState()
	{
		return m_operation.getState();
	}

	public DeploymentStatus getStatus()
	{
		return m_operation.getStatus();
	}

	public InterfaceGenerationWrapper[] getAuxiliaryInterfaces()
	{
		return m_auxiliaryInterfaces;
	}

	public String getSignature() throws Exception
	{
		return getSignature(false, null);
	}

	public String getSignature(boolean versioned, GenerationContext ctx) throws Exception
	{
		return getSignature(versioned, ctx, false, false);
	}

	public String getSignature(boolean versioned, GenerationContext ctx, boolean includeWebParam, boolean wrapInputs) throws Exception
	{
		return getSignature(versioned, ctx, includeWebParam, wrapInputs, null);
	}

	public String getSignature(boolean versioned, GenerationContext ctx, boolean includeWebParam, boolean wrapInputs, String inputsWrapperClassName)
			throws Exception
	{
		return getSignature(versioned, ctx, includeWebParam, wrapInputs,inputsWrapperClassName,null);
	}
	
	public String getCustomAnnotations(String value)
	{
		String ret = "";
		// Without an enclosing interface the result is the empty string.
		if(this.m_interface!=null)
		{
			ret = m_interface.getCustomAnnotations(value);			
		}
		return ret;
	}
	
	public String getSignature(boolean versioned, GenerationContext ctx, boolean includeWebParam, boolean wrapInputs, String inputsWrapperClassName,String commonHeaderName)
			throws Exception
	{
		VersioningHelper versioningHelper = null;
		// The helper is looked up only for versioned signatures; versioned with a null context or
		// a context without a helper throws IllegalStateException before any text is built.
		if (versioned && ctx != null) {
			versioningHelper = ctx.getVersioningHelper();
		}
		if (versioned && versioningHelper == null) {
			throw new IllegalStateException();
		}

		StringBuilder sb = new StringBuilder("public ");

		String returnType = getReturnType();
		if (versioned) {
			// Several outputs are returned as a generated results class, so its name comes from
			// the interface; a single output, or "void" when there are none, goes through
			// getVersionedType.
			if (getOutputParameters().length > 1) {
				returnType = versioningHelper.getGeneratedName(getInterface(), returnType, false);
			} else {
				returnType = versioningHelper.getVersionedType(returnType);
			}

		}
		sb.append(returnType).append(' ');

		sb.append(m_operation.getName());
		sb.append('(');
		// Example: wrapped inputs with class FindInputs give
		// "find(@WebParam(name=\"__operationInputs__\") FindInputs __operationInputs__)"; the
		// individual inputs and the common header are then left out.
		if (wrapInputs && inputsWrapperClassName != null) {
			sb.append("@WebParam(name=\"" + INPUTS_CLASS_PARAM_NAME + "\") ");
			sb.append(inputsWrapperClassName + " " + INPUTS_CLASS_PARAM_NAME);

		} else {
			Input[] inputs = m_operation.getInputParameters();
			for (int j = 0; j < inputs.length; ++j) {
				if (j > 0)
					sb.append(", ");
				String dataType = inputs[j].getDataType();
				if (versioned) {
					dataType = versioningHelper.getVersionedType(dataType);
				}
				String inputName = inputs[j].getName();
				if (includeWebParam) {
					// Example: input id of type int with includeWebParam gives
					// "@WebParam(name=\"id\") int id".
					sb.append("@WebParam(name=\"" + inputName + "\") ");
				}
				sb.append(dataType + ' ' + inputName);
			}
			// commonHeaderName only switches the extra parameter on; the parameter is always named
			// by COMMON_HEADER_NAME and typed Object.
			if (commonHeaderName!=null && commonHeaderName.length()>0) {
				if (inputs.length > 0)
					sb.append(", ");
				sb.append("Object " + COMMON_HEADER_NAME);
			}
		}
		sb.append(')');

		Fault[] faults = m_operation.getFaults();
		boolean faultAdded = false;
		for (int l = 0; l < faults.length; ++l) {
			Fault fault = faults[l];

			// Null faults and faults without the checked-exception flag are skipped. The first
			// fault that is emitted opens " throws" and later ones are joined by commas, giving
			// for example "public Customer find(int id) throws NotFoundException,
			// BadInputException".
			if (null != fault && fault.isGenerateCheckedException()) {
				if (l > 0 && faultAdded) {
					sb.append(',');

				} else {
					sb.append(" throws");
				}
				String exceptionClassName = fault.getExceptionClassName();
				if (versioned) {
					exceptionClassName = versioningHelper.getVersionedExceptionType(exceptionClassName);
				}

				sb.append(' ').append(exceptionClassName);

				faultAdded = true;
			}
		}

		return sb.toString();
	}

	public String getWebResultString()
	{
		String resultName = getReturnName();
		if (resultName == null)
			return "";
		return "@WebResult(name=\"" + resultName + "\")";
	}

	public String getThrowsJavaDoc()
	{
		StringBuffer sb = new StringBuffer();
		boolean hasGeneratedFault = false;
		Fault[] faults = m_operation.getFaults();
		// Emits one javadoc line per flagged fault, in the form "\t * @throws Cls description"
		// followed by a newline, using the unversioned class name.
		for (Fault fault : faults) {
			if (null != fault && fault.isGenerateCheckedException()) {
				hasGeneratedFault = true;
				sb.append("\t * @throws");
				sb.append(' ');
				sb.append(fault.getExceptionClassName());
				sb.append(' ');
				sb.append(fault.getDescription());
				sb.append("\n");
			}
		}
		if (hasGeneratedFault)
			return sb.toString();
		else
			return "";
	}

	public String getReturnType()
	{
		String ret = "";
		Output[] outputs = m_operation.getOutputParameters();
		// Zero outputs give "void", one output gives its data type, and two or more give the
		// operation's results class name.
		if (outputs.length == 0) {
			ret = "void";
		} else {
			if (outputs.length == 1) {
				ret = outputs[0].getDataType();
			} else {
				ret = m_operation.getOperationResultsClassName();
			}
		}

		return ret;
	}

	public String getReturnName()
	{
		String ret = "";
		Output[] outputs = m_operation.getOutputParameters();
		// Mirrors getReturnType: null when there are no outputs, the single output's name, or
		// "result" for a results class. A null result makes getWebResultString return an empty
		// string.
		if (outputs.length == 0) {
			return null;
		} else {
			if (outputs.length == 1) {
				ret = outputs[0].getName();
			} else {
				ret = DEFAULT_OPERATION_RESULT_NAME;
			}
		}

		return ret;
	}

	public Binding[] getBindings()
	{
		return m_operation.getBindings();
	}

	public Properties getProperties()
	{
		return m_operation.getProperties();
	}

	public boolean isDeprecated()
	{
		return m_operation.isDeprecated();
	}

	public String getDeprecatedSinceRelease()
	{
		return m_operation.getDeprecatedSinceRelease();
	}

	public String getDeprecatedDescription()
	{
		return m_operation.getDeprecatedDescription();
	}

	/**
	 * Returns the same name getSignature uses for a wrapped inputs parameter.
	 */
	public String getInputsWrapperParamName()
	{
		return INPUTS_CLASS_PARAM_NAME;
	}
}

/*
 * Wraps an Operation for proxy templates, pairing each model parameter with the Java type and
 * WebParam mode of the matching service endpoint interface method. The first wrapper built for an
 * operation id runs init(Operation, Class). init finds the method by name and parameter count and
 * builds TargetParam entries for outputs and parameters. It also rewrites the operation's inputs
 * and outputs to match the modes and synchronizes its generation data. The results go into a
 * static map keyed by id, so later wrappers for that id reuse the arrays without reflection or
 * further changes to the operation. getReturnType switches to an outputs-wrapper class name when
 * there is more than one out value.
 */
package com.mellano.aif.genmodel;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.datamodel.Parameter;
import com.mellano.aif.repository.Util;
import com.mellano.aif.util.ClassUtil;
import com.mellano.aif.util.JaxwsHelper;
import com.mellano.aif.util.TypeUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebParam;

/**
 * JaxwsProxyOperationGenerationWrapper class is a wrapper class of Operation to be used in velocity templates.
 * This class delegates to the Operation, but also overrides some of the Operation methods.
 */
public class JaxwsProxyOperationGenerationWrapper 
		extends OperationGenerationWrapper {

	private static final String OUTPUTS_WRAPPER_CLASS_NAME_SUFFIX = "OutputsWrapper";
	private TargetParam targetReturn;
	private TargetParam[] targetParams;
	private TargetParam[] targetOutParams;
	/**
	 * Shared across all instances for the class's lifetime, so each operation id has its
	 * parameters rewritten only once.
	 */
	private static Map<String, OperationTargetParamsWrapper> initializedOperations = new HashMap<String, OperationTargetParamsWrapper>();
	
	public JaxwsProxyOperationGenerationWrapper(Operation oper, Map attributes,
		 	InterfaceGenerationWrapper intf, Class stubCls) {

		super(oper, attributes, intf, null);
		
		OperationTargetParamsWrapper wrapper = initializedOperations.get(oper.getId());
		
		if (wrapper == null) {
			init(oper, stubCls);
		} else {
			init(wrapper);
		}

	}

	//=========================================================
	// Return type is overriden as output wrapper if needed  =
	//=========================================================
	
    public String getReturnType() {
    	// One return output plus one OUT parameter gives two entries, so the wrapper class name is
    	// used.
    	if (targetOutParams.length > 1) {
    		return getOutputsWrapperClassName();
    	}

    	return super.getReturnType();
    }
	
	//=========================================================
	// Extra Operations                                       =
	//=========================================================

	public TargetParam getTargetReturn() {
		return targetReturn;
	}
	
	public TargetParam[] getTargetParams() {
		return targetParams;
	}
	
	public TargetParam[] getTargetOutParams() {
		return targetOutParams;
	}
    
	 /**
	  * Return the outputs wrapper class name, used when the current operation has more than one output.
	  */
	public String getOutputsWrapperClassName() {
		// The Util.toAccessorName form of the operation name followed by "OutputsWrapper".
		String prefix = Util.toAccessorName(getName());
		return prefix + OUTPUTS_WRAPPER_CLASS_NAME_SUFFIX;
	}

	 //=========================================================
	 // PRIVATE
	 //=========================================================

	private void init(Operation oper, Class seiCls) {
		 Input[] inputs = oper.getInputParameters();
		 Output[] outputs = oper.getOutputParameters();
		 List<Input> newInputsList = new ArrayList<Input>();
		 List<Output> newOutputsList = new ArrayList<Output>();

		 Method method = null;
		 // getMethods includes inherited public methods; the first match by name and count is
		 // used.
		 Method[] ms = seiCls.getMethods();
		 String operName = oper.getName();
		 // Taken from the inputs before they are rewritten below.
		 int pno = inputs.length;
		 for (Method m : ms) {
			 if (m.getName().equals(operName) &&
					 m.getParameterTypes().length == pno) {
				 method = m;
				 break;
			 }
		 }
		 
		 if (method == null) {
			 throw new CoreRuntimeException(LStr.make("errCantFindTargetMethod", operName, seiCls.getName()));
		 }

		 TargetParam targetReturn = null;
		 List<TargetParam> targetParams = new ArrayList<TargetParam>();
		 List<TargetParam> targetOutParams = new ArrayList<TargetParam>();
		 
		 Type retType;
		 Class retCls;

		 // Process return value
		 
		 retType = method.getGenericReturnType();
		 retCls = method.getReturnType();
	
		 // Each model output gets the method's return type and is flagged as an operation output.
		 // targetReturn ends as the last one, and stays null when there are no outputs.
		 for (int i = 0; i < outputs.length; i++) {
			 newOutputsList.add(outputs[i]);
			 String rtype = JaxwsHelper.getParamTypeName(retCls, retType, false, false, false);
			 targetReturn = new TargetParam(outputs[i], rtype, false, false, true, true);
			 targetOutParams.add(targetReturn);
		 }

		 // Process parameters

		 Type[] paramTypes = method.getGenericParameterTypes();
		 Class[] paramClasses = method.getParameterTypes();
		 // Parameters without a WebParam entry are treated as IN.
		 WebParam[] webParams = JaxwsHelper.getJaxWsMethodParameters(method);

		 // The method matched on parameter count, so inputs[i] is the model parameter at the same
		 // position.
		 for (int i = 0; i < paramTypes.length; i++) {
			 String paramType = 
				 JaxwsHelper.getParamTypeName(paramClasses[i], paramTypes[i], true, false, false);
			 boolean holder = JaxwsHelper.isHolder(paramClasses[i]);

			 WebParam.Mode mode = WebParam.Mode.IN;

			 if (webParams != null && webParams.length > i && 
				 webParams[i] != null) {
				 mode = webParams[i].mode();
			 }
			 
			 // IN parameters stay inputs only.
			 if (mode == WebParam.Mode.IN) {
				 newInputsList.add(inputs[i]);
			     targetParams.add(new TargetParam(inputs[i], paramType, holder, true, false));
			 } 

			 // An OUT parameter leaves the inputs and becomes an Output with the same name and
			 // type. It remains in targetParams, so it still appears in the call's argument list.
			 if (mode == WebParam.Mode.OUT) {
				 Output output = new Output();
				 output.setName(inputs[i].getName());
				 output.setDataType(inputs[i].getDataType());
				 newOutputsList.add(output);
			     TargetParam tp = new TargetParam(inputs[i], paramType, holder, false, true); 
			     targetParams.add(tp);
			     targetOutParams.add(tp);
			 }

			 // INOUT parameters remain inputs and are also added as outputs.
			 if (mode == WebParam.Mode.INOUT) {
				 newInputsList.add(inputs[i]);
				 Output output = new Output();
				 output.setName(inputs[i].getName());
				 output.setDataType(inputs[i].getDataType());
				 newOutputsList.add(output);
			     TargetParam tp = new TargetParam(inputs[i], paramType, holder, true, true); 
			     targetParams.add(tp);
			     targetOutParams.add(tp);
			 }
		 } // for
		 
		 Input[] newInputs = newInputsList.toArray(new Input[0]);
		 Output[] newOutputs = newOutputsList.toArray(new Output[0]);
		 
		 // Mutates the Operation in place: m(IN a, OUT b) with outputs [r] ends with inputs [a]
		 // and outputs [r, b].
		 oper.setInputParameters(newInputs);
		 oper.setOutputParameters(newOutputs);
		 
		 // Synchronize generation data with the updated inputs and outputs
		 if (newInputs.length > 0 || newOutputs.length > 0) {
			 try {
				GenerationModelProvider provider = getGenModelProvider();
				 // Forcing synchronization of generation data
				 if (oper.getGenerationData() != null) {
					 provider.synchronizeGenerationData(oper);
				 } else {
					 provider.addDefaultArtifacts(oper);
				 }
			} catch (AIFGenerationException e) {
				// synchronization failures are ignored
			}
		 }
		 
		 this.targetReturn = targetReturn;
		 this.targetParams = targetParams.toArray(new TargetParam[0]);
		 this.targetOutParams = targetOutParams.toArray(new TargetParam[0]);
		 // Later wrappers for this id receive these same array instances.
		 initializedOperations.put(oper.getId(), 
				 new OperationTargetParamsWrapper(this.targetReturn, this.targetParams, this.targetOutParams));
	}

	private GenerationModelProvider getGenModelProvider()
			throws AIFGenerationException {
		// A new provider is created on each call, with an empty anonymous configuration.
		GenerationConfiguration config = new GenerationConfiguration() {			
		};
		 GenerationModelProvider genModelProv = GenerationModelProviderFactory.getInstance().createGenerationModelProvider(config);
		return genModelProv;
	}

	/**
	 * Copies references only, so the arrays are shared with the first wrapper.
	 */
	private void init(OperationTargetParamsWrapper wrapper) {
		targetReturn = wrapper.getTargetReturn();
		targetParams = wrapper.getTargetParams();
		targetOutParams = wrapper.getTargetOutParams();
	}
	
	/**
	 * Holds the init results stored in initializedOperations for one operation id.
	 */
	private class OperationTargetParamsWrapper {
		private TargetParam targetReturn;
		private TargetParam[] targetParams;
		private TargetParam[] targetOutParams;

		OperationTargetParamsWrapper(TargetParam tReturn, TargetParam[] tParams, TargetParam[] tOutParams) {
				targetReturn = tReturn;
				targetParams = tParams;
				targetOutParams = tOutParams;
		}

		private TargetParam getTargetReturn() {
			return targetReturn;
		}
		private TargetParam[] getTargetParams() {
			return targetParams;
		}
		private TargetParam[] getTargetOutParams() {
			return targetOutParams;
		}
	}
	 
	/**
	 * Wrapping thing to keep parameter's info together with Java type name.
	 */
	public static class TargetParam {
		private Parameter modelParam;
		private String javaType;
		private boolean holder;
		private boolean in;
		private boolean out;
		private boolean operationOutput;
		
		public TargetParam(Parameter modelParam, String javaType, boolean holder, boolean in, boolean out) {
			this(modelParam, javaType, holder, in, out, false);
		}
		/**
		 * operationOutput is true only for entries built from the method's return value; the
		 * five-argument form sets it false.
		 */
		public TargetParam(Parameter modelParam, String javaType, boolean holder, boolean in, boolean out, boolean operationOutput) {
			this.modelParam = modelParam;
			this.javaType = javaType;
			this.holder = holder;
			this.in = in;
			this.out = out;
			this.operationOutput = operationOutput;
			
		}
		public Parameter getModelParam() {
			return modelParam;
		}
		public String getName() {
			return modelParam.getName();
		}
		public String getJavaType() {
			return javaType;
		}
		public boolean isHolder() {
			return holder;
		}
		public boolean isIn() {
			return in;
		}
		public boolean isOut() {
			return out;
		}
		public boolean isOperationOutput() {
			return operationOutput;
		}
		/**
		 * Tries to load javaType as a class and use its Class.getName. On any Throwable it cuts
		 * generic arguments instead, e.g. "java.util.List<java.lang.String>" becomes
		 * "java.util.List"; a '<' at index 0 leaves the text unchanged.
		 */
		public String getJavaClassName() {
			String res = javaType;
			try {
				Class javaCls = ClassUtil.safeForName(javaType);
				res = javaCls.getName();
			} catch (Throwable t) {
				int x = res.indexOf('<');
				if (x > 0) {
					res = res.substring(0, x);
				}

			}

			return TypeUtil.getNiceType(res);
		}
	}
	
}

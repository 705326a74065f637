/*
 * Wraps a JAX-WS stub class and, for each operation, derives the text that templates need to call
 * it: a QName expression, the stub call signature, the return type, and conversion entries for
 * inputs. getStubMethod matches an operation to a stub method by name and parameter count.
 * traverse pairs the operation's inputs with that method's parameters by position, and an
 * InputFilter picks the pairs that become ConversionEntry objects. One filter selects inputs whose
 * chosen type differs from the parameter type, the other selects Holder parameters. Results are
 * cached per operation in one HashMap per filter, so the cache depends on
 * OperationGenerationWrapper equality and hashing.
 */
package com.mellano.aif.genmodel;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Input;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;
import javax.xml.ws.Holder;

/**
 * Plain wrapper around given stub class in order to generate facade methods for artifact classes like Holder 
 *
 */
public class JaxWsStubGenerationWrapper extends BasicGenerationWrapper {

	/**
	 * Suffix that getConvertedInputName inserts into generated variable names.
	 */
	private static final String CONVERTED_STRING = "converted";
    private Class stub;
    /**
     * Cache for traverse with ConversionFilter. An entry is stored only when a stub method
     * matched, so an operation without a match is recomputed on each call.
     */
    Map<OperationGenerationWrapper, ConversionEntry[]> operConversionsMap;
    /**
     * Cache for traverse with HoldersFilter, filled under the same rule.
     */
    Map<OperationGenerationWrapper, ConversionEntry[]> operHoldersMap;

    public JaxWsStubGenerationWrapper(Map<String, Object> attributes, Class stub) {
		super(attributes);
		this.stub = stub;
		operConversionsMap = new HashMap<OperationGenerationWrapper, ConversionEntry[]>();
		operHoldersMap = new HashMap<OperationGenerationWrapper, ConversionEntry[]>();
	}
    
    public Class getStub() {
    	return this.stub;
    }
    
    public String getClassName() {
    	return getStub().getCanonicalName();
    }

	private static final String QUOTES = "\"";
     public String getQNameString() {
	     StringBuffer sb = new StringBuffer("new QName(");
	     String stubClassName = getClassName();
	     String packageNS = getWsNS();
	     // get from package if NS isn't explicitly defined
	     if (packageNS == null) {
	    	 String qualifiedName = AIFGenerationUtils.getPackageName(stubClassName);
	    	 packageNS = AIFGenerationUtils.getWsNamespace(qualifiedName, "", false);
	     }
	     String serviceName = getWsName();
	     sb.append(QUOTES + packageNS + QUOTES);
	     sb.append(",");
	     sb.append(QUOTES + serviceName + QUOTES);
	     sb.append(")");
	     return sb.toString();
     }    
     
     protected String getWsName() {
		Class stubClass = this.getStub();
		String ret = null;
		Annotation wsAnnotation = stubClass.getAnnotation(WebService.class);
		if (wsAnnotation != null) {
			ret = ((WebService) wsAnnotation).name();
		}
		return ret;
	}

	protected String getWsNS() {
		Class stubClass = this.getStub();
		String ret = null;
		Annotation wsAnnotation = stubClass.getAnnotation(WebService.class);
		if (wsAnnotation != null) {
			ret = ((WebService) wsAnnotation).targetNamespace();
		}
		return ret;
	}
    
	/**
	 * Return corresponding single stub's method return type for a given operation
	 * Return empty string if corresponding stub method not found or it returns java.lang.Void;
	 * a void method gives "void", as OperationGenerationWrapper.getReturnType() does
	 */
	public String getStubReturnType(OperationGenerationWrapper oper) {
    	Method method = getStubMethod(oper);
    	String retType = "";
    	if (method != null) {
	    	Class retClass = method.getReturnType();
	    	if (!retClass.equals(Void.class)) {
	    		retType = retClass.getCanonicalName();
	    	}
    	}
    	
    	return retType;
    }
    
    public boolean getConvertReturnedType(OperationGenerationWrapper oper) {
       String operReturnType = oper.getReturnType();
       String stubReturnType = getStubReturnType(oper); 
       // An unmatched stub method yields "", which differs from any non-empty operation return
       // type and so reports a conversion.
       return !stubReturnType.equals(operReturnType);
    }

    /**
     * Create templated stub method name and parameters list instead of direct access to original parameters.
     */
	public String getStubSignature(OperationGenerationWrapper oper) {
		ConversionEntry[] convArray = getConversionEntries(oper);
		Method stubMethod = getStubMethod(oper);
		
		// Fails when no stub method has the operation's name and input count.
		if (convArray == null || stubMethod == null) {
			throw new CoreRuntimeException(LStr.make("excpStubMethodNotFound").toString());
		}
		
	    StringBuffer sigBuffer = new StringBuffer(stubMethod.getName());

		// Create Map for convenience of further lookups
	    HashMap<String, String> convertedParamMap = new HashMap<String, String>();
		// Only the keys are consulted below: a listed name means that argument is passed as its
		// converted variable.
		for (ConversionEntry entry : convArray) {
			if (entry.getParameterName() != null) {
				convertedParamMap.put(entry.getParameterName(), entry.getTargetParameterType());
			}
		}

		Input[] operInputs = oper.getInputParameters();
		String inpName = null;
			
		int inpLength = operInputs.length;
		int inpIndex = 0;
		// Inputs a and b with only b converted give "call(a,__bconverted_)" for a stub method
		// named call.
		sigBuffer.append("(");
		for (Input inp : operInputs) {
			inpName = convertedParamMap.get(inp.getName());
			if (inpName == null) { 
	    	   //not transformed                            	   
	    	   sigBuffer.append(inp.getName());
			} else {
				sigBuffer.append(getConvertedInputName(inp.getName()));
			}
			// Puts a comma between arguments but none after the last.
			if (inpIndex < (inpLength-1)) sigBuffer.append(",");
			inpIndex++;
		}
		sigBuffer.append(")");				
		
		return sigBuffer.toString();
	}

	public String getConvertedInputName(String inpName) {
		// "qty" becomes "__qtyconverted_".
		return  new StringBuilder().append("__").append(inpName).append(CONVERTED_STRING).append("_").toString();
	}

	public ConversionEntry[] getConversionEntries(OperationGenerationWrapper oper) {
		InputFilter filter = new ConversionFilter();
		
		ConversionEntry[] direct = traverse(oper, operConversionsMap, filter);
		// traverse returns null when no stub method matches; an empty array is returned instead.
		if (direct == null) direct = new ConversionEntry[0];
		// Copying through the list returns a new array, so callers cannot alter the cached one.
		ArrayList<ConversionEntry> totalList = new ArrayList<ConversionEntry>(Arrays.asList(direct));
		ConversionEntry[] result = totalList.toArray(new ConversionEntry[0]);
		return result;
	}

	/**
	 * Return inputs for a given operation.
	 */
	public Input[] getInputs(OperationGenerationWrapper oper) {
	     Input[] inputs = oper.getInputParameters();
	     return inputs;
	}
	
	/**
	 * Return inputs for a given operation with bare inputs from holders
	 */
	public Input[] getHoldersFixedInputs(OperationGenerationWrapper oper) {
		Input[] inputs = oper.getInputParameters();
		if (inputs == null) inputs = new Input[0];

		// A shallow copy; Holder positions get cloned Input objects, so the operation's own inputs
		// keep their types.
		Input[] fixedInputs = inputs.clone();
		Class[] paramClasses = null;
		Type[] paramTypes = null;

		Method retMethod = getStubMethod(oper);
		// Without a stub method both arrays are empty, so only an operation with no inputs avoids
		// the exception below.
		paramClasses = (retMethod == null) ? new Class[0] : retMethod.getParameterTypes();
		paramTypes = (retMethod == null) ? new Type[0] : retMethod.getGenericParameterTypes();
		if (inputs.length == paramClasses.length &&
				inputs.length == paramTypes.length) {
			for (int i = 0; i < inputs.length; i++) {
				Input input = inputs[i];
				Class clazz = paramClasses[i];
				Type type = paramTypes[i];
				
				if (Holder.class.isAssignableFrom(clazz)) {
					// For Holder target type could be taken from
					// actual parameterized item, so let's correct a copy
			    	Type paramType = ((ParameterizedType)type).getActualTypeArguments()[0];
			    	//let's create a fake parameter for template with a block of actual types
			    	Input clone = (Input)input.clone();
			    	String heldDecl = paramType.toString();
			    	// Holder<String> has the type argument String.class, whose toString is "class
			    	// java.lang.String"; the last space-separated token "java.lang.String" is
			    	// kept.
			    	String[] parts = heldDecl.split(" ");
					String heldType = parts[parts.length-1];
					clone.setDataType(heldType);
					fixedInputs[i] = clone;
				}
			}
		} else {
			throw new IllegalArgumentException("Unexpected inputs/retInputs/retTypes combination : "+ 
									inputs.length + "/" + paramClasses.length + "/" + paramTypes.length);
		}
		
		return fixedInputs;
	}
	
	/**
	 * Return conversion entries for the Holder parameters of the stub method of a given operation.
	 */
	public ConversionEntry[] getHolderEntries(OperationGenerationWrapper oper) {
		InputFilter filter = new HoldersFilter();
		// Can return null when no stub method matches.
		ConversionEntry[] res = traverse(oper, operHoldersMap, filter);
		return res;
	}

    /**
     * Collect conversion entries for operation inputs accepted by the filter,
     * using parameter types of the matching stub method.
     */
	protected ConversionEntry[] traverse(OperationGenerationWrapper oper, Map<OperationGenerationWrapper, ConversionEntry[]> cache, InputFilter filter) {
		// A hit returns the same array instance that was stored, so every caller shares it.
		if (cache.containsKey(oper)) return cache.get(oper);

		ConversionEntry[] convArray = null;
		List<ConversionEntry> conversions = new ArrayList<ConversionEntry>();
		String operName = oper.getName(); // method name
		Method retMethod = null; 
	      
		// Checked first because getStubMethod compares the operation name against each method
		// name.
		if (operName == null) {
			throw new CoreRuntimeException(LStr.make("warningOperationNameEmptyForStubGeneration").toString());
		}

		Input[] inputs = oper.getInputParameters();			

		retMethod = getStubMethod(oper);
		if (retMethod != null) {
			Class[] paramClasses = retMethod.getParameterTypes();
			Type[] paramTypes = retMethod.getGenericParameterTypes();
			// Inputs are paired with parameters by position; getStubMethod guarantees the counts
			// are equal.
			for (int i = 0; i < inputs.length; i++) {
				Input input = inputs[i];
				Class clazz = paramClasses[i];
				Type type = paramTypes[i];
				
				if (filter.heedsHandle(input, clazz, type)) {
					
					String targetType = filter.targetType(input, clazz, type);
					// The filter's result fills the source-type slot and the stub parameter's
					// canonical name fills the target-type slot. For Holder<String> that gives
					// source "java.lang.String" and target "javax.xml.ws.Holder".
					ConversionEntry newEntry =
							new ConversionEntry(input.getName(), targetType, clazz.getCanonicalName());

					conversions.add(newEntry);
				}
			} // for input
			
			convArray = conversions.toArray(new ConversionEntry[0]);
			cache.put(oper, convArray);
		}

		return convArray;
	}
	
	/**
	 * Null operation gives null. Only methods declared on the stub itself are searched. With
	 * several overloads of equal arity the last one in getDeclaredMethods order is kept, since the
	 * loop does not stop.
	 */
	public Method getStubMethod(OperationGenerationWrapper oper) {
		if (oper == null) return null;
		Method retMethod = null; 
		String operName = oper.getName(); // method name
		Method[] methods = getStub().getDeclaredMethods();
		Input[] inputs = oper.getInputParameters();
		for (Method method : methods) {
			if (operName.equals(method.getName()) &&
					inputs.length == method.getParameterTypes().length) { // basic check for method
				retMethod = method;
			}
		}
		return retMethod;
	}
	
    
    /**
     * Encapsulates a parameter name and types for purposes of conversion in XML binding generation.
     *
     */
    public static class ConversionEntry {
    	private String parameterName;
    	private String sourceParameterType;
    	private String targetParameterType;
    	
    	public ConversionEntry(String parameterName, String sourceParameterType, String targetParameterType) {
    		this.parameterName = parameterName;
    		this.sourceParameterType = sourceParameterType;
    		this.targetParameterType = targetParameterType;
    	}

		public String getTargetParameterType() {
			return targetParameterType;
		}

		public void setTargetParameterType(String targetParameterType) {
			this.targetParameterType = targetParameterType;
		}

		public String getParameterName() {
			return parameterName;
		}

		public void setParameterName(String parameterName) {
			this.parameterName = parameterName;
		}

		public String getSourceParameterType() {
			return sourceParameterType;
		}

		public void setSourceParameterType(String sourceParameterType) {
			this.sourceParameterType = sourceParameterType;
		}
	}
    
    /**
     * heedsHandle decides whether an input/parameter pair yields an entry; targetType computes the
     * type string stored for it.
     */
    protected static abstract class InputFilter {
    	protected abstract boolean heedsHandle(Input input, Class inputClass, Type inputType);
    	protected abstract String targetType(Input input, Class inputClass, Type inputType);
    }

    protected static class ConversionFilter extends InputFilter {
    	protected boolean heedsHandle(Input input, Class inputClass, Type inputType) {
    		// Selects an input whose data type is set and differs textually from the stub
    		// parameter; "int" against java.lang.Integer is selected.
    		boolean res =  (input.getDataType() != null) &&
            	    (!input.getDataType().equals(inputClass.getCanonicalName())); // Different type was chosen by user

    		return res;
    	}
    	
    	protected String targetType(Input input, Class inputClass, Type inputType) {
    		String res =  inputClass.getCanonicalName();
    		return res;
    	}
    }
    
    protected static class HoldersFilter extends InputFilter {
    	protected boolean heedsHandle(Input input, Class inputClass, Type inputType) {
    		// Also true for subclasses of Holder.
    		boolean res =  Holder.class.isAssignableFrom(inputClass);
    		return res;
    	}
    	
    	protected String targetType(Input input, Class inputClass, Type inputType) {
    		String res = null;
    		// Non-Holder parameters give null.
    		if (!heedsHandle(input, inputClass, inputType)) return res;		
    		Type type = inputType;
	    	// Takes the first type argument; a raw Holder is not parameterized and yields
	    	// "javax.xml.ws.Holder".
	    	if (type instanceof ParameterizedType) {
	    		type = ((ParameterizedType)type).getActualTypeArguments()[0];
	    	}
	    	
	    	if (type instanceof Class) {
	    		res = ((Class) type).getCanonicalName();
	    	} else {
	    		res = type.toString();
	    		//let's save only the rightmost part of nonclass object type which is actually a simple type,
	    		//not a generic block
	    		String[] splitted = res.split(" ");
				res = splitted[splitted.length-1];
	    	}
	    	
    		return res;
    	}
    }
}

/*
 * Builds an AIF Interface model from a Java class by reflection, turning each public method not
 * declared by Object into an Operation. The interface is named from the context's interface id,
 * and falls back to the import class name when that id is null. For each method, parameter types
 * become Inputs, a non-void return type becomes one Output, and declared exceptions become Faults.
 * Parameter names are read from a concrete class's bytecode when one is available, and otherwise
 * default to param0, param1 and so on. Every import step first checks that both the context and
 * the import class are non-null.
 */
package com.mellano.aif.repository.importer;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.DeploymentStatus;
import com.mellano.aif.datamodel.Fault;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.genmodel.GenerationModelProvider;
import com.mellano.aif.util.arguments.parse.ArgumentsParserFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AIFJavaInterfaceImporter extends AIFBaseImporter {

	/**
	 * Class whose public methods become operations; validateImporterState rejects a null value.
	 */
	protected Class importClass;
	/**
	 * Copied into the context by initImporter; it may be null, in which case getImportedInterface
	 * falls back to the class name.
	 */
	protected String interfaceName;
    /**
     * Consulted only when importClass is an interface, as the concrete class whose bytecode
     * supplies parameter names.
     */
    protected Class implClass;
	
	public AIFJavaInterfaceImporter ( Class importClass, Class implClass, String interfaceName, GenerationModelProvider geneModelProvider ) {
		super(geneModelProvider);
		this.importClass = importClass;
		this.implClass = implClass;
		this.interfaceName = interfaceName;
	}
	
	protected JavaTypeImportingContext getImportingContextInstance ( ) {
		return super.getImportingContextInstance();
	}

	protected Interface getImportedInterface ( JavaTypeImportingContext importingContext ) {
		String evaluatedInterfaceName = getEvaluatedImportedClassName ( importingContext );
        
        // A context id, normally set by initImporter, overrides the class name; with a null id and
        // import class a.b.Calc, the interface is named a.b.Calc.
        String interfaceName = importingContext.getInterfaceId();
        if ( interfaceName == null )
            interfaceName = evaluatedInterfaceName;

        Interface newInterface = new Interface (interfaceName);
        return newInterface;
	}

    protected String getEvaluatedImportedClassName ( JavaTypeImportingContext importingContext ) {
		String resultName;
        
		//1. validate context and importer
		resultName = null;
		validateImporterState(importingContext);
		
		if ( importClass != null )
			resultName = importClass.getName();

		return resultName;
	}

	protected Operation[] getImportedOperations ( Interface intf, JavaTypeImportingContext importingContext ) {
		//1. validate context and importer
		validateImporterState(importingContext);
        
		List<Operation>allOperations = new ArrayList<Operation>();
		// populateOperations appends to the list passed in and returns that same list, so callers
		// can accumulate operations from several classes.
		populateOperations(intf, importingContext, importClass, allOperations);

		//provide resulting array of implementation operations
		return allOperations.toArray(Operation.EMPTY_ARRAY);
	}
    
    protected List<Operation> populateOperations(Interface intf, JavaTypeImportingContext importingContext, Class baseImportClass, List<Operation> allOperations) 
	{
		List<Method> allMethods = new ArrayList<Method>();
		populateMethods(baseImportClass, allMethods);
        
		for (Method method: allMethods)
		{
			// createOperation throws CoreRuntimeException when intf is null, which aborts the
			// whole import instead of skipping one method.
			Operation oper = createOperation(intf, method);
			
			//store valid operation into tracking list
			allOperations.add ( oper );
		}
        
		return allOperations;
	}

    private Operation createOperation(Interface intf, Method method) {

        if (method != null && intf != null) {
            String mname = method.getName();

            //create operation instance
            Operation operation = new Operation(intf.getId() + "." + method.getName());

            if (method.getParameterTypes().length > 0) {
                Class[] paramTypes = method.getParameterTypes();

                //resolve the implementation class used to read parameter names
                Class implCls = null;
                // A concrete import class is read directly; for an interface, implClass is used
                // instead, and with neither, paramNames stays null.
                if (!importClass.isInterface()) {
                    implCls = importClass;
                } else {
                    if (implClass != null) {
                        implCls = implClass;
                    } else {
                        //unknown implementation class
                    }
                }

                List<String> paramNames = null;

                if (implCls != null && !implCls.isInterface()) {
                    try {
                        // Names are looked up by method name and parameter types; any exception is
                        // dropped, leaving paramNames null so generated names are used.
                        paramNames = ArgumentsParserFactory.getApacheBCELparser().parseMethodArgNames(implCls, mname, paramTypes);
                    } catch (Exception ex) {
                    }
                }

                Input[] inputs = new Input[paramTypes.length];
                for (int i = 0; i < paramTypes.length; i++) {
                    // Positions that have no parsed name fall back to generated ones, which keeps
                    // inputs aligned with paramTypes.
                    String paramName = getParamName(i, paramNames);

                    //create input parameter instance
                    Input input = createInputParameter(paramName, paramTypes[i].getCanonicalName());

                    inputs[i] = input;
                }

                operation.setInputParameters(inputs);
            }

            //populate output
            Class returnType = method.getReturnType();
            // Void methods get no output parameters at all rather than an empty array.
            if (returnType != null && returnType != Void.TYPE) {
                //create output parameter instance
                Output output = createOutputParameter(getOutputParamName(niceName(returnType.getCanonicalName())), returnType.getCanonicalName());

                operation.setOutputParameters(new Output[]{output});
            }
            if (method.getExceptionTypes().length > 0) {
                Class[] exceptions = method.getExceptionTypes();
                List faultList = new ArrayList();
                for (int i = 0; i < exceptions.length; i++) {
                    if (isValidException(exceptions[i])) {
                        //create fault instance
                        Fault fault = createFault(exceptions[i].getCanonicalName());

                        faultList.add(fault);
                    }
                }

                // Faults are set only when the method declares exceptions, and each one is
                // filtered through isValidException.
                operation.setFaults((Fault[]) faultList.toArray(new Fault[0]));
            }

            return operation;
        }

        throw new CoreRuntimeException(LStr.make("errInvalidImportingOperationContext"));
    }

	/**
	 * Hook that accepts every exception type, so every declared exception becomes a fault unless a
	 * subclass overrides it.
	 */
	protected boolean isValidException ( Class exceptionClass ) {
        return true;
	}
    
	protected void populateMethods(Class baseImportClass, List<Method> allMethods) 
	{
		// getMethods includes inherited public methods, so methods from superclasses and
		// superinterfaces are imported as well.
		Method[] classMethods = baseImportClass.getMethods();
		for (Method classMethod : classMethods) 
		{
			if (isValidMethod(classMethod))
				allMethods.add(classMethod);
		}
	}

	protected boolean isValidInterface ( Class interfaceClass ) {
        return true;
	}
    
	protected boolean isValidMethod ( Method method ) {
		//omit non-public methods
		if (!java.lang.reflect.Modifier.isPublic( method.getModifiers() ))
			return false;

		//omit basic Object methods
		if(method.getDeclaringClass().equals(Object.class)) 
			return false;
        
		//otherwise return true
		return true;
	}

	protected void handleBindings ( JavaTypeImportingContext importingContext ) {
		//TODO currently not implemented
	}

	/**
	 * The context is checked before the class, so a call with both null reports the context error.
	 */
	protected void validateImporterState ( JavaTypeImportingContext importingContext ) {
		//1. validate importing context
		if ( importingContext == null )
			throw new CoreRuntimeException ( LStr.make("errInvalidImportingContext") );
        
		//2. ensure that java class for import is set
		if ( importClass == null )
			throw new CoreRuntimeException ( LStr.make("errInvalidImportingContextClass") );
	}
	
	/**
	 * Operations get DRAFT status and do not begin a conversation.
	 */
	protected void handleOperationProperties ( Operation operation, JavaTypeImportingContext importingContext ) {
        //set status
		operation.setStatus(DeploymentStatus.DRAFT);

        //set beginConversation flag
		operation.setBeginConversation (false); 
	}

	protected void handleInterfaceProperties ( Interface intf, JavaTypeImportingContext importingContext ) {
        //empty implementation
	}

	/**
	 * With a null context nothing is recorded, and getImportedInterface will then fail validation.
	 */
	protected void initImporter ( JavaTypeImportingContext importingContext ) {
        if ( importingContext != null ) {
            //1. populate importing context with imported interface name, defined in importer construction
            importingContext.setInterfaceId(interfaceName);
        }
	}

	protected void finalizeImporter ( ) {
        //empty implementation
	}
    
    /**
     * With parsed names [a, b], index 1 gives b and index 2 gives param2; a null entry also falls
     * back to the generated form.
     */
    private String getParamName(int paramIndex, List<String> paramNames) {
        String res = null;
        if (paramNames != null && paramNames.size() > paramIndex) {
            res = paramNames.get(paramIndex);
        }
        if (res == null) {
            res = "param" + paramIndex;
        }
        return res;
    }
    
}

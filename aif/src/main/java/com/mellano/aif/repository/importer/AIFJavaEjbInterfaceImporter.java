/*
 * Specialises the Java interface importer for Enterprise JavaBeans. Operations come from the
 * business interface class and, optionally, from the home interface, and each imported operation
 * is bound to one shared EJB service. Home-interface operations are recorded in
 * conversationOperationsNames. That set later marks them as conversation starters on the operation
 * and gives their binding the Create action instead of Call. Interfaces, methods and exceptions
 * belonging to the EJB framework itself, such as EJBObject members and RemoteException, are
 * filtered out.
 */
package com.mellano.aif.repository.importer;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.DeploymentStatus;
import com.mellano.aif.datamodel.EjbBinding;
import com.mellano.aif.datamodel.EjbService;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Service;
import com.mellano.aif.genmodel.GenerationModelProvider;
import com.mellano.aif.util.EjbHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBLocalHome;

public class AIFJavaEjbInterfaceImporter extends AIFJavaInterfaceImporter {

	
    
    /**
     * When true and a home class is given, home-interface methods are imported as extra
     * operations.
     */
    protected boolean importStatefulMethods;
    
    protected Class homeClass;
    
    protected String jndiLookupName;
    
    /**
     * Copied onto the interface by handleInterfaceProperties.
     */
    protected boolean isConversational;
    
    /**
     * True when the home class implements EJBLocalHome and written to the service's local flag; it
     * stays false without a home class.
     */
    protected boolean local;
    
	/**
	 * Matched against both fully qualified and simple names, so either form of an interface name
	 * is excluded.
	 */
	protected final static String[] prunedInterfaceNames = new String[]{
		"javax.ejb.EJBObject",  //these interfaces contain methods we don't want in our
		"EJBObject",            //operation collection
		"javax.ejb.EJBHome",    //(they are ejb-related methods that got added to
		"EJBHome",              //the interface at generation time; so, we actually want
		"javax.ejb.EJBLocalObject",//the ones in the interface at this point because that's 
		"EJBLocalObject",          //what it comes down to in the end anyhow in 
        "javax.ejb.EJBLocalHome", //generation/runtime
        "EJBLocalHome"
	};             
	
	/**
	 * Filled by getImportedOperations and read by createEjbBinding and handleOperationProperties,
	 * which importAifInterface calls later in the sequence.
	 */
	protected Set<String> conversationOperationsNames = new HashSet<String>();
	
	protected final static List prunedInterfaces = Arrays.asList(prunedInterfaceNames);

	public AIFJavaEjbInterfaceImporter(Class homeCls,
									  Class remoteClass, 
									  Class implClass,
									  String jndiLookupName, 
									  String interfaceName,
									  boolean isConversational,
									  boolean importStatefulMethods,
									  GenerationModelProvider geneModelProvider){
		super(remoteClass, implClass, interfaceName, geneModelProvider);
		this.importStatefulMethods = importStatefulMethods;
		this.homeClass = homeCls;
		this.jndiLookupName = jndiLookupName;
		this.isConversational = isConversational;
		
		if (homeClass != null ) {
	        local = EJBLocalHome.class.isAssignableFrom(homeClass);
		}		
	}
	
    protected JavaTypeImportingContext getImportingContextInstance() {
    	//if only home class specified, then still need to
    	//specify a remote class
    	if (this.homeClass != null && this.importClass == null) { 
    		this.importClass = EjbHelper.extractRemoteIntfClass(this.homeClass);
    	}
    	
    	return super.getImportingContextInstance();
	}
    
	@Override
	protected Operation[] getImportedOperations(Interface intf, JavaTypeImportingContext importingContext) {
		// The superclass supplies business-interface operations; home operations are appended
		// after them.
		Operation[] allOperations = super.getImportedOperations(intf, importingContext);
		List<Operation> allOperationsList = new ArrayList<Operation>(Arrays.asList(allOperations));		
		boolean homeClassExists = this.homeClass != null;
		if (homeClassExists && this.importStatefulMethods) {
			List<Operation> homeInterfaceOperationsList = new ArrayList<Operation>();
			//prepare artifacts of operations for this interface
			//in this particular case using home class as a provider
			populateOperations(intf, importingContext, this.homeClass, homeInterfaceOperationsList );
			for (Operation oper : homeInterfaceOperationsList) {
				//begin_conversation=true on AIF.operation
				this.conversationOperationsNames.add(oper.getName());
				allOperationsList.add(oper);
			}
		}		
		// EMPTY_ARRAY only fixes the element type of the returned array.
		return allOperationsList.toArray(Operation.EMPTY_ARRAY);
	}
	
	@Override
	protected void handleBindings(JavaTypeImportingContext importingContext) {
		super.handleBindings(importingContext);
		Interface importedInterface = importingContext.getImportedInterface();
		if (importedInterface == null) {
			return;
		}
		String interfaceName = importedInterface.getName();
		
		// One service is created and shared by every operation's binding.
		EjbService ejbService = this.createEjbService(interfaceName);
		importedInterface.setServices(new Service[] { ejbService});
		
		Operation[] importedOperations = importingContext.getImportedOperations();
		Map<String,String> fixed2MethodMap = importingContext.getFixed2MethodMap();
		
		if(importedOperations != null){  
			for (Operation importedOperation : importedOperations) {  
				// The renamed operation name is mapped back to the real Java method name, which
				// the binding must call.
				String methodName = fixed2MethodMap.get(importedOperation.getName());
				EjbBinding ejbBinding = createEjbBinding(ejbService, importedOperation, methodName);
				importedOperation.add(ejbBinding);
			}
		}
		
	}
	
	protected EjbBinding createEjbBinding(EjbService ejbService, Operation importedOperation, String methodName) {
		EjbBinding ejbBinding = new EjbBinding();
		ejbBinding.setService(ejbService);
		boolean beginConversation = this.conversationOperationsNames.contains(importedOperation.getName());
		// Home-interface operations start a conversation with Create; all others use Call.
		ejbBinding.setAction(beginConversation ? "Create" : "Call");
		ejbBinding.setMethodName(methodName);		
		// Parameter order is left unset when the operation has no inputs.
		if (importedOperation.getInputParameters().length > 0){
			List<String> parameterOrder = new ArrayList<String>();
			for (Input input : importedOperation.getInputParameters()) {
				parameterOrder.add(input.getName());				
			}
			ejbBinding.setParameterOrder(parameterOrder.toArray(new String[0]));
		}
		return ejbBinding;
	}

	private EjbService createEjbService(String interfaceName) {
		EjbService ejbService = new EjbService(interfaceName);
		String homeClassName = getHomeClassName();
		ejbService.setHomeClassName(homeClassName);
		String remoteClassName = getRemoteClassName();
		ejbService.setRemoteClassName(remoteClassName);
		ejbService.setLocal(local);
		if(this.jndiLookupName != null) { 
			ejbService.setJndiHomeLookupName(this.jndiLookupName);	
		}
		return ejbService;
	}

	/**
	 * Gets remote interface class name, or null if no import class is set.
	 */
	protected String getRemoteClassName() {
		String name = null;
		if (this.importClass != null) {
			name = this.importClass.getName();
		}
		return name;
	}

	/**
	 * Gets Home interface name, or null if no home class is set.
	 */
	protected String getHomeClassName() {
		String homeClassName = null;
		if (this.homeClass != null) { 
			homeClassName = this.homeClass.getName();
		}
		return homeClassName;
	}
	
    /**
     * Rejects a missing context or an importer with neither a home class nor a business interface
     * class.
     */
    protected void validateImporterState(JavaTypeImportingContext importingContext) {
    	super.validateImporterState(importingContext);
    	if (importingContext == null || (this.homeClass == null && this.importClass == null)) {
    		throw new CoreRuntimeException(LStr.make("errInvalidEjbImportingContext"));
    	}
	}

	protected boolean isValidInterface(Class interfaceClass){
		if (!super.isValidInterface(interfaceClass)){
			return false;
		}
		return !prunedInterfaces.contains(interfaceClass.getName());
	}
	
	protected boolean isValidMethod(Method method){
		if (!super.isValidMethod(method)){
			return false;
		}

		Class declaringClass = method.getDeclaringClass();
		// Drops methods declared on EJB framework interfaces, such as remove() on EJBObject.
		return !prunedInterfaces.contains(declaringClass.getName());
	}	
	
	protected boolean isValidException(Class exceptionClass){
		if (!super.isValidException(exceptionClass)){
			return false;
		}
		// RemoteException is excluded so it is not imported as a fault.
		if ("java.rmi.RemoteException".equals(exceptionClass.getName())){
			return false;
		}
		return true;
	}
	
	@Override
	protected void handleOperationProperties(Operation operation, JavaTypeImportingContext importingContext) {
		super.handleOperationProperties(operation, importingContext);
		// Every EJB operation is marked PUBLISHED, and home-interface operations also begin a
		// conversation.
		operation.setStatus(DeploymentStatus.PUBLISHED);
		boolean beginConversation = this.conversationOperationsNames.contains(operation.getName());
		operation.setBeginConversation(beginConversation);
	}
	
	@Override
	protected void handleInterfaceProperties(Interface intf, JavaTypeImportingContext importingContext) {
		intf.setConversational(this.isConversational);		
	}
}

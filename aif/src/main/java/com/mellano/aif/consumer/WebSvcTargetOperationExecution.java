/*
 * Holds the session, operation and binding of a web service target execution and passes that
 * object along through an OperationInfo. storeToOperationInfo puts it into the info's
 * ApplicationInfo under OPERATION_REQUEST_PN, creating the ApplicationInfo when there is none, and
 * fetchFromOperationInfo reads it back.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreSession;

import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.provider.OperationExecution;

public class WebSvcTargetOperationExecution extends OperationExecution{
	
	/**
	 * Key under which the execution is stored in ApplicationInfo; its value is the class name of
	 * JmsMessagePropertiesAdvisor.
	 */
	public static final
		String OPERATION_REQUEST_PN = 
		JmsMessagePropertiesAdvisor.class.getName();
	
	protected CoreSession currentSession=null;
	/**
	 * initiated by
	 */
	protected Operation operation = null;
	/**
	 * initiated from
	 */
	protected Binding binding = null;
	
	public static void storeToOperationInfo(OperationInfo opInfo, 
			WebSvcTargetOperationExecution webSvcTargetOperationExecution) {	
		ApplicationInfo appInfo = opInfo.getApplicationInfo();
		if (appInfo==null) {
			appInfo = new ApplicationInfo();
			opInfo.setApplicationInfo(appInfo);
		}
		appInfo.put(OPERATION_REQUEST_PN, webSvcTargetOperationExecution);
	}
	
	public static WebSvcTargetOperationExecution fetchFromOperationInfo(OperationInfo opInfo) {
		WebSvcTargetOperationExecution exec = null;
		ApplicationInfo appInfo = opInfo.getApplicationInfo();
		if (appInfo!=null) {
			// Returns null when there is no ApplicationInfo or no entry; a value of another type
			// under this key would fail the cast.
			exec = (WebSvcTargetOperationExecution)appInfo.get(OPERATION_REQUEST_PN);
		}
		return exec;
	}

	/**
	 * @return the currentSession
	 */
	public CoreSession getCurrentSession() {
		return currentSession;
	}

	/**
	 * @param currentSession the currentSession to set
	 */
	public void setCurrentSession(CoreSession currentSession) {
		this.currentSession = currentSession;
	}

	/**
	 * @return the operation
	 */
	public Operation getOperation() {
		return operation;
	}

	/**
	 * @param operation the operation to set
	 */
	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	/**
	 * @return the binding
	 */
	public Binding getBinding() {
		return binding;
	}

	/**
	 * @param binding the binding to set
	 */
	public void setBinding(Binding binding) {
		this.binding = binding;
	}

}

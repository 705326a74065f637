/*
 * Generates a WAS consumer jar by driving the wsimport Ant task directly. Options are set as
 * dynamic attributes and nested binding elements rather than as a command line, so argsAsString is
 * empty and setArgs does nothing. A WASHelper supplies a temp output folder, which postProcess
 * packs into the target jar and then removes.
 */
package com.mellano.aif.repository.importer;

import com.mellano.aif.consumer.jaxws.JaxWsProxy;

import java.io.File;

import org.apache.tools.ant.DynamicConfigurator;
import org.apache.tools.ant.Task;

public class WAS7ClassBasedConsumerImporter extends PropertiesCumulatingTaskBasedImporter {
	
	protected WASHelper helper = null;
	
	/*@see com.mellano.aif.repository.importer.AbstractAntTaskConsumerGenerator#getTaskClassName()*/
	@Override
	protected String getTaskClassName() {
		return "com.sun.tools.ws.ant.WsImport";
	}

	/*@see com.mellano.aif.repository.importer.AbstractVendorBasedConsumerGenerator#getImporterType()*/
	@Override
	protected JaxWsProxy.JaxWsVendor getImporterType() {
		return JaxWsProxy.JaxWsVendor.WAS;
	}

	@Override
	protected void populateState(Task importer, WSDLImportingContext ctx, File outJar) throws Exception {
		setValue(importer, CommonProperties.OutJar, outJar);
		// A remote WSDL is passed as an ASCII URI string, a local one as a file path.
		String wsdl = ctx.isRemote() ? ctx.getWsdlFileOriginal().toASCIIString() : ctx.getWsdlFileOriginal().getPath();
		setValue(importer, CommonProperties.WsdlLocation, wsdl);
	}

	@Override
	protected void preProcess(Task importer, WSDLImportingContext ctx) throws Exception {
		// init reads WsdlLocation and OutJar from the collected properties, so this relies on
		// populateState having stored them first.
		helper = WASHelper.createInstance(ctx);
		helper.init(this);
		helper.preProcess(importer, ctx);
		
		DynamicConfigurator dc = (DynamicConfigurator) importer;
		// The task writes into the helper's temp folder, which postProcess later jars into outJar.
		dc.setDynamicAttribute("destdir", helper.tmpDir.getAbsolutePath());
		dc.setDynamicAttribute("wsdl", helper.wsdl);
		
		
		
		if(ctx !=null && ctx.getJaxwsContext() != null ){
			JaxWsWsdlImportingContext jaxwsContext = ctx.getJaxwsContext();
			
			if(jaxwsContext.isUseJaxWsExtension()){
				dc.setDynamicAttribute("extension", "true");
			}
			
			if(jaxwsContext.getPackageName() != null && jaxwsContext.getPackageName().length() > 0){
				dc.setDynamicAttribute("package", jaxwsContext.getPackageName());
			}
				
			// Each non-null binding file becomes its own nested binding element with a file
			// attribute.
			for(String bindingFile : jaxwsContext.getBindingFiles()) {
	            /*ant task binding option execution*/
				if(bindingFile != null) {
					DynamicConfigurator bdc = (DynamicConfigurator)dc.createDynamicElement("binding");
					bdc.setDynamicAttribute("file", bindingFile);
				}
	        }
		}
		
		// Runs last, after the task is configured; because argsAsString is empty, it adds no
		// arguments.
		super.preProcess(importer, ctx);
	}
	
	@Override
	protected void postProcess(Task importer, WSDLImportingContext ctx, boolean succeeded) throws Exception {

		// Only the helper runs here: on success it jars the temp folder, and in every case it
		// deletes it.
		helper.postProcess(importer, ctx, succeeded);
	}
	
	/*@see com.mellano.aif.repository.importer.PropertiesCumulatingTaskBasedImporter#setArgs(org.apache.tools.ant.Task, java.lang.String)*/
	@Override
	protected void setArgs(Task importer, String args) throws Exception {
	}

	@Override
	protected String argsAsString() {
		return "";
	}
}

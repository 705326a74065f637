/*
 * Runs the WAS wsimport main class through a Java task, feeding it a command line that WASHelper
 * builds from the collected properties and the JAX-WS context.
 */
package com.mellano.aif.repository.importer;

import com.mellano.aif.consumer.jaxws.JaxWsProxy;

import org.apache.tools.ant.Task;

public class WAS7MainBasedConsumerImporter extends JavaTaskBasedImporter {
	
	protected WASHelper helper = null;

	/*@see com.mellano.aif.repository.importer.JavaTaskBasedImporter#getMainClassname()*/
	@Override
	protected String getMainClassname() {
		return "com.sun.tools.internal.ws.WsImport";
	}

	/*@see com.mellano.aif.repository.importer.AbstractVendorBasedConsumerGenerator#getImporterType()*/
	@Override
	protected JaxWsProxy.JaxWsVendor getImporterType() {
		return JaxWsProxy.JaxWsVendor.WAS;
	}
	
	/*@see com.mellano.aif.repository.importer.JavaTaskBasedImporter#preProcess(org.apache.tools.ant.Task, com.mellano.aif.repository.importer.WSDLImportingContext)*/
	@Override
	protected void preProcess(Task importer, WSDLImportingContext ctx) throws Exception {
		// argsAsString dereferences helper, so it depends on this method having created and
		// initialized the helper first.
		helper = WASHelper.createInstance(ctx);
		helper.init(this);
		
		helper.preProcess(importer, ctx);
		
		super.preProcess(importer, ctx);
	}
	
	/*@see com.mellano.aif.repository.importer.JavaTaskBasedImporter#postProcess(org.apache.tools.ant.Task, com.mellano.aif.repository.importer.WSDLImportingContext, boolean)*/
	@Override
	protected void postProcess(Task importer, WSDLImportingContext ctx, boolean succeeded) throws Exception {
		// The helper packs and removes its temp folder before the parent's own post-processing
		// runs.
		helper.postProcess(importer, ctx, succeeded);
		super.postProcess(importer, ctx, succeeded);
	}
	
	/*@see com.mellano.aif.repository.importer.PropertiesCumulatingTaskBasedImporter#argsAsString()*/
	@Override
	protected String argsAsString() {
		String res = helper.formatCommandLine();
		return res;
	}
}

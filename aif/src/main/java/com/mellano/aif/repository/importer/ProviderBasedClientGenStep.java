/*
 * Runs one vendor-specific consumer generator for each vendor in the context's list. The pipeline
 * moves on to proxy generation only when all of them succeed.
 */
package com.mellano.aif.repository.importer;

import com.mellano.aif.LStr;
import com.mellano.aif.consumer.jaxws.JaxWsProxy;
import com.mellano.aif.exception.CodeGenerationException;
import com.mellano.aif.util.FileUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class ProviderBasedClientGenStep implements ImporterStep {

    /*
     * @see com.mellano.aif.repository.importer.ImporterStep#process(com.mellano.aif.repository.importer.WSDLImportingContext)
     */
    public void process(WSDLImportingContext ctx) throws Exception {
        
        List<JaxWsProxy.JaxWsVendor> vendors = ctx.getVendorList();
        /*this must be called after all classes have been recognized in all vendors*/
        try{
	        for(Iterator<JaxWsProxy.JaxWsVendor> itr = vendors.iterator(); itr.hasNext();) {
	        	
	        	AbstractVendorBasedConsumerGenerator generator = null;
	        	
	        	JaxWsProxy.JaxWsVendor vendor = itr.next();
	        		// WAS and WLS are the only vendors with a generator; any other value aborts
	        		// the whole loop with a localized error.
	        		if (vendor == JaxWsProxy.JaxWsVendor.WAS){
	        			generator = new WAS7ClassBasedConsumerImporter();
	        		} else if(vendor == JaxWsProxy.JaxWsVendor.WLS) {
	            		generator = new WL10BasedConsumerGenerator();
	            	} else {
	        	        	throw new CodeGenerationException(LStr.make("errVendorNotFound", vendor).toString());
	        	    }            	
	        	
	            // The temp folder path is fetched again for each generator.
	            String tempFolder = FileUtil.getTempFolder();
	            generator.importWSDL(ctx, tempFolder);
	            
	        }
        } catch(Throwable th) {
        	/*Clean up on failure*/
        	File wlJar = ctx.getTempConsumerGeneratedJar(JaxWsProxy.JaxWsVendor.WLS);
        	// On any failure, the consumer jars already recorded for both vendors are deleted if
        	// they exist, and then the original throwable is rethrown.
        	if(wlJar != null && wlJar.exists()) {
        		wlJar.delete();
        	}
        	File wasJar = ctx.getTempConsumerGeneratedJar(JaxWsProxy.JaxWsVendor.WAS);
        	if(wasJar != null && wasJar.exists()) {
        		wasJar.delete();
        	}
        	// Errors pass through unchanged; anything else is rethrown as an Exception to match
        	// the method's throws clause.
        	if(th instanceof Error) {
        		throw (Error) th;
        	}
        	throw (Exception) th;
        }
        
        //setting next step
        ctx.setNextStep(new GenerateJwsProxyStep());
        
    }
}

package com.mellano.aif.repository.importer;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.exception.CodeGenerationException;
import com.mellano.aif.util.ClassParsingProviderFactory;
import com.mellano.aif.util.ClassParsingToolProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Turns the classes found by the parser into AIF Interface models and stores the list on the
 * context result.
 */
public class ParseGeneratedCodeToAifModelStep implements ImporterStep {

    /*
     * @see com.mellano.aif.repository.importer.ImporterStep#process(com.mellano.aif.repository.importer.WSDLImportingContext)
     */
    public void process(WSDLImportingContext ctx) throws Exception {
    	/*Check if generation went with no errors and we can continue*/
    	if(ctx.hasVendors()) {
    		// With vendors, the parser reads classes from the temp folder, so that folder must
    		// exist. Without vendors, a consumer-generated jar is required instead.
    		if(ctx.getTempGenFolder() == null || !ctx.getTempGenFolder().exists()) {
    			throw new CodeGenerationException(LStr.make("errWsdlImpInvFoldLoc", ctx.getTempGenFolder() == null ? "null" : ctx.getTempGenFolder())
    					.toString());
    		}
    	} else if(!ctx.hasAnyConsumerGeneratedJar()) {
			throw new CodeGenerationException(LStr.make("errWsdlImpInvFoldLoc", ctx.getTempGenFolder())
					.toString());    		
    	}
    	
    	ClassParsingToolProvider tool = null;
		
    	/*We will need a tool to parse the class files; its kind depends on whether vendors are used*/
		if(!ctx.hasVendors()) {
			tool = ClassParsingProviderFactory.getAWSIClassParser();
		} else {
			// The parser must match where the artifacts came from: wsimport output for vendors,
			// the AWSI jar otherwise.
			tool = ClassParsingProviderFactory.getWsImportClassParser();
		}
		
		/*parse the artifacts*/
		tool.parse(ctx);
		
		/*Check if some classes were generated*/
		if(ctx.getClassesToImport().size() == 0) {
			/*Didn't find any class to import, we're done*/
			throw new CodeGenerationException(LStr.make("errWsdlImpModelConv")
					.toString());
		}
		
		/*Import the generated class into aif*/
		List<Interface> intfList = new ArrayList<Interface>();
        for(Iterator itr = ctx.getClassesToImport().iterator(); itr.hasNext();) {
        	Class<?> clazz = (Class<?>) itr.next();
        	// Each class gives one Interface. The same importer from the context then updates its
        	// attributes and descriptions before it joins the list.
        	Interface intf = ctx.getImporter().importInterfaceByClass(clazz, ctx);
            ctx.getImporter().updateInterfaceAttributes(intf, ctx);
            ctx.getImporter().updateDescriptions(intf, ctx);
            intfList.add(intf);
        }
        ctx.getResult().setModelInterface(intfList);
        
        // Only vendor-based imports go on to client generation. Without vendors, null is stored as
        // the next step.
        ProviderBasedClientGenStep nextStep = null;
        if(ctx.hasVendors()) {
        	nextStep = new ProviderBasedClientGenStep();
        }
        
        ctx.setNextStep(nextStep);
    }

}

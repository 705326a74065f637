/*
 * Pipeline step that runs the AWSI tool on the context's WSDL to build a consumer jar and
 * generated sources. It records both in the context and then sets ParseGeneratedCodeToAifModelStep
 * as the next step.
 */
package com.mellano.aif.repository.importer;

import com.mellano.aif.util.FileUtil;

import java.io.File;

public class AWSIConsumerGenerationStep implements ImporterStep {

    public void process ( WSDLImportingContext ctx) throws Exception {
		String wsdlFile = null;
		// Remote WSDLs are passed as an ASCII URI string, local ones as a file path.
		if(ctx.isRemote())
			wsdlFile = ctx.getWsdlFileOriginal().toASCIIString();
		else
			wsdlFile = ctx.getWsdlFileOriginal().getPath();
        
		File jarFile = FileUtil.createConsumerJarFile (ctx.getInterfaceId(), ctx.getAifRootFolder(), null);
		ctx.addConsumerGeneratedJar(null, jarFile);
		ctx.getResult().setGeneratedSourcesLocation(ctx.getAifOutFolder());
        
		//using AWSI Tool generate consumer code
		ImportingToolMethodProvider tool = ImportingToolMethodFactory.getAWSIImporterTool();
		// Set JVM-wide before the tool runs, so it remains set for any later code in the process.
		System.setProperty("awsi.emitter.noExit", "true");
		// -nw is passed only when isNoWrap is set; otherwise an empty argument takes its place.
		tool.exec(ctx, "-w", wsdlFile, "-o", jarFile.getCanonicalPath(), "-d", ctx.getAifOutFolder().getCanonicalPath(), ctx.isNoWrap ? "-nw" : "");
		
		//move to next step
		ctx.setNextStep(new ParseGeneratedCodeToAifModelStep());
	}
}

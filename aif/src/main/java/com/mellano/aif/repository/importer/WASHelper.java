/*
 * Carries per-run state for WAS wsimport runs. It takes the WSDL location, output jar and package
 * name from an importer's collected properties, creates a temp output folder and formats the
 * wsimport command line. After the run it jars that folder into the output jar. The expected call
 * order is createInstance, init, preProcess, formatCommandLine as needed, then postProcess.
 */
package com.mellano.aif.repository.importer;

import com.mellano.aif.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Jar;

/*TODO: the stuff below is definitely not a code generator, but rather a runner
 * hence in can be used with variety of tools and not only with the wsimport
 * Deal with it later, if needed
 */
public class WASHelper {
	
	/*@hook
	 * This is a hook that allows to substitute the helper implementation*/
	protected static Class<WASHelper> extenderToBeUsed = null;
	
	protected String wsdl = null;
    protected File outJar = null;
    
    /**
     * Created in preProcess, used as the -d target and as the jar base directory, and deleted in
     * postProcess.
     */
    protected File tmpDir = null;
    
    protected String packageName = null;
    protected List<String> bindingFiles = null;
    
    protected WSDLImportingContext ctx;
    
	static protected WASHelper createInstance(WSDLImportingContext ctx) throws Exception {
		// When a subclass is registered in extenderToBeUsed, it is created through its no-argument
		// constructor instead of this one.
		WASHelper helper = extenderToBeUsed != null ? extenderToBeUsed.newInstance() : new WASHelper(ctx);
		return helper;
	}
	
	protected WASHelper(WSDLImportingContext ctx){
		this.ctx=ctx;
	}
	
	protected void init(PropertiesCumulatingTaskBasedImporter imported) {
		wsdl = imported.getProperty(AbstractAntTaskConsumerGenerator.CommonProperties.WsdlLocation);
		String outJarPath = imported.getProperty(AbstractAntTaskConsumerGenerator.CommonProperties.OutJar);
		outJar = new File(outJarPath);
        packageName = imported.getProperty(AbstractAntTaskConsumerGenerator.CommonProperties.PackageName);	
        bindingFiles = new ArrayList<String>();
	}
	
	protected void preProcess(Task importer, WSDLImportingContext ctx) throws Exception {
		tmpDir = FileUtil.createTempFolder();
		if(ctx !=null && ctx.getJaxwsContext() != null ){
			for(String bindingFile : ctx.getJaxwsContext().getBindingFiles()){
					bindingFiles.add(bindingFile);
        	}
		}
	}
	
	/**@return command line string */
	protected String formatCommandLine() {
		StringBuilder sb = new StringBuilder();
		
		for(String bindingFile : bindingFiles) {
            /*command line binding option execution*/
            sb.append("-b ");
    		sb.append("'").append(bindingFile).append("' ");
        }

        if(packageName != null && packageName.length() > 0) {
            sb.append("-p ");
            sb.append(packageName).append(" ");
        }
		
		if(ctx !=null && ctx.getJaxwsContext() != null ){
        	if(ctx.getJaxwsContext().isUseJaxWsExtension()){
        		sb.append("-extension ");
        	}
        }
		
        sb.append("-d ");
		String outPath = tmpDir.getAbsolutePath();
		sb.append(" '").append(outPath).append("'");
		sb.append(" '").append(wsdl).append("'");
		
		String cmd = sb.toString();

		return cmd;
	}
	
	protected void postProcess(Task importer, WSDLImportingContext ctx, boolean succeeded) throws Exception {
		try {
			if(succeeded) {
				Task packerTask = importer.getProject().createTask("jar");
				Jar packer = (Jar)(Object)packerTask;
				packer.setDestFile(outJar);
				packer.setBasedir(tmpDir);
				packer.execute();
			}
		} finally {
			// A failed cleanup is only reported on the console and swallowed, so it never replaces
			// the jar result or an exception already in flight.
			try {
				FileUtil.rm(tmpDir);
			} catch(Throwable th) {
				System.out.println("------");
				System.out.println("Warning: failed to clean up:");
				th.printStackTrace();
				System.out.println("------");
			}
		}
	}

		
}

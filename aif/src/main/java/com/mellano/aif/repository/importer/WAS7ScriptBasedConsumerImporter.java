package com.mellano.aif.repository.importer;

import com.mellano.aif.consumer.jaxws.JaxWsProxy;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.tools.ant.Task;

public class WAS7ScriptBasedConsumerImporter extends ExecTaskBasedImporter {
	
	protected WASHelper helper = null;
	
	/**
	 * Any failure while finding or resolving the script counts as unavailable, so this never
	 * throws.
	 */
	public boolean isAvailable() {
		boolean available = false;
		try {
			String path = findExecutable();
			File exe = path == null ? null : new File(path);
			exe = (exe == null) ? null : exe.getCanonicalFile();
			available = (exe==null) ? false : exe.exists();
		} catch(Throwable th) {
			/*do nothing*/
			available = false;
		}
		return available;
	}

	/*@see com.mellano.aif.repository.importer.ExecTaskBasedImporter#findExecutable(java.lang.ClassLoader)*/
	protected String findExecutable(ClassLoader cl) throws Exception {
		/*TODO: somehow it must rely on a different implementation on windows*/
		URL resURL = null;
		String[] extensions = knownExtensions();
		int len = extensions==null? 0 : extensions.length;
		
		File exe = null;
		// The loop stops at the first match and tries extensions in knownExtensions order. If both
		// bin/wsimport and bin/wsimport.bat qualify, the one with no extension wins.
		for(int i=0; i< len && exe==null; i++) {
			String resname = "bin/wsimport" + extensions[i];
			/*We take the risk of getting the wrong wsimport, but it is unlikely, since wasprofile must sit next to it*/
			resURL = cl.getResource(resname);
			
			if(resURL != null) {
				// The file part of a resource URL may be percent-encoded, for example
				// "Program%20Files", so it is decoded into a path. If decoding fails, the raw
				// string is kept.
				String filepath = resURL.getFile();
				try {
					filepath = URLDecoder.decode(filepath,"UTF-8");
				} catch(Throwable th) {
					/*do nothing*/
				}
				File f = new File(filepath);
				File dir = f.getParentFile();
				/*get wasprofile.bat/.sh*/
				String wasprofileScriptName = "wasprofile" + extensions[i];
				
				// A match counts only if a wasprofile script with the same extension sits in the
				// same directory, for example bin/wsimport.sh next to bin/wasprofile.sh.
				File wasprofile = new File(dir, wasprofileScriptName);
				if(wasprofile.exists()) {
					exe = f;
				}
			}
		}
		// Null when no extension matched.
		String str = exe == null ? null :exe.getCanonicalPath();
		/*TODO: check if the exe file is really executable
		 * The logic might be like this:
		 * check if there is a .bat file (must if we are on windows)
		 * check if there is a .sh file and - on unix check if it is exec
		 * 
		 * Alternatively, we can call the exec and see what happens (wouldn't be as robust)
		 */
		
		return str;
	}
	
	/**
	 * List the recognized file extensions in the order of preference.
	 * Amongst other things, this is what determines the priorities for selecting WAS executables.
	 * In particular on unix, it gives preference to the sh file to the ksh one.
	 * @return list of extensions, possibly, empty (%ext%=='')
	 */
	protected String[] knownExtensions() {
        /*the empty extension is always needed*/
        String[] extensions = new String[] {"", ".bat", ".cmd", ".exe", ".sh", ".ksh"};
		return extensions;
	}

	/*@see com.mellano.aif.repository.importer.ExecTaskBasedImporter#preProcess(org.apache.tools.ant.Task, com.mellano.aif.repository.importer.WSDLImportingContext)*/
	@Override
	protected void preProcess(Task importer, WSDLImportingContext ctx) throws Exception {
		helper = WASHelper.createInstance(ctx);
		helper.init(this);
		
		// The helper is set up before super.preProcess because argsAsString reads it.
		helper.preProcess(importer, ctx);
		
		super.preProcess(importer, ctx);
	}

	/*@see com.mellano.aif.repository.importer.ExecTaskBasedImporter#postProcess(org.apache.tools.ant.Task, com.mellano.aif.repository.importer.WSDLImportingContext, boolean)*/
	@Override
	protected void postProcess(Task importer, WSDLImportingContext ctx, boolean succeeded) throws Exception {
		 // The helper's cleanup is in finally, so it runs even if the superclass postProcess
		 // throws.
		 try {
			super.postProcess(importer, ctx, succeeded);
		} finally {
			helper.postProcess(importer, ctx, succeeded);
		}
	}

	/*@see com.mellano.aif.repository.importer.ExecTaskBasedImporter#argsAsString()*/
	@Override
	protected String argsAsString() {
		String cmd = helper.formatCommandLine();
		return cmd;
	}

	/*@see com.mellano.aif.repository.importer.AbstractVendorBasedConsumerGenerator#getImporterType()*/
	@Override
	protected JaxWsProxy.JaxWsVendor getImporterType() {
		return JaxWsProxy.JaxWsVendor.WAS;
	}
	
}

package com.mellano.aif.repository.importer;

import com.mellano.aif.exception.CodeGenerationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

/**
 * this abstract class implements common logic for java based tools. (implement java based, not properties based )
 * Implementing class should override getMainClassname() method, in order to ensure proper invocation
 * of relevant java tool.
 *
 */
public abstract class JavaTaskBasedImporter extends PropertiesCumulatingTaskBasedImporter {
	
	/**
	 * Set only on forked runs; holds the forked process output until postProcess reads and deletes
	 * it.
	 */
	protected File tmpErrLog = null;
	
    /**
     * @return Java main class for the tool that this Importer is based on.
     */
    protected abstract String getMainClassname();
    
    /**
     * @return true fork required for generation/emittion
     */
    protected boolean forkRequired() {
		return false;
	}
    
    protected void setArgs(Task importer, String args) throws Exception {
    	reflectiveSetValue(importer, "args", args);
    }
    
    protected void preProcess(Task importer, WSDLImportingContext ctx) throws Exception{
    	super.preProcess(importer, ctx);
    	// Only a forked run gets its own classpath and a temporary output file that captures error
    	// output.
    	if (forkRequired()) {
    		Project proj = importer.getProject();
        	// classpath
    		//     - add the paths if we fork
    		Path path = createProjectPath(proj);
    		reflectiveSetValue(importer, "classpath", path);
    		// error output file
    		tmpErrLog = File.createTempFile(getClass().getSimpleName(), "_err");
    		reflectiveSetValue(importer, "output", tmpErrLog);
    	}
    }
    
    protected void postProcess(Task importer,
			WSDLImportingContext ctx, boolean succeded) throws Exception {
    	// The finally block runs even when super.postProcess throws; an exception thrown from it
    	// then replaces the original one.
    	try {
    		super.postProcess(importer, ctx, succeded);
		} finally {
			// on failure of a forked run, throw an exception carrying the
			// error output of the forked process, if any
			CodeGenerationException ex = null;
			// The log is read before it is deleted; an empty log leaves the original outcome
			// unchanged.
			if ( (!succeded) && forkRequired() && tmpErrLog != null && tmpErrLog.length()>0) {
				ex = loadReplacingEx(tmpErrLog);
			}
			// cleanup
			if (tmpErrLog != null) {
				// Delete failures are ignored so they cannot hide the exception built from the
				// log.
				try {
					tmpErrLog.delete();
				} catch (Throwable th) { 
					/* ignore */ 
				}
			}
			if (ex != null) {
				throw ex;
			}
		}
	}

    /**
	 * Load information from log file
	 * 
	 * @param log error output file
	 * @return exception holding the log content, or null if it could not be read
	 */
	protected CodeGenerationException loadReplacingEx(File log) {
		// Any read failure is only printed, and null is returned, so the caller throws nothing
		// extra.
		CodeGenerationException ex = null;
		try {
			PrintWriter pw = null;
			FileReader fr = new FileReader(log);
			BufferedReader br = new BufferedReader(fr);
			StringWriter sw = new StringWriter();
			pw = new PrintWriter(sw);
			// read file
			String line = br.readLine();
			while(line!=null){
				pw.println(line);
				line = br.readLine();
			}
			pw.flush();
			fr.close(); // close
			// create our exception holding the log content
			String msg = sw.toString();
			ex = new CodeGenerationException(msg);
		} catch (Throwable th) {
			System.err.println("Ignoring exception repalcing failure:");
			th.printStackTrace();
		}
		return ex;
	}

	/**
	 * Builds an Ant "java" task that runs getMainClassname() with failonerror set, forking only if
	 * forkRequired().
	 */
	protected Task getTaskInstance(Project proj) throws Exception{
        Task task = proj.createTask("java");
        // class
        String targetClass = getMainClassname();
        // classpath
        Path classPath = createProjectPath(proj);
        reflectiveSetValue(task, "classpath", classPath);
        // class name
        reflectiveSetValue(task, "classname", targetClass);
        // fail on error
        reflectiveSetValue(task, "failonerror", true);
        // fork
        boolean dofork = forkRequired();
        reflectiveSetValue(task, "fork", dofork);
        return task;
    }
}

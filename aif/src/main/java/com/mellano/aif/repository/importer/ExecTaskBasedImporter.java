/*
 * Runs an import through Ant's exec task. preProcess sends the process output to a project
 * property and turns on failonerror, setArgs finds the executable from the combined class loader
 * and passes the argument line, and postProcess prints whether the import succeeded along with the
 * captured output. setArgs casts the task to ExecTask, so getTaskInstance must return one.
 */
package com.mellano.aif.repository.importer;

import com.mellano.aif.LStr;
import com.mellano.aif.util.ClassUtil;

import java.net.URLClassLoader;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.ExecTask;
import org.apache.tools.ant.types.Commandline;

public abstract class ExecTaskBasedImporter extends PropertiesCumulatingTaskBasedImporter {

    /**
     * Name of the Ant project property that preProcess sets as the exec output property and that
     * postProcess reads back.
     */
    public static String OUTPROP_PN = "execTaskOut";
    
    /**
     * Tries to find out the appropriate executable,
     * based on the CLASSPATH content
     * @param cl The class loader to consult
     * @return The path to the executable
     * @throws Exception
     */
    protected abstract String findExecutable(ClassLoader cl) throws Exception;
    
    /**
     * Asks the subclass to locate the executable through the combined class loader and throws a
     * localized exception when it returns null.
     */
    protected String findExecutable() throws Exception {
        String res = null;
        URLClassLoader cl = ClassUtil.getCombinedLoader(false);
        res = findExecutable(cl);
        if (res == null) {
            if ( res == null ) {
                throw new Exception(LStr.make("errWasHomeNotFound").toString());
            }
        }
        return res;
    }
    
    protected Task getTaskInstance(Project proj) throws Exception {
        Task execTask = proj.createTask ("exec");
        return execTask;
    }
    
    protected void preProcess(Task importer, WSDLImportingContext ctx)throws Exception{
        super.preProcess(importer, ctx);
        reflectiveSetValue(importer, "outputproperty", OUTPROP_PN); //$NON-NLS-1$
        reflectiveSetValue(importer, "failonerror", true); //$NON-NLS-1$
    }
    
    protected void postProcess
        (Task importer, WSDLImportingContext ctx, boolean succeeded) 
    throws Exception {
        String msg = succeeded ? "Import has succeeded" : "Import has failed"; //$NON-NLS-1$ //$NON-NLS-2$
        System.out.println(msg);
        // The captured output is read from the project property named in preProcess; a null task
        // or an unset property prints nothing further.
        String out = importer == null ? null : 
            importer.getProject().getProperty(OUTPROP_PN);
        if (out != null) {
            System.out.println(out);
        }
    }
    
    protected void setArgs(Task importer, String args) throws Exception {
        ExecTask exec = (ExecTask)importer;
        String execName = findExecutable();
        exec.setExecutable(execName);
        Commandline.Argument arg = exec.createArg();
        // Ant splits the line into separate arguments on whitespace, keeping quoted parts
        // together.
        arg.setLine(args);
    }
}

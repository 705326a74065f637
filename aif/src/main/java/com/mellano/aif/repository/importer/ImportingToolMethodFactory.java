/*
 * Hands out ImportingToolMethodProvider instances that run code generators by reflection: the
 * JAX-WS wsimport tool, loaded through FileUtil.loadToolsClass and instantiated, or the AWSI
 * WSBuilder, loaded with Class.forName and called through static methods. Each provider resolves
 * its class in the constructor and passes any failure to WsdlImporter.handleError instead of
 * throwing, leaving its field null so exec later returns without running anything. The exec-based
 * wsimport variant always throws.
 */
package com.mellano.aif.repository.importer;

import com.mellano.aif.util.ClassUtil;
import com.mellano.aif.util.FileUtil;
import com.mellano.aif.util.SecurityUtil;

import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;

/**
 * use this factory to obtain tool invocation methods.
 *
 */
public class ImportingToolMethodFactory {

    public static final String WSIMPORT_TOOL_CLS = "com.sun.tools.ws.WsImport";
    public static final String AWSI_TOOL_CLS = "mellano.awsi.generator.WSBuilder";
    /**
     * Parameter type of WSBuilder.generate, looked up only when exec gets a single argument.
     */
    public static final String AWSI_PARAMS_CLS = "mellano.awsi.generator.WSGenerationParamDescriptor";

	/**
	 * obtain method that can call java wsimport tools via public API.
	 *
	 * @return provider invoking wsimport through its API
	 */
	public static ImportingToolMethodProvider getWSImportToolByAPI() throws InstantiationException {
        return new WsImportToolByAPIImpl();
	}

	/**
	 * calling java wsimport tool via exec method of OS is not implemented.
	 *
	 * @return never returns; always throws UnsupportedOperationException
	 */
	public static ImportingToolMethodProvider getWSImportToolByExec() throws InstantiationException {
		throw new UnsupportedOperationException("Not implemented");
	}

    public static ImportingToolMethodProvider getAWSIImporterTool() throws InstantiationException {
        return new AWSIImportTool();
    }

    protected static class AWSIImportTool implements ImportingToolMethodProvider {

        private Class toolCls;

        public AWSIImportTool(){
            try {
                toolCls = Class.forName(AWSI_TOOL_CLS);
            }catch (Throwable cause){
                WsdlImporter.handleError(cause);
            }
        }


        /**
         * With more than one argument all are copied into a String[] for the static main, so each
         * must be a String or System.arraycopy throws ArrayStoreException, which handleError
         * receives. With one argument it is passed to the static generate method taking the
         * descriptor class.
         */
        public void exec(WSDLImportingContext ctx, Object... arguments) {
            try {
                if(toolCls==null || arguments==null){
                    return;
                }
                Method mtd = null;
                if(arguments.length>1){
                    mtd = toolCls.getMethod("main", new Class[]{String[].class});
                    String[] dest = new String[arguments.length];
                    System.arraycopy(arguments, 0, dest, 0, arguments.length);
                    mtd.invoke(null, new Object[]{dest});
                }else{
                    Class paramsClass = Class.forName(AWSI_PARAMS_CLS);
                    mtd = toolCls.getMethod("generate", new Class[]{paramsClass});
                    mtd.invoke(null, new Object[]{arguments[0]});
                }
            } catch (Throwable cause) {
                WsdlImporter.handleError(cause);
            }
        }
    }

    protected static class WsImportToolByAPIImpl implements ImportingToolMethodProvider {

        private Object tool;

        /**
         * WsImport is instantiated once here; exec later calls main on this instance.
         */
        public WsImportToolByAPIImpl(){
            try {
                Class toolClass = FileUtil.loadToolsClass(WSIMPORT_TOOL_CLS);
                tool = toolClass.newInstance();
            } catch (Exception cause) {
                WsdlImporter.handleError(cause);
            }
        }

        
        /**
         * Runs WsImport.main inside SecurityUtil.execWithoutSystemExit, swapping the system
         * classpath for ClassUtil's combined one for the duration; the finally restores the old
         * value even when main throws.
         */
        public void exec(final WSDLImportingContext ctx, final Object... arguments) {
        final Object localTool = tool;
            try {
               PrivilegedExceptionAction action = new PrivilegedExceptionAction(){
                    public Object run() throws Exception{				
                        Method mtd = localTool.getClass().getMethod("main", new Class[]{String[].class});  
                        /* replace classpath */
                        String newCp = ClassUtil.getCombinedClasspath(false);
                        String oldCp = ClassUtil.setSystemClasspath(newCp, true); 
                        try {
                        	// Wrapping arguments in an Object[] passes the whole array as main's
                        	// single String[] parameter, which holds because callers build it as a
                        	// String[].
                        	mtd.invoke(localTool, new Object[]{arguments});
                        } finally {
                        	ClassUtil.setSystemClasspath(oldCp, false); /* restore old classpath */
                        }

                       return null;
                    }
                };
                
                // Checked only after the action is built, so a failed constructor or null
                // arguments make exec return without running the tool.
                if(tool==null || arguments==null){
                    return;
                }
                SecurityUtil.execWithoutSystemExit(action); 

            } catch (Exception e) {
                WsdlImporter.handleError(e);
            }
        }
    }
}

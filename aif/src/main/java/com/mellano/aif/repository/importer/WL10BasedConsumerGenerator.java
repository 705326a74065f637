/*
 * Generates a WebLogic JAX-WS consumer jar by running the nested executor's main in a forked
 * process. argsAsString turns the collected properties into "key value" pairs. main reads them
 * back and sets each one on a ClientGenTask instance by reflection, expanding binding lists into
 * one file each, and then executes the task.
 */
package com.mellano.aif.repository.importer;

import com.mellano.aif.consumer.jaxws.JaxWsProxy;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

public class WL10BasedConsumerGenerator extends JavaTaskBasedImporter {
	
	/*@see com.mellano.aif.repository.importer.AbstractVendorBasedConsumerGenerator#getImporterType()*/
	@Override
	protected JaxWsProxy.JaxWsVendor getImporterType() {
		return JaxWsProxy.JaxWsVendor.WLS;
	}
	
	/*@see com.mellano.aif.repository.importer.AbstractAntTaskConsumerGenerator#getWsType()*/
	@Override
	protected String getWsType() {
		return "JAXWS";
	}

	/*@see com.mellano.aif.repository.importer.JavaTaskBasedImporter#getMainClassname()*/
	@Override
	protected String getMainClassname() {
		return WL10BasedConsumerGenerator_Executor.class.getName();
	}
	
	/**
	 * @return true if it is wanted to run the process separately (isolate class loading)
	 */
	@Override
	protected boolean forkRequired() {
		return true;
	}

	/*@see com.mellano.aif.repository.importer.PropertiesCumulatingTaskBasedImporter#argsAsString()*/
	@Override
	protected String argsAsString() {
        StringBuilder sb = new StringBuilder();
        // Created only for its property-name mapping.
        WL10BasedConsumerGenerator_Executor executor = new WL10BasedConsumerGenerator_Executor();
        CommonProperties[] props = CommonProperties.values();
        // A property is emitted only when it has a value and the executor maps it to a task
        // attribute. Example: WsdlLocation "/my dir/s.wsdl" becomes wsdl "/my dir/s.wsdl" followed
        // by a space, quoted because the value contains a space.
        int len = props == null ? 0 : props.length;
        for(int i=0; i<len; i++) {
        	CommonProperties prop = props[i];
        	String val = this.getProperty(prop);
        	String propKey = executor.getPropertyName(prop);
        	if(val == null || propKey == null) {
        		continue;
        	}
        	if(val.indexOf(' ') != -1 || val.indexOf('\t')!=-1) {
        		val = "\"" + val + "\"";
        	}
        	sb.append(propKey).append(" ").append(val).append(" ");
        }
        String cmd= sb.toString();
        return cmd;
	}
	
	public static class WL10BasedConsumerGenerator_Executor extends AbstractAntTaskConsumerGenerator {
		
		private static final String OPT_BINDING = "binding";
		
		public static void main(String[] args) throws Exception {
			try {
				WL10BasedConsumerGenerator_Executor executor = new WL10BasedConsumerGenerator_Executor();
				Task task = executor.getTask();
				
				/*arguments come as key/value pairs*/
				int len = args==null ? 0 : args.length;
				for(int i=0; i<len; i++) {
					String key = args[i];
					i++;
					String val = args[i];
					
					if(OPT_BINDING.equals(key)) {
						// setValue flattened the list with the separator; "a.xml_;_b.xml_;_"
						// splits into a.xml and b.xml, because Pattern.split drops the trailing
						// empty string.
						String[] bindingFiles = BINDING_FILE_PATTERN.split(val);
						for(String bindingFile: bindingFiles) {
							executor.reflectiveAddFile(task, key, bindingFile);
						}
					} else {
						executor.reflectiveSetValue(task, key, val);
					}
					
				}
				task.execute();
			} catch (Throwable th) {
				// The failure is printed, then rethrown unchanged as an Error or an Exception.
				th.printStackTrace();
				if(th instanceof Error){
					throw (Error)th;
				}
				if(th instanceof Exception) {
					throw (Exception)th;
				}
				/*We never reach this*/
			}
		}
		
		/*@see com.mellano.aif.repository.importer.AbstractAntTaskConsumerGenerator#getTaskClassName()*/
		@Override
		protected String getTaskClassName() {
			return "weblogic.wsee.tools.anttasks.ClientGenTask";
		}
		
		/*@see com.mellano.aif.repository.importer.AbstractAntTaskConsumerGenerator#getPropertyName(com.mellano.aif.repository.importer.AbstractAntTaskConsumerGenerator.CommonProperties)*/
		@Override
		protected String getPropertyName(CommonProperties property) {
			String res = null;
			
			if(property==CommonProperties.OutJar) {
				res = "destfile";
			} else if(property==CommonProperties.WsdlLocation) {
				res = "wsdl";
			} else if(property==CommonProperties.WsType) {
				res = "type";
			} else if(property==CommonProperties.PackageName) {
				res = "packageName";
			} else if(property==CommonProperties.Binding) {
				res = "binding";
			} else {
				// Properties without a mapping return null and are skipped by argsAsString.
				res = null;
			}
			return res;
		}
		
		/*@see com.mellano.aif.repository.importer.AbstractAntTaskConsumerGenerator#getTaskInstance(org.apache.tools.ant.Project)*/
		@Override
		protected Task getTaskInstance(Project proj) throws Exception {
			Task wlImportTask = super.getTaskInstance(proj);
			Path projCP = this.createProjectPath(proj);
			// The task runs inside this process instead of forking again. The classpath comes from
			// the project path, and failonerror makes a failed generation throw out of execute.
			reflectiveSetValue(wlImportTask,"fork", false);
			reflectiveSetValue(wlImportTask,"classpath", projCP);
			reflectiveSetValue(wlImportTask,"failonerror", true);
			reflectiveSetValue(wlImportTask,"verbose", true);
			return wlImportTask;
		}
		
		/*@see com.mellano.aif.repository.importer.AbstractVendorBasedConsumerGenerator#getImporterType()*/
		@Override
		protected JaxWsProxy.JaxWsVendor getImporterType() {
			return JaxWsProxy.JaxWsVendor.WLS;
		}

	}
	
}

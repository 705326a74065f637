/*
 * Base for Ant-task importers that collect each property as a string in a per-thread map and read
 * it back later through getProperty. Arrays are flattened into one string joined by a separator
 * that the forked executor can split again. preProcess runs the parent's preparation, then has the
 * subclass serialize the collected options with argsAsString and pass them to the task through
 * setArgs.
 */
package com.mellano.aif.repository.importer;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.tools.ant.Task;

abstract public class PropertiesCumulatingTaskBasedImporter extends AbstractAntTaskConsumerGenerator {
	
	private static final String BINDING_FILE_SEPARATOR = "_;_";
    
    public static final Pattern BINDING_FILE_PATTERN = Pattern.compile(BINDING_FILE_SEPARATOR);
    
	/**
	 * Each thread gets its own map, so importers running on different threads never see each
	 * other's properties.
	 */
	protected ThreadLocal<Map<String, String>> optionsMap = new ThreadLocal<Map<String, String>>() {
		protected Map<String, String> initialValue() {
			return new HashMap<String, String>();
		}
	};
	
	
	abstract protected void setArgs(Task importer, String args) throws Exception;
	
	/** @return serialized representation of config (eg, command line) */
	abstract protected String argsAsString();
	
	/*@see com.mellano.aif.repository.importer.AbstractAntTaskConsumerGenerator#preProcess(org.apache.tools.ant.Task, com.mellano.aif.repository.importer.WSDLImportingContext)*/
	protected void preProcess(Task importer, WSDLImportingContext ctx) throws Exception {
		super.preProcess(importer, ctx);
		// Called only to create this thread's map before argsAsString reads from it.
		getPropsMap();
		String args = argsAsString();
		setArgs(importer, args);
	}
	
	/*@see com.mellano.aif.repository.importer.AbstractAntTaskConsumerGenerator#setValue(org.apache.tools.ant.Task, java.lang.String, java.lang.Object)*/
	protected void setValue(Task importer, String property, Object value) throws Exception {
		Map<String, String> props = this.getPropsMap();
		String strval = null;
		// Example: {"a.xml", null, "b.xml"} becomes "a.xml_;_b.xml_;_"; null items are skipped and
		// a separator follows every item, the last one included.
		if(value instanceof Object[]) {
			StringBuilder sb = new StringBuilder();
			for(Object obj: (Object[]) value) {
				if(obj != null) {
					sb.append(obj.toString()).append(BINDING_FILE_SEPARATOR);
				}
			}
			strval = sb.toString();
		} else {
			strval = value==null ? null : value.toString();
		}
		props.put(property, strval);
	}

	protected String getProperty(CommonProperties property) {
		return this.getProperty(property.name());
	}

	protected String getProperty(String property) {
		Map<String, String> props = getPropsMap();
		String val = props.get(property);
		return val;
	}

	protected Map<String, String> getPropsMap() {
		Map<String, String> props = optionsMap.get();
		return props;
	}

}

/*
 * Holds the JAX-WS import options (binding file names, the extension flag and a target package)
 * that the WAS importers turn into wsimport task attributes or command-line switches.
 */
package com.mellano.aif.repository.importer;

import java.util.ArrayList;
import java.util.List;

public class JaxWsWsdlImportingContext {

    protected List<String> bindingFiles = new ArrayList<String>();
    
    protected boolean useJaxWsExtension;
    
    protected String packageName;

    public JaxWsWsdlImportingContext() {
    	bindingFiles = new ArrayList<String>();
    }

    /**
     * Returns a new array on each call, so callers cannot change the stored list through it; null
     * entries that were added are kept.
     */
    public String[] getBindingFiles() {
    	return bindingFiles.toArray(new String[0]);
    }

    public void addBindingFile(String bindingFile) {
    	bindingFiles.add(bindingFile);
    }

    public String getPackageName() {
    	return packageName;
    }

    public void setPackageName(String packageName) {
    	this.packageName = packageName;
    }

	public boolean isUseJaxWsExtension() {
		return useJaxWsExtension;
	}

	public void setUseJaxWsExtension(boolean useJaxWsExtension) {
		this.useJaxWsExtension = useJaxWsExtension;
	}
}

/*
 * A mutable holder for the outcome of a WSDL import: the imported model interfaces and the
 * generated sources folder. It is created empty by the importer and handed to the importing
 * context for filling.
 */
package com.mellano.aif.repository.importer;

import com.mellano.aif.datamodel.Interface;

import java.io.File;
import java.util.List;

/**
 * Holds the results of the WSDL import process:
 * the imported model interfaces and the location of the generated sources.
 */
public class WsdlImporterResult {

	private Interface[] modelInterfaceArr = null;
	private File generatedSourcesLocation = null;

	public File getGeneratedSourcesLocation() {
		return generatedSourcesLocation;
	}

	public void setGeneratedSourcesLocation(File clientSideJar) {
		generatedSourcesLocation = clientSideJar;
	}

	public Interface[] getModelInterfaceArray() {
		return modelInterfaceArr;
	}

	public void setModelInterface(Interface[] modelInterfaceArr) {
		this.modelInterfaceArr = modelInterfaceArr;
	}

    /**
     * Copies the list into a new array, so later changes to the list do not reach the result.
     */
    public void setModelInterface(List<Interface> modelInterfaceList) {
        this.modelInterfaceArr = modelInterfaceList.toArray(new Interface[0]);
    }

    /**
     * Prints one line per model interface and the generated location's file name, skipping each
     * part when it is unset.
     */
    public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("---------------------WsdlImporterResult--------------------");
		Interface[] arr = this.getModelInterfaceArray();
		if (arr != null) {
			for (int i = 0; i < arr.length; i++) {
				buff.append("\n\tModel Interface:" + arr[i]);
			}
		}
		if (getGeneratedSourcesLocation() != null) {
			buff.append("\n\tWeb Servic client side JAR:" + getGeneratedSourcesLocation().getName());
		}
		buff.append("---------------------WsdlImporterResult--------------------");

		return buff.toString();
	}

}

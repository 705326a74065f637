/*
 * Defines how a process signature is read from a project file path.
 */
package com.mellano.aif.datamodel.process;

import java.io.FileNotFoundException;

public interface BusinessProcessIntrospector {
	public ProcessSignature getProcessSignature(String peprojFilePath)
			throws FileNotFoundException, ProcessImportException;
}	// interface BusinessProcessIntrospector

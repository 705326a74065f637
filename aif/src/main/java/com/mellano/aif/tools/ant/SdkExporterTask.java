package com.mellano.aif.tools.ant;

import com.mellano.aif.datamodel.ValidType;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.tools.AdtGenUtil;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant task that exports the file repository into the SDK file. fileRepositoryDir and targetSdkFile
 * are required, and projDir is optional.
 */
public class SdkExporterTask extends Task {
	/**
	 * Passed unchanged to the repository before export; it stays 0 unless the build sets it.
	 */
	protected int customizationLevel = 0;
	/** the object repository path */
	protected File fileRepositoryDir = null;
	/** the sdk zip file to be generated */
	protected File targetSdkFile = null;

	protected File projDir = null;

	/**
	 * get the customization level, default is 0
	 */
	public int getCustomizationLevel() {
		return customizationLevel;
	}

	/**
	 * 
	 * set the customization level, default is 0
	 */
	public void setCustomizationLevel(int customizationLevel) {
		this.customizationLevel = customizationLevel;
	}

	/**
	 * get the file repository dir
	 * 
	 * @return the file repository dir
	 */
	public File getFileRepositoryDir() {
		return fileRepositoryDir;
	}

	/**
	 * set the file repository dir
	 * 
	 * @param fileRepositoryDir
	 */
	public void setFileRepositoryDir(File fileRepositoryDir) {
		this.fileRepositoryDir = fileRepositoryDir;
	}

	/**
	 * get the target sdk file to be generated
	 * 
	 * @return the target sdk file
	 */
	public File getTargetSdkFile() {
		return targetSdkFile;
	}

	/**
	 * set the target sdk file to be generated
	 * 
	 * @param sdkFile
	 */
	public void setTargetSdkFile(File sdkFile) {
		this.targetSdkFile = sdkFile;
	}

	/**
	 * <code>projDir</code> the root directory used to fill out description
	 * property
	 */
	public void setProjDir(File dir) {
		this.projDir = dir;
	}

	/**
	 * @return stored projDir
	 */
	public File getProjDir() {
		return projDir;
	}

	/**
	 * task execution
	 */
	@Override
	public void execute() throws BuildException {
		// check that "fileRepositoryDir" is defined
		if (fileRepositoryDir == null) {
			throw new BuildException("fileRepositoryDir is not defined");
		}

		// check that "targetSdkFile" is defined
		if (targetSdkFile == null) {
			throw new BuildException("targetSdkFile is not defined");
		}

		try {
			// create the "FileRepository"
			FileRepository fr = new FileRepository(fileRepositoryDir.getAbsolutePath());
			fr.setCustomizationLevel(customizationLevel);

			// fill out description
			ValidType[] validTypes = null;
			// Valid types are best effort. Without projDir, or if reading them throws, the export
			// still runs with null valid types.
			try {
				if (projDir != null) {
					validTypes = AdtGenUtil.getValidTypes(projDir.getCanonicalPath());
				}
			} catch (Exception e) {
				// export without valid types
			}
			// replicate the repository to SDK
			fr.exportToSdk(targetSdkFile, validTypes);
		} catch (Throwable t) {
			// Any failure, including Errors, reaches Ant as a BuildException so the build stops.
			throw new BuildException(t);
		}

	}

}

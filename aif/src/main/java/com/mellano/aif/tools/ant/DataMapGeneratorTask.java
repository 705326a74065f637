/*
 * Ant task that collects a nested set of data map files and a customization path and calls
 * DataMapGenerator.generate with them, the output XML file, the repository and output directories,
 * the level and verbose. Path entries are passed as plain strings with no checks here.
 */
package com.mellano.aif.tools.ant;

import com.mellano.aif.tools.DataMapGenerator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

public class DataMapGeneratorTask extends Task
{
	private String fileRepositoryDir;    
	private String outDir;
	private String outXmlFile;
	private Path dataMapFiles = null;
    /**
     * Set through setCustomizationPath, unlike the other tasks, which use addCustomizationPath.
     */
    private Path custPath = null;
    private int  custLevel = 0;
	private boolean verbose;
 
    public int getCustomizationLevel() {
       return custLevel;
    }
    public void setCustomizationLevel(int custLevel) {
       this.custLevel = custLevel;
    }    
    public Path getCustomizationPath() {
       return custPath;
    }
    public void setCustomizationPath(Path custPath) {
       this.custPath = custPath;
    }

	public String getFileRepositoryDir()
	{
		return fileRepositoryDir;
	}

	public void setFileRepositoryDir(String fileRepositoryDir)
	{
		this.fileRepositoryDir = fileRepositoryDir;
	}

	public String getOutDir()
	{
		return outDir;
	}

	public void setOutDir(String outDir)
	{
		this.outDir = outDir;
	}

	public String getXmlFile()
	{
		return outXmlFile;
	}

	public void setXmlFile(String outXml)
	{
		this.outXmlFile = outXml;
	}

	
	/**
	 * @return Returns the verbose.
	 */
	public boolean isVerbose() {
		return verbose;
	}

	/**
	 * @param verbose The verbose to set.
	 */
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public void addConfiguredDataMapFiles(Path path){
		this.dataMapFiles = path;
	}
	
	
	public void execute() throws BuildException{
		// Starts as an empty array, so the generator gets a zero-length list rather than null when
		// no dataMapFiles element is present.
		String[] dMapFileNames = new String[0];
		try{
			
			if (dataMapFiles != null){
				dMapFileNames = dataMapFiles.list();
			}
			
			
			// Stays null when no customization path is set; entries are neither canonicalized nor
			// checked for existence.
			String[] custPaths = null;
			if (custPath != null)
				custPaths = custPath.list(); 
			
			// generate the data map XML file
			DataMapGenerator dataMapGenerator = new DataMapGenerator();
			dataMapGenerator.generate(dMapFileNames, outXmlFile, fileRepositoryDir, outDir, custLevel, custPaths, verbose);            
		}catch (Exception e){
			// Any exception is printed and wrapped in a BuildException.
			e.printStackTrace();
			throw (new BuildException(e));
		}
	}
	
	
	 


}

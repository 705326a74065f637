/*
 * Ant task that collects nested file paths, named artifact, interface and operation elements and
 * plain attributes, checks them, and hands everything to ArtifactGenerator.generate in one call.
 * Ant calls the setters and addConfigured methods while reading the build file, then calls
 * execute, which turns the stored Path and NameOption lists into string arrays. It also resolves
 * each customization path entry into an SdkFile. Any failure during execute reaches Ant as a
 * BuildException.
 */
package com.mellano.aif.tools.ant;

import com.mellano.aif.LStr;
import com.mellano.aif.repository.customization.SdkFile;
import com.mellano.aif.tools.ArtifactGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

public class ArtifactGeneratorTask extends Task {
	
	/**
	 * Null until a nested configFiles element is given; while null, execute passes a null array
	 * rather than an empty one. attributeFiles behaves the same way.
	 */
	private Path configFiles = null;
	private Path attributeFiles = null;
	/**
	 * Each nested element of the matching kind appends one entry. execute converts the list to an
	 * array, and an empty list becomes null.
	 */
	private List<NameOption> artifactNames = new ArrayList<NameOption>();
	private List<NameOption> interfaceIds = new ArrayList<NameOption>();
	private List<NameOption> operationIds = new ArrayList<NameOption>();
	private String fileRepositoryDir;
	private String outDir;
	private boolean projectLevel = false;
	/**
	 * Defaults to 0; execute rejects negative values before it resolves any customization path.
	 */
	private int customizationLevel = 0;
	/**
	 * Set by addCustomizationPath; a later nested element replaces an earlier one instead of
	 * adding to it.
	 */
	private Path customizationPath = null;
	/**
	 * awsiWarPath and baselineVersion default to empty strings and are passed to the generator
	 * without checks.
	 */
	private String awsiWarPath = "";
	private String baselineVersion = "";
	private boolean verbose;
	
	
	
	
	
	/**
	 * @return the fileRepositoryDir
	 */
	public String getFileRepositoryDir() {
		return fileRepositoryDir;
	}

	/**
	 * @param fileRepositoryDir the fileRepositoryDir to set
	 */
	public void setFileRepositoryDir(String fileRepositoryDir) {
		this.fileRepositoryDir = fileRepositoryDir;
	}

	/**
	 * @param customizationLevel the customizationLevel to set
	 */
	public void setCustomizationLevel(int customizationLevel) {
		this.customizationLevel = customizationLevel;
	}

	/**
	 * @return the outDir
	 */
	public String getOutDir() {
		return outDir;
	}

	/**
	 * @return the awsiWarPath
	 */
	public String getAwsiWarPath() {
		return awsiWarPath;
	}

	/**
	 * @param projectLevel the projectLevel to set
	 */
	public void setProjectLevel(boolean projectLevel) {
		this.projectLevel = projectLevel;
	}

	/**
	 * @param outDir the outDir to set
	 */
	public void setOutDir(String outDir) {
		this.outDir = outDir;
	}

	/**
	 * @param path the awsiWarPath to set
	 */
	public void setAwsiWarPath(String path) {
		this.awsiWarPath = path;
	}

	public void addConfiguredArtifact (NameOption artifactName){
		this.artifactNames.add(artifactName);
	}
	public void addConfiguredInterface (NameOption interfaceId){
		this.interfaceIds.add(interfaceId);
	}
	public void addConfiguredOperation (NameOption operationId){
		this.operationIds.add(operationId);
	}
	
	/**
	 * Each call replaces the stored Path, so only the last nested configFiles element takes
	 * effect; addConfiguredAttributeFiles works the same way.
	 */
	public void addConfiguredConfigFiles(Path path){
		this.configFiles = path;
	}
	
	public void addConfiguredAttributeFiles(Path path){
		attributeFiles = path;
	}
	
	public void addCustomizationPath(Path path) {
	   customizationPath = path;
	}
	
	public void execute() throws BuildException{
		try{
			String[] configFiles = null;
			String[] attributeFiles = null;
			
			if (this.configFiles != null){
				configFiles = this.configFiles.list();
			}
			
			if (this.attributeFiles != null){
				attributeFiles = this.attributeFiles.list();
			}
			
			String[] artifactNames = getStringArray(this.artifactNames);
			String[] interfaceIds = getStringArray(this.interfaceIds);
			String[] operationIds = getStringArray(this.operationIds);
			
			// Interfaces and operations cannot both be given. Because getStringArray returns null
			// for an empty list, this fails only when at least one of each is present; for
			// example, one interface plus one operation element stops the build.
			if (interfaceIds != null && operationIds != null)
			{
					throw new BuildException(LStr.make("msgIntfOperConflictAnt").toString());
			}
			
	        // Zero is allowed; for example, -1 fails here with a localized message that includes
	        // the value.
	        if (customizationLevel < 0) { 
	           throw new BuildException(
	              LStr.make("msgInvalidCustLevel", new Integer(customizationLevel)).toString());
	        } 
	        Integer custLevel = new Integer(customizationLevel);
 		  List<SdkFile> sdks = new ArrayList<SdkFile>();
	        if (customizationPath != null) {
	           String[] path = customizationPath.list(); 
	           int len = (path == null ? 0 : path.length);
	           for (int i = 0 ; i < len ; i++) {
	              // Null or empty entries are skipped rather than treated as missing files.
	              if (path[i] == null || path[i].length() <= 0) 
	                 continue;
	              // The canonical form resolves relative and ".." segments before the existence
	              // check. The error message quotes the entry as written, not the resolved file.
	              File f = new File(path[i]).getCanonicalFile();
	              if (!f.exists()) { 
	                 throw new BuildException(
	                           LStr.make("msgInvalidCustPathElement", path[i]).toString());
	              }
	              sdks.add(new SdkFile(f));
	           }
	        }
	        // With no customization path, or with only empty entries, this is a zero-length array,
	        // never null.
	        SdkFile[] custPath = sdks.toArray(new SdkFile[0]);
			ArtifactGenerator.generate(configFiles, attributeFiles, artifactNames, 
					interfaceIds, operationIds, fileRepositoryDir, 
					custLevel.intValue(), custPath, outDir, projectLevel, awsiWarPath, baselineVersion,
					verbose );
		}catch (Exception e){
			// Every exception, including the BuildExceptions thrown above, is printed and wrapped
			// in a new BuildException, so the original becomes its cause.
			e.printStackTrace();
			throw (new BuildException(e));
		}
	}
	
    
    /**
     * Returns null for a null or empty list; otherwise returns the names in the order the elements
     * were added. A NameOption whose name was never set gives a null entry.
     */
    protected String[] getStringArray(List<NameOption> list)
    {
        if (list == null || list.size() == 0) {
            return null;
        }
        String[] retArr = new String[list.size()];
        int i = 0;
        for (NameOption opt : list) {
            retArr[i++] = opt.getName();
        }
        return retArr;
    }
	
	/**
	 * Nested element that carries only a name attribute; toString returns that name, which may be
	 * null.
	 */
	public static class NameOption{
		private String name;

		public  String getName() {
			return name;
		}

		public  void setName(String name) {
			this.name = name;
		}
		
		public String toString(){
			return getName();
		}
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

	
	/**
	 * @return the baselineVersion
	 */
	public String getBaselineVersion() {
		return baselineVersion;
	}

	
	/**
	 * @param baselineVersion the baselineVersion to set
	 */
	public void setBaselineVersion(String baselineVersion) {
		this.baselineVersion = baselineVersion;
	}
	
}

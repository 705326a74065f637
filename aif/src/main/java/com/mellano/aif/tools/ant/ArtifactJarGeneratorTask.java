/*
 * Ant task that resolves an optional customization path into SdkFile objects and passes it, with
 * its directory, jar, flag, level and version attributes, to an ArtifactJarGenerator, then runs go
 * on that generator. Attributes are stored by setters before execute, and none is checked except
 * the path entries. Any exception becomes a BuildException.
 */
package com.mellano.aif.tools.ant;

import com.mellano.aif.LStr;
import com.mellano.aif.repository.customization.SdkFile;
import com.mellano.aif.tools.ArtifactJarGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

public class ArtifactJarGeneratorTask  extends Task {
	/**
	 * String attributes default to null and flags to false; all are passed to the generator
	 * constructor unchanged.
	 */
	private String fileRepositoryDir = null;
	private String classDir = null;
	private String providerJar = null;
	private String consumerJar = null;
	private String previousProviderJar = null;
	private String previousConsumerJar = null;
	private boolean includeDatamaps = false;
	private boolean aifWsConsumer = false;
	private String baselineVersion;
	private boolean verbose = false;
	/**
	 * No range check is made here; the value goes straight to the generator.
	 */
	private int customizationLevel;
	private Path customizationPath = null;
	
	public void setFileRepositoryDir(String fileRepositoryDir) {
		this.fileRepositoryDir = fileRepositoryDir;
	}
	public void setClassDir(String classDir) {
		this.classDir = classDir;
	}
	public void setProviderJar(String providerJar) {
		this.providerJar = providerJar;
	}
	public void setConsumerJar(String consumerJar) {
		this.consumerJar = consumerJar;
	}
	public void setPreviousProviderJar(String previousProviderJar) {
		this.previousProviderJar = previousProviderJar;
	}
	public void setPreviousConsumerJar(String previousConsumerJar) {
		this.previousConsumerJar = previousConsumerJar;
	}

	public void setIncludeDatamaps(boolean includeDatamaps) {
		this.includeDatamaps = includeDatamaps;
	}
	
	public void setAifWsConsumer(boolean aifWsConsumer) {
		this.aifWsConsumer = aifWsConsumer;
	}

	/**
	 * @param baselineVersion the baselineVersion to set
	 */
	public void setBaselineVersion(String baselineVersion) {
		this.baselineVersion = baselineVersion;
	}

	
	/**
	 * @param verbose the verbose to set
	 */
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public void setCustomizationLevel(int customizationLevel) {
		this.customizationLevel = customizationLevel;
	}
	
	/**
	 * A later nested customizationPath element replaces the earlier one.
	 */
	public void addCustomizationPath(Path path) {
	   customizationPath = path;
	}	
	
	public void execute() throws BuildException {
		try {  
		   // Starts as the shared empty array, so an absent or empty path leaves this unchanged
		   // and never null.
		   SdkFile[] custPath = ArtifactJarGenerator.EMPTY_SDK_FILE_ARRAY;
		   if (customizationPath != null) {
		      String[] path = customizationPath.list(); 
		      int len = (path == null ? 0 : path.length);
		      if (len > 0) { 
		         List<SdkFile> sdks = new ArrayList<SdkFile>(len);
		         for (int i = 0 ; i < len ; i++) {
		            // Empty entries are skipped; a non-empty entry that does not exist stops the
		            // build.
		            if (path[i] == null || path[i].length() <= 0) 
		               continue;
		            // Canonicalizing resolves relative and ".." segments before the existence
		            // check and before the SdkFile is built.
		            File f = new File(path[i]).getCanonicalFile();
		            if (!f.exists()) { 
		               throw new BuildException(
		                   LStr.make("msgInvalidCustPathElement", path[i]).toString());
		            }
		            sdks.add(new SdkFile(f));
		         }
		         // If every entry was empty, this is a new zero-length array rather than the
		         // shared one.
		         custPath = (SdkFile[])sdks.toArray(new SdkFile[sdks.size()]);
		      }
		   }
		   
		   // The generator is built first and must be run with go; constructing it alone does not
		   // generate anything.
		   ArtifactJarGenerator gen = new ArtifactJarGenerator(fileRepositoryDir, classDir, providerJar, 
				consumerJar, previousProviderJar, previousConsumerJar,includeDatamaps, 
				aifWsConsumer, customizationLevel, custPath, baselineVersion, 
				verbose);
			gen.go();
		} catch(Exception e) {
			// The stack trace is printed, then the exception is wrapped, including a
			// BuildException from the path loop.
			e.printStackTrace();
			throw new BuildException(e);
		}
	}
}

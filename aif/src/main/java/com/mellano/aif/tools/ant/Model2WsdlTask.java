/*
 * Ant task that turns its stored attributes into a command-line style argument array and calls
 * Model2Wsdl.main with it. Each string attribute is added as a flag-value pair only when it is
 * non-null, and each boolean as a bare flag only when it is true.
 */
package com.mellano.aif.tools.ant;

import com.mellano.aif.tools.model2wsdl.Model2Wsdl;

import java.util.ArrayList;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Model2WsdlTask is an Ant task for generating wsdl files from a
 * repository.
 */
public class Model2WsdlTask extends Task
{

	/**
	 * These flag strings are public and not final, so any change to them alters the arguments
	 * built by every later execute.
	 */
	public static String ARG_REP= "-rep";
	public static String ARG_GEN= "-gen";
	public static String ARG_INTFS= "-intf";
	public static String ARG_VERBOSE= "-verbose";
	public static String ARG_KEEP= "-keep";
	public static String ARG_WSDL_DOC = "-wsdlDoc";
	public static String ARG_BASELINE_VERSION = "-baselineVersion";
	private String repositoryDir = null;
	private String genDir = null;
	private String intfList = null;
	private boolean verbose = false;
	private boolean keep = false;
	private boolean wsdlDoc = false;
	private String baselineVersion = null;
	
                         
	/**
	 * No exception handling here, so any runtime exception from Model2Wsdl.main reaches Ant
	 * unchanged.
	 */
	public void execute()
	throws BuildException{
		
		String[] args = null;
		ArrayList<String> argsList = new ArrayList<String>();
		// Only null is filtered; an empty string still produces the flag followed by an empty
		// value.
		if (repositoryDir != null) {
		   argsList.add(ARG_REP);
		   argsList.add(repositoryDir);
		}
		
		if (genDir != null)
		{
			argsList.add(ARG_GEN);
			argsList.add(genDir);
		}
		
		if (intfList != null)
		{
			argsList.add(ARG_INTFS);
			// The interface list is passed as one string without splitting.
			argsList.add(getIntfList());
		}
		
		if (baselineVersion != null)
		{
			argsList.add(ARG_BASELINE_VERSION);
			argsList.add(getBaselineVersion());
		}
		if (verbose) {
		   argsList.add(ARG_VERBOSE);
		}
		// keep is not passed on: Model2Wsdl has no such option (it always removes its temporary files)
		if (wsdlDoc) {
		   argsList.add(ARG_WSDL_DOC);
		}
		// For example, repositoryDir "r" with verbose true gives ["-rep", "r", "-verbose"].
		args = (String[])argsList.toArray(new String[0]);
		
		Model2Wsdl.main(args);                                 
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


	public String getRepositoryDir()
	{
		return repositoryDir;
	}



	public void setRepositoryDir(String repositoryDir)
	{
		this.repositoryDir = repositoryDir;
	}




	public String getGenDir()
	{
		return genDir;
	}



	public void setGenDir(String genDir)
	{
		this.genDir = genDir;
	}



	public String getIntfList()
	{
		return intfList;
	}



	public void setIntfList(String intfList)
	{
		this.intfList = intfList;
	}



	public boolean isVerbose()
	{
		return verbose;
	}



	public void setVerbose(boolean verbose)
	{
		this.verbose = verbose;
	}



	public boolean isKeep()
	{
		return keep;
	}



	public void setKeep(boolean keep)
	{
		this.keep = keep;
	}



	/**
	 * Reads wsdlDoc; the matching build attribute is set through setWsdlDoc.
	 */
	public boolean isAdd_doc()
	{
		return wsdlDoc;
	}



	public void setWsdlDoc(boolean wsdlDoc)
	{
		this.wsdlDoc = wsdlDoc;
	}


	
}

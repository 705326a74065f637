package com.mellano.aif.genmodel;

import java.util.Map;

/**
 * Defines the interface of template generators.
 */
public interface ITemplateGenerator
{
	/**
	 * Returns wrapper objects that should be used to generate code in this generator.
	 * @return wrapper objects
	 */
	public BasicGenerationWrapper[] getWrapperObjects();
	
	/**
	 * Returns data model for code generation
	 * @return Data model object for code generation
	 */
	public GenerationContext getGenerationContext();
	
	/**
	 * Returns array of template names
	 * @return Array of template names
	 */
	public String[] getTemplateFiles();
	
	/**
	 * Returns the attributes of the generator
	 * @return Attributes map
	 */
	public Map getAttributes();
	
	/**
	 * Returns utility class
	 * @return Utility class
	 */
	public Object getUtilClass();
	
	/**
	 * Returns location of templates.
	 * @return Templates location.
	 */
	public String getTemplatesLocation();
	
	/**
	 * Returns output directory of the generator
	 * @return	output directory
	 */
	public String getOutputDir();
	
	/**
	 * Returns output files of the generator
	 * @return	output files
	 */
	public String[] getOutputFiles();
}

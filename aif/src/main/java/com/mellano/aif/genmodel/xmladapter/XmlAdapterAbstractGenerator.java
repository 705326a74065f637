/*
 * Holds the ITemplateGenerator behaviour shared by the XML adapter generators. Subclasses supply
 * the template name, the output package and the generated class name. The output directory is the
 * configured root plus the package as subfolders. The output file is the short generated class
 * name plus .java. generate passes this object to TemplateGeneratorFactory, whose generator then
 * reads these settings back, and any template engine failure is rethrown as
 * AIFGenerationException.
 */
package com.mellano.aif.genmodel.xmladapter;

import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;
import mellano.tools.generators.templateEngine.TemplateEngineException;

import com.mellano.aif.LStr;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.AIFGenerationUtils;
import com.mellano.aif.genmodel.AbstractTemplateGenerator;
import com.mellano.aif.genmodel.GenerationContext;
import com.mellano.aif.genmodel.ITemplateGenerator;
import com.mellano.aif.genmodel.TemplateGeneratorFactory;
import com.mellano.aif.genmodel.WSProxyJaxWSGenerator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class XmlAdapterAbstractGenerator implements ITemplateGenerator 
{

	/**
	 * Static, so one logger is shared by all subclasses; here it only warns when no output file
	 * name can be derived.
	 */
	protected static Logger logger = Logger.getLogger(XmlAdapterAbstractGenerator.class.getName());
	
	private GenerationContext genContext;
	/**
	 * Classpath-relative folder holding the .ftl templates, resolved in getTemplatesLocation.
	 */
	protected static final String TEMPLATE_LOCATION = "com/mellano/aif/genmodel/templates/ws/jaxws";
	/**
	 * Fixed package that the map adapter generator writes into.
	 */
	protected static final String DEFAULT_ADAPTERS_PACKAGE_NAME = "com.mellano.aif.jaxws.adapters";

	public static final String ADAPTER_INNER_CLASS_NAME = "Adapter";

	public XmlAdapterAbstractGenerator(GenerationContext genContext) {
		super();
		this.genContext = genContext;
	}
	
	public abstract String getFTLFileName();
	public abstract String calculatPackagePath();
	public abstract String getOriginalJavaClassName();
	/**
	 * Appended to the name of every generated adapter type, for example StringIntegerXmlType.
	 */
	public static final String XML_TYPE_SUFFIX = "XmlType"; 

	/* (non-Javadoc)
	 * @see com.mellano.aif.genmodel.ITemplateGenerator#getTemplateFiles()
	 */
	public String[] getTemplateFiles() {		
		// Exactly one template per generator, named by the subclass.
		return new String[]{getFTLFileName()};
	}

	/* (non-Javadoc)
	 * @see com.mellano.aif.genmodel.ITemplateGenerator#getAttributes()
	 */
	@SuppressWarnings("unchecked")
	public Map getAttributes() {
		// A new map on every call, so subclasses can add entries without sharing state between
		// calls.
		Map attributes = new HashMap();
		return attributes;
	}

	/* (non-Javadoc)
	 * @see com.mellano.aif.genmodel.ITemplateGenerator#getUtilClass()
	 */
	public Object getUtilClass() {
		return AIFGenerationUtils.getInstance();
	}

	/* (non-Javadoc)
	 * @see com.mellano.aif.genmodel.ITemplateGenerator#getTemplatesLocation()
	 */
	public String getTemplatesLocation() {
		// Resolved through WSProxyJaxWSGenerator's class loader; subclasses may override this to
		// use their own loader.
		return WSProxyJaxWSGenerator.class.getClassLoader().getResource(TEMPLATE_LOCATION).getFile();
	}


	/* (non-Javadoc)
	 * @see com.mellano.aif.genmodel.ITemplateGenerator#getGenerationContext()
	 */
	public GenerationContext getGenerationContext() {
		return genContext;
	}

	/* (non-Javadoc)
	 * @see com.mellano.aif.genmodel.ITemplateGenerator#getOutputDir()
	 */
	@SuppressWarnings("boxing")
	public String getOutputDir() {
		// All three levels must be set before a path can be built.
		if ( genContext != null && genContext.getGenerationConfiguration() != null
			&& genContext.getGenerationConfiguration().getOutputDir() != null){
			String rootDir = genContext.getGenerationConfiguration().getOutputDir();
			String packagePath = calculatPackagePath();
			// With root /out and package com.mellano.aif.jaxws.adapters, this gives
			// /out/com/mellano/aif/jaxws/adapters where the separator is '/'.
			String folderPath = packagePath.replace(".", File.separator);
			return rootDir + File.separator + folderPath;
		}
		else{// can't find the output dir because the generation context wasn't set!
			// Without a context or a configured root there is no place to write, so this fails
			// instead of guessing a directory.
			throw new IllegalArgumentException(LStr.make("excpOutDirCantBeEmpty").toString());
		}
	}

	/* (non-Javadoc)
	 * @see com.mellano.aif.genmodel.ITemplateGenerator#getOutputFiles()
	 */
	public String[] getOutputFiles() {
		// Subclasses may return null here, for example a map generator lacking a key or value
		// type; that case yields no output files and a warning.
		if (getOriginalJavaClassName() != null){
			return new String[]{AIFGenerationUtils.getInstance().getShortClassName(getOriginalJavaClassName())+".java"};
		}
		else{
			logger.log(LogLevel.WARNING, LStr.make("warnOutputFilesNotFoundForGeneration") );
			return new String[]{};
		}
	}

	public void generate() throws AIFGenerationException {
		// The factory receives this generator, so the template, the attributes and the output
		// settings all come from the overridable methods above.
		AbstractTemplateGenerator generator = TemplateGeneratorFactory.getInstance().createTemplateGenerator(this);
		try {
			generator.generate();
		} catch (TemplateEngineException e) {
			// Wraps the engine exception so that callers handle a single checked type.
			throw new AIFGenerationException(e);
		}
	}

	
}

/*
 * Generates an XML adapter wrapper source for one analyzed API class from the
 * EnumLikeXmlAdapterImpl.ftl template. The PostProcessingContext is the central input: it is
 * wrapped as the template's "context" attribute, and its API class supplies both the output
 * package directory and the file name. generate passes this object to TemplateGeneratorFactory,
 * runs the generator it returns, and wraps template engine errors.
 */
package com.mellano.aif.genmodel;

import mellano.tools.generators.templateEngine.TemplateEngineException;

import com.mellano.aif.LStr;
import com.mellano.aif.genmodel.xmladapter.APITypeGenerationWrapper;
import com.mellano.aif.util.analyzer.APIClass;
import com.mellano.aif.util.analyzer.AbstractAPIAnalyzer;
import com.mellano.aif.util.analyzer.PostProcessingContext;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class EnumLikeAdapterGenerator implements ITemplateGenerator {

	private static final String FTL_FILE_NAME = "EnumLikeXmlAdapterImpl.ftl";
	private static final String CLS_KEY = "context";
	private static final String TEMPLATE_LOCATION = "com/mellano/aif/genmodel/templates/ws/jaxws";
	GenerationContext genContext;
	PostProcessingContext postProcessingContext;

	private BasicGenerationWrapper classWrapper;
	public EnumLikeAdapterGenerator(PostProcessingContext postProcessingContext,
			GenerationContext genContext){
		setPostProcessingContext(postProcessingContext);
		this.genContext = genContext;
	}
	
	/**
	 * Same as the other constructor with the arguments swapped; both set the context through the
	 * setter so that classWrapper gets built.
	 */
	public EnumLikeAdapterGenerator(GenerationContext genContext,PostProcessingContext postProcessingContext){
		this.genContext = genContext;
		setPostProcessingContext(postProcessingContext);
	}
	
	public void setPostProcessingContext(
			PostProcessingContext postProcessingContext) {
		this.postProcessingContext = postProcessingContext;
		// The wrapper is rebuilt here, so the "context" attribute always reflects the most
		// recently set context.
		classWrapper = new PostProcessingContextGenerationWrapper(this.postProcessingContext,null);
	}

	public BasicGenerationWrapper[] getWrapperObjects() {
		// A new wrapper is built on each call, separate from the cached classWrapper.
		return new BasicGenerationWrapper[]{new PostProcessingContextGenerationWrapper(postProcessingContext,null)};
	}

	public String[] getTemplateFiles() {
		return new String[]{FTL_FILE_NAME};
	}

	public Map getAttributes() {
		Map attributes = new HashMap();
		attributes.put(CLS_KEY, classWrapper);
		return attributes;
	}

	public Object getUtilClass() {
		return AIFGenerationUtils.getInstance();
	}

	public String getTemplatesLocation() {
		URL url = EnumLikeAdapterGenerator.class.getClassLoader().getResource(TEMPLATE_LOCATION);
		// Only file: URLs are turned into platform paths. Other protocols, such as jar URLs, and a
		// failed URI conversion both fall through to the raw URL path.
		if ("file".equals(url.getProtocol())) {
			try {
				return new File(url.toURI()).getPath();
			} catch (URISyntaxException e) {
				// keep the raw location below
			}
		}
		return url.getFile();
	}

	public GenerationContext getGenerationContext() {
		return genContext;
	}

	public String[] getOutputFiles() {
		APIClass apiClass = this.postProcessingContext.getApiClass();
		// A wrapper class name of Color gives "ColorWrapper.java".
		return new String[]{new APITypeGenerationWrapper(apiClass,null).getWrapperClassName()+"Wrapper"+".java"};
	}

	public String getOutputDir() {
		if( genContext == null || genContext.getGenerationConfiguration() == null || genContext.getGenerationConfiguration().getOutputDir() == null ) {
			throw new IllegalArgumentException(LStr.make("excpOutDirCantBeEmpty").toString());
		}
		APIClass apiClass = this.postProcessingContext.getApiClass();
		String rootDir = genContext.getGenerationConfiguration().getOutputDir();
		// A package a.b maps to <root>/a/b; unlike the custom adapter generator, no subfolder is
		// appended.
		String packagePath = AbstractAPIAnalyzer.getPackageName(apiClass);
		String folderPath = packagePath.replace(".",File.separator);
		return rootDir + File.separator + folderPath;
	}
	
	public void generate() throws AIFGenerationException {
		AbstractTemplateGenerator generator = TemplateGeneratorFactory.getInstance().createTemplateGenerator(this);

		try {
			generator.generate();
		} catch (TemplateEngineException e) {
			throw new AIFGenerationException(e);
		}

	}

}

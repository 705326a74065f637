/*
 * Hands out one shared factory, created on the first getInstance call, that wraps an
 * ITemplateGenerator in an AbstractTemplateGenerator. The wrapper builds its template-engine
 * toolkit from the JaxwsTemplateLoader class and the generator's output directory, and returns the
 * generator itself from getGenerator.
 */
package com.mellano.aif.genmodel;

import mellano.acmarch.exceptions.ACMException;
import mellano.jf.workenv.templateengine.ITemplateEngineToolkit;
import mellano.jf.workenv.templateengine.ITemplateEngineToolkitFactory;
import mellano.jf.workenv.templateengine.TemplateEngineToolkitFactoryBuilder;

import com.mellano.aif.genmodel.templates.ws.jaxws.JaxwsTemplateLoader;

public class TemplateGeneratorFactory {
	
	private static TemplateGeneratorFactory instance;

	private TemplateGeneratorFactory() {

	}

	public static TemplateGeneratorFactory getInstance() {
		if (instance == null) {
			instance = new TemplateGeneratorFactory();
		}
		return instance;
	}

	public AbstractTemplateGenerator createTemplateGenerator(ITemplateGenerator templateGenerator) {
		return new TemplateGeneratorImpl(templateGenerator);
	}
	
	private class TemplateGeneratorImpl extends AbstractTemplateGenerator {
		ITemplateGenerator templateGenerator;
		
		public TemplateGeneratorImpl(ITemplateGenerator templateGenerator) {
			this.templateGenerator = templateGenerator;
		}

		@Override
		ITemplateEngineToolkit getEngineToolkit() {
			try {
				GenerationContext context = templateGenerator.getGenerationContext();
				// A missing context or configuration throws IllegalArgumentException, which is not
				// caught here and reaches the caller.
				if (context == null || context.getGenerationConfiguration() == null) {
					throw new IllegalArgumentException("Generation Context or generation configuration must not be null");
				}
				final  String outDir =  templateGenerator.getOutputDir();
				ITemplateEngineToolkitFactory toolkitFactory = TemplateEngineToolkitFactoryBuilder.getFactory();
				ITemplateEngineToolkit toolkit = toolkitFactory.createToolkit(JaxwsTemplateLoader
						.class, outDir);
				return toolkit;
			} catch (ACMException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		ITemplateGenerator getGenerator() {
			return templateGenerator;
		}
	}


}

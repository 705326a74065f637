/*
 * Drives template-based code generation. A subclass supplies the template generator and the engine
 * toolkit, and generate renders each output file from the template at the same index, using a data
 * map. The map is built from the generator's custom attributes, then its wrapper objects under
 * fixed keys, then its util object and generation context.
 */
package com.mellano.aif.genmodel;

import mellano.jf.workenv.templateengine.ITemplateEngineToolkit;
import mellano.tools.generators.templateEngine.TemplateEngineException;

import java.util.HashMap;
import java.util.Map;

/**
 * Template based generator
 * 
 */
public abstract class AbstractTemplateGenerator {

	/**
	 * Generates the output source code files, based on the template and
	 * generation context.
	 * 
	 * @throws TemplateEngineException
	 *             if the template engine fails during generation
	 * @throws AIFGenerationException
	 *             if the generation data can't be prepared
	 */
	public void generate() throws TemplateEngineException,
			AIFGenerationException {
		ITemplateGenerator generator = getGenerator();

		String[] outputFiles = generator.getOutputFiles();
		String[] templateFiles = generator.getTemplateFiles();

		// Output and template files are paired by index, so templateFiles needs at least as many
		// entries as outputFiles. The data map is rebuilt by getDataObject for every file.
		for (int ii = 0; ii < outputFiles.length; ii++) {
			getEngineToolkit().generate(templateFiles[ii], getDataObject(),
					outputFiles[ii]);
		}
	}

	/**
	 * Order matters here. Custom attributes are copied first, so the wrapper keys, "utilsObjAIF"
	 * and "ctx" override any attribute of the same name.
	 */
	public Map getDataObject() throws AIFGenerationException {
		HashMap dataObj = new HashMap();

		ITemplateGenerator generator = getGenerator();

		applyCustomAttributes(dataObj, generator);
		applyContextObjects(dataObj, generator);
		applyCustomUtilClass(dataObj, generator);

		GenerationContext context = generator.getGenerationContext();

		dataObj.put("ctx", context);

		return dataObj;
	}

	@SuppressWarnings("unchecked")
	private void applyCustomUtilClass(HashMap dataObj,
			ITemplateGenerator generator) throws AIFGenerationException {
		Object utilObj = generator.getUtilClass();

		dataObj.put("utilsObjAIF", utilObj);
	}

	@SuppressWarnings("unchecked")
	private void applyCustomAttributes(HashMap dataObj,
			ITemplateGenerator generator) {
		Map customAttr = generator.getAttributes();
		dataObj.putAll(customAttr);
	}

	private void applyContextObjects(HashMap dataObj,
			ITemplateGenerator generator) {

		BasicGenerationWrapper[] wrappers = generator.getWrapperObjects();

		// Each wrapper is stored under a key chosen by its type, and wrappers of other types are
		// skipped. If two wrappers share a type, the later one in the array replaces the earlier.
		for (BasicGenerationWrapper wrapper : wrappers) {
			if (wrapper instanceof InterfaceGenerationWrapper) {
				addWrapperObjectEntry(dataObj, "interface", wrapper);
			} else if (wrapper instanceof OperationGenerationWrapper) {
				addWrapperObjectEntry(dataObj, "operation", wrapper);
			} else if (wrapper instanceof AifProjectGenerationWrapper) {
				addWrapperObjectEntry(dataObj, "aifproject", wrapper);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void addWrapperObjectEntry(HashMap dataObj, String key, BasicGenerationWrapper obj) {
		dataObj.put(key, obj);
	}

	abstract ITemplateGenerator getGenerator();

	abstract ITemplateEngineToolkit getEngineToolkit();
}

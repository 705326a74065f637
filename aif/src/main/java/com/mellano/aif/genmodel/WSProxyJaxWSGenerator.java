/*
 * Generates one JAX-WS consumer proxy Java source file from a template for a given interface. The
 * constructor stores the vendor, context, interface and both stub classes, then builds the
 * generation wrappers at once. generate() passes this object to the template generator from
 * TemplateGeneratorFactory, which reads the attributes, wrappers, template location and output
 * paths from the getters here. Both the output file name and the output package directory are
 * derived from the stub class.
 */
package com.mellano.aif.genmodel;

import mellano.tools.generators.templateEngine.TemplateEngineException;

import com.mellano.aif.LStr;
import com.mellano.aif.consumer.jaxws.JaxWsProxy;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.repository.importer.WsdlImporter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class WSProxyJaxWSGenerator implements ITemplateGenerator {

	// The single template returned by getTemplateFiles, looked up under TEMPLATE_LOCATION.
	private static final String FTL_FILE_NAME = "ConsumerWSProxyJWS.ftl";
	// Keys of the attribute map built by getAttributes, together with VENDOR_KEY and STUB_KEY.
	private static final String CLIENT_STUB_KEY = "clientStub";

	private final String TEMPLATE_LOCATION = "com/mellano/aif/genmodel/templates/ws/jaxws";

	private static String VENDOR_KEY = "vendor";
	private static String STUB_KEY = "stub";

	private JaxWsProxy.JaxWsVendor vendor;
	private Interface intf;
	private GenerationContext genContext;

	// Hierarchy of wrappers
	private InterfaceGenerationWrapper intfWrapper;
	// Holds one wrapper per interface operation, in the order returned by intf.getOperations().
	private OperationGenerationWrapper[] opersWrappers;
	private JaxWsStubGenerationWrapper stubWrapper;
	private JaxWsClientStubGenerationWrapper clientStubWrapper;

	private Class stub;
	private Class clientStub;

	public WSProxyJaxWSGenerator(JaxWsProxy.JaxWsVendor vendor, GenerationContext genContext, Interface intf, Class stub, Class clientStub) {
		this.vendor = vendor;
		this.genContext = genContext;
		this.intf = intf;
		this.stub = stub;
		this.clientStub = clientStub;
		init();
	}

	private void init() {
		generateWrappers();
	}

	// Builds the operation wrappers first, puts them in the interface wrapper, then wraps each
	// stub class. An interface with no operations gives an empty wrapper array rather than null.
	private void generateWrappers() {
		Operation[] operations = intf.getOperations();
		opersWrappers = new OperationGenerationWrapper[operations.length];

		for (int i = 0; i < operations.length; i++) {
			opersWrappers[i] = new JaxwsProxyOperationGenerationWrapper(operations[i], null, intfWrapper, stub);
		}

		intfWrapper = new InterfaceGenerationWrapper(intf, opersWrappers, null);

		stubWrapper = new JaxWsStubGenerationWrapper(null, stub);
		clientStubWrapper = new JaxWsClientStubGenerationWrapper(null, clientStub);
	}

	// ---------------------------------------------------------------------
	// Override methods
	// ---------------------------------------------------------------------

	public Map getAttributes() {
		Map attributes = new HashMap();

		attributes.put(VENDOR_KEY, getVendor());
		attributes.put(STUB_KEY, stubWrapper);

		// A missing client stub fails here, after vendor and stub were already put. The throw
		// discards the map, so no partial map is ever returned.
		if (clientStub == null) {
			throw new IllegalArgumentException(LStr.make("errClientStubJwsNotFound").toString());
		} else {
			attributes.put(CLIENT_STUB_KEY, clientStubWrapper);
		}

		return attributes;
	}

	public String[] getOutputFiles() {
		String[] outputFiles = new String[1];
		// The output is the short form of the proxy class name that WsdlImporter derives from the
		// stub, plus ".java".
		outputFiles[0] = AIFGenerationUtils.getShortClassName(WsdlImporter.getProxyClassName(stub)) + ".java";
		return outputFiles;
	}

	public GenerationContext getGenerationContext() {
		return genContext;
	}

	public String[] getTemplateFiles() {
		return new String[] { FTL_FILE_NAME };
	}

	public String getTemplatesLocation() {
		// Resolves the template directory as a class path resource and returns the path part of
		// its URL.
		return WSProxyJaxWSGenerator.class.getClassLoader().getResource(TEMPLATE_LOCATION).getFile();
	}

	public Object getUtilClass() {
		return AIFGenerationUtils.getInstance();
	}

	// Exposes only the interface wrapper; the operation wrappers are held inside it.
	public BasicGenerationWrapper[] getWrapperObjects() {
		return new BasicGenerationWrapper[] { intfWrapper };
	}

	public String getOutputDir() {
		String outputDir = "";

		// Each link of the chain is checked, so a missing context, configuration or directory
		// gives the same localized error instead of a NullPointerException.
		if (genContext == null || genContext.getGenerationConfiguration() == null || genContext.getGenerationConfiguration().getOutputDir() == null) {
			throw new IllegalArgumentException(LStr.make("excpOutDirCantBeEmpty").toString());
		}

		String genConfOutputDir = genContext.getGenerationConfiguration().getOutputDir();

		String packagePath = calculatPackagePath();
		// For example, configured dir /out and stub package p.q give /out/p/q on a system whose
		// separator is '/'.
		packagePath = packagePath.replace(".", File.separator);
		outputDir = genConfOutputDir + File.separator + packagePath;

		return outputDir;
	}

	private String calculatPackagePath() {
		AIFGenerationUtils utilClass = (AIFGenerationUtils) getUtilClass();
		// The package comes from the stub class, not from the interface, so the generated proxy is
		// placed in the stub's package directory.
		String outputName = AIFGenerationUtils.getPackageName(stub.getCanonicalName());
		return outputName;
	}

	public void generate() throws AIFGenerationException {
		AbstractTemplateGenerator templateGenerator = TemplateGeneratorFactory.getInstance().createTemplateGenerator(this);
		try {
			// Template engine failures are rethrown as AIFGenerationException with the original as
			// cause.
			templateGenerator.generate();
		} catch (TemplateEngineException captive) {
			throw new AIFGenerationException(captive);
		}
	}

	public JaxWsProxy.JaxWsVendor getVendor() {
		return vendor;
	}
}

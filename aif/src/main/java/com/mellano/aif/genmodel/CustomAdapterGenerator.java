/*
 * Generates one custom adapter Java source for a single operation from the CustomAdapterImpl.ftl
 * template. The constructor builds an OperationGenerationWrapper whose target method name is set.
 * getAttributes hands the template the POJO class, the adapter's simple class name and the
 * optional ImplFactory class. The output directory comes from the operation id, and the file name
 * from the interface and operation names. generate passes this object to TemplateGeneratorFactory
 * and runs the generator it returns.
 */
package com.mellano.aif.genmodel;

import mellano.tools.generators.templateEngine.TemplateEngineException;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.CustomAdapterBinding;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.tools.java2jaxws.ImplFactory;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class CustomAdapterGenerator implements ITemplateGenerator {

	
	private static final String FTL_FILE_NAME = "CustomAdapterImpl.ftl";
	private static final String POJO_CLS_KEY = "pojoCls";
	private static final String IMPL_FACTORY_KEY = "implFactoryCls";
	private static final String CUST_ADAP_CLS_NAME_KEY = "custAdapClsName";
	private final String TEMPLATE_LOCATION = "com/mellano/aif/genmodel/templates/ws/jaxws";
	
	private Operation oper;
	private GenerationContext genContext;
	private Class pojoCls;
	private InterfaceGenerationWrapper intfWrapper;
	private OperationGenerationWrapper operWrapper;
	private String methodName = null;
	private Class<? extends ImplFactory> implFactory;
	/**
	 * Constructs a new Custom Adapter generator with an <code>ImplFactory</code> implementation
	 * @param oper
	 * @param methodName
	 * @param genContext
	 * @param pojoCls
	 * @param implFactory
	 */
	public CustomAdapterGenerator(Operation oper,String methodName,GenerationContext genContext,Class pojoCls, Class<? extends ImplFactory> implFactory){
		this.genContext = genContext;
		this.oper= oper;
		this.pojoCls = pojoCls;
		this.methodName = methodName;
		this.implFactory = implFactory;
		init();
	}
	/**
	 * No ImplFactory is given, so the implFactoryCls template attribute is null.
	 */
	public CustomAdapterGenerator(Operation oper,String methodName,GenerationContext genContext,Class pojoCls){
		this(oper, methodName, genContext, pojoCls, null);
	}
	
	private void init(){
		generateWrappers();
	}
	
	private void generateWrappers() {
			operWrapper = new OperationGenerationWrapper(oper, null, intfWrapper,
					null);
			operWrapper.setTargetMethodName(methodName);
	}

	public BasicGenerationWrapper[] getWrapperObjects() {
		return new BasicGenerationWrapper[] {
				operWrapper };
	}

	public String[] getTemplateFiles() {
		return new String[] { FTL_FILE_NAME };
	}

	public Map getAttributes() {
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put(POJO_CLS_KEY, pojoCls);
		attributes.put(CUST_ADAP_CLS_NAME_KEY, getCustAdapSimpleClsName());
		attributes.put(IMPL_FACTORY_KEY,implFactory);
		return attributes;
	}
	
	private String getCustAdapSimpleClsName(){
		// The operation must carry a CustomAdapterBinding under "CustomAdapter_Service".
		// "a.b.FooAdapter" gives "FooAdapter", and a name with no dot is returned whole because
		// lastIndexOf gives -1 and -1 + 1 is 0.
		CustomAdapterBinding binding = (CustomAdapterBinding)this.oper.getBinding("CustomAdapter_Service");
		String clsName = binding.getClassName();
		String simpleClsName = clsName.substring(clsName.lastIndexOf(".") + 1);
		return simpleClsName;
	}

	public Object getUtilClass() {
		return AIFGenerationUtils
				.getInstance();
	}

	public String getTemplatesLocation() {
		URL url = CustomAdapterGenerator.class.getClassLoader()
				.getResource(TEMPLATE_LOCATION);
		try {
			// Works for file: URLs; for a non-hierarchical URI such as a jar entry the File
			// constructor throws IllegalArgumentException, and the raw URL path is returned
			// instead.
			return new File(url.toURI()).getPath();
		} catch (URISyntaxException e) {
			return url.getFile();
		} catch (IllegalArgumentException e) {
			return url.getFile();
		}
	}

	public GenerationContext getGenerationContext() {
		return genContext;
	}

	public String getOutputDir() {
		if (genContext == null
				|| genContext.getGenerationConfiguration() == null
				|| genContext.getGenerationConfiguration().getOutputDir() == null) {
			throw new IllegalArgumentException(LStr.make(
					"excpOutDirCantBeEmpty").toString());
		}
		String rootDir = genContext.getGenerationConfiguration().getOutputDir();
		String operId = oper.getId();
		// The id needs at least two dots. "com.x.svc.Intf.op" becomes "com.x.svc.Intf", then
		// "com.x.svc", which gives <root>/com/x/svc/adapters. With fewer dots, substring throws
		// StringIndexOutOfBoundsException.
		String packagePath = operId.substring(0, operId.lastIndexOf("."));
		packagePath = packagePath.substring(0,
				packagePath.lastIndexOf("."));
		String folderPath = packagePath.replace(".", File.separator);
		return rootDir + File.separator + folderPath + File.separator +"adapters";
	}

	public String[] getOutputFiles() {
		String operName = this.oper.getName();
		String firstLetter = operName.substring(0, 1);
		// Capitalizes the first character, so operation "getOrder" on interface "Orders" yields
		// "OrdersGetOrderAdapter.java"; an empty operation name throws at substring.
		String operNameUpperCase = operName.replaceFirst(firstLetter,
				firstLetter.toUpperCase());
		return new String[] { oper.getInterface().getName() + operNameUpperCase +"Adapter.java" };
	}
	
	public Class<? extends ImplFactory> getImplFactory(){
		return implFactory;
	}

	public void generate() throws AIFGenerationException {
		AbstractTemplateGenerator generator = TemplateGeneratorFactory
				.getInstance().createTemplateGenerator(this);

		try {
			generator.generate();
		} catch (TemplateEngineException e) {
			// Template engine failures are wrapped, so callers only need to handle
			// AIFGenerationException.
			throw new AIFGenerationException(e);
		}
	}

}

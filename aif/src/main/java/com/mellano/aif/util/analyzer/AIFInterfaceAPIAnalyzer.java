package com.mellano.aif.util.analyzer;

import mellano.core.CoreRuntimeException;
import mellano.epi.util.ClassUtil;

import com.mellano.aif.datamodel.Fault;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.genmodel.AIFGenerationUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlSeeAlso;

public class AIFInterfaceAPIAnalyzer extends AbstractAPIAnalyzer {
		
	private Interface intf;
	boolean includeSeeAlsoClasses;
	
	enum ClassSignatureType {Input, Output, Fault};
	

	// special list of classes which are hinted in case a hint applied on them
	Map<Class, PostProcessingHint> postProcessingHints = new HashMap<Class, PostProcessingHint>();
	
	/**
	 * creates AIF Interface API analyzer.
	 * specify whether classes that referenced by @XmlSeeAlso annotation of API classes
	 * should be included in analyze
	 * 
	 * @param intf
	 * @param includeSeeAlsoClasses
	 */
	public AIFInterfaceAPIAnalyzer(Interface intf, boolean includeSeeAlsoClasses) {
		this.intf = intf;
		this.includeSeeAlsoClasses = includeSeeAlsoClasses;
		
		initNativeTypesHash();
	}
	
	APIClass[] cachedAPIRelatedClasses;
	
	public void clean() {
		cachedAPIRelatedClasses = null;
	}
	
	@Override
	public Map<Class, PostProcessingHint> getPostProcessingHints() {
		return postProcessingHints;
	}
	
	@Override
	public APIClass[] getAPIRelatedClasses() {
		// return cached result if already analyzed
		if (cachedAPIRelatedClasses != null)
			return cachedAPIRelatedClasses;
		
		final ClassLoader original = Thread.currentThread().getContextClassLoader();
		try {
			HashMap<String, APIClass> interfaceAPIClasses = new HashMap<String, APIClass>();
	
			URL[] classLoadUrls = getClassesUrlPaths();
	
			if (classLoadUrls != null) {
				Thread.currentThread().setContextClassLoader(new URLClassLoader(classLoadUrls, original));
			}
	
			if (intf != null) {
				for (Operation oper : intf.getOperations()) {
					try {
						analyzeAPIClasses(oper, interfaceAPIClasses);
					} catch (ClassNotFoundException e) {
						throw new CoreRuntimeException(e);
					} catch (IntrospectionException e) {
						throw new CoreRuntimeException(e);
					}
				}
			}
			
			// save in cache for further calls
			cachedAPIRelatedClasses = interfaceAPIClasses.values().toArray(new APIClass[0]);
			
			return cachedAPIRelatedClasses;
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(original);
		}
	}

	private HashSet<String> nativeTypesHash;
	private void initNativeTypesHash() {
		nativeTypesHash = new HashSet<String>();
		
		String[] nativeTypes = {"boolean","byte","char","double","float","int","long","short"};
		for (String nativeType : nativeTypes) {
			nativeTypesHash.add(nativeType);
		}
	}
	
	/**
	 * analyzes java classes that related to an AIF operation's interface to build API classes hash
	 * 
	 * this method adds to interfaceAPIClasses all API classes that used by the operation in it's
	 * input parameters, output parameter and exceptions.
	 *   
	 * @param oper AIF operation to be analyzed
	 * @param interfaceAPIClasses hash of analyzed API classes
	 * 
	 * @throws ClassNotFoundException API class (defined in interface) not found in the classpath
	 * @throws IntrospectionException problem accessing the API class
	 */
	void analyzeAPIClasses(Operation oper, 
			HashMap<String,APIClass> interfaceAPIClasses) throws ClassNotFoundException, IntrospectionException {
		if (oper == null) return;
		
		// input parameters
		for (Input input : oper.getInputParameters()) {
			populateAPIClasses(input.getDataType(), ClassSignatureType.Input, interfaceAPIClasses);
		}

		// output parameters
		for (Output output : oper.getOutputParameters()) {
			populateAPIClasses(output.getDataType(), ClassSignatureType.Output, interfaceAPIClasses);
		}

		// exceptions 
		for (Fault fault : oper.getFaults()) {
			// only faults generated as checked exceptions are analyzed
			if (fault.isGenerateCheckedException()) {
				populateAPIClasses(fault.getExceptionClassName(), ClassSignatureType.Fault, interfaceAPIClasses);
			}
		}
	}

	void populateAPIClasses(String typeName, ClassSignatureType signatureType, 
			HashMap<String,APIClass> interfaceAPIClassesMap) throws ClassNotFoundException, IntrospectionException {
		
		// handle native types
		if (nativeTypesHash.contains(typeName)) return;
		Class type = ClassUtil.safeForName(typeName);
		populateAPIClassesRecursive(type, signatureType, interfaceAPIClassesMap, null, false);
	}

	void populateAPIClassesRecursive(Class cls, ClassSignatureType signatureType, 
			HashMap<String,APIClass> interfaceAPIClassesMap, APIClass refClass, 
			boolean isExtraClass) throws ClassNotFoundException, IntrospectionException {
		
		if (cls == null) return;
		
		// interfaces are not analyzed
		if (cls.isInterface()) return;

		// handle native classes/primitives
		if (nativeTypesHash.contains(cls.getName())) return;
		// is in java/javax?
		if (cls.getPackage() == null || 
				cls.getPackage().getName().startsWith("java") ||
				cls.getPackage().getName().startsWith("javax")) return;

		APIClass apiClass = interfaceAPIClassesMap.get(cls.getName());
		if (apiClass != null) {
			handleAPIClassProperties(signatureType, refClass, apiClass);
			return;
		}
		apiClass = createAPIClass(cls);
		if (apiClass == null) return;

		// keep looking for more post-processing hints
		if (postProcessingHintGroup != null) {
			FirstAppliedHintVisitorBasicImpl visitor = 
				new FirstAppliedHintVisitorBasicImpl(apiClass);
			
			postProcessingHintGroup.accept(visitor);
			PostProcessingHint hint = visitor.getAppliedHint();
			if (hint != null) {
				// TODO: better hints keying in the map (e.g. by context)
				postProcessingHints.put(hint.getClass(), hint);
			}
		}
		
		apiClass.setSeeAlsoClass(isExtraClass);
		
		handleAPIClassProperties(signatureType, refClass,
				apiClass);
		
		addAPIClass(cls, interfaceAPIClassesMap, apiClass);
		// bean props
		BeanInfo beanInfo = Introspector.getBeanInfo(cls, Object.class);
		if (beanInfo == null) return;
		
		PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
		if (descriptors == null) return;
		
		for (PropertyDescriptor descriptor : descriptors) {
			
			if (descriptor.isHidden()) continue;
			
			apiClass.addPropertyDesc(descriptor);
			
			Class descriptorType = descriptor.getPropertyType();
			
			// add the classes annotated with @XmlSeeAlso
			if (includeSeeAlsoClasses) {
				Class[] xmlRefClasses;
				Annotation xmlSeeAlsoAnnot = 
					descriptorType.getAnnotation(XmlSeeAlso.class);
				if (xmlSeeAlsoAnnot != null) {
					xmlRefClasses =
						((XmlSeeAlso)xmlSeeAlsoAnnot).value();
					if (apiClass != null) {
						for (Class xmlRefClass : xmlRefClasses) {
							populateAPIClassesRecursive(xmlRefClass, 
									signatureType, interfaceAPIClassesMap, apiClass, 
									true);
						}
					}
						
				}
			}
			
			if (descriptorType.isArray()) {
				descriptorType = descriptorType.getComponentType();
			}
			
			boolean classHashed = interfaceAPIClassesMap.containsKey(descriptorType.getName());
			if (!classHashed) {
				populateAPIClassesRecursive(descriptorType, signatureType, interfaceAPIClassesMap, apiClass, false);
			}
			else {
				APIClass hashedClass = interfaceAPIClassesMap.get(descriptorType.getName());
				hashedClass.addReferencingClass(apiClass);
			}
		}
	}

	public void addAPIClass(Class cls,
			HashMap<String, APIClass> interfaceAPIClassesMap, APIClass apiClass) {
		interfaceAPIClassesMap.put(cls.getName(), apiClass);
	}

	public void handleAPIClassProperties(ClassSignatureType signatureType, APIClass refClass,
			APIClass apiClass) {
		if (refClass != null) {
			apiClass.addReferencingClass(refClass);
		}
		
		switch (signatureType) {
			case Input: apiClass.setInputsRef(true);
				break;
			case Output: apiClass.setOutputRef(true);
				break;
			case Fault: apiClass.setFaultRef(true);
				break;
		}
	}
	
	private APIClass createAPIClass(Class cls) {
		APIClass apiClass = new APIClass(cls);
		return apiClass;
	}
	
	private URL[] getClassesUrlPaths() {
		List<URL> urlsList = new ArrayList<URL>();
		// keep context-class-path
		AIFGenerationUtils.keepContextClassPath();
		String classpath = System.getProperty("aif.artifactgen.cp");
		if (classpath != null) {
			String[] urls = classpath.split(File.pathSeparator);
			if (urls != null) {
				for (String url : urls) {
					try {
						urlsList.add((new File(url)).toURI().toURL());
					}
					catch (Exception e) {
						throw new CoreRuntimeException(e);
					}
				}
			}
		}
		return urlsList.toArray(new URL[0]);
	}

}

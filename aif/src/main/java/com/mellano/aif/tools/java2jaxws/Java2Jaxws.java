/*
 * Turns a plain Java class or an EJB remote interface, described by a JaxwsDescriptor, into an AIF
 * Interface stored in the repository and prepared for JAX-WS generation. The steps run in a fixed
 * order. validateDescriptor checks the classes and the operation list. An importer builds the
 * Interface and a map from fixed operation names to Java method names. rebuildOperations then
 * renames or drops operations, the provider profile and artifact selections are adjusted, and EJB
 * bindings get their method names. After that, either the EJB service is filled in or custom
 * adapters are generated, and finally artifacts, configuration resources and the save follow. The
 * operation-to-method map is passed through every step and changed along the way. The
 * failOnOverloaded flag decides whether operations without an explicit web service name are
 * checked for name clashes.
 */
package com.mellano.aif.tools.java2jaxws;

import mellano.core.CoreException;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.AifInitializer;
import com.mellano.aif.LStr;
import com.mellano.aif.configuration.ConfigurationAdapter;
import com.mellano.aif.configuration.ConfigurationManager;
import com.mellano.aif.datamodel.AifProject;
import com.mellano.aif.datamodel.ArtifactContainer;
import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.EjbBinding;
import com.mellano.aif.datamodel.EjbService;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Service;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.AIFGenerationUtils;
import com.mellano.aif.genmodel.Artifact;
import com.mellano.aif.genmodel.Attribute;
import com.mellano.aif.genmodel.CustomAdapterGenerator;
import com.mellano.aif.genmodel.GenerationConfiguration;
import com.mellano.aif.genmodel.GenerationContext;
import com.mellano.aif.genmodel.GenerationData;
import com.mellano.aif.genmodel.GenerationModelProvider;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;
import com.mellano.aif.repository.importer.AIFBaseImporter;
import com.mellano.aif.repository.importer.AIFJavaEjbInterfaceImporter;
import com.mellano.aif.repository.importer.AIFJavaInterfaceImporter;
import com.mellano.aif.tools.AdtGenUtil;
import com.mellano.aif.tools.java2jaxws.descriptor.JaxwsDescriptor;
import com.mellano.aif.util.ConfigurationHelper;
import com.mellano.aif.util.EjbHelper;
import com.mellano.aif.util.JavaHelper;
import com.mellano.aif.util.StringHelper;
import com.mellano.aif.util.SyncHelper;
import com.mellano.aif.ws.jaxws.adapters.ClassConverter;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Java2Jaxws {
	private static final Logger LOGGER = Logger.getLogger(Java2Jaxws.class.getName());
	
	/**
	 * Operation name that, anywhere in the descriptor's operation list, selects every method of
	 * the target. validateDescriptorOperation skips entries with this name, while isAllOperations
	 * and findOperDescriptor treat it as a wildcard.
	 */
	private static final String ALL_OPS_MARK = "*";

	/**
	 * Profile applied to every imported interface through SyncHelper before its artifacts are
	 * adjusted.
	 */
	private static final String PROVIDER_PROFILE = "Service/Custom Adapter Implementation";
	private static final String ARTIFACT_AIF = "AIF";
	/**
	 * Artifact type names passed to GenerationData.findArtifactsByType to select or generate
	 * groups of artifacts.
	 */
	private static final String ARTIFACT_JAXWS = "JAXWS";
	private static final String ARTIFACT_AWSI = "AWSI";
	private static final String ARTIFACT_EJB = "EJB";
	private static final String ARTIFACT_WSPROVIDER = "WSProvider";

	/**
	 * Values written into the basedOn attribute. The EJB service value is used when the descriptor
	 * has an ejb section. Otherwise JAXWS artifacts get the custom adapter value and WSProvider
	 * artifacts get the POJO value.
	 */
	private static final String SRV_EJB_Service = "EJB_Service";

	private static final String SRV_CustomAdapter = "CustomAdapter_Service";
	private static final String SRV_POJO = "POJO";
	private static final String ATTR_BASEDON = "basedOn";
	private static final String ATTR_EXTRA_CLASSES = "extraClasses";

	private static final String ARTIFACT_BI = "BusinessInterface";
	private static final String ATTR_CLASS_NAME = "className";
	private static final String ATTR_USE_DEFAULT_CLASS_NAME = "useDefaultClassName";

	/**
	 * Appended to the interface id to form the business interface name, e.g. id "Orders" gives
	 * "OrdersBI".
	 */
	public static final String BI_INTF_SUFFIX = "BI";

	private FileRepository rep;
	private File outDirFile;
	private String confPath;
	
	/**
	 * When true, an operation without an explicit wsName uses its Java method name as its web
	 * service name. Two overloads such as foo(int) and foo(String) therefore both become "foo" and
	 * fail the duplicate check. When false, such operations get no name and are left out of that
	 * check.
	 */
	private boolean failOnOverloaded;

	public Java2Jaxws(FileRepository rep, File outDirFile){
		// A null confPath makes createServiceResources do nothing.
		this(rep, outDirFile, null);
	}
	public Java2Jaxws(FileRepository rep, File outDirFile, String confPath){
		this.rep = rep;
		this.outDirFile = outDirFile;
		this.confPath = confPath;
	}
	
	public boolean isFailOnOverloaded() {
		return failOnOverloaded;
	}
	public void setFailOnOverloaded(boolean failOnOverloaded) {
		this.failOnOverloaded = failOnOverloaded;
	}
	
	public Interface java2jaxws(JaxwsDescriptor descriptor) throws AIFGenerationException{
		
		return java2jaxws(descriptor, true, null);
	}

	public Interface java2jaxws(JaxwsDescriptor descriptor, boolean generateArtifacts) throws AIFGenerationException{
		
		return java2jaxws(descriptor, generateArtifacts, null);
	}

	/**
	 * Imports java2jaxws
	 * @param descriptor - the jaxws descriptor, may not be null
	 * @param generateArtifacts - when true, generates AIF and JAXWS artifacts, otherwise not
	 * @param operation2MethodNames - an out parameter, maps fixed operation names to java methods. may be null.
	 * @return the imported AIF interface object
	 */
	public Interface java2jaxws(
			JaxwsDescriptor descriptor, 
			boolean generateArtifacts, 
			Map<String,String> operation2MethodNames) throws AIFGenerationException{
		
		return java2jaxws(descriptor, generateArtifacts, operation2MethodNames, null);
	}

	/**
	 * Imports java2jaxws
	 * @param descriptor - the jaxws descriptor, may not be null
	 * @param generateArtifacts - when true, generates AIF and JAXWS artifacts, otherwise not
	 * @param operation2MethodNames - an out parameter, maps fixed operation names to java methods. may be null.
	 * @param intfName - if not null then this is used as the interface name.
	 * @return the imported AIF interface object
	 */
	public Interface java2jaxws(
			JaxwsDescriptor descriptor, 
			boolean generateArtifacts, 
			Map<String,String> operation2MethodNames,
			String intfName) throws AIFGenerationException{

		try {
			// Returns the remote interface for an EJB descriptor or the POJO class otherwise. Its
			// IllegalArgumentExceptions are wrapped by the generic catch below into
			// AIFGenerationException.
			Class target = validateDescriptor(descriptor);
			
 	 		GenerationModelProvider genModelProvider = rep.getGenerationModelProvider();
 	 		
 	 		// The implementation class (if provided)
 	 		Class impl = descriptor.getImplClass();
 	 		Class<? extends ImplFactory> implFactory = descriptor.getImplFactory(); 	 		
 	 		AIFJavaInterfaceImporter importer = null; 	 		 	 		
 	 		JaxwsDescriptor.Ejb ejb = descriptor.getEjb();
 	 		if (ejb != null){
 	 			String jndi = ejb.getJndiName();
 	 			Class home = ejb.getHomeClass();
 	 			// Writes the resolved target back into the descriptor, so populateEjbService sees
 	 			// a remote class even when it was derived from the home class.
 	 			ejb.setRemoteClass(target);

				importer = new AIFJavaEjbInterfaceImporter(home, target, impl, jndi, intfName, false, false, genModelProvider);
 	 		}else{
 	 			// The default chosen in validateDescriptor is local to that method, so it is
 	 			// applied again here. impl can still be null at this point when only an
 	 			// ImplFactory was given.
 	 			if (impl == null)
 	 				impl = target; // use the target as an implementation
 				importer = new AIFJavaInterfaceImporter(target, impl, intfName, genModelProvider);
 	 		}
			// A null result and a result without an interface are both reported as an import
			// failure below.
			AIFBaseImporter.ImportInterfaceResult res = importer.importAifInterface();

	 		Interface intf = null;
	 		if (res != null)
	 			intf = res.getImportedInterface();
			
			if(intf==null){
				if (ejb != null){
					throw new AIFGenerationException(LStr.make("errCannotImportEjb", ejb.getJndiName()).toString());
				}else{
					throw new AIFGenerationException(LStr.make("errCannotImportPojo", descriptor.getJavaClass()).toString());
				}
			}

			intf.setRepository(rep);
			
			// Copying into the caller's map lets the caller see the fixed-name mapping, including
			// the renames and removals made later by rebuildOperations. Without a caller map, the
			// importer's own map is used and changed.
			if (operation2MethodNames != null)
				operation2MethodNames.putAll(res.getFixed2MethodMap());
			else
				operation2MethodNames = res.getFixed2MethodMap();
						
			// Must run before updateArtifacts and setMethodNames. It removes operations the
			// descriptor excludes and rekeys the map by web service name, and both later steps
			// look up the map by operation name.
			rebuildOperations(intf, descriptor, operation2MethodNames);
			
			changeProviderProfile(intf, PROVIDER_PROFILE);
			
			updateArtifacts(intf, descriptor, operation2MethodNames);
			setMethodNames(intf, operation2MethodNames);
			
			if (ejb != null){		
				// generate EJB service
				populateEjbService(intf, descriptor);
			}else{
				// generate custom adapter  service 
				generateCustomAdapters(impl, implFactory, intf, operation2MethodNames);
			}
			
			// The JAXWS step here works on this one interface. The array overload additionally
			// runs it over the whole project afterwards.
			if (generateArtifacts){
				generateAifArtifacts(intf, genModelProvider);
				generateJaxwsArtifacts(intf, genModelProvider);
			}
			
			createServiceResources(intf);

			save(intf);

			return intf;
		}catch(AIFGenerationException ex){
			throw ex;
		}catch(Exception e){
			throw new AIFGenerationException(e);
		}
	}
	
	/**
	 * Converts each descriptor with full artifact generation, then regenerates JAXWS artifacts
	 * once for the whole project. It uses the repository of the last converted interface, which
	 * shadows the field. With an empty array no project generation happens and an empty array is
	 * returned. The first failing descriptor aborts the rest.
	 */
	public Interface[] java2jaxws(JaxwsDescriptor[] descriptors) throws AIFGenerationException{
		List<Interface> intfList = new ArrayList<Interface>();
		FileRepository rep = null;
		GenerationModelProvider genModelProvider = null;
		for(JaxwsDescriptor descriptor: descriptors){
			Interface intf = java2jaxws(descriptor);
			rep = intf.getRepository();
			genModelProvider = rep.getGenerationModelProvider();
			intfList.add(intf);
		}
		
		if (rep != null){
			try {
				AifProject aprj = rep.loadAifProject();
				generateJaxwsArtifacts(aprj, genModelProvider);
			}catch(RepositoryException e){
				throw new AIFGenerationException(e);
			}	
		}

		Interface[] intfs = new Interface[intfList.size()];
		intfList.toArray(intfs);

		return intfs;
	}
	
	/**
	 * For an EJB descriptor the home class is required, and the remote class is derived from it
	 * when absent. For a POJO the Java class is required and the factory is checked. The impl
	 * class defaults to the POJO when neither impl nor factory is set, and it is checked only when
	 * no factory exists. Extra classes and operations are checked last, against the chosen target.
	 */
	private Class validateDescriptor(JaxwsDescriptor descriptor){
		JaxwsDescriptor.Ejb ejb = descriptor.getEjb();
		Class pojo = descriptor.getJavaClass();
		Class impl = descriptor.getImplClass();
		Class<? extends ImplFactory> implFactory = descriptor.getImplFactory();
		Class target;
		if (ejb != null){
			Class home = ejb.getHomeClass();
			Class remote = ejb.getRemoteClass();
			if (home == null)
				throw new IllegalArgumentException(
						LStr.make("errJaxwsDescriptorMissingHomeClass").toString());
			if (remote == null) // may be null
				remote = EjbHelper.extractRemoteIntfClass(home);								
			target = remote;
		}else{
			if (pojo == null)
				throw new IllegalArgumentException(LStr.make("errJaxwsDescriptorMissingInput").toString());
			
			validateImplFactory(implFactory);
			
			if (impl == null && implFactory == null)
				impl = pojo; // use the target as an implementation
			
			if (implFactory == null)
				validateImplClass(impl);
			
			target = pojo;
		}
		validateExtraClasses(descriptor.getExtraClass());
		validateDescriptorOperations(descriptor, target);
		return target;
	}

	/**
	 * A factory is accepted if it declares getInstance taking the factory class as its single
	 * parameter, or has a public no-argument constructor. Reflection errors are swallowed, so a
	 * failed lookup simply leaves the variable null. A null factory passes.
	 */
	private void validateImplFactory(Class<? extends ImplFactory> implFactory){
		if (implFactory == null) return;
		
		Method getInstanceMethod = null;
		Constructor<? extends ImplFactory> defConsructor = null;
	
		try{
			getInstanceMethod = implFactory.getDeclaredMethod("getInstance", new Class[] {implFactory});
		}catch(Throwable t) {}

		if (getInstanceMethod != null) return;

		try{
			defConsructor = implFactory.getConstructor((Class[]) null);
		}catch(Throwable t) {}
			
		if (defConsructor != null) return;

		String clsName = implFactory.getName();
		throw new IllegalArgumentException(LStr.make("errImplFactoryNoRequiredMethods", clsName).toString());
	}

	/**
	 * Rejects abstract classes. Because interfaces report the abstract modifier, an interface
	 * given without an impl class fails here. Then a public no-argument constructor is required;
	 * passing a null Class array to getConstructor asks for one.
	 */
	private void validateImplClass(Class<?> impl){
		if (Modifier.isAbstract(impl.getModifiers()))
			throw new IllegalArgumentException(LStr.make("errCannotImportAbstractClass", impl.getName()).toString());

		Constructor<?> defConsructor = null;

		try{
			defConsructor = impl.getConstructor((Class[]) null);
		}catch(Throwable t) {
		}
			
		if (defConsructor == null){
			String clsName = impl.getName();
			throw new IllegalArgumentException(LStr.make("errImplNoDefConstructor", clsName).toString());
		}
	}
	
	/**
	 * Throws on the second occurrence of any class, reporting its canonical name. A null or empty
	 * list passes.
	 */
	private void validateExtraClasses(List<Class> extraClasses){
		if(extraClasses!=null){
			int sz=extraClasses.size();
			if(sz>0){
				Map<Class,Class> extraClassesMap=new HashMap<Class,Class>();
				for(int i=0;i<sz;i++){
					Class cls=extraClasses.get(i);
					
					String cname = cls.getCanonicalName();
										
					if(extraClassesMap.get(cls)!=null){
						throw new IllegalArgumentException(
								LStr.make("errDuplicateExtraClass", cname).toString());
					}
					extraClassesMap.put(cls,cls);					
				}
			}
		}
	}

	private void validateDescriptorOperations(JaxwsDescriptor descriptor, Class target){
		List<JaxwsDescriptor.Operation> ops = descriptor.getOperation();
		if (ops != null && ops.size() > 0){
			
			for(JaxwsDescriptor.Operation op: ops)
				validateDescriptorOperation(op, target);
			
		}

		// Runs even when the descriptor lists no operations; then every non-java/javax public
		// method gets a default descriptor, so name checks still apply.
		List<JaxwsDescriptor.Operation> newOpDescs = expandOperDescriptors(target, ops);
		
		// Check names duplicates
		Map<String, JaxwsDescriptor.Operation> wsName2Op = new HashMap<String, JaxwsDescriptor.Operation>();
		
		if (newOpDescs != null && newOpDescs.size() > 0){
			for(JaxwsDescriptor.Operation op: newOpDescs){
				String wsName = getWsOpName(op); 
				
				// A null name comes from getWsOpName when failOnOverloaded is false and no wsName
				// is set, so the validity and duplicate checks skip it.
				if (wsName == null)
					continue;
				
				if (!JavaHelper.isValidJavaIdentifier(wsName))
					throw new IllegalArgumentException(
							LStr.make("errInvalidWsName", 
								wsName, printDescriptorOperation(op), target.getName()).toString());
				
				JaxwsDescriptor.Operation op1 = wsName2Op.get(wsName);
				
				if (op1 != null)
					throw new IllegalArgumentException(
							LStr.make("errDuplicateOperName", 
								wsName, printDescriptorOperation(op), printDescriptorOperation(op1), target.getName()).toString());
					
				wsName2Op.put(wsName, op);
			}
			
		}
		
	}

	/**
	 * Matching rules: the method name must be equal. A descriptor without parameters matches any
	 * overload. A single Void parameter matches a no-argument method. Otherwise counts must agree
	 * and each Class must be identical, with no boxing, so foo(int) does not match foo(Integer).
	 * getMethods includes inherited public methods.
	 */
	private void validateDescriptorOperation(JaxwsDescriptor.Operation op, Class target){
		Method[] methods = target.getMethods();
		String mName = op.getName();
		if (ALL_OPS_MARK.equals(mName)) return;
		
		boolean foundMatching = false;
		
		methods:
		for(Method method: methods){
			
			if (!method.getName().equals(mName))
				continue;
			
			List<JaxwsDescriptor.Operation.Parameter> dParams = op.getParameter();
			if (dParams == null || dParams.size() == 0){ 
				foundMatching = true;
				break methods;
			}
			
			Class[] jParams = method.getParameterTypes();
			int sz = dParams.size();

			if (jParams.length == 0){
				JaxwsDescriptor.Operation.Parameter firstParam = dParams.get(0);
				Class firstParamClass = firstParam.getClazz();
				if (sz == 1 && (firstParamClass == Void.TYPE || firstParamClass == Void.class)){
					foundMatching = true;
					break methods;
				}
			}else if (jParams.length == sz){
				boolean sameParams = true;
				for(int i = 0; i < jParams.length; i++){
					JaxwsDescriptor.Operation.Parameter dParam = dParams.get(i);
					Class dParamClass = dParam.getClazz();
					if (jParams[i] != dParamClass){
						sameParams = false;
						break;
					}
				}
				
				foundMatching = sameParams;
				
				if (foundMatching)
					break methods;
			}
			
		}
		
		if (!foundMatching)
			throw new IllegalArgumentException(
				LStr.make("errInvalidDesriptorOperation", 
						printDescriptorOperation(op), target.getCanonicalName()).toString());	
		
	}
		
	/**
	 * Saves the interface first and then each remaining operation. Operations removed by
	 * rebuildOperations are not saved.
	 */
	private void save(Interface intf) throws RepositoryException{
		// saving the imported interface
		rep.save(intf);
		
		// saving the interface's operations
		Operation[] opers = intf.getOperations();
		for(Operation oper: opers)
			rep.save(oper);	
	}
	
	/**
	 * The generation-time flag is forced on during the profile change and restored in finally,
	 * even on failure.
	 */
	private void changeProviderProfile(Interface intf, String providerProfile) throws CoreException, AIFGenerationException {		
		boolean oldGenerationTimeValue = AifInitializer.isGenerationTime();
		
		try{
			ConfigurationAdapter confAdapter = 
					ConfigurationManager.getAifConfigurationManager().getConfigurationAdapter();
				
	   		// Update the GenerationData according to the selected provider
			AifInitializer.setGenerationTime(true);
			
			// We should not save any objects
			SyncHelper.ModelObjectSaver emptySaver = new SyncHelper.ModelObjectSaver(){
				public void saveModelObject(ModelObject mo, FileRepository rep) throws RepositoryException{					
				}
			};
			
			SyncHelper.changeProviderProfile(intf, providerProfile, rep, confAdapter, emptySaver);
		}finally{
			AifInitializer.setGenerationTime(oldGenerationTimeValue);
		}		
	}

	/**
	 * Creates one CustomAdapterGenerator per operation, passing the Java method name found under
	 * the operation's name in the map. The generation-time flag is restored in finally.
	 */
	private void generateCustomAdapters(Class impl, Class<? extends ImplFactory> implFactory, Interface intf, Map<String,String> operName2methodNameMap) throws AIFGenerationException {
		boolean oldGenerationTimeValue = AifInitializer.isGenerationTime();
		
		try{
	   		GenerationContext genContext = new GenerationContext(new GenerationConfiguration(){
				@Override
				public String getOutputDir() {
					// Output falls back to a "gen" folder under the JVM's working directory when
					// no output directory was given.
					if(Java2Jaxws.this.outDirFile != null){
						return Java2Jaxws.this.outDirFile.getPath();
					} else {
						return System.getProperty("user.dir") + File.separatorChar + "gen"; 
					}
				}
	   		});

			Operation[] operations = intf.getOperations();
			for(Operation oper: operations){
				String methodName = operName2methodNameMap.get(oper.getName());
				CustomAdapterGenerator generator = 
					new CustomAdapterGenerator(oper, methodName, genContext, impl, implFactory);
				generator.generate();
			}
		}finally{
			AifInitializer.setGenerationTime(oldGenerationTimeValue);
		}		
	}

	/**
	 * Business interface artifacts stop using the default name and get id plus "BI". EJB and AWSI
	 * artifacts are unselected on the interface and on every operation. WSProvider and JAXWS
	 * artifacts get their basedOn value, and JAXWS artifacts also get the joined extra class
	 * names. Operations outside an explicit descriptor list lose their JAXWS artifacts.
	 */
	private void updateArtifacts(Interface intf, JaxwsDescriptor descriptor, 
			Map<String,String> operation2MethodNames) throws AIFGenerationException {
		
		boolean basedOnEjb = (descriptor.getEjb() != null);
		
		List<JaxwsDescriptor.Operation> ops = descriptor.getOperation();
		List<Class> extraClasses = descriptor.getExtraClass();
		
		GenerationData genData = intf.getGenerationData();
		Artifact[] bIArtifacts = genData.findArtifactsByType(ARTIFACT_BI);
		if (bIArtifacts != null)
			for(Artifact artifact:bIArtifacts) {
				Attribute useDefaultNameAttr = artifact.getAttribute(ATTR_USE_DEFAULT_CLASS_NAME);
				if(useDefaultNameAttr != null) {
					useDefaultNameAttr.setValue(Boolean.valueOf(false));
				}
				//bi name must be different from base interface name.
				intf.setBusinessInterfaceName(intf.getId()+BI_INTF_SUFFIX);
				Attribute classNameAttr = artifact.getAttribute(ATTR_CLASS_NAME);
				if(classNameAttr != null) {
					classNameAttr.setValue(intf.getId()+BI_INTF_SUFFIX);
				}
			}
		
		unselectArtifacts(genData, ARTIFACT_EJB);
		unselectArtifacts(genData, ARTIFACT_AWSI);
		
		// the AWSI web service is based on the same implementation (awsi2jaxws copies it to JAXWS)
		for(Artifact artifact:genData.findArtifactsByType(ARTIFACT_WSPROVIDER)) {
			Attribute basedOnAttr = artifact.getAttribute(ATTR_BASEDON);
			if (basedOnAttr != null)
				basedOnAttr.setValue(basedOnEjb ? SRV_EJB_Service : SRV_POJO);
		}
		
		Artifact[] artifacts = genData.findArtifactsByType(ARTIFACT_JAXWS);
		if (artifacts != null)
			for(Artifact artifact:artifacts) {
				Attribute basedOnAttr = artifact.getAttribute(ATTR_BASEDON);
				if (basedOnAttr != null){
					if (basedOnEjb)
						basedOnAttr.setValue(SRV_EJB_Service);
					else
						basedOnAttr.setValue(SRV_CustomAdapter);
				}
				Attribute extraClassesAttr= artifact.getAttribute(ATTR_EXTRA_CLASSES);
				if(extraClassesAttr!=null){
					String s = getExtraClassesString(extraClasses);
					// getExtraClassesString returns null when there are no extra classes, so the
					// attribute keeps whatever value it had.
					if(!StringHelper.isStrNull(s)){
						extraClassesAttr.setValue(s);
					}
				}
			}
		
		Operation[] opers = intf.getOperations();
		boolean allOps = isAllOperations(ops);

		for(Operation oper:opers) {
			genData = oper.getGenerationData();
			
			unselectArtifacts(genData, ARTIFACT_EJB);
			unselectArtifacts(genData, ARTIFACT_AWSI);
			
			// isOperationIncluded only runs when the list is non-empty and has no wildcard, so it
			// never sees a null list.
			if (!allOps && !isOperationIncluded(oper, ops, operation2MethodNames))
				unselectArtifacts(genData, ARTIFACT_JAXWS);
		}
	}
	
	/**
	 * Joins canonical names with ';', e.g. [a.B, c.D] gives "a.B;c.D". Returns null for a null or
	 * empty list.
	 */
	private String getExtraClassesString(List<Class> extraClasses){
		String s=null;
		if(extraClasses!=null&&extraClasses.size()>0){
			int sz=extraClasses.size();
			for(int i=0;i<sz;i++){
				Class cls=extraClasses.get(i);
				String cname = cls.getCanonicalName();
				if(i>0){
					s=s+";"+cname;
				}else{
					s=cname;
				}
			}
		}
		return s;
	}
	
	/**
	 * Builds the effective descriptor list: one entry per public method of the target whose
	 * declaring class is outside java.* and javax.* (this drops Object's methods). Methods with no
	 * matching descriptor are left out. Used only for the web service name checks.
	 */
	private List<JaxwsDescriptor.Operation> expandOperDescriptors(Class target, List<JaxwsDescriptor.Operation> opDescs){
		List<JaxwsDescriptor.Operation> res = new ArrayList<JaxwsDescriptor.Operation>();
		
		Method[] methods = target.getMethods();
		
		for(Method method: methods){
			String declClassName = method.getDeclaringClass().getName();
			
			if (declClassName.startsWith("java.") || declClassName.startsWith("javax."))
				continue;

			String mname = method.getName();
			Class[] jparams = method.getParameterTypes();
			
			JaxwsDescriptor.Operation jaxOperDesc = findOperDescriptor(mname, jparams, opDescs);
			if(jaxOperDesc!=null) {
				res.add(jaxOperDesc);
			}
		}
		
		return res;
	}
	
	/**
	 * All operations are selected when the list is null or empty, or when any entry is the
	 * wildcard.
	 */
	private boolean isAllOperations(List<JaxwsDescriptor.Operation> ops){
		boolean allOps = false;
		if (ops == null || ops.size() == 0)
			allOps = true;
		else
			for(JaxwsDescriptor.Operation op:ops)
				if (ALL_OPS_MARK.equals(op.getName())){
					allOps = true;
					break;
				}
		return allOps;
	}

	/**
	 * Resolves the operation's Java method name through the map, falling back to the operation
	 * name. It then applies the same matching rules as validateDescriptorOperation, but compares
	 * the operation's input data type strings to descriptor classes through isSameType.
	 */
	private boolean isOperationIncluded(Operation oper, List<JaxwsDescriptor.Operation> ops, Map<String,String> operation2MethodNames){
		boolean opIn = false;
		String methodName = null;
		if (operation2MethodNames != null)
			methodName = operation2MethodNames.get(oper.getName());
		if (StringHelper.isStrNull(methodName))
			methodName = oper.getName();

		for(JaxwsDescriptor.Operation op:ops){
			if (methodName.equals(op.getName())){
				
				// check Parameters
				List<JaxwsDescriptor.Operation.Parameter> params = op.getParameter();
				if (params == null || params.size() == 0){
					opIn = true;
					break;
				}
					
				int sz = params.size();
				Input[] inputs = oper.getInputParameters();
				
				if (inputs.length == 0){
					JaxwsDescriptor.Operation.Parameter firstParam = params.get(0);
					Class firstParamClass = firstParam.getClazz();
					if (sz == 1 && (firstParamClass == Void.TYPE || firstParamClass == Void.class)){
						opIn = true;
						break;
					}
				}else if (inputs.length == sz){
					boolean sameParams = true;
					
					for(int i = 0; i < inputs.length; i++){
						JaxwsDescriptor.Operation.Parameter param = params.get(i);
						Class paramClass = param.getClazz();
						if (!isSameType(inputs[i].getDataType(), paramClass)){
							sameParams = false;
							break;
						}
					}
					
					opIn = sameParams;
					
					if (opIn)
						break;
				}
			}
		}
		return opIn;
	}
	
	/**
	 * Compares the class name to the data type string. If they differ and both sides are arrays,
	 * it strips one array level from each and compares again, repeating while both stay arrays.
	 * For example, the name "[Ljava.lang.String;" of String[] fails the first test, but its
	 * component String can still match a stripped element string equal to "java.lang.String".
	 */
	private boolean isSameType(String dataType, Class cls) {
		boolean res = false;
		
		if (cls.getName().equals(dataType)) {
			res = true;
		}else {
			// compare array component types level by level
			while (AdtGenUtil.isArray(dataType) && cls.isArray()) {
				dataType = AdtGenUtil.stripArray(dataType);
				cls = cls.getComponentType();
				if (cls.getName().equals(dataType)) {
					res = true;
					break;
				}
				// Stops once either side has no further element to compare.
				if(StringHelper.isStrNull(dataType) || cls == null){
					break;
				}
			}
		}	
		return res;
	}

	/**
	 * A null artifact array is ignored.
	 */
	private void unselectArtifacts(GenerationData genData, String artifactTypeName) throws AIFGenerationException{
		Artifact[] artifacts = genData.findArtifactsByType(artifactTypeName);
		if (artifacts != null)
			for(Artifact artifact: artifacts)
				artifact.setSelected(false);
	}
	
	/**
	 * Copies the Java method name into each operation's EJB binding. Operations with no map entry
	 * or no EJB binding are left unchanged.
	 */
	private void setMethodNames(Interface intf, Map<String,String> operationsMap){
		Operation[] operations = intf.getOperations();
		for(Operation oper:operations){
			String methodName = operationsMap.get(oper.getName());
			if (methodName != null){
				EjbBinding ejbBinding = findEjbBinding(oper); // only one EjbBinding should exist
				if (ejbBinding != null){
					ejbBinding.setMethodName(methodName);
				}
			}
		}
	}
	
	/**
	 * If several EJB bindings exist, the last one wins.
	 */
	private EjbBinding findEjbBinding(Operation oper){
		EjbBinding retBinding = null;
		for(Binding binding : oper.getBindings()){
			if (binding instanceof EjbBinding)
				retBinding = (EjbBinding)binding;
		}
		return retBinding;
	}
	
	/**
	 * Fills the last EjbService found with the home class, the remote class if set and the JNDI
	 * name from the descriptor. Without an EjbService nothing changes.
	 */
	private void populateEjbService(Interface intf, JaxwsDescriptor descriptor){
		Service[] importedServices = intf.getServices();
		EjbService foundEjbService = null;
		
		if (importedServices != null)
			for(Service service: importedServices)
				if (service instanceof EjbService)
					foundEjbService = (EjbService) service;
		
		if (foundEjbService != null){
			JaxwsDescriptor.Ejb ejb = descriptor.getEjb();
			foundEjbService.setHomeClassName(ejb.getHomeClass().getName());
			Class remote = ejb.getRemoteClass();
			if (remote != null){
				foundEjbService.setRemoteClassName(remote.getName());
			}
			foundEjbService.setJndiHomeLookupName(ejb.getJndiName());
		}
	}
	
	/**
	 * Generates AIF artifacts for the interface first, then for each operation.
	 */
	private void generateAifArtifacts(Interface intf, GenerationModelProvider genModelProvider) throws AIFGenerationException {		
		genModelProvider.getGenerator().generateByArtifactType(intf, ARTIFACT_AIF);

		// generating by operations the AIF artifacts
		Operation[] opers = intf.getOperations();
		for(Operation oper: opers)
			genModelProvider.getGenerator().generateByArtifactType(oper, ARTIFACT_AIF);	    
	}

	private void generateJaxwsArtifacts(ArtifactContainer artifactContainer, GenerationModelProvider genModelProvider) throws AIFGenerationException {		
		AIFGenerationUtils.keepContextClassPath();
		genModelProvider.getGenerator().generateByArtifactType(artifactContainer, ARTIFACT_JAXWS);
	}

	/**
	 * Writes a configuration resource for every service of the interface into the file at
	 * confPath. A missing file only logs a warning. Any failure is logged as a warning and stops
	 * the remaining services, because the try wraps the whole loop.
	 */
	private void createServiceResources(Interface intf){		
		if (confPath == null) return;
		
		File f = new File(confPath);
		
		if (!f.exists()){
			if (LOGGER.isLoggable(LogLevel.WARNING))
				LOGGER.log(LogLevel.WARNING, LStr.make("wrnCannotUpdateConfNoFile", confPath));

			return;
		}
		try{
			Service[] services = intf.getServices();
			for(Service service: services)
	  			ConfigurationHelper.createServiceResource(service, confPath, null);
		}catch(Throwable t){
			if (LOGGER.isLoggable(LogLevel.WARNING))
				LOGGER.log(LogLevel.WARNING, LStr.make("wrnCannotUpdateConf", confPath, t.getMessage()));
		}
	}

	/**
	 * Formats an operation for messages, e.g. "foo(int, java.lang.String)". A null parameter list
	 * gives "foo()".
	 */
	private String printDescriptorOperation(JaxwsDescriptor.Operation op){
		String res = op.getName() + '(';
		List<JaxwsDescriptor.Operation.Parameter> params = op.getParameter();
		if (params !=null){
			int sz = params.size();
			for (int i = 0; i < sz; i++){
				if (i > 0)
					res += ", ";
				Class paramClass = params.get(i).getClazz();
				res += paramClass.getCanonicalName();
			}
		}
		res += ')';
		return res;
	}
	
	// Rebuilds operations according to the descriptor, for example renames them or removes them.
	private void rebuildOperations(Interface intf,JaxwsDescriptor descriptor, Map<String,String> operation2MethodNames){
		   // For each operation, parameter classes are rebuilt from the input data type strings
		   // through ClassConverter and looked up together with the Java method name. A match with
		   // a different wsName changes the last id segment and rekeys the map: id "p.Svc.getFoo"
		   // with wsName "fetchFoo" becomes "p.Svc.fetchFoo". A match without a wsName only warns
		   // when the method was renamed. No match removes the operation and its map entry.
		   Operation[] opers = intf.getOperations();
		   List<JaxwsDescriptor.Operation> operDescriptors = descriptor.getOperation();
		   
		   for(Operation oper : opers){
			   String opname = oper.getName();
			   String mname = operation2MethodNames.get(opname);
			   
			   // Find a corresponding operation descriptor, search by method name and parameter types
			   Input[] inputs = oper.getInputParameters();
			   Class[] paramTypes = new Class[inputs.length]; 
			   for(int i = 0; i < inputs.length; i++){
				   String dt = inputs[i].getDataType();
				   Class cls = ClassConverter.parseXmlClass(dt);
				   paramTypes[i] = cls;
			   }
			   
			   JaxwsDescriptor.Operation operDescriptor = findOperDescriptor(mname, paramTypes, operDescriptors);
			   
			   if (operDescriptor != null){
				   String wsName = operDescriptor.getWsName();
				   
				   if (!StringHelper.isStrNull(wsName)){
						  String opName = oper.getName();
						  if (!wsName.equals(opName)){
							  String id = oper.getId();
							  String pkg = id.substring(0, id.lastIndexOf('.'));
							  id = pkg + "." + wsName;
							  
							  oper.setId(id);

							  operation2MethodNames.remove(opname);
							  operation2MethodNames.put(wsName, mname);
						  }
					   
				   }else{
					   String opName = oper.getName();
					   
					   String mName = operation2MethodNames.get(opName);

					   // If the method name is different from the operation name, issue a warning
					   if (mName != null && !mName.equals(opName)){
						   if (LOGGER.isLoggable(LogLevel.WARNING))
							   LOGGER.log(LogLevel.WARNING, LStr.make("wrnMethodRenamed", mName, opName));
					   }
				   }
				   
			   }else{
				   // the operation is not included in the descriptor, remove it
				   intf.remove(oper);
				   operation2MethodNames.remove(opname);
			   }
			   
		   }
	}
	
	/**
	 * Returns the explicit wsName. If it is empty, returns the method name when failOnOverloaded
	 * is set, otherwise null.
	 */
	private String getWsOpName(JaxwsDescriptor.Operation op){
		String wsOpName = op.getWsName();
		
		if (StringHelper.isStrNull(wsOpName)){
			if (failOnOverloaded){
				wsOpName = op.getName();
			}else
				wsOpName = null;
		}
		
		return wsOpName;
	}
	
	/**
	 * A null or empty list yields a default descriptor, which includes every method. Otherwise the
	 * first entry with the same name and matching parameters wins. A parameterless entry yields a
	 * fresh default descriptor that carries its wsName. A single Void matches no parameters, and
	 * other lists need identical classes per position. If nothing matches, a wildcard entry yields
	 * a default descriptor; without one the result is null, meaning excluded.
	 */
	private JaxwsDescriptor.Operation findOperDescriptor(String mname, Class[] paramTypes, List<JaxwsDescriptor.Operation> operDescriptors){
		JaxwsDescriptor.Operation res = null;
		
		if (operDescriptors != null && operDescriptors.size() != 0){
		
			JaxwsDescriptor.Operation allOpDesc = null;
			
			operations:
			for(JaxwsDescriptor.Operation opd : operDescriptors){
				
				   String opname = opd.getName();
				   if (ALL_OPS_MARK.equals(opname)){
					   allOpDesc = opd;
					   continue;
				   }
				   
					if (opname.equals(mname)){
						List<JaxwsDescriptor.Operation.Parameter> pds = opd.getParameter();

						// no parameters case
						if (pds == null || pds.size() == 0){
							res = createDefOperDescriptor(mname, paramTypes);
							if (!StringHelper.isStrNull(opd.getWsName()))
								res.setWsName(opd.getWsName());
						}else{
							int pdsz = pds.size();
							int ptsz = paramTypes.length;
							if (ptsz == 0){
								if (pdsz == 1){
									JaxwsDescriptor.Operation.Parameter firstPd = pds.get(0);
									Class firstParamType = firstPd.getClazz();
									if (firstParamType == Void.TYPE || firstParamType == Void.class){
										// The descriptor itself is returned here, not a copy, so
										// its wsName stays empty even when failOnOverloaded is
										// set.
										res = opd;
									}
								}
							}else if (pdsz == ptsz){
								boolean matches = true;
								for(int i = 0; i < ptsz; i++){
									Class pdc = null;
									JaxwsDescriptor.Operation.Parameter pd = pds.get(i);
									if (pd != null)
										pdc = pd.getClazz();
									//TODO: no primitive check
									if (paramTypes[i] != pdc){
										matches = false;
										break;
									}
								}
								if (matches)
									res = opd;
							}
						}
					}
				
					if (res != null) break operations;
			}
			
			if (res == null && allOpDesc != null){
				res = createDefOperDescriptor(mname, paramTypes);
			}
		}else{
			res = createDefOperDescriptor(mname, paramTypes);
		}
		
		return res;
	}
	
	/**
	 * Builds a descriptor named after the method, with one parameter per type. A method without
	 * parameters gets a single Void.TYPE parameter, which the Void rules elsewhere treat as a
	 * no-argument match. The wsName is preset only when failOnOverloaded is true.
	 */
	private JaxwsDescriptor.Operation createDefOperDescriptor(String mname, Class[] paramTypes){
		JaxwsDescriptor.Operation res = new JaxwsDescriptor.Operation();
		res.setName(mname);
		if(failOnOverloaded){
			res.setWsName(mname);
		}
		List<JaxwsDescriptor.Operation.Parameter> paramDescs = res.getParameter();
		if (paramTypes != null && paramTypes.length != 0){
			for(Class paramType: paramTypes){
				JaxwsDescriptor.Operation.Parameter p = new JaxwsDescriptor.Operation.Parameter();
				p.setClazz(paramType);
				paramDescs.add(p);
			}
		}else{
			JaxwsDescriptor.Operation.Parameter p = new JaxwsDescriptor.Operation.Parameter();
			p.setClazz(Void.TYPE);
			paramDescs.add(p);
		}
		
		return res;
	}
	
}

/*
 * Builds and maintains the artifact model used for code generation. The constructor loads the
 * generation configurations into a tree of artifact type groups, a name-keyed flat index of those
 * types, and per-level attribute metadata from a repository toolkit. Model objects (project,
 * interface, operation, and their services and bindings) then get artifacts for every type that
 * passes filtering by container level, binding, provider, extension hook and customization policy.
 * Each artifact is filled with attributes whose values the template engine expands. Flat artifact
 * lists are arranged into trees by nesting order and flattened again for comparison.
 * verifyGenerationData records unregistered and missing artifacts and attributes,
 * synchronizeGenerationData rebuilds the data from those records, and preSynchronize and
 * postSynchronize carry selected attribute values through a shared set.
 */
package com.mellano.aif.genmodel;

import mellano.acmarch.exceptions.ACMException;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;
import mellano.jf.common.environment.EnvironmentToolkitFactoryBuilder;
import mellano.jf.common.environment.IProperties;
import mellano.jf.workenv.generation.GenerationToolkitFactoryBuilder;
import mellano.jf.workenv.generation.IGenerationToolkit;
import mellano.jf.workenv.generation.IGenerationToolkitFactory;
import mellano.jf.workenv.generation.config.IGenerationConfig;
import mellano.jf.workenv.generation.config.IProductTypeGroup;
import mellano.jf.workenv.generation.config.IProductTypeGroups;
import mellano.jf.workenv.repository.IRepositoryToolkit;
import mellano.jf.workenv.repository.IRepositoryToolkitFactory;
import mellano.jf.workenv.repository.IUserFieldsMetaData;
import mellano.jf.workenv.repository.RepositoryEnvironment;
import mellano.jf.workenv.repository.RepositoryToolkitFactoryBuilder;
import mellano.jf.workenv.templateengine.ITemplateEngineToolkit;
import mellano.jf.workenv.templateengine.ITemplateEngineToolkitFactory;
import mellano.jf.workenv.templateengine.TemplateEngineToolkitFactoryBuilder;

import com.mellano.aif.LStr;
import com.mellano.aif.configuration.AifExtension;
import com.mellano.aif.configuration.ArtifactFilterOption;
import com.mellano.aif.configuration.ConfigurationAdapter;
import com.mellano.aif.configuration.ConfigurationManager;
import com.mellano.aif.datamodel.AifProject;
import com.mellano.aif.datamodel.ArtifactContainer;
import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.Identifiable;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.InterfaceAux;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.OperationAux;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.datamodel.Service;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.customization.CustomizationPolicyProvider;
import com.mellano.aif.util.ConfigurationHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Class GenerationModelProviderImpl. Provides the Generation Model implementation. 
 */
public class GenerationModelProviderImpl implements GenerationModelProviderExtended {
	/**
	 * Read once per instance. Boolean.getBoolean is true only when the system property
	 * aif.kits.cache.disable is set to "true" (in any case), and then
	 * introduceProxyEngineToolkitFactory leaves every template engine factory unwrapped.
	 */
	private boolean disableGenOptimize = Boolean.getBoolean("aif.kits.cache.disable");
	
	/** Logger. */
	private static final Logger log = Logger.getLogger(GenerationModelProviderImpl.class.getName());
	
	/**
	 * Holds the generation configuration. The generator is built from it, and createArtifact and
	 * createAttribute pass it to GeneratorImpl to set and later reset the current class loader
	 * around template expansion.
	 */
	private GenerationContext m_generationContext;
	
	/**
	 * Created in the constructor from the assembled properties. It supplies the generation
	 * configurations that define the artifact type groups and is handed to the generator.
	 */
	private IGenerationToolkit m_generationToolkit;
	
	private ITemplateEngineToolkit m_templateEngineToolkit;

	/**
	 * Top-level groups, one per product type group of each configuration, in configuration order.
	 * These are the roots that getAvailableArtifactTypes filters.
	 */
	private ArtifactTypeGroup[] m_artifactTypeGroups;
	
	/**
	 * Every group, subgroup and artifact type, keyed by name. A LinkedHashMap keeps the first
	 * position of a name, while a later type with the same name replaces the stored value.
	 */
	private Map<String, BasicArtifactType> m_flatArtifactTypes;
	
	/**
	 * Maps a level to (artifact type name to metadata list). buildAttributesMetaData always fills
	 * all five levels, but a type gets an entry at a level only when the repository returns
	 * metadata for it.
	 */
	private Map<AttributesDefinitionLevel, Map<String, AttributeMetadataList>> m_attributesMetadata;
	
	/**
	 * Consulted in filterArtifactType only when the container has a file repository. It can then
	 * veto an otherwise accepted type for that repository's customization level.
	 */
	private CustomizationPolicyProvider policyProvider = CustomizationPolicyProvider.getInstance();	
	
	// cached generator instance
	private Generator m_generator;

	/**
	 * Filled by preSynchronize and emptied by postSynchronize. Because this is a set, identical
	 * captures (same provider, container, names and value, per AttributeValueMap.equals) are
	 * stored once.
	 */
	private HashSet<AttributeValueMap> mappedAttributes;
	private final String PROJECT_ANT_ARTIFACT_NAME = "ProjectLevelWSProviderANTScript";
	private final String PROJECT_WS_ARTIFACT_NAME = "ProjectLevelWSProvider";
	private final String SPLIT_WSDL_ATTR_NAME = "splitWsdlFile";
	private final String GENERATE_SCHEMA_PREFIX_ATTR_NAME = "generateSchemaPrefix";
	/**
	 * Each entry is a pair {source, target}, and each side is {artifact name, attribute name}.
	 * Both entries copy an attribute from the project-level ANT script artifact to the same-named
	 * attribute on the project-level provider artifact; for example, attrSyncMapArrays[1][1] is
	 * {ProjectLevelWSProvider, generateSchemaPrefix}.
	 */
	private final String[][][] attrSyncMapArrays = {
			{ { PROJECT_ANT_ARTIFACT_NAME, SPLIT_WSDL_ATTR_NAME }, { PROJECT_WS_ARTIFACT_NAME, SPLIT_WSDL_ATTR_NAME } },
			{ { PROJECT_ANT_ARTIFACT_NAME, GENERATE_SCHEMA_PREFIX_ATTR_NAME },
					{ PROJECT_WS_ARTIFACT_NAME, GENERATE_SCHEMA_PREFIX_ATTR_NAME } } };

	/**
	 * Indexes into attrSyncMapArrays. The first two select the source or target side of a mapping;
	 * the last two select the artifact name or the attribute name on that side.
	 */
	private final int attrMapSourceIndex = 0;
	private final int attrMapTargetIndex = 1;
	private final int attrMapArtifactIndex = 0;
	private final int attrMapAttributeIndex = 1;
	
	
	
	/**
	 * Instantiates a new GenerationModelProviderImpl instance.
	 *
	 * @param generationConfiguration the generation configuration
	 * @throws AIFGenerationException the aIF generation exception
	 */
	GenerationModelProviderImpl(GenerationConfiguration generationConfiguration) throws AIFGenerationException {
		try{
			if(log.isLoggable(LogLevel.DEBUG)) {
				log.log(LogLevel.DEBUG, LStr.make("msgCreateGenModelProvImpl"));
			}
			m_generationContext = new GenerationContext(generationConfiguration);
			// create generation toolkit.
			IProperties props = EnvironmentToolkitFactoryBuilder.getFactory().createToolkit().createProperties();
			
			// An optional user classpath goes to the generation toolkit as a semicolon-joined
			// string. It also widens the class loader later given to the repository toolkit. With
			// no entries, the class loader of this class is used unchanged.
			String[] userClasspath = generationConfiguration.getConfigResourcePath();
			ClassLoader classLoader = GenerationModelProviderImpl.class.getClassLoader();
			if(userClasspath != null && userClasspath.length > 0) {
				String ucp = chainStringArray(userClasspath);				
				props.setProperty("mellano.jf.generation.userClassPath", ucp);
				classLoader = ConfigurationHelper.getClassLoaderForPath(classLoader, userClasspath);
				
				if(log.isLoggable(LogLevel.DEBUG)) {
					log.log(LogLevel.DEBUG, LStr.make("msgCreateGenModelProvImplUserCp", ucp));
				}				
			}
			
			// Configuration file names are always set, joined with semicolons. A null or empty
			// array yields an empty string from chainStringArray.
			String genConfigs = chainStringArray(generationConfiguration.getGenerationConfigFiles());
			props.setProperty("mellano.jf.generation.configFiles", genConfigs);
			if(log.isLoggable(LogLevel.DEBUG)) {
				log.log(LogLevel.DEBUG, LStr.make("msgCreateGenModelProvImplGenConf", genConfigs));
			}						
			
			String outputDir = generationConfiguration.getOutputDir();
			// The output directory is set only when configured, but it is logged either way, so
			// the debug message can show null.
			if(outputDir != null) {
				props.setProperty("mellano.jf.generation.outputDir", outputDir);
			}
			if(log.isLoggable(LogLevel.DEBUG)) {
				log.log(LogLevel.DEBUG, LStr.make("msgCreateGenModelProvImplOutDir", outputDir));
			}				
			
			// Passed as the string "true" or "false".
			String createDirs = String.valueOf(generationConfiguration.shouldCreateDirsOnGeneration());
			props.setProperty("mellano.jf.generation.createDirectories", createDirs);
			if(log.isLoggable(LogLevel.DEBUG)) {
				log.log(LogLevel.DEBUG, LStr.make("msgCreateGenModelProvImplCreateDirs", createDirs));
			}				
			
			IGenerationToolkitFactory gtf = GenerationToolkitFactoryBuilder.getFactory();
			// NoClassDefFoundError is an Error, not an Exception, so it needs its own catch to be
			// wrapped. Both messages include the properties that were used.
			try {
			    m_generationToolkit = gtf.createToolkit(props);
			}
			catch(NoClassDefFoundError ncdf) {
				throw new AIFGenerationException(LStr.make("expGenToolkitFailed", props.toString()).toString(), ncdf);
			}
			catch(Exception ee) {
				throw new AIFGenerationException(LStr.make("expGenToolkitFailed", props.toString()).toString(), ee);
			}
					
			// Each configuration contributes all of its product type groups, in order, to one
			// list. Every group created from a configuration carries that configuration's provider
			// name.
			IGenerationConfig[] jfGenerationConfigs = m_generationToolkit.getConfigurations();

            // Set the artifact type groups

            List<ArtifactTypeGroup> atGroups = new ArrayList<ArtifactTypeGroup>();
			for(int i = 0; i < jfGenerationConfigs.length; i++) {
			    String provider = jfGenerationConfigs[i].getProvider();			    
			    // The provider's template engine factory is wrapped before any template work
			    // starts. A failure inside the wrapping only prints a message, and construction
			    // continues with the original factory.
			    introduceProxyEngineToolkitFactory(provider);
			    
				IProductTypeGroups ptgs = jfGenerationConfigs[i].getProductTypeGroups();
				if(ptgs != null) {
					List<IProductTypeGroup> ptGroups = ptgs.getProductTypeGroupList();
					for(IProductTypeGroup ptGroup : ptGroups) {
					    atGroups.add(new ArtifactTypeGroup(ptGroup, null, provider));
					}
				}				
			}
			
			// get the artifact type groups
			m_artifactTypeGroups = new ArtifactTypeGroup[atGroups.size()];
			atGroups.toArray(m_artifactTypeGroups);
			
			// build the flat artifact type list
			m_flatArtifactTypes = new LinkedHashMap<String, BasicArtifactType>();
			// Must run before buildAttributesMetaData, whose artifact type names are the keys of
			// this map. Groups are keys too, so groups can carry attribute metadata as well.
			buildFlatArtifactTypeListRecursive(m_artifactTypeGroups, m_flatArtifactTypes);
			
			// build the attributes metadata of the artifact types
            IRepositoryToolkitFactory rtf = RepositoryToolkitFactoryBuilder.getFactory();
            
            RepositoryEnvironment re = new RepositoryEnvironment(0, null, generationConfiguration.getGenerationAttributeFiles());
            // The repository toolkit uses the class loader extended with the user classpath, so
            // attribute definition files found only on that path can be read.
            re.setUserClassLoader(classLoader);
            
            IRepositoryToolkit rt = null;
            try {
    			rt = rtf.createToolkit(re);
            }
            catch(NoClassDefFoundError ncdf) {
            	throw new AIFGenerationException(LStr.make("expGenToolkitFailed", props.toString()).toString(), ncdf);
            }
            catch(Exception ee) {
            	throw new AIFGenerationException(LStr.make("expGenToolkitFailed", props.toString()).toString(), ee);
            }
            Set<String> artifactTypeNameKeys = m_flatArtifactTypes.keySet();
            String[] flatArtifactTypeNames = new String[artifactTypeNameKeys.size()];
            artifactTypeNameKeys.toArray(flatArtifactTypeNames);            
            // Queries metadata for every type name at each of the five definition levels.
            buildAttributesMetaData(rt,flatArtifactTypeNames);

            // Used by the private createAttribute to expand string fixed and default values as
            // patterns.
            m_templateEngineToolkit = TemplateEngineToolkitFactoryBuilder.getFactory().createToolkit(".", ".");
            
            // Starts empty; each postSynchronize clears it again.
            mappedAttributes = new HashSet<GenerationModelProviderImpl.AttributeValueMap>();
         
        }
		catch(ACMException e){
        	// Any ACMException raised by the toolkits during construction is wrapped, so callers
        	// see only AIFGenerationException.
        	throw new AIFGenerationException(e);
        }
	}
	
	/**
	 * Introduce proxy engine toolkit factory.
	 * Replaces the user's EngineToolkitFactory with a proxy, that caches the
	 * EngineToolkit, to speed up generation.
	 * 
	 * @param provider
	 * @return true, if the provider was replaced with a caching provider
	 */
	@SuppressWarnings("unchecked")
	private boolean introduceProxyEngineToolkitFactory(String provider) {		
		boolean succeeded = false;
		// With optimization disabled, the method only prints a notice and returns false.
		if (disableGenOptimize) {
			System.out.println("EngineToolkitFactory Optimization is disabled");
		} else {
			// Optimize the Engine Toolkit instantiation time by caching the results:
			// use a proxy class to intercept the calls to engine provider
			ITemplateEngineToolkitFactory current = TemplateEngineToolkitFactoryBuilder.getFactory(provider);

			// The factory is looked up per provider name. When none is registered for that name,
			// there is nothing to wrap and false is returned.
			if (current != null) {
				Class currentType = current.getClass();
				// A factory counts as already wrapped only when it is a dynamic proxy whose
				// handler is of this handler type. This stops a later construction, or a second
				// configuration with the same provider, from wrapping a proxy inside another
				// proxy.
				boolean alreadyReplaced = Proxy.isProxyClass(currentType);
				if (alreadyReplaced) {
					InvocationHandler handler = Proxy.getInvocationHandler(current);
					alreadyReplaced = handler instanceof ITemplateEngineToolkitFactoryInvocationHandler;
				}
				if (!alreadyReplaced) {
					try {
						ITemplateEngineToolkitFactoryInvocationHandler handler = new ITemplateEngineToolkitFactoryInvocationHandler(
								current);
						// getInterfaces returns only the interfaces declared directly on the
						// factory's class, so the proxy implements exactly those. If the cast
						// below then fails, the Throwable catch handles it like any other failure.
						Class[] interfaces = currentType.getInterfaces();
						ITemplateEngineToolkitFactory replacedFactory = (ITemplateEngineToolkitFactory) Proxy.newProxyInstance(
								getClass().getClassLoader(), interfaces, handler);
						// The proxy replaces the registered factory for this provider, so later
						// getFactory(provider) calls receive it.
						TemplateEngineToolkitFactoryBuilder.setFactory(provider, replacedFactory);
						succeeded = true;
					} catch (Throwable th) {
						// Any Throwable from proxy creation or registration is printed and
						// swallowed; the original factory stays registered and false is returned.
						System.err.println("Failed to optimize provider " + provider + ":");
						// if there was a problem, don't fix anything
						th.printStackTrace();
					}
				}
			}
		}
		return succeeded;
	}
	
	
	/**
	 * Gets the available artifact type groups under the generation provider. 
	 * Each such group contains a tree structure of artifact types under it.
	 *
	 * @return the available artifact type groups
	 */
	@Override
	public ArtifactTypeGroup[] getAvailableArtifactTypeGroups() {
		return m_artifactTypeGroups;
	}
	
	/**
	 * Adds the available interface artifacts to an operation. Each artifact of the interface whose type is
	 * available for the operation, and which does not exist yet at the operation level, is added to the
	 * operation with the same selection state. The operation artifacts are then arranged by nesting order.
	 *
	 * @param interfaceModel the interface
	 * @param operation the operation
	 * @throws AIFGenerationException the AIF generation exception
	 */
	@Override
	public void addAvailableInterfaceArtifacts(Interface interfaceModel, Operation operation) throws AIFGenerationException{
		// Null arguments and an interface without generation data are silent no-ops; in those
		// cases the operation's artifacts are not re-arranged either.
		if((interfaceModel == null) || (operation == null)) {
			return;
		}
		
		GenerationData interfaceGenerationData = interfaceModel.getGenerationData();
		if(interfaceGenerationData == null) {
			return;	// interface level generation data does not exist
		}

		GenerationData operationGenerationData = operation.getGenerationData();
		// An operation without generation data gets a new, empty one attached before any artifacts
		// are copied.
		if(operationGenerationData == null) {
			operationGenerationData = new GenerationData();
			operation.setGenerationData(operationGenerationData);
		}
		
		Artifact[] interfaceArtifacts = interfaceGenerationData.getArtifacts();
		if(interfaceArtifacts != null) {
		    // The types allowed for the operation are the union of those for its default binding
		    // and for each of its bindings. The list may hold the same type more than once, which
		    // only affects the contains check below.
		    EnumSet<ArtifactTypeFilterLevel> filterLevel = getArtifactTypeFilterLevel(operation);
	        List<BasicArtifactType> availableTypes = getAvailableArtifactTypes(filterLevel, operation, null);
			Binding[] bnds = operation.getBindings();
			if(bnds!=null){
				for(Binding bnd:bnds){
					List<BasicArtifactType> bndArtifacts = getAvailableArtifactTypes(filterLevel, operation, bnd);
					availableTypes.addAll(bndArtifacts);
				}
			}

			// Interface artifacts are nested; flattening them lets child artifacts be copied too,
			// each matched on its own type.
			interfaceArtifacts = getAsFlatList(interfaceArtifacts);
			
			for(int i = 0; i < interfaceArtifacts.length; i++) {
				BasicArtifactType currType = interfaceArtifacts[i].getType();
				//check if the artifact type is available and that the artifact doesn't already exist at the operation level
				if(availableTypes.contains(currType) && (operationGenerationData.findArtifact(interfaceArtifacts[i].getName()) == null)) {
					// The copy gets fresh attributes from operation-level metadata. It keeps the
					// interface artifact's service name and takes over its selected state, but not
					// its attribute values.
					Artifact createdArtifact = createArtifact(currType, interfaceArtifacts[i].getServiceName(), operation, null, interfaceArtifacts[i].isSelected());
					operationGenerationData.addArtifact(createdArtifact);
				}
			}
		}
		// Existing and newly added artifacts are read again, arranged into trees, and written back
		// after clear, so the stored order follows the nesting.
		Artifact[] operationArtifacts = operationGenerationData.getArtifacts();
		operationArtifacts = arrangeByNestingOrder(operationArtifacts);
		operationGenerationData.clear();
		for(int i = 0; i < operationArtifacts.length; i++) {
			operationGenerationData.addArtifact(operationArtifacts[i]);
		}
	}

	/**
	 * Arrange a flat list of {@link Artifact} objects by their nesting order.
	 *
	 * @param flatArtifactsList list of {@link Artifact}
	 * @return the {@link Artifact} array, rooted by artifacts which can contain other artifacts
	 * @throws AIFGenerationException
	 */
	@Override
	public Artifact[] arrangeByNestingOrder(Artifact[] flatArtifactsList) throws AIFGenerationException {		
		// A null list yields null, not an empty array.
		if(flatArtifactsList == null) {
			return null;	
		}
		
		Collection<Artifact> parentlessArtifatcs = new ArrayList<Artifact>();
		
		// Artifacts are indexed per service name and then by type, because children are looked up
		// by type and must belong to the same service as their root. A null service name (the
		// default binding) is a valid key here. If two artifacts share both service and type, the
		// later one wins in the index.
		Map<String, Map<BasicArtifactType, Artifact>> availableArtifactsMap = new HashMap<String, Map<BasicArtifactType, Artifact>>();
		
		for(int i = 0; i < flatArtifactsList.length; i++) {
			String currArtifactServiceName = flatArtifactsList[i].getServiceName();
			Map<BasicArtifactType, Artifact> currAvailableArtifactsMap = availableArtifactsMap.get(currArtifactServiceName);
			if(currAvailableArtifactsMap == null) {
				// create a map per service
				currAvailableArtifactsMap = new LinkedHashMap<BasicArtifactType, Artifact>();
				availableArtifactsMap.put(currArtifactServiceName, currAvailableArtifactsMap);
			}
			
			BasicArtifactType currArtifactType = flatArtifactsList[i].getType();
			currAvailableArtifactsMap.put(currArtifactType, flatArtifactsList[i]);
			// Artifacts whose type has no parent type become roots. Any other artifact appears in
			// the result only if a chain of artifacts of the same service links it up to a root.
			// Example: flat [G(no service), T(no service), T(service S)], where T's parent type is
			// group G. The roots are [G], and G gets the first T as a child. The T of S is left
			// out because S has no G.
			if(currArtifactType.getParentType() == null) {
				parentlessArtifatcs.add(flatArtifactsList[i]);
			}
		}
				
		// The result has one slot per root and keeps the roots in input order.
		int numOfParentlessArtifatcs = parentlessArtifatcs.size();
		Artifact[] result = new Artifact[numOfParentlessArtifatcs];	// one entry per root artifact 

		// for each root artifact, recursively set its children 
		int p = 0;
		for(Artifact currParentlessArtifact:parentlessArtifatcs) {
			Map<BasicArtifactType, Artifact> currAvailableArtifactsMap = availableArtifactsMap.get(currParentlessArtifact.getServiceName());
			if(currAvailableArtifactsMap.size() > 0) {
				setArtifactNestedChildrenRecursive(currParentlessArtifact, currAvailableArtifactsMap);
			}
			result[p++] = currParentlessArtifact;			
		}

		return result;
	}
	
	/**
	 * Traverses an {@link Artifact} array recursively to create an {@link Artifact} array of the sub-artifacts.
	 *
	 * @param artifacts the {@link Artifact} array
	 * @return the {@link Artifact} flat array
	 */
	@Override
	public Artifact[] getAsFlatList(Artifact[] artifacts) {
		if(artifacts == null) {
			return null;
		}
		
		List<Artifact> flatList = new ArrayList<Artifact>();
		for(int i = 0; i < artifacts.length; i++) {
			// Each entry is flattened depth-first, and the results of successive entries are
			// appended in input order.
			getFlatListRecursive(artifacts[i], flatList);
		}
		int numOfArtifacts = flatList.size();
		Artifact[] result = new Artifact[numOfArtifacts];
		flatList.toArray(result);		
		return result;
	}

	/**
	 * Retrieve the basic artifact type based on its type name.
	 * 
	 * @param artifactTypeName
	 * @return BasicArtifactType
	 */
	@Override
	public BasicArtifactType getArtifactType(String artifactTypeName) {
		// Groups are in the map as well, so a group name resolves too; an unknown name yields
		// null.
		return m_flatArtifactTypes.get(artifactTypeName);
	}
	
	/**
	 * Retrieve the attributes meta data based on its artifact type. 
	 * 
	 * @param artifactType the artifact type 
	 * @param attributesLevel the type's level 
	 * @return AttributeMetadataList
	 * @throws AIFGenerationException
	 */
	@Override
	public AttributeMetadataList getAttributesMetadata(BasicArtifactType artifactType, AttributesDefinitionLevel attributesLevel) throws AIFGenerationException{
		if((artifactType == null) || (attributesLevel == null)) {
			return null;
		}

		// Returns null when the type has no metadata at the given level. Each level that
		// getAttributesDefinitionLevel can return has a map, built by the constructor.
		Map<String, AttributeMetadataList> artifactTypeAttributes = m_attributesMetadata.get(attributesLevel);
		return artifactTypeAttributes.get(artifactType.getName());
	}
	
	/**
	 * Returns the artifact type filter levels based on the {@link ArtifactContainer}.
	 * 
	 * @param ac the {@link ArtifactContainer} object
	 * @return the artifact type filter levels
	 * @throws AIFGenerationException are thrown when ArtifactContainer is not an instance of Project,Interface or Operation
	 */
	@Override
	public EnumSet<ArtifactTypeFilterLevel> getArtifactTypeFilterLevel(ArtifactContainer ac) throws AIFGenerationException{
		// Checked in this order, so Interface and Operation are tested before AifProject. Any
		// other container, including null, leads to the exception.
		if(ac instanceof Interface){
			return getArtifactTypeFilterLevel((Interface)ac);
		}
		
		if(ac instanceof Operation){
			return getArtifactTypeFilterLevel((Operation)ac);
		}
		
		if(ac instanceof AifProject){
			return getArtifactTypeFilterLevel((AifProject)ac);
		}
		
		throw new AIFGenerationException(LStr.make("expUnknownArtifactContainer", ac).toString());
	}	
	
	/**
	 * Returns the AttributesDefinitionLevel based on the {@link ArtifactContainer}.
	 * 
	 * @param ac is the {@link ArtifactContainer} object
	 * @return the {@link AttributesDefinitionLevel}
	 * @throws AIFGenerationException are thrown when the ArtifactContainer type is unknown
	 */				
	@Override
	public AttributesDefinitionLevel getAttributesDefinitionLevel(ArtifactContainer ac) throws AIFGenerationException{
		// The auxiliary types are tested before Interface and Operation, so an object that is both
		// gets the auxiliary level. Null or any other type throws.
		if(ac instanceof InterfaceAux){
			return getAttributesDefinitionLevel((InterfaceAux)ac);
		}
		
		if(ac instanceof OperationAux){
			return getAttributesDefinitionLevel((OperationAux)ac);
		}
		
		if(ac instanceof Interface){
			return getAttributesDefinitionLevel((Interface)ac);
		}
		
		if(ac instanceof Operation){
			return getAttributesDefinitionLevel((Operation)ac);
		}
		
		if(ac instanceof AifProject){
			return getAttributesDefinitionLevel((AifProject)ac);
		}

		throw new AIFGenerationException(LStr.make("expUnknownArtifactContainer", ac).toString());		
	}
	
	/**
	 * Adds the default artifacts to the {@link ArtifactContainer}.
	 * 
	 * @param artifactContainer the {@link ArtifactContainer}
	 * @throws AIFGenerationException when generation data already exists on the container
	 */
    @Override
    public void addDefaultArtifacts(ArtifactContainer artifactContainer) throws AIFGenerationException {
        // Null is a no-op. The container must not have generation data yet, so this serves
        // first-time setup, while refreshArtifacts handles existing data.
        if(artifactContainer==null){
            return;
        }
        GenerationData generationData = artifactContainer.getGenerationData();
        if(generationData!=null){
        	throw new AIFGenerationException(LStr.make("expGenDataAlreadyExists").toString());	// generation data already exists on the artifact container
        }
        generationData = new GenerationData();

        // Only default-binding artifacts are created (no binding, no service name), arranged into
        // trees; services and bindings get theirs through addArtifacts. A null result means no
        // type passed the filters, and an empty generation data is attached anyway.
        Artifact[] defaultArtifacts = createBoundedArtifacts(null,null,artifactContainer,true);
        
        if(defaultArtifacts!=null){
            for(int i=0;i<defaultArtifacts.length;i++){
                generationData.addArtifact(defaultArtifacts[i]);
            }
        }
        artifactContainer.setGenerationData(generationData);
    }

	/**
	 * Adds artifacts for one service to its interface, tagged with the service name. Filtering
	 * uses the service as the binding, so only types accepted for it, including a matching
	 * provider, are created.
	 */
	@Override
	public void addArtifacts(Service service) throws AIFGenerationException{
		if(service==null){
			return;
		}
		Interface interfaceModel = service.getInterface();
		String serviceName = service.getName();
		addArtifacts(service,serviceName,interfaceModel);
	}

    /**
     * Adds artifacts for one binding to its operation, tagged with the binding name and filtered
     * with that binding.
     */
    @Override
    public void addArtifacts(Binding binding) throws AIFGenerationException {
        if(binding==null){
            return;
        }
        Operation operation = binding.getOperation();
        String bindingName = binding.getName();
        addArtifacts(binding, bindingName, operation);
    } 
    
    /**
     * Builds, without attaching them, the artifacts the container would get from scratch:
     * default-binding artifacts first, then those of each service (for an interface) or each
     * binding (for an operation). With arrange false the result is flat and unlinked, which
     * verifyGenerationData relies on when comparing names.
     */
    @Override
    public Artifact[] getArtifacts(ArtifactContainer ac, boolean arrange) throws AIFGenerationException{
    	ArrayList<Artifact> resList = new ArrayList<Artifact>();
    	Artifact[] defArtfs = createBoundedArtifacts(null, null, ac, arrange);
    	if(defArtfs != null){
    		for(int j = 0; j < defArtfs.length; j++){
    			resList.add(defArtfs[j]);
    		}
    	}
    	if(ac instanceof Interface){
    		Interface intf = (Interface)ac;
    		Service[] services = intf.getServices();
    		for(int i = 0; i < services.length; i++){
    			String serviceName = services[i].getName();
    			Artifact[] artfs = createBoundedArtifacts(services[i], serviceName, ac, arrange);
    			if(artfs != null){
    				for(int j = 0; j < artfs.length; j++){
    					resList.add(artfs[j]);
    				}
    			}
    		}
    	}
    	else if(ac instanceof Operation){
    		Operation oper = (Operation)ac;
    		Binding[] bindings = oper.getBindings();
    		for(int i = 0; i < bindings.length; i++){
    			String bindingName = bindings[i].getName();
    			Artifact[] artfs = createBoundedArtifacts(bindings[i], bindingName, ac, arrange);
    			if(artfs != null){
    				for(int j = 0; j < artfs.length; j++){
    					resList.add(artfs[j]);
    				}
    			}
    		}
    	}
    	Artifact[] res = new Artifact[resList.size()];
    	resList.toArray(res);
    	return res;
    }
    
    /**
     * Removes from the service's interface the top-level artifacts tagged with the service's name.
     */
    @Override
    public void removeArtifacts(Service service) throws AIFGenerationException {
        String serviceName = service.getName();
        Interface intf = service.getInterface();
        removeArtifacts(serviceName,intf);
    }

    /**
     * Removes from the binding's operation the top-level artifacts tagged with the binding's name.
     */
    @Override
    public void removeArtifacts(Binding binding) throws AIFGenerationException {
        String bindingName = binding.getName();
        Operation oper = binding.getOperation();
        removeArtifacts(bindingName,oper);
    }

    /**
     * Rebuilds the container's artifacts from the types now available, reusing existing artifacts
     * by name so that their attributes and selection survive. A container without generation data
     * is treated as having no artifacts.
     */
    @Override
    public void refreshArtifacts(ArtifactContainer artifactContainer) throws AIFGenerationException {
        if(artifactContainer==null){
            return;
        }
        GenerationData generationData = artifactContainer.getGenerationData();
        if(generationData==null){
            generationData = new GenerationData();
        }

        Map<String,Artifact> newArtifacts = new LinkedHashMap<String,Artifact>();
        BindingName[] bindingInfos = null;
        // Binding entries: index 0 is the default binding (null object, null name), followed by
        // one entry per service or binding. For example, an interface with two services gets three
        // entries.
        if(artifactContainer instanceof Interface){
            Service[] services = ((Interface)artifactContainer).getServices();
            bindingInfos = new BindingName[1+services.length];
            bindingInfos[0] = new BindingName(null,null);
            for(int i=0;i<services.length;i++){
                bindingInfos[i+1] = new BindingName(services[i],services[i].getName());
            }
        }
        else if(artifactContainer instanceof Operation){
            Binding[] bindings = ((Operation)artifactContainer).getBindings();
            bindingInfos = new BindingName[1+bindings.length];
            bindingInfos[0] = new BindingName(null,null);
            for(int i=0;i<bindings.length;i++){
                bindingInfos[i+1] = new BindingName(bindings[i],bindings[i].getName());
            }
        }
        else if(!(artifactContainer instanceof AifProject)){
            bindingInfos = new BindingName[] {new BindingName(null,null)};
        }
        // Read once per refresh and compared against each old artifact's base level below.
        int currentCustLevel = getCurrentCustomizationLevel();
        
        // keep artifacts that belong to a lower customization level
        Artifact[] oldArtifacts = generationData.getArtifacts();
        // Old artifacts are flattened so nested ones are considered too. An artifact whose base
        // customization level is below the current one is kept even if its type is no longer
        // available, with its children detached because nesting is rebuilt at the end. For
        // example, at current level 2 an artifact of level 1 is always kept.
        oldArtifacts = getAsFlatList(oldArtifacts);
        for(Artifact oldArtifact:oldArtifacts){
        	int oldArtifactCustLevel = oldArtifact.getBaseCustomizationLevel();
        	if (oldArtifactCustLevel < currentCustLevel) {
	            oldArtifact.removeAllChildren();
	            newArtifacts.put(oldArtifact.getName(), oldArtifact);
        	}
        }
        
        for(int i=0;i<bindingInfos.length;i++){
        
            // Filter levels are recomputed for each binding entry, but they depend only on the
            // container.
            EnumSet<ArtifactTypeFilterLevel> filters = getArtifactTypeFilterLevel(artifactContainer);
            List<BasicArtifactType> availableArtifactTypes = getAvailableArtifactTypes(filters, artifactContainer,bindingInfos[i].binding);
            int numOfAvailableArtifacts = availableArtifactTypes.size();
            if(numOfAvailableArtifacts>0){
                for(int j=0;j<numOfAvailableArtifacts;j++){
                    BasicArtifactType currType = availableArtifactTypes.get(j);
                    // The name is derived from the type and the binding name, so the same type
                    // yields a distinct artifact for each service or binding.
                    String artifactName = Artifact.buildArtifactName(currType,bindingInfos[i].name);
                    // Lookup order: an artifact already collected in this refresh, then one found
                    // in the old generation data (with its children detached), and only then a new
                    // artifact built from metadata. Keying a LinkedHashMap by name keeps each name
                    // once, in first-seen order.
                    Artifact artifact = newArtifacts.get(artifactName);
                    if(artifact==null){
	                    artifact = generationData.findArtifact(artifactName);
	                    if(artifact==null){
	                        artifact = createArtifact(currType,bindingInfos[i].name,artifactContainer,null,null);
	                    }
	                    else {
	                        artifact.removeAllChildren();
                        }
	                    newArtifacts.put(artifactName, artifact);
                    }
                }
            }
        }
        
        // The collected artifacts are arranged into trees, and a new generation data object
        // replaces the old one. This drops old artifacts that were neither kept nor matched, along
        // with any verification results stored on the old object.
        GenerationData newGenerationData = new GenerationData();
        Collection<Artifact> newArtifactvalues = newArtifacts.values();
        Artifact[] artifacts = new Artifact[newArtifactvalues.size()];
        newArtifactvalues.toArray(artifacts);
        artifacts = arrangeByNestingOrder(artifacts);
        for(int i=0;i<artifacts.length;i++){
            newGenerationData.addArtifact(artifacts[i]);
        }
        artifactContainer.setGenerationData(newGenerationData);
    }
    
    /**
     * Pairs a service or binding with its name for refreshArtifacts; the null/null pair stands for
     * the default binding.
     */
    private class BindingName{
        ModelObject binding;
        String name;

        BindingName(ModelObject binding, String name) {
            this.binding = binding;
            this.name = name;
        }   
    }  
	
	@Override
	public Generator getGenerator() {
		// Created on first request and reused afterwards. It shares this provider's generation
		// toolkit and context.
		if(m_generator == null) {
			m_generator = new GeneratorImpl(m_generationToolkit,m_generationContext); 
		}
		return m_generator;
	}

	@Override
	public GenerationContext getGenerationContext() {
		return m_generationContext;
	}

	/**
	 * Recursively traverses the {@link ArtifactTypeGroup} array to create a flat list of all the {@link ArtifactType}'s.
	 * 
	 * @param artifactTypeGroups the {@link ArtifactTypeGroup} array
	 * @param flatTypeList the resulting flat list
	 * @throws AIFGenerationException 
	 */
	private void buildFlatArtifactTypeListRecursive(ArtifactTypeGroup[] artifactTypeGroups, Map<String, BasicArtifactType> flatTypeList) throws AIFGenerationException {
	    // Adds each group, then its direct artifact types, then recurses into its subgroups, so a
	    // group always precedes its contents in the map's order.
	    if((artifactTypeGroups==null)||(artifactTypeGroups.length==0)){
            return;
        }
		for(int i=0;i<artifactTypeGroups.length;i++) {
			addArtifactTypeToFlatList(artifactTypeGroups[i],flatTypeList);
				ArtifactType[] nestedTypes = artifactTypeGroups[i].getArtifactTypes();
				if(nestedTypes!=null) {
					for(int j=0;j<nestedTypes.length;j++) {
						addArtifactTypeToFlatList(nestedTypes[j],flatTypeList);
					}
				}
				
				ArtifactTypeGroup[] nestedSubTypeGroups = artifactTypeGroups[i].getSubGroups();  
				if(nestedSubTypeGroups != null) {
					buildFlatArtifactTypeListRecursive(nestedSubTypeGroups, flatTypeList);
				}
			}
	}

	private void addArtifactTypeToFlatList(BasicArtifactType aType, Map<String, BasicArtifactType> flatTypeList) throws AIFGenerationException {
		// Keys by name; a duplicate name overwrites the earlier type but keeps the earlier
		// position.
		flatTypeList.put(aType.getName(), aType);
	}	
	
	/**
	 * Each level gets its own map, even if empty, so getAttributesMetadata always finds a map for
	 * these five levels.
	 */
	private void buildAttributesMetaData(IRepositoryToolkit repositoryToolkit,String[] artifactTypeNames) throws AIFGenerationException{
		m_attributesMetadata = new HashMap<AttributesDefinitionLevel, Map<String,AttributeMetadataList>>();
		Map<String, AttributeMetadataList> projectLevelAttributesMD = new HashMap<String, AttributeMetadataList>();
		Map<String, AttributeMetadataList> interfaceLevelAttributesMD = new HashMap<String, AttributeMetadataList>();
		Map<String, AttributeMetadataList> operationLevelAttributesMD = new HashMap<String, AttributeMetadataList>();
		Map<String, AttributeMetadataList> auxInterfaceLevelAttributesMD = new HashMap<String, AttributeMetadataList>();
		Map<String, AttributeMetadataList> auxOperationLevelAttributesMD = new HashMap<String, AttributeMetadataList>();
		
		// For every type name the repository is asked at each level using the level-qualified full
		// name. A null answer means no attributes at that level, and no entry is made.
		for(int i = 0; i < artifactTypeNames.length; i++) {
			IUserFieldsMetaData currUFMetadata = getUserFieldsMetadata(artifactTypeNames[i], AttributesDefinitionLevel.Project, repositoryToolkit);
			if(currUFMetadata != null) {
				projectLevelAttributesMD.put(artifactTypeNames[i], new AttributeMetadataList(currUFMetadata));
			}
			currUFMetadata = getUserFieldsMetadata(artifactTypeNames[i], AttributesDefinitionLevel.Interface, repositoryToolkit);
			if(currUFMetadata != null) {
				interfaceLevelAttributesMD.put(artifactTypeNames[i], new AttributeMetadataList(currUFMetadata));
			}
			currUFMetadata = getUserFieldsMetadata(artifactTypeNames[i], AttributesDefinitionLevel.Operation, repositoryToolkit);
			if(currUFMetadata != null) {
				operationLevelAttributesMD.put(artifactTypeNames[i], new AttributeMetadataList(currUFMetadata));
			}			
			currUFMetadata = getUserFieldsMetadata(artifactTypeNames[i], AttributesDefinitionLevel.AuxInterface, repositoryToolkit);
			if(currUFMetadata != null) {
				auxInterfaceLevelAttributesMD.put(artifactTypeNames[i], new AttributeMetadataList(currUFMetadata));
			}
			currUFMetadata = getUserFieldsMetadata(artifactTypeNames[i], AttributesDefinitionLevel.AuxOperation, repositoryToolkit);
			if(currUFMetadata != null) {
				auxOperationLevelAttributesMD.put(artifactTypeNames[i], new AttributeMetadataList(currUFMetadata));
			}			
		}
		
		m_attributesMetadata.put(AttributesDefinitionLevel.Project, projectLevelAttributesMD);
		m_attributesMetadata.put(AttributesDefinitionLevel.Interface, interfaceLevelAttributesMD);
		m_attributesMetadata.put(AttributesDefinitionLevel.Operation, operationLevelAttributesMD);
		m_attributesMetadata.put(AttributesDefinitionLevel.AuxInterface, auxInterfaceLevelAttributesMD);
		m_attributesMetadata.put(AttributesDefinitionLevel.AuxOperation, auxOperationLevelAttributesMD);
	}
	
	@Override
	public void verifyGenerationData(ArtifactContainer ac) throws AIFGenerationException {
		// Records, without repairing anything, how the container's generation data differs from
		// what the registered types and metadata call for. A container without generation data
		// first gets an empty one attached, so everything available then counts as missing.
		GenerationData genData = ac.getGenerationData();
		if(genData==null){
			genData = new GenerationData();
			ac.setGenerationData(genData);
		}
		Artifact[] artifacts = genData.getArtifacts();
		if (artifacts == null)
			artifacts = new Artifact[0];
		// Compared flat, so nested artifacts are checked too.
		artifacts = getAsFlatList(artifacts);
		// A null list means nothing is unregistered. Only a non-null result sets the
		// synchronization flag and is stored.
		List<Artifact> unregisteredArtifacts = getUnregisterdArtifacts(ac,artifacts);
		if(unregisteredArtifacts != null){
			genData.setSyncronizationRequired(true);
			genData.setUnregisteredArtifacts(unregisteredArtifacts);
		}
		
		// Required artifacts are built unarranged and compared by name only. Each missing one is a
		// freshly created artifact, ready to be inserted.
		Artifact[] requiredArtifacts = getArtifacts(ac, false);
		List<Artifact> missingArtifacts = getMissingArtifacts(artifacts,requiredArtifacts);
		if(missingArtifacts != null){
			genData.setSyncronizationRequired(true);
			genData.setMissingArtifacts(missingArtifacts);
		}
		
		// These lists collect entries across all artifacts. They are stored again whenever any
		// artifact adds to them, so the stored list ends up holding entries from every artifact.
		List<Attribute> unregisteredAttributes = new ArrayList<Attribute>();
		List<Attribute> missingAttributes = new ArrayList<Attribute>();
		for (Artifact artifact:artifacts){
			BasicArtifactType artifactType = artifact.getType();
			// The level depends only on the container, so it is the same for every artifact in
			// this loop.
			AttributesDefinitionLevel adl = getAttributesDefinitionLevel(ac);
			AttributeMetadataList metadataList = getAttributesMetadata(artifactType, adl);
			if (getUnregisteredAttributes(unregisteredAttributes,ac,artifact,metadataList)){
				genData.setSyncronizationRequired(true);
				genData.setUnregisteredAttributes(unregisteredAttributes);
			}
			if (getMissingAttributes(missingAttributes,ac,artifact,metadataList)){
				genData.setSyncronizationRequired(true);
				genData.setMissingAttributes(missingAttributes);
			}
		}		
		// Marked verified even when nothing needs synchronizing.
		genData.setVerified(true);
	}

	/**
	 * An artifact is unregistered when it has no type or an UnregisteredArtifactType. It is also
	 * unregistered when its type name is not among the types available for its own service or
	 * binding and its base customization level equals the current one, so artifacts of other
	 * levels with unavailable types are left alone. Returns null, not an empty list, when none is
	 * found.
	 */
	private List<Artifact> getUnregisterdArtifacts(ArtifactContainer ac,
			Artifact[] artifacts) throws AIFGenerationException {
		List<Artifact> unregisteredArtifacts = null; 
		EnumSet<ArtifactTypeFilterLevel> filters = getArtifactTypeFilterLevel(ac);
		for (Artifact artifact:artifacts){
			BasicArtifactType atype = artifact.getType();
			if(atype == null || (atype instanceof  UnregisteredArtifactType)){
			    if(unregisteredArtifacts==null){
			        unregisteredArtifacts = new ArrayList<Artifact>();
			    }
				unregisteredArtifacts.add(artifact);
			}
			else {
				String atypeName = atype.getName();
				String bindingName = artifact.getServiceName();
				// The artifact's service name is mapped back to the container's service or
				// binding. A null or unknown name gives null, which checks the type against the
				// default binding instead.
				ModelObject binding = getBinding(ac,bindingName);
				List<BasicArtifactType> availTypes = getAvailableArtifactTypes(filters,ac,binding);
				boolean found = false; 
				for(BasicArtifactType cType : availTypes){
					if(cType == null)
						continue;
					if(atypeName.equals(cType.getName())){
						found = true;
						break;
					}
				}
				int currentCustomizationLevel = getCurrentCustomizationLevel();
				if(!found && (artifact.getBaseCustomizationLevel() == currentCustomizationLevel)){
		            if(unregisteredArtifacts==null){
		                unregisteredArtifacts = new ArrayList<Artifact>();
		            }
		            unregisteredArtifacts.add(artifact);
				}
			}
		}
		return unregisteredArtifacts;
	}
	
	/**
	 * Reads the level from the configuration adapter as a string. No adapter, a null value, or a
	 * non-numeric value all give 0, since Integer.parseInt throws NumberFormatException for the
	 * last two.
	 */
	private int getCurrentCustomizationLevel() {
		ConfigurationAdapter adapter = ConfigurationManager.getAifConfigurationManager().getConfigurationAdapter();
		int adapterCustomizationLevel = 0;
		if(adapter != null){			
			String adapterLevel = adapter.getCustomizationLevel();
			try {
				adapterCustomizationLevel = Integer.parseInt(adapterLevel);
			}
			catch(Exception e) {
				// keep the default level
			}
		}	
		return adapterCustomizationLevel;
	}

	/**
	 * An artifact is missing when no existing artifact has the same name. For example, existing
	 * names {a, b} and required {a, c} give [c]. Returns null rather than an empty list when
	 * nothing is missing.
	 */
	private List<Artifact> getMissingArtifacts(Artifact[] artifacts,Artifact[] requiredArtifacts) {
		List<Artifact> missingArtifacts = null;
		for(int i = 0; i < requiredArtifacts.length; i++){
			String raName = requiredArtifacts[i].getName();
			boolean missing = true;
			for(int j = 0; j < artifacts.length; j++ ){
				String aName = artifacts[j].getName();
				if(raName.equals(aName)){
					missing = false;
					break;
				}
			}
			if(missing){
			    if(missingArtifacts==null){
			        missingArtifacts = new ArrayList<Artifact>();
	        	}
			    missingArtifacts.add(requiredArtifacts[i]);
			}
		}
		return missingArtifacts;
	}

	/**
	 * Resolves a service (for an interface) or a binding (for an operation) by name. A null name,
	 * no match, or any other container type gives null.
	 */
	private ModelObject getBinding(ArtifactContainer ac, String bindingName) {
		ModelObject res = null;
		if(bindingName == null)
			return res;
		if(ac instanceof Interface){
			Service[] svcs = ((Interface)ac).getServices();
			for(Service svc:svcs){
				if(bindingName.equals(svc.getName())){
						res = svc;
						return res;
				}
			}
			return res;
		}
		if(ac instanceof Operation){
			Binding[] bnds = ((Operation)ac).getBindings();
			for(Binding bnd:bnds){
				if(bindingName.equals(bnd.getName())){
						res = bnd;
						return res;
				}
			}
			return res;
		}
		return res;
	}
	
	/**
	 * Appends to the shared list and returns true if any attribute of this artifact is
	 * unregistered. That is the case when its type is missing or an UnregisteredAttributeMetadata,
	 * when its name is absent from the type's metadata list, or when the artifact type has no
	 * metadata list at all. attributeAdded keeps each attribute from being added twice.
	 */
	private boolean getUnregisteredAttributes(List<Attribute> unregisteredAttributes, ArtifactContainer ac,Artifact artifact,AttributeMetadataList metadataList) throws AIFGenerationException {
		boolean res = false;
		Attribute[] attributes = artifact.getAttributes();
		if (attributes == null)
			attributes = new Attribute[0];
		for (Attribute attribute:attributes){
			boolean attributeAdded = false;
			AttributeMetadata metadata = attribute.getType();
			if(metadata == null || (metadata instanceof  UnregisteredAttributeMetadata)){
				res = true;
			    unregisteredAttributes.add(attribute);
                attributeAdded = true;
			}
			else {
				String name = metadata.getName();
				if(metadataList != null)
					metadata = metadataList.getAttributeMetadata(name);	
			
				if(metadata == null){
					res = true;
                    unregisteredAttributes.add(attribute);
                    attributeAdded = true;
				}
				// When no metadata list exists, metadata still holds the attribute's own non-null
				// type, so the check above does not fire and this one adds the attribute instead.
				if(metadataList==null && !attributeAdded){
	                res = true;
	                unregisteredAttributes.add(attribute);
                }
			}
		}
		return res;
	}
	
	/**
	 * Returns true and appends one new attribute for each metadata entry whose name no attribute
	 * of the artifact has. Without a metadata list there is nothing that can be missing.
	 */
	private boolean getMissingAttributes(List<Attribute> missingAttributes, ArtifactContainer ac,Artifact artifact,AttributeMetadataList metadataList) throws AIFGenerationException {
		boolean res = false;
		AttributeMetadata[] aMdatas = metadataList == null ? null : metadataList.getAttributesMetadata();
		if(aMdatas == null){
			return res;
		}
		Attribute[] attributes = artifact.getAttributes();
		if (attributes == null)
			attributes = new Attribute[0];
		for (AttributeMetadata aMdata:aMdatas){
			boolean found = false;
			for(Attribute attribute:attributes){
				String attributeName = attribute.getName();
				if(attributeName.equals(aMdata.getName())){
					found = true;
					break;
				}
			}
			if(!found){
				res = true;
				// The new attribute gets its value expanded for this container through the public
				// createAttribute, which sets the class loader around the expansion.
				Attribute attr = createAttribute(aMdata, ac, artifact);
				missingAttributes.add(attr);
			}
		}
		return res;
	}

	@Override
	public boolean synchronizeGenerationData(ArtifactContainer ac) throws AIFGenerationException{
		GenerationData oldGenData = ac.getGenerationData();
		if(oldGenData == null)
			return false;
		// verifyGenerationData writes its findings onto oldGenData itself, which is why they are
		// read from it below.
		verifyGenerationData(ac);
		if(!oldGenData.isSyncronizationRequired()){
			return false;
		}
		GenerationData newGenData = null;
		Artifact[] oldArtifacts = getAsFlatList(oldGenData.getArtifacts());
		List<Artifact> unregisteredArtifacts = oldGenData.getUnregisteredArtifacts();
		List<Attribute> unregisteredAttributes = oldGenData.getUnregisteredAttributes();
		// nlen counts the artifacts that survive. Unregistered artifacts are nulled out in place;
		// for the rest, every attribute in the unregistered list is removed from the artifact
		// directly.
		int nlen = oldArtifacts.length;
		if((unregisteredArtifacts != null) || (unregisteredAttributes != null)){
			for(int i = 0; i < oldArtifacts.length; i++){
				Artifact artifact = oldArtifacts[i];
				if((unregisteredArtifacts != null) && unregisteredArtifacts.contains(artifact)){
					oldArtifacts[i] = null;
					nlen--;
				}
				else if(unregisteredAttributes != null){
					Attribute[] attributes = artifact.getAttributes();
					for(int j = 0; j < attributes.length; j++){
						Attribute attribute = attributes[j];
						if(unregisteredAttributes.contains(attribute)){
							artifact.removeAttribute(attribute);
						}
					}
				}
			}
		}
		// Compacts the array when something was nulled out. For example, 5 artifacts with 1
		// unregistered give nlen 4 and a 4-element array in the original order.
		if(nlen < oldArtifacts.length){
			Artifact[] as = new Artifact[nlen];
			int p = 0;
			for(int i = 0; i < oldArtifacts.length && p < as.length; i++){
				if(oldArtifacts[i] != null)
					as[p++] = oldArtifacts[i];
			}
			oldArtifacts = as;
		}
		//At this stage we have a list of registered artifacts. Now we should unite it with missing artifcts.
		Artifact[] newArtifacts = oldArtifacts;
		// Missing artifacts are appended after the survivors; continuing the example, 2 missing
		// ones give 6 artifacts.
		List<Artifact> missingArtifacts = oldGenData.getMissingArtifacts();
		if(missingArtifacts != null){
			int sz = missingArtifacts.size();
			if(sz > 0){
				newArtifacts = new Artifact[oldArtifacts.length + sz];
				for(int i = 0; i < oldArtifacts.length; i++){
					newArtifacts[i] = oldArtifacts[i];
				}
				for(int i = 0; i < sz; i++){
					newArtifacts[oldArtifacts.length + i ] = 
						missingArtifacts.get(i);
				}
				
			}
		}
		//break old nesting hierarchy before arranging the artifacts again
		for(Artifact newArtifact:newArtifacts){
			// Every artifact is detached from its parent and children first, so the arrangement
			// below starts from unlinked artifacts.
			newArtifact.setParent(null);
			newArtifact.removeAllChildren();
		}
		newArtifacts = arrangeByNestingOrder(newArtifacts);
		newGenData = new GenerationData();
		for(Artifact newArtifact:newArtifacts){
			newGenData.addArtifact(newArtifact);
		}
		//add missing attributes to corresponding artifacts.
		List<Attribute> missingAttributes = oldGenData.getMissingAttributes();
		if (missingAttributes != null){			
			for(Attribute missingAttribute:missingAttributes ){
				Artifact artf = missingAttribute.getArtifact();
				artf = newGenData.findArtifact(artf.getName());
				if(artf != null){
					artf.addAttribute(missingAttribute);
				}
			}
		}
		ac.setGenerationData(newGenData);
		return true;
	}
	
	
	@Override
	public void sortAttributesOnArtifact(ArtifactContainer ac,Artifact artifact) throws AIFGenerationException{
		// Reorders the attributes of this artifact, and recursively of all its children, to follow
		// the metadata order of their types at the container's level.
		BasicArtifactType artifactType = artifact.getType();
		AttributesDefinitionLevel adl = getAttributesDefinitionLevel(ac);
		// Ancestors are collected nearest first, which makes the loop below prefer the nearest
		// parent.
		List<Artifact> artfParents = new ArrayList<Artifact>();
		Artifact parentArtf = artifact.getParent();
		while(parentArtf != null){
			artfParents.add(parentArtf);
			parentArtf = parentArtf.getParent();
		}
		AttributeMetadataList metadataList = getAttributesMetadata(artifactType, adl);
		Attribute[] artifactAttrs = artifact.getAttributes();
		List<Attribute> unRegisteredAttributes = new ArrayList<Attribute>();
		// Only attributes whose type is an UnregisteredAttributeMetadata count as unregistered
		// here; an attribute with a null type does not.
		for(Attribute attr:artifactAttrs){
			if(attr.getType() instanceof UnregisteredAttributeMetadata)
				unRegisteredAttributes.add(attr);
		}
		// Without metadata for the type, this artifact's attributes are left untouched, but its
		// children are still processed.
		if(metadataList != null){
			List<Attribute> tempAttrLst = new ArrayList<Attribute>();
			AttributeMetadata[] metadataArr = metadataList.getAttributesMetadata();
			if(metadataArr != null){
				// tempAttrLst collects the artifact's attributes in metadata order. For example,
				// metadata [x, y, z] with attributes [z, q, x] gives [x, z].
				for (AttributeMetadata metadata : metadataArr) {
					String attrName = metadata.getName();
					if (attrName != null) {
						Attribute matchedAttribute = artifact.getAttribute(attrName);
						if (matchedAttribute != null)
							tempAttrLst.add(matchedAttribute);
					}
				}
				//Re-adding the registered attributes in metadata order.
				for(Attribute artfAttr:artifactAttrs){
					artifact.removeAttribute(artfAttr);
				}
				for(Attribute newAttr:tempAttrLst){
					artifact.addAttribute(newAttr);
				}
				//moving unregistered attributes to the nearest parent that defines them, otherwise keeping them on the artifact
				for (Attribute unRegAttr : unRegisteredAttributes) {
					String name = unRegAttr.getName();
					AttributeMetadata metadata = null;
					AttributeMetadataList parentMetadataList = null;
					Attribute parentAttr = null;
					for (Artifact currentArtf : artfParents) {
						BasicArtifactType parentType = currentArtf.getType();
						if (parentType == null)
							continue;
						parentMetadataList = getAttributesMetadata(parentType, adl);
						if (parentMetadataList == null)
							continue;
						metadata = parentMetadataList.getAttributeMetadata(name);
						if (metadata == null)
							continue;
						boolean foundOnParent = false;
						parentAttr = currentArtf.getAttribute(name);
						if (parentAttr == null) {
							Object value = unRegAttr.getValue();
							parentAttr = AttributeFactory.getInstance().createAttribute(ac, currentArtf, metadata, value);
						}
						else {
							foundOnParent = true;
						}
						if (!foundOnParent && parentAttr != null) {
							currentArtf.addAttribute(parentAttr);
						}
						break;
					}
					// parentAttr stays null when no ancestor's metadata defines the name, and then
					// the attribute goes back on this artifact after the registered ones.
					if (parentAttr == null) {
						artifact.addAttribute(unRegAttr);
					}
				}
			}
		}
		// Children are processed after their parent, each with its own type's metadata, so
		// attributes moved up by a child land after the parent's own sorting.
		Artifact[] artifactChildern  = artifact.getChildren();
		if(artifactChildern != null){
			for(Artifact child:artifactChildern){
				sortAttributesOnArtifact(ac, child);
			}
		}
		
	}

	@Override
	public Attribute createAttribute(AttributeMetadata attributeMetadata, ArtifactContainer ac, Artifact artifact) throws AIFGenerationException{
		// Builds the generation object for the container and expands the attribute's value in it.
		// The context's class loader is set before and reset in finally, even when the expansion
		// throws.
		Attribute res = null;
		try {
			GeneratorImpl.setCurrentClassLoader(m_generationContext);
			Map<String, Object> generationObject = createGenerationObject(ac, m_generationContext);
			res = createAttribute(attributeMetadata, generationObject, ac, artifact);
		}
		finally {
			GeneratorImpl.resetCurrentClassLoader(m_generationContext);
		}
		return res;
	}
	
	private IUserFieldsMetaData getUserFieldsMetadata(String artifactTypeName, AttributesDefinitionLevel attributesLevel, IRepositoryToolkit repositoryToolkit) throws AIFGenerationException {
		// The repository is queried by the level-qualified full name of the type; an ACMException
		// is rethrown wrapped.
		String currSearchName = AttributesDefinitionLevel.getFullName(artifactTypeName, attributesLevel);
		try {
			return repositoryToolkit.getUserFieldsMetaData(currSearchName);
		}
		catch(ACMException acme) {
			throw new AIFGenerationException(acme);
		}
	}	
	
	
	/**
	 * Joins with ';' and no trailing separator: {"a", "b"} gives "a;b", and null or an empty array
	 * gives "".
	 */
	private String chainStringArray(String[] strs) {
		StringBuffer sb = new StringBuffer();
		if(strs != null && strs.length > 0) {
			int numOfElementsWithoutLast = strs.length-1;
			for(int i=0;i<numOfElementsWithoutLast;i++) {
				sb.append(strs[i]);
				sb.append(";");
			}
			sb.append(strs[numOfElementsWithoutLast]);
		}
		return sb.toString();
	}	
	
	private List<BasicArtifactType> getAvailableArtifactTypes(EnumSet<ArtifactTypeFilterLevel> filters, ArtifactContainer ac,ModelObject binding) throws AIFGenerationException {
		// An abstract interface or operation gets an empty list; other container types are never
		// treated as abstract here.
		boolean abs = false;
		if(ac instanceof Interface)
			abs = ((Interface)ac).isAbstract();
		else if(ac instanceof Operation)
			abs = ((Operation)ac).isAbstract();
		List<BasicArtifactType> availableArtifactTypes = new ArrayList<BasicArtifactType>();
		if(!abs){	// artifacts should be created only for non-abstract elements (interface/operation)
            // set availableArtifacts
			if(m_artifactTypeGroups!=null){
	            for(int i=0;i<m_artifactTypeGroups.length;i++){
	            	// Accepted types and subgroups are added inside the recursion, and a top-level
	            	// group is appended after its contents when any of them was accepted. For
	            	// example, group G with types T1 (accepted) and T2 (rejected) yields [T1, G].
	            	if(filterArtifactTypeGroupRecursive(m_artifactTypeGroups[i], ac, filters, binding, availableArtifactTypes)){
	            		availableArtifactTypes.add(m_artifactTypeGroups[i]);
	            	}
	            }
			}
        }

		return availableArtifactTypes;
	}
	
	/**
	 * Filters out unnecessary artifacts by recursively iterating over a hierarchical structure of artifact type
	 * groups while filtering unnecessary artifact types by their attributes
	 * @param artifactTypeGroup an artifact group that holds: other artifact groups, artifact types or both
	 * @param ac The artifact container that needs to be filtered
	 * @param filters An {@link EnumSet} represents several filters that may be applied on the container
	 * @param binding The binding of interest, could be null for filtering to default bindings
	 * @param availableArtifactTypes A list that will be used as an out parameter to hold all of the valid artifact types that will be generated
	 * @return False if the specified artifact group is meant to be filtered, True otherwise
	 * @throws AIFGenerationException Wrapping any error that can occur during the operation
	 */
	private boolean filterArtifactTypeGroupRecursive(
		ArtifactTypeGroup artifactTypeGroup, ArtifactContainer ac,
		EnumSet<ArtifactTypeFilterLevel> filters, ModelObject binding,
		List<BasicArtifactType> availableArtifactTypes) throws AIFGenerationException
	{
		// A null group or a null filter set excludes the whole group.
		if(artifactTypeGroup == null || filters == null)
		{
			return false;
		}
		
		boolean shouldFilterCurrentGroup = false;
		// Iterate over the nested artifact types
		ArtifactType[] nestedArtifactTypes = artifactTypeGroup.getArtifactTypes();
		if(nestedArtifactTypes != null)
		{
			for(int i = 0; i < nestedArtifactTypes.length; i++)
			{
				// A group is kept when at least one nested type or subgroup is accepted. The group
				// itself is never passed to filterArtifactType.
				if(filterArtifactType(nestedArtifactTypes[i], ac, filters, binding))
				{
					availableArtifactTypes.add(nestedArtifactTypes[i]);
					shouldFilterCurrentGroup = true;					
				}
			}
		}
		
		// Iterate over the nested artifact type groups
		ArtifactTypeGroup[] nestedArtifactTypeGroups = artifactTypeGroup.getSubGroups();
		if(nestedArtifactTypeGroups != null)
		{
			for(int i = 0; i < nestedArtifactTypeGroups.length; i++)
			{
				// Subgroups are appended after their own contents, as at the top level.
				if(filterArtifactTypeGroupRecursive(nestedArtifactTypeGroups[i], ac, filters, binding, availableArtifactTypes))
				{
					availableArtifactTypes.add(nestedArtifactTypeGroups[i]);
					shouldFilterCurrentGroup = true;
				}
			}
		}
		
		// True tells the caller to add this group.
		return shouldFilterCurrentGroup;
	}
	
	/**
	 * Checks if a given artifact type meets the requirements framed by the other parameters
	 * @param artifactType the artifact type in question
	 * @param ac The artifact container that will affect the decision
	 * @param filters an {@link EnumSet} that filters the artifact
	 * @param binding the binding of interest, if null the container will be filtered to default bindings
	 * @return True only if the specified artifact type is not filtered by the specified filters and binding
	 * @throws AIFGenerationException Wraps any failure that may occur during the operation
	 */
	private boolean filterArtifactType(
		ArtifactType artifactType, ArtifactContainer ac,
		EnumSet<ArtifactTypeFilterLevel> filters, ModelObject binding) throws AIFGenerationException
	{	
		if(artifactType == null)
			return false;
	
		// Call the hook
		ArtifactFilterOption customFilter = filterArtifactTypeHook(artifactType, ac);
		// An extension's Include or Exclude decides alone and skips every check below, including
		// the customization policy. Default falls through to the standard checks.
		if(customFilter == ArtifactFilterOption.Include)
		{
			return true;
		}
		else if(customFilter == ArtifactFilterOption.Exclude)
		{
			return false;
		}
		
		boolean result = false;
        
        // The customization policy applies only to an interface or operation that has a
        // repository. Other containers keep the default level and skip the policy.
        boolean filterAtrifactsByCustomizationLevel = false;
        int customizationLevel = ModelObject.getDefaultCustomizationLevel();    
        if(ac != null){
            FileRepository frep = null;
            if(ac instanceof Interface){
                frep = ((Interface)ac).getRepository();
            }
            else if(ac instanceof Operation){
                frep = ((Operation)ac).getRepository();
            }
            if(frep != null){
                customizationLevel = frep.getCustomizationLevel();
                filterAtrifactsByCustomizationLevel = true;
            }
        }
		
		GenerationModelLevel level = GenerationModelLevel.getLevel(ac);
		// Without a binding, the type's default-binding flag for the container's model level
		// decides.
		if(binding == null)
		{
			result = artifactType.isDefaultBindingType(level);
		}
		else
		{
		    // With a binding, a container whose provider profile is the none profile gets no
		    // binding artifacts. Otherwise the provider must match and the type must accept the
		    // level and binding; if either check fails, result stays false.
		    boolean noneProfile = false;
		    
		    if (ac instanceof Interface) 
		    {
                Interface intf = (Interface) ac;
                
                String profileName = intf.getProviderProfile();
                if (ModelObject.isNoneProviderProfile(profileName)) 
                {
                    noneProfile = true;
                }
            } 
		    else if (ac instanceof Operation) 
            {
                Operation oper = (Operation) ac;
                
                String profileName = oper.getProviderProfile();
                if (ModelObject.isNoneProviderProfile(profileName)) 
                {
                    noneProfile = true;
                }
            }
		    
		    if (noneProfile) 
		    {
                result = false;
            } 
		    else if (filterArtifactTypeByProvider(artifactType, ac, binding))
		    {
    			result = artifactType.accept(level, binding);
		    }
		}
		
		// Only accepted types are checked further. The filter-level check replaces result, and the
		// policy can afterwards only turn it false.
		if(result)
		{
			if(filters != null)
			{
				result = artifactType.accept(filters);
			}
			
			if(filterAtrifactsByCustomizationLevel){
                result = result && policyProvider.shouldAddArtifact(
                        artifactType,
                        ac,
                        customizationLevel);
            }
		}
	
		return result;
	}
	
	private boolean filterArtifactTypeByProvider(
        ArtifactType artifactType,
        ArtifactContainer ac,
        ModelObject binding)
    {	        
        // The provider comes from the service, taken either from a Binding or from the Service
        // itself, and an empty provider counts as none. With no service provider, any artifact
        // type passes. Otherwise the names must be equal: service provider "A" rejects a type
        // whose provider is "B" or null.
        String artifactProvider = artifactType.getArtifactProvider();
        String serviceProvider = null;
        Service svc = null;
        if (binding instanceof Binding)
        {
            svc = ((Binding) binding).getService();
        }
        else if (binding instanceof Service) 
        {
            svc = (Service) binding;
        }
        if (svc != null) 
        {
            serviceProvider = svc.getArtifactProvider();
            if ("".equals(serviceProvider)) 
            {
                serviceProvider = null;
            }
        }
        if (serviceProvider != null && !serviceProvider.equals(artifactProvider)) 
        {
            return false;
        }
        return true;        
    }
	
	/**
	 * Called by the filterArtifactType method to allow generation extensions to
	 * easily modify the default behavior
	 * @param at artifact type that the filtering mechanism considers
	 * @param ac the artifact container that the artifact type relates to
	 * @return Include - Include the artifact type filtered out normally
	 * 			Exclude - Explicitly exclude the artifact type even if it is not filtered given the filters and binding
	 * 			Default - No influence on the standard execution flow
	 */
	private ArtifactFilterOption filterArtifactTypeHook(ArtifactType at, ArtifactContainer ac)
	{
		// Returns the extension's choice, or Default when there is no configuration, no extension,
		// or the extension returns null.
		GenerationConfiguration genConfig = m_generationContext.getGenerationConfiguration();
		if(genConfig != null)
		{
			AifExtension ext = genConfig.getAifExtension();
			if(ext != null)
			{
				ArtifactFilterOption customFilter = ext.filterArtifactType(at, ac);
				if(customFilter != null)
					return customFilter;
			}
		}
		
		return ArtifactFilterOption.Default;
	}
	
	/**
	 * Links available artifacts under a group artifact following the group's type structure.
	 * Direct types become children; subgroups become children and are processed recursively.
	 * Artifacts of non-group types get no children.
	 */
	private void setArtifactNestedChildrenRecursive(Artifact artifact, Map<BasicArtifactType, Artifact> availableArtifactsMap) throws AIFGenerationException{
		if(artifact == null) {
			return;
		}
		
		BasicArtifactType type = artifact.getType();

		if(!(type instanceof ArtifactTypeGroup)){
			return;
		}
		
		ArtifactTypeGroup groupType = (ArtifactTypeGroup)type;
		
		// set children for currArtifact
		ArtifactType[] artifactNestedTypes = groupType.getArtifactTypes();
		if(artifactNestedTypes != null) {
			for(int i = 0; i < artifactNestedTypes.length; i++) {
				// Children are looked up by type in the map of the root's service, so only
				// artifacts of that service are linked.
				Artifact currNestedArtifact = availableArtifactsMap.get(artifactNestedTypes[i]);
				if(currNestedArtifact != null) {
					currNestedArtifact.setParent(artifact);
					artifact.addChild(currNestedArtifact);
				}
			}
		}
		ArtifactTypeGroup[] artifactNestedTypeGroups = groupType.getSubGroups();
		if(artifactNestedTypeGroups != null) {
			for(int i = 0; i < artifactNestedTypeGroups.length; i++) {
				Artifact currNestedArtifact = availableArtifactsMap.get(artifactNestedTypeGroups[i]);
				if(currNestedArtifact != null) {
					currNestedArtifact.setParent(artifact);
					artifact.addChild(currNestedArtifact);
					setArtifactNestedChildrenRecursive(currNestedArtifact, availableArtifactsMap);
				}
			}
		}	
		//Set parent selected state according to children selected states;
		Artifact[] childArtifacts = artifact.getChildren();
		// The group's selection follows its children when they agree: all selected sets it, none
		// selected clears it, and a mix leaves it unchanged. Subgroups are handled by the
		// recursion before this step, so their updated state is what gets counted.
		if (childArtifacts.length != 0) {
			int countSelectedChildren = 0;
			for (Artifact child : childArtifacts) {
				if (child.isSelected())
					countSelectedChildren++;
			}
			if (countSelectedChildren == childArtifacts.length) {
				artifact.setSelected(true);
			}
			if (countSelectedChildren == 0) {
				artifact.setSelected(false);
			}
		}
	}
	
	/**
	 * Creates an unattached artifact of the given type with one attribute per metadata entry at
	 * the container's level. A null selected value leaves the artifact's own default selection.
	 */
	private Artifact createArtifact(BasicArtifactType type, String serviceName, ArtifactContainer artifactContainer, Artifact parent, Boolean selected) throws AIFGenerationException{
		Artifact artifact = new Artifact(type, serviceName);
		artifact.setParent(parent);
		
		if (selected != null)
			artifact.setSelected(selected.booleanValue());
		
		// A type without metadata produces an artifact without attributes.
		AttributeMetadataList attributesList = getAttributesMetadata(type,getAttributesDefinitionLevel(artifactContainer));
		if (attributesList != null){
			AttributeMetadata[] attributesMetadata = attributesList.getAttributesMetadata();
						
			if(attributesMetadata!=null){
				try {
					// create the generation object and set current classloader 
					GeneratorImpl.setCurrentClassLoader(m_generationContext);					
					// One generation object is built per artifact and shared by all its
					// attributes. The class loader is set for the whole loop and reset in finally.
					Map<String, Object> generationObject = createGenerationObject(artifactContainer, m_generationContext);
				
					for(int i=0;i<attributesMetadata.length;i++){
						Attribute attribute = createAttribute(attributesMetadata[i], generationObject, artifactContainer, artifact);
						artifact.addAttribute(attribute);
					}
				}
				finally {
					// reset the current classloader
					GeneratorImpl.resetCurrentClassLoader(m_generationContext);
				}
			}
		}
		return artifact;
	}
	
	private Attribute createAttribute(AttributeMetadata attributeMetadata, Map<String, Object> generationObject, ArtifactContainer ac, Artifact artifact) throws AIFGenerationException{
		// A fixed value wins over the default. String values are expanded as patterns against the
		// generation object, whose keys, such as interface or operation, come from
		// createGenerationObject. Other values, including null, pass to the attribute factory
		// unchanged.
		Object value = attributeMetadata.getFixedValue();
		if(value == null){
			value = attributeMetadata.getDefaultValue();
		}
		
		if(value instanceof String){
			try{
				value = m_templateEngineToolkit.applyPattern((String)value, generationObject);
			}
			catch(ACMException acme){
				throw new AIFGenerationException(acme);
			}
		}
		return AttributeFactory.getInstance().createAttribute(ac, artifact, attributeMetadata, value);
	}
	
	
	/**
	 * Pre-order traversal, parents before children: A with children B and C, where C has child D,
	 * gives [A, B, C, D].
	 */
	private void getFlatListRecursive(Artifact artifact, List<Artifact> result) {
		if(artifact == null) {
			return;
		}
		
		result.add(artifact);
		Artifact[] nestedChildren = artifact.getChildren();
		if(nestedChildren != null) {
			for(int i = 0; i < nestedChildren.length; i++) {
				getFlatListRecursive(nestedChildren[i], result);
			}
		}		
	}
	
	/**
	 * A project always filters at PROJECT level only.
	 */
	private EnumSet<ArtifactTypeFilterLevel> getArtifactTypeFilterLevel(AifProject projectModel) throws AIFGenerationException{
		if(projectModel==null){
			throw new AIFGenerationException(LStr.make("expNullProject").toString());
		}
		return EnumSet.of(ArtifactTypeFilterLevel.PROJECT);
	}
	
	/**
	 * INTERFACE is always included. A regular interface adds the conversational or
	 * non-conversational level. An auxiliary one adds AUXILIARY_INTERFACE plus the auxiliary
	 * conversational or non-conversational variant. For example, a regular conversational
	 * interface gives {INTERFACE, CONVERSATIONAL_INTERFACE}.
	 */
	private EnumSet<ArtifactTypeFilterLevel> getArtifactTypeFilterLevel(Interface interfaceModel) throws AIFGenerationException {
		if(interfaceModel==null){
			throw new AIFGenerationException(LStr.make("expNullInterface").toString());
		}
		EnumSet<ArtifactTypeFilterLevel> filters = EnumSet.of(ArtifactTypeFilterLevel.INTERFACE);
		
		if(!Interface.isAuxiliary(interfaceModel))
		{
		    if(interfaceModel.isConversational()){
		        filters.add(ArtifactTypeFilterLevel.CONVERSATIONAL_INTERFACE);
		    }
		    else{
		        filters.add(ArtifactTypeFilterLevel.NON_CONVERSATIONAL_INTERFACE);
		    }
		}
		else
		{
		    filters.add(ArtifactTypeFilterLevel.AUXILIARY_INTERFACE);
			
			if(interfaceModel.isConversational()){
			    filters.add(ArtifactTypeFilterLevel.CONVERSATIONAL_AUXILIARY_INTERFACE);
			}
			else{
			    filters.add(ArtifactTypeFilterLevel.NON_CONVERSATIONAL_AUXILIARY_INTERFACE);
			}
		}

		return filters;
	}
	
	/**
	 * OPERATION is always included, and an auxiliary operation adds only AUXILIARY_OPERATION. A
	 * regular operation adds one of void or non-void by its outputs, one of no-input or with-input
	 * by its inputs, one level from its interface's conversational flag, and BULK_OPERATION when
	 * bulk. For example, no outputs, two inputs, a non-conversational interface and no bulk give
	 * four members.
	 */
	private EnumSet<ArtifactTypeFilterLevel> getArtifactTypeFilterLevel(Operation operation) throws AIFGenerationException {
		if(operation==null){
			throw new AIFGenerationException(LStr.make("expNullOperation").toString());
		}
		EnumSet<ArtifactTypeFilterLevel> filters = EnumSet.of(ArtifactTypeFilterLevel.OPERATION);		
		if(!Operation.isAuxiliary(operation))
		{
		    Output[] outputParams = operation.getOutputParameters();
		    if(outputParams==null || outputParams.length==0){
		        filters.add(ArtifactTypeFilterLevel.VOID_OPERATION);
		    }
		    else {
                filters.add(ArtifactTypeFilterLevel.NON_VOID_OPERATION);
            }

	        Input[] inputParams = operation.getInputParameters();
	        if (inputParams == null || inputParams.length == 0) {
	            filters.add(ArtifactTypeFilterLevel.WITH_NO_INPUT_PARAMS_OPERATION);
	        } else {
	    		filters.add(ArtifactTypeFilterLevel.WITH_INPUT_PARAMS_OPERATION);
	    	}
	    	
	    	if(operation.getInterface().isConversational()){
	    	    filters.add(ArtifactTypeFilterLevel.CONVERSATIONAL_INTERFACE_OPERATION);
	    	}
	    	else{
	    	    filters.add(ArtifactTypeFilterLevel.NON_CONVERSATIONAL_INTERFACE_OPERATION);
	    	}
	    	
	    	if (operation.isBulkOperation()) {
	    		filters.add(ArtifactTypeFilterLevel.BULK_OPERATION);
	    	}
		}
		else
		{
		    filters.add(ArtifactTypeFilterLevel.AUXILIARY_OPERATION);
		}

		return filters;
	}
	
	private AttributesDefinitionLevel getAttributesDefinitionLevel(AifProject project) throws AIFGenerationException{
		if(project == null){
			throw new AIFGenerationException(LStr.make("expNullProject").toString());
		}
		return AttributesDefinitionLevel.Project;
	}

	private AttributesDefinitionLevel getAttributesDefinitionLevel(Interface interfaceModel) throws AIFGenerationException{
		if(interfaceModel == null){
			throw new AIFGenerationException(LStr.make("expNullInterface").toString());
		}
		return AttributesDefinitionLevel.Interface;
	}
	
	private AttributesDefinitionLevel getAttributesDefinitionLevel(Operation operation) throws AIFGenerationException{
		if(operation == null){
			throw new AIFGenerationException(LStr.make("expNullOperation").toString());
		}
		return AttributesDefinitionLevel.Operation;
	}
	
	private AttributesDefinitionLevel getAttributesDefinitionLevel(InterfaceAux interfaceAux) throws AIFGenerationException{
		if(interfaceAux == null){
			throw new AIFGenerationException(LStr.make("expNullOperation").toString());
		}
		return AttributesDefinitionLevel.AuxInterface;
	}
	
	private AttributesDefinitionLevel getAttributesDefinitionLevel(OperationAux operationAux) throws AIFGenerationException{
		if(operationAux == null){
			throw new AIFGenerationException(LStr.make("expNullOperation").toString());
		}
		return AttributesDefinitionLevel.AuxOperation;
	}
	
	/**
	 * Builds the map that template patterns are evaluated against. A project is stored under
	 * aifproject, an interface under interface, and an operation under operation;
	 * GeneratorImpl.initGenerationData then adds default generation properties. Any other
	 * container type throws.
	 */
	private Map<String, Object> createGenerationObject(ArtifactContainer ac, GenerationContext ctx) throws AIFGenerationException{
		if(ac instanceof AifProject){
			return createGenerationObject((AifProject)ac, ctx);
		}
		if(ac instanceof Interface){
			return createGenerationObject((Interface)ac, ctx);
		}
		if(ac instanceof Operation){
			return createGenerationObject((Operation)ac, ctx);
		}
		
		throw new AIFGenerationException(LStr.make("expUnknownArtifactContainer", ac).toString());
	}
	
	private Map<String, Object> createGenerationObject(AifProject proj, GenerationContext ctx) throws AIFGenerationException{
		Map<String, Object> generationObject = new HashMap<String, Object>();
		if(proj != null){
			AifProjectGenerationWrapper projGenWrapper = new AifProjectGenerationWrapper(proj, null);
			generationObject.put("aifproject", projGenWrapper);
			// init default generation properties
			GeneratorImpl.initGenerationData(generationObject, null, ctx);
		}
		return generationObject;
	}

	private Map<String, Object> createGenerationObject(Interface intf, GenerationContext ctx) throws AIFGenerationException{
		Map<String, Object> generationObject = new HashMap<String, Object>();
		if(intf != null){
			InterfaceGenerationWrapper intfGenWrapper = new InterfaceGenerationWrapper(intf, null);
			generationObject.put("interface", intfGenWrapper);
			// init default generation properties
			GeneratorImpl.initGenerationData(generationObject, null, ctx);
		}
		return generationObject;
	}
	
	/**
	 * The operation wrapper is built around a wrapper of the operation's own interface.
	 */
	private Map<String, Object> createGenerationObject(Operation oper, GenerationContext ctx) throws AIFGenerationException{
		Map<String, Object> generationObject = new HashMap<String, Object>();
		if(oper != null){
			InterfaceGenerationWrapper intfGenWrapper = new InterfaceGenerationWrapper(oper.getInterface(), null);
			OperationGenerationWrapper operGenWrapper = new OperationGenerationWrapper(oper, null, intfGenWrapper, null);
			generationObject.put("operation", operGenWrapper);
			// init default generation properties
			GeneratorImpl.initGenerationData(generationObject, null, ctx);
		}
		return generationObject;
	}
    
	/**
	 * Appends the artifacts created for one service or binding to the container's top level,
	 * attaching new generation data when there is none. Names already present are not checked
	 * here.
	 */
	private void addArtifacts(ModelObject binding, String serviceName, ArtifactContainer artifactContainer) throws AIFGenerationException {
        Artifact[] artifacts = null;
        artifacts = createBoundedArtifacts(binding,serviceName,artifactContainer,true);
        if(artifacts!=null){
            GenerationData generationData = artifactContainer.getGenerationData();
            if(generationData==null){
                generationData = new GenerationData();
                artifactContainer.setGenerationData(generationData);
            }
            for(int i=0;i<artifacts.length;i++){
                generationData.addArtifact(artifacts[i]);
            }
        }
    }

    /**
     * Removes the top level artifacts bound to the given binding name.
     * 
     * @param bindingName the service or binding name
     * @param ac the artifact container
     */
    private void removeArtifacts(String bindingName, ArtifactContainer ac) {
    	// Only top-level artifacts are compared with the name; nothing happens when the container
    	// has no generation data.
    	GenerationData genData = ac.getGenerationData();
    	if(genData == null)
    		return;
    	Artifact[] artifacts = genData.getArtifacts();
    	for(int i = 0; i < artifacts.length; i++){
    		if (bindingName.equals(artifacts[i].getServiceName())){
    			genData.removeArtifact(artifacts[i].getName());
    		}
    	}
        
    }

    /**
     * @param binding   Binding, could be null
     * @param serviceName
     * @param artifactContainer
     * @param arrange whether to arrange the artifacts by nesting order
     * @return Artifact[], arranged by nesting order when arrange is set
     * @throws AIFGenerationException
     */
    private Artifact[] createBoundedArtifacts(ModelObject binding, String serviceName, ArtifactContainer artifactContainer, boolean arrange) throws AIFGenerationException {
        // Creates one artifact per available type for the binding, all tagged with serviceName.
        // Returns null when no type is available, so callers check for null. With arrange true the
        // result holds only the roots, with children linked; with false it is flat and unlinked.
        Artifact[] result = null;
        List<BasicArtifactType> availableArtifactTypes = getAvailableArtifactTypes(getArtifactTypeFilterLevel(artifactContainer), artifactContainer, binding);
        int numOfAvailableArtifacts = availableArtifactTypes.size();
        if(numOfAvailableArtifacts>0) {
            Artifact[] defaultArtifacts = new Artifact[numOfAvailableArtifacts];
            for(int i=0;i<numOfAvailableArtifacts;i++){
                BasicArtifactType currType = availableArtifactTypes.get(i);
                defaultArtifacts[i] = createArtifact(currType,serviceName,artifactContainer,null,null);
            }
            if(arrange){
                result = arrangeByNestingOrder(defaultArtifacts);
            }
            else {
                result = defaultArtifacts;
            }
        }
        return result;
    }
    
	/**
	 * For each mapping in attrSyncMapArrays, captures the current value of the source attribute so
	 * that postSynchronize can write it to the target. If the source artifact lacks the attribute,
	 * the generation data's unregistered attributes are searched by name, and the last match wins;
	 * in this class that list is filled by verifyGenerationData. Mappings whose source artifact or
	 * attribute is absent are skipped.
	 */
	private void preSynchronize(String containterId,GenerationData genData) {
		if (containterId == null)
			return;
		for(String[][] attrMap : attrSyncMapArrays){
			String[] attrMapSource = attrMap[attrMapSourceIndex];
			String[] attrMapTarget = attrMap[attrMapTargetIndex];
			String sourceArtifactName = attrMapSource[attrMapArtifactIndex];
			Artifact sourceArtifact = genData.findArtifact(sourceArtifactName);
			if(sourceArtifact != null){
				String sourceAttributetName = attrMapSource[attrMapAttributeIndex];
				Attribute sourceAttribute = sourceArtifact.getAttribute(sourceAttributetName);
				if (sourceAttribute == null){
					List<Attribute> unregAttributes = genData.getUnregisteredAttributes();
					if(unregAttributes != null){
						for(Attribute attr:unregAttributes){
							if(sourceAttributetName.equals(attr.getName())){
								sourceAttribute = attr;
							}
						}
					}
				}
				if(sourceAttribute != null){
					String targetArtifactName = attrMapTarget[attrMapArtifactIndex];
					String targetAttributeName = attrMapTarget[attrMapAttributeIndex];
					Object attrValue = sourceAttribute.getValue();
					AttributeValueMap newEntry = new AttributeValueMap(containterId, sourceArtifactName, sourceAttributetName,
							targetArtifactName, targetAttributeName, attrValue);
					mappedAttributes.add(newEntry);
				}
			}
		}
	}

	/**
	 * Records one captured value together with the container id and the source and target names.
	 */
	private class AttributeValueMap {
		private String artifactContainerId;
		private String sourceArtifactName;
		private String sourceAttributeName;
		private String targetArtifactName;
		private String targetAttributeName;
		private Object attrValue;
		
		public AttributeValueMap(String artifactContainerId,String sourceArtifactName,
				String sourceAttributeName, String targetArtifactName,
				String targetAttributeName, Object attrValue) {
			this.artifactContainerId = artifactContainerId;
			this.sourceArtifactName = sourceArtifactName;
			this.sourceAttributeName = sourceAttributeName;
			this.targetArtifactName = targetArtifactName;
			this.targetAttributeName = targetAttributeName;
			this.attrValue = attrValue;
		}
		
		public String getArtifactContainerId(){
			return artifactContainerId;
		}
		
		public String getSourceArtifactName(){
			return sourceArtifactName;
		}
		
		public String getSourceAttributeName(){
			return sourceAttributeName;
		}
		
		public String getTargetArtifactName(){
			return targetArtifactName;
		}
		
		public String getTargetAttributeName(){
			return targetAttributeName;
		}
		
		public Object getAttrValue(){
			return attrValue;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// hashCode and equals both cover the enclosing provider and every field, so two
			// captures are equal only when all names and the value match within the same provider.
			result = prime * result + getOuterType().hashCode();
			result = prime
					* result
					+ ((artifactContainerId == null) ? 0 : artifactContainerId
							.hashCode());
			result = prime * result
					+ ((attrValue == null) ? 0 : attrValue.hashCode());
			result = prime
					* result
					+ ((sourceArtifactName == null) ? 0 : sourceArtifactName
							.hashCode());
			result = prime
					* result
					+ ((sourceAttributeName == null) ? 0 : sourceAttributeName
							.hashCode());
			result = prime
					* result
					+ ((targetArtifactName == null) ? 0 : targetArtifactName
							.hashCode());
			result = prime
					* result
					+ ((targetAttributeName == null) ? 0 : targetAttributeName
							.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			AttributeValueMap other = (AttributeValueMap) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (artifactContainerId == null) {
				if (other.artifactContainerId != null)
					return false;
			} else if (!artifactContainerId.equals(other.artifactContainerId))
				return false;
			if (attrValue == null) {
				if (other.attrValue != null)
					return false;
			} else if (!attrValue.equals(other.attrValue))
				return false;
			if (sourceArtifactName == null) {
				if (other.sourceArtifactName != null)
					return false;
			} else if (!sourceArtifactName.equals(other.sourceArtifactName))
				return false;
			if (sourceAttributeName == null) {
				if (other.sourceAttributeName != null)
					return false;
			} else if (!sourceAttributeName.equals(other.sourceAttributeName))
				return false;
			if (targetArtifactName == null) {
				if (other.targetArtifactName != null)
					return false;
			} else if (!targetArtifactName.equals(other.targetArtifactName))
				return false;
			if (targetAttributeName == null) {
				if (other.targetAttributeName != null)
					return false;
			} else if (!targetAttributeName.equals(other.targetAttributeName))
				return false;
			return true;
		}

		private GenerationModelProviderImpl getOuterType() {
			return GenerationModelProviderImpl.this;
		}
	}

	@Override
	public void preSynchronize(ArtifactContainer ac) {
		// The container id comes from Identifiable.getId, or else from a ModelObject's name;
		// without an id, nothing is captured.
		String containterId = null;
		if(ac instanceof Identifiable){
			containterId = ((Identifiable) ac).getId();
		}
		else if (ac instanceof ModelObject){
			containterId = ((ModelObject) ac).getName();
		}
		if (containterId == null)
    		return;
		GenerationData genData = ac.getGenerationData();
		preSynchronize(containterId,genData);
	}

	@Override
	public void postSynchronize(ArtifactContainer ac) {
		// The set is copied to an array before iterating. Each captured value is written to the
		// named attribute of the named target artifact when both exist, and the set is then
		// cleared whether or not anything was written.
		AttributeValueMap[] valueMapsArray = mappedAttributes.toArray(new AttributeValueMap[0]);
		GenerationData genData = ac.getGenerationData();
		for(AttributeValueMap valueMap:valueMapsArray){
			Artifact targetArtifact = genData.findArtifact(valueMap.getTargetArtifactName());
			if(targetArtifact != null){
				Attribute targetAttribute = targetArtifact.getAttribute(valueMap.getTargetAttributeName());
				if(targetAttribute != null){
					targetAttribute.setValue(valueMap.getAttrValue());
				}
			}
		}
		mappedAttributes.clear();
	}	
}

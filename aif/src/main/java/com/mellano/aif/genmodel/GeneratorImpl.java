/*
 * Generates template output for artifacts attached to project, interface and operation model
 * objects. The public generate methods decide which artifacts of a container's generation data to
 * produce. generateArtifactRecursive then walks artifact groups down to concrete artifact types,
 * checks model level and customization policy, and runs the toolkit once per generation mode. Each
 * run gets a class loader set before it and cleared after it. Before each run,
 * createGenerationData builds a wrapper tree (project, interfaces, operations, auxiliary
 * interfaces), whose attributes are merged from the artifact's parent chain and whose dependency
 * maps are keyed by product type. The shared GenerationContext carries mode, class loader and
 * versioning helper between these calls, and its mode goes back to GENERIC after every run.
 */
package com.mellano.aif.genmodel;

import mellano.acmarch.exceptions.ACMException;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;
import mellano.jf.workenv.generation.IDataObject;
import mellano.jf.workenv.generation.IGenerationToolkit;
import mellano.jf.workenv.generation.config.IDependencies;

import com.mellano.aif.datamodel.AifProject;
import com.mellano.aif.datamodel.ArtifactContainer;
import com.mellano.aif.datamodel.Identifiable;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.OperationInherited;
import com.mellano.aif.repository.VersioningHelper;
import com.mellano.aif.repository.customization.CustomizationPolicyProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves both the Generator entry points and VersioningEnabled, so a versioning helper can be
 * pushed into the same context that decides generation modes.
 */
public class GeneratorImpl implements Generator, VersioningEnabled {

	/**
	 * Used only by the fallback reporter that reportMessage installs when no reporter was set.
	 */
	private final static Logger LOGGER = Logger
			.getLogger(GeneratorImpl.class.getName());

	/**
	 * Builds the template data object and renders it, keyed by the artifact type's name.
	 */
	private IGenerationToolkit m_generationToolkit;
	/**
	 * Shared by every run: generation mode and current class loader are set on it before each
	 * toolkit call and reset after, and its configuration supplies the customization level.
	 */
	private GenerationContext m_generationContext;
	/**
	 * Stays null until set; reportMessage then fills it with a logging default on first use.
	 */
	private MessageReporter messageReporter;
	/**
	 * When true, skip and progress messages are reported; when false, generation is silent apart
	 * from exceptions.
	 */
	private boolean verbose;
	/**
	 * Consulted by canGenerate0 only when the configured customization level is nonzero.
	 */
	private CustomizationPolicyProvider policyProvider = CustomizationPolicyProvider
			.getInstance();

	/**
	 * Both collaborators are kept for the life of the generator, and the context passed here is
	 * the one every run mutates.
	 */
	public GeneratorImpl(IGenerationToolkit generationToolkit,
			GenerationContext generationContext) {
		m_generationToolkit = generationToolkit;
		m_generationContext = generationContext;
	}

	@Override
	public void generate(ArtifactContainer artifactContainer)
			throws AIFGenerationException {
		// The cast picks the array overload, where null means "all artifacts"; a bare null would
		// be ambiguous between the String and String[] overloads.
		this.generate(artifactContainer, (String[]) null);
	}

	@Override
	public void generate(ArtifactContainer artifactContainer,
			String[] artifactNames) throws AIFGenerationException {
		if (artifactContainer == null) {
			return;
		}
		// Null selects every artifact, without skeleton types, plus auxiliary interfaces of
		// operations; otherwise each name goes through the single-name overload, which does allow
		// skeleton types.
		if (artifactNames == null) {
			generateAllArtifacts(artifactContainer);
		} else {
			for (int i = 0; i < artifactNames.length; i++) {
				generate(artifactContainer, artifactNames[i]);
			}
		}
	}

	/**
	 * Looks up one artifact by name and generates it only if it exists and is selected, passing
	 * true so a skeleton artifact type is produced when asked for by name.
	 */
	@Override
	public void generate(ArtifactContainer artifactContainer,
			String artifactName) throws AIFGenerationException {
		if ((artifactContainer == null) || (artifactName == null)) {
			return;
		}

		GenerationData generationData = artifactContainer.getGenerationData();
		// A missing generation data is always an error here, while generateAllArtifacts lets
		// abstract interfaces and inherited operations pass silently.
		if (generationData == null) {
			if (artifactContainer instanceof Identifiable) {
				Identifiable obj = (Identifiable) artifactContainer;
				throw new AIFGenerationException(
						"The generation data can not be null. Resource Container is: "
								+ artifactName + ". id: " + obj.getId(), obj);
			} else {
				throw new AIFGenerationException(
						"The generation data can not be null. Resource Container is: "
								+ artifactName);
			}
		}

		Artifact artifact = generationData.findArtifact(artifactName);
		if ((artifact != null) && (artifact.isSelected())) {
			generateArtifactRecursive(artifactContainer, artifact,
					m_generationContext, true);
		} else {
			// The name is only used for the verbose skip message; non-model containers fall back
			// to their string form.
			final String name = artifactContainer instanceof ModelObject ? ((ModelObject) artifactContainer)
					.getName() : String.valueOf(artifactContainer);
			if (verbose) {
				reportMessage("Skipping generation of artifact " + artifactName
						+ " for " + name + '.');
			}
		}
	}

	/**
	 * Each artifact found by type is handed back to generate by its name, so the same selection
	 * and skeleton rules apply as for an explicit name.
	 */
	@Override
	public void generateByArtifactType(ArtifactContainer artifactContainer,
			String artifactTypeName) throws AIFGenerationException {
		if ((artifactContainer == null) || (artifactTypeName == null)) {
			return;
		}

		GenerationData generationData = artifactContainer.getGenerationData();
		if (generationData == null) {
			if (artifactContainer instanceof Identifiable) {
				Identifiable obj = (Identifiable) artifactContainer;
				throw new AIFGenerationException(
						"The generation data can not be null. Resource Container is: "
								+ artifactTypeName + ". id: " + obj.getId());
			} else {
				throw new AIFGenerationException(
						"The generation data can not be null. The resource Container is: "
								+ artifactTypeName);
			}
		}

		// Every artifact of the type is processed in turn; an exception from one stops the rest.
		Artifact[] artifacts = generationData
				.findArtifactsByType(artifactTypeName);
		for (Artifact artifact : artifacts) {
			generate(artifactContainer, artifact.getName());
		}
	}

	@Override
	public void generateByArtifactType(ArtifactContainer artifactContainer,
			String[] artifactTypeNames) throws AIFGenerationException {
		// Processes the type names in array order, each through the single-type overload.
		for (String artifactTypeName : artifactTypeNames) {
			generateByArtifactType(artifactContainer, artifactTypeName);
		}
	}

	/**
	 * Produces every top-level artifact of the container with skeleton types excluded, then
	 * recurses into auxiliary interfaces of an operation so they are produced too.
	 */
	private void generateAllArtifacts(ArtifactContainer artifactContainer)
			throws AIFGenerationException {
		if (artifactContainer == null) {
			return;
		}
		GenerationData generationData = artifactContainer.getGenerationData();
		if (generationData == null) {
			// Abstract interfaces and inherited operations may legitimately lack generation data,
			// so they return quietly instead of failing.
			boolean isAbstract = false;
			if (artifactContainer instanceof Interface) {
				Interface intf = (Interface) artifactContainer;
				isAbstract = intf.isAbstract();
			}
			if (isAbstract
					|| (artifactContainer instanceof OperationInherited)) {
				return;
			} else {
				if (artifactContainer instanceof Identifiable) {
					Identifiable obj = (Identifiable) artifactContainer;
					throw new AIFGenerationException(
							"The generation data can not be null. Resource's Generation Data should be fixed. id: "
									+ obj.getId(), obj);
				} else {
					throw new AIFGenerationException(
							"The generation data can not be null. Resource's Generation Data should be fixed");
				}
			}
		}
		Artifact[] artifacts = generationData.getArtifacts();
		if (artifacts != null) {
			// false here keeps skeleton artifact types out of a generate-all run.
			for (int i = 0; i < artifacts.length; i++) {
				generateArtifactRecursive(artifactContainer, artifacts[i],
						m_generationContext, false);
			}
		}
		// Example: an operation with one auxiliary interface holding two operations leads to
		// generateAllArtifacts for that interface and for both operations, and those operations'
		// own auxiliary interfaces are recursed into in turn.
		if (artifactContainer instanceof Operation) {
			Operation oper = (Operation) artifactContainer;
			Interface[] auxIntfs = oper.getAuxiliaryInterfaces();
			if (auxIntfs != null) {
				for (Interface auxIntf : auxIntfs) {
					generateAllArtifacts(auxIntf);
					Operation[] auxOpers = auxIntf.getOperations();
					if (auxOpers != null) {
						for (Operation auxOper : auxOpers) {
							generateAllArtifacts(auxOper);
						}
					}
				}
			}
		}
	}

	/**
	 * Stops on a null container, a null artifact or an unselected artifact. A concrete artifact
	 * type is generated directly; any other type is treated as a group and its children are
	 * recursed with false, so skeleton children of a group are never produced even when the group
	 * was named.
	 */
	private void generateArtifactRecursive(
			ArtifactContainer artifactContainer, Artifact artifact,
			GenerationContext ctx, boolean generateSkeletonArtifatcs)
			throws AIFGenerationException {
		if (artifactContainer == null || artifact == null
				|| !artifact.isSelected())
			return;

		BasicArtifactType basicArtifactType = artifact.getType();
		if (basicArtifactType instanceof ArtifactType) {
			ArtifactType artifactType = (ArtifactType) basicArtifactType;
            // Model-level and customization checks apply per concrete artifact; a failed check is
            // a silent skip, not an error.
            if (!canGenerate0(artifact, artifactContainer)) {
                return;
            }
            boolean isSkeletonArtifact = artifactType.getIsSkeleton();
            if (isSkeletonArtifact && !generateSkeletonArtifatcs)
                return;
            // Containers that are not versioned get only the generic mode; versioned containers
            // run once for each mode the artifact type declares.
            Set<GenerationMode> generationModes = GenerationMode.GENERIC_ONLY;
            final VersioningHelper helper = m_generationContext.getVersioningHelper();
            if (helper != null &&
                    helper.isVersioned(artifactContainer)) {
                generationModes = artifactType.getGenerationModes();
            }
            for (GenerationMode generationMode : generationModes) {
                try {
                    // A fresh class loader is built from the configuration before each mode's run.
                    setCurrentClassLoader(ctx);
                    ctx.setGenerationMode(generationMode);
                    generateSingleArtifact(artifactContainer, artifact, ctx);
                } catch (ACMException acme) {
                    // Walks to the innermost cause so the thrown exception carries the root
                    // failure rather than its wrappers; remaining modes are not attempted.
                    Throwable nestedThrowable = acme;
                    while (nestedThrowable.getCause() != null) {
                        nestedThrowable = nestedThrowable.getCause();
                    }
                    throw new AIFGenerationException(nestedThrowable);
				} finally {
					// The finally block clears the loader and restores GENERIC even when
					// generation fails, so later runs start from a neutral context.
					resetCurrentClassLoader(ctx);
					ctx.setGenerationMode(GenerationMode.GENERIC);
				}
			}
		} else {
			Artifact[] nestedArtifacts = artifact.getChildren();
			if (nestedArtifacts != null) {
				for (int i = 0; i < nestedArtifacts.length; i++) {
					generateArtifactRecursive(artifactContainer,
							nestedArtifacts[i], ctx, false);
				}
			}
		}
	}

	private void generateSingleArtifact(ArtifactContainer artifactContainer,
			Artifact artifact, GenerationContext ctx)
			throws ACMException, AIFGenerationException {
		// The data object is built first so a failure in building the wrappers stops before any
		// template output.
		IDataObject dataObject = createGenerationData(artifactContainer,
				artifact, ctx);
		if (verbose) {
			String msg = "Generating artifact " + artifact.getName();
			if (artifactContainer instanceof ModelObject) {
				msg += " for " + ((ModelObject) artifactContainer).getName();
			}
			reportMessage(msg + "...");
		}
		// The toolkit selects the template set by the artifact type's name; the success message
		// below is reported only if this returns normally.
		m_generationToolkit.generate(dataObject, artifact.getType().getName());
		if (verbose) {
			String msg = "Artifact " + artifact.getName();
			if (artifactContainer instanceof ModelObject) {
				msg += " for " + ((ModelObject) artifactContainer).getName();
			}
			reportMessage(msg + " generated successfully.");
		}
	}

	/**
	 * With a null artifact, the container's top-level artifacts are tested; for a group, its
	 * children are tested. Either way the answer is true as soon as one selected child can be
	 * generated, checked recursively. A concrete type is tested by canGenerate0, and anything else
	 * yields false.
	 */
	@Override
	public boolean canGenerate(Artifact artifact, ArtifactContainer ac)
			throws AIFGenerationException {
		boolean res = false;
		Artifact[] children = null;
		BasicArtifactType bat = null;
		if (artifact == null) { // If passed ac is AifProject and its generation
								// data is created (not null),
			// its children will represent artifacts to be analyzed
			GenerationData genData = ac.getGenerationData();
			// If the container has no generation data, children stays null and bat is null, so the
			// result is false.
			if (genData != null) {
				children = genData.getArtifacts();
			}
		} else { // If 'a' is a group, it's children should be considered
					// recursively
			bat = artifact.getType();
			if (bat instanceof ArtifactTypeGroup) {
				children = artifact.getChildren();
			}

		}

		if (children != null) {
			int i = 0;
			// Stops at the first child that yields true. Example: children [unselected A, selected
			// B] skip A by isSelected and return canGenerate of B.
			while (res == false && i < children.length) {
				res = children[i].isSelected()
						&& canGenerate(children[i], ac);
				i++;
			}
		} else if (bat instanceof ArtifactType) {
			res = canGenerate0(artifact, ac);
		}
		return res;
	}

	/**
	 * Starts from whether the type is concrete, narrows it by the required model level, then by
	 * customization policy. A concrete type whose level is null or not listed keeps true from the
	 * first step.
	 */
	private boolean canGenerate0(Artifact atf, ArtifactContainer ac)
			throws AIFGenerationException {
		BasicArtifactType baseType = atf.getType();
		boolean res = (baseType instanceof ArtifactType);
		ArtifactType at = res ? (ArtifactType) baseType : null;
		GenerationModelLevel glevel = at != null ? at.getGenerationLevel()
				: null;
		// Check that 'ac' is of the model level the artifact type requires
		if (glevel == GenerationModelLevel.Project) {
			res = ac instanceof AifProject;
		} else if (glevel == GenerationModelLevel.Interface) {
			res = ac instanceof Interface
					&& !Interface.isAuxiliary((Interface) ac);
		} else if (glevel == GenerationModelLevel.Operation) {
			res = ac instanceof Operation
					&& !Operation.isAuxiliary((Operation) ac);
		} else if (glevel == GenerationModelLevel.AuxInterface) {
			res = ac instanceof Interface
					&& Interface.isAuxiliary((Interface) ac);
		} else if (glevel == GenerationModelLevel.AuxOperation) {
			res = ac instanceof Operation
					&& Operation.isAuxiliary((Operation) ac);
		}
		// Now check customizations, if any

		int custLevel = m_generationContext != null ? (m_generationContext
				.getGenerationConfiguration() != null ? m_generationContext
				.getGenerationConfiguration().getCustomizationLevel() : 0) : 0;
		// Short-circuit order means the policy provider is asked only for containers that already
		// passed the level check.
		res = res
				&& (custLevel == 0 || policyProvider.shouldGenerateCustomized(
						atf, ac, custLevel, m_generationContext));
		return res;
	}

	/**
	 * The container must be a ModelObject, since its name becomes the data object's name. The
	 * wrapper goes into the map under "aifproject", "interface" or "operation" according to the
	 * container's type.
	 */
	private IDataObject createGenerationData(ArtifactContainer ac,
			Artifact artifact, GenerationContext ctx)
			throws AIFGenerationException, ACMException {
		String name = ((ModelObject) ac).getName();
		Map<String, Object> map = new HashMap<String, Object>();
		BasicGenerationWrapper wrapper = null;
		if (ac instanceof AifProject) {
			wrapper = createAifProjectDataObject(
					(AifProject) ac, artifact, ctx);
			map.put("aifproject", wrapper);
		} else if (ac instanceof Interface) {
			wrapper = createInterfaceDataObject(
					(Interface) ac, artifact, ctx);
			map.put("interface", wrapper);
		} else if (ac instanceof Operation) {
			wrapper = createOperationDataObject(
					(Operation) ac, artifact, ctx);
			map.put("operation", wrapper);
		} else {
			throw new AIFGenerationException("Unsupported model type " + ac);
		}

		// Adds context, artifact and utility objects next to the wrapper before the toolkit
		// receives the map.
		initGenerationData(map, artifact, ctx);
		return m_generationToolkit.createDataObject(name, map);
	}

	/*
	 * Finds all artifacts in the given aifProject's generation data of the type
	 * specified by artifact and it's sub artifacts and creates a data wrapper
	 * object for aifProject using those artifacts
	 */
	private AifProjectGenerationWrapper createAifProjectDataObject(
			AifProject aifProject, Artifact artifact, GenerationContext ctx)
			throws AIFGenerationException {
		if ((aifProject == null) || (artifact == null)) {
			return null;
		}
		// A null wrapper is turned into an exception, so callers always receive a wrapper or a
		// failure.
		AifProjectGenerationWrapper res = createAifProjectGenData(aifProject,
				artifact);
		if (res == null) {
			throw new AIFGenerationException(
					"Failed to create aifproject generaion object, Artifact: "
							+ artifact.getName());
		}

		return res;
	}

	/**
	 * Attributes come from the artifact's parent chain. For each interface with generation data,
	 * artifacts are looked up by type using this artifact's name, and each selected one adds a
	 * full interface wrapper with its operations. Example: an interface with two selected matching
	 * artifacts contributes two wrappers.
	 */
	private AifProjectGenerationWrapper createAifProjectGenData(
			AifProject aifProject, Artifact artifact)
			throws AIFGenerationException {
		Map<String, Object> projectAttributes = new HashMap<String, Object>();
		if (artifact != null) {
			getArtifactAttributesRecursive(artifact, projectAttributes);
		}
		AifProjectGenerationWrapper projectWrapper = new AifProjectGenerationWrapper(
				aifProject, projectAttributes);
		List<InterfaceGenerationWrapper> interfaceGenerationWrappersList = new ArrayList<InterfaceGenerationWrapper>();
		Interface interfaces[] = aifProject.getInterfaces();
		int intfLen = interfaces == null ? 0 : interfaces.length;
		for (int i = 0; i < intfLen; i++) {
			Interface _intf = interfaces[i];
			GenerationData generationData = _intf.getGenerationData();
			if (generationData != null) {
				Artifact intfArtifacts[] = generationData
						.findArtifactsByType(artifact.getName());
				int artfsLen = intfArtifacts == null ? 0
						: intfArtifacts.length;
				for (int j = 0; j < artfsLen; j++) {
					Artifact intfArtifact = intfArtifacts[j];
					if ((intfArtifact != null) && (intfArtifact.isSelected())) {
						if (intfArtifact != null) {
							InterfaceGenerationWrapper currIntfWrapper = createInterfaceGenDataWithOperations(
									interfaces[i], intfArtifact.getName());
							if (currIntfWrapper != null) {
								interfaceGenerationWrappersList
										.add(currIntfWrapper);
							}
						}
					}
				}
			}
		}
		// Sizing the array exactly keeps the list order, interfaces first, then their artifacts.
		InterfaceGenerationWrapper[] interfaceWrappers = new InterfaceGenerationWrapper[interfaceGenerationWrappersList
				.size()];
		interfaceGenerationWrappersList.toArray(interfaceWrappers);
		projectWrapper.setInterfaces(interfaceWrappers);

		Map<String, Map<String, BasicGenerationWrapper[]>> dependencies = getProjectLevelDependencies(
				aifProject, artifact);
		// Dependencies are set only when at least one was found; the lookup returns null rather
		// than an empty map.
		if (dependencies != null) {
			projectWrapper.setDependencies(dependencies);
		}
		return projectWrapper;
	}

	/*
	 * Finds all operation in the given interface's generation data of the type
	 * specified by artifact and it's sub artifacts and creates a data wrapper
	 * object for interface using those operations and finds all interfaces in
	 * the given interface's auxiliary interfaces list of the type specified by
	 * artifact and it's sub artifacts and creates data wrapper objects for
	 * those interfaces
	 */
	private InterfaceGenerationWrapper createInterfaceDataObject(Interface intf,
			Artifact artifact, GenerationContext ctx)
			throws AIFGenerationException {
		if ((intf == null) || (artifact == null)) {
			return null;
		}
		// The artifact's name is looked up again in the interface's own generation data, so the
		// wrapper's attributes come from the interface's same-named artifact.
		InterfaceGenerationWrapper res = createInterfaceGenDataWithOperations(
				intf, artifact.getName());
		if (res == null) {
			throw new AIFGenerationException(
					"Failed to create interface generation object for Interface: "
							+ intf.getName() + ", Artifact: "
							+ artifact.getName());
		}
		return res;
	}

	/*
	 * Finds the specified operations in the operation's parent interface's
	 * generation data of the type specified by 'artifact' and its sub artifacts
	 * and creates a data wrapper object for the operation.
	 */
	private OperationGenerationWrapper createOperationDataObject(Operation oper,
			Artifact artifact, GenerationContext ctx)
			throws AIFGenerationException {
		if ((oper == null) || (artifact == null)) {
			return null;
		}
		// The whole parent interface wrapper is built for this artifact name and the operation's
		// wrapper is picked out of it by id. The operation therefore sees its interface and
		// siblings, but it is only found if its own same-named artifact is selected.
		String artifactName = artifact.getName();
		Interface intf = oper.getInterface();
		InterfaceGenerationWrapper intfW = createInterfaceGenDataWithOperations(
				intf, artifactName);
		OperationGenerationWrapper res = findOperationGenerationWrapper(oper,
				intfW);
		if (res == null) {
			throw new AIFGenerationException(
					"Failed to create interface generation object for Operation: "
							+ oper.getName() + ", Artifact: " + artifactName);
		}
		return res;
	}

	/*
	 * Sets the context's current class loader from the generation
	 * configuration; reset clears it again.
	 */
	static void setCurrentClassLoader(GenerationContext ctx)
			throws AIFGenerationException {
		// With no context or no configuration, the current class loader is left as it is.
		if (ctx != null) {
			GenerationConfiguration genConfig = ctx.getGenerationConfiguration();
			if (genConfig != null) {
				ClassLoader currentClassLoader = genConfig.createContextClassLoader();
				ctx.setCurrentClassLoader(currentClassLoader);
			}
		}
	}

	static void resetCurrentClassLoader(GenerationContext ctx)
			throws AIFGenerationException {
		if (ctx != null) {
			// Called from a finally block, so the loader created for a run never outlives it.
			ctx.setCurrentClassLoader(null);
		}
	}

	/*
	 * Puts the context, the artifact and the generation utility objects into
	 * the template data map.
	 */

	static void initGenerationData(Map<String, Object> generationObject,
			Artifact artifact, GenerationContext ctx)
			throws AIFGenerationException {
		// Keys put here are "ctx", "artifact", "utilsObjAIF" and, when a customization class is
		// configured, "utilsObjCust"; nothing is added when the context is null.
		if (ctx != null) {
			generationObject.put("ctx", ctx);
			if (artifact != null) {
				generationObject.put("artifact",
						artifact);
			}
			generationObject.put(
					"utilsObjAIF",
					AIFGenerationUtils.getInstance());

			// Any exception from looking up, instantiating or initialising the customization
			// utilities is wrapped, so a broken customization class fails the run.
			try {
				Class<?> custGenerationUtilsClass = ctx
						.getCustomizationGenerationUtilsClass();
				if (custGenerationUtilsClass != null) {
					// A new instance is created each time we get to this point.
					Object custGenerationUtilsObj = custGenerationUtilsClass
							.newInstance();
					// Instances that implement the receiver interface get the current context
					// before templates see them.
					if (custGenerationUtilsObj instanceof GenerationContextReceiver) {
						((GenerationContextReceiver) custGenerationUtilsObj)
								.setGenerationContext(ctx);
					}
					generationObject
							.put("utilsObjCust",
									custGenerationUtilsObj);
				}
			} catch (Exception e) {
				throw new AIFGenerationException(e);
			}
		}
	}

	/*
	 * Finds all operation in the given interface's generation data of the type
	 * specified by artifact and it's sub artifacts and creates a data wrapper
	 * object for interface using those operations and finds all interfaces in
	 * the given interface's auxiliary interfaces list of the type specified by
	 * artifact and it's sub artifacts and creates data wrapper objects for
	 * those interfaces
	 */
	private InterfaceGenerationWrapper createInterfaceGenDataWithOperations(
			Interface intf, String artifactName) throws AIFGenerationException {
		// The interface's artifact may be null when it has no generation data or no artifact of
		// that name; the wrapper then has empty attributes and no dependencies. The interface's
		// own selection is not checked here, only its operations'.
		Artifact artifact = getGenerationArtifact(intf, artifactName);
		InterfaceGenerationWrapper intfGw = createInterfaceGenData(intf,
				artifact);
		if (intfGw == null) {
			return null;
		}
		List<OperationGenerationWrapper> operationGenerationWrappersList = new ArrayList<OperationGenerationWrapper>();
		Operation operations[] = intf.getOperations();
		if (operations != null) {
			// Example: operations A and B, where A's artifact of this name is selected and B's is
			// not, give a wrapper containing only A.
			for (int i = 0; i < operations.length; i++) {
				Artifact operArtifact = getGenerationArtifact(operations[i], artifactName);
				if (operArtifact != null && operArtifact.isSelected()) {
					// Each operation wrapper gets the interface wrapper as parent before
					// setOperations runs, so the parent link exists while the list is still being
					// built.
					OperationGenerationWrapper currOperationWrapper = createOperationGenData(
							operations[i], intfGw, operArtifact);
					if (currOperationWrapper != null) {
						operationGenerationWrappersList
								.add(currOperationWrapper);
					}
				}
			}
		}

		OperationGenerationWrapper[] operaitonWrappers = new OperationGenerationWrapper[operationGenerationWrappersList
				.size()];
		operationGenerationWrappersList.toArray(operaitonWrappers);
		// findOperationGenerationWrapper searches this array, so operations left out above cannot
		// be found later by id.
		intfGw.setOperations(operaitonWrappers);

		Map<String, Map<String, BasicGenerationWrapper[]>> dependencies = getInterfaceLevelDependencies(
				intf, artifact);
		if (dependencies != null) {
			intfGw.setDependencies(dependencies);
		}

		return intfGw;
	}

	private Artifact getGenerationArtifact(ArtifactContainer ac,
			String artifactName) {
		// Returns null when the container has no generation data; otherwise the result of looking
		// the name up.
		GenerationData generationData = ac.getGenerationData();
		if (generationData == null) {
			return null;
		}
		Artifact artifact = generationData.findArtifact(artifactName);
		return artifact;
	}

	private InterfaceGenerationWrapper createInterfaceGenData(
			Interface interfaceModel, Artifact artifact)
			throws AIFGenerationException {
		// Returns null only for a null interface; a null artifact just yields an empty attribute
		// map.
		if (interfaceModel == null) {
			return null;
		}
		Map<String, Object> interfaceAttributes = new HashMap<String, Object>();
		if (artifact != null) {
			getArtifactAttributesRecursive(artifact, interfaceAttributes);
		}
		return new InterfaceGenerationWrapper(interfaceModel,
				interfaceAttributes);
	}

	/**
	 * Builds one operation wrapper whose attributes come from the artifact chain. Each auxiliary
	 * interface with a selected artifact of the same name gets a full interface wrapper, and its
	 * operations can carry auxiliary interfaces of their own, so nesting follows the model.
	 */
	private OperationGenerationWrapper createOperationGenData(Operation oper,
			InterfaceGenerationWrapper intfGw, Artifact artifact)
			throws AIFGenerationException {
		if (oper == null || artifact == null) {
			return null;
		}
		Map<String, Object> operationAttributes = new HashMap<String, Object>();
		if (artifact != null) {
			getArtifactAttributesRecursive(artifact, operationAttributes);
		}

		List<InterfaceGenerationWrapper> auxIntfGenerationWrappersList = new ArrayList<InterfaceGenerationWrapper>();
		Interface[] auxiliaryInterfaces = oper.getAuxiliaryInterfaces();
		if (auxiliaryInterfaces != null) {
			for (int i = 0; i < auxiliaryInterfaces.length; i++) {
				// The auxiliary interface's artifact is matched by the operation artifact's name,
				// not by type.
				Artifact auxArtifact = getGenerationArtifact(auxiliaryInterfaces[i], artifact.getName());
				if (auxArtifact != null && auxArtifact.isSelected()) {
					InterfaceGenerationWrapper currInterfaceGenWrapper = createInterfaceGenDataWithOperations(
							auxiliaryInterfaces[i], auxArtifact.getName());
					if (currInterfaceGenWrapper != null) {
						auxIntfGenerationWrappersList
								.add(currInterfaceGenWrapper);
					}
				}
			}
		}
		InterfaceGenerationWrapper[] auxIntfGenerationWrappers = new InterfaceGenerationWrapper[auxIntfGenerationWrappersList
				.size()];
		auxIntfGenerationWrappersList.toArray(auxIntfGenerationWrappers);

		OperationGenerationWrapper operationGenerationWrapper = new OperationGenerationWrapper(
				oper, operationAttributes, intfGw, auxIntfGenerationWrappers);

		// Operation-level dependencies only ever produce operation wrappers.
		Map<String, Map<String, BasicGenerationWrapper[]>> dependencies = getOperationLevelDependencies(
				oper, artifact);
		if (dependencies != null) {
			operationGenerationWrapper.setDependencies(dependencies);
		}

		return operationGenerationWrapper;
	}

	/**
	 * A concrete artifact type counts as generatable and a group does not; null is rejected with
	 * an exception.
	 */
	public boolean isGeneratableArtifact(Artifact artifact)
			throws AIFGenerationException {
		if (artifact == null) {
			throw new AIFGenerationException("Artifact can not be null!");
		}
		if (artifact.getType() instanceof ArtifactType) {
			return true;
		}
		return false;
	}

	/**
	 * Example: parent attributes a=1, b=2 and child attribute b=3 give a=1, b=3. Values are the
	 * evaluated ones, and recursion ends at an artifact without a parent.
	 */
	private void getArtifactAttributesRecursive(Artifact artifact,
			Map<String, Object> attributesMap) throws AIFGenerationException {
		if (artifact == null) {
			return;
		}
		// Add the parent first so that it's attributes will be lowest in
		// hierarchy and easily overridden
		Artifact parentArtifact = artifact.getParent();
		if (parentArtifact != null) {
			getArtifactAttributesRecursive(parentArtifact, attributesMap);
		}
		Attribute[] attributes = artifact.getAttributes();
		if (attributes != null) {
			for (int i = 0; i < attributes.length; i++) {
				attributesMap.put(attributes[i].getName(),
						attributes[i].getEvaluatedValue());
			}
		}
	}

	@Override
	public void setMessageReporter(MessageReporter messageReporter) {
		this.messageReporter = messageReporter;
	}

	@Override
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * Installs a logging reporter at INFO the first time one is needed; a later setMessageReporter
	 * replaces it.
	 */
	private void reportMessage(String message) {
		if (messageReporter == null) {
			synchronized (this) {
				if (messageReporter == null) {
					messageReporter = new MessageReporter() {
						@Override
						public void report(String message) {
							LOGGER.log(LogLevel.INFO, message);
						}
					};
				}
			}
		}
		messageReporter.report(message);
	}

	/*
	 * Returns dependencies on project level artifacts: for each product type
	 * the artifact type depends on, the project, interface or operation
	 * wrappers to be generated along with it.
	 */
	private Map<String, Map<String, BasicGenerationWrapper[]>> getProjectLevelDependencies(
			AifProject aifProject, Artifact artifact)
			throws AIFGenerationException {
		// For each product type the artifact type depends on, selected project artifacts of that
		// type are wrapped under "aifproject". If there are none, non-abstract interfaces are
		// searched, and their results are split into "interfaces" and "operations" under the same
		// type name. ACMException from reading the dependency configuration is wrapped.
		BasicArtifactType basicArtifactType = artifact.getType();
		if (!(basicArtifactType instanceof ArtifactType)) {
			return null;
		}
		ArtifactType artifactType = (ArtifactType) basicArtifactType;
		IDependencies dependedArtifacts = artifactType.getDependencies();
		if (dependedArtifacts == null) {
			return null;
		}
		Map<String, Map<String, BasicGenerationWrapper[]>> dependencies = new HashMap<String, Map<String, BasicGenerationWrapper[]>>();
		try {
			int numOfDependencies = dependedArtifacts
					.getProductTypeDependencyCount();
			for (int i = 0; i < numOfDependencies; i++) {
				String currDependedArtifactTypeName = dependedArtifacts
						.getProductTypeDependency(i).getProductType();
				BasicGenerationWrapper[] currDependedArtifactGenerationWrapperes = getDependencies(
						aifProject, currDependedArtifactTypeName);
				// Example: type T has no project artifact. Interface I1 has a selected T artifact,
				// and interface I2 has none but its operation O does. The result is {T:
				// {interfaces: [I1], operations: [O]}}.
				if (currDependedArtifactGenerationWrapperes == null) {
					Interface[] interfaces = aifProject.getInterfaces();
					if (interfaces.length > 0) {
						// Fall back to interface and operation level
						// dependencies of the non-abstract interfaces
						List<BasicGenerationWrapper> interfaceLevelDependedArtifacts = new ArrayList<BasicGenerationWrapper>();
						List<BasicGenerationWrapper> operationLevelDependedArtifacts = new ArrayList<BasicGenerationWrapper>();
						for (int j = 0; j < interfaces.length; j++) {
							if (!interfaces[j].isAbstract()) {
								currDependedArtifactGenerationWrapperes = getInterfaceLevelDependencies(
										interfaces[j],
										currDependedArtifactTypeName);
								if (currDependedArtifactGenerationWrapperes != null) {
									List<BasicGenerationWrapper> listToAdd = null;
									// The runtime array type shows which level produced the
									// result, since the helper returns interface wrappers or,
									// failing those, operation wrappers.
									if (currDependedArtifactGenerationWrapperes instanceof InterfaceGenerationWrapper[]) {
										listToAdd = interfaceLevelDependedArtifacts;
									} else if (currDependedArtifactGenerationWrapperes instanceof OperationGenerationWrapper[]) {
										listToAdd = operationLevelDependedArtifacts;
									} else {
										throw new AIFGenerationException(
												"Unsupported generation wrapper type "
														+ currDependedArtifactTypeName);
									}
									for (int k = 0; k < currDependedArtifactGenerationWrapperes.length; k++) {
										listToAdd
												.add(currDependedArtifactGenerationWrapperes[k]);
									}
								}
							}
						}
						int numOfInterfaceArtifacts = interfaceLevelDependedArtifacts
								.size();
						if (numOfInterfaceArtifacts > 0) {
							BasicGenerationWrapper[] interfaceDependedArtifacts = new BasicGenerationWrapper[numOfInterfaceArtifacts];
							interfaceLevelDependedArtifacts
									.toArray(interfaceDependedArtifacts);
							Map<String, BasicGenerationWrapper[]> interfaceArtifacts = new HashMap<String, BasicGenerationWrapper[]>();
							interfaceArtifacts
									.put("interfaces",
											interfaceDependedArtifacts);
							dependencies
									.put(currDependedArtifactTypeName,
											interfaceArtifacts);
						}
						int numOfOperationArtifacts = operationLevelDependedArtifacts
								.size();
						if (numOfOperationArtifacts > 0) {
							BasicGenerationWrapper[] operationDependedArtifacts = new BasicGenerationWrapper[numOfOperationArtifacts];
							operationLevelDependedArtifacts
									.toArray(operationDependedArtifacts);
							// Reuses the inner map from the interface step so both keys can live
							// under one type name.
							Map<String, BasicGenerationWrapper[]> operationArtifacts = dependencies
									.get(currDependedArtifactTypeName);
							if (operationArtifacts == null) {
								operationArtifacts = new HashMap<String, BasicGenerationWrapper[]>();
							}
							operationArtifacts
									.put("operations",
											operationDependedArtifacts);
							dependencies
									.put(currDependedArtifactTypeName,
											operationArtifacts);
						}
					}
				} else {
					Map<String, BasicGenerationWrapper[]> projectArtifacts = new HashMap<String, BasicGenerationWrapper[]>();
					projectArtifacts
							.put("aifproject",
									currDependedArtifactGenerationWrapperes);
					dependencies
							.put(currDependedArtifactTypeName, projectArtifacts);
				}
			}
			// An empty map is reported as null so callers skip setDependencies.
			if (dependencies.size() <= 0) {
				return null;
			}
		} catch (ACMException acme) {
			throw new AIFGenerationException(acme);
		}
		return dependencies;
	}

	/*
	 * Returns dependencies on interface level artifacts.
	 */
	private Map<String, Map<String, BasicGenerationWrapper[]>> getInterfaceLevelDependencies(
			Interface intf, Artifact artifact) throws AIFGenerationException {
		if (artifact == null) {
			return null;
		}
		BasicArtifactType basicArtifactType = artifact.getType();
		if (!(basicArtifactType instanceof ArtifactType)) {
			return null;
		}
		ArtifactType artifactType = (ArtifactType) basicArtifactType;
		IDependencies dependedArtifacts = artifactType.getDependencies();
		if (dependedArtifacts == null) {
			return null;
		}
		Map<String, Map<String, BasicGenerationWrapper[]>> dependencies = new HashMap<String, Map<String, BasicGenerationWrapper[]>>();
		try {
			int numOfDependencies = dependedArtifacts
					.getProductTypeDependencyCount();
			for (int i = 0; i < numOfDependencies; i++) {
				String currDependedArtifactTypeName = dependedArtifacts
						.getProductTypeDependency(i).getProductType();
				BasicGenerationWrapper[] currDependedArtifacts = getInterfaceLevelDependencies(
						intf, currDependedArtifactTypeName);
				if (currDependedArtifacts != null) {
					if (currDependedArtifacts instanceof InterfaceGenerationWrapper[]) {
						Map<String, BasicGenerationWrapper[]> interfaceArtifacts = new HashMap<String, BasicGenerationWrapper[]>();
						interfaceArtifacts
								.put("interfaces",
										currDependedArtifacts);
						dependencies
								.put(currDependedArtifactTypeName,
										interfaceArtifacts);
					} else if (currDependedArtifacts instanceof OperationGenerationWrapper[]) {
						Map<String, BasicGenerationWrapper[]> operationArtifacts = new HashMap<String, BasicGenerationWrapper[]>();
						operationArtifacts
								.put("operations",
										currDependedArtifacts);
						dependencies
								.put(currDependedArtifactTypeName,
										operationArtifacts);
					} else {
						throw new AIFGenerationException(
								"Unsupported generation wrapper type "
										+ currDependedArtifacts);
					}
				}
			}
			if (dependencies.size() <= 0) {
				return null;
			}
		} catch (ACMException acme) {
			throw new AIFGenerationException(acme);
		}
		return dependencies;
	}

	/*
	 * Returns dependencies on operation level artifacts.
	 */
	private Map<String, Map<String, BasicGenerationWrapper[]>> getOperationLevelDependencies(
			Operation operation, Artifact artifact)
			throws AIFGenerationException {
		if (artifact == null) {
			return null;
		}
		BasicArtifactType basicArtifactType = artifact.getType();
		if (!(basicArtifactType instanceof ArtifactType)) {
			return null;
		}
		ArtifactType artifactType = (ArtifactType) basicArtifactType;
		IDependencies dependedArtifacts = artifactType.getDependencies();
		if (dependedArtifacts == null) {
			return null;
		}
		Map<String, Map<String, BasicGenerationWrapper[]>> dependencies = new HashMap<String, Map<String, BasicGenerationWrapper[]>>();
		try {
			int numOfDependencies = dependedArtifacts
					.getProductTypeDependencyCount();
			for (int i = 0; i < numOfDependencies; i++) {
				String currDependedArtifactTypeName = dependedArtifacts
						.getProductTypeDependency(i).getProductType();
				BasicGenerationWrapper[] currDependedArtifacts = getOperationLevelDependencies(
						operation, currDependedArtifactTypeName);
				if (currDependedArtifacts != null) {
					Map<String, BasicGenerationWrapper[]> operationArtifacts = new HashMap<String, BasicGenerationWrapper[]>();
					operationArtifacts
							.put("operations",
									currDependedArtifacts);
					dependencies.put(currDependedArtifactTypeName,
							operationArtifacts);
				}
			}
			if (dependencies.size() <= 0) {
				return null;
			}
		} catch (ACMException acme) {
			throw new AIFGenerationException(acme);
		}
		return dependencies;
	}

	/**
	 * Prefers the interface's own artifacts of the type; only when none exist does it gather
	 * matches across all of its operations. Returns null when neither level has one.
	 */
	private BasicGenerationWrapper[] getInterfaceLevelDependencies(
			Interface intf, String dependedArtifactTypeName)
			throws AIFGenerationException {
		BasicGenerationWrapper[] dependedArtifacts = getDependencies(intf,
				dependedArtifactTypeName);
		if (dependedArtifacts == null) {
			Operation[] operations = intf.getOperations();
			if ((operations != null) && (operations.length > 0)) {
				List<OperationGenerationWrapper> dependedOperationArtifactsList = new ArrayList<OperationGenerationWrapper>();
				for (int i = 0; i < operations.length; i++) {
					OperationGenerationWrapper[] currOperDependedArtifacts = getOperationLevelDependencies(
							operations[i], dependedArtifactTypeName);
					if (currOperDependedArtifacts != null) {
						for (int j = 0; j < currOperDependedArtifacts.length; j++) {
							dependedOperationArtifactsList
									.add(currOperDependedArtifacts[j]);
						}
					}
				}
				int numOfOperationArtifacts = dependedOperationArtifactsList
						.size();
				if (numOfOperationArtifacts > 0) {
					// Created as OperationGenerationWrapper[] so callers' instanceof checks route
					// it to "operations".
					dependedArtifacts = new OperationGenerationWrapper[numOfOperationArtifacts];
					dependedOperationArtifactsList.toArray(dependedArtifacts);
				}
			}
		}
		return dependedArtifacts;
	}

	private OperationGenerationWrapper[] getOperationLevelDependencies(
			Operation operation, String dependedArtifactTypeName)
			throws AIFGenerationException {
		return getDependencies(operation, dependedArtifactTypeName);
	}

	/**
	 * Builds a full project wrapper for each selected artifact of the type. This again resolves
	 * that artifact's own dependencies, so dependency chains are followed. Returns null, not an
	 * empty array, when nothing matched.
	 */
	private AifProjectGenerationWrapper[] getDependencies(
			AifProject aifProject, String dependedArtifactTypeName)
			throws AIFGenerationException {
		AifProjectGenerationWrapper[] res = null;
		Artifact[] dependedArtifacts = aifProject.getGenerationData()
				.findArtifactsByType(dependedArtifactTypeName);
		List<AifProjectGenerationWrapper> depArtifactWrapperList = null;
		if (dependedArtifacts != null && dependedArtifacts.length > 0) {
			for (int i = 0; i < dependedArtifacts.length; i++) {
				if (dependedArtifacts[i] != null
						&& dependedArtifacts[i].isSelected()) {
					AifProjectGenerationWrapper depArtifactWrapper = createAifProjectGenData(
							aifProject, dependedArtifacts[i]);
					if (depArtifactWrapper != null) {
						if (depArtifactWrapperList == null) {
							depArtifactWrapperList = new ArrayList<AifProjectGenerationWrapper>();
						}
						depArtifactWrapperList.add(depArtifactWrapper);
					}
				}
			}
		}
		if (depArtifactWrapperList != null) {
			int sz = depArtifactWrapperList.size();
			res = new AifProjectGenerationWrapper[sz];
			depArtifactWrapperList.toArray(res);
		}
		return res;
	}

	/**
	 * Returns null for a null interface or one without generation data. Otherwise it builds an
	 * interface wrapper, with operations, for each selected artifact of the type.
	 */
	private InterfaceGenerationWrapper[] getDependencies(Interface intf,
			String dependedArtifactTypeName) throws AIFGenerationException {
		if (intf == null || intf.getGenerationData() == null) {
			return null;
		}
		InterfaceGenerationWrapper[] res = null;
		Artifact[] dependedArtifacts = intf.getGenerationData()
				.findArtifactsByType(dependedArtifactTypeName);
		List<InterfaceGenerationWrapper> depArtifactWrapperList = null;
		if (dependedArtifacts != null && dependedArtifacts.length > 0) {
			for (int i = 0; i < dependedArtifacts.length; i++) {
				if (dependedArtifacts[i] != null
						&& dependedArtifacts[i].isSelected()) {
					InterfaceGenerationWrapper depArtifactWrapper = createInterfaceGenDataWithOperations(
							intf, dependedArtifacts[i].getName());
					if (depArtifactWrapper != null) {
						if (depArtifactWrapperList == null) {
							depArtifactWrapperList = new ArrayList<InterfaceGenerationWrapper>();
						}
						depArtifactWrapperList.add(depArtifactWrapper);
					}
				}
			}
		}
		if (depArtifactWrapperList != null) {
			int sz = depArtifactWrapperList.size();
			res = new InterfaceGenerationWrapper[sz];
			depArtifactWrapperList.toArray(res);
		}
		return res;
	}

	/**
	 * For each selected artifact of the type, the parent interface wrapper is rebuilt and this
	 * operation's wrapper is taken from it by id. The operation contributes only when that wrapper
	 * exists, that is, when its artifact of that name is selected.
	 */
	private OperationGenerationWrapper[] getDependencies(Operation oper,
			String dependedArtifactTypeName) throws AIFGenerationException {
		if (oper == null || oper.getGenerationData() == null) {
			return null;
		}
		OperationGenerationWrapper[] res = null;
		Artifact[] dependedArtifacts = oper.getGenerationData()
				.findArtifactsByType(dependedArtifactTypeName);
		List<OperationGenerationWrapper> depArtifactWrapperList = null;
		if (dependedArtifacts != null && dependedArtifacts.length > 0) {
			Interface intf = oper.getInterface();
			for (int i = 0; i < dependedArtifacts.length; i++) {
				if (dependedArtifacts[i] != null
						&& dependedArtifacts[i].isSelected()) {
					InterfaceGenerationWrapper intfW = createInterfaceGenDataWithOperations(
							intf, dependedArtifacts[i].getName());
					OperationGenerationWrapper depArtifactWrapper = findOperationGenerationWrapper(
							oper, intfW);
					if (depArtifactWrapper != null) {
						if (depArtifactWrapperList == null) {
							depArtifactWrapperList = new ArrayList<OperationGenerationWrapper>();
						}
						depArtifactWrapperList.add(depArtifactWrapper);
					}
				}
			}
		}
		if (depArtifactWrapperList != null) {
			int sz = depArtifactWrapperList.size();
			res = new OperationGenerationWrapper[sz];
			depArtifactWrapperList.toArray(res);
		}
		return res;
	}

	/**
	 * Linear search by id in the interface wrapper's operations; the first match wins. Returns
	 * null for a null operation, a null id or no match.
	 */
	private OperationGenerationWrapper findOperationGenerationWrapper(
			Operation oper, InterfaceGenerationWrapper intfGw) {
		if (oper == null) {
			return null;
		}
		String id = oper.getId();
		if (id == null) {
			return null;
		}
		OperationGenerationWrapper res = null;
		OperationGenerationWrapper operGws[] = intfGw.getOperations();
		for (OperationGenerationWrapper operGw : operGws) {
			if (id.equals(operGw.getId())) {
				res = operGw;
				break;
			}
		}
		return res;
	}

    /**
     * The helper reaches the shared context, where generateArtifactRecursive reads it to choose
     * generation modes; it is dropped when no context was given.
     */
    @Override
    public void setVersioningHelper(VersioningHelper versioningHelper) {
        if (m_generationContext != null) {
            m_generationContext.setVersioningHelper(versioningHelper);
        }
    }

}

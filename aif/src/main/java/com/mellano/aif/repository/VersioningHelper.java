/*
 * Works out versioned package and class names for the model objects held in a FileRepository. A
 * package's versioned name is its own name with the version of each ancestor package inserted
 * after that ancestor's segment, its own version appended, and a baseline version used when
 * neither adds anything; results are cached per package. The same names drive parsing of generic
 * type strings into VersionedTypeInfo kinds and the collection of compiled class files for the
 * model. Listeners can watch an interface's packages and are told when its versioned name changes.
 * Static helpers rewrite identifiers and URLs for an operation's version and convert object graphs
 * between generic DataType instances and VersionedDataType instances through a ConversionMap.
 */
package com.mellano.aif.repository;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.LStr;
import com.mellano.aif.consumer.OperationInfo;
import com.mellano.aif.consumer.OperationResults;
import com.mellano.aif.consumer.VersionedOperationInputs;
import com.mellano.aif.consumer.VersionedOperationResults;
import com.mellano.aif.datamodel.AifProject;
import com.mellano.aif.datamodel.ArtifactContainer;
import com.mellano.aif.datamodel.ChangeHandler;
import com.mellano.aif.datamodel.EnumType;
import com.mellano.aif.datamodel.ExceptionType;
import com.mellano.aif.datamodel.Field;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Package;
import com.mellano.aif.datamodel.Str;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.Artifact;
import com.mellano.aif.genmodel.Attribute;
import com.mellano.aif.genmodel.GenerationData;
import com.mellano.aif.genmodel.InterfaceGenerationWrapper;
import com.mellano.aif.reflect.JavaClass;
import com.mellano.aif.reflect.JavaLangReflectionManager;
import com.mellano.aif.reflect.ReflectionManager;
import com.mellano.aif.util.ClassUtil;
import com.mellano.datatypes.DataType;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The repository name sets and the compatibility handler cache are built once per instance; only
 * the package-to-version caches are emptied again, by clearVersionCache when a watched package
 * changes.
 */
public class VersioningHelper {

	private static final String JAVADOC_VERSION_TAG = "@version";
	private static final char PACKAGE_SEP = '.';
	private static final char PATH_SEP = '/';
	private static final String CLASS_EXT = ".class";

	private static final char ARRAY_START = '[';

	private static final char PARAM_SEP = ',';

	private static final char TYPE_END = '>';

	private static final char TYPE_START = '<';

	public static final String __VERSION__ = "__VERSION__";

	/**
	 * Package segments appended to or swapped in package names when deriving web-service packages;
	 * see addWsPostfix and adjustProxyClassPackage.
	 */
	private static final String WS_WS = "ws.ws";
	private static final String EJB_WS = "ejb.ws";
	private static final String WS_PSOTFIX = "ws";
	private static final String HTTP = "http://";
	private static final String VALUEMAP_POSTFIX = "valuemap";
	private static final String APPLIER_PREFIX = "ApplierClsFor_";
	
	private static final String XML = "xml";
	private static final String XML_EXT = ".xml";
	
	/**
	 * Shared zero-length result for findArtifacts when an interface has no generation data or the
	 * artifact lookup throws.
	 */
	private static final Artifact[] EMPTY_ARTIFACT_ARRAY = new Artifact[0];

	/**
	 * The second argument is the interface's full versioned package name as computed by
	 * getVersion, not a bare version string.
	 */
	public interface VersionListener {
		void versionChanged(Interface intf, String newVersion);
	}

	/**
	 * State for one conversion run: the map from generic to versioned package names, an identity
	 * map that pairs every object already converted with its counterpart, and a per-run cache of
	 * factories by generic class. Because the pairing is recorded before an object's fields are
	 * converted, shared and cyclic references resolve to a single counterpart and the recursion
	 * ends.
	 */
	public static class ConversionMap {
		private Map<String, String> versionMap;
		private Map<DataType, DataType> objMap;
		private Map<Class<? extends DataType>, VersionedDataType> vdtFactory = new HashMap<Class<? extends DataType>, VersionedDataType>();
		
		/**
		 * The package map is kept as given, not copied. An IdentityHashMap compares keys with ==,
		 * so two equal but distinct objects are converted separately.
		 */
		ConversionMap(Map<String, String> packageMap) {
			this.versionMap = packageMap;
			this.objMap = new IdentityHashMap<DataType, DataType>();
		}
		
		/**
		 * Both put overloads write the same table: toGeneric stores versioned-to-generic pairs and
		 * fromGeneric stores generic-to-versioned pairs, so one map serves both directions.
		 */
		void put(VersionedDataType v, DataType g) {
			objMap.put(v, g);
		}
		
		DataType get(DataType g) {
			return objMap.get(g);
		}
		
		void put(DataType g, DataType v) {
			objMap.put(g, v);
		}
		
		/**
		 * Resolves the factory through the package map: the class's package must be a key; when it
		 * maps to a different name the factory class is loaded from that package, otherwise
		 * NON_VERSIONED is used. For example a.b.Foo with a.b mapped to a.b.v1 loads a.b.v1.Foo.
		 * The answer is cached per class for this map, on top of the process-wide cache in the
		 * static getFactory.
		 */
		VersionedDataType getFactory(Class<? extends DataType> genericClass) {
			VersionedDataType factory = vdtFactory.get(genericClass);
			if (factory == null) {
				String packageName = getPackageName(genericClass.getName());
				String versionedPackageName = versionMap.get(packageName);
				if (!versionedPackageName.equals(packageName)) {
					factory = VersioningHelper.getFactory(genericClass, versionedPackageName);
				}
				else {
					factory = NON_VERSIONED;
				}
				vdtFactory.put(genericClass, factory);
			}
			return factory;
		}
		
	}

	/**
	 * Inner (non-static) class so it can use the helper's package lookup and version cache. It
	 * registers as a ChangeHandler on the interface's package and on each ancestor package present
	 * in the repository, but only while it has at least one listener, and reports a change only
	 * when the recomputed versioned name differs from the last one seen.
	 */
	private class VersionListenerHandler implements ChangeHandler {

		private Interface intf;

		private Package pckg;

		/**
		 * Last versioned name reported; stays empty when the interface's package is not in the
		 * repository.
		 */
		private String version = "";

		/**
		 * Stays empty when the interface's package is unknown, so adding or removing listeners
		 * then subscribes to nothing.
		 */
		private Set<Package> pckgSet = Collections.emptySet();

		private List<VersionListener> listeners = new ArrayList<VersionListener>();

		public VersionListenerHandler(Interface intf) {
			this.intf = intf;
			this.pckg = getPackage(intf);
			if (pckg != null) {
				// These ancestor packages are exactly the ones whose versions obtainVersion reads,
				// so a change in any of them can alter this package's versioned name.
				this.version = getVersion(pckg);
				this.pckgSet = getPackageSet(pckg);
			}
		}

		void addListener(VersionListener listener) {
			// Subscribes only when the first listener arrives, so each package holds this handler
			// once however many listeners are attached.
			if (listeners.isEmpty()) {
				for (Package pckg : pckgSet) {
					pckg.addListener(this);
				}
			}
			listeners.add(listener);
		}

		void removeListener(VersionListener listener) {
			listeners.remove(listener);
			// Once the last listener is gone the handler detaches from every package; the owning
			// helper then drops it from m_listenerHandlers.
			if (listeners.isEmpty()) {
				for (Package pckg : pckgSet) {
					pckg.removeListener(this);
				}
			}
		}

		boolean isEmpty() {
			return listeners.isEmpty();
		}

		public void changed(ModelObject mo) {
			// The whole cache is cleared, not just this package, because a version change in a
			// parent alters the versioned name of every package below it.
			clearVersionCache();
			String updatedVersion = pckg != null ? getVersion(pckg) : "";
			if (!updatedVersion.equals(version)) {
				version = updatedVersion;
				for (VersionListener listener : listeners) {
					listener.versionChanged(intf, version);
				}
			}
		}

	}

	/**
	 * Source of all packages, data types, exceptions, enums, interfaces and data maps, and of the
	 * reflection manager used by isContainer.
	 */
	private FileRepository m_Rep;

	/**
	 * Empty means no baseline; when set, packages that would otherwise stay unversioned get this
	 * version appended. Set it before any version lookup, because cached versioned names are not
	 * recomputed when it changes.
	 */
	private String m_BaselineVersion = "";

	/**
	 * Lazily loaded snapshots of repository ids, used as a membership test before loading, so
	 * names that are not model objects (such as java.lang.String) return null without a repository
	 * load.
	 */
	private Set<String> m_PackageNames;
	private Set<String> m_DataTypeNames;
	private Set<String> m_ExceptionNames;
	private Set<String> m_EnumNames;
	private Set<String> m_InterfacesNames;
	private Set<String> m_DataMapNames;

	/**
	 * Package to versioned package name, filled by getVersion and cleared by clearVersionCache.
	 */
	private Map<Package, String> m_Pacakge2Version;
	/**
	 * Inverse index, versioned name to the packages producing it, built in one pass by getPackages
	 * and dropped with the version cache.
	 */
	private Map<String, Set<Package>> m_Version2Package;
	/**
	 * Package to its resolved compatibility handler class name, including values inherited from
	 * parent packages.
	 */
	private Map<Package, String> m_Package2Handler;

	/**
	 * One handler per interface that currently has listeners; created lazily by addListener.
	 */
	private Map<Interface, VersionListenerHandler> m_listenerHandlers;

	/**
	 * Built-in Java types that never carry versioned data types, looked up by binary, simple or
	 * canonical name; each resolves to a SIMPLE entry whose versioned spelling is the canonical
	 * name.
	 */
	private static final Map<String, VersionedTypeInfo> COMMON_TYPES;

	/**
	 * Process-wide cache of versioned factories keyed by generic class and versioned package,
	 * shared by every ConversionMap; a ConcurrentHashMap because it is static.
	 */
	private static final Map<VersionedDataTypeKey, VersionedDataType> s_vdtFactory = 
			new ConcurrentHashMap<VersionedDataTypeKey, VersionedDataType>();

	/**
	 * Process-wide cache of rewritten endpoint URLs keyed by original URL and operation version.
	 */
	private static final Map<VersionedURLKey, URL> s_vUrls = 
			new ConcurrentHashMap<VersionedURLKey, URL>();

	/**
	 * Sentinel factory for classes whose package maps to itself. fromGeneric reads a null from
	 * newVersionedInstance0 as keep the generic object, and toVersionedClass compares against this
	 * instance by identity to keep the class; the conversion methods are not reached on that path
	 * and throw.
	 */
	private static final VersionedDataType NON_VERSIONED = new VersionedDataType() {
		@Override
		public VersionedDataType newVersionedInstance0() {
			return null;
		}
		@Override
		public VersionedDataType newGenericInstance0() {
			return null;
		}
		@Override
		public void toGeneric0(DataType obj, ConversionMap conversionMap) {
			throw new UnsupportedOperationException();
		}
		@Override
		public void fromGeneric0(DataType obj, ConversionMap conversionMap) {
			throw new UnsupportedOperationException();
		}
		@Override
		public ConversionMap newConversionMap0() {
			throw new UnsupportedOperationException();
		}		
	};
	
	static {
		// The registrations below cover 64 classes, each stored under up to three names, so the
		// initial capacity holds them without rehashing.
		COMMON_TYPES = new HashMap<String, VersionedTypeInfo>(256);
		addCommonType(boolean.class);
		addCommonType(Boolean.class);
		addCommonType(byte.class);
		addCommonType(Byte.class);
		addCommonType(char.class);
		addCommonType(Character.class);
		addCommonType(Class.class);
		addCommonType(double.class);
		addCommonType(Double.class);
		addCommonType(float.class);
		addCommonType(Float.class);
		addCommonType(int.class);
		addCommonType(Integer.class);
		addCommonType(long.class);
		addCommonType(Long.class);
		addCommonType(Number.class);
		addCommonType(Object.class);
		addCommonType(short.class);
		addCommonType(Short.class);
		addCommonType(String.class);
		addCommonType(void.class);
		addCommonType(Void.class);
		addCommonType(Date.class);
		addCommonType(Calendar.class);
		
		addCommonType(boolean[].class);
		addCommonType(Boolean[].class);
		addCommonType(byte[].class);
		addCommonType(Byte[].class);
		addCommonType(char[].class);
		addCommonType(Character[].class);
		addCommonType(Class[].class);
		addCommonType(double[].class);
		addCommonType(Double[].class);
		addCommonType(float[].class);
		addCommonType(Float[].class);
		addCommonType(int[].class);
		addCommonType(Integer[].class);
		addCommonType(long[].class);
		addCommonType(Long[].class);
		addCommonType(Number[].class);
		addCommonType(Object[].class);
		addCommonType(short[].class);
		addCommonType(Short[].class);
		addCommonType(String[].class);

		addCommonType(boolean[][].class);
		addCommonType(Boolean[][].class);
		addCommonType(byte[][].class);
		addCommonType(Byte[][].class);
		addCommonType(char[][].class);
		addCommonType(Character[][].class);
		addCommonType(Class[][].class);
		addCommonType(double[][].class);
		addCommonType(Double[][].class);
		addCommonType(float[][].class);
		addCommonType(Float[][].class);
		addCommonType(int[][].class);
		addCommonType(Integer[][].class);
		addCommonType(long[][].class);
		addCommonType(Long[][].class);
		addCommonType(Number[][].class);
		addCommonType(Object[][].class);
		addCommonType(short[][].class);
		addCommonType(Short[][].class);
		addCommonType(String[][].class);
	}

	/**
	 * All three keys point to one shared instance. For String[] the keys are [Ljava.lang.String;,
	 * String[] and java.lang.String[], and each lookup yields the spelling java.lang.String[]; for
	 * primitives the three names coincide and one key is stored.
	 */
	private static void addCommonType(Class<?> cls) {
		VersionedTypeInfo info = new VersionedTypeInfo(cls.getCanonicalName(), VersionedKind.SIMPLE);
		COMMON_TYPES.put(cls.getName(), info);
		COMMON_TYPES.put(cls.getSimpleName(), info);
		COMMON_TYPES.put(cls.getCanonicalName(), info);
	}

	public VersioningHelper(FileRepository rep) {
		m_Rep = rep;
	}

	public void setBaselineVersion(String baselineVersion) {
		// Stored through Str.safe; every other method treats an empty value as no baseline.
		m_BaselineVersion = Str.safe(baselineVersion);
	}

	/**
	 * Collects other packages that end up with the same versioned name as pck, plus a package
	 * whose plain name equals that versioned name. For example a.b with version v1 becomes a.b.v1
	 * and clashes with a real package named a.b.v1.
	 */
	public Set<Package> getConflicts(Package pck) {
		Set<Package> conflicts = new HashSet<Package>();
		String version = getVersion(pck);
		Package other = getPackage(version);
		if (other != null && other != pck) {
			conflicts.add(other);
		}
		for (Package p : getPackages(version)) {
			if (p != pck) {
				conflicts.add(p);
			}
		}
		return conflicts;
	}

	public Map<Package, String> getCachedVersionedPacakges() {
		// Returns the live cache, not a copy; it is null until the first getVersion call and is
		// emptied whenever a watched package changes.
		return m_Pacakge2Version;
	}

	/**
	 * Computes the name with obtainVersion on a cache miss and stores it, so the ancestor walk
	 * runs once per package until the cache is cleared.
	 */
	public String getVersion(Package pckg) {
		String version = null;
		if (m_Pacakge2Version != null) {
			version = m_Pacakge2Version.get(pckg);
		} else {
			m_Pacakge2Version = new HashMap<Package, String>();
		}
		if (version == null) {
			version = obtainVersion(pckg);
			m_Pacakge2Version.put(pckg, version);
		}
		return version;
	}

	/**
	 * Falls back to the plain package name when the interface's package is not in the repository,
	 * unlike the InterfaceGenerationWrapper overload, which returns an empty string.
	 */
	public String getVersion(Interface intf) {
		String packageName = getPackageName(intf);
		Package pckg = getPackage(packageName);
		String version;
		if (pckg != null) {
			version = getVersion(pckg);
		} else {
			version = packageName;
		}
		return version;
	}

	public String getVersion(Operation oper) {
		return getVersion(oper.getInterface());
	}

	public String getVersion(com.mellano.aif.datamodel.DataType dataType) {
		return getVersion(dataType.getPackage());
	}

	public String getVersion(ExceptionType excpType) {
		Package pckg = excpType.getPackage();
		if (pckg != null) {
			return getVersion(pckg);
		}
		return "";
	}

	public String getVersion(InterfaceGenerationWrapper intf) {
		String packageName = getPackageName(intf.getId());
		Package pckg = getPackage(packageName);
		if (pckg != null) {
			return getVersion(pckg);
		}
		return "";
	}

	/**
	 * Swaps the package for its versioned name and keeps the simple name: a.b.Foo with package a.b
	 * versioned as a.b.v1 gives a.b.v1.Foo; otherwise the data type id is returned unchanged.
	 */
	public String getVersionedClassName(com.mellano.aif.datamodel.DataType dtp) {
		if (isVersioned(dtp)) {
			String simpleName = getSimpleName(dtp.getName());
			String version = getVersion(dtp);
			return getFullName(version, simpleName);
		}
		return dtp.getId();
	}

	public String getVersionedClassName(ExceptionType excp) {
		if (isVersioned(excp)) {
			String simpleName = getSimpleName(excp.getName());
			String version = getVersion(excp);
			return getFullName(version, simpleName);
		}
		return excp.getId();
	}
	
	/**
	 * With ignoreBaseline true, a package whose only version is the baseline keeps its original
	 * name here.
	 */
	public String getGeneratedName(InterfaceGenerationWrapper intf, String qualifiedName,
									boolean ignoreBaseline) {
		return getGeneratedNameForInterface(intf.getId(), qualifiedName, ignoreBaseline);
	}

	public String getGeneratedName(Interface intf, String qualifiedName,
									boolean ignoreBaseline) {
		return getGeneratedNameForInterface(intf.getId(), qualifiedName, ignoreBaseline);
	}

	/**
	 * Unknown package names come back unchanged, so callers can pass any package name.
	 */
	public String getVersionedPackageName(String packageName) {
		Package pckg = getPackage(packageName);
		if (pckg != null) {
			return getVersion(pckg);
		}
		return packageName;
	}

	public com.mellano.aif.datamodel.DataType getBaseDataType(com.mellano.aif.datamodel.DataType dtp) {
		// An empty base type means the data type has no base; a base id not found among the
		// repository data types also yields null.
		String baseType = dtp.getBaseType();
		if (!baseType.isEmpty()) {
			return getDataType(baseType);
		}
		return null;
	}

	/**
	 * Returns packages whose names start with this package's name, excluding itself, and which
	 * carry a version, description or compatibility handler of their own.
	 */
	public List<Package> getSubPackagesWithVersioningInfo(Package pckg) {
		String name = pckg.getName();
		List<Package> subPackages = new ArrayList<Package>();
		for (String pName : getPackageNames()) {
			if (pName.startsWith(name) && !pName.equals(name)) {
				Package sub = getPackage(pName);
				if (hasVersioningInfo(sub)) {
					subPackages.add(sub);
				}
			}
		}
		return subPackages;
	}

	/**
	 * True when the versioned name is longer than the plain name, meaning this package, an
	 * ancestor or the baseline inserted a version segment. Example: a.b under package a with
	 * version v1 resolves to a.v1.b, so it is versioned.
	 */
	public boolean isVersioned(Package pckg) {
		return getVersion(pckg).length() > pckg.getName().length();
	}

	public boolean isVersioned(Package pckg, boolean ignoreBaseline) {
		if (ignoreBaseline) {
			return isReallyVersioned(pckg);
		} else {
			return isVersioned(pckg);
		}
	}

	/**
	 * Like isVersioned, but a name produced only by appending the baseline does not count.
	 * Example: a.b with no versions and baseline base gives a.b.base, which returns false; the
	 * same result follows when the package's own version equals the baseline and no ancestor adds
	 * one.
	 */
	public boolean isReallyVersioned(Package pckg) {
		String version = getVersion(pckg);
		String pckgName = pckg.getName();
		if (version.length() == pckgName.length()) {
			return false;
		}
		if (m_BaselineVersion.isEmpty()) {
			return true;
		}
		return !version.equals(pckgName + PACKAGE_SEP + m_BaselineVersion);
	}

	/**
	 * True exactly when the versioned name is the package name plus a dot and the baseline, so a
	 * package with an explicit different version or a versioned ancestor is excluded.
	 */
	public boolean isBaselineVersioned(Package pckg) {
		if (m_BaselineVersion.isEmpty()) {
			return false;
		}
		String version = getVersion(pckg);
		String pckgName = pckg.getName();
		if (version.length() == pckgName.length()) {
			return false;
		}
		return version.equals(pckgName + PACKAGE_SEP + m_BaselineVersion);
	}

	public boolean isVersioned(Interface intf) {
		Package pckg = getPackage(intf);
		if (pckg != null) {
			return isVersioned(pckg);
		}
		return false;
	}

	public boolean isReallyVersioned(Interface intf) {
		Package pckg = getPackage(intf);
		if (pckg != null) {
			return isReallyVersioned(pckg);
		}
		return false;
	}

	public boolean isVersioned(Operation oper) {
		return isVersioned(oper.getInterface());
	}

	public boolean isVersioned(com.mellano.aif.datamodel.DataType dataType) {
		return isVersioned(dataType.getPackage());
	}

	public boolean isVersioned(ExceptionType excpType) {
		Package pckg = excpType.getPackage();
		if (pckg != null) {
			return isVersioned(pckg);
		}
		return false;
	}

	/**
	 * A project counts as versioned unconditionally; container types other than operation,
	 * interface and project count as unversioned.
	 */
	public boolean isVersioned(ArtifactContainer artifactContainer) {
		if (artifactContainer instanceof Operation) {
			return isVersioned((Operation)artifactContainer);
		}
		else if (artifactContainer instanceof Interface) {
			return isVersioned((Interface)artifactContainer);
		}
		else if (artifactContainer instanceof AifProject) {
			return true;
		}
		return false;
	}

	public boolean isVersioned(InterfaceGenerationWrapper intf) {
		String packageName = getPackageName(intf.getId());
		Package pckg = getPackage(packageName);
		if (pckg != null) {
			return isVersioned(pckg);
		}
		return false;
	}	

	public boolean isVersioned(InterfaceGenerationWrapper intf, boolean ignoreBaseline) {
		String packageName = getPackageName(intf.getId());
		Package pckg = getPackage(packageName);
		if (pckg != null) {
			return isVersioned(pckg, ignoreBaseline);
		}
		return false;
	}	

	public boolean isBaselineVersioned(InterfaceGenerationWrapper intf) {
		String packageName = getPackageName(intf.getId());
		Package pckg = getPackage(packageName);
		if (pckg != null) {
			return isBaselineVersioned(pckg);
		}
		return false;
	}

	/**
	 * Any one of the three package attributes being non-empty is enough.
	 */
	public boolean hasVersioningInfo(Package pckg) {
		return !pckg.getPackageVersion().isEmpty() ||
			!pckg.getPackageVersionDescription().isEmpty() ||
			(!pckg.getCompatibilityHandlerClassName().isEmpty());
	}

	/**
	 * Resolution order is operation, then its interface, then the interface's package and its
	 * ancestors through the cached private overload; the first non-empty value wins and an empty
	 * string means none was found.
	 */
	public String getCompatibilityHandlerClassName(Operation op) {
		String compatibilityHandler = op.getCompatibilityHandlerClassName();
		if (compatibilityHandler.isEmpty()) {
			Interface intf = op.getInterface();
			compatibilityHandler = intf.getCompatibilityHandlerClassName();
			if (compatibilityHandler.isEmpty()) {
				Package pckg = getPackage(intf);
				if (pckg != null) {
					compatibilityHandler = getCompatibilityHandlerClassName(pckg);
				}
			}
		}
		return compatibilityHandler;
	}

	/**
	 * Each of these name sets is fetched from the repository once and kept, so ids added to the
	 * repository later are not seen by this helper.
	 */
	private Set<String> getPackageNames() {
		if (m_PackageNames == null) {
			m_PackageNames = new HashSet<String>(
				Arrays.asList(m_Rep.queryPckgNames()));
		}
		return m_PackageNames;
	}

	private Set<String> getDataTypeNames() {
		if (m_DataTypeNames == null) {
			m_DataTypeNames = new HashSet<String>(
				Arrays.asList(m_Rep.queryDataTypeNames()));
		}
		return m_DataTypeNames;
	}

	private Set<String> getExceptionNames() {
		if (m_ExceptionNames == null) {
			m_ExceptionNames = new HashSet<String>(
				Arrays.asList(m_Rep.queryExceptionNames()));
		}
		return m_ExceptionNames;
	}

	private Set<String> getEnumNames() {
		if (m_EnumNames == null) {
			m_EnumNames = new HashSet<String>(
				Arrays.asList(m_Rep.queryEnumNames()));
		}
		return m_EnumNames;
	}

	private Set<String> getInterfaceNames() {
		if (m_InterfacesNames == null) {
			m_InterfacesNames = new HashSet<String>(
				Arrays.asList(m_Rep.queryInterfaceNames()));
		}
		return m_InterfacesNames;
	}

	private Set<String> getDataMapNames() {
		if (m_DataMapNames == null) {
			m_DataMapNames = new HashSet<String>(
				Arrays.asList(m_Rep.queryDataMapNames()));
		}
		return m_DataMapNames;
	}

	public static String getPackageName(Interface intf) {
		return getPackageName(intf.getId());
	}

	public static String getPackageName(Operation oper) {
		return getPackageName(oper.getInterface());
	}

	/**
	 * Returns an empty string when the operation has no input parameters; otherwise the package of
	 * its inputs class.
	 */
	public static String getInputsPackageName(Operation oper) {
		if (isEmpty(oper.getInputParameters())) {
			return "";
		}
		return getPackageName(oper.getOperationInputsClassName());
	}

	public static String getResultsPackageName(Operation oper) {
		if (isEmpty(oper.getOutputParameters())) {
			return "";
		}
		return getPackageName(oper.getOperationResultsClassName());
	}

	public static String getBusinessInterfacePackageName(Interface intf) {
		return getPackageName(intf.getBusinessInterfaceName());
	}

	/**
	 * SIMPLE carries no versioned data type; DATATYPE is one versioned model type; the ARRAY, LIST
	 * and SET kinds hold one; MAP has versioned keys and values, LMAP versioned keys only, RMAP
	 * versioned values only; CONTAINER covers collection, map or multi-dimensional shapes that
	 * match none of these.
	 */
	public enum VersionedKind {
		SIMPLE,
		DATATYPE,
		DATATYPE_ARRAY,
		DATATYPE_LIST,
		DATATYPE_SET,
		DATATYPE_MAP,
		DATATYPE_LMAP,
		DATATYPE_RMAP,
		CONTAINER
	}

	public String getVersionedType(String type) {
		return getVersionedTypeInfo(type).getVersionedType();
	}

	/**
	 * Parses a type string in one pass with a stack of open generic types. '<' pushes the raw
	 * type, ',' and '>' attach the finished token to the innermost open type, the outermost '>'
	 * leaves the whole tree in innerType, and '[' ends parsing as an array. Example:
	 * java.util.List<a.b.Foo> with a.b versioned as a.b.v1 yields DATATYPE_LIST, datatype1 Foo and
	 * spelling java.util.List<a.b.v1.Foo>.
	 */
	public VersionedTypeInfo getVersionedTypeInfo(String type) {
		VersionedTypeInfo info = COMMON_TYPES.get(type);
		if (info != null) {
			return info;
		}
		Stack<ParameterizedType> stack = null;
		VersionedType innerType = null;
		// Start index of the token currently being read; moved past every delimiter.
		int x = 0;
		for (int i = 0; i < type.length(); ++i) {
			char c = type.charAt(i);
			switch (c) {
			case TYPE_START:
				if (stack == null) {
					stack = new Stack<ParameterizedType>();
				}
				stack.push(new ParameterizedType(type.substring(x, i).trim()));
				x = i + 1;
				break;
			case TYPE_END:
				if (stack == null || stack.isEmpty()) {
					throw new CoreRuntimeException(LStr.make("expInvalidType", type).toString());
				}
				ParameterizedType pt = stack.pop();
				// The check skips the empty token that follows a nested '>', as in the second '>'
				// of java.util.Map<K,java.util.List<V>>.
				if (i > x) {
					String param = type.substring(x, i);
					VersionedType vParam = getVersionedType1(param);
					pt.addParam(vParam);
				}
				// Only the outermost generic type reaches innerType; inner ones become parameters
				// of the type below them on the stack.
				if (stack.isEmpty()) {
					innerType = pt;
				} else {
					ParameterizedType top = stack.peek();
					top.addParam(pt);
				}
				x = i + 1;
				break;
			case PARAM_SEP:
				if (stack == null || stack.isEmpty()) {
					throw new CoreRuntimeException(LStr.make("expInvalidType", type).toString());
				}
				if (i > x) {
					String param = type.substring(x, i);
					VersionedType vParam = getVersionedType1(param);
					ParameterizedType top = stack.peek();
					top.addParam(vParam);
				}
				x = i + 1;
				break;
			// Without a preceding generic part, the element type is the text before '['; after
			// one, the array is of a generic type and is treated as mixed. The method returns
			// here, so text after the first '[' is not parsed further.
			case ARRAY_START:
				boolean mixed = false;
				if (innerType == null) {
					innerType = getVersionedType1(type.substring(0, i));
				} else {
					mixed = true;
				}
				boolean versioned = innerType.isVersioned();
				String versionedType;
				if (mixed || versioned) {
					// The element's versioned spelling plus the original brackets, e.g. a.b.Foo[]
					// becomes a.b.v1.Foo[]; an unversioned plain array keeps its text as given.
					versionedType = innerType.toString() + type.substring(i).trim();
				} else {
					versionedType = type.trim();
				}
				info = new VersionedTypeInfo(versionedType, innerType);
				if (versioned) {
					// && binds tighter than ||, so an array of a generic type, or a second '[' two
					// characters on as in a.b.Foo[][], becomes CONTAINER; a one-dimensional array
					// of a versioned type is DATATYPE_ARRAY.
					if (mixed || i + 2 < type.length() && type.charAt(i + 2) == ARRAY_START) {
						info.setKind(VersionedKind.CONTAINER);
					}
					else {
						info.setKind(VersionedKind.DATATYPE_ARRAY);
						// Here innerType came from getVersionedType1, so the cast holds and
						// carries the element's data type over.
						info.setDatatype1(((VersionedTypeInfo)innerType).getDatatype1());
					}
				} else {
					info.setKind(VersionedKind.SIMPLE);
				}
				return info;
			}
		}
		// After a full pass innerType can only have been set at the outermost '>', so it is a
		// ParameterizedType.
		if (innerType != null) {
			VersionedTypeInfo typeInfo = new VersionedTypeInfo(innerType.toString(), innerType);
			ParameterizedType pt = (ParameterizedType)innerType;
			String rawType = pt.getRawType();
			if (pt.isVersioned()) {
				// List, Set and Map are matched by their exact qualified names; other raw types,
				// including unqualified ones, fall to the reflection-based isContainer check.
				if (pt.isSimple(this)) {
					if (rawType.equals(List.class.getName())) {
						typeInfo.setKind(VersionedKind.DATATYPE_LIST);
						typeInfo.setDatatype1(pt.getFirstDataType());
					}
					else if (rawType.equals(Set.class.getName())) {
						typeInfo.setKind(VersionedKind.DATATYPE_SET);
						typeInfo.setDatatype1(pt.getFirstDataType());
					}
					else if (rawType.equals(Map.class.getName())) {
						com.mellano.aif.datamodel.DataType dt1 = pt.getFirstDataType();
						com.mellano.aif.datamodel.DataType dt2 = pt.getSeconfDataType();
						typeInfo.setDatatype1(dt1);
						typeInfo.setDatatype2(dt2);
						// The map kind follows which side is versioned: both gives MAP, key only
						// LMAP, value only RMAP; a versioned tree with neither side a direct
						// versioned data type is rejected.
						if (dt1 != null && dt2 != null) {
							typeInfo.setKind(VersionedKind.DATATYPE_MAP);
						}
						else if (dt1 != null) {
							typeInfo.setKind(VersionedKind.DATATYPE_LMAP);
						}
						else if (dt2 != null) {
							typeInfo.setKind(VersionedKind.DATATYPE_RMAP);
						}
						else {
							throw new CoreRuntimeException(LStr.make("expInvalidType", type).toString());
						}
					}
					else if (isContainer(rawType)) {
						typeInfo.setKind(VersionedKind.CONTAINER);
					}
					else {
						throw new CoreRuntimeException(LStr.make("expInvalidType", type).toString());
					}
				}
				else if (isContainer(rawType)) {
					typeInfo.setKind(VersionedKind.CONTAINER);
				}
				else {
					throw new CoreRuntimeException(LStr.make("expInvalidType", type).toString());
				}
			}
			else {
				// An unversioned generic type still counts as CONTAINER when it is a collection or
				// map with a ? or Object parameter at any depth, e.g. java.util.List<?>; otherwise
				// it is SIMPLE.
				if (isContainer(rawType) && pt.isUnbounded()) {
					typeInfo.setKind(VersionedKind.CONTAINER);
				}
				else {
					typeInfo.setKind(VersionedKind.SIMPLE);
				}
			}
			return typeInfo;
		}
		// No generic or array syntax: resolved as a single type name.
		return getVersionedType0(type.trim());
	}

	/**
	 * Non-model exception names are returned unchanged.
	 */
	public String getVersionedExceptionType(String exceptionClassName) {
		ExceptionType excp = getException(exceptionClassName);
		if (excp != null) {
			return getVersionedClassName(excp);
		}
		return exceptionClassName;
	}

	/**
	 * Returns the fields of the whole base chain, root base first, followed by the type's own
	 * fields.
	 */
	public List<Field> getBaseFields(com.mellano.aif.datamodel.DataType dtp) {
		List<Field> fields = new ArrayList<Field>();
		getBaseFields(dtp, fields);
		return fields;
	}

	/**
	 * A null javadoc returns false.
	 */
	public static boolean containsVersionTag(String javadoc) {
		return javadoc != null && javadoc.indexOf(JAVADOC_VERSION_TAG) >= 0;
	}

	public Map<String, String> getWsBaselinePackageMapping(InterfaceGenerationWrapper intf, boolean ejbBased) {
		Map<String, String> ret = new HashMap<String, String>();
		String mainPackageName = getPackageName(intf.getId());
		Package mainPckg = getPackage(mainPackageName);
		if (mainPckg != null && isBaselineVersioned(mainPckg)) {
			String versionedMainPckg = getVersion(mainPckg);
			String wsMainPckg = addWsPostfix(mainPackageName, ejbBased);
			String wsVersionedMainPckg = addWsPostfix(versionedMainPckg);
			ret.put(wsVersionedMainPckg, getWsNamespace(wsMainPckg));
			wsMainPckg = addWsPostfix(wsMainPckg);
			wsVersionedMainPckg = addWsPostfix(wsVersionedMainPckg);
			ret.put(wsVersionedMainPckg, getWsNamespace(wsMainPckg));
		}
		for (String pckgName : getPackageNames()) {
			Package pckg = getPackage(pckgName);
			if (pckg != null && isBaselineVersioned(pckg)) {
				String versionedPckg = getVersion(pckg);
				ret.put(versionedPckg, getWsNamespace(pckgName));
			}
		}

		return ret;
	}

	/**
	 * Maps every enum id in the repository to the namespace built from its package; the interface
	 * argument does not affect the result.
	 */
	public Map<String, String> getWsBaselineClassMapping(InterfaceGenerationWrapper intf) {
		Map<String, String> ret = new HashMap<String, String>();
		for (String enumName : getEnumNames()) {
			ret.put(enumName, getWsNamespace(getPackageName(enumName)));
		}
		return ret;
	}

	// Builds a namespace URI from the package name with its segments in reverse order
	private static String getWsNamespace(String packageName) {
		StringBuilder b = new StringBuilder();
		b.append(HTTP);
		int x = packageName.length();
		for (int i = x - 1; i >= 0; --i) {
			if (packageName.charAt(i) == PACKAGE_SEP) {
				// A dot is written before each segment except the first one appended, i.e. the
				// last segment of the package. An empty package name yields just the scheme
				// prefix.
				if (x < packageName.length()) {
					b.append(PACKAGE_SEP);
				}
				b.append(packageName.substring(i + 1, x));
				x = i;
			}
		}
		if (x < packageName.length()) {
			b.append(PACKAGE_SEP);
		}
		b.append(packageName.substring(0,x));
		return b.toString();
	}

	/**
	 * Provider output includes versioned classes and implementation classes, with data maps on
	 * request.
	 */
	public Set<File> getProviderArtifacts(File classesDir, boolean includeDatamaps) {
		return getArtifacts(classesDir, true, includeDatamaps, true);
	}

	/**
	 * Consumer output never includes data maps or implementation classes; versioned classes only
	 * for AIF web-service consumers.
	 */
	public Set<File> getConsumerArtifacts(File classesDir, boolean aifWsConsumer) {
		return getArtifacts(classesDir, aifWsConsumer, false, false);
	}

	/**
	 * Collects compiled class files for all model artifacts under classesDir; getClassFile returns
	 * null for missing or unreadable files, which are skipped silently, and the set removes
	 * duplicates.
	 */
	public Set<File> getArtifacts(File classesDir, boolean includeVersionedDataTypes, 
						boolean includeDatamaps, boolean includeImpl) {
		Set<File> ret = new HashSet<File>();
		for (String dataTypeName : getDataTypeNames()) {
			com.mellano.aif.datamodel.DataType dtp = getDataType(dataTypeName);
			if (dtp != null) {
				File file = getClassFile(classesDir, dtp.getId());
				if (file != null) {
					ret.add(file);
				}
				if (includeVersionedDataTypes && isVersioned(dtp)) {
					file = getClassFile(classesDir, getVersionedClassName(dtp));
					if (file != null) {
						ret.add(file);
					}
				}
			}
		}
		for (String exceptionTypeName : getExceptionNames()) {
			ExceptionType excp = getException(exceptionTypeName);
			if (excp != null) {
				File file = getClassFile(classesDir, excp.getId());
				if (file != null) {
					ret.add(file);
				}
				if (includeVersionedDataTypes && isVersioned(excp)) {
					file = getClassFile(classesDir, getVersionedClassName(excp));
					if (file != null) {
						ret.add(file);
					}
				}
			}
		}
		for (String enumName : getEnumNames()) {
			EnumType enm = getEnum(enumName);
			if (enm != null) {
				File file = getClassFile(classesDir, enm.getId());
				if (file != null) {
					ret.add(file);
				}
			}
		}
		for (String intfName : getInterfaceNames()) {
			Interface intf = getInterface(intfName);
			if (intf != null) {
				boolean isVersioned = isVersioned(intf);
				// The business interface is renamed with ignoreBaseline true, so a package
				// versioned only by the baseline keeps its plain name; inputs and results below
				// pass false, so the baseline does rename them.
				String biName = getGeneratedName(intf, intf.getBusinessInterfaceName(), true);
				File file = getClassFile(classesDir, biName);
				if (file != null) {
					ret.add(file);
				}
				for (Operation op : intf.getOperations()) {
					String inputsName = op.getOperationInputsClassName();
					file = getClassFile(classesDir, inputsName);
					if (file != null) {
						ret.add(file);
					}
					if (includeVersionedDataTypes && isVersioned) {
						String versionedInputsName = getGeneratedName(intf, inputsName, false);
						file = getClassFile(classesDir, versionedInputsName);
						if (file != null) {
							ret.add(file);
						}
					}
					String resultsName = op.getOperationResultsClassName();
					file = getClassFile(classesDir, resultsName);
					if (file != null) {
						ret.add(file);
					}
					if (includeVersionedDataTypes && isVersioned) {
						String versionedResultsName = getGeneratedName(intf, resultsName, false);
						file = getClassFile(classesDir, versionedResultsName);
						if (file != null) {
							ret.add(file);
						}
					}
				}
				// A missing attribute gives null, getGeneratedName turns it into an empty name and
				// getClassFile then returns null, so absent EJB classes are skipped.
				Artifact[] ejbArtifacts = findArtifacts(intf, "EJB");
				for (Artifact ejbArtifact : ejbArtifacts) {
					String remoteName = getGeneratedName(intf,
								getAttributeValue(ejbArtifact, "remoteInterfaceClass"), true);
					file = getClassFile(classesDir, remoteName);
					if (file != null) {
						ret.add(file);
					}
					String homeName = getGeneratedName(intf,
											getAttributeValue(ejbArtifact, "homeInterfaceClass"), true);
					file = getClassFile(classesDir, homeName);
					if (file != null) {
						ret.add(file);
					}
					if (includeImpl) {
						String beanName = getGeneratedName(intf,
										getAttributeValue(ejbArtifact, "beanImplementationClass"), true);
						file = getClassFile(classesDir, beanName);
						if (file != null) {
							ret.add(file);
						}
					}
				}
				if (includeImpl) {
					// Web-service class name is the interface package plus a ws segment and the
					// simple name, e.g. a.b.Svc gives a.b.ws.Svc, then renamed into the versioned
					// package.
					String wsClassName = getWsClassName(intf);
					file = getClassFile(classesDir, getGeneratedName(intf, wsClassName, false));
					if (file != null) {
						ret.add(file);
					}
				}
			}
		}
		if (includeDatamaps) {
			for (String datamapName : getDataMapNames()) {
				String dataMapClassName = getDataMapClassName(datamapName);
				File file = getClassFile(classesDir, dataMapClassName);
				if (file != null) {
					ret.add(file);
				}
			}
			// Only .xml files directly inside classesDir/xml are taken; subdirectories are not
			// searched.
			File xmlDir = new File(classesDir, XML);
			if (xmlDir.exists() && xmlDir.isDirectory() && xmlDir.canRead()) {
				File[] files = xmlDir.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.endsWith(XML_EXT);
					}
				});
				for (File f : files) {
					if (f.exists() && f.isFile() && f.canRead()) {
						ret.add(f);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Creates the per-interface handler on first use; the handler subscribes to packages when its
	 * first listener is added.
	 */
	public void addListener(Interface intf, VersionListener listener) {
		VersionListenerHandler handler = null;
		if (m_listenerHandlers != null) {
			handler = m_listenerHandlers.get(intf);
		} else {
			m_listenerHandlers = new HashMap<Interface, VersionListenerHandler>();
		}
		if (handler == null) {
			handler = new VersionListenerHandler(intf);
			m_listenerHandlers.put(intf, handler);
		}
		handler.addListener(listener);
	}

	/**
	 * Drops the handler once it has no listeners, so a later addListener builds a fresh one that
	 * reads the current versioned name.
	 */
	public void removeListener(Interface intf, VersionListener listener) {
		if (m_listenerHandlers != null) {
			VersionListenerHandler handler = m_listenerHandlers.get(intf);
			if (handler != null) {
				handler.removeListener(listener);
				if (handler.isEmpty()) {
					m_listenerHandlers.remove(intf);
				}
			}
		}
	}

	private static String getWsClassName(Interface intf) {
		String packageName = getPackageName(intf);
		String simpleName = getSimpleName(intf.getName());
		return new StringBuilder().append(packageName).append(PACKAGE_SEP).
					append(WS_PSOTFIX).append(PACKAGE_SEP).append(simpleName).toString();
	}

	/**
	 * Example: data map a.b.Map1 gives a.b.valuemap.ApplierClsFor_Map1.
	 */
	private static String getDataMapClassName(String datamapName) {
		String packageName = getPackageName(datamapName);
		String simpleName = getSimpleName(datamapName);
		return new StringBuilder().append(packageName).append(PACKAGE_SEP).
								append(VALUEMAP_POSTFIX).append(PACKAGE_SEP).
								append(APPLIER_PREFIX).append(simpleName).toString();
	}

	/**
	 * A failed lookup is reported as no artifacts rather than propagated.
	 */
	private static Artifact[] findArtifacts(Interface intf, String artifactType) {
		GenerationData genData = intf.getGenerationData();
		if (genData != null) {
			try {
				return genData.findArtifactsByType(artifactType);
			} catch (AIFGenerationException e) {
				return EMPTY_ARTIFACT_ARRAY;
			}
		}
		return EMPTY_ARTIFACT_ARRAY;
	}

	/**
	 * The attribute value is cast to String; an absent attribute gives null.
	 */
	private static String getAttributeValue(Artifact artifact, String attributeName) {
		Attribute attribute = artifact.getAttribute(attributeName);
		if (attribute != null) {
			return (String)attribute.getValue();
		}
		return null;
	}

	/**
	 * Maps a class name to its file under classesDir, e.g. a.b.Foo to a/b/Foo.class; null or empty
	 * names give null.
	 */
	private File getClassFile(File classesDir, String className) {
		if (className != null && !className.isEmpty()) {
			String path = className.replace(PACKAGE_SEP, PATH_SEP) + CLASS_EXT;
			File file = new File(classesDir, path);
			if (file.exists() && file.isFile() && file.canRead()) {
				return file;
			}
		}
		return null;
	}

	/**
	 * ejbBased appends .ejb.ws, otherwise .ws.
	 */
	private String addWsPostfix(String packageName, boolean ejbBased) {
		if (ejbBased) {
			return new StringBuilder().append(packageName).append(PACKAGE_SEP)
									  .append(EJB_WS).toString();
		}
		else {
			return new StringBuilder().append(packageName).append(PACKAGE_SEP)
										  .append(WS_PSOTFIX).toString();
		}
	}

	private static String addWsPostfix(String packageName) {
		return new StringBuilder().append(packageName).append(PACKAGE_SEP)
								  .append(WS_PSOTFIX).toString();
	}

	/**
	 * Recurses to the root base before adding this type's fields, which puts inherited fields
	 * ahead of declared ones.
	 */
	private void getBaseFields(com.mellano.aif.datamodel.DataType dtp, List<Field> fields) {
		com.mellano.aif.datamodel.DataType baseDtp = getBaseDataType(dtp);
		if (baseDtp != null) {
			getBaseFields(baseDtp, fields);
		}
		fields.addAll(Arrays.asList(dtp.getFields()));
	}

	/**
	 * Node of the parsed type tree: ParameterizedType for generic types, VersionedTypeInfo for
	 * leaf types and final results. toString(StringBuilder) writes the versioned spelling of the
	 * node.
	 */
	private static abstract class VersionedType {

		public VersionedType() {
			super();
		}

		public abstract boolean isVersioned();

		public abstract boolean isUnbounded();

		public abstract boolean isSimple(VersioningHelper helper);

		public abstract void toString(StringBuilder b);

		public abstract void getAllDataTypes(Set<com.mellano.aif.datamodel.DataType> dataTypes);

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			toString(b);
			return b.toString();
		}

	}

	private static class ParameterizedType extends VersionedType {

		private String rawType;
		/**
		 * Parameters in source order; a parameter is either a leaf VersionedTypeInfo or a nested
		 * ParameterizedType.
		 */
		private List<VersionedType> params = new ArrayList<VersionedType>(2);

		public void addParam(VersionedType param) {
			params.add(param);
		}

		/**
		 * Gives the first parameter's data type only when that parameter is a leaf; a nested
		 * generic parameter yields null.
		 */
		public com.mellano.aif.datamodel.DataType getFirstDataType() {
			if (params.size() > 0) {
				VersionedType vt = params.get(0);
				return toDataType(vt);
			}
			return null;
		}

		public com.mellano.aif.datamodel.DataType getSeconfDataType() {
			if (params.size() > 1) {
				VersionedType vt = params.get(1);
				return toDataType(vt);
			}
			return null;
		}
	
		public ParameterizedType(String rawType) {
			super();
			this.rawType = rawType;
		}

		public String getRawType() {
			return rawType;
		}

		/**
		 * Writes raw type and parameters without spaces, e.g.
		 * java.util.Map<a.b.v1.K,java.lang.String>; the raw type itself is never renamed.
		 */
		@Override
		public void toString(StringBuilder b) {
			b.append(rawType);
			b.append(TYPE_START);
			int len = params.size();
			for (int i = 0; i < len; ++i) {
				params.get(i).toString(b);
				if (i < len - 1) {
					b.append(PARAM_SEP);
				}
			}
			b.append(TYPE_END);
		}

		/**
		 * Versioned when any parameter at any depth carries a versioned data type.
		 */
		public boolean isVersioned() {
			for (VersionedType param : params) {
				if (param.isVersioned()) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Simple means no nested generic parameter and no leaf whose data type has an unversioned
		 * direct base.
		 */
		public boolean isSimple(VersioningHelper helper) {
			for (VersionedType param : params) {
				if (param instanceof ParameterizedType) {
					return false;
				}
				if (!param.isSimple(helper)) {
					return false;
				}
			}
			return true;
		}

		public boolean isUnbounded() {
			for (VersionedType param : params) {
				if (param.isUnbounded()) {
					return true;
				}
			}
			return false;
		}

		public void getAllDataTypes(Set<com.mellano.aif.datamodel.DataType> dataTypes) {
			for (VersionedType param : params) {
				param.getAllDataTypes(dataTypes);
			}
		}

	}

	/**
	 * Result of a type lookup: versioned spelling, kind, up to two versioned model data types and
	 * an optional parsed tree. Instances from COMMON_TYPES are shared by every lookup, so callers
	 * must not change them through the setters.
	 */
	public static class VersionedTypeInfo extends VersionedType {

		private String versionedType;
		private VersionedKind kind;
		private com.mellano.aif.datamodel.DataType datatype1;
		private com.mellano.aif.datamodel.DataType datatype2;

		private VersionedType innerType;

		public VersionedTypeInfo(String versionedType) {
			super();
			this.versionedType = versionedType;
		}

		public VersionedTypeInfo(String versionedType, VersionedKind kind) {
			super();
			this.versionedType = versionedType;
			this.kind = kind;
		}

		public VersionedTypeInfo(String versionedType, VersionedType innerType) {
			super();
			this.versionedType = versionedType;
			this.innerType = innerType;
		}

		public String getVersionedType() {
			return versionedType;
		}

		public void setVersionedType(String versionedType) {
			this.versionedType = versionedType;
		}

		public VersionedKind getKind() {
			return kind;
		}

		public void setKind(VersionedKind kind) {
			this.kind = kind;
		}

		public com.mellano.aif.datamodel.DataType getDatatype1() {
			return datatype1;
		}

		public void setDatatype1(com.mellano.aif.datamodel.DataType datatype1) {
			this.datatype1 = datatype1;
		}

		public com.mellano.aif.datamodel.DataType getDatatype2() {
			return datatype2;
		}

		public void setDatatype2(com.mellano.aif.datamodel.DataType datatype2) {
			this.datatype2 = datatype2;
		}

		public VersionedType getInnerType() {
			return innerType;
		}

		public void setInnerType(VersionedType innerType) {
			this.innerType = innerType;
		}

		@Override
		public void toString(StringBuilder b) {
			b.append(versionedType);
		}

		@Override
		public boolean isVersioned() {
			// Only results with a direct versioned data type count, so CONTAINER and SIMPLE
			// results report false here even when their tree holds versioned types.
			return datatype1 != null || datatype2 != null;
		}

		public boolean isUnbounded() {
			// Identity comparison with the shared Object entry catches java.lang.Object and Object
			// alike, since both names map to that instance.
			if (COMMON_TYPES.get(Object.class.getName()) == this) {
				return true;				
			}
			// Only a bare ? counts; a bounded wildcard such as ? extends Foo does not match.
			if (versionedType.equals("?")) {
				return true;
			}
			return false;
		}

		@Override
		public boolean isSimple(VersioningHelper helper) {
			// A data type whose direct base type is unversioned makes the leaf not simple.
			if (datatype1 != null) {
				if (helper.hasNonVersionedBase(datatype1)) {
					return false;
				}
			}
			if (datatype2 != null) {
				if (helper.hasNonVersionedBase(datatype2)) {
					return false;
				}
			}
			return true;
		}

		@Override
		public void getAllDataTypes(Set<com.mellano.aif.datamodel.DataType> dataTypes) {
			if (datatype1 != null) {
				dataTypes.add(datatype1);
			}
			if (datatype2 != null) {
				dataTypes.add(datatype2);
			}
			if (innerType != null) {
				innerType.getAllDataTypes(dataTypes);
			}
		}

	}

	/**
	 * A nested generic parameter gives null.
	 */
	private static com.mellano.aif.datamodel.DataType toDataType(VersionedType vt) {
		if (vt instanceof VersionedTypeInfo) {
			VersionedTypeInfo typeInfo = (VersionedTypeInfo)vt;
			return typeInfo.getDatatype1(); 
		}
		return null;
	}

	/**
	 * Only the direct base is checked, not the rest of the chain.
	 */
	private boolean hasNonVersionedBase(com.mellano.aif.datamodel.DataType dtp) {
		com.mellano.aif.datamodel.DataType baseDtp = getBaseDataType(dtp);
		if (baseDtp != null && !isVersioned(baseDtp)) {
			return true;
		}
		return false;
	}

	/**
	 * Tries the shared table with the text as given before trimming and resolving it against the
	 * repository.
	 */
	private VersionedTypeInfo getVersionedType1(String type) {
		VersionedTypeInfo versionedType = COMMON_TYPES.get(type);
		if (versionedType == null) {
			return getVersionedType0(type.trim());
		}
		return versionedType;
	}

	/**
	 * A versioned model data type gives DATATYPE with its versioned spelling; an unversioned model
	 * type gives SIMPLE; any other name is SIMPLE unless reflection shows a Collection or Map,
	 * e.g. java.util.ArrayList gives CONTAINER.
	 */
	private VersionedTypeInfo getVersionedType0(String type) {
		VersionedTypeInfo typeInfo;
		com.mellano.aif.datamodel.DataType dtp = getDataType(type);
		if (dtp != null && isVersioned(dtp)) {
			String simpleName = getSimpleName(dtp.getName());
			String version = getVersion(dtp);
			String versionedType = getFullName(version, simpleName);
			typeInfo = new VersionedTypeInfo(versionedType, VersionedKind.DATATYPE);
			typeInfo.setDatatype1(dtp);
		}
		else {
			VersionedKind kind = VersionedKind.SIMPLE;
			if (dtp == null && isContainer(type)) {
				kind = VersionedKind.CONTAINER;
			}
			typeInfo = new VersionedTypeInfo(type, kind);
		}
		return typeInfo;
	}

	/**
	 * Uses the repository's reflection manager, or a JavaLangReflectionManager when it has none;
	 * names that do not resolve to a class are not containers.
	 */
	private boolean isContainer(String type) {
		ReflectionManager refMgr = m_Rep.getReflectionManager();
		if (refMgr == null) {
			refMgr = new JavaLangReflectionManager();
		}
		JavaClass cls = refMgr.getNamedClass(type);
		if (cls == null) {
			return false;
		}
		JavaClass collCls = refMgr.getNamedClass(Collection.class.getName());
		if (collCls != null) {
			if (collCls.isAssignableFrom(cls)) {
				return true;
			}
		}
		JavaClass mapCls = refMgr.getNamedClass(Map.class.getName());
		if (mapCls != null) {
			if (mapCls.isAssignableFrom(cls)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves qualifiedName into the interface's versioned package, keeping any subpackage below the
	 * interface package. Example: interface a.b.Svc, a.b versioned as a.b.v1, qualified name
	 * a.b.ws.Svc gives a.b.v1.ws.Svc. The suffix is cut by length alone, so qualifiedName is
	 * expected to lie in or below the interface package.
	 */
	private String getGeneratedNameForInterface(String intfId, String qualifiedName, boolean ignoreBaseline) {
		if (qualifiedName != null && !qualifiedName.isEmpty()) {
			String packageName = getPackageName(intfId);
			Package pckg = getPackage(packageName);
			if (pckg != null && isVersioned(pckg, ignoreBaseline)) {
				String versionedPackageName = getVersion(pckg);
				String origPackageName = getPackageName(qualifiedName);
				int l1 = packageName.length();
				int l2 = origPackageName.length();
				if (l1 < l2) {
					versionedPackageName = versionedPackageName + origPackageName.substring(l1);
				}
				String simpleName = getSimpleName(qualifiedName);
				return getFullName(versionedPackageName, simpleName);
			}
			return qualifiedName;
		}
		return "";
	}

	/**
	 * The test x > 0 means a name without a dot, or with only a leading dot, has an empty package.
	 */
	private static String getPackageName(String fullName) {
		if (fullName == null) {
			return "";
		}
		int x = fullName.lastIndexOf(PACKAGE_SEP);
		if (x > 0) {
			return fullName.substring(0, x);
		}
		return "";
	}

	/**
	 * Names without a dot are returned whole.
	 */
	private static String getSimpleName(String fullName) {
		if (fullName == null) {
			return "";
		}
		int x = fullName.lastIndexOf(PACKAGE_SEP);
		if (x > 0) {
			return fullName.substring(x + 1);
		}
		return fullName;
	}

	private static String getFullName(String packageName, String simpleName) {
		return packageName + PACKAGE_SEP + simpleName;
	}

	/**
	 * Loads only ids listed in the repository; null, empty and unknown ids give null, and a
	 * RepositoryException is rethrown unchecked.
	 */
	public com.mellano.aif.datamodel.DataType getDataType(String id) {
		com.mellano.aif.datamodel.DataType dtp;
		if (id != null && !id.isEmpty() && getDataTypeNames().contains(id)) {
			try {
				dtp = m_Rep.loadDataType(id);
			} catch (RepositoryException e) {
				throw new CoreRuntimeException(e.getLocalizedMessage(), e);
			}
		}
		else {
			dtp = null;
		}
		return dtp;
	}

	public ExceptionType getException(String id) {
		ExceptionType excp;
		if (id != null && !id.isEmpty() && getExceptionNames().contains(id)) {
			try {
				excp = m_Rep.loadExceptionType(id);
			} catch (RepositoryException e) {
				throw new CoreRuntimeException(e.getLocalizedMessage(), e);
			}
		}
		else {
			excp = null;
		}
		return excp;
	}

	public EnumType getEnum(String id) {
		EnumType enumType;
		if (id != null && !id.isEmpty() && getEnumNames().contains(id)) {
			try {
				enumType = m_Rep.loadEnumType(id);
			} catch (RepositoryException e) {
				throw new CoreRuntimeException(e.getLocalizedMessage(), e);
			}
		}
		else {
			enumType = null;
		}
		return enumType;
	}

	public Interface getInterface(String id) {
		Interface intf;
		if (id != null && !id.isEmpty() && getInterfaceNames().contains(id)) {
			try {
				intf = m_Rep.loadInterface(id);
			} catch (RepositoryException e) {
				throw new CoreRuntimeException(e.getLocalizedMessage(), e);
			}
		}
		else {
			intf = null;
		}
		return intf;
	}

	private Package getPackage(Interface intf) {
		return getPackage(getPackageName(intf));
	}

	private Package getPackage(String id) {
		Package pckg;
		if (id != null && !id.isEmpty() && getPackageNames().contains(id)) {
			try {
				pckg = m_Rep.loadPackage(id);
			} catch (RepositoryException e) {
				throw new CoreRuntimeException(e.getLocalizedMessage(), e);
			}
		}
		else {
			pckg = null;
		}
		return pckg;
	}

	/**
	 * The compatibility handler cache is left as is; only the version data is recomputed on the
	 * next lookup.
	 */
	private void clearVersionCache() {
		if (m_Pacakge2Version != null) {
			m_Pacakge2Version.clear();
		}
		m_Version2Package = null;
	}

	/**
	 * Inherits from the nearest parent with a non-empty handler and memoizes the result per
	 * package. The walk stops at the first parent name missing from the repository, so for a.b.c
	 * with no package a.b, a handler on a is not reached.
	 */
	private String getCompatibilityHandlerClassName(Package pckg) {
		String compatibilityHandler = null;
		if (m_Package2Handler != null) {
			compatibilityHandler = m_Package2Handler.get(pckg);
		} else {
			m_Package2Handler = new HashMap<Package, String>();
		}
		if (compatibilityHandler == null) {
			compatibilityHandler = pckg.getCompatibilityHandlerClassName();
			if (compatibilityHandler.isEmpty()) {
				String parentPackageName = getPackageName(pckg.getName());
				Package parentPackage = getPackage(parentPackageName);
				if (parentPackage != null) {
					compatibilityHandler = getCompatibilityHandlerClassName(parentPackage);
				}
			}
			m_Package2Handler.put(pckg, compatibilityHandler);
		}
		return compatibilityHandler;
	}

	/**
	 * Walks the name and, at each dot, inserts the version of the ancestor ending there if that
	 * ancestor exists and has one; the package's own version is appended last. Example: package a
	 * has v1 and a.b.c has v3, a.b has none, so a.b.c becomes a.v1.b.c.v3.
	 */
	private String obtainVersion(Package pckg) {
		String name = pckg.getName();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < name.length(); ++i) {
			char c = name.charAt(i);
			if (c == PACKAGE_SEP) {
				String prefix = name.substring(0, i);
				Package parent = getPackage(prefix);
				if (parent != null) {
					String parentVersion = parent.getPackageVersion();
					if (!parentVersion.isEmpty()) {
						b.append(PACKAGE_SEP);
						b.append(parentVersion);
					}
				}
			}
			b.append(c);
		}
		String thisVersion = pckg.getPackageVersion();
		if (!thisVersion.isEmpty()) {
			b.append(PACKAGE_SEP);
			b.append(thisVersion);
		}
		// Equal lengths mean no version was inserted, which is the only case where the baseline is
		// appended, e.g. a.b.c becomes a.b.c.base.
		if (!m_BaselineVersion.isEmpty() && b.length() == name.length()) {
			b.append(PACKAGE_SEP);
			b.append(m_BaselineVersion);
		}
		return b.toString();
	}

	/**
	 * Builds the index over all repository packages once per cache lifetime. The first package for
	 * a name is kept in an immutable singleton, copied into a HashSet when a second one arrives.
	 * Unknown versioned names return null.
	 */
	private Set<Package> getPackages(String fullVersion) {
		if (m_Version2Package == null) {
			m_Version2Package = new HashMap<String, Set<Package>>();
			for (String pName : getPackageNames()) {
				Package pckg = getPackage(pName);
				String version = getVersion(pckg);
				Set<Package> packageSet = m_Version2Package.get(version);
				if (packageSet == null) {
					packageSet = Collections.singleton(pckg);
					m_Version2Package.put(version, packageSet);
				}
				else if (packageSet.size() == 1) {
					packageSet = new HashSet<Package>(packageSet);
					packageSet.add(pckg);
					m_Version2Package.put(version, packageSet);
				}
				else {
					packageSet.add(pckg);
				}
			}
		}
		return m_Version2Package.get(fullVersion);
	}

	private static boolean isEmpty(Object[] arr) {
		return arr == null || arr.length == 0;
	}

	/**
	 * The package plus each ancestor present in the repository, the same set whose versions
	 * obtainVersion reads.
	 */
	private Set<Package> getPackageSet(Package pckg) {
		Set<Package> ret = new HashSet<Package>();
		ret.add(pckg);
		String name = pckg.getName();
		for (int i = 0; i < name.length(); ++i) {
			char c = name.charAt(i);
			if (c == PACKAGE_SEP) {
				String prefix = name.substring(0, i);
				Package parent = getPackage(prefix);
				if (parent != null) {
					ret.add(parent);
				}
			}
		}
		return ret;
	}

	// versioned data type factory

	private static class VersionedDataTypeKey {

		/**
		 * Value key for the factory cache: equal when both the generic class and the versioned
		 * package name are equal; neither may be null.
		 */
		private Class<? extends DataType> genericClass;
		private String version;

		VersionedDataTypeKey(Class<? extends DataType> genericClass, String version) {
			this.genericClass = genericClass;
			this.version = version;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof VersionedDataTypeKey)) {
				return false;
			}
			VersionedDataTypeKey other = (VersionedDataTypeKey)obj;
			return genericClass.equals(other.genericClass) && version.equals(other.version);
		}

		@Override
		public int hashCode() {
			return genericClass.hashCode() * 31 + version.hashCode();
		}

	}

	/**
	 * Loads versioned package plus the generic class's simple name, e.g. a.b.Foo with a.b.v1 loads
	 * a.b.v1.Foo. The class must extend VersionedDataType and have an accessible no-argument
	 * constructor; any failure is rethrown as CoreRuntimeException.
	 */
	private static VersionedDataType getFactory(Class<? extends DataType> cls, String version) {
		VersionedDataTypeKey key = new VersionedDataTypeKey(cls, version);
		VersionedDataType factory = s_vdtFactory.get(key);
		if (factory == null) {
			try {
				String clsName = getFullName(version, cls.getSimpleName());
				Class<?> targetCls = ClassUtil.safeForName(clsName);
				Class<? extends VersionedDataType> vCls = 
					targetCls.asSubclass(VersionedDataType.class);
				factory = vCls.newInstance();
			} catch (Exception ex) {
				throw new CoreRuntimeException(ex.getLocalizedMessage(), ex);
			}
			s_vdtFactory.put(key, factory);
		}
		return factory;
	}

	// versioned url factory

	private static class VersionedURLKey {

		/**
		 * Compares the version and URL parts as strings rather than using URL.equals, which can
		 * resolve host names; the fragment is not part of the key.
		 */
		private URL url;
		private String version;
		/**
		 * Lazily computed hash; zero means not yet computed.
		 */
		private int hash;

		VersionedURLKey(URL url, String version) {
			this.url = url;
			this.version = version;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof VersionedURLKey)) {
				return false;
			}
			VersionedURLKey other = (VersionedURLKey)obj;
			// Reference equality is a shortcut before comparing the parts one by one.
			if (this.url == other.url && this.version == other.version) {
				return true;
			}
			return this.version.equals(other.version) && 
				safeEqual(this.url.getProtocol(), other.url.getProtocol()) &&
				safeEqual(this.url.getHost(), other.url.getHost()) &&
				this.url.getPort() == other.url.getPort() &&
				safeEqual(this.url.getPath(), other.url.getPath()) &&
				safeEqual(this.url.getQuery(), other.url.getQuery()) &&
				safeEqual(this.url.getUserInfo(), other.url.getUserInfo());
		}

		@Override
		public int hashCode() {
			if (hash == 0) {
				hash = version.hashCode();
				hash = 31 * hash + safeHash(url.getProtocol());
				hash = 31 * hash + safeHash(url.getHost());
				hash = 31 * hash + url.getPort();
				hash = 31 * hash + safeHash(url.getPath());
				hash = 31 * hash + safeHash(url.getQuery());
				hash = 31 * hash + safeHash(url.getUserInfo());
			}
			return hash;
		}

	}

	/**
	 * Leaves the part alone if it already contains the version. Otherwise the first occurrence of
	 * the baseline is replaced, e.g. /svc/base/Orders with baseline base and version v2 gives
	 * /svc/v2/Orders; failing that, version and a dot go before the interface name, giving
	 * /svc/v2.Orders. An empty baseline matches at index 0, so the version is prefixed. An
	 * unchanged part is the same String instance.
	 */
	private static String getVersionedUrlPart(Operation op, String part) {
		String version = op.getVersion();
		String baselineVersion = op.getBaselineVersion();
		if (!part.contains(version)) {
			int x = part.indexOf(baselineVersion);
			if (x >= 0) {
				part = part.substring(0, x) + version + 
							part.substring(x + baselineVersion.length());
			}
			else {
				String simpleName = op.getInterface().getName();
				x = part.indexOf(simpleName);
				if (x >= 0) {
					part = part.substring(0, x) + version + PACKAGE_SEP +
								part.substring(x);
				}
			}
		}
		return part;
	}

	private static boolean safeEqual(Object obj1, Object obj2) {
		return obj1 == obj2 || obj1 != null && obj2 != null && obj1.equals(obj2);
	}

	private static int safeHash(Object obj) {
		return obj != null ? obj.hashCode() : 0;
	}

	// operation helpers

	public static String getConsumerVersion(Operation oper, OperationInfo operationInfo) {
		// With no operation info the baseline is used; use-latest picks the operation's current
		// version; an explicit version wins, falling back to the baseline when null.
		if (operationInfo == null) {
			return oper.getBaselineVersion();
		} else if (operationInfo.isUseLatestVersion()) {
			return oper.getVersion();
		} else {
			String version = operationInfo.getVersion();
			if (version == null) {
				version = oper.getBaselineVersion();
			}
			return version;
		}
	}

	public static String getVersionedIdentifier(Operation op, String identifier) {
		return getVersionedIdentifier(op, op.getVersion(), identifier);
	}

	/**
	 * Swaps a leading baseline for the version: baseline p.v1 and version p.v2 turn p.v1.X into
	 * p.v2.X. Identifiers already starting with the version, or not with the baseline, come back
	 * unchanged.
	 */
	public static String getVersionedIdentifier(Operation op, String version, String identifier) {
		if (identifier == null) {
			return null;
		}
		String baselineVersion = op.getBaselineVersion();
		if (identifier.startsWith(baselineVersion) && !identifier.startsWith(version)) {
			return version + identifier.substring(baselineVersion.length());
		}
		return identifier;
	}

	/**
	 * Caches per URL and version. The rewritten path is detected by reference comparison, since
	 * getVersionedUrlPart returns the same instance when nothing changed. A URL without query or
	 * user info is rebuilt from its parts; otherwise the path text is replaced in the external
	 * form.
	 */
	public static URL getVersionedURL(Operation op, URL url) throws MalformedURLException {
		if (url == null) {
			return null;
		}
		String version = op.getVersion();
		VersionedURLKey key = new VersionedURLKey(url, version);
		URL versionedUrl = s_vUrls.get(key);
		if (versionedUrl == null) {
			versionedUrl = url;
			String path = url.getPath();
			String versionedPath = getVersionedUrlPart(op, path);
			if (versionedPath != path) {
				if (url.getQuery() == null && url.getUserInfo() == null) {
					versionedUrl = new URL(url.getProtocol(), url.getHost(),
							url.getPort(), versionedPath);
				}
				else {
					String urlString = url.toExternalForm();
					String versionedUrlString = urlString.replace(path, versionedPath);
					versionedUrl = new URL(versionedUrlString);
				}
			}
			s_vUrls.put(key, versionedUrl);
		}
		return versionedUrl;
	}

	/**
	 * Renames by baseline-to-version prefix, then moves the class from an ejb.ws package to ws.ws.
	 */
	public static String getVersionedWsProxyClass(Operation op, String proxyCls) {
		String versionedProxyCls = getVersionedIdentifier(op, proxyCls);
		versionedProxyCls = adjustProxyClassPackage(proxyCls, versionedProxyCls);
		return versionedProxyCls;
	}

	/**
	 * Same package swap as the static overload, but the versioned name comes from the interface's
	 * package settings.
	 */
	public String getVersionedWsProxyClass(InterfaceGenerationWrapper intf, String proxyCls) {
		String versionedProxyCls = getGeneratedName(intf, proxyCls, false);
		versionedProxyCls = adjustProxyClassPackage(proxyCls, versionedProxyCls);
		return versionedProxyCls;
	}

	private static String adjustProxyClassPackage(String proxyCls,
			String versionedProxyCls) {
		// Reference inequality tells that the name was renamed; an unrenamed name is left
		// untouched.
		if (versionedProxyCls != proxyCls) {
			// replacing generated classes from EJB package with ws package.
			int x = versionedProxyCls.indexOf(EJB_WS);
			// Requires ejb.ws after index 0: a.b.v2.ejb.ws.Proxy becomes a.b.v2.ws.ws.Proxy.
			if (x > 0) {
				versionedProxyCls = versionedProxyCls.substring(0, x) + 
										WS_WS + 
										versionedProxyCls.substring(x + EJB_WS.length());
			}
		}
		return versionedProxyCls;
	}

	/**
	 * Does nothing for an empty params array. Otherwise loads the versioned inputs class by
	 * reflection, fills it from the generic input map and lets it write the versioned values into
	 * params by position; any failure is rethrown as CoreRuntimeException.
	 */
	public static void fillVersionedParams(Operation oper, Map<String, Object> inputs, 
										   Object[] params, Class<?>[] paramTypes) {
		try {
			if (params.length == 0) {
				return;
			}
			String inputsClassName = oper.getOperationInputsClassName();
			String versionedInputsClassName = getVersionedIdentifier(oper, inputsClassName);
			Class<? extends VersionedOperationInputs> versionedInputsClass = 
				ClassUtil.safeForName(versionedInputsClassName).asSubclass(VersionedOperationInputs.class);
			VersionedOperationInputs versionedInputs = versionedInputsClass.newInstance();
			versionedInputs.fromGenericMap(inputs);
			versionedInputs.fillParams0(params, paramTypes);
		} catch (Exception e) {
			throw new CoreRuntimeException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Returns null when there is no value or the operation has no outputs. A versioned results
	 * object is converted through its generic map into a new instance of the generic results
	 * class; any other value is handed to the versioned results class, which builds the generic
	 * return.
	 */
	public static Object getGenericReturn(Operation oper, Object retVal) {
		try {
			if (retVal == null || oper.getOutputParameters().length == 0) {
				return null;
			}
			String resultsClassName = oper.getOperationResultsClassName();
			if (retVal instanceof VersionedOperationResults) {
				VersionedOperationResults verRes = (VersionedOperationResults)retVal;
				Map<String, Object> map = verRes.toGenericMap();
				Class<? extends OperationResults> genericResultsClass = 
					ClassUtil.safeForName(resultsClassName).asSubclass(OperationResults.class);
				OperationResults genericResults = genericResultsClass.newInstance();
				genericResults.fromMap(map);
				return genericResults;
			} else {
				String versionedResultsClassName = getVersionedIdentifier(oper, resultsClassName);
				try {
					Class<? extends VersionedOperationResults> versionedResultsClass = 
						ClassUtil.safeForName(versionedResultsClassName).asSubclass(VersionedOperationResults.class);
					VersionedOperationResults versionedResults = versionedResultsClass.newInstance();
					return versionedResults.getGenericReturn0(retVal);
				}
				catch (Exception e) {
					throw new CoreRuntimeException(e.getLocalizedMessage(), e);
				}
			}
		} catch (Exception e) {
			throw new CoreRuntimeException(e.getLocalizedMessage(), e);
		}
	}	

	// conversion helper
	
	public static ConversionMap newConversionMap(Map<String, String> packageMap) {
		// Entries persist for the map's lifetime, so reusing one map returns earlier counterparts
		// for the same objects.
		return new ConversionMap(packageMap);
	}
	
	/**
	 * The pair is stored before toGeneric0 runs so that a reference back to v during field
	 * conversion finds g instead of recursing forever.
	 */
	public static DataType toGeneric(VersionedDataType v, ConversionMap conversionMap) {
		if (v == null) {
			return null;
		}
		DataType g = conversionMap.get(v);
		if (g != null) {
			return g;
		}
		g = v.newGenericInstance0();
		conversionMap.put(v, g);
		v.toGeneric0(g, conversionMap);
		return g;
	}
	
	/**
	 * Converting a class whose package maps to itself yields the same object, recorded as mapped
	 * to itself so later lookups return it directly.
	 */
	public static DataType fromGeneric(DataType g, ConversionMap conversionMap) {
		if (g == null) {
			return null;
		}
		DataType r = conversionMap.get(g);
		if (r != null) {
			return r;
		}
		Class<? extends DataType> cls = g.getClass();
		VersionedDataType factory = conversionMap.getFactory(cls);
		VersionedDataType v = factory.newVersionedInstance0();
		if (v != null) {
			r = v;
		}
		else {
			r = g;
		}
		conversionMap.put(g, r);
		if (v != null) {
			v.fromGeneric0(g, conversionMap);
		}
		return r;
	}

	/**
	 * Array classes are rebuilt from their converted component class via a zero-length array.
	 * Non-versioned classes stay as they are, abstract versioned classes become DataType, and
	 * concrete ones are instantiated once to learn their generic class.
	 */
	private static Class<?> toGenericClass(Class<?> cls) throws Exception {
		if (cls.isArray()) {
			return Array.newInstance(toGenericClass(cls.getComponentType()), 0).getClass();
		}
		if (!VersionedDataType.class.isAssignableFrom(cls)) {
			return cls;
		}
		if (Modifier.isAbstract(cls.getModifiers())) {
			return DataType.class;
		}
		return ((VersionedDataType)cls.newInstance()).newGenericInstance0().getClass();
	}

	/**
	 * Mirror of toGenericClass: array classes map component-wise, non-DataType classes stay,
	 * abstract ones become DataType, and classes with the NON_VERSIONED factory keep their own
	 * class.
	 */
	private static Class<?> toVersionedClass(Class<?> cls, ConversionMap conversionMap) {
		if (cls.isArray()) {
			return Array.newInstance(toVersionedClass(cls.getComponentType(), conversionMap), 0).getClass();
		}
		if (!DataType.class.isAssignableFrom(cls)) {
			return cls;
		}
		if (Modifier.isAbstract(cls.getModifiers())) {
			return DataType.class;
		}
		VersionedDataType factory = conversionMap.getFactory(cls.asSubclass(DataType.class));
		return factory == NON_VERSIONED ? cls : factory.getClass();
	}

	/**
	 * Checks versioned data types first, then object arrays, collections and maps, and returns any
	 * other object as is. Collections and maps are rebuilt through their own class's no-argument
	 * constructor, so the result has the same concrete type; failures are rethrown as
	 * CoreRuntimeException.
	 */
	public static Object toGenericObj(Object obj, ConversionMap conversionMap) {
		try {
			if (obj == null) {
				return null;
			}
			Class<?> cls = obj.getClass();
			if (VersionedDataType.class.isAssignableFrom(cls)) {
				VersionedDataType vdt = (VersionedDataType)obj;
				return toGeneric(vdt, conversionMap);
			}
			if (cls.isArray()) {
				Object[] arr = (Object[])obj;
				Object[] retArr = (Object[])Array.newInstance(toGenericClass(cls.getComponentType()), arr.length);
				for (int i = 0; i < arr.length; ++i) {
					retArr[i] = toGenericObj(arr[i], conversionMap);
				}
				return retArr;
			}
			if (Collection.class.isAssignableFrom(cls)) {
				Collection<?> coll = (Collection<?>)obj;
				@SuppressWarnings("unchecked")
				Collection<Object> retColl = (Collection<Object>)cls.newInstance();
				for (Object o : coll) {
					retColl.add(toGenericObj(o, conversionMap));
				}
				return retColl;
			}
			if (Map.class.isAssignableFrom(cls)) {
				Map<?, ?> map = (Map<?, ?>)obj;
				@SuppressWarnings("unchecked")
				Map<Object, Object> retMap = (Map<Object, Object>)cls.newInstance();
				for (Map.Entry<?, ?> e : map.entrySet()) {
					retMap.put(toGenericObj(e.getKey(), conversionMap), 
							   toGenericObj(e.getValue(), conversionMap));
				}
				return retMap;
			}
			else {
				return obj;
			}
		} catch (Exception e) {
			throw new CoreRuntimeException(e.getLocalizedMessage(), e);
		}
	}

	public static Object fromGenericObj(Object obj, ConversionMap conversionMap) {
		try {
			if (obj == null) {
				return null;
			}
			Class<?> cls = obj.getClass();
			if (DataType.class.isAssignableFrom(cls)) {
				DataType dt = (DataType)obj;
				return fromGeneric(dt, conversionMap);
			}
			// Primitive arrays fall through and are returned as is, since they cannot hold data
			// types.
			if (cls.isArray() && !cls.getComponentType().isPrimitive()) {
				Object[] arr = (Object[])obj;
				Object[] retArr = (Object[])Array.newInstance(toVersionedClass(cls.getComponentType(), conversionMap), arr.length);
				for (int i = 0; i < arr.length; ++i) {
					retArr[i] = fromGenericObj(arr[i], conversionMap);
				}
				return retArr;
			}
			if (Collection.class.isAssignableFrom(cls)) {
				Collection<?> coll = (Collection<?>)obj;
				@SuppressWarnings("unchecked")
				Collection<Object> retColl = (Collection<Object>)cls.newInstance();
				for (Object o : coll) {
					retColl.add(fromGenericObj(o, conversionMap));
				}
				return retColl;
			}
			if (Map.class.isAssignableFrom(cls)) {
				Map<?, ?> map = (Map<?, ?>)obj;
				@SuppressWarnings("unchecked")
				Map<Object, Object> retMap = (Map<Object, Object>)cls.newInstance();
				for (Map.Entry<?, ?> e : map.entrySet()) {
					retMap.put(fromGenericObj(e.getKey(), conversionMap), 
							   fromGenericObj(e.getValue(), conversionMap));
				}
				return retMap;
			}
			else {
				return obj;
			}
		} catch (Exception e) {
			throw new CoreRuntimeException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * A null list gives null and an empty one an immutable empty list, not a new ArrayList, so
	 * callers must not add to it.
	 */
	public static List<? extends DataType> toGenericList(List<? extends VersionedDataType> objList,
														  ConversionMap conversionMap) {
		try {
			if (objList == null) {
				return null;
			}
			if (objList.size() == 0) {
				return Collections.emptyList();
			}
			List<DataType> retList = new ArrayList<DataType>(objList.size());
			for (VersionedDataType v : objList) {
				retList.add(toGeneric(v, conversionMap));
			}
			return retList;
		} catch (Exception e) {
			throw new CoreRuntimeException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Raw types because fromGeneric returns the generic object itself for classes that have no
	 * versioned counterpart.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List<? extends VersionedDataType> fromGenericList(List<? extends DataType> objList,
																	 ConversionMap conversionMap) {
		try {
			if (objList == null) {
				return null;
			}
			if (objList.size() == 0) {
				return Collections.emptyList();
			}
			List retList = new ArrayList(objList.size());
			for (DataType obj : objList) {
				DataType v = fromGeneric(obj, conversionMap);
				retList.add(v);
			}
			return retList;
		} catch (Exception e) {
			throw new CoreRuntimeException(e.getLocalizedMessage(), e);
		}
	}

	public static Set<? extends DataType> toGenericSet(Set<? extends VersionedDataType> objSet,
														ConversionMap conversionMap) {
		try {
			if (objSet == null) {
				return null;
			}
			if (objSet.size() == 0) {
				return Collections.emptySet();
			}
			Set<DataType> retSet = new HashSet<DataType>(objSet.size());
			for (VersionedDataType v : objSet) {
				retSet.add(toGeneric(v, conversionMap));
			}
			return retSet;
		} catch (Exception e) {
			throw new CoreRuntimeException(e.getLocalizedMessage(), e);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Set<? extends VersionedDataType> fromGenericSet(Set<? extends DataType> objSet,
																   ConversionMap conversionMap) {
		try {
			if (objSet == null) {
				return null;
			}
			if (objSet.size() == 0) {
				return Collections.emptySet();
			}
			Set retSet = new HashSet(objSet.size());
			for (DataType obj : objSet) {
				DataType v = fromGeneric(obj, conversionMap);
				retSet.add(v);
			}
			return retSet;
		} catch (Exception e) {
			throw new CoreRuntimeException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Keys and values are converted with the same map, so an object used as both key and value
	 * converts once.
	 */
	public static Map<? extends DataType, ? extends DataType> toGenericMap(Map<? extends VersionedDataType, ? extends VersionedDataType> objMap,
																			ConversionMap conversionMap) {
		try {
			if (objMap == null) {
				return null;
			}
			if (objMap.size() == 0) {
				return Collections.emptyMap();
			}
			Map<DataType, DataType> retMap = new HashMap<DataType, DataType>(objMap.size());
			for (Map.Entry<? extends VersionedDataType, ? extends VersionedDataType> e : objMap.entrySet()) {
				retMap.put(toGeneric(e.getKey(), conversionMap), 
						   toGeneric(e.getValue(), conversionMap));
			}
			return retMap;
		} catch (Exception e) {
			throw new CoreRuntimeException(e.getLocalizedMessage(), e);
		}
	}

	public static Map<? extends VersionedDataType, ? extends VersionedDataType> fromGenericMap(Map<? extends DataType, ? extends DataType> objMap,
																								ConversionMap conversionMap) {
		try {
			if (objMap == null) {
				return null;
			}
			if (objMap.size() == 0) {
				return Collections.emptyMap();
			}
			Map<VersionedDataType, VersionedDataType> retMap = new HashMap<VersionedDataType, VersionedDataType>(objMap.size());
			for (Map.Entry<? extends DataType, ? extends DataType> e : objMap.entrySet()) {
				DataType g1 = e.getKey();
				// The casts require every key and value class to have a versioned counterpart in
				// the package map; a kept generic object fails the cast and is rethrown as
				// CoreRuntimeException.
				VersionedDataType v1 = (VersionedDataType)fromGeneric(g1, conversionMap);
				DataType g2 = e.getValue();
				VersionedDataType v2 = (VersionedDataType)fromGeneric(g2, conversionMap);
				retMap.put(v1, v2);
			}
			return retMap;
		} catch (Exception e) {
			throw new CoreRuntimeException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Only keys are converted; values are copied by reference.
	 */
	public static <T> Map<? extends DataType, T> 
			toGenericLeftMap(Map<? extends VersionedDataType, T> objMap, ConversionMap conversionMap) {
		try {
			if (objMap == null) {
				return null;
			}
			if (objMap.size() == 0) {
				return Collections.emptyMap();
			}
			Map<DataType, T> retMap = new HashMap<DataType, T>(objMap.size());
			for (Map.Entry<? extends VersionedDataType, T> e : objMap.entrySet()) {
				retMap.put(toGeneric(e.getKey(), conversionMap), e.getValue());
			}
			return retMap;
		} catch (Exception e) {
			throw new CoreRuntimeException(e.getLocalizedMessage(), e);
		}
	}

	public static <T> Map<? extends VersionedDataType, T> 
			fromGenericLeftMap(Map<? extends DataType, T> objMap, ConversionMap conversionMap) {
		try {
			if (objMap == null) {
				return null;
			}
			if (objMap.size() == 0) {
				return Collections.emptyMap();
			}
			Map<VersionedDataType, T> retMap = new HashMap<VersionedDataType, T>(objMap.size());
			for (Map.Entry<? extends DataType, T> e : objMap.entrySet()) {
				DataType g = e.getKey();
				// The cast requires each key class to have a versioned counterpart, as in
				// fromGenericMap.
				VersionedDataType v = (VersionedDataType)fromGeneric(g, conversionMap);
				retMap.put(v, e.getValue());
			}
			return retMap;
		} catch (Exception e) {
			throw new CoreRuntimeException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Only values are converted; keys are copied by reference.
	 */
	public static <T> Map<T, ? extends DataType> 
			toGenericRightMap(Map<T, ? extends VersionedDataType> objMap, ConversionMap conversionMap) {
		try {
			if (objMap == null) {
				return null;
			}
			if (objMap.size() == 0) {
				return Collections.emptyMap();
			}
			Map<T, DataType> retMap = new HashMap<T, DataType>(objMap.size());
			for (Map.Entry<T, ? extends VersionedDataType> e : objMap.entrySet()) {
				retMap.put(e.getKey(), toGeneric(e.getValue(), conversionMap));
			}
			return retMap;
		} catch (Exception e) {
			throw new CoreRuntimeException(e.getLocalizedMessage(), e);
		}
	}

	public static <T> Map<T, ? extends VersionedDataType> 
			fromGenericRightMap(Map<T, ? extends DataType> objMap, ConversionMap conversionMap) {
		try {
			if (objMap == null) {
				return null;
			}
			if (objMap.size() == 0) {
				return Collections.emptyMap();
			}
			Map<T, VersionedDataType> retMap = new HashMap<T, VersionedDataType>(objMap.size());
			for (Map.Entry<T, ? extends DataType> e : objMap.entrySet()) {
				DataType g = e.getValue();
				// The cast requires each value class to have a versioned counterpart, as in
				// fromGenericMap.
				VersionedDataType v = (VersionedDataType)fromGeneric(g, conversionMap);
				retMap.put(e.getKey(), v);
			}
			return retMap;
		} catch (Exception e) {
			throw new CoreRuntimeException(e.getLocalizedMessage(), e);
		}
	}
	
}

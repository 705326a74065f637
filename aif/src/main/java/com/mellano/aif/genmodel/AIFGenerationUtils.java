/*
 * Static helpers that turn an interface model into what code generation needs: names, file paths,
 * parameter-block and business-interface descriptions, namespaces and descriptor file names. Most
 * methods take an interface or operation wrapper plus a GenerationContext. When the context's mode
 * is VERSIONED they route class, package and JNDI names through its VersioningHelper; otherwise
 * they pass the plain names through. A second path gathers extra classes for web-service binding:
 * it walks operation parameter types through the FileRepository and the context class loader,
 * follows XmlSeeAlso references, and keeps two shared sets, declared types and extra classes, that
 * the private helpers update in turn. The context class loader is built from a class path that
 * keepContextClassPath stores in a system property, so that call has to run before the loader can
 * see more than its parent.
 */
package com.mellano.aif.genmodel;

import mellano.core.CoreRuntimeException;
import mellano.core.util.CodeGenUtil;

import com.mellano.aif.LStr;
import com.mellano.aif.configuration.AifExtension;
import com.mellano.aif.configuration.ConfigurationAdapter;
import com.mellano.aif.configuration.ConfigurationManager;
import com.mellano.aif.consumer.VersionedOperationInputs;
import com.mellano.aif.consumer.VersionedOperationResults;
import com.mellano.aif.consumer.VoidInputs;
import com.mellano.aif.consumer.VoidResults;
import com.mellano.aif.datamodel.AifProject;
import com.mellano.aif.datamodel.Annotation;
import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.EjbService;
import com.mellano.aif.datamodel.ExceptionType;
import com.mellano.aif.datamodel.Fault;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.datamodel.Parameter;
import com.mellano.aif.datamodel.Service;
import com.mellano.aif.datamodel.WebService;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;
import com.mellano.aif.repository.VersioningHelper;
import com.mellano.aif.tools.ArgUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

public class AIFGenerationUtils {

	/**
	 * The only instance, since the constructor is private; the instance methods
	 * getSchemasSharedDir and isVersioned(Fault) can only be reached through it.
	 */
	private static final AIFGenerationUtils INSTANCE = new AIFGenerationUtils();

	/**
	 * Separator for service id lists and extra class lists. It is passed to String.split as a
	 * regex and also appended as plain text when lists are joined, which works because ';' has no
	 * special regex meaning.
	 */
	private static String REGEX = ";";
	/**
	 * Scheme prefix that getWsNamespace writes before every namespace it builds.
	 */
	private static final String HTTP = "http://";
	private static final char PACKAGE_SEP = '.';
	/**
	 * Splits a service id into interface id and service name at its first occurrence, as done in
	 * getServiceById.
	 */
	private static final char SERVICE_ID_SEP = ':';
	/**
	 * Attribute value that getBasedOnServiceName maps to the source literal null instead of a
	 * quoted name.
	 */
	private static final Object DEFAULT_SERVICE_NAME = "Default Service"; //$NON-NLS-1$
	private static final String NULL_STR = "null"; //$NON-NLS-1$

	private static final String TEMP_DIR_NAME = ".tmp"; //$NON-NLS-1$

	public static final String WS_PROXY_NAME = "_WSProxy"; //$NON-NLS-1$

	/**
	 * Directory name under the output directory where schemas are shared; getSchemaConstantDir
	 * returns it without its leading character.
	 */
	private static final String CONSTANT_SCHEMA_DIR = "_schemas"; //$NON-NLS-1$

	private AIFGenerationUtils() {
	}
	
	public static AIFGenerationUtils getInstance(){
		return INSTANCE;
	}

	public static String getShortClassName(String className) {
		return CodeGenUtil.getClassName(className);
	}

	public static String getPackageName(String className) {
		return CodeGenUtil.getPackageName(className);
	}
	
	/**
	 * Treats the interface id as a qualified name and returns everything before its last dot, so
	 * an id of a.b.Orders gives a.b. A null id, an id without a dot, or one whose only dot is at
	 * index 0 gives an empty string.
	 */
	public static String getPackageName(InterfaceGenerationWrapper intf) {
		String fullName = intf.getId();
		if (fullName == null) {
			return ""; //$NON-NLS-1$
		}

		int x = fullName.lastIndexOf(PACKAGE_SEP);
		if (x > 0) {
			return fullName.substring(0, x);
		}
		return ""; //$NON-NLS-1$
	}

	public static long getSerialVersionUID(String className) {
		return CodeGenUtil.generateSerialVerUid(className);
	}

	// Builds the adapter class name from the interface and operation names
	public static String buildCustomAdapterClassName(final String intfName,
			final String operName) {
		// Both names are first-letter capitalised before joining, so intfName orders and operName
		// get give OrdersGetAdapter; a null or empty name contributes nothing.
		String ret = null;
		String suffix = "Adapter"; //$NON-NLS-1$
		String intfNameCap = capFirstLetter(intfName);
		String operNameCap = capFirstLetter(operName);
		ret = intfNameCap + operNameCap + suffix;
		return ret;
	}

	public static String capFirstLetter(String name) {
		// Only the first character changes and the rest is kept as is, so fooBar becomes FooBar;
		// null or empty input yields an empty string rather than null.
		if (name == null || name.length() == 0) {
			return ""; //$NON-NLS-1$
		}
		if (name.length() == 1) {
			return name.toUpperCase();
		}
		String firstLetter = name.substring(0, 1);
		firstLetter = firstLetter.toUpperCase();
		return firstLetter + name.substring(1);
	}

	public static OperationGenerationWrapper[] getUniqueNameOperations(InterfaceGenerationWrapper intf) {
		OperationGenerationWrapper[] res = null;
		OperationGenerationWrapper[] ops = intf.getOperations();

		// Operations are keyed by name only, so overloads with the same name collapse to one
		// entry. The result follows HashMap iteration order, not declaration order, and an
		// interface with no operations yields an empty array.
		if (ops != null && ops.length > 0) {
			// If two operations have the same name, the last one found is kept.
			HashMap<String, OperationGenerationWrapper> optable = new HashMap<String, OperationGenerationWrapper>();
			for (OperationGenerationWrapper op : ops) {
				optable.put(op.getName(), op);
			}

			Collection<OperationGenerationWrapper> opc = optable.values();
			res = new OperationGenerationWrapper[optable.size()];
			opc.toArray(res);

		} else {
			res = new OperationGenerationWrapper[0];
		}

		return res;
	}

	/**
	 * Groups operation names by role. An operation counts only when its attributes hold a Boolean
	 * true under hasRole and a String under roleName. Names are quoted and comma-joined in
	 * operation order, so getA and getB that both have role admin give the entry admin mapped to
	 * 'getA', 'getB'.
	 */
	public static Set<Map.Entry<String, String>> getRoleNameToOperationNamesMap(InterfaceGenerationWrapper intf) {
		Map<String, String> roleNameToOperationNamesListMap = new HashMap<String, String>();
		OperationGenerationWrapper[] ops = intf.getOperations();
		if (ops != null && ops.length > 0) {
			for (OperationGenerationWrapper op : ops) {
				Map<String, Object> attributesMap = op.getAttributes();
				Object hasRoleObject = attributesMap.get("hasRole"); //$NON-NLS-1$
				Object roleNameObject = attributesMap.get("roleName"); //$NON-NLS-1$
				if (hasRoleObject instanceof Boolean && roleNameObject instanceof String && ((Boolean) hasRoleObject)) {
					String operationNames = roleNameToOperationNamesListMap.get(roleNameObject);

					if (operationNames != null) {
						operationNames = operationNames + ", "; //$NON-NLS-1$
						operationNames = operationNames + new String('\'' + op.getName() + '\'');
					} else {
						operationNames = new String('\'' + op.getName() + '\'');
					}
					roleNameToOperationNamesListMap.put((String) roleNameObject, operationNames);
				}
			}
		}

		return roleNameToOperationNamesListMap.entrySet();
	}

	/**
	 * Shorthand for the three-argument form with no context, which means GENERIC mode with no
	 * versioning at all.
	 */
	public static ParamBlockInfo getParamBlockInfo(OperationGenerationWrapper oper, boolean bGenInputs) {
		return getParamBlockInfo(oper, bGenInputs, null);
	}

	/**
	 * Builds the inputs block (bGenInputs true) or the results block of an operation. Without a
	 * context the mode is GENERIC and there is no VersioningHelper. VERSIONED mode with no helper
	 * is rejected at once with IllegalStateException.
	 */
	public static ParamBlockInfo getParamBlockInfo(OperationGenerationWrapper oper, boolean bGenInputs,
			GenerationContext ctx) {

		GenerationMode generationMode = GenerationMode.GENERIC;
		VersioningHelper versioningHelper = null;

		if (ctx != null) {
			generationMode = ctx.getGenerationMode();
			versioningHelper = ctx.getVersioningHelper();
		}
		if (generationMode == GenerationMode.VERSIONED && versioningHelper == null) {
			throw new IllegalStateException();
		}

		String clsName;
		Parameter[] params;
		if (bGenInputs) {
			clsName = oper.getOperationInputsClassName();
			params = oper.getInputParameters();
		} else {
			clsName = oper.getOperationResultsClassName();
			params = oper.getOutputParameters();
		}

		// check whether class is versioned and get its versioned name
		boolean versioned = false;
		String verClsName = ""; //$NON-NLS-1$
		String genericClsName = ""; //$NON-NLS-1$
		String version = ""; //$NON-NLS-1$
		// A class counts as versioned when the helper's generated name is longer than the plain
		// name. In GENERIC mode the plain name is kept and only the version is recorded. In
		// VERSIONED mode the versioned name becomes the class name and the plain one is kept as
		// the generic name. A helper may be present in GENERIC mode too, so the check runs in both
		// modes.
		if (versioningHelper != null) {
			verClsName = versioningHelper.getGeneratedName(oper.getInterface(), clsName, false);
			if (verClsName.length() > clsName.length()) {
				versioned = true;
				version = versioningHelper.getVersion(oper.getInterface());
				if (generationMode == GenerationMode.VERSIONED) {
					genericClsName = clsName;
					clsName = verClsName;
				}
			}
		}

		// create param block info object
		ParamBlockInfo pBlock = new ParamBlockInfo(clsName, bGenInputs);
		// The serial version UID is derived from the final class name, so a versioned block gets a
		// different UID from its generic counterpart.
		pBlock.setSerialVersionUID(CodeGenUtil.generateSerialVerUid(clsName));
		pBlock.setOperName(oper.getId());

		// The version goes to different slots per mode: GENERIC blocks carry it as version,
		// VERSIONED blocks carry the generic class name instead, and both get it for Javadoc.
		if (versioned) {
			if (generationMode == GenerationMode.GENERIC) {
				pBlock.setVersion(version);
			}
			if (generationMode == GenerationMode.VERSIONED) {
				pBlock.setGenericClassName(genericClsName);
			}
			pBlock.setJavadocVersion(version);
		}

		// Parameter types are swapped for versioned ones only for a versioned class in VERSIONED
		// mode; getVersionedDataTypes later relies on every parameter then having its type info
		// set.
		boolean useVersionedTypes = versioned && generationMode == GenerationMode.VERSIONED;

		for (int i = 0; i < params.length; i++) {
			Parameter param = params[i];
			ParamInfo paramInfo = new ParamInfo(param);

			// check for versioned type
			if (useVersionedTypes) {
				// The original type is kept as the generic data type, so both names stay available
				// on the parameter.
				String dataType = paramInfo.getDataType();
				VersioningHelper.VersionedTypeInfo versionedTypeInfo = versioningHelper.getVersionedTypeInfo(dataType);
				String versionedDataType = versionedTypeInfo.getVersionedType();
				paramInfo.setDataType(versionedDataType);
				paramInfo.setGenericDataType(dataType);
				paramInfo.setVersionedTypeInfo(versionedTypeInfo);
			}

			paramInfo.setDescription(param.getDescription());
			pBlock.addParameter(paramInfo);
		}

		return pBlock;
	}

	public static BusIntInfo getBusinessInterfaceInfo(InterfaceGenerationWrapper intf) {
		return getBusinessInterfaceInfo(intf, null);
	}

	/**
	 * Describes the business interface and each of its operations. Unlike getParamBlockInfo,
	 * versioning is looked up only in VERSIONED mode, so in GENERIC mode the plain interface name
	 * is used even when a helper is present.
	 */
	public static BusIntInfo getBusinessInterfaceInfo(InterfaceGenerationWrapper intf, GenerationContext ctx) {

		GenerationMode generationMode = GenerationMode.GENERIC;
		VersioningHelper versioningHelper = null;

		if (ctx != null) {
			generationMode = ctx.getGenerationMode();
			versioningHelper = ctx.getVersioningHelper();
		}
		if (generationMode == GenerationMode.VERSIONED && versioningHelper == null) {
			throw new IllegalStateException();
		}

		String strBIClsName = intf.getBusinessInterfaceName();

		// check whether class is versioned and get its versioned name
		String verBIClsName = ""; //$NON-NLS-1$
		String version = ""; //$NON-NLS-1$
		boolean versioned = false;
		if (generationMode == GenerationMode.VERSIONED) {
			verBIClsName = versioningHelper.getGeneratedName(intf, strBIClsName, true);
			if (verBIClsName.length() > strBIClsName.length()) {
				versioned = true;
				version = versioningHelper.getVersion(intf);
				if (generationMode == GenerationMode.VERSIONED) {
					strBIClsName = verBIClsName;
				}
			}
		}

		OperationGenerationWrapper[] opers = intf.getOperations();

		BusIntInfo busInt = new BusIntInfo(strBIClsName, intf);

		// setJavadocVersion is skipped when VersioningHelper.containsVersionTag finds a version
		// tag in the description busInt reports at this point.
		if (versioned) {
			busInt.setVersion(version);
			if (!VersioningHelper.containsVersionTag(busInt.getDescription())) {
				busInt.setJavadocVersion(version);
			}
		}

		String strIxDescr = intf.getDescription();
		busInt.setDescription(strIxDescr);

		if (opers != null) {
			for (int i = 0; i < opers.length; i++) {

				OperationGenerationWrapper oper = opers[i];
				// The operation's simple name is taken from its id through
				// CodeGenUtil.getClassName, while the full id is kept through setAifName.
				String biOpName = CodeGenUtil.getClassName(oper.getId());

				BusIntOperInfo busIntOper = new BusIntOperInfo(oper);
				busIntOper.setName(biOpName);
				busIntOper.setAifName(oper.getId());
				busIntOper.setDescription(oper.getDescription());
				
				// set operation release meta data
				busIntOper.setRelease(oper.getRelease());
				busIntOper.setIsDeprecated(oper.isDeprecated());
				busIntOper.setDepSinceRelease(oper.getDeprecatedSinceRelease());
				busIntOper.setDepDescription(oper.getDeprecatedDescription());

				// Set parameters
				Input[] inputs = oper.getInputParameters();
				for (int j = 0; j < inputs.length; j++) {
					ParamInfo pInfo = new ParamInfo(inputs[j]);
					pInfo.setDescription(inputs[j].getDescription());								   
					busIntOper.addInput(pInfo);
				}

				Output[] outputs = oper.getOutputParameters();
				// The return type depends on the output count. None gives void; one gives that
				// output's own data type; two or more give the operation results class that wraps
				// them. In the last two cases every output is also added as a ParamInfo.
				if (outputs.length == 0) {
					busIntOper.setReturnType("void"); //$NON-NLS-1$
				} else {
					if (outputs.length == 1) {
						busIntOper.setReturnType(outputs[0].getDataType());

						ParamInfo pInfo = new ParamInfo(outputs[0]);
						pInfo.setDescription(outputs[0].getDescription());
						busIntOper.addOutput(pInfo);
					} else {
						busIntOper.setReturnType(oper.getOperationResultsClassName());

						for (int j = 0; j < outputs.length; j++) {
							ParamInfo pInfo = new ParamInfo(outputs[j]);
							pInfo.setDescription(outputs[j].getDescription());
							busIntOper.addOutput(pInfo);
						}
					}
				}

				// Set exception
				Fault[] faults = oper.getFaults();
				for (int j = 0; j < faults.length; j++) {
					FaultInfo fInfo = new FaultInfo(faults[j]);
					fInfo.setDescription(faults[j].getDescription());
					busIntOper.addFault(fInfo);
				}

				busInt.addOperation(busIntOper);
			}
		}
		return busInt;
	}

	public static String getAppFrameworkBindingsHandlerInfo(
			OperationGenerationWrapper oper) {
		// Builds a handler class name from a fixed package prefix and the operation name with its
		// first letter upper-cased, so operation get gives the prefix plus
		// GetAppFrameworkBndHandler. An empty operation name makes substring(0, 1) throw
		// StringIndexOutOfBoundsException.
		StringBuilder buf = new StringBuilder();
		buf.append("com.mellano.services.appframework."); //$NON-NLS-1$
		String upperOpName = oper.getName().substring(0, 1).toUpperCase();
		if (oper.getName().length() > 1) {
			upperOpName += oper.getName().substring(1);
		}

		buf.append(upperOpName);
		buf.append("AppFrameworkBndHandler"); //$NON-NLS-1$

		return buf.toString();
	}

	/**
	 * A block is void when its class name is exactly the name of VoidInputs or VoidResults; any
	 * other name, including null, counts as non-void.
	 */
	public static boolean isVoid(OperationGenerationWrapper oper, boolean bGenInputs) {
		if (bGenInputs) {
			String clsName = oper.getOperationInputsClassName();
			if (VoidInputs.class.getName().equals(clsName)) {
				return true;
			}
		} else {
			String clsName = oper.getOperationResultsClassName();
			if (VoidResults.class.getName().equals(clsName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Derives a Java package from a namespace. The part after the first ':' and any leading
	 * slashes, up to '#', is split on '/'. The dot-separated parts of each segment are reversed,
	 * and characters that are neither '.' nor Java identifier parts are dropped. For
	 * urn:foo.bar/svc the kept text foo.bar/svc becomes bar.foo.svc. Null, empty or fully stripped
	 * input gives defaultpackage.
	 */
	public static String namespaceToPackage(String namespace) {
		String res = null;
		int l;
		if (namespace != null && (l = namespace.length()) > 0) {
			// indexOf returns -1 when there is no ':', so adding one starts at index 0 and the
			// whole string is used.
			int si = namespace.indexOf(':') + 1;
			// skip ':' or NOT_EXISTING_CHAR
			int ei = namespace.indexOf('#');
			if (ei < 0) {
				ei = l;
			}
			// skip leading slashes
			while (si < ei && namespace.charAt(si) == '/') {
				si++;
			}
			res = arrangeNamespaceParts(namespace.substring(si, ei));
			if (res != null && (l = res.length()) > 0) {
				StringBuilder sb = new StringBuilder(l);
				for (int i = 0; i < l; i++) {
					char ch = res.charAt(i);
					if (ch == '.' || Character.isJavaIdentifierPart(ch)) {
						sb.append(ch);
					}
				}
				res = sb.toString();
			}
		}
		if (res == null || res.length() == 0) {
			res = "defaultpackage"; //$NON-NLS-1$
		}
		return res;
	}

	/**
	 * Reads the class path that keepContextClassPath stored in the aif.artifactgen.cp system
	 * property and splits it on the platform path separator. An unset or empty property yields an
	 * empty array, and StringTokenizer drops empty entries between two separators.
	 */
	public static String[] getContextClassPath() {
		List<String> libs = new ArrayList<String>();
		String classpath = System.getProperty("aif.artifactgen.cp"); //$NON-NLS-1$

		if (classpath != null && classpath.length() != 0) {
			StringTokenizer tok = new StringTokenizer(classpath, File.pathSeparator);
			while (tok.hasMoreElements()) {
				libs.add(tok.nextToken());
			}
			return libs.toArray(new String[0]);
		} else {
			return libs.toArray(new String[0]);
		}
	}
	
	/**
	 * Delegates with a null parent.
	 */
	public static URLClassLoader getContextClassLoader(){
		return getContextClassLoader(null);
	}

	/**
	 * Each call builds a new URLClassLoader over the stored class path; an entry that cannot be
	 * turned into a URL is skipped without notice.
	 */
	public static URLClassLoader getContextClassLoader(ClassLoader parent) {
		String[] classpath = getContextClassPath();
		List<URL> urls = new ArrayList<URL>();
		for (String path : classpath) {
			try {
				urls.add(new File(path).toURI().toURL());
			} catch (Throwable t) {
				// ignore
			}
		}

		URLClassLoader ucl = null;

		// A null parent selects the constructor without one, so the system class loader becomes
		// the parent.
		if (parent == null) {
			ucl = new URLClassLoader(urls.toArray(new URL[0]));
		} else {
			ucl = new URLClassLoader(urls.toArray(new URL[0]), parent);
		}
		return ucl;
	}

	/**
	 * Returns true when the stored class path or the loader's parent chain can supply the class;
	 * only ClassNotFoundException is turned into false.
	 */
	public static boolean canLoadClassWithContextCL(String className){
		URLClassLoader classLoader = getContextClassLoader();
		try {
			classLoader.loadClass(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}		
	}
	
	/**
	 * Returns the configured AWSI WAR path, or an empty string when the context, its configuration
	 * or the path is null.
	 */
	public static String getAwsiWarLocation(GenerationContext ctx) {
		if (ctx == null || ctx.getGenerationConfiguration() == null) {
			return ""; //$NON-NLS-1$
		}
		String awsiWarPath = ctx.getGenerationConfiguration().getAwsiWarPath();
		return (awsiWarPath != null) ? awsiWarPath : ""; //$NON-NLS-1$
	}

	/**
	 * Without a context or configuration, the level falls back to the external configuration
	 * adapter's value, which defaults to 0.
	 */
	public static int getCustomizationLevel(GenerationContext ctx) {
		if (ctx == null || ctx.getGenerationConfiguration() == null) {
			return getDefaultCustomizationLevel();
		}
		int custLevel = ctx.getGenerationConfiguration().getCustomizationLevel();
		return custLevel;
	}

	/**
	 * Reads the level as text from the external configuration adapter. A missing extension,
	 * adapter or value gives 0, and text that is not an integer makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	private static int getDefaultCustomizationLevel(){
		
		 AifExtension extension = ConfigurationManager.getAifConfigurationManager().getAIFExtension();
		 int defaultCustomizationLevel = 0;
		  if(extension != null){
			  ConfigurationAdapter adapter = extension.getExternalConfigurationAdapter();
			  if(adapter!= null){
				  String adapterLevel = adapter.getCustomizationLevel();
				  defaultCustomizationLevel =  adapterLevel==null?0:Integer.parseInt(adapterLevel);
			  }
		  }
		  return defaultCustomizationLevel;
	}
	
	/**
	 * Stores the class path seen by this class's loader chain in the aif.artifactgen.cp property
	 * that getContextClassPath reads, so it must run before the context loader is used. Any
	 * exception while collecting leaves the property unchanged.
	 */
	public static void keepContextClassPath() {
		try {
			String cp = getCurrentClasspath();
			System.setProperty("aif.artifactgen.cp", cp); //$NON-NLS-1$
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Walks from this class's loader up to the root and asks each loader for entries in three
	 * ways: as a URLClassLoader, then through a reflective getClasspath method, then through a
	 * reflective classpath manager. The first answer per loader is appended with a trailing path
	 * separator. When no loader answers, java.class.path is used instead.
	 */
	private static String getCurrentClasspath() throws IOException,
			URISyntaxException {
		StringBuilder buff = new StringBuilder();
		ClassLoader parent = AIFGenerationUtils.class.getClassLoader();

		// visit down parent chain item by item
		while (parent != null) {
			String cp = getUrlClasspath(parent);
			if (cp == null) {
				// not a url classloader.. ant?
				cp = getAntClasspath(parent);
			}

			if (cp == null) {
				// not ant.. eclipse?
				cp = getEclipseClasspath(parent);
			}

			if (cp != null) {
				buff.append(cp).append(File.pathSeparatorChar);
			}
			parent = parent.getParent();
		}

		// if all else fails.. use system properties classpath
		if (buff.length() == 0) {
			buff.append(System.getProperty("java.class.path", "")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return buff.toString();
	}

	/**
	 * Handles only URLClassLoader instances and converts every URL through its URI to a canonical
	 * file path. A URL that is not a file URL makes new File(URI) throw IllegalArgumentException,
	 * which escapes to keepContextClassPath. Other loader types give null, so the caller tries the
	 * next strategy.
	 */
	private static String getUrlClasspath(ClassLoader cl) throws URISyntaxException, IOException {
		String cp = null;
		if (cl instanceof URLClassLoader) {
			StringBuilder buff = new StringBuilder();
			URLClassLoader ucl = (URLClassLoader) cl;
			URL[] urls = ucl.getURLs();

			for (URL url : urls) {
				File f = new File(url.toURI());
				buff.append(f.getCanonicalPath()).append(File.pathSeparatorChar);
			}
			cp = buff.toString();
		}
		return cp;
	}

	/**
	 * Looks up a public no-argument getClasspath method on the loader's class and calls it when it
	 * returns a String. NoSuchMethodException or any other throwable yields null, which lets the
	 * caller fall through.
	 */
	private static String getAntClasspath(ClassLoader cl) {
		String cp = null;
		try {
			// by default avoid compilation dependencies..
			// get ant getClasspath() method using reflection (also
			// invokes it)
			Method m = cl.getClass().getMethod("getClasspath"); //$NON-NLS-1$
			if (m != null
					&& String.class.isAssignableFrom(m.getReturnType())) {
				cp = (String) m.invoke(cl);
			}

		} catch (Throwable t) {
			// ignore
		}
		return cp;
	}

	/**
	 * Follows a reflective chain: getClasspathManager on the loader, getHostClasspathEntries on
	 * the manager, then getBundleFile on each array element. The String.valueOf of each non-null
	 * bundle file is joined with path separators. A missing method or any failure along the way
	 * yields null, as does an empty result.
	 */
	private static String getEclipseClasspath(ClassLoader cl) {
		String cp = null;
		try {
			// by default avoid compilation dependencies..
			// get eclipse cp using reflection (also invokes it)
			if (cp == null) {
				Method m = cl.getClass().getMethod("getClasspathManager"); //$NON-NLS-1$
				if (m != null) {
					Object cpm = m.invoke(cl);
					if (cpm != null) {
						m = cpm.getClass().getMethod(
								"getHostClasspathEntries"); //$NON-NLS-1$
						Object cpEntries = m.invoke(cpm);
						if (cpEntries != null) {
							StringBuilder cpEntryBuf = new StringBuilder();
							// The entries object is read through java.lang.reflect.Array, so this
							// works whatever the element type of the returned array is.
							int sz = Array.getLength(cpEntries);
							for (int i = 0; i < sz; i++) {
								Object cpEntry = Array.get(cpEntries, i);
								if (cpEntry != null) {
									m = cpEntry
											.getClass()
											.getMethod(
													"getBundleFile"); //$NON-NLS-1$
									if (m != null) {
										Object bf = m.invoke(cpEntry);
										if (bf != null) {
											cpEntryBuf
													.append(String
															.valueOf(bf))
													.append(File.pathSeparatorChar);
										}
									}
								}
							}
							if (cpEntryBuf.length() > 0) {
								cp = cpEntryBuf.toString();
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			// ignore
		}
		return cp;
	}

	/**
	 * Reverses the dot-separated parts of one segment, so foo.bar.baz becomes baz.bar.foo; a
	 * segment without dots comes back unchanged.
	 */
	private static String revertNamespacePart(String namespacePart) {
		StringBuilder res = new StringBuilder();
		String[] parts = namespacePart.split("\\.");
		if (parts != null && parts.length > 0) {
			for (int i = parts.length - 1; i >= 0; i--) {
				res.append(parts[i]);
				if (i > 0) {
					res.append('.');
				}
			}
		} else {
			res.append(namespacePart);
		}
		return res.toString();
	}

	/**
	 * Splits on '/' and joins the segments with dots after reversing each one, so foo.bar/svc/v1
	 * becomes bar.foo.svc.v1. String.split drops trailing empty segments, so a trailing slash adds
	 * nothing, while an empty segment in the middle leaves two dots in a row.
	 */
	private static String arrangeNamespaceParts(String namespacePart) {
		StringBuilder res = new StringBuilder();
		String[] parts = namespacePart.split("/");
		if (parts != null && parts.length > 0) {
			for (int i = 0; i < parts.length; i++) {
				if (i > 0) {
					res.append('.');
				}
				res.append(revertNamespacePart(parts[i]));
			}
		} else {
			res.append(namespacePart);
		}
		return res.toString();
	}

	/**
	 * Splits a ';' separated string of service ids.
	 * 
	 * @param str
	 *            the string to split
	 * @return a string array of services ids
	 */
	public static String[] getSeperatedStringAsArray(String str) {
		// String.split drops trailing empty strings, so a;b; gives two ids, but an empty string
		// gives one empty id rather than an empty array.
		if (str != null) {
			return str.split(REGEX);
		}

		return new String[0];
	}

	/**
	 * Returns the EJB service ids ordered with remote services before local
	 * ones.
	 * 
	 * @param ejbServiceStr
	 *            unordered EJB service string
	 * @param ctx
	 *            the context of the generation
	 * 
	 * @return an array of String which contains the ids of the ejb services
	 */
	public static String[] getOrderedEjbRefsArray(String ejbServiceStr, GenerationContext ctx) {
		// Arrays.asList is backed by the array, so sorting reorders originalArray in place before
		// it is copied out. Collections.sort is stable, so services that the comparator treats as
		// equal keep their input order.
		String[] originalArray = AIFGenerationUtils.getSeperatedStringAsArray(ejbServiceStr);
		if (originalArray != null && originalArray.length > 0) {
			List<String> servicesList = Arrays.asList(originalArray);
			Collections.sort(servicesList, getEjbServiceComparator(ctx));
			return servicesList.toArray(new String[0]);
		}

		return originalArray;
	}

	/**
	 * Comparator used in order to detect remote ejb services.
	 * 
	 * @param ctx
	 *            the context of the generation
	 * @return a comparator that is able to distinguish between remote
	 *         interfaces(first ones in the list) and local interfaces(last ones
	 *         in the list).
	 */
	private static Comparator<String> getEjbServiceComparator(final GenerationContext ctx) {
		// Remote EJB services sort before local ones. Any pair where either id is not an EJB
		// service, or where the lookup throws RepositoryException, compares equal.
		// IllegalArgumentException from a malformed id is not caught and ends the sort. Each
		// comparison loads both services from the repository again.
		Comparator<String> ejbServiceComparator = new Comparator<String>() {
			public int compare(String firstServiceId, String secondServiceId) {
				try {
					Service service1 = getServiceById(ctx, firstServiceId);
					Service service2 = getServiceById(ctx, secondServiceId);
					if (service1 instanceof EjbService && service2 instanceof EjbService) {
						boolean isService1Local = ((EjbService) service1).isLocal();
						boolean isService2Local = ((EjbService) service2).isLocal();
						if (isService1Local ^ isService2Local) { // If
																	// different
							if (!isService1Local) {
								return -1;
							}
							return 1;
						}

						return 0; // if both are local or both are remote
					}
				} catch (RepositoryException e) {
					// ignore
				}

				return 0;
			}
		};

		return ejbServiceComparator;
	}

	/**
	 * Checks whether the list of operation from the BusInt contains or not the
	 * operation.
	 * 
	 * @param busInt
	 *            the business interface which holds the operations
	 * @param opName
	 *            the name of the operation
	 * @return true, if the business holds the operation. false otherwise.
	 */
	public static boolean isBusIntContainsOperation(BusIntInfo busInt, String opName) {
		// Names are compared ignoring case, so getOrders matches GetOrders; a null interface or
		// null name gives false.
		if (busInt == null || opName == null) {
			return false;
		}

		BusIntOperInfo[] ops = busInt.getOperations();
		for (BusIntOperInfo oper : ops) {
			if (opName.equalsIgnoreCase(oper.getName())) {
				return true;
			}
		}

		return false;
	}

	/* Versioning Methods */
	public static boolean isVersionedContext(GenerationContext ctx) {
		// Requires a non-null context; the versioned-name helpers below call this first.
		return ctx.getGenerationMode() == GenerationMode.VERSIONED;
	}

	/**
	 * Interface-level classes such as this one pass ignoreBaseline true to the versioning helper.
	 */
	public static String getBusinessInterfaceFile(InterfaceGenerationWrapper intf, GenerationContext ctx) {
		String className = intf.getBusinessInterfaceName();
		return getJavaFile(className, intf, ctx, true);
	}

	/**
	 * Inputs and results classes pass ignoreBaseline false, unlike the interface-level classes.
	 */
	public static String getOperationInputsFile(OperationGenerationWrapper oper, GenerationContext ctx) {
		String className = oper.getOperationInputsClassName();
		return getJavaFile(className, oper.getInterface(), ctx, false);
	}

	public static String getOperationResultsFile(OperationGenerationWrapper oper, GenerationContext ctx) {
		String className = oper.getOperationResultsClassName();
		return getJavaFile(className, oper.getInterface(), ctx, false);
	}

	public static String getRemoteInterfaceFile(InterfaceGenerationWrapper intf, GenerationContext ctx) {
		// The class name comes from the remoteInterfaceClass attribute; a value that is not a
		// String makes the cast throw ClassCastException.
		String className = (String) intf.getAttributes().get("remoteInterfaceClass"); //$NON-NLS-1$
		return getJavaFile(className, intf, ctx, true);
	}

	public static String getWsProxyFile(InterfaceGenerationWrapper intf, GenerationContext ctx) {
		String classQualifiedName = intf.getId();
		return getJavaFile(classQualifiedName, intf, ctx, true);
	}

	/**
	 * When there are several web services, the last one in service order decides. An interface
	 * without a web service, or whose proxy class name is null, raises CoreRuntimeException.
	 */
	public static String getWsProxyClassName(InterfaceGenerationWrapper intf) {
		String res = null;
		Service[] services = intf.getServices();
		for (Service service : services) {
			if (service instanceof WebService) {
				res = ((WebService) service).getWSProxyClassName();
			}
		}
		if (res == null) {
			throw new CoreRuntimeException(LStr.make("expNoWebServiceInIntf", intf.getName()).toString()); //$NON-NLS-1$
		}
		return res;
	}

	/**
	 * Applies the helper's versioned proxy name whenever the context has a helper, whatever the
	 * generation mode.
	 */
	public static String getWsProxyClassName(InterfaceGenerationWrapper intf, GenerationContext ctx) {
		String res = getWsProxyClassName(intf);
		VersioningHelper versioningHelper = ctx.getVersioningHelper();
		if (versioningHelper != null) {
			res = versioningHelper.getVersionedWsProxyClass(intf, res);
		}
		return res;
	}

	public static String getHomeInterfaceFile(InterfaceGenerationWrapper intf, GenerationContext ctx) {
		String className = (String) intf.getAttributes().get("homeInterfaceClass"); //$NON-NLS-1$
		return getJavaFile(className, intf, ctx, true);
	}

	public static String getBeanImplementationFile(InterfaceGenerationWrapper intf, GenerationContext ctx) {
		String className = (String) intf.getAttributes().get("beanImplementationClass"); //$NON-NLS-1$
		return getJavaFile(className, intf, ctx, true);
	}

	/**
	 * These class getters return the name unchanged outside VERSIONED mode; in VERSIONED mode the
	 * helper rewrites it with ignoreBaseline true.
	 */
	public static String getRemoteInterfaceClass(InterfaceGenerationWrapper intf, GenerationContext ctx) {
		String className = (String) intf.getAttributes().get("remoteInterfaceClass"); //$NON-NLS-1$
		return getGeneratedName(className, intf, ctx, true);
	}

	/**
	 * The service overloads version the name through the service's owning interface.
	 */
	public static String getRemoteInterfaceClass(EjbService ejbSvc, GenerationContext ctx) {
		String className = ejbSvc.getRemoteClassName();
		return getGeneratedName(className, ejbSvc, ctx, true);
	}

	public static String getHomeInterfaceClass(InterfaceGenerationWrapper intf, GenerationContext ctx) {
		String className = (String) intf.getAttributes().get("homeInterfaceClass"); //$NON-NLS-1$
		return getGeneratedName(className, intf, ctx, true);
	}

	public static String getHomeInterfaceClass(EjbService ejbSvc, GenerationContext ctx) {
		String className = ejbSvc.getHomeClassName();
		return getGeneratedName(className, ejbSvc, ctx, true);
	}

	public static String getBeanImplementationClass(InterfaceGenerationWrapper intf, GenerationContext ctx) {
		String className = (String) intf.getAttributes().get("beanImplementationClass"); //$NON-NLS-1$
		return getGeneratedName(className, intf, ctx, true);
	}

	public static String getJndiName(InterfaceGenerationWrapper intf, GenerationContext ctx) {
		String jndiName = (String) intf.getAttributes().get("jndiName"); //$NON-NLS-1$
		return getGeneratedName(jndiName, intf, ctx, true);
	}

	public static String getJndiName(EjbService ejbSvc, GenerationContext ctx) {
		String jndiName = ejbSvc.getJndiHomeLookupName();
		return getGeneratedName(jndiName, ejbSvc, ctx, true);
	}

	/**
	 * Wraps a plain model interface, with a null second argument, so that the wrapper-based
	 * versioning helpers can be reused.
	 */
	protected static InterfaceGenerationWrapper intf2wrapper(Interface intf) {
		InterfaceGenerationWrapper intWr = new InterfaceGenerationWrapper(intf, null);
		return intWr;
	}

	/**
	 * Without a helper in the context, an interface never counts as versioned.
	 */
	public static boolean isVersioned(InterfaceGenerationWrapper intf, GenerationContext ctx, boolean ignoreBaseline) {
		VersioningHelper versioningHelper = ctx.getVersioningHelper();
		boolean res = isVersioned(intf, versioningHelper, ignoreBaseline);
		return res;
	}

	public static boolean isVersioned(Interface intf, VersioningHelper versioningHelper, boolean ignoreBaseline) {
		InterfaceGenerationWrapper intWr = intf2wrapper(intf);
		boolean res = isVersioned(intWr, versioningHelper, ignoreBaseline);
		return res;
	}

	public static boolean isVersioned(InterfaceGenerationWrapper intf, VersioningHelper versioningHelper,
			boolean ignoreBaseline) {
		if (versioningHelper != null) {
			return versioningHelper.isVersioned(intf, ignoreBaseline);
		}
		return false;
	}

	/**
	 * 
	 * @param intf
	 * @param ctx
	 * @return true if the interface is versioned using the baseline version
	 *         according to the given context
	 */
	public static boolean isBaselineVersioned(InterfaceGenerationWrapper intf, GenerationContext ctx) {
		VersioningHelper versioningHelper = ctx.getVersioningHelper();
		boolean res = isBaselineVersioned(intf, versioningHelper);
		return res;
	}

	/**
	 * 
	 * @param intf
	 * @param versioningHelper
	 * @return true if the interface is versioned using the baseline version
	 *         according to the given versioning helper
	 */
	public static boolean isBaselineVersioned(Interface intf, VersioningHelper versioningHelper) {
		InterfaceGenerationWrapper intWr = intf2wrapper(intf);
		boolean res = isBaselineVersioned(intWr, versioningHelper);
		return res;
	}

	/**
	 * 
	 * @param intf
	 * @param versioningHelper
	 * @return true if the interface is versioned using the baseline version
	 *         according to the given versioning helper
	 */
	public static boolean isBaselineVersioned(InterfaceGenerationWrapper intf, VersioningHelper versioningHelper) {
		if (versioningHelper != null) {
			return versioningHelper.isBaselineVersioned(intf);
		}
		return false;
	}

	/**
	 * Versions the interface id itself; outside VERSIONED mode the id is returned as is.
	 */
	public static String getVersionedName(InterfaceGenerationWrapper intf, GenerationContext ctx, boolean ignoreBaseline) {
		return getGeneratedName(intf.getId(), intf, ctx, ignoreBaseline);
	}

	/**
	 * In VERSIONED mode the exception class is mapped by the helper, which must be present;
	 * otherwise the fault's exception class name is returned unchanged.
	 */
	public static String getVersionedName(Fault fault, GenerationContext ctx) {
		if (isVersionedContext(ctx)) {
			VersioningHelper versioningHelper = ctx.getVersioningHelper();
			if (versioningHelper == null) {
				throw new IllegalStateException();
			}
			// versioned name of exception
			return versioningHelper.getVersionedExceptionType(fault.getExceptionClassName());
		} else {
			return fault.getExceptionClassName();
		}
	}

	public static String getVersionedName(OperationGenerationWrapper op, Fault fault, GenerationContext ctx) {
		return getVersionedName(fault, ctx);
	}

	/**
	 * Instance method, reached through getInstance. A fault is versioned only in VERSIONED mode
	 * and only when the helper knows its exception type. A missing helper or exception class name
	 * raises IllegalStateException, while an unknown exception type gives false.
	 */
	public boolean isVersioned(Fault fault, GenerationContext ctx) {
		if (isVersionedContext(ctx)) {
			VersioningHelper versioningHelper = ctx.getVersioningHelper();
			if (versioningHelper == null) {
				throw new IllegalStateException();
			}
			String exceptionClassName = fault.getExceptionClassName();
			if (exceptionClassName == null) {
				throw new IllegalStateException();
			}
			ExceptionType excp = versioningHelper.getException(exceptionClassName);
			if (excp != null) {
				return versioningHelper.isVersioned(excp);
			}
		}
		return false;
	}

	/**
	 * Returns an empty string when the context has no helper.
	 */
	public static String getVersion(InterfaceGenerationWrapper intf, GenerationContext ctx) {
		VersioningHelper versioningHelper = ctx.getVersioningHelper();
		if (versioningHelper != null) {
			return versioningHelper.getVersion(intf);
		}
		return ""; //$NON-NLS-1$
	}

	public static JaxWsStubGenerationWrapper.ConversionEntry[] getConversionEntries(JaxWsStubGenerationWrapper stub,
			OperationGenerationWrapper oper) {
		return stub.getConversionEntries(oper);
	}

	/**
	 * Chooses the package of generated interface classes for the context's mode; the context must
	 * be non-null.
	 */
	public static String getPackageName(InterfaceGenerationWrapper intf, GenerationContext ctx) {
		VersioningHelper versioningHelper = ctx.getVersioningHelper();
		boolean isversionedCtx = isVersionedContext(ctx);
		String res = getPackageName(intf, versioningHelper, isversionedCtx);
		return res;
	}

	/**
	 * In a versioned context, the helper's version string itself is used as the package, with a
	 * fallback to the package of the interface id when that string is null or empty. Outside a
	 * versioned context the helper is not consulted.
	 */
	public static String getPackageName(InterfaceGenerationWrapper intf, VersioningHelper versioningHelper,
			boolean versionedContext) {

		if (versionedContext) {
			// versioned
			if (versioningHelper == null) {
				throw new IllegalStateException();
			}
			String verName = versioningHelper.getVersion(intf);
			if (verName == null || verName.length() == 0) {
				return getPackageName(intf.getId()); // was not versioned
			} else {
				return verName;
			}
		} else {
			// not versioned
			return getPackageName(intf.getId());
		}
	}

	/**
	 * Returns a fragment made of a leading comma, a newline and indentation, then the qualified
	 * name of VersionedOperationInputs or VersionedOperationResults and a space, so it can follow
	 * another type name in generated code. Outside VERSIONED mode it is empty.
	 */
	public static String getVersionedParamBlockImpl(boolean bGenInputs, GenerationContext ctx) {
		if (isVersionedContext(ctx)) {
			Class<?> cls = bGenInputs ? VersionedOperationInputs.class : VersionedOperationResults.class;
			return ",\n      " + cls.getName() + " "; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * Collects every DataType that the versioned parameter types depend on into a set, so shared
	 * types appear once, and maps each to its versioned class name. Each parameter must carry
	 * versioned type info, which getParamBlockInfo sets only for a versioned class in VERSIONED
	 * mode; otherwise IllegalStateException is thrown. The list follows HashSet iteration order.
	 */
	public static List<String> getVersionedDataTypes(ParamBlockInfo paramBlockInfo, GenerationContext ctx) {
		VersioningHelper versioningHelper = ctx.getVersioningHelper();
		if (versioningHelper == null) {
			throw new IllegalStateException();
		}

		Set<DataType> dataTypes = new HashSet<DataType>();
		for (ParamInfo param : paramBlockInfo.getParameters()) {
			VersioningHelper.VersionedTypeInfo typeInfo = param.getVersionedTypeInfo();
			if (typeInfo == null) {
				throw new IllegalStateException();
			}
			typeInfo.getAllDataTypes(dataTypes);
		}
		if (dataTypes.isEmpty()) {
			return Collections.emptyList();
		}
		List<String> ret = new ArrayList<String>();
		for (DataType dtp : dataTypes) {
			ret.add(versioningHelper.getVersionedClassName(dtp));
		}
		return ret;
	}

	/**
	 * Outside VERSIONED mode the mapping is an empty set; inside it, the helper's map is exposed
	 * as its entry set.
	 */
	public static Set<Map.Entry<String, String>> getWsBaselinePackageMapping(InterfaceGenerationWrapper intf,
			GenerationContext ctx, boolean ejbBased) {
		if (isVersionedContext(ctx)) {
			VersioningHelper versioningHelper = ctx.getVersioningHelper();
			if (versioningHelper == null) {
				throw new IllegalStateException();
			}
			return versioningHelper.getWsBaselinePackageMapping(intf, ejbBased).entrySet();
		} else {
			return Collections.emptySet();
		}
	}

	public static Set<Map.Entry<String, String>> getWsBaselineClassMapping(InterfaceGenerationWrapper intf,
			GenerationContext ctx) {
		if (isVersionedContext(ctx)) {
			VersioningHelper versioningHelper = ctx.getVersioningHelper();
			if (versioningHelper == null) {
				throw new IllegalStateException();
			}
			return versioningHelper.getWsBaselineClassMapping(intf).entrySet();
		} else {
			return Collections.emptySet();
		}
	}

	// internal
	private static String getGeneratedName(String qualifiedName, InterfaceGenerationWrapper intf,
			GenerationContext ctx, boolean ignoreBaseline) {
		// Only VERSIONED mode rewrites the name, and a context without a helper then fails with
		// IllegalStateException.
		if (isVersionedContext(ctx)) {
			VersioningHelper versioningHelper = ctx.getVersioningHelper();
			if (versioningHelper == null) {
				throw new IllegalStateException();
			}
			qualifiedName = versioningHelper.getGeneratedName(intf, qualifiedName, ignoreBaseline);
		}
		return qualifiedName;
	}

	private static String getGeneratedName(String qualifiedName, Service svc, GenerationContext ctx,
			boolean ignoreBaseline) {
		if (isVersionedContext(ctx)) {
			VersioningHelper versioningHelper = ctx.getVersioningHelper();
			if (versioningHelper == null) {
				throw new IllegalStateException();
			}
			qualifiedName = versioningHelper.getGeneratedName(svc.getInterface(), qualifiedName, ignoreBaseline);
		}
		return qualifiedName;
	}

	private static String getJavaFile(String className, InterfaceGenerationWrapper intf, GenerationContext ctx,
			boolean ignoreBaseline) {
		return getJavaFile(getGeneratedName(className, intf, ctx, ignoreBaseline));
	}

	/**
	 * Dots become slashes and .java is appended, so a.b.Orders gives a/b/Orders.java; a null class
	 * name throws NullPointerException.
	 */
	private static String getJavaFile(String className) {
		return className.replace(".", "/") + ".java"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Computes the extra classes for web-service binding. First, every operation's input and
	 * output types, plus the types they pull in, fill typesMap. Then the names in origValue, split
	 * on ';', are added as extras unless they are already types. The result lists the remaining
	 * extras, each followed by ';'. A null origValue counts as empty, and a value that is not a
	 * String is read through toString.
	 */
	public static String getWSExtraClasses(InterfaceGenerationWrapper intf, GenerationContext ctx, Object origValue) {
		FileRepository rep = ctx.getRepository();
		HashSet<String> typesMap = new HashSet<String>();
		HashSet<String> extraClassMap = new HashSet<String>();

		initTypesHashMap(intf, typesMap, extraClassMap, rep);

		if (origValue instanceof String) {
			addClassesToMap((String) origValue, REGEX, typesMap, extraClassMap, rep);
		} else {
			addClassesToMap(origValue == null ? "" : origValue.toString(), REGEX, typesMap, extraClassMap, rep); //$NON-NLS-1$
		}

		return extraClassMapToString(extraClassMap);
	}

	/**
	 * The descriptor file names share the same prefix rules; only the base name differs.
	 */
	public static String getEjbJarFileName(BasicGenerationWrapper genobj, GenerationContext ctx) {
		return getEjbDDFileName(genobj, ctx, "ejb-jar.xml"); //$NON-NLS-1$
	}
	 
    public static String getWeblogicEjbJarFileName(BasicGenerationWrapper genobj, GenerationContext ctx) {  
    	return getEjbDDFileName(genobj, ctx, "weblogic-ejb-jar.xml"); //$NON-NLS-1$
    }
	 
	public static String getIbmEjbJarFileName(BasicGenerationWrapper genobj, GenerationContext ctx) {  
		return getEjbDDFileName(genobj, ctx, "ibm-ejb-jar-bnd.xmi"); //$NON-NLS-1$
	}
	 
	/**
	 * The security descriptor name takes the same META-INF and JNDI prefix but never the generic_
	 * prefix.
	 */
	public static String getMellanoSecurityDescriptorFileName(BasicGenerationWrapper genobj, GenerationContext ctx) {  
		String res = getDescriptorFileName(genobj);
		res = res + "asm-roles.xml"; //$NON-NLS-1$
		return res;
	}
	
    /**
     * Every descriptor lives under META-INF/. For an interface, the JNDI name with '/' turned into
     * '.' and an underscore are added, so jndiName ejb/Orders gives META-INF/ejb.Orders_. Other
     * wrappers get just META-INF/.
     */
    private static String getDescriptorFileName(BasicGenerationWrapper genobj) {
    	String res = "META-INF/"; //$NON-NLS-1$
    	InterfaceGenerationWrapper intf = null;
		if (genobj instanceof InterfaceGenerationWrapper) {
			intf = (InterfaceGenerationWrapper) genobj;
			// Set file name prefix
			String jndiName = getJndiName(intf);
			res = res + jndiName.replace('/', '.') + '_';
		}
		return res;
    }
	 
    /**
     * In GENERIC mode, generic_ is put before the base name unless the wrapper is an interface
     * that is not versioned or the context has no helper. Wrappers that are not interfaces always
     * get it in that mode, and VERSIONED mode never adds it. So a versioned interface with JNDI
     * name ejb/Orders in GENERIC mode gives META-INF/ejb.Orders_generic_ejb-jar.xml.
     */
    private static String getEjbDDFileName(BasicGenerationWrapper genobj, GenerationContext ctx, String baseName){  
    	String res = getDescriptorFileName(genobj);

		GenerationMode genMode = ctx.getGenerationMode();
		boolean addGenericPrefix = false; 

		// If there is a 'generic edition' for the versioned interface or if this interface is versioned,
		// add prefix "generic_" to all files that use versioned names and types, besides versioned
		// WSDL and XSD files.
		if (genMode == GenerationMode.GENERIC) {
			addGenericPrefix = true;
			// Is this interface versioned?
			InterfaceGenerationWrapper intf = null;
			if (genobj != null && genobj instanceof InterfaceGenerationWrapper) {
				intf = (InterfaceGenerationWrapper) genobj;
			}
			if (intf != null) {
				VersioningHelper versioningHelper = ctx.getVersioningHelper();
				if (versioningHelper == null || !versioningHelper.isVersioned(intf)) {
					addGenericPrefix = false; // no prefix for non-versioned
												// interfaces
				}
			}
		}
		if (addGenericPrefix) {
			res = res + "generic_"; //$NON-NLS-1$
		}
		// Add file name (without prefix)
		res = res + baseName;
			
		return res;
    }

	/**
	 * Reads jndiName from the attributes through String.valueOf, so values that are not Strings
	 * become text; a missing map or value gives an empty string. Unlike the public overload, this
	 * applies no versioning.
	 */
	private static String getJndiName(InterfaceGenerationWrapper intf) {
		String jndiName = null;
		Map<String,Object> attrs = intf.getAttributes();
		if(attrs != null) {
			final Object o = intf.getAttributes().get("jndiName");
			if(o != null) {
				jndiName = String.valueOf(o);
			}		 
		}
		if(jndiName == null) {
			jndiName = ""; //$NON-NLS-1$
		}
		return jndiName;
	}

	/**
	 * Non-empty names are each followed by ';' in HashSet order, so extras a.X and b.Y give
	 * a.X;b.Y; or b.Y;a.X;.
	 */
	private static String extraClassMapToString(HashSet<String> extraClassMap) {
		StringBuilder ret = new StringBuilder();
		String[] extraClasses = extraClassMap.toArray(new String[0]);
		for (String extraClassName : extraClasses) {
			if (!extraClassName.equals("")) { //$NON-NLS-1$
				ret.append(extraClassName + REGEX);
			}
		}
		String res = ret.toString();
		return res.equals(REGEX) ? "" : res; //$NON-NLS-1$
	}

	/**
	 * Seeds the types set with every input and output data type of every operation, using
	 * addToTypeMap true so each one leaves the extras set if it was there.
	 */
	private static void initTypesHashMap(final InterfaceGenerationWrapper intf,
			HashSet<String> typesMap, HashSet<String> extraClassMap, final FileRepository rep) {

		OperationGenerationWrapper[] ops = intf.getOperations();

		for (OperationGenerationWrapper op : ops) {
			Input[] inputs = op.getInputParameters();
			Output[] outputs = op.getOutputParameters();

			for (Input input : inputs) {
				addTypesRecursive(input.getDataType(), true, typesMap, extraClassMap, rep);
			}

			for (Output output : outputs) {
				addTypesRecursive(output.getDataType(), true, typesMap, extraClassMap, rep);
			}
		}
	}

	/**
	 * A type already in the types set is not visited again. The id is first looked up as a
	 * repository DataType. If the repository throws, the context class loader is tried, and a
	 * loaded class is recorded as an extra and its XmlSeeAlso classes are followed. With
	 * addToTypeMap true the key moves from extras to types, since a declared type is not an extra.
	 * Only repository types have their annotations scanned.
	 */
	private static void addTypesRecursive(String dataTypeId, boolean addToTypeMap,
			HashSet<String> typesClassesMap, HashSet<String> extraClassesMap, final FileRepository rep) {

		if (typesClassesMap.contains(dataTypeId)) {
			return;
		}

		DataType dataType = null;
		String keyToBeAddedToMaps = null;
		try {
			dataType = rep.loadDataType(dataTypeId, false);
			keyToBeAddedToMaps = dataTypeId;
		} catch (RepositoryException e) {
			try {
				keyToBeAddedToMaps = getContextClassLoader().loadClass(
						dataTypeId).getName();
				addToExtraClassMap(keyToBeAddedToMaps, typesClassesMap,
						extraClassesMap);
				// ADDING CLASS ANNOTATIONS TOO
				addClassToMap(dataTypeId, rep, typesClassesMap, extraClassesMap);

			} catch (ClassNotFoundException e1) {
			}
		}
		
		if(addToTypeMap) {
			typesClassesMap.add(keyToBeAddedToMaps);
			if(extraClassesMap.contains(keyToBeAddedToMaps)) {
				extraClassesMap.remove(keyToBeAddedToMaps);
			}
		}

		if (dataType == null) {
			return;
		}

		Annotation[] annotations = dataType.getAnnotations();
		addAnnotations(annotations, rep, typesClassesMap, extraClassesMap);
	}

	/**
	 * Extras exclude anything already known as a declared type, and adding to a set makes repeats
	 * harmless.
	 */
	private static void addToExtraClassMap(String id, HashSet<String> typesClassesMap, HashSet<String> extraClassesMap) {
		if (!typesClassesMap.contains(id)) {
			extraClassesMap.add(id);
		}

	}

	/**
	 * Each listed class becomes an extra unless it is already known. If the repository has it as a
	 * DataType, it is walked with addToTypeMap false, so its XmlSeeAlso references join the extras
	 * while it stays an extra itself. Names the repository does not know are kept without any
	 * further lookup.
	 */
	private static void addClassesToMap(String value, String regex,
		 HashSet<String> typesClassesMap, HashSet<String> extraClassesMap, final FileRepository rep) {

		String[] classes = getSplitStrings(value, regex);
		for (int i = 0; i < classes.length; i++) {
			if (!extraClassesMap.contains(classes[i])
					&& !typesClassesMap.contains(classes[i])) {
				extraClassesMap.add(classes[i]);
			}

			try {
				DataType annotDataType = rep.loadDataType(classes[i], false);
				String annotTypeId = annotDataType.getId();
				addTypesRecursive(annotTypeId, false, typesClassesMap, extraClassesMap, rep);
			} catch (RepositoryException e) {
				
			}
		}
	}

	/**
	 * The value is split as a regex; a null value throws NullPointerException.
	 */
	private static String[] getSplitStrings(String value, String regex) {

		String[] values = value.split(regex);

		return values;
	}

	/**
	 * Turns a ';' list into class literals and skips empty entries, so a.X;;b.Y; gives a.X.class,
	 * b.Y.class.
	 */
	public static String getExtraClassesString(String value) {

		StringBuilder sb = new StringBuilder();

		String[] classNames = getSplitStrings(value, REGEX);
		boolean firstClass = true;
		if (classNames != null) {
			for (String className : classNames) {
				if (className.length() > 0) {
					if (!firstClass) {
						sb.append(", "); //$NON-NLS-1$
					}
					sb.append(className + ".class"); //$NON-NLS-1$
					firstClass = false;
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Uses only XmlSeeAlso annotations. Their value text is cut into class names by
	 * prepareAnnotationClasses, and a trailing .class and surrounding spaces are removed. Each
	 * name is resolved first in the repository, then through the context class loader. Every
	 * resolved name is added as an extra and followed recursively without becoming a declared
	 * type; names that neither source resolves are dropped.
	 */
	private static void addAnnotations(Annotation[] annotations, final FileRepository rep,
			HashSet<String> typesClassMap, HashSet<String> extraClassMap) {

		for (Annotation annotation : annotations) {
			if (annotation.getName().equals(XmlSeeAlso.class.getName())) {
				String annotationValue = annotation.getValue();
				String[] annotationClasses = prepareAnnotationClasses(annotationValue);
				for (String annotationClass : annotationClasses) {
					String className = null;
					try {
						// Everything from the first .class onward is cut off; without it, the
						// whole entry is used after trimming.
						int idx = annotationClass.indexOf(".class"); //$NON-NLS-1$
						if (idx > -1) {
							className = annotationClass.substring(0, idx);
						}

						DataType annotDataType = rep.loadDataType(className==null ? 
														annotationClass.trim() : className.trim(), 
														false);
						String annotTypeId = annotDataType.getId();
						addToExtraClassMap(annotTypeId, typesClassMap, extraClassMap);
						addTypesRecursive(annotTypeId, false, typesClassMap, extraClassMap, rep);
					} catch (RepositoryException e) {
					    try {
							String classId = getContextClassLoader().loadClass(className==null ?
									annotationClass.trim() : className.trim()).getName();
							addToExtraClassMap(classId, typesClassMap, extraClassMap);
		                    addClassToMap(classId, rep, typesClassMap, extraClassMap);
						} catch (ClassNotFoundException e1) {
						}           
					}
				}
			}
		}
	}

	/**
	 * Loads the class through a fresh context loader and follows every class named in its
	 * XmlSeeAlso annotation with addToTypeMap false. A class that cannot be loaded has its stack
	 * trace printed and adds nothing.
	 */
	private static void addClassToMap(String classId, final FileRepository rep,
			HashSet<String> typesClassMap, HashSet<String> extraClassMap){
		
		Class clazz = null;
		try {
			clazz = getContextClassLoader().loadClass(classId);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		if (clazz != null) {
			java.lang.annotation.Annotation[] classAnnotations = clazz.getAnnotations();

			for (java.lang.annotation.Annotation classAnnotation : classAnnotations) {
				if (classAnnotation.annotationType().getName().equals(XmlSeeAlso.class.getName())) {
					XmlSeeAlso xmlSeeAlsoAnot = (XmlSeeAlso) classAnnotation;
					if (xmlSeeAlsoAnot.value() != null) {
						@SuppressWarnings("rawtypes")
						Class[] classes = xmlSeeAlsoAnot.value();
						for (Class anotClass : classes) {
							addTypesRecursive(anotClass.getName(), 
									false, 
									typesClassMap, 
									extraClassMap,
									rep);
						}
					}
				}
			}
		}		
	}
	
	/**
	 * Takes the common header of the last web service in service order. No web service gives an
	 * empty string, and a web service without a header gives whatever getCommonHeader returns.
	 */
	public static String getCommonHeaderName(InterfaceGenerationWrapper intf){
		
		String commonHeaderName = ""; //$NON-NLS-1$
		
		for(Service service : intf.getServices()){
			if(service instanceof WebService){
				commonHeaderName = ((WebService) service).getCommonHeader();
			}
		}
		
		return commonHeaderName;
	}
	
	/**
	 * Defaults to false when the attribute cannot be read or is not a Boolean.
	 */
	public static boolean isProjectAttributeSet(GenerationContext ctx, String attributeName) {
		return isProjectAttributeSet(ctx, attributeName, false); //default return value
	}

	/**
	 * Requires a context with a configuration and a repository, then loads the project and
	 * searches its artifact tree. Only a Boolean value counts: a String true, a missing attribute
	 * or a RepositoryException all yield defaultValue.
	 */
	public static boolean isProjectAttributeSet(GenerationContext ctx, String attributeName, boolean defaultValue) {
		
		if (ctx == null || ctx.getGenerationConfiguration() == null || ctx.getRepository() == null) {
			return defaultValue;
		}
		
		FileRepository fR = ctx.getRepository();

		try {
			AifProject proj = fR.loadAifProject(false);
			GenerationData genData = proj.getGenerationData();
			Artifact[] artf = genData.getArtifacts();
			
			Object value = findAttributeValueRecursive(attributeName,artf);
			
			if(!(value instanceof Boolean)){
				
				return defaultValue;
			}				
			
			return (Boolean)value;
		} catch (RepositoryException e) {
			return defaultValue;
		}
		
	}

	/**
	 * Returns the first attribute value found in the artifact tree. It returns defaultValue when
	 * nothing is found, when the value is null, or when any exception occurs, including one caused
	 * by a context without a repository.
	 */
	public static Object getProjectAttributeValue(GenerationContext ctx, String attributeName, 
			Object defaultValue) {
		
		Object res = defaultValue;
		if (ctx == null || ctx.getGenerationConfiguration() == null) {
			return res;
		}
		
		FileRepository fR = ctx.getRepository();

		try {
			AifProject proj = fR.loadAifProject(false);
			GenerationData genData = proj.getGenerationData();
			Artifact[] artf = genData.getArtifacts();
			
			Object o = findAttributeValueRecursive(attributeName, artf);
			if(o != null) {
				res = o;
			}
			
		} catch (Exception e) {
			// ignore
		}
		return res;

	}
	
	/**
	 * This method is used to retrieve the value of attribute recursively.
	 *
	 * @param attributeName
	 * @param artfs
	 * @return the value of attribute
	 */
	public static Object findAttributeValueRecursive(String attributeName,Artifact[] artfs){
		
		// Searches depth-first: an artifact's own attributes are checked before its children, and
		// earlier artifacts before later ones. A matching name returns its value at once, even
		// when that value is null, which ends the search at that level. A null from a child search
		// is treated as not found, and the loop goes on. Every artifact must return non-null
		// attribute and child arrays.
		for(int i=0;i<artfs.length;i++){
			
			Attribute[] attr = artfs[i].getAttributes();
			// Looking for value of attribute in current level of list or sub list
			for(int j=0;j<attr.length;j++){
				
				if(attr[j].getName().equals(attributeName)){
					
					if(attr[j].getValue() instanceof Boolean){
						return (Boolean) attr[j].getValue();					
					} else {
						return attr[j].getValue();
					}
				}
			}
			
			// Looking for value of attribute in sub list of list of artifacts
			Object attrValue = findAttributeValueRecursive(attributeName,artfs[i].getChildren());
			if(attrValue != null) {
				return attrValue;
			}
		}
		return null;
	}
	
	/**
	 * Instance method reached through getInstance. A separator is appended only when the output
	 * directory lacks one, so out and out/ both give out/_schemas with the platform separator. A
	 * null context or output directory gives an empty string.
	 */
	public String getSchemasSharedDir(GenerationContext ctx) {
		if (ctx != null) {
			String outDir = ctx.getOutputDir();
			if (outDir != null) {
				if (!outDir.endsWith(File.separator)) {
					outDir += File.separator;
				}
				return outDir + CONSTANT_SCHEMA_DIR;
			}
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * Drops the first character of _schemas, giving schemas.
	 */
	public static String  getSchemaConstantDir(){
		return CONSTANT_SCHEMA_DIR.substring(1);
	}
	
	/**
	 * Reads the helper and the mode from the context, which must be non-null, and delegates.
	 */
	public static String getWsNamespace(InterfaceGenerationWrapper intf,
			GenerationContext ctx, final boolean changeFirstCase) {
		VersioningHelper versioningHelper = ctx.getVersioningHelper();
		boolean isVersionedCtx = isVersionedContext(ctx);

		String res = getWsNamespace(intf, versioningHelper, isVersionedCtx,
				changeFirstCase);
		return res;
	}

	public static String getWsNamespace(Interface intf,
			VersioningHelper versioningHelper, boolean isVersionedCtx, final boolean changeFirstCase) {

		InterfaceGenerationWrapper intfWr = intf2wrapper(intf);
		String res = getWsNamespace(intfWr, versioningHelper, isVersionedCtx, changeFirstCase);
		return res;
	}

	/**
	 * Baseline-versioned interfaces use their full id with no suffix. Others use the interface
	 * name as suffix and the mode-dependent package. For example, an interface Orders in package
	 * a.b that is not baseline versioned yields the HTTP prefix followed by Orders.b.a.
	 */
	public static String getWsNamespace(InterfaceGenerationWrapper intf,
			VersioningHelper versioningHelper, boolean isVersionedCtx, final boolean changeFirstCase) {

		String suffix = null;
		String qualifiedName = null;

		boolean isBaselineVersioned = isBaselineVersioned(intf, versioningHelper);
		if (isBaselineVersioned) {
			// versioned according to high-level baseline versioning
			suffix = ""; // no suffix for WS namespace //$NON-NLS-1$
			qualifiedName = intf.getId();
		} else {
			// not versioned according to high-level baseline versioning
			suffix = intf.getName();
			qualifiedName = getPackageName(intf, versioningHelper,
					isVersionedCtx);
		}

		// final WS namespace
		String res = getWsNamespace(qualifiedName, suffix, changeFirstCase);
		return res;
	}

	/**
	 * Writes the scheme, then the suffix and a dot when a suffix is given, then the dot-separated
	 * parts of qualifiedName in reverse order, so a.b.c with suffix Orders gives the prefix
	 * followed by Orders.c.b.a. With changeFirstCase, the first segment written has the case of
	 * its first letter flipped. That segment is the suffix when present, else the last part of
	 * qualifiedName, so a.b.c with no suffix gives C.b.a.
	 */
	public static String getWsNamespace(String qualifiedName, String suffix, final boolean changeFirstCase) {

		StringBuilder b = new StringBuilder();
		boolean caseChanged = false;

		b.append(HTTP);

		if (suffix != null && suffix.length() > 0) {
			if (changeFirstCase) {
				suffix = changeFirstCase(suffix);
				caseChanged = true;
			}
			b.append(suffix);
			b.append(PACKAGE_SEP);
		}

		String currentPart = null;
		// x marks the end of the part not yet written. Each dot found while scanning from the end
		// emits the part after it and moves x to that dot.
		int x = qualifiedName.length();
		for (int i = x - 1; i >= 0; i--) {
			if (qualifiedName.charAt(i) == PACKAGE_SEP) {
				if (x < qualifiedName.length()) {
					b.append(PACKAGE_SEP);
				}
				currentPart = qualifiedName.substring(i + 1, x);

				if(changeFirstCase && !caseChanged && currentPart.length() > 0){
					currentPart = changeFirstCase(currentPart);
					b.append(currentPart);
					caseChanged = true;
				}else{
					b.append(currentPart);
				}
				
				x = i;
			}
		}

		// Writes the remaining leading part. When qualifiedName has no dot, this is the whole
		// name, and the loop's case change is not applied to it.
		if (x < qualifiedName.length()) {
			b.append(PACKAGE_SEP);
		}
		b.append(qualifiedName.substring(0, x));

		return b.toString();
	}
	
	/**
	 * Flips the case of the first letter: lower case becomes upper, anything else becomes lower.
	 * So orders becomes Orders and Orders becomes orders; null or empty input gives null.
	 */
	private static String changeFirstCase(String str){
		
		if(str != null && str.length() > 0){
			
			Character first = str.substring(0,1).toCharArray()[0];
			String rest = str.substring(1, str.length());
			
			if(Character.isLowerCase(first)){
				first = Character.toUpperCase(first);
			}else{
				first = Character.toLowerCase(first);
			}
			
			return first+rest;
		}
		
		return null;
	}

	/**
	 * Produces source text. Null or empty input gives null, the default service name gives the
	 * literal text null, and any other name comes back in double quotes, so Main gives "Main".
	 */
	public static String getBasedOnServiceName(String basedOnAttr) {
		if (basedOnAttr == null || basedOnAttr.length() == 0) {
			return null;
		}
		if (DEFAULT_SERVICE_NAME.equals(basedOnAttr)) {
			return NULL_STR;
		} else {
			return '\"' + basedOnAttr + '\"';
		}
	}

	/**
	 * Null or empty counts as wrapped. Otherwise only the exact text wrapped-document-literal
	 * counts, so any other value, including one with different casing, is not wrapped.
	 */
	public static boolean isWrappedStyle(String value) {
		if (value != null && value.length() > 0) {

			if ("wrapped-document-literal".equals(value)) { //$NON-NLS-1$
				return true;
			}

			return false; // value.equals(wrapped-document-bare) or
							// value.equals(rpc)
		} else {
			return true;
		}
	}
	
	/**
	 * Checks each character with the Character identifier rules; keywords are not rejected.
	 */
	public static boolean isJavaIdentifier(String str) {
		if ((str == null) || (str.length() == 0)) {
			return false;
		}
		if (!Character.isJavaIdentifierStart(str.charAt(0))) {
			return false;
		}
		for (int i=1; i<str.length(); i++) {
			if (!Character.isJavaIdentifierPart(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Drops leading characters until one can start an identifier, then removes every later
	 * character that cannot be part of one, so 9a-b becomes ab. Returns null when nothing is left.
	 */
	public static String makeJavaIdentifierCompliant(String str) {
		String newStr = str;
		if ((newStr == null) || (newStr.length() == 0)) {
			return null;
		}
		while (!Character.isJavaIdentifierStart(newStr.charAt(0))) {
			newStr = newStr.substring(1);
			if (newStr.length() == 0) {
				return null;
			}
		}
		String firstPart = ""; //$NON-NLS-1$
		String lastPart = ""; //$NON-NLS-1$
		for (int i=1; i<newStr.length(); i++) {
			if (!Character.isJavaIdentifierPart(newStr.charAt(i))) {
				firstPart = newStr.substring(0,i);
				lastPart = newStr.substring(i+1,newStr.length());
				newStr = firstPart+lastPart;
				// Stepping i back keeps the index on the character that moved into the removed
				// position.
				i--;
			}
		}
		if (newStr.length() == 0) {
			return null;
		}
		return newStr;
	}
	
	public static String getTempDirName(){
		return TEMP_DIR_NAME;
	}
	
	/**
	 * Removes braces and splits on commas, so {a.X.class, b.Y.class} gives a.X.class and
	 * b.Y.class, the second with a leading space that callers trim. Null gives an empty array.
	 */
	private static String[] prepareAnnotationClasses(String annotationValue) {
		// remove chars " {} "
		if (annotationValue != null) {
			annotationValue = annotationValue.replaceAll("[{}]", ""); //$NON-NLS-1$
			return annotationValue.split(","); //$NON-NLS-1$
		}
		return new String[0];
	}
	
	/**
	 * @param attrValue
	 * @param part
	 * @return true or false
	 */
	public static boolean isAttributeValueContains(String attrValue, String part){
		// Plain substring test; false when either argument is null.
		if(attrValue != null && part != null){
			return attrValue.contains(part);
		}
		
		return false;
	}

	/**
	 * @param style
	 * @return annotation map that contains all the annotation related info
	 */
	public static Map parseWSStyle(String style){
		
		// Splits the style on '-' and reads each part ignoring case. Document or rpc sets style,
		// literal or encoded sets use, and wrapped selects the WRAPPED parameter style, else BARE.
		// For wrapped-document-literal the map holds DOCUMENT, LITERAL and WRAPPED. Unknown parts
		// are ignored, and later parts override earlier ones. Absent parts leave their key
		// missing, except parameterStyle. A null style throws NullPointerException.
		HashMap retMap = new HashMap();
		
		String[] styleParts = getSplitStrings(style, "-"); //$NON-NLS-1$
		
		boolean wrapped = false;
		for(String part : styleParts){
			if(part.equalsIgnoreCase("wrapped")){ //$NON-NLS-1$
				wrapped = true;
			}else if(part.equalsIgnoreCase("document")){ //$NON-NLS-1$
				retMap.put("style", SOAPBinding.Style.DOCUMENT); //$NON-NLS-1$
			}else if(part.equalsIgnoreCase("rpc")){ //$NON-NLS-1$
				retMap.put("style", SOAPBinding.Style.RPC); //$NON-NLS-1$
			}else if(part.equalsIgnoreCase("literal")){ //$NON-NLS-1$
				retMap.put("use", SOAPBinding.Use.LITERAL); //$NON-NLS-1$
			}else if(part.equalsIgnoreCase("encoded")){ //$NON-NLS-1$
				retMap.put("use", SOAPBinding.Use.ENCODED); //$NON-NLS-1$
			}
		}
		
		if(wrapped){
			retMap.put("parameterStyle", SOAPBinding.ParameterStyle.WRAPPED); //$NON-NLS-1$
		} else {
			retMap.put("parameterStyle", SOAPBinding.ParameterStyle.BARE); //$NON-NLS-1$
		}
		
		return retMap;
	}
	
	
	/**
	 * Parses an attribute String into annotations. StringTokenizer treats every character of
	 * annotSeparator as a delimiter and skips empty tokens. Each token is then split by
	 * valueSeparator, as a regex, into name and value; pieces after the second are ignored. With
	 * separators # and =, the text A=x#B yields A with value x and B with an empty value. Input
	 * that is not a String gives an empty array.
	 */
	public static Annotation[] getCustomAnnotationsFromAttribute(Object value, String annotSeparator, String valueSeparator) {
		List<Annotation> annotationList = new ArrayList<Annotation>();
		
		if (!(value instanceof String)) {
			return new Annotation[0];
		}
		
		String attrValue = (String)value;
		if (attrValue.length() > 0) {
			StringTokenizer tokenizer = new StringTokenizer(attrValue, annotSeparator);
			Annotation currentAnnotation = null;
			// tokenize for separate annotation
		
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				String[] annotationStrings = token.split(valueSeparator);
				if (annotationStrings == null) {
					continue;
				}

				// A token starting with the value separator leaves an empty name, which raises
				// CoreRuntimeException just like a missing one.
				if (annotationStrings.length > 1) {
					String annotationName = annotationStrings[0];
					if (annotationName == null || annotationName.length() == 0) {
						throw new CoreRuntimeException(LStr.make("msgAttributeAnnotatiopnDataCorrupted", value).toString());
					}
		
					String annotationValue = annotationStrings[1];
					currentAnnotation = new Annotation();
					currentAnnotation.setName(annotationName);
					currentAnnotation.setValue(annotationValue);
					annotationList.add(currentAnnotation);
				}
				
				else if (annotationStrings.length == 1) {
					String annotationName = annotationStrings[0];
					if (annotationName == null || annotationName.length() == 0) {
						throw new CoreRuntimeException(LStr.make("msgAttributeAnnotatiopnDataCorrupted", value).toString());
					}
		
					String annotationValue = ""; //$NON-NLS-1$
					currentAnnotation = new Annotation();
					currentAnnotation.setName(annotationName);
					currentAnnotation.setValue(annotationValue);
					annotationList.add(currentAnnotation);
				}
			}
		}	

		return annotationList.toArray(new Annotation[0]);
	}
	
	/**
	 * Flattens the parsed annotations into name, value pairs, so n annotations give an array of 2n
	 * strings.
	 */
	public static String[] getCustomAnnotationsValueFromAttr(Object value, String annotSeparator, String valueSeparator) {
		Annotation[] annotations = getCustomAnnotationsFromAttribute(value, annotSeparator, valueSeparator);
		List<String> returnValues = new ArrayList<String>();
		for (Annotation annot:annotations) {
			String annotName = annot.getName();
			String annotValue = annot.getValue();
			if (value == null) {
				value = ""; //$NON-NLS-1$
			}
			returnValues.add(annotName);
			returnValues.add(annotValue);
		}

		return returnValues.toArray(new String[0]);
	}

	/**
	 * Builds the service endpoint interface name from the JWS package with no vendor, so interface
	 * Orders in package P gives P.ws.orders.OrdersSEI.
	 */
	public static String getSeiClassName(InterfaceGenerationWrapper intf, GenerationContext ctx) {
		String pkg = AIFGenerationUtils.getJwsPackage(intf, ctx, ""); //$NON-NLS-1$
		String clsName = pkg + "." + intf.getName() + "SEI"; //$NON-NLS-1$ //$NON-NLS-2$
		return clsName;
	}
	
	/**
	 * Appends .ws., then the vendor and a dot when one is given, then the lower-cased interface
	 * name. When the name is already all lower case, the suffix is doubled with a case-flipped
	 * copy, so orders gives ordersOrders while Orders gives orders. This way the segment never
	 * equals the interface name.
	 */
	public static String getJwsPackage(InterfaceGenerationWrapper intf, GenerationContext ctx, String vendor) {
		String res = getPackageName(intf, ctx);
		res += ".ws."; //$NON-NLS-1$
		if (!ArgUtil.isEmptyStr(vendor)) {
			res += vendor + '.';
		}
		String intfName = intf.getName();
		String pkgSuffix = intfName.toLowerCase();
		if (intfName.equals(pkgSuffix)) {
			pkgSuffix = pkgSuffix + changeFirstCase(intfName);
		}
		res += pkgSuffix;
		return res;
	}
	
	/**
	 * The method returns all the roles attached to the given interfaces
	 * 
	 * @param project
	 * @param singleInterface
	 */
	public static String[] getUniqueRoleNames4InterfaceRoles(AifProjectGenerationWrapper project, InterfaceGenerationWrapper singleInterface) {
		// Collects the distinct role names of interfaces whose hasRole attribute reads as true
		// through Boolean.parseBoolean, so a Boolean true or the text true in any case counts.
		// With a project, every project interface is scanned; otherwise only the given one.
		Set<String> uniquRoles = new HashSet<String>();
		InterfaceGenerationWrapper[] interfaces = getCurrentModelInterfaces(project, singleInterface);
		// get all roles that are attached to interface(s)
		if (interfaces != null) {
			for (InterfaceGenerationWrapper intf : interfaces) {
				String roleName = String.valueOf(intf.getAttributes().get("roleName")); //$NON-NLS-1$
				boolean hasRole = Boolean.parseBoolean(String.valueOf(intf.getAttributes().get("hasRole"))); //$NON-NLS-1$
				if (hasRole) {
					uniquRoles.add(roleName);
				}
			}
		}
		return uniquRoles.toArray(new String[0]);
	}
	
	/**
	 * The method returns all the roles attached to operations of the given interfaces
	 * 
	 * @param project
	 * @param singleInterface
	 */
	public static String[] getUniqueRoleNames4OperationRoles(AifProjectGenerationWrapper project, InterfaceGenerationWrapper singleInterface) {
		// Same rules as the interface variant, applied to every operation of each interface in
		// scope.
		Set<String> uniquRoles = new HashSet<String>();
		InterfaceGenerationWrapper[] interfaces = getCurrentModelInterfaces(project, singleInterface);
		// get all roles that are attached to operation(s)
		if (interfaces != null) {
			for (InterfaceGenerationWrapper intf : interfaces) {
				if (intf.getOperations() != null) {
					for (OperationGenerationWrapper op : intf.getOperations()) {
						String roleName = String.valueOf(op.getAttributes().get("roleName")); //$NON-NLS-1$
						boolean hasRole = Boolean.parseBoolean(String.valueOf(op.getAttributes().get("hasRole"))); //$NON-NLS-1$
						if (hasRole) {
							uniquRoles.add(roleName);
						}
					}
				}
			}
		}
		return uniquRoles.toArray(new String[0]);
	}

	/**
	 * The method returns all the roles attached to operations of the given
	 * InterfaceGenerationWrapper or AifProjectGenerationWrapper the return
	 * value is a set of entries, each entry key is a roleName and the entry
	 * values are the jndiNames of the ejb interfaces who has this role defined
	 * on its level or operations level
	 * 
	 * @param wrapper
	 *            this can be an InterfaceGenerationWrapper or
	 *            AifProjectGenerationWrapper
	 * 
	 * @return Set of enteries for each role
	 */
	public static Set<Map.Entry<String, EjbRoleEntry>> getUniqueEjbRoleNames(BasicGenerationWrapper wrapper,
			GenerationContext ctx) {

		// Maps each role name to an entry holding the distinct JNDI names of the interfaces that
		// declare the role, either themselves or on any of their operations. The JNDI names go
		// through the context's versioning. A wrapper that is neither a project nor an interface
		// gives null, and null interfaces are skipped.
		InterfaceGenerationWrapper[] interfaces = null;

		if (wrapper instanceof AifProjectGenerationWrapper) {
			interfaces = ((AifProjectGenerationWrapper) wrapper).getInterfaces();
		} else if (wrapper instanceof InterfaceGenerationWrapper) {
			interfaces = new InterfaceGenerationWrapper[] { (InterfaceGenerationWrapper) wrapper };
		} else {
			return null; // should not reach this point
		}
		// for each role keep the EjbRoleEntry with its jndi names
		Map<String, EjbRoleEntry> ejbRolesMap = new HashMap<String, EjbRoleEntry>();

		if (interfaces != null) {
			for (InterfaceGenerationWrapper intf : interfaces) {
				if (intf != null) {
					// get the interface role
					if (hasRole(intf)) {
						String roleName = getEjbRoleName(intf);
						addEjbRole(ctx, ejbRolesMap, intf, roleName);
					}

					// get all roles that are attached to operation(s)
					if (intf.getOperations() != null) {
						for (OperationGenerationWrapper op : intf.getOperations()) {
							if (hasRole(op)) {
								String roleName = getEjbRoleName(op);
								addEjbRole(ctx, ejbRolesMap, intf, roleName);
							}
						}
					}
				}
			}
		}
		return ejbRolesMap.entrySet();
	}

	/**
	 * @param wrapper
	 *            can be operation or Interface generation wrapper
	 * 
	 * @return the roleName value from the operation or interface attributes
	 */
	private static String getEjbRoleName(BasicGenerationWrapper wrapper) {
		String roleName = String.valueOf(wrapper.getAttributes().get("roleName")); //$NON-NLS-1$
		return roleName;
	}

	/**
	 * @param wrapper
	 *            can be operation or Interface generation wrapper
	 * 
	 * @return hasRole from the operation Or interface attributes
	 */
	private static boolean hasRole(BasicGenerationWrapper wrapper) {
		boolean hasRole = Boolean.parseBoolean(String.valueOf(wrapper.getAttributes().get("hasRole"))); //$NON-NLS-1$
		return hasRole;
	}

	/**
	 * @param ctx
	 * @param ejbRolesMap
	 *            a map where roleName value is the key, and it's value is a
	 *            class EjbRoleEntry contains all needed information regarding
	 *            this role
	 * 
	 * @param intf
	 *            generation wrapper for the interface .i.e
	 *            InterfaceGenerationWrapper
	 * @param roleName
	 *            the roleName to add to ejbRolesMap
	 */
	private static void addEjbRole(GenerationContext ctx, Map<String, EjbRoleEntry> ejbRolesMap,
			InterfaceGenerationWrapper intf, String roleName) {
		// Empty role names are ignored. An existing entry is reused so JNDI names accumulate, and
		// addJndiName drops repeats.
		if (roleName != null && roleName.length() > 0) {
			EjbRoleEntry entry = ejbRolesMap.get(roleName);
			if (entry == null) {
				entry = new EjbRoleEntry();
				entry.setRoleName(roleName);
			}
			// add the jndiName
			String jndiName = getJndiName(intf, ctx);
			entry.addJndiName(jndiName);
			ejbRolesMap.put(roleName, entry);
		}
	}

	/**
	 * Utility method returns the array of interfaces participating in the
	 * current model
	 * 
	 * @param project
	 * @param intf
	 * @return all or one interface for the current model
	 */
	public static InterfaceGenerationWrapper[] getCurrentModelInterfaces(AifProjectGenerationWrapper project,
			InterfaceGenerationWrapper intf) {
		// A non-null project always wins over the single interface.
		InterfaceGenerationWrapper[] interfaces = new InterfaceGenerationWrapper[] { intf };
		// use all project interfaces when a project is given
		if (project != null) {
			interfaces = project.getInterfaces();
		}
		return interfaces;
	}

	/**
	 * A service id has the form interfaceId:serviceName and is split at the first ':', so
	 * p.Orders:Main names service Main of interface p.Orders. An empty id gives null. A missing or
	 * leading ':', a null interface from the repository, or an unknown service name raises
	 * IllegalArgumentException.
	 */
	public static Service getServiceById(GenerationContext ctx, String serviceId) throws RepositoryException {
		Service res = null;
		if (ArgUtil.isEmptyStr(serviceId)) {
			return null;
		}
		int x = serviceId.indexOf(SERVICE_ID_SEP);
		if (x <= 0) {
			throw new IllegalArgumentException(LStr.make("expInvalidServiceId", serviceId).toString()); //$NON-NLS-1$
		}
		String intfId = serviceId.substring(0, x);
		String svcName = serviceId.substring(x + 1);
		FileRepository rep = ctx.getRepository();
		Interface intf = rep.loadInterface(intfId);
		if (intf == null) {
			throw new IllegalArgumentException(LStr.make("expInvalidServiceIdNoInterface",//$NON-NLS-1$
					serviceId, intfId).toString());
		}
		Service[] svcs = intf.getServices();
		for (Service svc : svcs) {
			// The first service whose name matches exactly wins.
			if (svc.getName().equals(svcName)) {
				res = svc;
				break;
			}
		}
		if (res == null) {
			throw new IllegalArgumentException(LStr.make("expInvalidServiceIdNoService", serviceId, svcName, //$NON-NLS-1$
					intfId).toString());
		}
		return res;
	}

	/**
	 * Returns all ejb services which is specified in some webservice (can be
	 * local or remote).
	 * 
	 * @param ctx
	 *            the context of the generatin
	 * @param intfs
	 * @return array of the ejb services.
	 * @throws RepositoryException
	 */
	public static EjbService[] getWebEjbReferences(GenerationContext ctx, List<InterfaceGenerationWrapper> intfs)
			throws RepositoryException {
		// Gathers the ';' lists in each interface's EjbReferences attribute and removes duplicates
		// through map keys, then resolves each id with getServiceById. Every id must name an
		// EjbService, as the result is cast, and the output follows HashMap key order.
		EjbService[] res = null;
		Map<String, String> refs = new HashMap<String, String>();
		for (InterfaceGenerationWrapper intf : intfs) {
			String ejbRefsList = (String) intf.getAttributes().get("EjbReferences"); //$NON-NLS-1$
			if (!ArgUtil.isEmptyStr(ejbRefsList)) {
				String[] ejbRefs = AIFGenerationUtils.getSeperatedStringAsArray(ejbRefsList);
				if (ejbRefs != null) {
					for (String ejbRef : ejbRefs) {
						refs.put(ejbRef, ejbRef);
					}
				}
			}
		}
		List<EjbService> ejbSvcList = new ArrayList<EjbService>();
		for (String ref : refs.keySet()) {
			EjbService ejbSvc = (EjbService) AIFGenerationUtils.getServiceById(ctx, ref);
			ejbSvcList.add(ejbSvc);
		}
		res = new EjbService[ejbSvcList.size()];
		ejbSvcList.toArray(res);
		return res;
	}

	/**
	 * Role entry for descriptors; its JNDI names are kept unique, in insertion order.
	 */
	public static class EjbRoleEntry {
		String roleName;
		List<String> jndiNames = new ArrayList<String>();

		public String getRoleName() {
			return roleName;
		}

		public void setRoleName(String roleName) {
			this.roleName = roleName;
		}

		public String[] getJndiNames() {
			return jndiNames.toArray(new String[0]);
		}

		public void addJndiName(String jndiName) {
			if (!jndiNames.contains(jndiName)) {
				jndiNames.add(jndiName);
			}
		}

		/**
		 * Each JNDI name is followed by a space, the last one included, so names a and b give "a b
		 * " with a trailing space.
		 */
		public String getJndiNamesStr() {
			StringBuilder sb = new StringBuilder();
			for (String jndiName : getJndiNames()) {
				sb.append(jndiName).append(" ");
			}
			return sb.toString();
		}

	}
	
}

package com.mellano.aif.repository.importer;

import mellano.awsi.common.ServiceInfo;
import mellano.awsi.tools.wsdl.ProxyClassDescription;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.consumer.jaxws.JaxWsProxy;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * The WSDLImportingContext is the working container for all constituents of a
 * WSDL importing process. It is handed from one importer step to the next
 * while the steps are processed.
 */
public class WSDLImportingContext {
	/**
	 * The logger used to log information
	 */
	protected final static Logger log = Logger.getLogger(WsdlImporter.class
			.getName());

	/**
	 * A mapping of a class to its description
	 */
	protected Map<Class, ProxyClassDescription> proxyClassDescriptionMap = new HashMap<Class, ProxyClassDescription>();

	/**
	 * Location in the system of the WSDL
	 */
	protected File wsdlFile = null;

	/**
	 * The wsdl file to import
	 */
	protected URI wsdlFileOriginal = null;

	/**
	 * Specifies the InterfaceID of a WSDL
	 */
	protected String interfaceId = null;

	/**
	 * A mapping between a service and its bindings
	 */
	protected Map portTypeAndBindingBySvc = null;

	/**
	 * Indication whether Header exists in the WSDL signature
	 */
	protected boolean headerFlag = false;

	/**
	 * Flag specifying whether the WSDL to import has been defined with a
	 * Document Literal Non-Wrapper style
	 */
	protected boolean isNoWrap = false;

	/**
	 * Flag giving indication of whether a service is remote or not
	 */
	protected boolean isRemote = false;

	/**
	 * Flag indicating if using old 'arg[x]' naming for header parameter Types
	 */
	protected boolean isOldHeaderParamName = false;

	/**
	 * List of used consumer vendors
	 */
	protected List<JaxWsProxy.JaxWsVendor> vendors;

	/**
	 * The next operation step required to execute the building of the WSDL
	 * imported results project
	 */
	protected ImporterStep step;

	/**
	 * Storage of the original ClassLoader (pre) WSDL importer insertion.
	 */
	protected ClassLoader originalClassLoader;

	/**
	 * The class name of the Platform specific compiler
	 */
	protected String compilerClassName;

	/**
	 * The temporary folder to be used for generated imported wsdl dependent
	 * classes
	 */
	protected File tempGenFolder;

	/**
	 * The folder to be used for the storing the AIF importer output ( normally
	 * $AIF/out)
	 */
	protected File aifOutFolder;

	/**
	 * The root folder of the AIF product. ( $AIF)
	 */
	protected File aifRootFolder;

	/**
	 * The extra classpath URLs that should be added to the importer classpath
	 */
	protected URL[] extClasspath;

	/**
	 * Encapsulation of all output relevant to the AIF WSDL importing process.
	 */
	protected WsdlImporterResult result;

	/**
	 * A collection of pointers to all of the (final) generated consumer jar
	 * files, per vendor
	 */
	protected Map<JaxWsProxy.JaxWsVendor, File> consumerJarFile = new HashMap<JaxWsProxy.JaxWsVendor, File>();

	/**
	 * A collection of pointers to jar files acting as temporary holders of a
	 * vendor consumer jar file
	 */
	protected Map<JaxWsProxy.JaxWsVendor, File> tempConsumerJarFiles = new HashMap<JaxWsProxy.JaxWsVendor, File>();

	/**
	 * Classes that needs to be contained in the consumer jar file
	 */
	protected Set<Class> classesToImport = new HashSet<Class>();

	/**
	 * The importer processing this WSDLImportingContext
	 */
	protected WsdlImporter importer;

	/**
	 * The context for JAXWS
	 */
	protected JaxWsWsdlImportingContext jaxwsContext;

	/**
	 * The Importer that processing this context
	 * 
	 * @return The Importer that processing this context
	 */
	public WsdlImporter getImporter() {
		return importer;
	}

	/**
	 * Sets the Importer that processing this context
	 * 
	 * @param importer
	 *            The Importer that processing this context
	 */
	public void setImporter(final WsdlImporter importer) {
		this.importer = importer;
	}

	/**
	 * Adds a class required to be imported to this context
	 * 
	 * @param clz
	 *            A class required to be imported to this context
	 */
	public void addClassToImport(final Class clz) {
		if (clz != null) {
			// The set ignores a class that is already present, so repeated adds are harmless.
			classesToImport.add(clz);
		}
	}

	/**
	 * Adds a class required to be imported to this context along with its
	 * description
	 * 
	 * @param clz
	 *            A class required to be imported to this context
	 * 
	 * @param desc
	 *            A description of the added class
	 */
	public void addClassToImport(final Class clz,
			final ProxyClassDescription desc) {
		// A null class is ignored, and so is the description that comes with it.
		if (clz != null) {
			classesToImport.add(clz);
		}
		// The description is stored only when both arguments are non-null. Adding the same class
		// again keeps a single set entry but replaces its earlier description.
		if (clz != null && desc != null) {
			addProxyClassDescription(desc, clz);
		}
	}

	/**
	 * Retrieves all the classes required to be imported along with this context
	 * 
	 * @return All the classes required to be imported along with this context
	 */
	public Set<Class> getClassesToImport() {
		// This returns the live set, so classes added or removed by a caller change what this
		// context holds.
		return classesToImport;
	}

	/**
	 * Retrieves the generated consumer jar of the given vendor
	 * 
	 * @param vendorType
	 *            The vendor of the consumer jar
	 * @return The consumer jar, or null if none was added for the vendor
	 */
	public File getConsumerGeneratedJar(final JaxWsProxy.JaxWsVendor vendorType) {
		// A null result can mean either no entry for the vendor or an entry stored as null.
		return consumerJarFile.get(vendorType);
	}

	/**
	 * Stores the generated consumer jar of the given vendor
	 * 
	 * @param vendorType
	 *            The vendor of the consumer jar
	 * @param jar
	 *            The consumer jar
	 * @return The jar previously stored for the vendor, or null
	 */
	public File addConsumerGeneratedJar(
			final JaxWsProxy.JaxWsVendor vendorType, final File jar) {
		// Each vendor holds one jar. Adding a second jar for a vendor replaces the first, and the
		// replaced file is returned.
		return consumerJarFile.put(vendorType, jar);
	}

	/**
	 * @return true if any generated consumer jar was added
	 */
	public boolean hasAnyConsumerGeneratedJar() {
		// HashMap accepts null values, so a vendor stored with a null jar still makes this true.
		return !consumerJarFile.isEmpty();
	}

	/**
	 * Retrieves the temporary consumer jar of the given vendor
	 * 
	 * @param vendorType
	 *            The vendor of the consumer jar
	 * @return The temporary consumer jar, or null if none was added for the
	 *         vendor
	 */
	public File getTempConsumerGeneratedJar(
			final JaxWsProxy.JaxWsVendor vendorType) {
		return tempConsumerJarFiles.get(vendorType);
	}

	/**
	 * Stores the temporary consumer jar of the given vendor
	 * 
	 * @param vendorType
	 *            The vendor of the consumer jar
	 * @param jar
	 *            The temporary consumer jar
	 * @return The jar previously stored for the vendor, or null
	 */
	public File addTempConsumerGeneratedJar(
			final JaxWsProxy.JaxWsVendor vendorType, final File jar) {
		// Each vendor holds one temporary jar. A later add replaces the earlier one and returns
		// it.
		return tempConsumerJarFiles.put(vendorType, jar);
	}

	/**
	 * @return true if any temporary consumer jar was added
	 */
	public boolean hasAnyTempConsumerGeneratedJar() {
		// As with the final jars, an entry stored with a null file still counts here.
		return !tempConsumerJarFiles.isEmpty();
	}

	/**
	 * The folder to be used for the storing the AIF importer output ( normally
	 * $AIF/out) The same as getAifOutFolder
	 * 
	 * @return File the aifOutFolder.
	 */
	public File getGenFolder() {
		// This reads the same field as getAifOutFolder, so a value set through either setter is
		// seen by both getters.
		return aifOutFolder;
	}

	/**
	 * The folder to be used for the storing the AIF importer output ( normally
	 * $AIF/out) The same as setAifOutFolder
	 * 
	 * @param genFolder
	 *            The aifOutFolder to set.
	 */
	public void setGenFolder(final File genFolder) {
		// This writes the same field as setAifOutFolder. The last call through either setter wins.
		aifOutFolder = genFolder;
	}

	/**
	 * The folder to be used for the storing the AIF importer output ( normally
	 * $AIF/out)
	 * 
	 * @return File the aifOutFolder.
	 */
	public File getAifOutFolder() {
		return aifOutFolder;
	}

	/**
	 * The folder to be used for the storing the AIF importer output ( normally
	 * $AIF/out)
	 * 
	 * @param aifOutFolder
	 *            The aifOutFolder to set.
	 */
	public void setAifOutFolder(final File aifOutFolder) {
		this.aifOutFolder = aifOutFolder;
	}

	/**
	 * Sets the result of the WSDL importing process
	 * 
	 * @param result
	 *            The result of the WSDL importing process
	 */
	public void setResult(final WsdlImporterResult result) {
		this.result = result;
	}

	/**
	 * Retrieves the result of the WSDL importing process
	 * 
	 * @return The result of the WSDL importing process
	 */
	public WsdlImporterResult getResult() {
		return result;
	}// end getResult

	/**
	 * The temporary folder to be used for generated imported wsdl dependent
	 * classes
	 * 
	 * @return File the tempGenFolder.
	 */
	public File getTempGenFolder() {
		return tempGenFolder;
	}

	/**
	 * The temporary folder to be used for generated imported wsdl dependent
	 * classes
	 * 
	 * @param tempGenFolder
	 *            The tempGenFolder to set.
	 */
	public void setTempGenFolder(final File tempGenFolder) {
		this.tempGenFolder = tempGenFolder;
	}// end setTempGenFolder

	/**
	 * Set extra classpath URLs that should be added to the importer classpath
	 * 
	 * @param extClasspath
	 *            The URLs array to add to the existing classpath
	 */
	public void setExtClasspath(final URL[] extClasspath) {
		// The array reference is kept as given, not copied.
		this.extClasspath = extClasspath;
	}// end setExtClasspath

	/**
	 * Retrieve the entire list of URL forming the additional (extra) classpath
	 * 
	 * @return The URLs array to add to the existing classpath
	 */
	public URL[] getExtClasspath() {
		// This returns the array as it was stored, so changes a caller makes to its elements are
		// seen by every later reader.
		return extClasspath;
	}// end getExtClasspath

	/**
	 * Defines the class name of the Platform specific compiler
	 * 
	 * @param compilerClassName
	 *            The class name of the Platform specific compiler
	 */
	public void setCompilerClassName(final String compilerClassName) {
		this.compilerClassName = compilerClassName;
	}// end setCompilerClassName

	/**
	 * Retrieves the class name of the Platform specific compiler
	 * 
	 * @return The class name of the Platform specific compiler
	 */
	public String getCompilerClassName() {
		return compilerClassName;
	}// end getCompilerClassName

	/**
	 * Defines the original classloader of the platform
	 * 
	 * @param originalClassLoader
	 *            The original classloader of the platform
	 */
	public void setOriginalClassLoader(final ClassLoader originalClassLoader) {
		// This keeps the loader given here so it can be read back later, independent of any loader
		// the importer installs in the meantime.
		this.originalClassLoader = originalClassLoader;
	}// end setOriginalClassLoader

	/**
	 * Retrieves the original classloader of the platform
	 * 
	 * @return The original classloader of the platform
	 */
	public ClassLoader getOriginalClassLoader() {
		return originalClassLoader;
	}// end getOriginalClassLoader

	/**
	 * Defines the next operation step of the WSDL importer process
	 * 
	 * @param step
	 *            operation step of the WSDL importer process
	 */
	public void setNextStep(final ImporterStep step) {
		// Passing null ends the step chain after the current step.
		this.step = step;
	}

	/**
	 * Denotation of the presence of addition steps in the WSDL importing
	 * process
	 * 
	 * @return <True> if there are more steps to process, <False> otherwise
	 */
	public boolean hasMoreSteps() {
		// This is true only while a step is pending. process clears the step each time, so a false
		// value means the last step set no follow-up.
		return (step != null);
	}// end hasMoreSteps

	/**
	 * Processes the current step of the WSDL importing process. The step is
	 * cleared before it runs, so that the step itself may define the next one.
	 * 
	 * @throws Exception
	 *             an exception occurring during the step processing
	 */
	public void process() throws Exception {
		// The step is read and cleared before it runs, so the step itself can call setNextStep to
		// chain the next one. If it sets nothing, hasMoreSteps turns false and the loop ends. If
		// it throws, no step is left pending. Only call this while hasMoreSteps is true: with no
		// step set, step.getClass() throws a NullPointerException.
		final ImporterStep step = this.step;
		this.step = null;

		// LOG ImporterStep start
		final String name = step.getClass().getName();

		// The guard skips building the message array when DEBUG logging is off. The same
		// "msgWSDLImporterStep" key is used for the start and end messages, and only the second
		// argument differs.
		if (log.isLoggable(LogLevel.DEBUG)) {
			log.log(LogLevel.DEBUG, LStr.make("msgWSDLImporterStep", new Object[] {
							name, "started" }));
		}
		// Exceptions from the step propagate to the caller unchanged, so the "ended" message is
		// only logged for steps that complete.
		step.process(this);

		// LOG ImporterStep end
		if (log.isLoggable(LogLevel.DEBUG)) {
			log.log(LogLevel.DEBUG, LStr.make("msgWSDLImporterStep", new Object[] {
							name, "ended" }));
		}
	}// end process

	/**
	 * Setter for the list of the vendors.
	 * @param vendorList The list of consumers (clients) vendor requested to be produced by the WSDL importer process
	 */
	public void setVendorList(final List<JaxWsProxy.JaxWsVendor> vendorList) {
		vendors = vendorList;
	}// end setVendorList

	/**
	 * Getter for the list of the vendors.
	 * @return The list of consumers (clients) vendor requested to be produced by the WSDL importer process
	 */
	public List<JaxWsProxy.JaxWsVendor> getVendorList() {
		// The list is returned as stored, and it may be null when no vendor list was set.
		return vendors;
	}// end getVendorList

	/**
	 * Denotation of the presence of a non-empty vendor list in the WSDL
	 * importing process.
	 * 
	 * @return <True> if there is a vendor list, <False> otherwise
	 */
	public boolean hasVendors() {
		// A null list and an empty list are both treated as "no vendors".
		return (vendors != null && vendors.size() > 0);
	}// end hasVendors

	/**
	 * Sets the IsOldHeaderParamName flag indicating the generation of oldstyle headers of the form:<br>
	 * <b>arg<i>x</i></b> where:  <i>x </i> = 1...number of headers
	 * rather than using the mapped JAXWS naming convention string (i.e. getter and setters)
	 * @param isOldHeaderParamName The IsOldHeaderParamName flag 
	 */
	public void setOldHeaderParamName(final boolean isOldHeaderParamName) {
		this.isOldHeaderParamName = isOldHeaderParamName;
	}// end setOldHeaderParamName

	/**
	 * Gets the IsOldHeaderParamName flag indicating the generation of oldstyle headers of the form:<br>
	 * <b>arg<i>x</i></b> where:  <i>x </i> = 1...number of headers
	 * rather than using the mapped JAXWS naming convention string (i.e. getter and setters)
	 * @return The IsOldHeaderParamName flag 
	 */
	public boolean isOldHeaderParamName() {
		return isOldHeaderParamName;
	}// end isOldHeaderParamName

	/**
	 * Returns true if the operation has no wrap
	 * 
	 * @return true if the operation has no wrap
	 */
	public boolean isNoWrap() {
		return isNoWrap;
	}// end isNoWrap

	/**
	 * Defines if the request has no wrap
	 * 
	 * @param isNoWrap
	 *            True if the request has no wrap
	 */
	public void setNoWrap(final boolean isNoWrap) {
		this.isNoWrap = isNoWrap;
	}// end setNoWrap

	/**
	 * Checks if its a remote
	 * 
	 * @return true if remote
	 */
	public boolean isRemote() {
		return isRemote;
	}// end isRemote

	/**
	 * Defines if remote
	 * 
	 * @param isRemote
	 *            True to mark as remote
	 */
	public void setRemote(final boolean isRemote) {
		this.isRemote = isRemote;
	}// end setRemote

	/**
	 * Retrieves the port types and binding by service.
	 * 
	 * @return portTypeAndBindingBySvc
	 */
	public Map getPortTypeAndBindingBySvc() {
		return portTypeAndBindingBySvc;
	}// end getPortTypeAndBindingBySvc

	/**
	 * Defines if has more then one service
	 * 
	 * @return True is has more then one service
	 */
	public boolean hasMoreServices() {
		// This is true only for two or more entries. A null map, an empty map and a single service
		// all give false.
		return (portTypeAndBindingBySvc != null) ? (portTypeAndBindingBySvc
				.size() > 1) : false;
	}// end hasMoreServices

	/**
	 * Defines if has header
	 * 
	 * @return headerFlag true if has header
	 */
	public boolean hasHeader() {
		return headerFlag;
	}// end hasHeader

	/**
	 * Marks the existence of a Header used in the wsdl
	 * 
	 * @param flag
	 *            True indicates a header used in the wsdl
	 */
	public void setHeader(final boolean flag) {
		this.headerFlag = flag;
	}// end setHeader

	/**
	 * Storage of the key-value pair of port types and binding by all the
	 * services
	 * 
	 * @param portTypeAndBindingBySvc
	 *            Key-value pairs of port types and binding by service
	 */
	public void setPortTypeAndBindingBySvc(final Map portTypeAndBindingBySvc) {
		// The map reference is kept as given, so changes to it later show in hasMoreServices.
		this.portTypeAndBindingBySvc = portTypeAndBindingBySvc;
	}// end setPortTypeAndBindingBySvc

	/**
	 * Retrieval of the interface id
	 * 
	 * @return Interface id
	 */
	public String getInterfaceId() {
		return interfaceId;
	}// end getInterfaceId

	/**
	 * Sets the interface id
	 * 
	 * @param interfaceId
	 *            the interface Id
	 */
	public void setInterfaceId(final String interfaceId) {
		this.interfaceId = interfaceId;
	}// end setInterfaceId

	/**
	 * Retrieves the wsdl file
	 * 
	 * @return wsdlFile
	 */
	public File getWsdlFile() {
		return wsdlFile;
	}// end getWsdlFile

	/**
	 * Assigns the value to the wsdlFile.
	 * 
	 * @param wsdlFile
	 *            the file to set
	 */
	public void setWsdlFile(final File wsdlFile) {
		this.wsdlFile = wsdlFile;
	}// end setWsdlFile

	/**
	 * @return the wsdlFileOriginal
	 */
	public URI getWsdlFileOriginal() {
		return wsdlFileOriginal;
	}

	/**
	 * @param wsdlFileOriginal
	 *            the wsdlFileOriginal to set
	 */
	public void setWsdlFileOriginal(final URI wsdlFileOriginal) {
		this.wsdlFileOriginal = wsdlFileOriginal;
	}

	/**
	 * Getter for the Proxy class description of the given class
	 * 
	 * @param clz
	 *            the class the description was added for
	 * @return the proxyClassDescription, or null if none was added
	 */
	public ProxyClassDescription getProxyClassDescription(final Class clz) {
		return proxyClassDescriptionMap.get(clz);
	}

	/**
	 * @return the service QName of the given class, or null if no service
	 *         info is known for it
	 */
	public QName getServiceQName(final Class clz) {
		// A null result covers both a missing service info and a class with no description.
		final ServiceInfo serviceInfo = getServiceInfo(clz);
		if (serviceInfo != null) {
			return serviceInfo.getServiceQName();
		}
		return null;
	}

	/**
	 * @return the service info of the class described by the proxy class
	 *         description of the given class, or null
	 */
	public ServiceInfo getServiceInfo(final Class clz) {
		// This returns null when the class has no description or the description has no proxy
		// class. The lookup uses the class described by the proxy, not the key class itself.
		ServiceInfo serviceInfo = null;
		final ProxyClassDescription desc = getProxyClassDescription(clz);
		if (desc != null && desc.getWsProxyClass() != null) {
			serviceInfo = ServiceInfo.getServiceInfo(desc.getWsProxyClass()
					.getDescribedClass());
		}
		return serviceInfo;
	}

	/**
	 * Maps a class to its proxy class description
	 * 
	 * @param proxyClassDescription
	 *            the description of the class
	 * @param key
	 *            the described class
	 */
	protected void addProxyClassDescription(
			final ProxyClassDescription proxyClassDescription, final Class key) {
		// The map is keyed by Class, so each class has at most one description and a later put
		// overwrites the earlier one.
		this.proxyClassDescriptionMap.put(key, proxyClassDescription);
	}

	/**
	 * @param aifRootFolder
	 *            The aifRootFolder to set.
	 */
	public void setAifRootFolder(final File aifRootFolder) {
		this.aifRootFolder = aifRootFolder;
	}// end setAifRootFolder

	/**
	 * @return Returns the aifRootFolder.
	 */
	public File getAifRootFolder() {
		return aifRootFolder;
	}// end getAifRootFolder

	/**
	 * This may return null until a JAX-WS context has been set.
	 */
	public JaxWsWsdlImportingContext getJaxwsContext() {
		return jaxwsContext;
	}

	public void setJaxwsContext(JaxWsWsdlImportingContext jaxwsContext) {
		this.jaxwsContext = jaxwsContext;
	}
}

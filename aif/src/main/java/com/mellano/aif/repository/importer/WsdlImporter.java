/*
 * Imports a WSDL into the interface model by filling a WSDLImportingContext with the caller's
 * options and this importer, then running the context's chain of steps, starting with
 * HandleWSDLLocationStep, until none remain. While the steps run, a system property is forced on.
 * Afterwards the property, the Axis default class loader and the compiler property are restored,
 * and the temporary generation folder is deleted. The protected and static helpers derive service
 * names, proxy class names, services, bindings and parameter names for a generated class. They
 * look first at the ProxyClassDescription the context holds for that class and fall back to its
 * javax.jws.WebService annotation.
 */
package com.mellano.aif.repository.importer;

import mellano.awsi.common.ServiceInfo;
import mellano.awsi.common.WSProxy;
import mellano.awsi.tools.wsdl.ClassDescription;
import mellano.awsi.tools.wsdl.MethodDescription;
import mellano.awsi.tools.wsdl.ProxyClassDescription;
import mellano.awsi.util.DirUtils;
import mellano.awsi.util.EclipseCompilerAdapter;
import mellano.awsi.util.XMLHelper;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.consumer.WebSvcConfigurationHelper;
import com.mellano.aif.consumer.jaxws.JaxWsProxy;
import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Service;
import com.mellano.aif.datamodel.WebService;
import com.mellano.aif.datamodel.WebServiceBinding;
import com.mellano.aif.exception.CodeGenerationException;
import com.mellano.aif.exception.CodeParsingException;
import com.mellano.aif.exception.GenerationCleanupException;
import com.mellano.aif.exception.WSDLImportParseException;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.GenerationConfiguration;
import com.mellano.aif.genmodel.GenerationModelProvider;
import com.mellano.aif.genmodel.GenerationModelProviderFactory;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.util.FileUtil;
import com.mellano.aif.util.TypeUtil;
import com.mellano.aif.util.WsdlUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jws.soap.SOAPBinding;
import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.PortType;
import javax.xml.namespace.QName;

import org.apache.axis.utils.ClassUtils;
import org.w3c.dom.Element;

public class WsdlImporter extends AbstractImporter {

	/**
	 * Shared by the instance methods and the static helpers, so handleError and logInfo can log
	 * without an importer instance.
	 */
	protected static Logger logger = Logger.getLogger(WsdlImporter.class.getName());

	/**
	 * The convenience overloads below all delegate to the ten-argument form, passing null for
	 * whatever they do not take; this one also passes no compiler class, no extra classpath and no
	 * service postfix map.
	 */
	public WsdlImporterResult importInterfaceByURI(URI wsdlURI, String buildPath, String interfaceId, boolean nowrap) throws Exception {
		return importInterfaceByURI(wsdlURI, buildPath, null, interfaceId, null, null, null, nowrap, false, null);
	}

	public WsdlImporterResult importInterfaceByURI(URI wsdlURI, String buildPath, String interfaceId, URL[] extClasspath, boolean nowrap)
			throws Exception {
		// Unlike the first overload, this one and the two after it select EclipseCompilerAdapter
		// as the compiler class.
		return importInterfaceByURI(wsdlURI, buildPath, null, interfaceId, extClasspath, EclipseCompilerAdapter.class.getName(), null, nowrap, false, null);
	}

	public WsdlImporterResult importInterfaceByURI(URI wsdlURI, String buildPath, String interfaceId, URL[] extClasspath, Map portTypeAndBindingBySvc, boolean nowrap)
			throws Exception {
		return importInterfaceByURI(wsdlURI, buildPath, null, interfaceId, extClasspath, EclipseCompilerAdapter.class.getName(), portTypeAndBindingBySvc, nowrap, false, null);
	}

	public WsdlImporterResult importInterfaceByURI(URI wsdlURI, String buildPath, String interfaceId, URL[] extClasspath, Map portTypeAndBindingBySvc, boolean nowrap, boolean oldAwsiHeaderName)
			throws Exception {
		return importInterfaceByURI(wsdlURI, buildPath, null, interfaceId, extClasspath, EclipseCompilerAdapter.class.getName(), portTypeAndBindingBySvc, nowrap, oldAwsiHeaderName, null);
	}

	public WsdlImporterResult importInterfaceByURI(URI wsdlURI, String aifOutFolder, String interfaceId, URL[] extClasspath, String compilerClassName,
			boolean nowrap) throws CodeGenerationException, CodeParsingException, GenerationCleanupException {
		return importInterfaceByURI(wsdlURI, aifOutFolder, null, interfaceId, extClasspath, compilerClassName, null, nowrap, false, null);
	}

	/**
	 * Delegates with a null JAX-WS context, which the full form replaces with a fresh
	 * JaxWsWsdlImportingContext.
	 */
	public WsdlImporterResult importInterfaceByURI(URI wsdlURI, String aifOutFolder, String aifRootFolder, String interfaceId, URL[] extClasspath, String compilerClassName, Map portTypeAndBindingBySvc,
			boolean nowrap, boolean oldAwsiHeaderName, List<JaxWsProxy.JaxWsVendor> vendors) throws CodeGenerationException, CodeParsingException, GenerationCleanupException {
		return importInterfaceByURI(wsdlURI, aifOutFolder, aifRootFolder, interfaceId, extClasspath, compilerClassName, portTypeAndBindingBySvc,
				nowrap, oldAwsiHeaderName, vendors, null);
	}

	/**
	 * Maps any failure of any step to a CodeParsingException, whatever its type. The message
	 * separates a missing class from other errors, and the cleanup in the finally block runs
	 * whether the import succeeds or fails.
	 */
	public WsdlImporterResult importInterfaceByURI(URI wsdlURI, String aifOutFolder, String aifRootFolder, String interfaceId, URL[] extClasspath, String compilerClassName, Map portTypeAndBindingBySvc,
                                                   boolean nowrap, boolean oldAwsiHeaderName, List<JaxWsProxy.JaxWsVendor> vendors, JaxWsWsdlImportingContext jaxwsContext) throws CodeGenerationException, CodeParsingException, GenerationCleanupException {
		WsdlImporterResult result = new WsdlImporterResult();
        // The context carries all state between steps, including the result object that the steps
        // fill and that is returned at the end.
        WSDLImportingContext ctx = createImportingContext();
        if (jaxwsContext == null) {
            jaxwsContext = new JaxWsWsdlImportingContext();
        }

        // Boolean.valueOf is true only for "true" in any case, so the property is forced to "true"
        // when it is absent or holds any other text.
        String skipPropertyName = "awsi.init.aif.override.skip";        
        String origSkipValue = System.getProperty(skipPropertyName);
        if (origSkipValue==null || !Boolean.valueOf(origSkipValue)) {
            System.setProperty(skipPropertyName, Boolean.TRUE.toString());
        }
        
        ctx.setPortTypeAndBindingBySvc(portTypeAndBindingBySvc);
		ctx.setInterfaceId(interfaceId);
		ctx.setOldHeaderParamName(oldAwsiHeaderName);
		ctx.setNoWrap(nowrap);
        ctx.setJaxwsContext(jaxwsContext);
		ctx.setCompilerClassName(compilerClassName);
		ctx.setExtClasspath(extClasspath);
		ctx.setImporter(this);
		ctx.setWsdlFileOriginal(wsdlURI);
		ctx.setAifOutFolder(new File(aifOutFolder));
		ctx.setResult(result);
		ctx.setVendorList(vendors);

		// Without an explicit root folder, the output folder serves as the root as well.
		if (aifRootFolder != null){
			ctx.setAifRootFolder(new File(aifRootFolder));
		} else {
			ctx.setAifRootFolder(new File(aifOutFolder));
		}

		// Steps are chained: each call to process runs the current step, and hasMoreSteps ends the
		// loop once no next step is set.
		ctx.setNextStep(new HandleWSDLLocationStep());

		try {
			while (ctx.hasMoreSteps()) {
				ctx.process();
			}

		} catch (Throwable t) {
			//Differentiate between 'class not found' error and other return as 'CodeParsingException' if possible.
			
			boolean importClassNotFoundThrow = false;
			//Lets try to find it 'reasonable' way that this is class not found
			Throwable cause = t; 
			// Walks the cause chain, so a wrapper exception whose cause is a
			// ClassNotFoundException at any depth is still classified as a missing class.
			while (cause != null && !(cause instanceof ClassNotFoundException)){
				cause = cause.getCause();
			}
			if (cause != null) importClassNotFoundThrow = true;
			//The same, but from the exception text
			if (!importClassNotFoundThrow && t.toString().contains(ClassNotFoundException.class.getName())){
				importClassNotFoundThrow = true;
			}
			
			if (importClassNotFoundThrow){
				throw new CodeParsingException(LStr.make("errWsdlImportClassNotFound").toString(), t);
			} else {
				throw new CodeParsingException(LStr.make("errWsdlImpParsGen").toString(), t);		
			}

		} finally {
			
			// Restores the earlier value only when one existed before the call.
			if (origSkipValue != null){
				System.setProperty(skipPropertyName, origSkipValue);				
			}
			
			// A class loader is recorded in the context only if a step replaced the Axis default
			// one, so it is put back only in that case.
			if (ctx.getOriginalClassLoader() != null) {
				ClassUtils.setDefaultClassLoader(ctx.getOriginalClassLoader());
			}

			// Writes the compiler class from the context into the awsi.compiler.class property,
			// even when the import failed.
			if (ctx.getCompilerClassName() != null) {
				System.setProperty("awsi.compiler.class", ctx.getCompilerClassName());
			}

			// A failed delete is only logged as a warning, so it never hides the import's own
			// result or exception.
			if (ctx.getTempGenFolder() != null) {
				try {
					FileUtil.rm(ctx.getTempGenFolder());
				} catch (IOException e) {
					logger.log(LogLevel.WARNING, LStr.make("wranCantDeleteWsdlImportTempFolder", ctx.getTempGenFolder().getAbsoluteFile()).toString());
				}
			}

		}

		// Reached only on success, because every failure leaves through the exception thrown in
		// the catch block.
		setProgress(100);
		return result;
	}

	/**
	 * The postfix is applied only when the context reports more services and the class has a
	 * service QName. Example: interface id "Orders", service local part "OrderSvc" mapped to "_2"
	 * gives "Orders_2"; with no mapping the id stays "Orders".
	 */
	protected String getInterfaceName(Class iface, WSDLImportingContext ctx) {
		WSDLImportingContext context = (WSDLImportingContext) ctx;
		String retInterfaceId = context.getInterfaceId();

		QName serviceQName = getServiceInfoQName(iface, ctx);
		if(context.hasMoreServices() && serviceQName != null) {
			String serviceName = serviceQName.getLocalPart();
			String postfix = (String)context.getPortTypeAndBindingBySvc().get(serviceName);
			if(postfix != null) {
				retInterfaceId +=  postfix;
			}
		}

		return retInterfaceId;
	}

	protected void onStartTypeProcessing(Class iface, WSDLImportingContext ctx) {
	}

	/**
	 * Parses the WSDL at the original URI again and copies the documentation text to the model
	 * interface and its operations. This happens only when the definition and its imports hold
	 * exactly one port type; otherwise nothing changes.
	 */
	public void updateDescriptions(Interface iface, WSDLImportingContext ctx) throws Exception {

		if (iface == null || ctx == null) {
			return;
		}

		WSDLImportingContext wsdlctx = (WSDLImportingContext) ctx;
		URI wsdlURI = wsdlctx.getWsdlFileOriginal();

		Definition def = WsdlUtil.getWsdlDefinition(wsdlURI.toASCIIString());

		List<PortType> ports = new ArrayList<PortType>();

		collectPortTypes(def, ports);

		if (ports.size() != 1) {
			return;
		}

		PortType port = (PortType) ports.get(0);
        Element el = port.getDocumentationElement();
        String doc = el == null ? null : XMLHelper.getTextValue(el);
        iface.setDescription(doc);

		// Keyed by operation name, so model operations are matched to WSDL operations by name
		// alone; a model operation with no match, or with no documentation element, gets a null
		// description.
		Map<String, String> operationDocsMap = new HashMap<String, String>();
		List operationsList = port.getOperations();
		int iz = operationsList == null ? 0 : operationsList.size();
		for(int i=0; i<iz; i++) {
			Operation op = (Operation)operationsList.get(i);
			String name = op.getName();
			el = op.getDocumentationElement();
	        doc = el == null ? null : XMLHelper.getTextValue(el);
	        operationDocsMap.put(name, doc);
		}
		
		com.mellano.aif.datamodel.Operation[] operations = iface.getOperations();
		int opsz = operations == null ? 0: operations.length;

		for (int j = 0; j < opsz; j++) {
			com.mellano.aif.datamodel.Operation op = operations[j];
			String name = op.getName();
			String documentation = (String) operationDocsMap.get(name);
			op.setDescription(documentation);
		}
		
		// Writes the array back after the descriptions were set on its elements.
		iface.setDeclaredOperations(operations);

		FileUtil.deleteTempFile(FileUtil.getTempFolder());
	}

	/**
	 * Marks the interface and each of its operations with the localized "enumNone" provider
	 * profile. It sets the interface as non-conversational and adds the default artifacts of a
	 * newly created generation model provider to each.
	 */
	public void updateInterfaceAttributes(Interface intf, WSDLImportingContext ctx) throws AIFGenerationException {

		if (intf == null || ctx == null) {
			return;
		}

		com.mellano.aif.datamodel.Operation[] operations = intf.getOperations();
		intf.setProviderProfile(LStr.make("enumNone").toString());
		intf.setConversational(false);

		GenerationModelProvider genModelProv = getGenModelProvider();
		genModelProv.addDefaultArtifacts(intf);
		for (int j = 0; j < operations.length; j++) {
			genModelProv.addDefaultArtifacts(operations[j]);
			operations[j].setProviderProfile(LStr.make("enumNone").toString());
		}

	}

	/**
	 * Each call builds a new provider from an anonymous GenerationConfiguration that overrides
	 * nothing, so no provider is shared between calls.
	 */
	public static GenerationModelProvider getGenModelProvider() throws AIFGenerationException {
		GenerationConfiguration config = new GenerationConfiguration() {
		};
		GenerationModelProvider genModelProv = GenerationModelProviderFactory.getInstance().createGenerationModelProvider(config);
		return genModelProv;
	}


	/**
	 * Stores the WSDL location in the configuration file for each service that is a WebService;
	 * other service kinds are skipped, and a null services array stores nothing.
	 */
	public void updateAIFConfiguration(Interface intf, URI wsdlLocation, FileRepository rep, String configFilePath) throws Exception {

		Service[] svcs = intf.getServices();

		int svclen = svcs == null ? 0 : svcs.length;
		for (int jj = 0; jj < svclen; jj++) {
			Service svc = svcs[jj];
			if (svc instanceof WebService) {
				WebService websvc = (WebService) svc;
				WebSvcConfigurationHelper.store(websvc, wsdlLocation.toASCIIString(), configFilePath, rep);
			}
		}
	}
	
	/**
	 * Depth-first: adds this definition's port types, then recurses into each imported definition,
	 * so nested imports at any depth contribute. Imports whose definition was not loaded are
	 * skipped.
	 */
	private void collectPortTypes(Definition def, List<PortType> output){
		Map<?, PortType> portsMap = (Map)def.getPortTypes();
		Iterator<PortType> itr = ((Map) portsMap).values().iterator();

		while (itr.hasNext()) {
			output.add(itr.next());
		}
		
		Map<?, List<javax.wsdl.Import>> imports = (Map) def.getImports();
		Iterator<List<javax.wsdl.Import>> itr2 = ((Map) imports).values().iterator();
		while (itr2.hasNext()) {
			List imprtList = itr2.next();
			Iterator<javax.wsdl.Import> imprtItr = imprtList.iterator();
			while (imprtItr.hasNext()) {
				javax.wsdl.Import imprt = imprtItr.next();
				Definition importedDef = imprt.getDefinition();
				if (importedDef != null) {
					collectPortTypes(importedDef, output);
				}
			}
		}		
	}

	/**
	 * Deletes from the package folder under the output folder each file whose name ends with the
	 * ServiceInfo class name suffix plus ".java". Errors on a single file are swallowed so the
	 * rest are still tried.
	 */
	private void removeGeneratedInfoSrc(String aifOutFolder, String packageName) {

		packageName = packageName.replace('.', File.separatorChar);
		File srcFolder = new File(aifOutFolder, packageName);

		String names[] = srcFolder.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				String suffix = ServiceInfo.serviceInfoClassname("") + ".java";
				return name.endsWith(suffix);
			}
		});

		for (int i = 0; i < names.length; i++) {
			try {
				DirUtils.rm(new File(srcFolder, names[i]));
			} catch (Throwable dummy) {
			}
		}
	}

	/**
	 * With a proxy description, returns the proxy's methods minus any that WSProxy also declares
	 * with the same name and parameter types, leaving only the service's business operations.
	 * Without one, it returns the declared methods of the class itself.
	 */
	protected Method[] getImportedMethods(Class iface, WSDLImportingContext ctx) {
		if (iface == null || ctx == null) {
			return null;
		}
		Method[] retMethods = null;

		WSDLImportingContext context = (WSDLImportingContext) ctx;
		ProxyClassDescription desc = ctx.getProxyClassDescription(iface);
		if (desc != null) {
			ClassDescription wsProxyClsDesc = desc.getWsProxyClass();
			MethodDescription[] methodAWSIDesc = wsProxyClsDesc.getMethods();
			List<Method> businessMethodList = new ArrayList<Method>();

			//Filter out the WSProxy methods.
			for (int i = 0; i < methodAWSIDesc.length; i++) {
				Method m = methodAWSIDesc[i].getMethod();
				Class<?>[] pts = m.getParameterTypes();
				Method m1 = null;
				try {
					// getMethod also finds public methods that WSProxy inherits, so those are
					// filtered out too.
					m1 = WSProxy.class.getMethod(m.getName(), pts);
				} catch (NoSuchMethodException e) {
					// noop
				}

				if (m1 == null) { // not a WSProxy method
					businessMethodList.add(m);
				}
			}
			retMethods = new Method[businessMethodList.size()];
			businessMethodList.toArray(retMethods);
			return retMethods;
		}

		return iface.getDeclaredMethods();
	}

	protected boolean isFilteredType(Class iface, WSDLImportingContext ctx) {
		return false;
	}

    /**
     * Matches on name and argument count only. Example: save(String, int) is similar to any
     * described save with two arguments, whatever their types.
     */
    private boolean isSimilarMethodSignature(Method method, MethodDescription methodDesc) {
        if (method.getName() == null || methodDesc.getMethod() == null) {
            return false;
        }

        // TODO: check parameters types?
        if (method.getName().equals(methodDesc.getMethod().getName())
                && method.getParameterTypes().length == methodDesc.getArguments().length) {
            return true;
        }

        return false;
    }
    
	/**
	 * Only without JAX-WS vendors does this read names from the proxy description. The description
	 * is taken for the declaring class; if there is none, it comes from the first class to import
	 * that implements or extends that class. Otherwise it defers to the superclass.
	 */
	protected String getInputParameterName(Method method, int idx, WSDLImportingContext ctx) {
	    if (ctx != null && method != null && !ctx.hasVendors()) {
			WSDLImportingContext context = (WSDLImportingContext) ctx;
			ProxyClassDescription desc = context.getProxyClassDescription(method.getDeclaringClass());
			// a method of the proxy's service endpoint interface: take the description of the proxy implementing it
			for (Iterator<Class> itr = context.getClassesToImport().iterator(); desc == null && itr.hasNext();) {
				Class proxy = itr.next();
				desc = method.getDeclaringClass().isAssignableFrom(proxy) ? context.getProxyClassDescription(proxy) : null;
			}
			MethodDescription[] methodDescArr = desc == null ? new MethodDescription[0] : desc.getMethods();

			for (int i = 0; i < methodDescArr.length; ++i) {
				// Tries exact identity first, then the looser name-and-count match; the first
				// description that matches supplies the argument name at idx.
				if (method == methodDescArr[i].getMethod() || isSimilarMethodSignature(method, methodDescArr[i])) {
					return methodDescArr[i].getArguments()[idx].getName();
				}
			}
		}
		return super.getInputParameterName(method, idx, ctx);
	}

	protected boolean isBeginConversationOperation(Method method, WSDLImportingContext ctx) {
		return false;
	}

	/**
	 * Never returns normally: it logs the cause at SEVERE and always throws a
	 * WSDLImportParseException with the same localized message.
	 */
	public static void handleError(Throwable cause) throws WSDLImportParseException {
		logger.log(LogLevel.SEVERE, LStr.make("msgWsdlImportFailed"), cause);
		WSDLImportParseException exp = new WSDLImportParseException(LStr.make("msgWsdlImportFailed").toString(), cause);
		throw exp;
	}

	public static void logInfo(String message) throws WSDLImportParseException {
		logger.log(LogLevel.INFO, message);
	}

	/**
	 * With a proxy description, the name is the simple name of the SEI returned by WSProxy.getSEI.
	 * Example: com.acme.OrderPort gives "OrderPort". Without one, it is the name attribute of the
	 * class's javax.jws.WebService annotation, or null when the class has none.
	 */
	public static String getServiceName(Class parsed, WSDLImportingContext ctx) {
		if (parsed == null || ctx == null) {
			return null;
		}
		ProxyClassDescription desc = ctx.getProxyClassDescription(parsed);

		if (desc == null) {
			String serviceName = null;
			Annotation wsAnnotation = getWebServiceAnnotation(parsed);
			if (wsAnnotation != null) {
				serviceName = ((javax.jws.WebService) wsAnnotation).name();
			}
			return serviceName;
		}

		ClassDescription proxyDesc = desc.getWsProxyClass();
		if (proxyDesc != null) {
			Class sei = WSProxy.getSEI(proxyDesc.getDescribedClass());
			String name = sei.getName();
			int pos = name.lastIndexOf(".");
			String retName = name.substring(pos + 1);
			return retName;
		} else {
			return null;
		}

	}

	private static Annotation getWebServiceAnnotation(Class parsed) {
		Annotation wsAnnotation = parsed
				.getAnnotation(javax.jws.WebService.class);
		return wsAnnotation;
	}

	/**
	 * Prefers the class described by the proxy description; without one it derives the name from
	 * the annotation rule in the one-argument overload.
	 */
	public static String getProxyClassName(Class parsed, WSDLImportingContext ctx) {
		if (parsed == null || ctx == null) {
			return null;
		}
		ProxyClassDescription desc = ctx.getProxyClassDescription(parsed);

		if (desc == null) {
			return getProxyClassName(parsed);
		}

		return desc.getWsProxyClass().getDescribedClass().getName();
	}



	/**
	 * Returns the canonical name plus "_WSProxy" only for a class annotated with
	 * javax.jws.WebService. Example: com.acme.Orders gives "com.acme.Orders_WSProxy"; an
	 * unannotated class gives null.
	 */
	public static String getProxyClassName(Class cls) {
		String proxyClassName = null;
		if (getWebServiceAnnotation(cls) != null) {
			proxyClassName = cls.getCanonicalName() + "_WSProxy";
		}
		return proxyClassName;
	}

	public static ServiceInfo getServiceInfo(Class parsed, WSDLImportingContext ctx) {
		if (parsed == null || ctx == null) {
			return null;
		}
		ProxyClassDescription desc = ctx.getProxyClassDescription(parsed);
		if (desc != null && desc.getWsProxyClass() != null && desc.getWsProxyClass().getDescribedClass() != null) {
			return ServiceInfo.getServiceInfo(desc.getWsProxyClass().getDescribedClass());
		} 
		return null;
	}

	/**
	 * Null when there is no proxy description, described proxy class or ServiceInfo for it.
	 */
	public static QName getServiceInfoQName(Class parsed, WSDLImportingContext ctx) {
		ServiceInfo info = getServiceInfo(parsed, ctx);
		if (info != null) {
			return info.getServiceQName();
		} else
			return null;
	}

	

	/**
	 * Builds a WebService from the generated proxy when the context has a description for the
	 * class, and otherwise from its JAX-WS annotations. The style comes from the proxy's
	 * ServiceInfo or else the SOAPBinding annotation. The URI comes from the locator's default
	 * address or else the annotation's targetNamespace.
	 */
	protected Service createService(Class iface, WSDLImportingContext ctx) {

		WSDLImportingContext context = (WSDLImportingContext) ctx;

		WebService service = new WebService(getServiceName(iface, ctx));
		service.setWSProxyClassName(getProxyClassName(iface, ctx));

		//set the service style info

		ProxyClassDescription desc = ctx.getProxyClassDescription(iface);
		ServiceInfo serviceInfo = null;

		if (desc != null && desc.getWsProxyClass() != null) {
			serviceInfo = ServiceInfo
					.getServiceInfo(desc.getWsProxyClass().getDescribedClass());
		}

		if (serviceInfo != null) {
			service.setWebServiceStyle(serviceInfo.getServiceStyle().getStyle());
		} else {
			if (iface.getAnnotation(SOAPBinding.class) != null) {
				SOAPBinding binding = (SOAPBinding) iface.getAnnotation(SOAPBinding.class);
				service.setWebServiceStyle(binding);
			}
		}

		// The default address accessor is invoked on a new instance of its declaring class, so
		// that class needs a no-argument constructor. A non-String result leaves the URI unset,
		// and any failure is logged and rethrown as WSDLImportParseException.
		if (desc != null) {
			Method srrLocMethod = desc.getLocator()
					.getDefaultAddressAccessor();
			Class<?> srvLocClass = srrLocMethod.getDeclaringClass();
			try {
				Object webSrvUri = srrLocMethod.invoke(srvLocClass.newInstance());
				if (webSrvUri instanceof String) {
					service.setWebServiceURI(webSrvUri.toString());
				}
			} catch (Exception e) {
				logger.log(LogLevel.SEVERE, e.toString());
				throw new WSDLImportParseException(e);
			}
		} else if (iface.getAnnotation(javax.jws.WebService.class) != null) {
			javax.jws.WebService ws = (javax.jws.WebService) iface
					.getAnnotation(javax.jws.WebService.class);
			service.setWebServiceURI(ws.targetNamespace());
		}
		return service;
	}

    /**
     * The parameter order is the list of input parameter names taken from the model operation in
     * its order; an operation without inputs gives an empty array.
     */
    protected Binding createBinding(com.mellano.aif.datamodel.Operation oper, Method method, Service service
            , WSDLImportingContext ctx) {
        Input[] operParams = oper.getInputParameters();
        int size = operParams==null ? 0 : operParams.length;
        String[] inParams = new String[size];
        for (int i = 0; i < size; ++i) {
            inParams[i] = operParams[i].getName();
        }

        WebServiceBinding binding = new WebServiceBinding();
        binding.setService(service);
        binding.setMethodName(method.getName());
        binding.setParameterOrder(inParams);

        return binding;
    }

    protected String getNiceType(String type) {
        return TypeUtil.getNiceType(type);
    }

}

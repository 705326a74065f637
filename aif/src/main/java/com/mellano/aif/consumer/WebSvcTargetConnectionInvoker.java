/*
 * Bridges a tunneled SOAP request to an AIF operation. invokeRequest parses the request URI into a
 * service name, a sending operation, a path and a config suffix, then resolves the matching
 * Binding of a SoapInvoke operation. It runs that operation through a ServiceContext in the
 * session of the original request held by the connection spec. init must run first, because
 * invocations read connectionSpec. The SoapInvoke operations are loaded once, from the
 * OperationStore or a FileRepository, into a static cache that all instances share, and
 * makeServiceURL builds URIs of the same shape that invokeRequest and getTunnelingBinding take
 * apart.
 */
package com.mellano.aif.consumer;

import mellano.awsi.wstunneling.AbstractTargetConnectionSpec;
import mellano.awsi.wstunneling.InitiableTargetConnectionInvoker;
import mellano.awsi.wstunneling.InstallProtocol;
import mellano.awsi.wstunneling.TargetConnectionSpec;
import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;
import mellano.core.strings.LocalizableString;
import mellano.core.util.ConvertType;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.JmsBinding;
import com.mellano.aif.datamodel.JmsService;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.provider.soap.Attribute;
import com.mellano.aif.provider.soap.SoapOverJmsDialect;
import com.mellano.aif.provider.soap.SoapRequest;
import com.mellano.aif.provider.soap.soapinvoke.SoapInvokeExecuteInputs;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.OperationStore;
import com.mellano.aif.repository.RepositoryException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringTokenizer;

public class WebSvcTargetConnectionInvoker implements InitiableTargetConnectionInvoker
{
	/**
	 * Name of the query parameter that carries the service configuration suffix; makeServiceURL
	 * writes it and getServiceConfigSuffix reads it back.
	 */
	public static final 
		String SVC_CONF_SFX	= "svcsuffix";
	
	/**
	 * Static cache of the SoapInvoke interface's operations, filled once by initTunnelingOps and
	 * shared by all instances; whichever source (store or repository) the first call uses stays in
	 * effect for later calls.
	 */
	private static Operation[] defaultSenderOps = null; 
    
	private Logger LOGGER = Logger.getLogger(WebSvcTargetConnectionInvoker.class.getName());

	protected WebSvcTargetConnectionSpec connectionSpec = null;

	/**
	 * Keeps the spec for later invocations; any other spec type is logged and rejected with
	 * CoreRuntimeException, leaving connectionSpec unchanged.
	 */
	public void init(TargetConnectionSpec spec) throws Exception 
	{
		if (!(spec instanceof WebSvcTargetConnectionSpec))
		{
			LocalizableString msg = LStr.make("expUnexpectedSpec", spec);
			ServiceContext.AIF_EXCEPTION_LOGGER.log(LogLevel.SEVERE, msg);
			throw new CoreRuntimeException(msg);
		}
		this.connectionSpec = (WebSvcTargetConnectionSpec) spec;
	}
	
	/**
	 * Runs one tunneled SOAP call and returns the response bytes, or null when the resolved
	 * sending operation has no outputs. The whole request stream is read as UTF-8 text before the
	 * operation runs.
	 */
	public InputStream invokeRequest(
			String reqURI,
			String soapAction, 
			Map<String, String> attributes,
			InputStream soapRequest)
		throws Exception
	{
		if (LOGGER.isLoggable(LogLevel.DEBUG)) {
			LOGGER.log(LogLevel.DEBUG, LStr.make("msgInvokeSoapRequestStart").toString(),
					new Object[]{reqURI});
		}
		URL invocationURL = new URL("http://"+reqURI);
		if (LOGGER.isLoggable(LogLevel.DEBUG)) {
			LOGGER.log(LogLevel.DEBUG, LStr.make("msgInvokeSoapRequestURL").toString(),
					new Object[]{invocationURL.toExternalForm()});
		}
		Binding senderBinding = getTunnelingBinding(invocationURL);
		if (null==senderBinding) {
			LocalizableString msg = LStr.make("expTunnelingBindingNotFnd", reqURI);
			ServiceContext.AIF_EXCEPTION_LOGGER.log(LogLevel.SEVERE, msg);
			throw new RepositoryException(msg);
		}
		Operation senderOperation = senderBinding.getOperation();
		if (LOGGER.isLoggable(LogLevel.DEBUG)) {
			LOGGER.log(LogLevel.DEBUG, LStr.make("msgInvokeSoapRequestSenderOperation").toString(),
					new Object[]{(senderOperation==null) ? "null": senderOperation.getId()});
		}
		// Resolved before any other work, so an operation whose output is not String or byte[]
		// fails early; null means no response is expected.
		Class outputType = getSenderOutputType(senderOperation);
		SoapInvokeExecuteInputs inputs = new SoapInvokeExecuteInputs();
		SoapRequest request = new SoapRequest();
		inputs.setRequest(request);
		String soapBody = copyToString(soapRequest);
		if (LOGGER.isLoggable(LogLevel.DEBUG)) {
			LOGGER.log(LogLevel.DEBUG, LStr.make("msgInvokeSoapRequestSOAPBody").toString(),
					new Object[]{soapBody});
		}
		request.setSoapBody(soapBody);
		// Drops the leading slash of the path, so /OrderSvc becomes OrderSvc; this target name
		// goes into the request, while opInfo below gets the binding's own service name.
		String svcName = invocationURL.getPath().substring(1);
		request.setServiceName(svcName);
		if (LOGGER.isLoggable(LogLevel.DEBUG)) {
			LOGGER.log(LogLevel.DEBUG, LStr.make("msgInvokeSoapRequestServiceName").toString(),
					new Object[]{svcName});
		}
		// A missing SOAP action is sent as an empty string rather than null.
		if (null==soapAction) soapAction = "";
		if (LOGGER.isLoggable(LogLevel.DEBUG)) {
			LOGGER.log(LogLevel.DEBUG, LStr.make("msgInvokeSoapRequestSOAPAction").toString(),
					new Object[]{soapAction});
		}
		request.setSoapAction(soapAction);
		Attribute[] attrs = (null == attributes) ? 
				new Attribute[0] : Attribute.asArray(attributes);
		Object[] opInputs = new Object[]{request};

		// The session and original request come from the spec set before this call; storing the
		// original request in opInfo lets the executed operation get it back with
		// WebSvcTargetOperationExecution.fetchFromOperationInfo.
		WebSvcTargetOperationExecution originalReq = connectionSpec.getOriginalRequest();
		CoreSession session = originalReq.getCurrentSession();
		ServiceContext ctx = ServiceContext.createContext(session);
		String opname = senderBinding.getOperation().getId();
		String svcname = senderBinding.getService().getName();
		
		OperationInfo opInfo = new OperationInfo();
		WebSvcTargetOperationExecution.storeToOperationInfo(opInfo, originalReq);
		opInfo.setServiceName(svcname);
		// The svcsuffix value, or null when the URI has no such parameter, becomes the resource
		// name suffix for this execution.
		String sfx = getServiceConfigSuffix(
				invocationURL);
		opInfo.setResourceNameSuffix(sfx);
		if (LOGGER.isLoggable(LogLevel.DEBUG)) {
			LOGGER.log(LogLevel.DEBUG, LStr.make("msgInvokeSoapRequestExecuteOperation").toString(),
					new Object[]{opname, svcName, sfx, 
					opInfo.getApplicationInfo()});
		}
		
		// Only the first result is read, and only when a response type was resolved; a String
		// result is encoded as UTF-8, a byte array is wrapped as it is.
		Object[] results = ctx.executeOperation(opname, opInputs, opInfo);
		InputStream response = (outputType != null) ?
					toStream(outputType, results[0]) :
				null;
		return response;
	}
	
	public URL makeServiceURL(Binding senderBinding, String svcPath,
			String svcConfSuffix) throws Exception {
		InstallProtocol.install();
		String protocolName = InstallProtocol.getProtocolName();
		if (svcPath==null) svcPath = "";
		String url = protocolName + "://" +
				senderBinding.getService().getName() +
				"@" + 
				senderBinding.getOperation().getId() + 
				"/" +
				svcPath + "?" + 
				SVC_CONF_SFX + "=" +
				svcConfSuffix;
		return new URL(url);
	}
	
	/**
	 * Scans the query's &-separated pairs and returns the value of the first svcsuffix pair,
	 * undecoded. Example: a=1&svcsuffix=eu&svcsuffix=us gives eu. Pairs without '=' are skipped,
	 * svcsuffix= gives an empty string, and a null URL, no query or no match gives null.
	 */
	public String getServiceConfigSuffix(URL serviceURL) {
		if (serviceURL==null) return null;
		String query = serviceURL.getQuery();
		if (query==null) return null;
		String pfx = null;
		StringTokenizer st = new StringTokenizer(query, "&");
		while (st.hasMoreTokens() && pfx==null) {
			String pair = st.nextToken();
			int inx = pair.indexOf('=');
			if (inx <= -1) continue;
			String name = pair.substring(0, inx);
			if (SVC_CONF_SFX.equals(name))
				pfx = pair.substring(inx+1);
		}
		return pfx;
	}

	/**
	 * Resolves against the OperationStore (null repository) using the connection spec set by init.
	 */
	public Binding getTunnelingBinding(URL invocationURL) {
		 return getTunnelingBinding(null, 
				 invocationURL, 
				 this.connectionSpec);
	}
	
	/**
	 * Finds the JMS binding for a SOAP-over-JMS dialect: takes the first cached SoapInvoke
	 * operation that has outputs, then the first of its JmsBinding entries whose service message
	 * handler equals the dialect's canonical class name. Returns null when no such operation or
	 * binding exists.
	 */
	public Binding getTunnelingBinding(
					 FileRepository repository,  
					 SoapOverJmsDialect dialect){
		 initTunnelingOps(repository); 
		    Binding binding = null;
		    int len = (defaultSenderOps==null) ? 0 : defaultSenderOps.length;
		    Operation sendOp = null;
		    for (int i=0; i<len && sendOp==null; i++) {
		    	if (defaultSenderOps[i].getOutputParameters().length > 0)
		    		sendOp = defaultSenderOps[i];
		    }
		    Binding[] bnds = 
		    	(sendOp==null) ? null : sendOp.getBindings();
		    len = (bnds==null) ? 0 : bnds.length;
		    for (int i=0; i<len && binding==null; i++) {
		    	Binding _b = bnds[i];
		    	if (_b instanceof JmsBinding) {
		    		JmsService js = (JmsService)_b.getService();
		    		String  msgHandler = js.getMessageHandler();
		    		if (dialect.getClass().getCanonicalName().equals(msgHandler))
		    			binding = _b;
		    	}
		    }
		   return binding; 
	}
	 
	/**
	 * Resolves the sending binding in three steps: the operation named by the URL host, else a
	 * default operation that matches the invoked operation's synchronicity, then the binding whose
	 * service name matches the URL user info. Each failure is logged and thrown as
	 * CoreRuntimeException instead of returning null.
	 */
	public Binding getTunnelingBinding(
				 FileRepository repository, 
				 URL invocationURL, 
				 WebSvcTargetConnectionSpec spec) 
	{
		if (invocationURL == null) {
			LocalizableString msg = LStr.make("expNullInvocationURL");
			ServiceContext.AIF_EXCEPTION_LOGGER.log(LogLevel.SEVERE, msg);
			throw new CoreRuntimeException(msg);
		}
		Operation senderOp = null;
		Binding senderBinding = null;
		// The user info part is the required service name, e.g. Orders in Orders@sendMsg/OrderSvc.
		String serviceName = invocationURL.getUserInfo();
		if (serviceName==null || "".equals(serviceName)) {
			LocalizableString msg = LStr.make("expTunnelingSvcMissing", invocationURL);
			ServiceContext.AIF_EXCEPTION_LOGGER.log(LogLevel.SEVERE, msg);
			throw new CoreRuntimeException(msg);
		}
		// 1. get the operation from the URL
		initTunnelingOps(repository);
		String sendingOpName = invocationURL.getHost();
		if (("").equals(sendingOpName)) {
			sendingOpName = null;
		}
		// A host without a dot is a short operation name, so sendMsg becomes
		// com.mellano.aif.provider.soap.soapinvoke.SoapInvoke.sendMsg; a dotted name is used as
		// written.
		if (sendingOpName!=null && sendingOpName.indexOf('.')==-1) {
			sendingOpName = "com.mellano.aif.provider.soap.soapinvoke.SoapInvoke."+sendingOpName;
		}
		if (sendingOpName!=null) {
			// Without a repository the operation must already be deployed in the OperationStore.
			// With one, load failures are wrapped, and a null result falls through to the best-fit
			// search below.
			if (repository==null) {
				senderOp = OperationStore.get().queryOperationById(sendingOpName);
				if(senderOp==null) {
					LocalizableString msg = LStr.make("expTunnelingOpNotDeployed", sendingOpName);
					ServiceContext.AIF_EXCEPTION_LOGGER.log(LogLevel.SEVERE, msg);
					throw new CoreRuntimeException(msg);
				}
			}
			else {
				try {
					senderOp = repository.loadOperation(sendingOpName);
				}
				catch (Throwable th) {
					LocalizableString msg = LStr.make("expTunnelingOpNotFound", sendingOpName);
					ServiceContext.AIF_EXCEPTION_LOGGER.log(LogLevel.SEVERE, msg);
					throw new CoreRuntimeException(msg, th);
				}
			}
		}
		
		// 2. if operation not found by name - find the best fit
		if (senderOp==null) {
			Operation invokedOp = 
				(spec==null) ? null :
					spec.getOriginalRequest().getOperation();
			int outputsCnt = (invokedOp==null) ? 0 :
				invokedOp.getOutputParameters().length;
			int exceptionsCnt = (invokedOp==null) ? 0 :
				invokedOp.getFaults().length;
			// An invoked operation with outputs or faults counts as synchronous; with no spec or
			// no operation it counts as one-way. The first cached operation whose having outputs
			// matches this is used.
			boolean issynch = outputsCnt > 0 || exceptionsCnt > 0;
			for (int jj=0; jj<defaultSenderOps.length && senderOp==null; jj++) {
				if (issynch==defaultSenderOps[jj].getOutputParameters().length > 0)
					senderOp = defaultSenderOps[jj];
			}
		}
		
		if (senderOp==null) {
			LocalizableString msg = LStr.make("expDefaultTunnelingOpNotFound", 
					invocationURL);
			ServiceContext.AIF_EXCEPTION_LOGGER.log(LogLevel.SEVERE, msg);
			throw new CoreRuntimeException(msg);
		}
		
		// 3. find the binding on the operation by the service name
		Binding[] allBindings = senderOp.getBindings();
		// Service names are compared ignoring case, null entries are skipped, and the first match
		// wins.
		for (int jj=0; jj<allBindings.length && 
						senderBinding==null; jj++) {
			Binding bnd = allBindings[jj];
			if (bnd != null && 
				serviceName.equalsIgnoreCase(bnd.getService().getName())) {
				senderBinding = bnd;
			}
		}
		if (senderBinding==null) {
			LocalizableString msg = LStr.make("expTunnelingSvcNotFound", 
					serviceName, sendingOpName, invocationURL);
			ServiceContext.AIF_EXCEPTION_LOGGER.log(LogLevel.SEVERE, msg);
			throw new CoreRuntimeException(msg);
		}
		return senderBinding;
	}
	  
	/**
	 * Maps the operation's outputs to the Java type of the response: none gives null, more than
	 * two is rejected, and otherwise only the first output's data type is checked and returned,
	 * which must resolve to String or byte[].
	 */
	protected Class getSenderOutputType(Operation sendingOp) throws Exception {
		Output[] outputs = sendingOp.getOutputParameters();
		int len = (outputs==null) ? 0 : outputs.length;
		if (len==0) return null;
		if (len > 2) {
			LocalizableString msg = LStr.make("expUnexpectedTunnelingOpOutNum", 
					new Integer(len), sendingOp.getId());
			ServiceContext.AIF_EXCEPTION_LOGGER.log(LogLevel.SEVERE, msg);
			throw new RepositoryException(msg);
		}
		Class outType = ConvertType.getClassFromTypeName(outputs[0].getDataType());
		if (String.class != outType && byte[].class != outType) {
			LocalizableString msg = LStr.make("expUnexpectedTunnelingOpOutType", 
					(outType==null) ? "null": outType.getCanonicalName(), 
					sendingOp.getId());
			ServiceContext.AIF_EXCEPTION_LOGGER.log(LogLevel.SEVERE, msg);
			throw new RepositoryException(msg);
		}
		return outType;
	}

	
	/**
	 * Returns null when the type is neither byte[] nor String, or when the data is null.
	 */
	protected InputStream toStream(Class dataType, Object data) {
		InputStream result = null;
		byte[] bytes = null;
		if (dataType == byte[].class) {
			bytes = (byte[])data;
		}
		else if (dataType == String.class && data != null) {
			bytes = ((String)data).getBytes(StandardCharsets.UTF_8);
		}
		if (bytes != null) result = new ByteArrayInputStream(bytes);
		return result;
	}
  
	/**
	 * Reads the stream one byte at a time until end of stream; the stream is not closed here.
	 */
	protected ByteArrayOutputStream copyToBaos(InputStream is) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int ch = is.read(); ch != -1; ch = is.read()) {
			baos.write(ch);
		}
		return baos;
	}
  
	/**
	 * Decodes the stream as UTF-8 one character at a time until end of stream; neither the reader
	 * nor the stream is closed here.
	 */
	protected String copyToString(InputStream is) throws Exception {
		StringWriter sw = new StringWriter();
		InputStreamReader reader = new InputStreamReader(is, "UTF-8");
		for (int ch = reader.read(); ch != -1; ch = reader.read()) {
			sw.write(ch);
		}
		return sw.toString();
	}

	/**
	 * Synchronized so that concurrent first calls fill the cache once; after that, later calls
	 * return at once whatever repository they pass. The store path throws when no SoapInvoke
	 * operation id is found, and the repository path wraps a RepositoryException from loading the
	 * interface.
	 */
	protected synchronized static void initTunnelingOps(FileRepository repository) {
		if (defaultSenderOps ==null) {
			if (repository == null) {
				OperationStore store = OperationStore.get();
				String[] senderOps = 
					store.queryOperationIds("com.mellano.aif.provider.soap.soapinvoke.SoapInvoke");
				int length = (senderOps==null) ? 0 :senderOps.length;
				if (length == 0)
					throw new CoreRuntimeException(LStr.make("expTunnelingIntfNotLoaded", "com.mellano.aif.provider.soap.soapinvoke.SoapInvoke"));
				defaultSenderOps = new Operation[length];
				for (int i=0; i < senderOps.length; i++) {
					Operation op = store.queryOperationById(senderOps[i]);
					defaultSenderOps[i] = op;
				}
			}
			else {
				try {
					String intfID = "com.mellano.aif.provider.soap.soapinvoke.SoapInvoke";
					Interface tunnelingIntf = repository.loadInterface(intfID);
					defaultSenderOps = tunnelingIntf.getOperations();
				}
				catch (RepositoryException rex) {
					LocalizableString msg = LStr.make("expTunnelingIntfNotLoaded", "com.mellano.aif.provider.soap.soapinvoke.SoapInvoke");
					ServiceContext.AIF_EXCEPTION_LOGGER.log(LogLevel.SEVERE, msg);
					throw new CoreRuntimeException(msg, rex);
				}
			}
		}
	}
	
	/**
	 * Connection spec carrying the original operation execution, whose session and operation
	 * invokeRequest and getTunnelingBinding read; it reports this invoker's class name.
	 */
	public static class WebSvcTargetConnectionSpec 
			extends AbstractTargetConnectionSpec {
		protected WebSvcTargetOperationExecution originalRequest = null;
		
		public String getConnectionInvokerClassName() {
			return WebSvcTargetConnectionInvoker.class.getName();
		}
		public WebSvcTargetOperationExecution getOriginalRequest() {
			return originalRequest;
		}
		public void setOriginalRequest(
				WebSvcTargetOperationExecution originalRequest) {
			this.originalRequest = originalRequest;
		}
	}

}

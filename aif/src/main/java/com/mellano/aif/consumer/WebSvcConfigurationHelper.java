/*
 * Moves connection settings between configuration nodes and the web service and SOAP-over-JMS data
 * model. loadJmsConnectionData reads the factory and destination names, plus a provider URL
 * reached through an XPath reference. store(WebService, ...) parses a WSDL, uses its first HTTP
 * port (or failing that, its first HTTPS port) as the service URI, and writes a suffixed resource
 * entry for every other port. Ports whose location is not a parseable URL go through addAscConfig,
 * which matches a SOAP-over-JMS dialect and stores its JMS data on the tunneling JMS service. It
 * also records the tunneled URL as a web service entry. Each write creates the resource through
 * ConfigurationHelper.createServiceResource and saves only when the config manager is mutable.
 */
package com.mellano.aif.consumer;

import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.JmsService;
import com.mellano.aif.datamodel.WebService;
import com.mellano.aif.provider.soap.JmsConnectionData;
import com.mellano.aif.provider.soap.SoapDialects;
import com.mellano.aif.provider.soap.SoapOverJmsDialect;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.util.ConfigurationHelper;
import com.mellano.aif.util.WsdlUtil;
import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.util.ConfigUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helper class encapsulting JMS soap and web service configuration related logic.
 */
public class WebSvcConfigurationHelper 
{
	/**
	 * Child names used in the service resource nodes. The name "Connection" is used both for the
	 * reference under a resource and for the entries under Connections.
	 */
	public static final String JMS_CONNFACTORY_ASC_NAME = "JmsConnFactoryJndiName";
	public static final String JMS_DESTINATION_ASC_NAME = "JmsDestinationJndiName";
	public static final String JMS_PROVIDER_URL_ASC_NAME = "ProviderUrl";
	public static final String JMS_CONNECTION_ASC_NAME = "Connection";
	public static final String JMS_NAME_ASC_NAME = "Name";
	public static final String WEBSVC_URL_ASC_NAME = "ServiceUrl";
	public static final String WEBSVC_WSDL_LOCATION_ASC_NAME = "WsdlLocation";

	/**
	 * Load tunneling ascs from static configuration file into JmsConnectionData
	 * object.
	 * 
	 * @param configNode
	 *            - JMSConnection configuration node
	 */
	public static JmsConnectionData loadJmsConnectionData(CNode configNode) throws Exception
	{
		// A null node yields null rather than an empty JmsConnectionData.
		if (configNode == null)
			return null;

		JmsConnectionData jmsData = new JmsConnectionData();

		String cf = configNode.getString(JMS_CONNFACTORY_ASC_NAME);
		jmsData.setConnectionFactoryJNDI(cf);
		String qn = configNode.getString(JMS_DESTINATION_ASC_NAME);
		jmsData.setQJNDI(qn);

		CNode conNode = configNode.getNode(JMS_CONNECTION_ASC_NAME);
		if (conNode != null)
		{
			// The Connection node's value is itself an XPath expression evaluated from that node.
			// Only the first node it selects supplies ProviderUrl; if none is selected, the
			// provider URL is set to null.
			Object val = conNode.evaluateXPathExpression(conNode.getString());
			Collection nodesCol = null;
			CNode entry = null;
			if (val instanceof Collection)
				nodesCol = (Collection) val;

			if (nodesCol != null && nodesCol.size() > 0)
				entry = ((CNode[]) nodesCol.toArray(new CNode[0]))[0];

			String url = entry != null ? entry.getString(JMS_PROVIDER_URL_ASC_NAME)
					: null;
			jmsData.setJndiProviderURL(url);
		}

		return jmsData;
	}

	/**
	 * Store given jms connection data into ascs configured for given
	 * tunneling soap service.
	 * 
	 * @param tunnelingSoapService - soap over jms tunneling soap service
	 * @param jmsData - jms connection data
	 */
	public static void store(JmsService tunnelingSoapService, JmsConnectionData jmsData,
			String configSuffix, String configFile) throws Exception
	{
		// Name and dirty flag are captured before the resource is created. If creating it marked
		// the service dirty, both are put back to their earlier values, and listeners stay off
		// across this step.
		String resourceName = tunnelingSoapService.getResourceName();
		tunnelingSoapService.disableListeners();
		boolean dirty = tunnelingSoapService.getState().isDirty();
		CNode qNode = ConfigurationHelper.createServiceResource(tunnelingSoapService, configFile, null,
				configSuffix);
		if (tunnelingSoapService.getState().isDirty()) {
			tunnelingSoapService.setResourceName(resourceName);
			tunnelingSoapService.getState().setDirty(dirty);
		}
		tunnelingSoapService.enableListeners();

		// Nothing is written or saved unless the created node is mutable.
		if (qNode != null && (qNode instanceof MutableNode)) 
        {
			MutableNode mnode = (MutableNode) qNode;

			mnode.setChildValue(JMS_CONNFACTORY_ASC_NAME, jmsData
					.getConnectionFactoryJNDI());
			mnode.setChildValue(JMS_DESTINATION_ASC_NAME, jmsData.getQJNDI());

			String url = jmsData.getJndiProviderURL();
			// With no provider URL, only the factory and destination names are written, and the
			// tree is still saved.
			if (url != null) 
            {
			    // update connections
				List children = mnode
						.getNodesByPath("../../Connections");
				// The shared Connections node is found two levels above the resource node; only
				// the first match is used.
				Object val = children.size() > 0 ? children.get(0) : null;
				MutableNode node = null;
				if (val instanceof MutableNode)
					node = (MutableNode) val;
				
				children = node != null ? ((CNode) node).getChildren() : new ArrayList();
				MutableNode connection = null;

				// check if there exists connections with same JNDIProviderURL
				for (Iterator i = children.iterator(); i.hasNext()
						&& connection == null;) {
					CNode _node = (CNode) i.next();
					String _name = _node.getName();
					if (!JMS_CONNECTION_ASC_NAME.equals(_name))
						continue;

					String _url = _node.getString(JMS_PROVIDER_URL_ASC_NAME);
					if (url.equals(_url) && (_node instanceof MutableNode)) {
						connection = (MutableNode) _node;
					}
				}

				// When there is no match, a new Connection entry is added with this URL and the
				// resource's Name.
				if (connection == null && (node instanceof MutableNode)) {
					MutableNode mconnections = (MutableNode) node;

					// create connection
					connection = (MutableNode) mconnections
							.addArrayItem(JMS_CONNECTION_ASC_NAME);
					connection.setChildValue(JMS_PROVIDER_URL_ASC_NAME, url);

					String name = qNode.getChildString(JMS_NAME_ASC_NAME);
					connection.setChildValue(JMS_NAME_ASC_NAME, name);
				}

				if (connection != null) {
					// The resource gets a Connection child whose value is the relative path from
					// that child to the shared entry.
					CNode connRef = mnode.createChildNode(JMS_CONNECTION_ASC_NAME);
					String relPath = ConfigUtil.absoluteToRelativeConfig(connRef
							.getUniquePath(), connection.getUniquePath());

					connRef.setValue(relPath);
				}

			}

            // save
			ConfigManager manager = mnode.getConfigManager();
			if (manager instanceof MutableConfigManager)
				((MutableConfigManager) manager).saveTree();
		}
	}
	
	/**
	 * Store given web service connection data into ascs configured for given
	 * web service.
	 * 
	 * @param webService - web service
	 * @param wsdlURI - location of the wsdl
	 */
	public static void store(WebService webService , String wsdlURI , String configFile , FileRepository repository) throws Exception
	{
		ArrayList<Port> portsList =  new ArrayList();
		
		Definition def = WsdlUtil.getWsdlDefinition(wsdlURI);
		
		Map svcMap = def.getServices();
		if (svcMap == null || svcMap.size() == 0)
			return;

		// Only the first service in the map returned by getServices is used; the others are
		// ignored.
		Service service = (Service) svcMap.values().toArray()[0];
		Map portsMap = service.getPorts();
		Collection<Port> ports = portsMap.values();
		Iterator<Port> portItr = ports.iterator();
		while(portItr.hasNext())
		{
			Port port = portItr.next();
			portsList.add(port);
		}
		
		int portNum = portsList.size();
		
		if (portNum == 0)
			return;			
		
		// Always try to give preference to http
		Port httpPort = null;
	
		// First try to find HTTP ports
		for (int i=0; i<portsList.size() && httpPort == null; i++)
		{

			Port _p = portsList.get(i);
			String location = WsdlUtil.findLocationURI(_p);
			if (location != null && location.startsWith("http://"))
			{
				httpPort = _p;
				portsList.remove(i);
			}
		}
		
		// If none found, try to find HTTPS ports
		for (int i=0; i<portsList.size() && httpPort == null; i++)
		{

			Port _p = portsList.get(i);
			String location = WsdlUtil.findLocationURI(_p);
			if (location != null && location.startsWith("https://"))
			{
				httpPort = _p;
				portsList.remove(i);
			}
		}
		
		// If HTTP or HTTPS exists, use it as the web service URI.
		if(httpPort != null)
		{
			String location = WsdlUtil.findLocationURI(httpPort);
			webService.setWebServiceURI(location);			
		}
		
		// We can just leave by now, if all other remaining ports are empty
		if(portsList.size() == 0)
			return;
		
		Document wsdlDoc = null;
		wsdlDoc = WsdlUtil.getWsdlDocument(def);
		
		
		for(int i=0; i<portsList.size(); i++)
		{
			Port port = portsList.get(i);
			// Each extra port gets its own resource suffix; for example, port "JmsPort" gives
			// "_JmsPort".
			String suffix = "_" + port.getName();
			String location =  WsdlUtil.findLocationURI(port);
			
			boolean validURL = false;
			try
			{
				// A location such as "jms:queue" has no URL handler, so the constructor throws.
				// Because every Throwable is caught, any location that fails here goes the JMS
				// route.
				new URL(location);
				validURL = true;
			}
			catch(Throwable th)
			{
				// not a valid URL, handled as a JMS port below
			}
			
			if(validURL)
			{
				WebSvcConfigurationHelper.createWebSvcAscEntry(webService,  
				location, suffix , configFile);
			}
			else
			{
				WebSvcConfigurationHelper.addAscConfig(webService, port , wsdlDoc , configFile , suffix , repository);
			}

		}
	}
	
	protected static void addAscConfig(WebService webservice , Port port , Document wsdlDoc , String confFile , String suffix,
			FileRepository repository ) throws Exception
	{
		// Returns silently for a null service. It prints and returns when the port element,
		// dialect or JMS data is missing, and returns quietly when no tunneling binding is found.
		if (webservice == null)
			return;
		
		//Find Dialect
		// 1. get the associated port element
		// 2. find dialect match 
		
		Element portElement = WsdlUtil.findPortElement( wsdlDoc , port);
		if(portElement == null)
		{
			System.out.println("Can't find portElement for port: " + port.getName());
			return;
		}
		
		SoapOverJmsDialect dialect = SoapDialects.findSoapDialect(portElement);
		if(dialect == null)
		{
			System.out.println("Can't find dialect for port: " + port.getName());
			return;
		}
		
		JmsConnectionData jmsData = dialect.extractJmsConnectionData(portElement);
		if(jmsData == null)
		{
			System.out.println("Can't find jmsData for port: " + port.getName());
			return;
		}
	
		// Find the tunneling binding
		WebSvcTargetConnectionInvoker targetConnectionInvoker = new WebSvcTargetConnectionInvoker();
		Binding senderBinding = targetConnectionInvoker.getTunnelingBinding(repository, dialect);
		if(senderBinding == null)
			return;
		
		// Add to the asc
		com.mellano.aif.datamodel.Service sender = senderBinding.getService();
		// JMS data is stored only when the binding's service is a JmsService. The web service
		// entry below is written either way.
		if (sender instanceof JmsService)
		{
			JmsService jmssvc = (JmsService) sender;
			WebSvcConfigurationHelper.store(jmssvc, jmsData, suffix , confFile);
		}
        

		// find context path
		String path = jmsData.getContextPath();
		// Builds the path from the context path and service name. For example, "ctx" and "Svc"
		// give "ctx/Svc", "ctx/" and "Svc" also give "ctx/Svc", and a null context path gives just
		// "Svc".
		if (path == null)
			path = "";
		else if (!"".equals(path) && !path.endsWith("/"))
		{
			path = path + "/";
		}

		if (jmsData.getServiceName() != null)
			path = path + jmsData.getServiceName();

		URL svcUrl = targetConnectionInvoker.makeServiceURL(senderBinding, path, suffix);
		// The entry is written with a null URL when makeServiceURL returns null.
		String url = svcUrl == null ? null : svcUrl.toExternalForm();
		WebSvcConfigurationHelper.createWebSvcAscEntry(webservice,  
		      url , suffix , confFile);

	}
	
	public static String getWsdlLocationFromServiceUri(String webSvsUri)
	{

		if (webSvsUri != null && webSvsUri.length() > 5 && webSvsUri.substring(webSvsUri.lastIndexOf("?") + 1,
			webSvsUri.length()).equalsIgnoreCase("WSDL"))
		{
			return webSvsUri;
		}

		return webSvsUri + "?wsdl";
	}
	
	/**
	 * Store given web service connection data into ascs configured for given
	 * web service.
	 * 
	 * @param svc - web service
	 * @param svcURL - web service url
	 */
	protected static void createWebSvcAscEntry(WebService svc,  
			String svcURL , String configSuffix , String configFile) throws Exception
	{
	    // Same capture-and-restore of resource name and dirty state as in the JMS store method.
	    String resourceName = svc.getResourceName();
        svc.disableListeners();
        boolean dirty = svc.getState().isDirty();
        CNode webSvcNode = ConfigurationHelper.createServiceResource(svc, configFile,
                null, configSuffix);
        if (svc.getState().isDirty()) {
            svc.setResourceName(resourceName);
            svc.getState().setDirty(dirty);
        }
        svc.enableListeners();

		// ServiceUrl and WsdlLocation are written only on a mutable node. WsdlLocation is derived
		// from the URL through getWsdlLocationFromServiceUri.
		if (webSvcNode instanceof MutableNode)
        {
			MutableNode mnode = (MutableNode) webSvcNode;
			
			mnode.setChildValue(WEBSVC_URL_ASC_NAME, svcURL);
			mnode.setChildValue(WEBSVC_WSDL_LOCATION_ASC_NAME,
					WebSvcConfigurationHelper.getWsdlLocationFromServiceUri(svcURL));
		}

		// save
		ConfigManager manager = webSvcNode.getConfigManager();
		if (manager instanceof MutableConfigManager)
			((MutableConfigManager) manager).saveTree();
	}
	
	
	

}

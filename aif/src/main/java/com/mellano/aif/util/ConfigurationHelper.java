/*
 * Maintains service resource entries in an XML-backed configuration tree and caches the
 * configuration managers for each canonical config file. createServiceResource picks the resource
 * kind from the service subtype and reaches the Aif node through getAifNode. That in turn calls
 * getCNodeRoot, which goes through the static cache. It reuses a resource whose Name matches, or
 * adds and fills a new one and saves the tree. getCNodeRoot keeps a read-only and a writable
 * manager per file, initializing each on first use and reloading it when its snapshot of included
 * resources reports a change. The class also builds child class loaders from path lists and dumps
 * a node as tag-wrapped text.
 */
package com.mellano.aif.util;

import com.mellano.aif.consumer.WebSvcConfigurationHelper;
import com.mellano.aif.datamodel.EjbService;
import com.mellano.aif.datamodel.JmsService;
import com.mellano.aif.datamodel.Service;
import com.mellano.aif.datamodel.WebService;
import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.segment.SegmentList;
import com.mellano.config.core.util.ConfigUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigurationHelper {
	public static final String DEFAULT_NODE_PATH = "/";
	
	private static final String AIF_NODE_NAME = "Aif";
	private static final String DEF_CONNECTION = "Local";
	private static final String DEF_APP_SERVER = "WebLogic";
	private static final String DEF_AIF_MDB_QUEUE = "com.mellano.aif.provider.AifOpExecQueue";
	public static final String NODE_ContainerType = "ContainerType";

	/**
	 * Keyed by the canonical file from getCNodeRoot, so different spellings of one path share the
	 * same managers.
	 */
	private static Map<File,CashedEntry> managersCache = new ConcurrentHashMap<File,CashedEntry>();
	
	private static final boolean debug = false;

	/**
	 * Creates a resource description tree for a service.
	 * If resource already exists - returns a reference 
	 * to existing node.
	 * @param svc service handle
	 * @return service resource description root
	 */
	public static CNode createServiceResource(Service svc) {
		return createServiceResource(svc,null,null);
	}
	public static CNode createServiceResource(Service svc,
		String configFile,String aifNodePath) {
		return createServiceResource(svc,configFile,aifNodePath,null);
	}
	/**
	 * Returns null when svc is none of the three handled subtypes, when the file or Aif node is
	 * not found, or when the resource array is null. A non-empty resourceSuffix is appended to the
	 * name before the search, so name "Orders" with suffix "_b" looks for and creates "Orders_b".
	 */
	public static CNode createServiceResource(Service svc,
		String configFile,String aifNodePath,String resourceSuffix)
	{
		String resourceType = null;
		CNode result = null;

		if(svc instanceof EjbService)
			resourceType = "Ejb";
		else if(svc instanceof WebService)
			resourceType = "WebService";
		else if(svc instanceof JmsService)
			resourceType = "JMSQueue";
		if(resourceType == null) {
			return result;
		}

		// Set only when a default id was generated; the final name, suffix included, is then
		// written back to svc, but only if a resource list was found.
		boolean resourceNameChanged = false;
		
 		try {
			String resourceName = svc.getResourceName();
			if(resourceName == null || resourceName.length() == 0) {
				resourceName = getDefaultResourceId(svc);
				resourceNameChanged = true;
			}
			if(resourceSuffix != null) {
				resourceName = resourceName + resourceSuffix;
			}
			File cf = null;
			// A null, empty or whitespace-only path leaves cf null, which makes getCNodeRoot
			// return null and this method return null.
			if(configFile != null && configFile.trim().length() > 0) {
				cf = new File(configFile);
			}
			
			// Write access makes a MutableConfigManager back the tree, which the casts to
			// MutableNode and the saveTree call below depend on.
			CNode aifRoot = getAifNode(cf,aifNodePath,true);
			if(aifRoot != null) {
				// If there is no Resources node, the next call throws and the outer catch ends
				// with a null result.
				MutableNode resources = (MutableNode)aifRoot.getNode("Resources");
				boolean resourceExists = false;
				
				List<CNode> resourceElements = null;
				if(svc instanceof EjbService)
					resourceElements = resources.getArrayElements("Ejb");
				else if(svc instanceof WebService)
					resourceElements = resources.getArrayElements("WebService");
				else if(svc instanceof JmsService)
					resourceElements = resources.getArrayElements("JMSQueue");

				if(resourceElements != null) {
					// Linear search on each item's Name child; null items and items without Name
					// are skipped, and the first match wins, returning the item itself (the parent
					// of Name).
					for(CNode n : resourceElements) {
						if(n == null)
							continue;
						n = n.getChildNode("Name");
						if(n == null)
							continue;
						String s = n.getString();
						if(resourceName.equals(s)) {
							resourceExists = true;
							result = n.getParent();
							break;
						}
					}
					// The tree is saved only when an item was added, so finding an existing entry
					// never rewrites the file.
					if(!resourceExists) {
						CNode resource = resources.addArrayItem(resourceType);
						result = resource;
						CNode name = resource.getChildNode("Name");
						name.setValue(resourceName);
						if(svc instanceof EjbService)
							createEjbResource(aifRoot,resource,(EjbService)svc);
						else if(svc instanceof WebService)
							createWsResource(aifRoot,resource,(WebService)svc);
						else if(svc instanceof JmsService) {
							name.setValue(resourceName);
							createJmsResource(aifRoot,resource,(JmsService)svc);
						}
						CNode root = aifRoot;
						// Now save new config content
						((MutableConfigManager)root.getConfigManager()).saveTree();
					}
					if(resourceNameChanged) {
						// Listeners are re-enabled in the finally block even if the setter throws.
						svc.disableListeners();
						try {
							svc.setResourceName(resourceName);
						} finally {
							svc.enableListeners();
						}
					}
				}
			}
		}
		catch(Throwable t) {
			// Any failure, including a failed saveTree, is only printed; result may already point
			// to the newly added node in that case.
			t.printStackTrace();
		}
		return result;
	}

	/**
	 * Same Name matching as the search in createServiceResource, returning on the first match.
	 */
	private static boolean isResourceExists(String resourceName,String resourceType,CNode resourceRoot)
		throws ConfigException
	{
		boolean resourceExists = false;
		List<CNode> resourceElements = resourceRoot.getArrayElements(resourceType);
		if(resourceElements != null) {
			for(CNode n : resourceElements) {
				if(n == null)
					continue;
				n = n.getChildNode("Name");
				if(n == null)
					continue;
				String s = n.getString();
				if(resourceName.equals(s)) {
					resourceExists = true;
					return resourceExists;
				}
			}
		}
		return resourceExists;
	}
	/**
	 * Fills a new Ejb item: the default connection, the JNDI home from the service and the fixed
	 * container type.
	 */
	private static void createEjbResource(CNode aifRoot,CNode resource,EjbService svc)
		throws ConfigException
	{
		CNode defConnection = getDefaultConnection(aifRoot);

		if(defConnection != null) {
			CNode connection = resource.getChildNode("Connection");
			// value type 13: the connection is a reference node
			if(connection.getValueType() == 13) {
				// The path is made relative from the new Connection node's own location to the
				// default connection, so the reference resolves from where it sits.
				String relativePath = ConfigUtil.absoluteToRelativeConfig(connection.getPath(),defConnection.getUniquePath());
				connection.setValue(relativePath);
			}
			else {
				connection.setValue(defConnection.getChildNode("Name").getString());
			}
		}

		CNode jndiHome = resource.getChildNode("JndiHome");
		jndiHome.setValue(svc.getJndiHomeLookupName());

		CNode appServer = resource.getChildNode(NODE_ContainerType);
		appServer.setValue(DEF_APP_SERVER);
	}
	/**
	 * WsdlLocation is derived from the service URI by WebSvcConfigurationHelper, and ServiceUrl
	 * holds the URI itself.
	 */
	private static void createWsResource(CNode aifRoot,CNode resource,WebService svc)
		throws ConfigException
	{
		CNode serviceUrl = resource.getChildNode("ServiceUrl");
		CNode wsdlLocation = resource.getChildNode("WsdlLocation");

		String wsdlLocationString = WebSvcConfigurationHelper.getWsdlLocationFromServiceUri(svc.getWebServiceURI());
		wsdlLocation.setValue(wsdlLocationString);

		serviceUrl.setValue(svc.getWebServiceURI());
	}
	/**
	 * Same connection handling as createEjbResource, plus the fixed container type and the fixed
	 * destination JNDI name.
	 */
	private static void createJmsResource(CNode aifRoot,CNode resource,JmsService svc)
		throws ConfigException
	{
		CNode defConnection = getDefaultConnection(aifRoot);

		if(defConnection != null) {
			CNode connection = resource.getChildNode("Connection");
			// value type 13: the connection is a reference node
			if(connection.getValueType() == 13) {
				String relativePath = ConfigUtil.absoluteToRelativeConfig(connection.getPath(),defConnection.getUniquePath());
				connection.setValue(relativePath);
			}
			else {
				connection.setValue(defConnection.getChildNode("Name").getString());
			}
		}

		CNode appServer = resource.getChildNode(NODE_ContainerType);
		appServer.setValue(DEF_APP_SERVER);

		CNode queue = resource.getChildNode("JmsDestinationJndiName");
		queue.setValue(DEF_AIF_MDB_QUEUE);
	}

	private static String getDefaultResourceId(Service svc) {
		return svc.getInterface().getId() + '_' + svc.getName();
	}

	/**
	 * Prefers the connection named "Local"; otherwise it takes the first non-null item, so
	 * [Remote, Prod] gives Remote and [Remote, Local] gives Local. If no item exists, a "Local"
	 * item is added in memory, to be saved by the caller's saveTree. It returns null only when
	 * Connections is absent.
	 */
	private static CNode getDefaultConnection(CNode aifRoot) throws ConfigException {
		CNode res = null;
		CNode connections = aifRoot.getNode("Connections");
		if(connections != null) {
			List<CNode> connectionElements = connections.getArrayElements("Connection");
			if(connectionElements != null) {
				for(CNode n : connectionElements) {
					if(n == null)
						continue;
					// The first non-null item is kept as the fallback if no "Local" is found
					// later.
					if(res == null)
						res = n;
					CNode nname = n.getChildNode("Name");
					if(nname != null) {
						String s = nname.getString();
						if(DEF_CONNECTION.equals(s)) {
							res = n;
							break;
						}
					}
				}
			}
		}

		if(res == null && connections != null) {
			res = ((MutableNode)connections).addArrayItem("Connection");
			CNode name = res.getChildNode("Name");
			name.setValue(DEF_CONNECTION);
		}
		
		return res;
	}
	
	/**
	 * A null or "/" path is replaced by the first Aif node found depth-first; if none is found,
	 * the path is looked up as given.
	 */
	public static CNode getAifNode(File configFile,String aifNodePath,boolean writeAccess)
		throws ConfigException
	{
		CNode root = getCNodeRoot(configFile,writeAccess);
		if(root == null) {
			return null;
		}
		CNode aifNode = null;
		
		if( (aifNodePath == null) || DEFAULT_NODE_PATH.equals(aifNodePath)) {
			ArrayList<String> aifNodesList = new ArrayList<String>();
			findAifNodes(root, aifNodesList);
			if(aifNodesList.size() > 0) {
				aifNodePath = aifNodesList.get(0);
			}
		}
				
		aifNode = root.getNode(aifNodePath);
			
		return aifNode;
	}

	/** returns root node of a CNode structure described by given configuration file
	* If configuration is not initialized, initialize it. 
	* @throws ConfigException 
	*/
	
	public static CNode getCNodeRoot(File file,boolean writeAccess)
		throws ConfigException
	{
		CNode root = null;
		// A missing file returns null before the cache is touched.
		if(file == null || !file.exists()) {
			return root;
		}
		File effectiveRoot = null;
		try {
			// The canonical form is the cache key; resolution errors are wrapped in
			// ConfigException.
			effectiveRoot = file.getCanonicalFile();
		}
		catch(IOException iox) {
			throw new ConfigException("Failed to resolve",iox);
		}
		CashedEntry entry = managersCache.get(effectiveRoot);
		if(entry == null) {
			entry = new CashedEntry();
			managersCache.put(effectiveRoot,entry);
		}
		
		ConfigManager mgr = null;
		// Each access mode has its own manager per file, created lazily as an independent instance
		// rather than a shared one.
		if(writeAccess) {
			mgr = entry.getReadWriteManager();
			if(mgr == null) {
				MutableConfigManager mutmgr = MutableConfigManager.getIndependentInstance();
				entry.setReadWriteManager(mutmgr);
				mgr = (ConfigManager)mutmgr;
			}
		} else {
			mgr = entry.getReadOnlyManager();
			if(mgr == null) {
				ConfigManager romgr = ConfigManager.getIndependentInstance();
				entry.setReadOnlyManager(romgr);
				mgr = romgr;
			}
		}
		boolean reoptimize = false;
		// A null XML source is taken to mean the manager was never initialized; after the first
		// initialization, the resource snapshot is refreshed below.
		if(mgr.getXmlToResource() == null) {
			mgr.setRootXmlLocation(effectiveRoot.getPath()); // initialize it if not yet initialized
			mgr.initialize(); // useful only once per effectiveRoot
			reoptimize = true;
		}
		// The staleness check runs after initialization, and a reload also forces a fresh snapshot
		// so later checks compare against the reloaded files.
		if(!entry.isUpToDate(mgr)) {
			mgr.reloadTree();
			reoptimize = true;
		}
		// A failed snapshot refresh only prints a warning; the root is still returned.
		if(reoptimize) {
			try {
				entry.optimizeFor(mgr);
			}
			catch(Throwable th) {
				System.err.println("Warning: asc root reload optimiaztion failed (ignorred):");
				th.printStackTrace();
			}
		}
		root = mgr.getRoot();
		
		return root;
	}
	
	/**
	 * Recursively collects the paths of all Aif nodes below the given parent.
	 * Nodes below a found Aif node are not searched.
	 * @param parent node to search from
	 * @param aifNodesList receives the paths of the found Aif nodes
	 */
	private static void findAifNodes(CNode parent, List<String> aifNodesList) {
		
		if(parent != null) {
			try {
				@SuppressWarnings("unchecked")
				List<CNode> children = parent.getChildren();
				for(int i = 0; i < children.size(); i++) {
					CNode child = children.get(i);
					// Name matching ignores case, and recursion stops at each match, so nested Aif
					// nodes are not listed; the list follows document order.
					if(child.getName().equalsIgnoreCase(AIF_NODE_NAME)) {
						aifNodesList.add(child.getPath());
					}
					else {
						findAifNodes(child, aifNodesList);
					}
				}
			}
			catch(ConfigException e) {
				// An exception abandons the remaining children at this level, but paths already
				// collected stay in the list.
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null or empty classpath returns the given loader unchanged. Otherwise each entry becomes a
	 * file URL, resolved against the working directory if relative, in a new URLClassLoader whose
	 * parent is the given loader. Entries that fail URL conversion are dropped.
	 */
	public static ClassLoader getClassLoaderForPath(ClassLoader loader,String[] classpath) {
		if(classpath != null && classpath.length > 0) {
			List<URL> urls = new ArrayList<URL>();
			for(int i = 0; i < classpath.length; i++) {
				try {
					urls.add(new File(classpath[i]).toURI().toURL());
				}
				catch(MalformedURLException mfue) {
					// invalid entries are skipped
				}
			}
			loader = new URLClassLoader(urls.toArray(new URL[0]),loader);
		}
		return loader;
	}

	public static String toString(CNode node)
		throws Exception
	{
		StringBuilder sb = new StringBuilder();
		_toString(node, sb);
		return sb.toString();
	}

	/**
	 * Writes "<name>", the value if its type is not 0 (a null typed value gives nothing), every
	 * child in order, then "</name>". A node Name holding Local with no children gives
	 * "<Name>Local</Name>". Values are appended unescaped.
	 */
	protected static void _toString(CNode node, StringBuilder sb)
		throws Exception
	{
		if(node == null) {
			return;
		}
		String name = node.getName();
		sb.append("<").append(name).append(">");
		// value type 0: node carries no value
		if(node.getValueType() != 0) {
			Object val = node.getTypedValue();
			String strval = (val == null) ? "" : val.toString();
			sb.append(strval);
		}
		List childList = node.getAllChildren();
		Iterator itr = childList.iterator();
		while(itr.hasNext()) {
			CNode child = (CNode)itr.next();
			_toString(child,sb);
		}
		sb.append("</").append(name).append(">");
	}

	/**
	 * Holds one file's two managers, plus for each manager the included resources captured at its
	 * last load, which isUpToDate compares against.
	 */
	protected static class CashedEntry {
		protected ConfigManager readOnlyManager = null;
		protected MutableConfigManager readWriteManager = null;
		protected XMLToResource[] readOnlyResources = null;
		protected XMLToResource[] readWriteResources = null;
		
		public ConfigManager getReadOnlyManager() {
			return readOnlyManager;
		}
		public MutableConfigManager getReadWriteManager() {
			return readWriteManager;
		}
		public void setReadOnlyManager(ConfigManager m) throws ConfigException {
			readOnlyManager = m;
		}
		public void setReadWriteManager(MutableConfigManager mm) {
			readWriteManager = mm;
		}
		/**
		 * Rejects managers not held by this entry. It returns false and keeps the previous
		 * snapshot when extraction fails.
		 */
		public boolean optimizeFor(ConfigManager manager) {
			if( (manager != readOnlyManager) &&
					(manager != (ConfigManager)readWriteManager) ) {
				throw new IllegalArgumentException("Unexpected manager");
			}
			boolean optimized = true;
			try {
				if(manager == readOnlyManager) {
					readOnlyResources = extractResources(manager);
				} else if(manager == readWriteManager) {
					readWriteResources = extractResources(manager);
				}
			} catch(Throwable th) {
				optimized = false;
			}
			return optimized;
		}
		
		/**
		 * With no snapshot (null or empty), the manager's own isUpToDate decides. Otherwise every
		 * captured resource must be up to date, and the loop stops at the first stale one: with
		 * three resources and the second stale, it returns false after two checks.
		 */
		public boolean isUpToDate(ConfigManager manager)
			throws ConfigException
		{
			XMLToResource[] resources = null;
			boolean updated = true;
			if(manager == readOnlyManager) {
				resources = readOnlyResources;
			} else if(manager == (ConfigManager)readWriteManager) {
				resources = readWriteResources;
			} else {
				throw new IllegalArgumentException("Unexpected manager");
			}
			
			int len = (resources == null) ? 0 : resources.length;
			if(len == 0) {
				if(manager != null) {
					updated = manager.isUpToDate();
				} else {
					updated = false;
				}
			}
			
			for(int jj = 0; (jj < len) && updated; jj++) {
					updated = (updated && resources[jj].isUpToDate());
			}
			return updated;
		}
		
		/**
		 * A null manager gives null; otherwise the included resources of the segment list are
		 * returned as an array, in the set's iteration order.
		 */
		protected XMLToResource[] extractResources(ConfigManager manager)
			throws ConfigException
		{
			ArrayList<XMLToResource> resList = new ArrayList<XMLToResource>();
			
			if(manager == null) {
				return null;
			}

			// use SegmentList.getIncludedResources, then convert to an array
			SegmentList segments = manager.getSegmentList();
			Set<XMLToResource> resourcesSet = segments.getIncludedResources();
			resList.addAll(resourcesSet);
						
			XMLToResource[] resources = resList.toArray(new XMLToResource[0]);
			return resources;
		}
	}
}

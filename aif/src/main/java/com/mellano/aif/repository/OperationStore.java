package com.mellano.aif.repository;

import mellano.core.ConfigurationException;
import mellano.core.CoreRuntimeException;
import mellano.core.jdom.Document;
import mellano.core.jdom.Element;
import mellano.core.jdom.JDOMException;
import mellano.core.jdom.input.SAXBuilder;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;
import mellano.core.util.VoClass;

import com.mellano.aif.LStr;
import com.mellano.aif.RefCoreSession;
import com.mellano.aif.configuration.refresh.LifeCycleManager;
import com.mellano.aif.configuration.refresh.Refreshable;
import com.mellano.aif.consumer.ConsumerUtil;
import com.mellano.aif.consumer.EjbUtil;
import com.mellano.aif.consumer.ResourceDesc;
import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.BindingType;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.datamodel.Parameter;
import com.mellano.aif.datamodel.Service;
import com.mellano.aif.management.JmxInitializer;
import com.mellano.aif.util.ClassUtil;
import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.rmi.RemoteException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Provides APIs to retrieve operations from the operation repository.
 */
public class OperationStore implements Refreshable {
	private static final String LOGGER_NAME = OperationStore.class.getName();
	private static final Logger LOGGER = Logger.getLogger(LOGGER_NAME);

	/**
	 * Milliseconds, shared by every instance because it is static. read() may overwrite it, and an
	 * unparsable setting keeps the previous value.
	 */
	static long s_cacheTimeout;
	static long s_cacheUpdateTime;
	static {
		s_cacheTimeout = 900000; // 15 mins
		s_cacheUpdateTime = System.currentTimeMillis();
	}

	/**
	 * Sentinel compared by identity. While m_conFactory is this object, no database source has
	 * been chosen, and any query through it fails.
	 */
	private static final ConnectionFactory s_noCon;
	static {
		s_noCon = new NullConFactory();
	}

	private ConnectionFactory m_conFactory;

	private static final String SAR_DELIMITER = ";";

	private final static String s_sqlQueryOpByName = "SELECT name, metadata FROM aif_operation WHERE name LIKE ?";
	private final static String s_sqlQueryOpByCat = "SELECT name, metadata FROM aif_operation WHERE category LIKE ?";
	private final static String s_sqlQueryOpByIdAndCat = "SELECT name, metadata FROM aif_operation WHERE name LIKE ? and category LIKE ?";
	private final static String s_sqlQueryOpByJustName = "SELECT name FROM aif_operation WHERE name LIKE ?";
	private final static String s_sqlQueryOpBySamId = "SELECT name, sam_service_name, metadata FROM aif_operation WHERE sam_service_name LIKE ?";

	private final Map m_OperationsMap = new HashMap();
	private final Map m_SamMap = new HashMap();
	private final Object readLock = new Object();

	private static final String s_Connection = "Connection";
	private static final String s_DataSource = "DataSource";
	private static final String s_ConnectionFactory = "ConnectionFactory";
	private static final String s_JdbcDriver = "JdbcDriver";
	private static final String s_DatabaseUrl = "DatabaseUrl";
	private static final String s_UserName = "UserName";
	private static final String s_Password = "Password";
	private static final String s_Resource = "Resource";
	private static final String s_SarFileUrl = "SarFileUrl";
	private static final String s_IgnoreMissingSarFile = "IgnoreMissingSarFile";
	private static final String s_ClasspathLoadAllSar = "ClasspathLoadAllSar";

	private static final String METADATA_DELIMETER = "@@Metadata@@";

	/**
	 * Selects where operations come from. 0 is DataSource, 1 is ConnectionFactory, 2 is direct
	 * JDBC, 3 is EJB and 4 is SAR files. -1 means not configured: read() then tries 0, 1, 2 and 4
	 * in that order, never 3. A successful SAR fallback sets this to 4.
	 */
	private int m_OperConnType = -1;
	private EjbConnection m_ejbConn;
	private String m_SarFileUrl;
	private boolean m_IgnoreMissingSarFile;
	private boolean m_ClasspathLoadAllSar;
	private long m_SarFileTimeOut = 0L;
	public static final String EJB_CONN_JNDI_NAME = "com/mellano/aif/repository/EjbConnection";

	private OperationStore() {
	}

	/**
	 * Method to retrieve OperationStore.
	 */
	public static OperationStore get() {
		LifeCycleManager<OperationStore> lifeManager = LifeCycleManager.getLifeCycleManager();
		OperationStore opStore = lifeManager.getInstance(OperationStore.class);
		return opStore;
	}

	/** {@inheritDoc} */
	@Override
	public void read(CNode aifNode) {
		// The factory and cache are reset before any validation. A read() that throws therefore
		// leaves no connection and an empty cache, not the previous configuration.
		synchronized (this) {
			m_conFactory = s_noCon;
			clearCache();

			if (aifNode == null) {
				throw new ConfigurationException(LStr.make("expNotInitialized"));
			}

			// Handle cache timeout
			try {
				String timeout = aifNode.getString("OperationStore/CacheTimeout");
				if ((timeout != null) && (timeout.length() > 0)) {
					try {
						s_cacheTimeout = Long.parseLong(timeout);
					} catch (Exception e) {
						LOGGER.log(LogLevel.SEVERE, LStr.make("expInvConfigSetting", timeout,
								"OperationStore/CacheTimeout"), e);
					}
				}
			} catch (ConfigException ignored) {
			}

			// First determine if we even have database anything specified
			CNode connNode = null;
			try {
				connNode = aifNode.getChildNode(s_Connection);
			} catch (ConfigException ignored) {
			}

			if (connNode == null) {
				throw new CoreRuntimeException(LStr.make("expJdbcInfoIncorrect"));
			}

			// Holds a JNDI failure from auto-detection so it can be rethrown at the JDBC step.
			// This gives a more specific cause when nothing else connects.
			CoreRuntimeException cre = null;

			// First determine the configured connection type
			String connType = aifNode.getString("OperationStore/ConnType", "");
			if (connType.length() > 0) {
				m_OperConnType = OperStoreConnType.valueOf(connType).getValue();
			} else {
				m_OperConnType = -1;
			}

			// First, is DataSource used ConnType 0 , try JNDI
			if ((m_OperConnType == 0) || (m_OperConnType == -1)) {
				String dataSourceName = connNode.getString(s_DataSource, "");
				if (dataSourceName.length() > 0) {
					InitialContext ctx = null;

					try {
						ctx = new InitialContext();

						Object obj = ctx.lookup(dataSourceName);

						DataSource ds = (DataSource) obj;

						m_conFactory = new DataSourceConFactory(ds);
					} catch (NamingException ne) {
						cre = new CoreRuntimeException(LStr
								.make("expJndiLookupFailed", dataSourceName), ne);
						// Only an explicitly configured DataSource type is fatal here. In auto
						// mode the next source is tried.
						if (m_OperConnType == 0) {
							throw cre;
						}
					} finally {
						try {
							if (ctx != null) {
								ctx.close();
							}
						} catch (NamingException ignored) {
						}
					}
				} else if (m_OperConnType == 0) {
					throw new CoreRuntimeException(LStr.make("expMissingConnInfo",
							s_DataSource, s_DataSource));
				}
			}

			// Next, is connectionfactory used? ConnType 1
			if (((m_OperConnType == 1) || (m_OperConnType == -1)) && (m_conFactory == s_noCon)) {
				String conFactoryName = connNode.getString(s_ConnectionFactory, "");
				if (conFactoryName.length() > 0) {
					// Found connection factory
					try {

						// A factory is taken only if it implements ConnectionFactory and returns a
						// non-null connection on a probe, which is released at once. Failures are
						// only logged. With type 1, read() then finishes on the sentinel and the
						// error shows at the first query.
						Class factory = ClassUtil.safeForName(conFactoryName);
						Object possible = factory.newInstance();
						if (possible instanceof ConnectionFactory) {
							Connection c = ((ConnectionFactory) possible).getDbConnection();
							if (c != null) {
								m_conFactory = (ConnectionFactory) possible;
								m_conFactory.releaseDbConnection(c);
							}
						}
					} catch (ClassNotFoundException cnfe) {
						LOGGER.log(LogLevel.SEVERE, LStr
								.make("expBadConFactoryClass", conFactoryName), cnfe);
					} catch (Exception e) {
						LOGGER.log(LogLevel.SEVERE, LStr.make("expBadConFactorySig",
								conFactoryName), e);
					}
				} else if (m_OperConnType == 1) {
					throw new CoreRuntimeException(LStr.make("expMissingConnInfo",
							s_ConnectionFactory, s_ConnectionFactory));
				}
			}

			// Next, is direct JDBC stuff used? ConnType 2
			if (((m_OperConnType == 2) || (m_OperConnType == -1)) && (m_conFactory == s_noCon)) {
				String dbDriver = connNode.getString(s_JdbcDriver, null);
				String url = connNode.getString(s_DatabaseUrl, null);
				String user = connNode.getString(s_UserName, null);
				String passwd = ConsumerUtil.getPassword(connNode, s_Password);
				// All four JDBC settings must be non-empty. If any is missing, this step is
				// skipped and the check below decides.
				if ((dbDriver != null) && (dbDriver.length() != 0)) {
					if ((url != null) && (url.length() != 0)) {
						if ((user != null) && (user.length() != 0)) {
							if ((passwd != null) && (passwd.length() != 0)) {
								try {
									Class.forName(dbDriver);
									Connection jdbcCon = DriverManager.getConnection(url, user,
											passwd);

									m_conFactory = new JdbcConFactory(jdbcCon, dbDriver, url, user,
											passwd);
								} catch (ClassNotFoundException cnfe) {
									throw new CoreRuntimeException(LStr.make(
											"expJdbcDriverIncorrect", dbDriver));
								} catch (SQLException se) {
									throw new CoreRuntimeException(LStr.make(
											"expDbConnectFailed", getSqlExceptionString(se)), se);
								}
							}
						}
					}
				}

				// In auto mode the JDBC step is fatal only when no SarFileUrl is configured.
				// Otherwise it falls through to SAR loading. With type 2 it is always fatal.
				if ((m_conFactory == s_noCon) && ((m_OperConnType == 2)
						|| (connNode.getString(s_SarFileUrl, "").trim().length() == 0))) {
					if (cre != null) {
						throw cre;
					}

					throw new CoreRuntimeException(LStr.make("expJdbcInfoIncorrect"));
				}
			}

			//
			// Start SAR loading code
			//
			if (((m_OperConnType == 4) || (m_OperConnType == -1)) && (m_conFactory == s_noCon)) {
				// In auto mode this is reached only if no database source succeeded and a SAR URL
				// exists. The empty-URL check below therefore matters mainly for an explicit type
				// 4.
				m_SarFileUrl = connNode.getString(s_SarFileUrl, null);
				if (m_SarFileUrl != null) {
					m_SarFileUrl = m_SarFileUrl.trim();
					if (m_SarFileUrl.length() > 0) {
						m_OperConnType = 4;
					}
					m_IgnoreMissingSarFile = connNode.getBoolean(s_IgnoreMissingSarFile, false);
					m_ClasspathLoadAllSar = connNode.getBoolean(s_ClasspathLoadAllSar, false);
				}

				if ((m_SarFileUrl == null) || (m_SarFileUrl.length() == 0)) {
					throw new CoreRuntimeException(LStr.make("expMissingConnInfo", "SAR File URL",
							"Connection/SAR File URL"));
				}
			}

			// Is EJB used? ConnType 3
			if (m_OperConnType == 3) {
				// EJB is used only when type 3 is configured explicitly. m_conFactory stays on the
				// sentinel, and every query branches to m_ejbConn.
				String resName = connNode.getString(s_Resource, "");
				if (resName.length() > 0) {
					// Found Resource name for EJB
					ResourceDesc resource = ConsumerUtil.getResourceDesc(resName,
							BindingType.EJB);
					EjbUtil ejbUtil = new EjbUtil(new RefCoreSession(), resName, resource
							.getUserName(), resource.getPassword());

					m_ejbConn = (EjbConnection) ejbUtil.createEjbObject(EjbConnection.class
							.getName(), EJB_CONN_JNDI_NAME, EjbConnectionHome.class.getName());
				} else {
					throw new CoreRuntimeException(LStr.make("expMissingConnInfo", "Ejb",
							s_Resource));
				}
			}

		}
	}

	/**
	 * Returns an {@link Operation} from the {@link OperationStore}. The
	 * {@link Operation} class is a data object, so any changes to
	 * {@link Operation} s fetched here will not be persisted in the
	 * {@link OperationStore}.
	 * 
	 * @param operationId
	 *            the Id of the operation
	 * @return The populated {@link Operation} data object
	 */
	public Operation queryOperationById(String operationId) {
		// SAR connection type is served from the loaded SAR files
		if (m_OperConnType == 4) {
			return findOperationById(operationId);
		} else {
			return queryByKey(operationId, s_sqlQueryOpByName, m_OperationsMap);
		}
	}

	/**
	 * Returns an {@link Operation} from the {@link OperationStore}. The
	 * {@link Operation} class is a data object, so any changes to
	 * {@link Operation} s fetched here will not be persisted in the
	 * {@link OperationStore}.
	 * 
	 * @param operationExpr
	 *            String containing a sql-type expression in which the
	 *            operationId will be matched.
	 * @param categoryExpr
	 *            String containing a sql-type expression in which the category
	 *            will be matched.
	 * @return Array of matching {@link Operation} data objects
	 */
	public Operation[] queryOperationByIdAndCategory(String operationExpr, String categoryExpr) {
		// SAR connection type is served from the loaded SAR files
		if (m_OperConnType == 4) {
			return findOperationByIdAndCategory(operationExpr, categoryExpr);
		} else {
			Operation[] operations = fetchOpsFromDb(operationExpr, categoryExpr,
					s_sqlQueryOpByIdAndCat);
			return operations;
		}
	}

	/**
	 * Returns an {@link Operation} from the {@link OperationStore}. The
	 * {@link Operation} class is a data object, so any changes to
	 * {@link Operation} s fetched here will not be persisted in the
	 * {@link OperationStore}.
	 * 
	 * @param samServiceName
	 *            unique SAM service name
	 * @return The populated {@link Operation} data object
	 */
	public Operation queryOperationBySamService(String samServiceName) {
		// SAR connection type is served from the loaded SAR files
		if (m_OperConnType == 4) {
			return findOperationBySamService(samServiceName);
		} else {
			return queryByKey(samServiceName, s_sqlQueryOpBySamId, m_SamMap);
		}
	}

	/**
	 * Returns array of {@link Operation} based on properties in the
	 * {@link OperationStore}.
	 * 
	 * @param p
	 *            Properties containing sql-type expressions which will be
	 *            matched.
	 * @return Array of matching {@link Operation} data objects
	 */
	public Operation[] queryOperationByProperties(Properties p) {
		// Results here are never cached. In EJB mode a RemoteException leaves the result null, so
		// callers must handle null as well as an empty array.
		Operation[] operations = null;
		if (m_OperConnType == 3) {
			try {
				operations = m_ejbConn.getOperationByProperties(p);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else if (m_OperConnType == 4) {
			operations = findOperationByProperties(p);
		} else {
			Connection connection = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;

			try {
				connection = getConnection();

				List<String> params = new ArrayList<String>();
				String propertyQuery = buildPropertyQuery(p, params);
				// Placeholders are 1-based and bound in the order buildPropertyQuery added them.
				pstmt = connection.prepareStatement(propertyQuery);
				for (int i = 0; i < params.size(); i++) {
					pstmt.setString(i + 1, params.get(i));
				}
				rs = pstmt.executeQuery();

				operations = resultSetToOperations(rs);
			} catch (SQLException se) {
				throw new CoreRuntimeException(LStr.make("expSqlException", getSqlExceptionString(se)),
						se);
			} finally {
				cleanup(connection, pstmt, rs);
			}
		}

		return operations;
	}

	/**
	 * Generic by-id cache query method.
	 */
	private Operation queryByKey(String key, String query, Map map) {
		// Check Cache
		synchronized (this) {
			// The id map and the SAM map hold the same entry objects. Dropping an expired entry
			// removes it from both and unregisters its JMX statistics.
			if (map.containsKey(key)) {
				CacheEntry entry = (CacheEntry) map.get(key);
				if (entry.isValid()) {
					return (Operation) entry.getValue();
				} else {
					clearCachedOperation((Operation) entry.getValue());
				}
			}
		}

		// Pull from the DB-cache is not in the local cache
		Operation[] operations = fetchOpsFromDb(key, null, query);
		// The database is queried outside the lock, so two threads missing the same key may both
		// fetch, and the later put wins. A LIKE key can match several rows, and only the first is
		// cached and returned. An empty result caches nothing.
		if (operations.length == 0) {
			return null;
		} else {
			synchronized (this) {
				cacheOperation(operations[0]);
			}

			return operations[0];
		}

	}

	/**
	 * Returns a list of {@link Operation}s from the {@link OperationStore}. The
	 * {@link Operation} class is a data object, so any changes to
	 * {@link Operation} s fetched here will not be persisted in the
	 * {@link OperationStore}.
	 * 
	 * @param category
	 *            the category to be queried
	 * @return A list of populated {@link Operation} data objects
	 */
	public Operation[] queryOperationByCategory(String category) {
		// SAR connection type is served from the loaded SAR files
		if (m_OperConnType == 4) {
			return findOperationByCategory(category);
		}

		// Results are added to the by-id cache, but category lookups always go to the database.
		Operation[] operations = fetchOpsFromDb(category, null, s_sqlQueryOpByCat);

		synchronized (this) {
			for (int i = 0; i < operations.length; i++) {
				cacheOperation(operations[i]);
			}
		}

		return operations;
	}

	/**
	 * Query the OperationStore for a list of {@link Interface} IDs
	 * 
	 * @param intfIdExpr
	 *            An SQL-style wildcard expression of the Interface Id (e.g.
	 *            com.mellano.foo.%)
	 * @return An array of matching Interface IDs
	 */
	public String[] queryInterfaceIds(String intfIdExpr) {
		List names = null;
		// SAR connection type is served from the loaded SAR files
		if (m_OperConnType == 4) {
			names = findOperationIdsByInterface(intfIdExpr);
		} else {
			names = queryOpIdsByInterface(intfIdExpr);
		}
		return resultsToInterfaceIds(names);
	}

	/**
	 * Queries the operation names of an interface through EJB or the database.
	 */
	protected List queryOpIdsByInterface(String intfIdExpr) {
		List names = null;
		if (m_OperConnType == 3) {
			try {
				names = m_ejbConn.getOpIdsByInterface(intfIdExpr);
			} catch (RemoteException e) {
				e.printStackTrace();
				names = new ArrayList();
			}
		} else {
			Connection connection = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;

			// Example: "com.x.Intf" becomes "com.x.Intf.%", which matches every operation id under
			// that interface.
			String opIdExpr = intfIdExpr + ".%";

			try {
				connection = getConnection();

				pstmt = connection.prepareStatement(s_sqlQueryOpByJustName);
				pstmt.setString(1, opIdExpr);

				rs = pstmt.executeQuery();

				names = resultSetToOpNames(rs);
			} catch (SQLException se) {
				throw new CoreRuntimeException(LStr.make("expSqlException", getSqlExceptionString(se)),
						se);
			} finally {
				cleanup(connection, pstmt, rs);
			}
		}

		return names;
	}

	/**
	 * Query the OperationStore for a list of {@link Operation} IDs
	 * 
	 * @param intfIdExpr
	 *            An SQL-style wildcard expression of the Interface Id (e.g.
	 *            com.mellano.foo.%)
	 * @return An array of matching Operation IDs
	 */
	public String[] queryOperationIds(String intfIdExpr) {
		List names = null;
		// SAR connection type is served from the loaded SAR files
		if (m_OperConnType == 4) {
			names = findOperationIdsByInterface(intfIdExpr);
		} else {
			names = queryOpIdsByInterface(intfIdExpr);
		}
		String[] retval = (String[]) names.toArray(new String[names.size()]);
		Arrays.sort(retval);
		return retval;
	}

	/**
	 * Must be called while holding the instance lock. The SAM name must not be null. An empty SAM
	 * name is kept out of the SAM map. Every cached operation is registered with JMX, so it must
	 * leave the cache through clearCachedOperation or clearCache.
	 */
	private void cacheOperation(Operation op) {
		CacheEntry e = new CacheEntry(op);
		m_OperationsMap.put(op.getId(), e);

		if (!(op.getSamServiceName().equals(""))) {
			m_SamMap.put(op.getSamServiceName(), e);
		}

		if (op.getOperStat() != null) {
			op.getOperStat().updateLastCacheTime();
			JmxInitializer.getInstance().registerOperation(op.getOperStat());
		}
	}

	private void clearCachedOperation(Operation op) {
		m_OperationsMap.remove(op.getId());
		m_SamMap.remove(op.getSamServiceName());

		if (op.getOperStat() != null) {
			JmxInitializer.getInstance().unRegisterOperation(op.getOperStat());
		}
	}

	/*
	 * Fetches operations through EJB or the database.
	 */
	protected Operation[] fetchOpsFromDb(String key1, String key2, String query) {
		// key2 null means the query has exactly one placeholder. Otherwise it must have two, bound
		// in the order key1, key2.
		Operation[] operations = null;

		if (m_OperConnType == 3) {
			try {
				operations = m_ejbConn.getOperations(key1, key2, query);
			} catch (RemoteException e) {
				e.printStackTrace();
				operations = new Operation[0];
			}
		} else {
			Connection connection = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;

			try {
				connection = getConnection();

				pstmt = connection.prepareStatement(query);
				pstmt.setString(1, key1);
				if (key2 != null) {
					pstmt.setString(2, key2);
				}

				rs = pstmt.executeQuery();
				operations = resultSetToOperations(rs);
			} catch (SQLException se) {
				throw new CoreRuntimeException(LStr.make("expSqlException", getSqlExceptionString(se)),
						se);
			} finally {
				cleanup(connection, pstmt, rs);
			}
		}

		return operations;
	}

	/**
	 * Clear the local {@link OperationStore} cache.
	 */
	public synchronized void clearCache() {
		// Unregistering goes through the id map only. SAM entries are the same objects, so nothing
		// is unregistered twice.
		Iterator opIter = m_OperationsMap.values().iterator();
		while (opIter.hasNext()) {
			OperationStore.CacheEntry ce = (OperationStore.CacheEntry) opIter.next();
			Operation tempOper = (Operation) ce.getValue();
			if (tempOper.getOperStat() != null) {
				JmxInitializer.getInstance().unRegisterOperation(tempOper.getOperStat());
			}
		}
		m_OperationsMap.clear();
		m_SamMap.clear();
		s_cacheUpdateTime = System.currentTimeMillis();
		m_SarFileTimeOut = 0L; // Reload sar if exists
	}

	/**
	 * Gets the latest time that the cache was updated.
	 * 
	 * @return The {@link OperationStore}'s cache update time
	 */
	public long getCacheUpdateTime() {
		return s_cacheUpdateTime;
	}

	/**
	 * Gets the number of {@link Operation}s currently in the local
	 * {@link OperationStore} cache.
	 * 
	 * @return The {@link OperationStore} cache size
	 */
	public int getCacheSize() {
		return m_OperationsMap.size();
	}

	/**
	 * Top-level parameters are resolved with no parent class, so they get no accessors. Their
	 * nested members are resolved against their own types. Cached instances are shared between
	 * callers, which is why the operation is marked non-modifiable.
	 */
	private Operation readerToOperation(Reader reader) throws JDOMException, IOException {
		OperationBuilder operationBuilder = new OperationBuilder();
		SAXBuilder builder = new SAXBuilder();
		Document doc = builder.build(reader);
		Element root = doc.getRootElement();
		Operation operation = operationBuilder.buildOperation(root);
		updateGetSetMethods(operation.getInputParameters(), null);
		updateGetSetMethods(operation.getOutputParameters(), null);
		operation.getState().setModifiable(false);
		return operation;
	}

	/**
	 * Each jar entry is read as text. The first line is skipped and the second line is the
	 * operation id. Lines up to one equal to METADATA_DELIMETER are skipped, and everything after
	 * it is the operation XML. The id set is shared across every SAR in one load, so the first SAR
	 * that supplies an id wins and later duplicates are only logged.
	 */
	private List<Operation> jarInputStreamToOperations(JarInputStream jis,
			Set<String> loadedOpersSet, String currentSarPath) {
		List<Operation> operations = new ArrayList<Operation>();
		String operationId = null;
		// extract the xml file from the jar
		try {
			while (jis.getNextEntry() != null) {
				// The reader is not closed, since closing it would close the jar stream and end
				// the loop. It cannot read past the current entry, because the jar stream signals
				// end of input at each entry boundary.
				BufferedReader br = new BufferedReader(new InputStreamReader(jis));
				// Skipping the header.
				br.readLine();
				// Reading the operation id
				operationId = br.readLine();
				if (loadedOpersSet.contains(operationId)) {
					LOGGER.log(LogLevel.WARNING, LStr.make("wrnOperAlreadyLoaded", operationId, currentSarPath));
					continue;
				}
				String line = null;

				while ((line = br.readLine()) != null) {
					// Lets ignore the rest of the xml's till we get to
					// metadata
					if (line.equals(METADATA_DELIMETER)) {
						break;
					}
				}

				// Now lets read the metadata which is the Operation XML
				StringBuffer buf = new StringBuffer();
				// Lines are joined with no separator, so the XML loses its line breaks. An entry
				// without the delimiter line yields empty text and fails to parse.
				while ((line = br.readLine()) != null) {
					buf.append(line);
				}

				// Now get the operation.
				Operation operation = readerToOperation(new StringReader(buf.toString()));
				operations.add(operation);
				// The id is recorded only after its XML parsed. A failing entry throws out of the
				// whole load instead.
				loadedOpersSet.add(operationId);

			}
		} catch (JDOMException je) {
			throw new CoreRuntimeException(LStr.make("expJDOMException", operationId), je);
		} catch (IOException ioe) {
			throw new CoreRuntimeException(LStr.make("expXMLIOException", operationId), ioe);
		}

		return operations;
	}

	/**
	 * Expects "name" and "metadata" columns. Extra columns are ignored. The name is kept only to
	 * label parse errors.
	 */
	private Operation[] resultSetToOperations(ResultSet rs) throws SQLException {
		List<Operation> operations = new ArrayList<Operation>();
		String operationId = null;
		try {
			while (rs.next()) {
				operationId = rs.getString("name");
				Clob clob = rs.getClob("metadata");
				Operation operation = readerToOperation(clob.getCharacterStream());
				operations.add(operation);
			}
		} catch (JDOMException je) {
			throw new CoreRuntimeException(LStr.make("expJDOMException", operationId), je);
		} catch (IOException ioe) {
			throw new CoreRuntimeException(LStr.make("expXMLIOException", operationId), ioe);
		}

		return (Operation[]) operations.toArray(new Operation[operations.size()]);
	}

	private List<String> resultSetToOpNames(ResultSet rs) throws SQLException {
		List<String> li = new ArrayList<String>();
		while (rs.next()) {
			li.add(rs.getString("name"));
		}

		return li;
	}

	private String[] resultsToInterfaceIds(List<String> li) {
		if (li == null) {
			return new String[0];
		} else {
			Set<String> interfaces = new HashSet<String>();
			Iterator<String> i = li.iterator();
			while (i.hasNext()) {
				String opId = i.next();
				// Drops the last dotted segment. For example, "a.b.Intf.op" becomes "a.b.Intf".
				// Ids without a dot are skipped, and duplicates collapse into one sorted entry.
				int opIndex = opId.lastIndexOf(".");
				if (opIndex != -1) {
					String intfId = opId.substring(0, opIndex);
					interfaces.add(intfId);
				}
			}
			String[] retval = (String[]) interfaces.toArray(new String[interfaces.size()]);
			Arrays.sort(retval);
			return retval;
		}
	}

	/**
	 * Recursion follows the parameters' member tree, so its depth is bounded by the operation XML.
	 * The type is resolved by class name first, then by bean introspection on the parent.
	 * Accessors still missing are looked up via VoClass, first as prefix plus accessor name, then
	 * as prefix plus the raw name.
	 */
	private void updateGetSetMethods(Parameter[] params, Class parentClass) {
		// If params is null, then nothing to do.
		if ((params == null) || (params.length < 1)) {
			return;
		}

		for (int i = 0; i < params.length; i++) {
			Parameter param = params[i];
			if (param == null) {
				continue;
			}

			String paramName = param.getName();
			String paramType = param.getDataType();
			Parameter[] childParams;
			if (param instanceof Input) {
				childParams = ((Input) param).getParamMembers();
			} else {
				// Every parameter is expected to be an Input or an Output; any other type fails
				// the cast.
				childParams = ((Output) param).getParamMembers();
			}

			// Find the class object of this params data type
			Class paramTypeCls = getClassObject(paramType);

			Method getMethod = null;
			Method setMethod = null;

			// If parentClass is not set
			// Do not even try to retrieve Get/Set methods
			if (parentClass != null) {
				// If class is not found
				// try to get the class using introspection
				if (paramTypeCls == null) {

					try {
						BeanInfo bi = Introspector.getBeanInfo(parentClass);
						PropertyDescriptor[] pds = bi.getPropertyDescriptors();

						for (PropertyDescriptor pd : pds) {
							String propertyName = pd.getName();
							String propertyNameU = Util.toAccessorName(propertyName);
							if (propertyName.equals(paramName) || propertyNameU.equals(paramName)) {
								paramTypeCls = pd.getPropertyType();

								// Get/Set method may be missing, in which
								// case they are null.
								getMethod = pd.getReadMethod();
								setMethod = pd.getWriteMethod();
								break;
							}
						}

					} catch (IntrospectionException e) {
						e.printStackTrace();
					}
				}

				if ((paramTypeCls != null) && ((getMethod == null) || (setMethod == null))) {
					Method method = null;

					// Get TypeInfo instance for this class
					VoClass.findVoClass(parentClass);

					// If setMethod is not available,
					// try to get it from the method
					if (setMethod == null) {

						method = VoClass.findMethod(parentClass,
								"set" + Util.toAccessorName(paramName), new Class[] { paramTypeCls });

						if (method == null) {
							method = VoClass.findMethod(parentClass, "set" + paramName,
									new Class[] { paramTypeCls });
						}

						setMethod = method;
					}

					// If getMethod is not available,
					// try to get it from the method
					if (getMethod == null) {
						// Both boolean and Boolean use the "is" prefix for getters.
						if (paramTypeCls.equals(Boolean.class) || paramTypeCls.equals(boolean.class)) {
							method = VoClass.findMethod(parentClass, "is"
									+ Util.toAccessorName(paramName), null);
						} else {
							method = VoClass.findMethod(parentClass, "get"
									+ Util.toAccessorName(paramName), null);
						}

						if (method == null) {
							if (paramTypeCls.equals(Boolean.class) || paramTypeCls.equals(boolean.class)) {
								method = VoClass.findMethod(parentClass, "is" + paramName, null);
							} else {
								method = VoClass.findMethod(parentClass, "get" + paramName, null);
							}
						}

						getMethod = method;
					}

				}
			}

			// It is possible to have a null get/set method,
			// if the method is inside a data bean
			param.setGetMethod(getMethod);
			param.setSetMethod(setMethod);

			// If data type is class or interface
			// and has child parameters
			if ((paramTypeCls != null) && (!paramTypeCls.isPrimitive()) && (!paramTypeCls.isArray())) {

				// Array types reach here as their element type, because getClassObject strips
				// "[]". So members of "Foo[]" are resolved against Foo.
				updateGetSetMethods(childParams, paramTypeCls);

			}
		}
	}

	/**
	 * Only one "[]" suffix is removed. "int[]" resolves to int.class. "Foo[][]" becomes "Foo[]",
	 * which is not found and gives null. Primitive names are tried only after the class lookup
	 * fails.
	 */
	private Class getClassObject(String className) {
		// If class is not found
		// or is a primitive type
		// catch the exception and return primitive related class
		// return null if it is not a primitive class
		try {
			if ((className != null) && (className.endsWith("[]"))) {
				className = className.substring(0, className.length() - 2);
			}
			return ClassUtil.safeForName(className);

		} catch (ClassNotFoundException cnfe) {
			if (className.compareTo("byte") == 0) {
				return byte.class;
			} else if (className.compareTo("short") == 0) {
				return short.class;
			} else if (className.compareTo("int") == 0) {
				return int.class;
			} else if (className.compareTo("long") == 0) {
				return long.class;
			} else if (className.compareTo("float") == 0) {
				return float.class;
			} else if (className.compareTo("double") == 0) {
				return double.class;
			} else if (className.compareTo("char") == 0) {
				return char.class;
			} else if (className.compareTo("boolean") == 0) {
				return boolean.class;
			} else {
				return null;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return null;
	}

	/**
	 * Walks the getNextException chain. Each level is prefixed with ">>" once per depth, so the
	 * third exception starts with ">>>>Chained SQL Exception: ".
	 */
	static String getSqlExceptionString(SQLException se) {
		int tab = 0;

		StringBuffer buf = new StringBuffer("");
		while (se != null) {
			for (int i = 0; i < tab; i++) {
				buf.append(">>");
			}

			if (tab < 1) {
				buf.append("SQL Exception: ");
			} else {
				buf.append("Chained SQL Exception: ");
			}

			buf.append("\nMessage: ");
			buf.append(se.getMessage());
			buf.append("\nSQLState: ");
			buf.append(se.getSQLState());
			buf.append("\nErrorCode: ");
			buf.append(se.getErrorCode());
			buf.append("\n");

			se = se.getNextException();

			tab++;
		}

		return buf.toString();
	}

	private synchronized Connection getConnection() throws SQLException {
		return m_conFactory.getDbConnection();
	}

	/**
	 * Result set first, then statement, then the connection. The connection goes back through the
	 * factory, never closed directly, because the JDBC factory hands out one shared connection.
	 */
	private void cleanup(Connection con, Statement stmt, ResultSet rs) {

		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				// ignored
			}
		}

		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
				// ignored
			}
		}

		if (con != null) {
			try {
				m_conFactory.releaseDbConnection(con);
			} catch (SQLException e) {
				// ignored
			}
		}
	}

	/**
	 * This method will be used to reduce redundancy in the
	 * {@link OperationCollection}. This method will find all
	 * {@link Interface}s with the same Id, merge the {@link Operation}s into a
	 * single {@link Interface} instance with the same Id, and discard all the
	 * duplicate {@link Interface} s.
	 * 
	 * @param ops
	 *            The {@link Operation} s that should be merged within a
	 *            {@link Interface}
	 * @return An array of merged {@link Interface}s
	 */
	public Interface[] mergeCommonInterfaces(Operation[] ops) {
		// The first Interface seen for an id is kept, and later operations are added to it. Array
		// order of the result follows the HashMap, not the input.
		Map<String, Interface> m = new HashMap<String, Interface>();

		for (int i = 0; i < ops.length; i++) {
			Interface intf = ops[i].getInterface();
			Interface uniqIntf = m.get(intf.getId());
			if (uniqIntf == null) {
				m.put(intf.getId(), intf);
				patchService(intf, ops[i]);
			} else {
				uniqIntf.add(ops[i]);
				patchService(uniqIntf, ops[i]);
			}
		}

		Interface[] intfs = m.values().toArray(new Interface[m.size()]);
		return intfs;
	}

	/**
	 * Within an Interface, each service name ends up as one Service instance. A new name adds the
	 * binding's service. A known name repoints the binding to the existing one. The modifiable
	 * flag is raised only for the change and then restored.
	 */
	private void patchService(Interface intf, Operation op) {

		//
		// Handle the service + binding classes
		//
		Binding[] bindings = op.getBindings();
		for (int i = 0; i < bindings.length; i++) {
			Binding b = bindings[i];
			Service serv = intf.getNamedService(b.getService().getName());

			// If there isn't a service w/ this name, add it
			if (serv == null) {
				boolean wasModifiable = intf.getState().isModifiable();
				intf.getState().setModifiable(true);
				intf.add(b.getService());
				intf.getState().setModifiable(wasModifiable);
			} else {
				boolean wasModifiable = b.getState().isModifiable();
				b.getState().setModifiable(true);
				b.setService(serv);
				b.getState().setModifiable(wasModifiable);
			}
		}
	}

	private static class CacheEntry {
		private long m_timeout;
		private Object m_value;

		CacheEntry(Object value) {
			// The deadline is fixed at creation. A later change to s_cacheTimeout affects only new
			// entries. Creating an entry also moves the store-wide update time.
			m_timeout = System.currentTimeMillis() + s_cacheTimeout;
			s_cacheUpdateTime = System.currentTimeMillis();
			m_value = value;
		}

		boolean isValid() {
			// Strictly greater: an entry is stale from the millisecond its deadline is reached.
			// With a timeout of 0, an entry is stale as soon as the clock moves past its creation
			// time, so by-key lookups go to the database every time.
			return m_timeout > System.currentTimeMillis();
		}

		Object getValue() {
			return m_value;
		}
	}

	/*
	 * Handles the no connection scenario.
	 */
	private static class NullConFactory implements ConnectionFactory {
		public Connection getDbConnection() {
			throw new CoreRuntimeException(LStr.make("expNoDatabaseConnection"));
		}

		public void releaseDbConnection(Connection c) {
		}
	}

	/**
	 * One connection is handed to every caller, and release does nothing, so it stays open. It is
	 * probed before each use. Any SQLException from the probe, whatever its cause, opens a new
	 * connection.
	 */
	private static class JdbcConFactory implements ConnectionFactory {
		private final String m_dbDriver;
		private final String m_url;
		private final String m_user;
		private final String m_passwd;
		private Connection m_dbConnection;

		public JdbcConFactory(Connection c, String dbDriver, String url, String user, String passwd) {
			m_dbConnection = c;
			m_dbDriver = dbDriver;
			m_url = url;
			m_user = user;
			m_passwd = passwd;
		}

		public Connection getDbConnection() {
			// probe to see if the connection is still good
			if (m_dbConnection != null) {
				PreparedStatement prs = null;
				try {
					prs = m_dbConnection.prepareStatement("select 1 from dual");
					prs.execute();
				} catch (SQLException e) {
					// create and test the connection if the probe fails
					try {
						Class.forName(m_dbDriver);
						m_dbConnection = DriverManager.getConnection(m_url, m_user, m_passwd);
					} catch (ClassNotFoundException cnfe) {
						throw new CoreRuntimeException(LStr.make("expJdbcDriverIncorrect", m_dbDriver));
					} catch (SQLException se) {
						throw new CoreRuntimeException(LStr.make("expDbConnectFailed",
								OperationStore.getSqlExceptionString(se)), se);
					}
				} finally {
					try {
						if (prs != null) {
							prs.close();
						}
					} catch (SQLException ignored) {
					}
				}
			}

			return m_dbConnection;
		}

		public void releaseDbConnection(Connection c) {
		}
	}

	/**
	 * Each call takes a connection from the DataSource, and release closes it.
	 */
	private static class DataSourceConFactory implements ConnectionFactory {
		DataSource m_dataSource;

		public DataSourceConFactory(DataSource ds) {
			m_dataSource = ds;
		}

		public Connection getDbConnection() throws SQLException {
			return m_dataSource.getConnection();
		}

		public void releaseDbConnection(Connection c) throws SQLException {
			c.close();
		}
	}

	/**
	 * Locations are split on ';' and not trimmed. "a.sar;b.sar" gives two entries, and "a.sar;
	 * b.sar" gives " b.sar". Trailing separators are dropped by split, but "a;;b" keeps an empty
	 * entry. A value of only separators yields an empty array, and loadSarFile then returns
	 * without loading.
	 */
	private String[] getURLLocationsArray() {
		String[] locations;

		if (m_SarFileUrl.lastIndexOf(SAR_DELIMITER) == -1) {
			locations = new String[] { m_SarFileUrl };
		} else {
			locations = m_SarFileUrl.split("[" + SAR_DELIMITER + "]");
		}

		return locations;
	}

	private abstract class SarEnumeration implements Enumeration<InputStream> {
		String sarLocation;

		SarEnumeration(String sarLocation) {
			this.sarLocation = sarLocation;
		}
	}

	private class SingleSarEnumeration extends SarEnumeration {
		private boolean hasMore = true;
		InputStream sarInputStream;

		SingleSarEnumeration(String sarLocation, InputStream sarInputStream) {
			super(sarLocation);
			this.sarInputStream = sarInputStream;
		}

		@Override
		public boolean hasMoreElements() {
			return hasMore;
		}

		@Override
		public InputStream nextElement() {
			hasMore = false;
			return sarInputStream;
		}

		@SuppressWarnings("unused")
		public void restart() {
			this.hasMore = true;
		}
	}

	private class MultipleSarEnumeration extends SarEnumeration {
		private int index = 0;
		List<InputStream> sarInputStreams;

		MultipleSarEnumeration(String sarLocation, List<InputStream> sarInputStreams) {
			super(sarLocation);
			this.sarInputStreams = sarInputStreams;
		}

		@Override
		public boolean hasMoreElements() {
			return index < sarInputStreams.size();
		}

		@Override
		public InputStream nextElement() {
			return sarInputStreams.get(index++);
		}

		@SuppressWarnings("unused")
		public void restart() {
			this.index = 0;
		}
	}

	/**
	 * The caller guarantees the "classpath:" prefix, whose 10 characters are removed. For example,
	 * "classpath:/s/x.sar" becomes "/s/x.sar".
	 */
	private SarEnumeration loadSarFromClassPath(String sarLoc) {
		SarEnumeration res = null;
		// Remove the "classpath:" identifier.
		String sarPath = sarLoc.substring(10);
		if (!m_ClasspathLoadAllSar) {
			// A name without a leading '/' resolves relative to this class's package. It is
			// retried as absolute. A name with leading slashes is retried with them stripped one
			// at a time.
			InputStream inStream = OperationStore.class.getResourceAsStream(sarPath);
			if (inStream == null) {
				if (!sarPath.startsWith("/")) {
					inStream = OperationStore.class.getResourceAsStream("/" + sarPath);
				}
				while ((inStream == null) && sarPath.startsWith("/")) {
					sarPath = sarPath.substring(1);
					inStream = OperationStore.class.getResourceAsStream(sarPath);
				}
			}
			if (inStream != null) {
				res = new SingleSarEnumeration(sarLoc, inStream);
			}
		} else {
			res = loadMultipleSarsFromClasspath(sarPath);
		}
		// Nothing found throws, unless missing files are ignored; then it logs and returns null.
		if (res == null) {
			if (!m_IgnoreMissingSarFile) {
				throw new CoreRuntimeException(LStr.make("expNoSarFileInClassPath", sarLoc));
			} else {
				LOGGER.log(LogLevel.WARNING, LStr.make("expNoSarFileInClassPath", sarLoc));
			}
		}

		return res;
	}

	/**
	 * Collects every classpath resource with this name, for example one per jar. URLs that fail to
	 * open are skipped, so the enumeration may be empty.
	 */
	private SarEnumeration loadMultipleSarsFromClasspath(String sarPath) {

		SarEnumeration res = null;

		ClassLoader cl = OperationStore.class.getClassLoader();

		if (cl == null) {
			cl = ClassLoader.getSystemClassLoader();
		}

		Enumeration<URL> sarUrlEnum = getSarUrlsFromClasspath(sarPath, cl);

		// ClassLoader resource names take no leading '/', which is why leading slashes are
		// stripped and retried.
		if (sarUrlEnum == null) {
			if (!sarPath.startsWith("/")) {
				sarUrlEnum = getSarUrlsFromClasspath("/" + sarPath, cl);
			}
			while ((sarUrlEnum == null) && sarPath.startsWith("/")) {
				sarPath = sarPath.substring(1);
				sarUrlEnum = getSarUrlsFromClasspath(sarPath, cl);
			}
		}

		if (sarUrlEnum != null) {

			List<InputStream> sarInputStreams = new ArrayList<InputStream>();

			InputStream is;
			URL sarUrl;

			while (sarUrlEnum.hasMoreElements()) {
				sarUrl = sarUrlEnum.nextElement();
				if (sarUrl == null) {
					continue;
				}
				is = null;
				try {
					is = sarUrl.openStream();
				} catch (IOException e) {
					if (LOGGER.isLoggable(LogLevel.DEBUG)) {
						LOGGER.log(LogLevel.DEBUG, "Error opening stream for SAR file URL ["
								+ sarUrl + "]");
					}
				}
				if (is != null) {
					sarInputStreams.add(is);
				}
			}

			res = new MultipleSarEnumeration(sarPath, sarInputStreams);

		}

		return res;

	}

	private Enumeration<URL> getSarUrlsFromClasspath(String sarPath, ClassLoader cl) {
		Enumeration<URL> sarUrlEnum = null;

		try {
			sarUrlEnum = cl.getResources(sarPath);
		} catch (IOException e) {

		}

		// No match and an IOException both come back as null, so callers need only one check.
		if ((sarUrlEnum != null) && !sarUrlEnum.hasMoreElements()) {
			sarUrlEnum = null;
		}

		return sarUrlEnum;

	}

	/**
	 * Both streams are closed whatever happens, so each SAR stream can be consumed only once.
	 */
	private List<Operation> loadOperationsFromSarInputStream(InputStream is,
			Set<String> loadedOperationsSet, String sarLocation) {
		List<Operation> opers;
		JarInputStream jarIS = null;

		try {
			jarIS = new JarInputStream(is);
			opers = jarInputStreamToOperations(jarIS, loadedOperationsSet, sarLocation);
		} catch (IOException e) {
			throw new CoreRuntimeException(LStr.make("expInvalidSarFileFormat", sarLocation), e);
		} finally {
			if (jarIS != null) {
				try {
					jarIS.close();
				} catch (IOException e) {
					// ignored
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}

		return opers;
	}

	/**
	 * Puts the input stream to the SAR files in a collection-like structure.
	 * This structure can lead to multiple stream according to configuration.
	 * 
	 * @param sarFileLocation
	 *            This is the a single URL pointing to a SAR file. This URL is
	 *            in plain format without separators separating multiple URLs
	 * @return A collection-like structure containing the input streams read
	 *         from urls. This will be a single item collection if it is a
	 *         single sar, or multiple sar exists in a single url, and a
	 *         multiple items collection if multiple urls are configured in the
	 *         configuration.
	 */
	private SarEnumeration prepareSarFileInputStreams(String sarFileLocation) {

		// Opens the stream immediately. With missing files ignored, a bad or unreachable URL
		// returns null.
		SarEnumeration res = null;
		boolean loadFromClassPath = sarFileLocation.startsWith("classpath:");
		URL url = null;
		InputStream sarIS = null;

		if (loadFromClassPath) {
			res = loadSarFromClassPath(sarFileLocation);
		} else {
			try {
				url = new URL(sarFileLocation);
				sarIS = url.openStream();
				res = new SingleSarEnumeration(sarFileLocation, sarIS);
			} catch (MalformedURLException e) {
				if (!m_IgnoreMissingSarFile) {
					throw new CoreRuntimeException(LStr.make("expInvalidSarFileUrl", sarFileLocation), e);
				} else {
					LOGGER.log(LogLevel.WARNING, LStr.make("expInvalidSarFileUrl", sarFileLocation));
				}
			} catch (IOException e) {
				if (!m_IgnoreMissingSarFile) {
					throw new CoreRuntimeException(LStr.make("expSarFileUrlNotOpen", sarFileLocation),
							e);
				} else {
					LOGGER.log(LogLevel.WARNING, LStr.make("expSarFileUrlNotOpen", sarFileLocation));
				}
			}
		}
		return res;
	}

	/**
	 * Reloads every configured SAR only after m_SarFileTimeOut has passed. The value 0, set by
	 * read() and clearCache(), forces a load on the next lookup.
	 */
	private synchronized void loadSarFile() {
		if (m_SarFileTimeOut < System.currentTimeMillis()) {
			// load SAR from URL

			Set<String> loadedOperationIdSet = new HashSet<String>();
			String[] sarLocations = getURLLocationsArray();
			if ((sarLocations == null) || (sarLocations.length == 0)) {
				return;
			}
			SarEnumeration[] sarFiles = new SarEnumeration[sarLocations.length];

			Set<Operation> loadedOperationsSet = new HashSet<Operation>();

			String sarLocation;
			SarEnumeration sarEnum;
			// We check the input streams validity, first
			for (int i = 0; i < sarLocations.length; i++) {
				sarLocation = sarLocations[i];
				sarEnum = prepareSarFileInputStreams(sarLocation);
				// When missing files are not ignored, one unusable location ends the load early.
				// The cache and m_SarFileTimeOut are left untouched, so the next lookup tries
				// again.
				if (!m_IgnoreMissingSarFile && ((sarEnum == null) || !sarEnum.hasMoreElements())) {
					return;
				}
				sarFiles[i] = sarEnum;
			}

			InputStream is;

			// Now that we are sure the joint stream is valid, we create the
			// operations
			for (SarEnumeration se : sarFiles) {
				if (se == null) {
					continue;
				}
				while (se.hasMoreElements()) {
					is = se.nextElement();
					List<Operation> opers = loadOperationsFromSarInputStream(is,
							loadedOperationIdSet, se.sarLocation);
					loadedOperationsSet.addAll(opers);
				}
			}

			// The cache is cleared and refilled only after every location has been opened and
			// parsed. A parse failure thrown above leaves the previous operations and the old
			// deadline in place. Since callers hold the same lock, no reader sees a partly filled
			// cache.
			clearCache();

			synchronized (this) {

				for (Operation oper : loadedOperationsSet) {
					cacheOperation(oper);
				}
			}
			// The reload deadline must be set after clearCache(), because clearCache() resets it
			// to 0. Set before, it would be wiped, and every lookup would reload the SAR files.
			// With the default 900000 ms, a load at time t is reused until t + 900000. A timeout
			// of 0 makes every SAR lookup reload.
			m_SarFileTimeOut = System.currentTimeMillis() + s_cacheTimeout;
		}
	}

	/**
	 * For "jar:file:/a/b.jar!/x.sar" the file part does not exist. It is cut at the last '!' to
	 * "file:/a/b.jar", and the timestamp of that file is used. Returns 0 when nothing matches.
	 */
	public long getUrlTimestamp(URL url) throws MalformedURLException, URISyntaxException {
		if ((url == null) || (url.getFile() == null)) {
			return 0;
		}
		File file = new File(url.getFile());
		if (file.exists()) {
			return file.lastModified();
		} else {
			// maybe the jar file so it can fail to process the filename
			// cut off the file part and try the jar url
			String path = file.getPath();
			if (path.indexOf('!') > 0) {
				path = path.substring(0, path.lastIndexOf('!'));
				return getUrlTimestamp(new URL(path));
			}
		}
		return 0;
	}

	/**
	 * In SAR mode ids are matched exactly, with no LIKE wildcards. Entry expiry is not checked;
	 * freshness depends only on the SAR reload deadline.
	 */
	private synchronized Operation findOperationById(String operationId) {
		loadSarFile();
		CacheEntry ce = (CacheEntry) m_OperationsMap.get(operationId);
		if (ce != null) {
			return (Operation) ce.getValue();
		} else {
			return null;
		}
	}

	private synchronized Operation findOperationBySamService(String samServiceName) {
		// m_SarFileTimeOut is updated by this call
		// so no sar updates are checked in others methods
		loadSarFile();
		CacheEntry ce = (CacheEntry) m_SamMap.get(samServiceName);
		if (ce != null) {
			return (Operation) ce.getValue();
		} else {
			return null;
		}
	}

	private synchronized Operation[] findOperationByCategory(String categoryExpr) {
		// m_SarFileTimeOut is updated by this call
		// so no sar updates are checked in others methods
		loadSarFile();
		Pattern categoryPattern = convertSqlExprToPattern(categoryExpr);
		List<Operation> ops = new ArrayList<Operation>();

		for (Object o : m_OperationsMap.values()) {
			Operation op = (Operation) ((CacheEntry) o).getValue();
			Matcher m = categoryPattern.matcher(op.getCategory());
			if (m.matches()) {
				ops.add(op);
			}
		}

		Operation[] operations = (Operation[]) ops.toArray(new Operation[ops.size()]);
		return operations;
	}

	private synchronized Operation[] findOperationByIdAndCategory(String operationExpr, String categoryExpr) {
		loadSarFile();
		Pattern categoryPattern = convertSqlExprToPattern(categoryExpr);
		Pattern operationPattern = convertSqlExprToPattern(operationExpr);

		List<Operation> ops = new ArrayList<Operation>();

		for (Object o : m_OperationsMap.values()) {
			Operation op = (Operation) ((CacheEntry) o).getValue();
			Matcher mId = operationPattern.matcher(op.getId());
			if (mId.matches()) {
				Matcher mCat = categoryPattern.matcher(op.getCategory());
				if (mCat.matches()) {
					ops.add(op);
				}
			}

		}

		Operation[] operations = (Operation[]) ops.toArray(new Operation[ops.size()]);
		return operations;
	}

	private synchronized List<String> findOperationIdsByInterface(String intfIdExpr) {
		loadSarFile();
		// Example: "com.x.Intf" becomes the regex "com\.x\.Intf\..*".
		Pattern intfIdPattern = convertSqlExprToPattern(intfIdExpr + ".%");
		List<String> opIds = new ArrayList<String>();

		for (Object o : m_OperationsMap.values()) {
			Operation op = (Operation) ((CacheEntry) o).getValue();
			Matcher mId = intfIdPattern.matcher(op.getId());
			if (mId.matches()) {
				opIds.add(op.getId());
			}
		}
		return opIds;
	}

	/**
	 * Every requested key/value pattern pair must be matched by at least one property of the
	 * operation. With no requested properties, every operation is returned.
	 */
	private synchronized Operation[] findOperationByProperties(Properties properties) {
		loadSarFile();
		Map<Pattern, Pattern> patterns = new HashMap<Pattern, Pattern>();
		Iterator it;
		Iterator it2;
		Map.Entry entry;
		Map.Entry entry2;
		for (Object okey : properties.keySet()) {
			String key = (String) okey;
			patterns.put(convertSqlExprToPattern(key), convertSqlExprToPattern(properties
					.getProperty(key)));
		}

		List<Operation> ops = new ArrayList<Operation>();
		for (Object o : m_OperationsMap.values()) {
			Operation op = (Operation) ((CacheEntry) o).getValue();
			Properties props = op.getProperties();
			boolean add = true;
			it = patterns.entrySet().iterator();
			while (add && it.hasNext()) {
				entry = (Map.Entry) it.next();
				Pattern keyPattern = (Pattern) entry.getKey();
				Pattern valuePattern = (Pattern) entry.getValue();
				add = false;
				String key;
				for (it2 = props.entrySet().iterator(); it2.hasNext();) {
					entry2 = (Map.Entry) it2.next();
					key = (String) entry2.getKey();
					Matcher mkey = keyPattern.matcher(key);
					if (mkey.matches()) {
						String value = (String) entry2.getValue();
						Matcher mvalue = valuePattern.matcher(value);
						if (mvalue.matches()) {
							add = true;
						}
					}
				}
			}
			if (add) {
				ops.add(op);
			}
		}

		return (Operation[]) ops.toArray(new Operation[ops.size()]);
	}

	/**
	 * Only '.' and '%' are translated. For example, "com.foo.%" becomes "com\.foo\..*". Any other
	 * character is taken as regex syntax. Matching uses matches(), so the whole string must fit.
	 */
	private Pattern convertSqlExprToPattern(String sqlExpr) {
		String pattern = sqlExpr.replace(".", "\\.");
		pattern = pattern.replace("%", ".*");

		return Pattern.compile(pattern);
	}

	/**
	 * Each property adds one "properties LIKE ?" joined by AND.
	 */
	private String buildPropertyQuery(Properties p, List<String> params) {
		StringBuffer query = new StringBuffer();
		boolean firstProperty = true;
		String delim = "-#-";
		query.append("SELECT name, metadata FROM aif_operation");
		query.append(" WHERE properties LIKE ");

		String key;
		String value;
		for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
			key = (String) e.nextElement();
			value = p.getProperty(key);

			if (!firstProperty) {
				query.append(" AND properties LIKE ");
			}

			// bound as a parameter so the property text cannot alter the statement
			query.append("?");
			// Example: key "env" and value "prod" bind "%-#-env=prod-#-%". This matches only when
			// the column holds that pair wrapped in "-#-" on both sides.
			params.add("%" + delim + key + "=" + value + delim + "%");
			firstProperty = false;
		}

		return query.toString();
	}
}

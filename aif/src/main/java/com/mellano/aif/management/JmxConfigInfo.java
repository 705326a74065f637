/*
 * Loads the JMX settings from the Jmx child of the AIF configuration node each time read is
 * called, keeping them in fields that the accessors return. When Jmx is enabled and the server
 * type is not JSR160, it also finds a connection node, either by resolving the Connection value as
 * a path or by matching a Name under Connections, and copies that node's provider URL and proxy
 * credentials. validateConfig then checks that the fields the server type needs are present.
 * Instances are obtained from the LifeCycleManager through get().
 */
package com.mellano.aif.management;

import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.configuration.refresh.LifeCycleManager;
import com.mellano.aif.configuration.refresh.Refreshable;
import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.ConfigUtil;

import java.util.Iterator;
import java.util.List;

/**
 * Holds the JMX settings read from the AIF configuration.
 */
public class JmxConfigInfo implements Refreshable {

    private static final String JMX = "Jmx";
    private static final String ENABLED = "Enabled";
    private static final String SERVER_TYPE = "ServerType";
    private static final String SERVER_CLASS = "ServerImplClassName";
    private static final String SERVICE_URL = "ServiceUrl";
    private static final String RMI_PORT = "RMIPort";
    private static final String CONNECTIONS = "Connections";
    private static final String CONNECTION = "Connection";
    private static final String CONN_NAME = "Name";
    private static final String PROVIDER_URL = "ProviderUrl";
    private static final String PROXY_USER = "ProxyUsername";
    private static final String PROXY_PASSWORD = "ProxyPassword";

    /**
     * Also changed from outside through setEnabled, which JmxInitializer uses to turn management
     * off after a failed setup.
     */
    private boolean m_enabled = false;
    private String m_serverType = null;
    private String m_serverClass = null;
    private String m_serviceUrl = null;
    private String m_rmiPort = null;
    private String m_providerUrl = null;
    private String m_user = null;
    private String m_password = null;

    private static final String  LOGGER_NAME = JmxConfigInfo.class.getName();
    private static final Logger LOGGER = Logger.getLogger(LOGGER_NAME);

    // singleton, obtained through get()
    private JmxConfigInfo() {
    }

    public static JmxConfigInfo get() {
        LifeCycleManager<JmxConfigInfo> lifeManager = LifeCycleManager.getLifeCycleManager();
        return lifeManager.getInstance(JmxConfigInfo.class);
    }

    /**
     * Synchronized so that concurrent reads do not interleave their field updates. A null node
     * returns at once, and the fields keep whatever values they already hold.
     */
    private synchronized void initialize(CNode aifNode) {

        if (aifNode == null) {
            return;
        }
        try {
            CNode jmxNode = aifNode.getNode(JMX);
            if (jmxNode == null){ // JMX tag not found in configuration
                m_enabled = false;
                return;
            }
            m_enabled = jmxNode.getBoolean(ENABLED);

            // When disabled, the server and connection fields are not touched, so values from an
            // earlier read remain.
            if (m_enabled) {
                m_serverType = jmxNode.getString(SERVER_TYPE);
                m_serverClass = jmxNode.getString(SERVER_CLASS);
                m_serviceUrl = jmxNode.getString(SERVICE_URL);
                m_rmiPort = jmxNode.getString(RMI_PORT);

                // A null server type skips the connection lookup, and validateConfig then reports
                // ServerType as missing.
                if ((m_serverType != null) && !m_serverType.equalsIgnoreCase("JSR160")) {
                    CNode connNode = null;
                    // The same Connection child is read twice: as a string, which is its name or
                    // relative path, and as a node, so that its value type can be checked.
                    String jmxConnName = jmxNode.getString(CONNECTION);
                    CNode jmxConnNode = jmxNode.getNode(CONNECTION);
                    // check if the 'Connection' is reference (value type 13) or string
                    if (jmxConnNode != null && jmxConnNode.getValueType() == 13) {
                        // handle the link-reference
                        String connPath = ConfigUtil.relativeToAbsoluteConfig(jmxConnNode.getUniquePath(), jmxConnName);
                        // connPath comes from resolving the Connection string against the
                        // Connection node's own unique path.
                        connNode = jmxNode.getNode(connPath);
                    } else {
                        // handle the string
                        if (jmxConnName != null && jmxConnName.trim().length() > 0) {
                            // Names match case-insensitively and the first matching child wins;
                            // when nothing matches, connNode stays null.
                            List conlist = aifNode.getChildNode(CONNECTIONS).getChildren();
                            Iterator iter = conlist.iterator();
                            while (iter.hasNext()) {
                                CNode tempConn = (CNode) iter.next();
                                String connName = tempConn.getString(CONN_NAME);
                                if (connName != null && connName.equalsIgnoreCase(jmxConnName)) {
                                    connNode = tempConn;
                                    break;
                                }
                                tempConn = null;
                            }
                        }
                    }

                    // Without a matching connection, the provider URL and proxy fields keep their
                    // previous values.
                    if (connNode != null) {
                        m_providerUrl = connNode.getString(PROVIDER_URL);
                        m_user = connNode.getString(PROXY_USER);
                        m_password = connNode.getString(PROXY_PASSWORD);
                    }
                }
                // Runs only when enabled and after all fields are read. Its AifManagementException
                // is not a ConfigException, so it propagates out of read.
                validateConfig();
            }
        } catch (ConfigException e) {
            // A ConfigException is only logged, and any fields set before the failure keep their
            // new values.
            LOGGER.log(LogLevel.WARNING, e.getMessage());
        }
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    public void setEnabled(boolean enable) {
        m_enabled = enable;
    }

    public String getServerType() {
        return m_serverType;
    }

    public String getServerClass() {
        return m_serverClass;
    }

    public String getServiceUrl() {
        return m_serviceUrl;
    }

    public String getRMIPort() {
        return m_rmiPort;
    }

    public String getProviderUrl() {
        return m_providerUrl;
    }

    public String getProxyUser() {
        return m_user;
    }

    public String getProxyPassword() {
        return m_password;
    }

    /**
     * Collects the names of all missing settings into one message. Example: type WebLogic with no
     * proxy user and no service URL gives " Connection - ProxyUsername, ServiceUrl,", which
     * becomes " Connection - ProxyUsername, ServiceUrl" once the trailing comma is removed.
     */
    private void validateConfig() {
        String missing = "";
        boolean isCustom = false;
        if (JmxUtil.isStrNull(m_serverType)) {
            missing = " ServerType,";
        }
        else {
            if (m_serverType.equalsIgnoreCase("WebLogic")
                    || m_serverType.equalsIgnoreCase("WebSphere")) {
                if (JmxUtil.isStrNull(m_user)) {
                    missing = missing + " Connection - ProxyUsername,";
                }
                if (JmxUtil.isStrNull(m_password)) {
                    missing = missing + " Connection - ProxyPassword,";
                }
            }
            else if (m_serverType.equalsIgnoreCase("JSR160")) {
                if (JmxUtil.isStrNull(m_rmiPort)) {
                    missing = missing + " RMIPort,";
                }
            } else {
                // Any other type counts as a custom server: it must name its implementation class
                // and is exempt from the ServiceUrl check.
                isCustom = true;
                if (JmxUtil.isStrNull(m_serverClass)) {
                    missing = missing + " ServerImplClassName,";
                }
            }
        }
        if (!isCustom) {
            if (JmxUtil.isStrNull(m_serviceUrl)) {
                missing = missing + " ServiceUrl,";
            }
        }
        
        // Throws only when at least one setting was found missing.
        if (!JmxUtil.isStrNull(missing)) {
            if (missing.endsWith(",")) {
                missing = missing.substring(0, missing.length()-1);
            }
            throw new AifManagementException(LStr.make("expAifInvalidJmxConfig",missing));
        }
    }

    /*------------------------------------------------------------------------------*
     *                     Member Methods - from Refreshable                        *
     *------------------------------------------------------------------------------*/
    /**
     * Reads the JMX settings from the configuration.
     *
     * @param aifNode the AIF configuration node
     */
    public void read(CNode aifNode) {
        initialize(aifNode);
    }

}

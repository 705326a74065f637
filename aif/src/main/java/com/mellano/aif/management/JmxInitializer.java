/*
 * Sets up JMX management when the configuration is read. It takes the enabled flag and server type
 * from JmxConfigInfo, picks a JmxServer implementation, obtains its MBeanServer and domain, and
 * registers the system statistics MBean. After that, the public register and unregister methods
 * add or remove operation and resource statistics MBeans under names built by the JmxServer and
 * prefixed with the domain; each does nothing while JMX is disabled. read must run before them,
 * because they use the server and MBeanServer it stores. finalize unregisters the AIF MBeans in
 * the domain.
 */
package com.mellano.aif.management;

import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.configuration.refresh.LifeCycleManager;
import com.mellano.aif.configuration.refresh.Refreshable;
import com.mellano.aif.datamodel.Str;
import com.mellano.aif.management.impl.JSR160JmxServerImpl;
import com.mellano.aif.management.impl.WeblogicJmxServerImpl;
import com.mellano.aif.management.impl.WebsphereJmxServerImpl;
import com.mellano.aif.util.ClassUtil;
import com.mellano.config.CNode;

import java.util.Iterator;
import java.util.Set;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * Responsible for registering MBean objects
 */

public class JmxInitializer implements Refreshable {

    /**
     * Null until read succeeds with JMX enabled.
     */
    private MBeanServer s_MBServ = null;
    /**
     * Replaced by the MBeanServer's default domain when it has one. Every object name is built as
     * domain:keys.
     */
    private String s_Domain = "com.mellano.aif";
    private JmxServer s_Jserv = null;
    private JmxConfigInfo s_JmxInfo = null;

    private static final String LOGGER_NAME = JmxInitializer.class.getName();
    private static final Logger LOGGER = Logger.getLogger(LOGGER_NAME);

    /**
     * Private constructor, use {@link #getInstance()}
     */
    private JmxInitializer() {
    }

    public static JmxInitializer getInstance() {
        LifeCycleManager<JmxInitializer> lifeManager = LifeCycleManager.getLifeCycleManager();
        return lifeManager.getInstance(JmxInitializer.class);
    }

    public void finalize() {
        // The pattern matches every MBean in the domain whose name key is AIF, which covers the
        // operation, resource and system MBeans. If one fails to unregister, the failure is logged
        // and the rest are still tried.
        Set temp = s_MBServ.queryMBeans(getCompleteObjectName("name=AIF,*"), null);
        if (!temp.isEmpty()) {
            Iterator iter = temp.iterator();
            while (iter.hasNext()) {
                ObjectInstance obj = (ObjectInstance) iter.next();
                try {
                    s_MBServ.unregisterMBean(obj.getObjectName());
                } catch (Exception e) {
                    LOGGER.log(LogLevel.WARNING, LStr.make("expAifMBeanError", obj), e);
                }
            }
        }
    }


    /**
     * The type name is trimmed and compared case-insensitively with the three built-in types; any
     * other type loads the named class by reflection. Example: type Custom with a blank class name
     * returns null, and read then fails when it calls getMBeanServer on that null.
     */
    private JmxServer getServerImplClass(String servType, String implClassName) throws Exception {
        JmxServer servCls = null;
        if (servType == null || servType.trim().length() <= 0) {
            throw new AifManagementException(LStr.make("expInvalidJmxConfig",servType));
        } else if (servType.trim().equalsIgnoreCase("WebLogic")) {
            servCls = new WeblogicJmxServerImpl();
        } else if (servType.trim().equalsIgnoreCase("WebSphere")) {
            servCls = new WebsphereJmxServerImpl();
        } else if (servType.trim().equalsIgnoreCase("JSR160")) {
            servCls = new JSR160JmxServerImpl();
        } else {
            if (implClassName != null && implClassName.trim().length() > 0) {
                // The named class must be a JmxServer subclass with an accessible no-argument
                // constructor; otherwise the instantiation or the cast throws.
                servCls = (JmxServer) ClassUtil.safeForName(implClassName).newInstance();
            }
        }
        return servCls;
    }


    /**
     * Example: domain com.mellano.aif and keys name=AIF,type=SystemStatistics give
     * com.mellano.aif:name=AIF,type=SystemStatistics. A malformed name is logged and null is
     * returned.
     */
    private ObjectName getCompleteObjectName(String objNameStr) {
        objNameStr = getDomain() + ":" + objNameStr;
        ObjectName objName = null;
        try {
            objName = new ObjectName(objNameStr);
        } catch (MalformedObjectNameException e) {
            LOGGER.log(LogLevel.SEVERE, LStr.make("expAifMBeanError",objNameStr), e);
        }
        return objName;
    }

    private void registerOtherMBeans() {
        if (s_JmxInfo.isEnabled()) {
            // Initialize SystemStats
            registerMBean(new SystemStatistics(), s_Jserv.createSystemObjName());
        }
    }

    private void registerMBean(Object obj, String objNameStr) {
        try {
            ObjectName mbeanObjectName = getCompleteObjectName(objNameStr);
            // Registration is skipped when the name is already taken, so registering the same name
            // twice keeps the first object.
            if (!getMBeanServer().isRegistered(mbeanObjectName)) {
                getMBeanServer().registerMBean(obj, mbeanObjectName);
            }
        } catch (Exception e) {
            LOGGER.log(LogLevel.SEVERE, LStr.make("expAifMBeanError", objNameStr), e);
        }
    }

    private void unRegisterMBean(String objNameStr) {
        try {
            ObjectName mbeanObjectName = getCompleteObjectName(objNameStr);
            if (getMBeanServer().isRegistered(mbeanObjectName)) {
                getMBeanServer().unregisterMBean(mbeanObjectName);
            }
        } catch (Exception e) {
            LOGGER.log(LogLevel.SEVERE, LStr.make("expAifManagementError"), e);
        }
    }

    public void registerOperation(OperationStatistics oper) {
        if (isJmxEnabled()) {
            registerMBean(oper, getJmxServer().createOperationObjName(oper.getInterfaceName(), oper.getOperationName()));
        }
    }

    public void unRegisterOperation(OperationStatistics oper) {
        if (isJmxEnabled()) {
            unRegisterMBean(getJmxServer().createOperationObjName(oper.getInterfaceName(), oper.getOperationName()));
        }
    }


    public void setOperExceptionAttribute(String operId, Object attributeValue) {
        if (isJmxEnabled()) {
            try {
                // The interface and operation names are taken from operId with Str.prefix and
                // Str.suffix on '.', to rebuild the name that registerOperation used.
                String objNameStr = getJmxServer().createOperationObjName(Str.prefix(operId, "."), Str.suffix(operId, "."));
                ObjectName mbeanObjectName = getCompleteObjectName(objNameStr);
                Attribute attrib = new Attribute("ExceptionStacktrace", attributeValue);
                if (!getMBeanServer().isRegistered(mbeanObjectName)) {
                    // Thrown inside the try block, so a missing MBean ends up only in the log and
                    // never reaches the caller.
                    throw new AifManagementException(LStr.make("expAifMBeanNotFound",operId, getDomain()));
                } else {
                    getMBeanServer().setAttribute(mbeanObjectName, attrib);
                }

            } catch (Exception e) {
                LOGGER.log(LogLevel.SEVERE, LStr.make("expAifManagementError"), e);
            }
        }
    }

    /**
     * Resources with a blank connection name are never registered, and unRegisterResource skips
     * them in the same way.
     */
    public void registerResource(String resName, ResourceStatistics res) {
        if (isJmxEnabled()) {
            String connName = res.getConnName();
            if (connName != null && connName.trim().length() > 0) {
                registerMBean(res, getJmxServer().createResourceObjName(resName, connName));
            }
        }
    }


    public void unRegisterResource(String resName, ResourceStatistics res) {
        if (isJmxEnabled()) {
            String connName = res.getConnName();
            if (connName != null && connName.trim().length() > 0) {
                unRegisterMBean(getJmxServer().createResourceObjName(resName, connName));
            }
        }
    }

    /*------------------------------------------------------------------------------*
     *                     Member Methods - from Refreshable                        *
     *------------------------------------------------------------------------------*/

    /**
     * Sets up the JMX server and registers the system MBean.
     *
     * @param aifNode the AIF configuration node
     */
    public void read(CNode aifNode) {
    	try {
		        s_JmxInfo = JmxConfigInfo.get();
		        if (!s_JmxInfo.isEnabled()) {
		            return;
		        }
		        // An unknown type with no class name yields null here, and the next line then
		        // fails into the catch.
		        s_Jserv = getServerImplClass(s_JmxInfo.getServerType(), s_JmxInfo.getServerClass());
		        s_MBServ = s_Jserv.getMBeanServer();
	
		        if (s_MBServ.getDefaultDomain() != null) {
		            s_Domain = s_MBServ.getDefaultDomain();
		        }
		        registerOtherMBeans();	            	        
    	} catch (Exception e) {
    		// Disabling the shared configuration makes isJmxEnabled return false, so later
    		// register calls do nothing. The failure is then rethrown.
    		s_JmxInfo.setEnabled(false);
    		LOGGER.log(LogLevel.SEVERE, LStr.make("msgAifManagementStatus", String.valueOf(s_JmxInfo.isEnabled())), e);
    		throw new AifManagementException(LStr.make("expAifManagementError",LStr.make("msgAifManagementStatus", e.toString())), e);    		
    	}
    }


    /**
     * Reads the flag from JmxConfigInfo on every call instead of caching it, so a later setEnabled
     * takes effect at once.
     */
    public boolean isJmxEnabled() {
        JmxConfigInfo jmxInfo = JmxConfigInfo.get();
        return jmxInfo.isEnabled();
    }

    private JmxServer getJmxServer() {
        return s_Jserv;
    }

    private MBeanServer getMBeanServer() {
        return s_MBServ;
    }

    private String getDomain() {
        return s_Domain;
    }
}

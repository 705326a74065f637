package com.mellano.aif.provider;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.openejb.config.AppModule;
import org.apache.openejb.jee.ActivationConfig;
import org.apache.openejb.jee.EjbJar;
import org.apache.openejb.jee.MessageDrivenBean;
import org.apache.openejb.testing.ApplicationComposers;
import org.apache.openejb.testing.Configuration;
import org.apache.openejb.testing.Module;

/**
 * The EJB container of the provider tests: Apache OpenEJB embedded. Its JMS resource adapter starts an ActiveMQ broker
 * in the JVM (vm://localhost) and delivers each queue's messages to the message-driven bean deployed on it (EJB 2.x
 * beans: the container calls setMessageDrivenContext and ejbCreate, then onMessage for each message). The
 * application's classes (the generated parameter blocks) are libraries of the deployment, as in the provider's jar.
 *
 * AIF, in the container's JVM, takes the container's JNDI (OpenEJB's: the GENERIC J2EE connector uses the JVM's JNDI
 * provider): the connection factory is openejb:Resource/AifConnectionFactory, each queue openejb:Resource/name (see
 * ProviderExample.configuration).
 */
public class EjbHost {
    static {
        // ObjectMessages carry AIF's classes
        System.setProperty("org.apache.activemq.SERIALIZABLE_PACKAGES", "*");
    }

    private final URL[] m_libraries;
    /**
     * Insertion order keeps deployment in the order given. A repeated queue name replaces the
     * earlier bean.
     */
    private final Map<String, Class<?>> m_beans = new LinkedHashMap<String, Class<?>>();
    private ApplicationComposers m_container;

    private EjbHost(URL[] libraries) {
        m_libraries = libraries;
    }

    /** Deploys the application's classes and the beans: queue name, bean class, queue name, bean class... */
    public static EjbHost start(URLClassLoader application, Object... queuesAndBeans) throws Exception {
        // Only the loader's URLs are kept. The deployment loads the classes again as libraries.
        EjbHost host = new EjbHost(application.getURLs());
        // Queues and beans are given as pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < queuesAndBeans.length; i += 2) {
            host.m_beans.put((String) queuesAndBeans[i], (Class<?>) queuesAndBeans[i + 1]);
        }
        // ApplicationComposers reads this class's @Configuration and @Module methods. before(host)
        // calls them on this instance, so m_beans must be filled first.
        host.m_container = new ApplicationComposers(EjbHost.class);
        host.m_container.before(host);
        return host;
    }

    public void stop() throws Exception {
        m_container.after();
    }

    /** The broker, its resource adapter, a connection factory and a queue for each bean, the beans' container. */
    @Configuration
    public Properties configuration() {
        Properties p = new Properties();
        p.put("broker", "new://Resource?type=ActiveMQResourceAdapter");
        // The broker runs in the JVM with no persistence and no JMX of its own.
        p.put("broker.BrokerXmlConfig", "broker:(vm://localhost)?useJmx=false&persistent=false");
        // create=false connects to the broker the adapter already started instead of creating a
        // second one.
        p.put("broker.ServerUrl", "vm://localhost?create=false&jms.watchTopicAdvisories=false");
        p.put(ProviderExample.CONNECTION_FACTORY, "new://Resource?type=javax.jms.ConnectionFactory");
        p.put(ProviderExample.CONNECTION_FACTORY + ".ResourceAdapter", "broker");
        for (String queue : m_beans.keySet()) {
            p.put(queue, "new://Resource?type=javax.jms.Queue");
            // The physical destination takes the resource's name, which is what the beans'
            // activation config refers to.
            p.put(queue + ".destination", queue);
        }
        p.put("mdbs", "new://Container?type=MESSAGE");
        p.put("mdbs.ResourceAdapter", "broker");
        return p;
    }

    @Module
    public EjbJar beans() {
        EjbJar jar = new EjbJar();
        for (Map.Entry<String, Class<?>> bean : m_beans.entrySet()) {
            MessageDrivenBean mdb = new MessageDrivenBean(bean.getKey(), bean.getValue());
            // This is the EJB 2.x listener contract, under which the container calls onMessage for
            // each message.
            mdb.setMessagingType("javax.jms.MessageListener");
            ActivationConfig activation = new ActivationConfig();
            activation.addProperty("destinationType", "javax.jms.Queue");
            activation.addProperty("destination", bean.getKey());
            mdb.setActivationConfig(activation);
            jar.addEnterpriseBean(mdb);
        }
        return jar;
    }

    @Module
    public AppModule libraries() {
        AppModule app = new AppModule(EjbHost.class.getClassLoader(), "libraries");
        app.getAdditionalLibraries().addAll(Arrays.asList(m_libraries));
        return app;
    }
}

/*
 * Runs the operation store in a separate JVM and reaches it over EJB. The test writes and installs
 * the calculator repository into an H2 store, then starts a child JVM with `Server`. The child
 * wraps `EjbConnectionBean` in a home, exports it over RMI on loopback, binds it in a registry and
 * prints "ready". The test then copies that home into a naming host and points its own AIF
 * configuration at an EJB operation store. The order matters: the server must be ready before the
 * lookup, and the JNDI factory must be set before `ConfigStartup.init`.
 */
package com.mellano.aif.repository;

import static com.mellano.aif.CalculatorExample.ADD;
import static com.mellano.aif.CalculatorExample.INTERFACE;
import static com.mellano.aif.ToolRun.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.naming.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mellano.core.GenericCoreSession;
import stubhost.jndi.NamingHost;
import stubhost.jndi.NamingHostContextFactory;
import stubhost.jndi.StatelessBean;

import com.mellano.aif.CalculatorExample;
import com.mellano.aif.consumer.OperationNotFoundException;
import com.mellano.aif.consumer.ServiceContext;
import com.mellano.aif.provider.ConfigStartup;
import com.mellano.aif.provider.ProviderExample;

/**
 * The operation store reached over EJB (OperationStore ConnType EJB): EjbConnectionBean serves the operations of its
 * server's store (a database). The server, a JVM of its own (its AIF keeps the database store), deploys the bean as
 * an EJB 2.x stateless session bean (the stand-in container stubhost.jndi.StatelessBean) whose home it exports over
 * RMI on 127.0.0.1; the server's naming service, the stand-in naming host at the EJB resource's provider URL, holds
 * the home under AIF's JNDI name. AIF here looks it up, creates the bean and executes the operations it serves.
 */
public class EjbConnectionBeanTest {

    @ClassRule
    public static TemporaryFolder s_tmp = new TemporaryFolder();

    private static Process s_server;

    /**
     * The EJB server: Server port (AIF starts from -Dmellano.config.path); prints "ready" once the home is bound as
     * EjbConnectionHome in its RMI registry at the port.
     */
    public static class Server {
        public static void main(String[] args) throws Exception {
            ProviderExample.loopbackRmiPort();
            ConfigStartup.init();
            // Each bean the home creates goes through the EJB 2.x lifecycle,
            // `setSessionContext(null)` and then `ejbCreate`. A checked failure of
            // `setSessionContext` is rethrown wrapped in `IllegalStateException`.
            EjbConnectionHome beans = StatelessBean.home(EjbConnectionHome.class, () -> {
                EjbConnectionBean bean = new EjbConnectionBean();
                try {
                    bean.setSessionContext(null);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                bean.ejbCreate();
                return bean;
            });
            // remote calls: the home and each bean it creates are exported objects
            Remote home = (Remote) Proxy.newProxyInstance(Server.class.getClassLoader(), new Class<?>[] {EjbConnectionHome.class},
                    (proxy, method, params) -> {
                        // Forwards every home method to `beans`. For `create`, the new bean is
                        // exported on an anonymous port (0), so the client gets a stub whose calls
                        // run in this JVM.
                        Object result = method.invoke(beans, params);
                        return method.getName().equals("create") ? UnicastRemoteObject.exportObject((Remote) result, 0) : result;
                    });
            // The registry uses the port the test probed, so the test can find it with
            // `LocateRegistry.getRegistry`.
            Registry registry = LocateRegistry.createRegistry(Integer.parseInt(args[0]));
            registry.bind("EjbConnectionHome", UnicastRemoteObject.exportObject(home, 0));
            // Printed and flushed only after the bind; the test waits for this line before it
            // looks the home up, so the lookup cannot race the bind.
            System.out.println("ready");
            System.out.flush();
            // Nothing counts this latch down, so the main thread blocks until the test destroys
            // the process.
            new CountDownLatch(1).await();
        }
    }

    @BeforeClass
    public static void startTheServer() throws Exception {
        File dir = s_tmp.getRoot();
        ProviderExample.writeRepository(dir);
        Thread.currentThread().setContextClassLoader(ProviderExample.generate(dir));
        String url = ProviderExample.install(dir);
        File serverConfig = write(new File(dir, "server.xml"), CalculatorExample.configuration(url, "", ""));
        // Also sets up this JVM's loopback RMI sockets. The returned port was free when probed and
        // is closed again, so the child can bind it.
        int port = ProviderExample.loopbackRmiPort();
        // The child runs the same `java` and class path, gets its configuration through the `-D`
        // property, and merges stderr into stdout so one reader sees everything.
        s_server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-D" + ConfigStartup.CONFIG_PATH_PN + "=" + serverConfig.getPath(), "-cp", System.getProperty("java.class.path"),
                Server.class.getName(), String.valueOf(port)).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(s_server.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder printed = new StringBuilder();
        // A null line means the child exited before binding; the test then fails and shows what
        // the child printed so far.
        for (String line = out.readLine(); !"ready".equals(line); line = out.readLine()) {
            if (line == null) {
                fail("the EJB server stopped:\n" + printed);
            }
            printed.append(line).append('\n');
        }
        // Keeps draining the child's output after "ready" so the child never blocks on a full
        // pipe.
        new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // the server's log
                }
            } catch (IOException e) {
                // the server has stopped
            }
        }).start();

        NamingHost naming = NamingHost.start("stubhost://127.0.0.1/store");
        // The home is rebound under AIF's EJB JNDI name in the naming host whose URL matches the
        // `ProviderUrl` of the configuration below.
        naming.bind(OperationStore.EJB_CONN_JNDI_NAME, LocateRegistry.getRegistry("127.0.0.1", port).lookup("EjbConnectionHome"));
        // Must be set before `ConfigStartup.init` so that AIF's initial contexts resolve through
        // the naming host.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, NamingHostContextFactory.class.getName());
        // This configuration has no database; the operation store uses `ConnType` EJB through the
        // `OperationStoreEjb` resource, so every operation comes from the bean.
        File config = write(new File(dir, "aif.xml"), "<AifProject>\n  <Aif>\n"
                + "    <OperationStore>\n      <ConnType>EJB</ConnType>\n    </OperationStore>\n"
                + "    <Connection>\n      <Resource>OperationStoreEjb</Resource>\n    </Connection>\n"
                + "    <Resources>\n      <EJB>\n        <Name>OperationStoreEjb</Name>\n        <ContainerType>GENERIC</ContainerType>\n"
                + "        <Connection type=\"reference\">../../../Connections/StoreServer</Connection>\n      </EJB>\n    </Resources>\n"
                + "    <Connections>\n      <StoreServer>\n        <Name>StoreServer</Name>\n        <ConnType>Anonymous</ConnType>\n"
                + "        <ProviderUrl>stubhost://127.0.0.1/store</ProviderUrl>\n      </StoreServer>\n    </Connections>\n"
                + "  </Aif>\n</AifProject>\n");
        System.setProperty(ConfigStartup.CONFIG_PATH_PN, config.getPath());
        ConfigStartup.init();
    }

    @AfterClass
    public static void stopTheServer() throws Exception {
        if (s_server != null) {
            // `waitFor` makes sure the child has ended before the class finishes.
            s_server.destroy();
            s_server.waitFor();
        }
    }

    @Test
    public void operationsServedByTheBeanAreExecuted() throws Exception {
        // Exactly the two operations the repository defines, `add` then `divide`.
        assertArrayEquals(new String[] {INTERFACE + ".add", INTERFACE + ".divide"}, OperationStore.get().queryOperationIds(INTERFACE));
        ServiceContext aif = ServiceContext.createContext(new GenericCoreSession());
        Map<String, Object> inputs = new HashMap<String, Object>();
        inputs.put("a", 7);
        // `b` is left out, so its `DefaultValue` of 10 applies: 7 + 10 = 17.
        assertEquals(17, aif.executeOperation(ADD, inputs, null).get("sum"));
        try {
            // `subtract` was never installed, so the bean's store has no such id; the expected
            // exception must name it.
            aif.executeOperation(INTERFACE + ".subtract", inputs, null);
            fail("executed an operation that the bean doesn't serve");
        } catch (OperationNotFoundException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(INTERFACE + ".subtract"));
        }
    }
}

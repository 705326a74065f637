/*
 * Writes the example repository plus a multiply operation and generates its classes with
 * CodeGenerator. It compiles them into their own loader, installs the operations into an H2 store
 * with ArchiveInstaller, and starts AIF from a configuration. The tests then run operations
 * through one shared ServiceContext in several ways: with maps, generated inputs, arrays, a
 * Conversation and a generated business interface. They also check refusals, the configured error
 * handler and the store's cache; the cache test puts back the row it edits.
 */
package com.mellano.aif.consumer;

import static com.mellano.aif.CalculatorExample.ADD;
import static com.mellano.aif.CalculatorExample.DIVIDE;
import static com.mellano.aif.CalculatorExample.INTERFACE;
import static com.mellano.aif.ToolRun.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mellano.core.CoreSession;
import mellano.core.GenericCoreSession;

import com.mellano.aif.CalculatorExample;
import com.mellano.aif.ToolRun;
import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.provider.ConfigStartup;
import com.mellano.aif.repository.OperationStore;
import com.mellano.aif.tools.ArchiveInstaller;
import com.mellano.aif.tools.CodeGenerator;

/**
 * Operations installed into the store from the example repository, executed through the example custom adapter
 * (com.acme.calc.CalculatorAdapter) with the classes that CodeGenerator generates for them.
 */
public class CustomAdapterOperationTest {

    /**
     * Exists only in this test's repository; the configuration lists it for simulation, so its
     * product is computed as a times b, with b defaulting to 2.
     */
    private static final String MULTIPLY = INTERFACE + ".multiply";

    @ClassRule
    public static TemporaryFolder s_tmp = new TemporaryFolder();

    /**
     * JDBC URL of the H2 store, used by setup and by the cache test, which edits the table
     * directly.
     */
    private static String s_url;
    private static ClassLoader s_generated;
    private static ServiceContext s_aif;

    /** Turns the adapter's division by zero into an error of its own; passes every other error on. */
    public static class DivisionByZeroHandler extends ConsumerErrorHandler {
        /**
         * Named as ConsumerErrorHandler in the configuration; the exception it returns is the one
         * that the caller of executeOperation or of the business interface receives.
         */
        @Override
        public Throwable handleError(Throwable error, CoreSession session, Operation oper, Binding binding, Map inputs,
                Map outputs, OperationInfo opInfo) {
            if (error instanceof ArithmeticException) {
                // For dividing 7 by 0 this gives the message divide: divisor 0, since
                // oper.getName() is the short operation name.
                return new IllegalArgumentException(oper.getName() + ": divisor " + inputs.get("divisor"));
            }
            return error;
        }
    }

    @BeforeClass
    public static void installGenerateAndStart() throws Exception {
        File dir = s_tmp.getRoot();
        File rep = CalculatorExample.writeRepository(dir);
        write(new File(rep, "com/acme/calc/Calculator/multiply.oper"), CalculatorExample.operation(
                "    <Input Name=\"a\" DataType=\"int\" Usage=\"Required\"/>\n"
                + "    <Input Name=\"b\" DataType=\"int\" DefaultValue=\"2\"/>\n",
                "    <Output Name=\"product\" DataType=\"int\" SimulationExpr=\"a * b\"/>\n"));

        // The tools run with dir as their working folder, so the relative paths gen and rep
        // resolve inside the temporary folder; a nonzero exit fails with the tool's output as the
        // message.
        ToolRun gen = ToolRun.run(dir, CodeGenerator.class, "-outdir", "gen", "-rep", "rep", "-intf", INTERFACE);
        assertEquals(gen.output, 0, gen.exitCode);
        List<File> sources = Files.walk(new File(dir, "gen").toPath()).filter(p -> p.toString().endsWith(".java"))
                .map(p -> p.toFile()).collect(Collectors.toList());
        File classes = new File(dir, "classes");
        ToolRun.compile(classes, sources);
        // The parent is the test's own loader, so the generated classes share AIF's types with the
        // test, and the casts to OperationInputs and OperationResults work.
        s_generated = new URLClassLoader(new URL[] {classes.toURI().toURL()},
                CustomAdapterOperationTest.class.getClassLoader());

        s_url = CalculatorExample.jdbcUrl(dir);
        CalculatorExample.createStore(s_url);
        ToolRun install = ToolRun.run(dir, ArchiveInstaller.class, "-rep", "rep", "-intf", INTERFACE,
                "-jdbcdriver", "org.h2.Driver", "-jdbcurl", s_url, "-user", "sa", "-password", "sa");
        assertEquals(install.output, 0, install.exitCode);

        File config = write(new File(dir, "aif.xml"), CalculatorExample.configuration(s_url,
                "      <CacheTimeout>1000</CacheTimeout>\n",
                "    <Simulation>\n      <Simulate>Listed</Simulate>\n      <Operation>" + MULTIPLY + "</Operation>\n"
                + "    </Simulation>\n    <ConsumerErrorHandler>" + DivisionByZeroHandler.class.getName()
                + "</ConsumerErrorHandler>\n"));
        System.setProperty(ConfigStartup.CONFIG_PATH_PN, config.getPath());
        // init comes last, after the property naming aif.xml is set and the generated classes are
        // reachable through the thread's loader.
        Thread.currentThread().setContextClassLoader(s_generated);
        ConfigStartup.init();
        s_aif = ServiceContext.createContext(new GenericCoreSession());
    }

    /** The generated classes are found as an application's are: through the thread's class loader. */
    @Before
    public void findGeneratedClasses() {
        // Set again before each test, because a context loader belongs to a thread, and the thread
        // running a test need not be the one that ran installGenerateAndStart.
        Thread.currentThread().setContextClassLoader(s_generated);
    }

    /**
     * Builds a map from alternating keys and values, so map("a", 7, "b", 2) gives a=7 and b=2; an
     * odd number of arguments fails at entries[i + 1].
     */
    private static Map<String, Object> map(Object... entries) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < entries.length; i += 2) {
            map.put((String) entries[i], entries[i + 1]);
        }
        return map;
    }

    private static OperationInputs inputs(String className, Map<String, Object> values) throws Exception {
        // Loads the generated inputs class by name and creates it with its no-argument constructor
        // before filling it from the map.
        OperationInputs inputs = (OperationInputs) s_generated.loadClass(className).getDeclaredConstructor().newInstance();
        inputs.fromMap(values);
        return inputs;
    }

    @Test
    public void operationFromTheStoreIsExecutedByTheCustomAdapterWithDefaultsAndSimulation() throws Exception {
        // With b omitted, its DefaultValue of 10 applies, so 7 + 10 gives 17; the strings 2 and 3
        // are converted to ints, giving 5.
        assertEquals(map("sum", 17), s_aif.executeOperation(ADD, map("a", 7), null));
        assertEquals(map("sum", 5), s_aif.executeOperation(ADD, map("a", "2", "b", "3"), null));

        // Typed generated inputs produce typed generated results: 17 / 5 gives a quotient of 3 and
        // a remainder of 2.
        OperationResults results = s_aif.executeOperation(DIVIDE,
                inputs("com.acme.calc.CalculatorDivideInputs", map("dividend", 17, "divisor", 5)), null);
        assertEquals("com.acme.calc.CalculatorDivideResults", results.getClass().getName());
        assertEquals(map("quotient", 3, "remainder", 2), results.toMap());
        // Positional inputs, in declaration order, give an array of results in output order:
        // quotient, then remainder.
        assertArrayEquals(new Object[] {3, 2}, s_aif.executeOperation(DIVIDE, new Object[] {17, 5}, null));

        // multiply is simulated: its result comes from its simulation expression, not from the adapter
        assertEquals(42, ((Number) s_aif.executeOperation(MULTIPLY, map("a", 21), null).get("product")).intValue());
    }

    @Test
    public void operationsAreExecutedThroughAConversationAndABusinessInterface() throws Exception {
        // The conversation is created from add with its inputs and then serves both operations
        // until it is closed; 9 / 2 gives 4, remainder 1.
        Conversation conversation = s_aif.createConversation(ADD, map("a", 1, "b", 2), null);
        assertEquals(map("quotient", 4, "remainder", 1),
                conversation.executeOperation(DIVIDE, map("dividend", 9, "divisor", 2), null));
        OperationResults sum = conversation.executeOperation(ADD,
                inputs("com.acme.calc.CalculatorAddInputs", map("a", 4, "b", 4)), null);
        assertEquals(map("sum", 8), sum.toMap());
        conversation.closeConversation();

        // The generated interface exists only in the generated loader, so its methods are invoked
        // by reflection: 4 + 5 gives 9, and 22 / 7 gives 3, remainder 1.
        Class<?> calculator = s_generated.loadClass(INTERFACE);
        BusinessInterface proxy = s_aif.createBusinessInterface(calculator, null);
        assertEquals(9, calculator.getMethod("add", int.class, int.class).invoke(proxy, 4, 5));
        Object divided = calculator.getMethod("divide", int.class, int.class).invoke(proxy, 22, 7);
        assertEquals(map("quotient", 3, "remainder", 1), ((OperationResults) divided).toMap());
        // a business interface with an operation info of its own is not the one made before without it
        BusinessInterface elsewhere = s_aif.createBusinessInterface(calculator, new OperationInfo("Nowhere", null));
        // The interface declares only the service Local, so a failure that names Nowhere shows
        // that the second proxy used its own operation info.
        try {
            calculator.getMethod("add", int.class, int.class).invoke(elsewhere, 4, 5);
            fail("executed through the service of the business interface made before");
        } catch (InvocationTargetException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause().getMessage().contains("Nowhere"));
        }
    }

    @Test
    public void missingOperationsAndMissingRequiredInputsAreRefused() throws Exception {
        try {
            s_aif.executeOperation(INTERFACE + ".subtract", map("a", 1), null);
            fail("executed an operation that is not in the store");
        } catch (OperationNotFoundException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(INTERFACE + ".subtract"));
        }
        try {
            // A required input is refused, with its name in the message, whether it is absent from
            // the map or given as null in the array.
            s_aif.executeOperation(DIVIDE, map("dividend", 1), null);
            fail("executed without a required input");
        } catch (RequiredInputNotSuppliedException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("divisor"));
        }
        try {
            s_aif.executeOperation(DIVIDE, new Object[] {1, null}, null);
            fail("executed without a required input");
        } catch (RequiredInputNotSuppliedException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("divisor"));
        }
    }

    @Test
    public void adapterErrorsGoThroughTheConfiguredConsumerErrorHandler() throws Exception {
        try {
            // The adapter's ArithmeticException is replaced by DivisionByZeroHandler; through the
            // business interface the same replacement arrives wrapped by reflection in
            // InvocationTargetException.
            s_aif.executeOperation(DIVIDE, map("dividend", 7, "divisor", 0), null);
            fail("divided by zero");
        } catch (IllegalArgumentException e) {
            assertEquals("divide: divisor 0", e.getMessage());
        }
        Class<?> calculator = s_generated.loadClass(INTERFACE);
        BusinessInterface proxy = s_aif.createBusinessInterface(calculator, null);
        try {
            calculator.getMethod("divide", int.class, int.class).invoke(proxy, 7, 0);
            fail("divided by zero");
        } catch (InvocationTargetException e) {
            assertEquals("divide: divisor 0", e.getCause().getMessage());
        }
    }

    @Test
    public void storeServesItsCopyOfAnOperationUntilTheCacheTimeout() throws Exception {
        assertEquals(map("sum", 17), s_aif.executeOperation(ADD, map("a", 7), null));
        try (Connection con = DriverManager.getConnection(s_url, "sa", "sa")) {
            // Rewrites add's stored default for b from 10 to 20 without the store knowing; the
            // format fills in the old value and then the new one.
            String update = "UPDATE aif_operation SET metadata = REPLACE(metadata, 'DefaultValue=\"%s\"', "
                    + "'DefaultValue=\"%s\"') WHERE name = '" + ADD + "'";
            con.createStatement().executeUpdate(String.format(update, 10, 20));
            try {
                // The store still serves its cached copy, giving 7 + 10; after sleeping 1100, past
                // the CacheTimeout of 1000, it reloads, giving 7 + 20 = 27.
                assertEquals(map("sum", 17), s_aif.executeOperation(ADD, map("a", 7), null));
                Thread.sleep(1100);
                assertEquals(map("sum", 27), s_aif.executeOperation(ADD, map("a", 7), null));
            } finally {
                // Restores the default and drops the cached copy, so tests that run after this one
                // again see b default to 10.
                con.createStatement().executeUpdate(String.format(update, 20, 10));
                OperationStore.get().clearCache();
            }
        }
    }
}

/*
 * Runs DataMapImporter and DataMapGenerator on small .dat files that describe a data map between
 * two bean classes, compiles the generated applier and maps real objects through DataMapper.
 * Before each test, demo.Customer (typed fields) and demo.CustomerRec (String fields only) are
 * written and compiled into m_dir/classes, and both tool runs are given that folder. The .dat text
 * is built from helpers. importAndGenerate runs import, generation, compilation of the applier and
 * DataMapper initialization in that order. Beans are created and read by reflection through the
 * class loader it returns.
 */
package com.mellano.aif.tools;

import static com.mellano.aif.ToolRun.compile;
import static com.mellano.aif.ToolRun.read;
import static com.mellano.aif.ToolRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.aif.ToolRun;
import com.mellano.aif.mapping.DatamapContext;

import mellano.epi.mapping.DataMapper;

public class DataMapJobsTest {

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private File m_dir;
    private File m_classes;

    @Before
    public void compileMappedClasses() throws Exception {
        m_dir = m_tmp.getRoot();
        // The domain bean has long, String, int and boolean properties; the boolean one has an
        // is-getter.
        File cust = write(new File(m_dir, "src/demo/Customer.java"), "package demo;\npublic class Customer {\n"
                + "  private long id; private String name; private int age; private boolean active;\n"
                + "  public long getId() { return id; } public void setId(long id) { this.id = id; }\n"
                + "  public String getName() { return name; } public void setName(String n) { name = n; }\n"
                + "  public int getAge() { return age; } public void setAge(int a) { age = a; }\n"
                + "  public boolean isActive() { return active; } public void setActive(boolean a) { active = a; }\n}\n");
        // Every intermediate property is a String, so each mapping has to convert between types.
        File rec = write(new File(m_dir, "src/demo/CustomerRec.java"), "package demo;\npublic class CustomerRec {\n"
                + "  private String custId, fullName, ageText, status;\n"
                + "  public String getCustId() { return custId; } public void setCustId(String s) { custId = s; }\n"
                + "  public String getFullName() { return fullName; } public void setFullName(String s) { fullName = s; }\n"
                + "  public String getAgeText() { return ageText; } public void setAgeText(String s) { ageText = s; }\n"
                + "  public String getStatus() { return status; } public void setStatus(String s) { status = s; }\n}\n");
        m_classes = new File(m_dir, "classes");
        compile(m_classes, Arrays.asList(cust, rec));
    }

    /**
     * Builds the four attribute lines of value map n of a map, each prefixed ValueMap:"map_n"; for
     * example AgeMap and 2 give the prefix ValueMap:"AgeMap_2". The tests append further lines
     * with that same prefix.
     */
    private String valueMap(String map, int n, String kind, String direction, String domain, String intermediate) {
        String vm = "ValueMap:\"" + map + "_" + n + "\".";
        return vm + "MapKind := " + kind + ";\n" + vm + "Direction := " + direction + ";\n"
                + vm + "DomainAtrs := \"" + domain + "\";\n" + vm + "IntermediateAtrs := \"" + intermediate + "\";\n";
    }

    /**
     * Declares the data map and value maps 1 to valueMaps, then lists them comma-separated in
     * ValueMaps; for 2 that list is ValueMap:"M_1", ValueMap:"M_2".
     */
    private String dataMap(String map, String direction, int valueMaps) {
        StringBuilder dat = new StringBuilder("addmember DataMap, \"" + map + "\".\n");
        StringBuilder refs = new StringBuilder();
        for (int i = 1; i <= valueMaps; i++) {
            dat.append("addmember ValueMap, \"" + map + "_" + i + "\".\n");
            refs.append(i > 1 ? ", " : "").append("ValueMap:\"" + map + "_" + i + "\"");
        }
        String dm = "DataMap:\"" + map + "\".";
        // The domain and intermediate classes are fixed to the two beans compiled in the setup.
        return dat + dm + "DomainClass := \"demo.Customer\";\n" + dm + "IntermediateClass := \"demo.CustomerRec\";\n"
                + dm + "Direction := " + direction + ";\n" + dm + "ValueMaps := " + refs + ";\n";
    }

    /** Imports the .dat file, generates its applier and compiles it; returns the class loader to map with. */
    private ClassLoader importAndGenerate(String map, String dat) throws Exception {
        // The content is written with a final line holding % appended.
        write(new File(m_dir, map + ".dat"), dat + "%\n");
        // The repository folder is created before the import writes into it.
        new File(m_dir, "rep").mkdir();
        ToolRun imp = ToolRun.runWith(m_dir, m_classes, DataMapImporter.class, "-dat", map + ".dat", "-rep", "rep",
                "-package", "demo.maps");
        assertEquals(imp.output, 0, imp.exitCode);
        // The import reports one .dat file, and the map is stored as a .dmap file under the folder
        // of the -package name.
        assertTrue(imp.output, imp.output.contains("1 .dat"));
        assertTrue(new File(m_dir, "rep/demo/maps/" + map + ".dmap").isFile());

        // -verbose makes the generator print the progress line that is checked next.
        ToolRun gen = ToolRun.runWith(m_dir, m_classes, DataMapGenerator.class, "-rep", "rep", "-d", "out", "-verbose");
        assertEquals(gen.output, 0, gen.exitCode);
        assertTrue(gen.output, gen.output.contains("Progress: 100%"));
        // The applier of a map is written to out/demo/maps/valuemap/ApplierClsFor_<map>.java.
        File applier = new File(m_dir, "out/demo/maps/valuemap/ApplierClsFor_" + map + ".java");
        File gencls = new File(m_dir, "gencls");
        // Compiled against the bean classes into its own folder, gencls.
        compile(gencls, Arrays.asList(applier), m_classes);
        // This loader sees the beans and the applier, and its parent is the test's own loader, so
        // the DataMapper classes are shared with the test.
        ClassLoader loader = new URLClassLoader(new URL[] {m_classes.toURI().toURL(), gencls.toURI().toURL()},
                getClass().getClassLoader());
        // Made the thread's context class loader, so any code that loads classes through it finds
        // the beans and the applier.
        Thread.currentThread().setContextClassLoader(loader);
        // DataMapper is initialized with the datamaps.xml that the generator wrote under out/xml.
        DataMapper.initialize(null, new String[] {new File(m_dir, "out/xml/datamaps.xml").getPath()}, false, false);
        return loader;
    }

    /**
     * props holds property names and values in turn: ("Id", 42L, "Name", "Ada") calls setId(42L)
     * and then setName("Ada"). A setter is matched by name only.
     */
    private Object bean(ClassLoader loader, String cls, Object... props) throws Exception {
        Object o = loader.loadClass(cls).getDeclaredConstructor().newInstance();
        for (int i = 0; i < props.length; i += 2) {
            for (java.lang.reflect.Method m : o.getClass().getMethods()) {
                if (m.getName().equals("set" + props[i])) {
                    m.invoke(o, props[i + 1]);
                }
            }
        }
        return o;
    }

    /**
     * Calls a no-argument getter looked up by name, such as getCustId or isActive.
     */
    private Object get(Object bean, String getter) throws Exception {
        return bean.getClass().getMethod(getter).invoke(bean);
    }

    @Test
    public void importedMapIsGeneratedIntoAnApplierThatMapsBothWays() throws Exception {
        // Extra lines for the fourth value map, which maps Active to Status through Java
        // expressions in both directions.
        String vm = "ValueMap:\"CustomerMap_4\".";
        ClassLoader loader = importAndGenerate("CustomerMap", dataMap("CustomerMap", "bothCN", 4)
                + valueMap("CustomerMap", 1, "pkMapCN", "bothCN", "Id", "CustId")
                + valueMap("CustomerMap", 2, "normalCN", "bothCN", "Name", "FullName")
                + valueMap("CustomerMap", 3, "normalCN", "bothCN", "Age", "AgeText")
                + valueMap("CustomerMap", 4, "normalCN", "bothCN", "Active", "Status")
                + vm + "ToIntermediateExpr := \"myObj.isActive() ? \"ACTIVE\" : \"INACTIVE\"\";\n"
                + vm + "ToIntermediateIsJavaExpr := true;\n"
                + vm + "ToDomainExpr := \"\"ACTIVE\".equals( myObj.getStatus())\";\n"
                + vm + "ToDomainIsJavaExpr := true;\n");

        // Domain to intermediate: 42L becomes "42", 36 becomes "36", and true becomes "ACTIVE"
        // through the expression.
        Object rec = DataMapper.map(null, bean(loader, "demo.Customer", "Id", 42L, "Name", "Ada", "Age", 36,
                "Active", true));
        assertEquals("42", get(rec, "getCustId"));
        assertEquals("Ada", get(rec, "getFullName"));
        assertEquals("36", get(rec, "getAgeText"));
        assertEquals("ACTIVE", get(rec, "getStatus"));

        // The reverse call names the map; "7" becomes 7L, "41" becomes 41, and "INACTIVE" becomes
        // false.
        Object back = DataMapper.map(null, "demo.maps.CustomerMap", bean(loader, "demo.CustomerRec", "CustId", "7",
                "FullName", "Alan", "AgeText", "41", "Status", "INACTIVE"));
        assertEquals(7L, get(back, "getId"));
        assertEquals(41, get(back, "getAge"));
        assertEquals(false, get(back, "isActive"));
    }

    @Test
    public void oneWayMapWithAJavaConditionMapsOnlyWhatTheConditionLetsThrough() throws Exception {
        String vm = "ValueMap:\"AgeMap_2\".";
        // One-way map, where only the age mapping carries a Java condition, age greater than 0.
        ClassLoader loader = importAndGenerate("AgeMap", dataMap("AgeMap", "domainToIntermediateCN", 2)
                + valueMap("AgeMap", 1, "pkMapCN", "domainToIntermediateCN", "Id", "CustId")
                + valueMap("AgeMap", 2, "normalCN", "domainToIntermediateCN", "Age", "AgeText")
                + vm + "ToIntermediateCondition := \"myObj.getAge() > 0\";\n" + vm + "ToIntermediateIsJavaCond := true;\n");
        String applier = read(new File(m_dir, "out/demo/maps/valuemap/ApplierClsFor_AgeMap.java"));
        // The applier holds code for the direction to AgeText only.
        assertTrue(applier.contains("_To_AgeText_"));
        assertFalse(applier.contains("_To_Age_"));

        // Age 5 passes the condition and gives AgeText "5"; age 0 fails it, so AgeText stays null.
        assertEquals("5", get(DataMapper.map(null, bean(loader, "demo.Customer", "Id", 1L, "Age", 5)), "getAgeText"));
        assertEquals(null, get(DataMapper.map(null, bean(loader, "demo.Customer", "Id", 2L, "Age", 0)), "getAgeText"));
    }

    @Test
    public void nonJavaExpressionAndConditionAreEvaluatedByCoreExpr() throws Exception {
        String vm2 = "ValueMap:\"ExprMap_2\".", vm3 = "ValueMap:\"ExprMap_3\".";
        // Intermediate to domain, with expressions and conditions that are not Java.
        ClassLoader loader = importAndGenerate("ExprMap", dataMap("ExprMap", "intermediateToDomainCN", 3)
                + valueMap("ExprMap", 1, "pkMapCN", "intermediateToDomainCN", "Id", "CustId")
                + valueMap("ExprMap", 2, "normalCN", "intermediateToDomainCN", "Age", "AgeText")
                + valueMap("ExprMap", 3, "normalCN", "intermediateToDomainCN", "Name", "FullName")
                + vm2 + "ToDomainExpr := \"Source.ageText * 2\";\n" + vm2 + "ToDomainIsJavaExpr := false;\n"
                + vm2 + "ToDomainCondition := \"Source.ageText > 0\";\n" + vm2 + "ToDomainIsJavaCond := false;\n"
                + vm3 + "ToDomainCondition := \"Source.status = 'ACTIVE'\";\n" + vm3 + "ToDomainIsJavaCond := false;\n");

        // The target is created beforehand with Name "Ada" and mapped into in place, so a skipped
        // mapping leaves its old value.
        Object cust = bean(loader, "demo.Customer", "Name", "Ada");
        DatamapContext.getCurrentDatamapContext().map("demo.maps.ExprMap", bean(loader, "demo.CustomerRec", "CustId",
                "7", "FullName", "Alan", "AgeText", "18", "Status", "INACTIVE"), cust);
        // AgeText "18" passes the condition and is doubled to 36; Name stays "Ada" because the
        // status is INACTIVE and the condition on name fails.
        assertEquals(36, get(cust, "getAge"));
        assertEquals("Ada", get(cust, "getName"));
    }
}

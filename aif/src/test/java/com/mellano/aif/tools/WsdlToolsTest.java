/*
 * Runs the WSDL tools in sequence from one calculator WSDL. A class-level setup writes a
 * document/literal wrapped WSDL with the operations add and greet and imports it once into rep and
 * out. The tests then read those results or run further tools on them: Model2Wsdl, WsdlDocumenter
 * and WsdlJMSBinder. The import is shared by all tests, so a test that edits rep leaves the edit
 * in place for the others. Tests that need an import of their own write to separate folders such
 * as repv and repe.
 */
package com.mellano.aif.tools;

import static com.mellano.aif.ToolRun.read;
import static com.mellano.aif.ToolRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.aif.ToolRun;
import com.mellano.aif.tools.ant.WsdlJMSBinder;
import com.mellano.aif.tools.ant.wsdl.WsdlDocumenter;
import com.mellano.aif.tools.model2wsdl.Model2Wsdl;

public class WsdlToolsTest {

    @ClassRule
    public static TemporaryFolder s_tmp = new TemporaryFolder();

    private static File s_dir;
    private static String s_wsdl;

    /**
     * %1$s appears three times, so a single argument fills the operation name, its input message
     * and its Response output: "add" gives input tns:add and output tns:addResponse.
     */
    private static final String OPERATION = "<operation name=\"%1$s\"><input message=\"tns:%1$s\"/>"
            + "<output message=\"tns:%1$sResponse\"/></operation>";

    /** A document/literal wrapped WSDL with the operations add(a, b) and greet(name). */
    private static String calculatorWsdl() {
        // Each operation has a wrapper element named after it and a Response wrapper element. The
        // children of these wrappers are the parameters and returns the importer is expected to
        // find, for example a and b for add.
        StringBuilder w = new StringBuilder("<definitions name=\"Calculator\" targetNamespace=\"http://acme.com/calc\""
                + " xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
                + " xmlns:tns=\"http://acme.com/calc\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<types><xsd:schema targetNamespace=\"http://acme.com/calc\" elementFormDefault=\"qualified\">"
                + "<xsd:element name=\"add\"><xsd:complexType><xsd:sequence><xsd:element name=\"a\" type=\"xsd:int\"/>"
                + "<xsd:element name=\"b\" type=\"xsd:int\"/></xsd:sequence></xsd:complexType></xsd:element>"
                + "<xsd:element name=\"addResponse\"><xsd:complexType><xsd:sequence><xsd:element name=\"return\""
                + " type=\"xsd:int\"/></xsd:sequence></xsd:complexType></xsd:element>"
                + "<xsd:element name=\"greet\"><xsd:complexType><xsd:sequence><xsd:element name=\"name\""
                + " type=\"xsd:string\"/></xsd:sequence></xsd:complexType></xsd:element>"
                + "<xsd:element name=\"greetResponse\"><xsd:complexType><xsd:sequence><xsd:element name=\"return\""
                + " type=\"xsd:string\"/></xsd:sequence></xsd:complexType></xsd:element></xsd:schema></types>");
        // One message per wrapper element, each with a single part named parameters that points at
        // the element of the same name, which is the wrapped convention.
        for (String m : new String[] {"add", "addResponse", "greet", "greetResponse"}) {
            w.append("<message name=\"" + m + "\"><part name=\"parameters\" element=\"tns:" + m + "\"/></message>");
        }
        w.append("<portType name=\"Calculator\">" + String.format(OPERATION, "add") + String.format(OPERATION, "greet")
                + "</portType><binding name=\"CalculatorBinding\" type=\"tns:Calculator\"><soap:binding style=\"document\""
                + " transport=\"http://schemas.xmlsoap.org/soap/http\"/>");
        // Both binding operations use an empty soapAction and a literal body for input and output.
        for (String op : new String[] {"add", "greet"}) {
            w.append("<operation name=\"" + op + "\"><soap:operation soapAction=\"\"/><input><soap:body use=\"literal\"/>"
                    + "</input><output><soap:body use=\"literal\"/></output></operation>");
        }
        return w + "</binding><service name=\"CalculatorService\"><port name=\"CalculatorPort\""
                + " binding=\"tns:CalculatorBinding\"><soap:address location=\"http://127.0.0.1:8089/calc\"/></port>"
                + "</service></definitions>";
    }

    @BeforeClass
    public static void importWsdl() throws Exception {
        s_dir = s_tmp.getRoot();
        // The importer receives the WSDL as a file URI string, not as a plain path.
        s_wsdl = write(new File(s_dir, "Calculator.wsdl"), calculatorWsdl()).toURI().toString();
        new File(s_dir, "rep").mkdir();
        // The dotted name calc.Calculator is expected to become the folders calc/Calculator under
        // rep.
        ToolRun run = ToolRun.run(s_dir, CmdlnWsdlImporter.class, "-wsdl", s_wsdl, "-intf", "calc.Calculator",
                "-rep", "rep", "-outdir", "out");
        assertEquals(run.output, 0, run.exitCode);
    }

    @Test
    public void importerWritesTheInterfaceItsOperationsAndTheClientProxy() throws Exception {
        assertTrue(new File(s_dir, "rep/calc/Calculator/Calculator.intf").isFile());
        // The schema child a of the add wrapper is expected to appear as a parameter named a.
        assertTrue(read(new File(s_dir, "rep/calc/Calculator/add.oper")).contains("Name=\"a\""));
        assertTrue(new File(s_dir, "rep/calc/Calculator/greet.oper").isFile());
        // Without -vendor, the consumer jar goes under the awsi folder with the prefix awsi_.
        assertTrue(new File(s_dir, "out/ws_consumer_libs/awsi/awsi_calc.Calculator_consumer.jar").isFile());
    }

    @Test
    public void vendorClientsAreGeneratedWithWsimport() throws Exception {
        new File(s_dir, "repv").mkdir();
        // The comma-separated vendor list gives one jar per vendor, in a folder named as given and
        // with the lowercased name as its prefix.
        ToolRun run = ToolRun.run(s_dir, CmdlnWsdlImporter.class, "-wsdl", s_wsdl, "-intf", "calc.Calculator",
                "-rep", "repv", "-outdir", "outv", "-vendor", "WAS,WLS");
        assertEquals(run.output, 0, run.exitCode);
        assertTrue(new File(s_dir, "outv/ws_consumer_libs/WAS/was_calc.Calculator_consumer.jar").isFile());
        assertTrue(new File(s_dir, "outv/ws_consumer_libs/WLS/wls_calc.Calculator_consumer.jar").isFile());
    }

    @Test
    public void modelIsTurnedBackIntoADocumentedWsdlBoundToAJmsQueue() throws Exception {
        File oper = new File(s_dir, "rep/calc/Calculator/add.oper");
        // This edits the shared rep in place. It relies on add.oper holding an empty Description,
        // and replaceFirst changes only the first one.
        write(oper, read(oper).replaceFirst("Description=\"\"", "Description=\"Adds two numbers.\""));
        ToolRun gen = ToolRun.run(s_dir, Model2Wsdl.class, "-rep", "rep", "-intf", "calc.Calculator", "-gen", "gen");
        assertEquals(gen.output, 0, gen.exitCode);
        // The generated WSDL goes under gen, in a folder named after the dotted interface name, as
        // CalculatorService.wsdl.
        File generated = new File(s_dir, "gen/calc.Calculator/CalculatorService.wsdl");
        assertTrue(read(generated).contains("name=\"greet\""));

        // The documenter reads descriptions from rep, so the text set in add.oper above is
        // expected in its output.
        ToolRun doc = ToolRun.run(s_dir, WsdlDocumenter.class, "-rep", "rep", "-inWsdl", generated.getPath(),
                "-outWsdl", "doc/CalculatorService.wsdl");
        assertEquals(doc.output, 0, doc.exitCode);
        assertTrue(read(new File(s_dir, "doc/CalculatorService.wsdl")).contains("Adds two numbers."));

        // Read as a path from the JMSResourceName element, ../../ climbs to Aif and reaches
        // Aif/Resources/JmsQueue. The test expects that queue's destination JNDI name,
        // jms/OpQueue, in the bound WSDL.
        write(new File(s_dir, "asc.xml"), "<AifProject><Aif><Provider><JMSResourceName type=\"reference\">"
                + "../../Resources/JmsQueue</JMSResourceName></Provider><Resources><JmsQueue><Name>ProviderQueue</Name>"
                + "<JmsConnFactoryJndiName>jms/Factory</JmsConnFactoryJndiName>"
                + "<JmsDestinationJndiName>jms/OpQueue</JmsDestinationJndiName></JmsQueue></Resources></Aif></AifProject>");
        ToolRun bind = ToolRun.run(s_dir, WsdlJMSBinder.class, "-ascfile", "asc.xml", "-i", "doc/CalculatorService.wsdl",
                "-o", "jms.wsdl", "-flavor", "WAS");
        assertEquals(bind.output, 0, bind.exitCode);
        String jms = read(new File(s_dir, "jms.wsdl"));
        // The new binding name is expected to end in _JMSBinding.
        assertTrue(jms, jms.contains("jms/OpQueue") && jms.contains("_JMSBinding"));
    }

    @Test
    public void importerRefusesAWsdlItCannotReadAndMoreInterfacesThanWsdls() throws Exception {
        new File(s_dir, "repe").mkdir();
        // A WSDL URI that cannot be read must give exit code 1 and an output that names the file.
        ToolRun missing = ToolRun.run(s_dir, CmdlnWsdlImporter.class, "-wsdl", new File(s_dir, "Nope.wsdl").toURI()
                .toString(), "-intf", "a.B", "-rep", "repe", "-outdir", "oute");
        assertEquals(1, missing.exitCode);
        assertTrue(missing.output, missing.output.contains("Nope.wsdl"));

        // Two interface names separated by ';' against one WSDL is a count mismatch. It must fail
        // with exit code 1 before anything is written for a.B, so repe/a must not exist.
        ToolRun mismatch = ToolRun.run(s_dir, CmdlnWsdlImporter.class, "-wsdl", s_wsdl, "-intf", "a.B;c.D",
                "-rep", "repe", "-outdir", "oute");
        assertEquals(1, mismatch.exitCode);
        assertTrue(mismatch.output.contains("does not match the number of WSDL files"));
        assertFalse(new File(s_dir, "repe/a").exists());
    }
}

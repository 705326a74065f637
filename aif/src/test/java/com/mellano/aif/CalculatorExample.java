package com.mellano.aif;

import static com.mellano.aif.ToolRun.write;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The README's example, written as a user writes it: a repository with the interface com.acme.calc.Calculator
 * (operations add and divide, bound to the custom adapter com.acme.calc.CalculatorAdapter), an H2 database
 * holding the operation store's table, and an AIF configuration file naming that database.
 */
public class CalculatorExample {
    public static final String INTERFACE = "com.acme.calc.Calculator";
    /**
     * Operation names are the interface's full name, a dot, and the base name of the operation's
     * .oper file.
     */
    public static final String ADD = INTERFACE + ".add";
    public static final String DIVIDE = INTERFACE + ".divide";

    /** Writes the repository into dir/rep and returns that folder. */
    public static File writeRepository(File dir) throws IOException {
        File rep = new File(dir, "rep");
        // The interface's folder mirrors its dotted name, and its .intf file takes the last part
        // of that name.
        File intf = new File(rep, "com/acme/calc/Calculator");
        write(new File(intf, "Calculator.intf"), "<Interface Version=\"2.0\" PrimaryProvider=\"UNKNOWN\" DefaultServiceName=\"Local\">\n"
                + "  <Services>\n    <Service Name=\"Local\"/>\n  </Services>\n</Interface>\n");
        // b defaults to 10, so add with only a = 7 returns 17.
        write(new File(intf, "add.oper"), operation(
                "    <Input Name=\"a\" DataType=\"int\" Usage=\"Required\"/>\n"
                + "    <Input Name=\"b\" DataType=\"int\" DefaultValue=\"10\"/>\n",
                "    <Output Name=\"sum\" DataType=\"int\"/>\n"));
        // Both inputs are required, and divide has two outputs.
        write(new File(intf, "divide.oper"), operation(
                "    <Input Name=\"dividend\" DataType=\"int\" Usage=\"Required\"/>\n"
                + "    <Input Name=\"divisor\" DataType=\"int\" Usage=\"Required\"/>\n",
                "    <Output Name=\"quotient\" DataType=\"int\"/>\n    <Output Name=\"remainder\" DataType=\"int\"/>\n"));
        return rep;
    }

    /** An operation of the interface, bound to the example adapter through the interface's service Local. */
    public static String operation(String inputs, String outputs) {
        return "<Operation Version=\"2.0\" Status=\"DRAFT\">\n  <Inputs>\n" + inputs + "  </Inputs>\n  <Outputs>\n" + outputs
                + "  </Outputs>\n  <Bindings>\n"
                + "    <CustomAdapterBinding ServiceName=\"Local\" ClassName=\"com.acme.calc.CalculatorAdapter\"/>\n"
                + "  </Bindings>\n</Operation>\n";
    }

    /** The JDBC URL of an H2 database file in the folder. */
    public static String jdbcUrl(File dir) {
        // The path is absolute, so tools started in other working folders open the same database
        // file.
        return "jdbc:h2:" + new File(dir, "aifdb").getAbsolutePath();
    }

    /** Creates the operation store's table with the SQL that ships with AIF. */
    public static void createStore(String url) throws SQLException {
        // These are the same sa credentials that the configuration below names.
        try (Connection con = DriverManager.getConnection(url, "sa", "sa")) {
            // RUNSCRIPT runs the SQL script in H2, and the classpath: prefix reads the script from
            // the class path.
            con.createStatement().execute("RUNSCRIPT FROM 'classpath:/com/mellano/aif/repository/aif_operation.sql'");
        }
    }

    /**
     * A configuration file whose operation store is the database; store is added to the OperationStore node,
     * more to the Aif node.
     */
    public static String configuration(String url, String store, String more) {
        // store and more are inserted verbatim, so they must be well-formed fragments with their
        // own indentation and newlines.
        return "<AifProject>\n  <Aif>\n    <OperationStore>\n      <ConnType>JDBC</ConnType>\n" + store + "    </OperationStore>\n"
                + "    <Connection>\n      <JdbcDriver>org.h2.Driver</JdbcDriver>\n      <DatabaseUrl>" + url + "</DatabaseUrl>\n"
                + "      <UserName>sa</UserName>\n      <Password>sa</Password>\n    </Connection>\n" + more
                + "  </Aif>\n</AifProject>\n";
    }
}

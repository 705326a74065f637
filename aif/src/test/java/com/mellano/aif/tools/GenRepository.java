/*
 * Builds on disk the repository the generation tests read from. Java sources of three data types
 * are written and imported with AdtImporter, then two interfaces with their operations are built
 * in memory and saved. open returns a FileRepository paired with a generation model provider. save
 * has to run after an interface's operations are added, because it gives the interface and each
 * operation a new GenerationData, refreshes its artifacts through the provider and only then
 * stores it. The operation and parameter builders are shared with the tests, and javaFiles gathers
 * sources for compiling.
 */
package com.mellano.aif.tools;

import static com.mellano.aif.ToolRun.write;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.mellano.aif.ToolRun;
import com.mellano.aif.datamodel.Fault;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.genmodel.GenerationConfiguration;
import com.mellano.aif.genmodel.GenerationData;
import com.mellano.aif.genmodel.GenerationModelProvider;
import com.mellano.aif.genmodel.GenerationModelProviderFactory;
import com.mellano.aif.repository.FileRepository;

/**
 * The small repository the generation tests generate from: data types imported with AdtImporter from Java
 * sources, interfaces and operations written through the FileRepository API with the artifacts that the
 * generation configuration gives them (as the repository editor does before it saves).
 */
public final class GenRepository {
    public static final String ORDERS = "com.acme.orders.OrderService";
    public static final String CUSTOMERS = "com.acme.customers.CustomerService";

    /**
     * Only static helpers, so no instances are made.
     */
    private GenRepository() {
    }

    /**
     * Builds dir/rep: the data types of dir/types (Customer, Order, OrderNotFoundException) and the interfaces
     * OrderService (createOrder, getOrder with a checked fault, cancelOrder without outputs, listOrders with
     * two outputs) and CustomerService (findCustomer, ping without inputs).
     */
    public static File build(File dir) throws Exception {
        // Creates the folder, together with any missing parents, so a fresh subfolder such as v or
        // c can be used.
        dir.mkdirs();
        // The sources go into a folder matching their package, below the types folder that the
        // import reads as -indir.
        File types = new File(dir, "types/com/acme/types");
        write(new File(types, "Customer.java"), "package com.acme.types;\npublic class Customer implements java.io.Serializable {\n"
                + "  private String id;\n  private String name;\n"
                + "  public String getId() { return id; }\n  public void setId(String id) { this.id = id; }\n"
                + "  public String getName() { return name; }\n  public void setName(String name) { this.name = name; }\n}\n");
        write(new File(types, "Order.java"), "package com.acme.types;\npublic class Order implements java.io.Serializable {\n"
                + "  private long orderId;\n  private Customer customer;\n"
                + "  public long getOrderId() { return orderId; }\n  public void setOrderId(long id) { orderId = id; }\n"
                + "  public Customer getCustomer() { return customer; }\n  public void setCustomer(Customer c) { customer = c; }\n}\n");
        write(new File(types, "OrderNotFoundException.java"), "package com.acme.types;\n"
                + "public class OrderNotFoundException extends Exception {\n  private long orderId;\n"
                + "  public long getOrderId() { return orderId; }\n  public void setOrderId(long id) { orderId = id; }\n}\n");
        // Runs in dir, so types and rep resolve there; a failed import stops the build with the
        // tool's output as the error.
        ToolRun run = ToolRun.run(dir, AdtImporter.class, "-indir", "types", "-outdir", "rep");
        if (run.exitCode != 0) {
            throw new AssertionError(run.output);
        }
        File repDir = new File(dir, "rep");
        FileRepository rep = open(repDir);

        Interface orders = new Interface(ORDERS);
        orders.setDescription("Places and looks up orders.");
        // op has already added the operation to the interface when it returns.
        Operation create = op(orders, "createOrder", in("customer", "com.acme.types.Customer"), in("items", "java.lang.String[]"),
                out("order", "com.acme.types.Order"));
        create.setDescription("Creates an order.");
        Operation get = op(orders, "getOrder", in("orderId", "long"), out("order", "com.acme.types.Order"));
        Fault notFound = new Fault();
        notFound.setName("notFound");
        notFound.setExceptionClassName("com.acme.types.OrderNotFoundException");
        // This checked fault is what later shows up as a throws clause on getOrder.
        notFound.setGenerateCheckedException(true);
        get.add(notFound);
        // cancelOrder has no outputs and listOrders has two, so the generators meet both of these
        // cases.
        op(orders, "cancelOrder", in("orderId", "long"), in("reason", "java.lang.String"));
        op(orders, "listOrders", in("customerId", "java.lang.String"), out("orders", "com.acme.types.Order[]"), out("count", "int"));
        // Saved only once all four operations are added, because save walks getOperations().
        save(rep, orders);

        Interface customers = new Interface(CUSTOMERS);
        op(customers, "findCustomer", in("id", "java.lang.String"), out("customer", "com.acme.types.Customer"));
        // ping has no inputs.
        op(customers, "ping", out("alive", "boolean"));
        save(rep, customers);
        return repDir;
    }

    /** The repository with a generation model provider, so that it reads and writes the artifacts of its objects. */
    public static FileRepository open(File repDir) throws Exception {
        // The provider is created from the configuration and the repository from the provider, so
        // the repository can be handed back to the configuration only afterwards.
        GenerationConfiguration config = new GenerationConfiguration() { };
        GenerationModelProvider provider = GenerationModelProviderFactory.getInstance().createGenerationModelProvider(config);
        FileRepository rep = new FileRepository(repDir.getPath(), provider);
        config.setRepository(rep);
        return rep;
    }

    /** Gives the new interface and its operations their artifacts and saves them. */
    public static void save(FileRepository rep, Interface intf) throws Exception {
        // The interface gets a new GenerationData, which refreshArtifacts then fills, before it is
        // saved.
        intf.setGenerationData(new GenerationData());
        rep.getGenerationModelProvider().refreshArtifacts(intf);
        rep.save(intf);
        // Each operation is refreshed and saved on its own, after its interface.
        for (Operation op : intf.getOperations()) {
            op.setGenerationData(new GenerationData());
            rep.getGenerationModelProvider().refreshArtifacts(op);
            rep.save(op);
        }
    }

    /** An operation of the interface with the given inputs and outputs. */
    public static Operation op(Interface intf, String name, Object... params) {
        // The operation id is the interface id, a dot and the name, for example OrderService's id
        // followed by .getOrder, which is the form the -oper option takes.
        Operation op = new Operation(intf.getId() + "." + name);
        for (Object p : params) {
            // Any parameter that is not an Input is cast to Output, so any other object throws
            // ClassCastException.
            if (p instanceof Input) {
                op.add((Input) p);
            } else {
                op.add((Output) p);
            }
        }
        intf.add(op);
        return op;
    }

    public static Input in(String name, String type) {
        Input p = new Input();
        p.setName(name);
        p.setDataType(type);
        return p;
    }

    public static Output out(String name, String type) {
        Output p = new Output();
        p.setName(name);
        p.setDataType(type);
        return p;
    }

    /** The Java sources under the folders. */
    public static List<File> javaFiles(File... dirs) throws IOException {
        List<File> files = new ArrayList<File>();
        for (File dir : dirs) {
            // The walk also goes into subfolders and is closed by the try, since the stream holds
            // directories open.
            try (Stream<Path> s = Files.walk(dir.toPath())) {
                // The test is on the whole path string, so any path ending in .java is included.
                files.addAll(s.filter(p -> p.toString().endsWith(".java")).map(Path::toFile)
                        .collect(Collectors.toList()));
            }
        }
        return files;
    }
}

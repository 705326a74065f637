/* Stand-in for the maker's library mellano.awsi.generator (the AWSI web-service generator WSBuilder; not the real product): written from how AIF calls it. */
package mellano.awsi.generator;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;
import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.schema.SchemaImport;
import javax.wsdl.extensions.schema.SchemaReference;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import mellano.awsi.common.ServiceInfo;
import mellano.awsi.common.WSProxy;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The AWSI web-service generator, run from the command line ({@link #main}) or through
 * {@link #generate(WSGenerationParamDescriptor)}. It does two jobs.
 * <p>
 * <b>The client of a WSDL</b> ({@code -w <wsdl> [-o <jar>] [-d <source folder>] [-nw] [-p <package>]}): the WSDL
 * (with what it imports) is read with wsdl4j. For each service with a SOAP 1.1 port (its first one, by port
 * name) it writes, following the contract of {@link WSProxy}, {@link ServiceInfo} and the class parser of
 * mellano.awsi.tools.wsdl:
 * <ul>
 * <li>the service endpoint interface (SEI), named after the port type, one method per operation of the
 * binding;</li>
 * <li>the proxy {@code <Service>_WSProxy}, which extends {@link WSProxy}, implements the SEI and has the
 * constructors {@code (URL)} and {@code (URL, WSStarHeaders)}; each method calls {@code invoke} with the
 * operation, the SOAP action, the qualified names of the parts and the return type, and throws what it can't
 * hand on as a javax.xml.ws.WebServiceException;</li>
 * <li>its {@code <proxy>_ServiceInfo} with the service's QName and binding style;</li>
 * <li>the locator {@code <Service>Locator}, whose {@code get<Port>Address()} gives the port's soap:address
 * and whose {@code get<Port>()} makes a proxy for it;</li>
 * <li>a JAXB-annotated bean for each complex type the operations use (sequence, all and choice of elements,
 * attributes, simple and complex content; a repeated element is an array); simple types map to their Java
 * types (an enumeration to its base type).</li>
 * </ul>
 * Document/literal operations whose input element has the operation's name and holds a sequence of
 * single elements, and whose output holds at most one element, are unwrapped (style
 * wrapped-document-literal): the elements are the method's parameters and its result. Otherwise, or with
 * {@code -nw}, each message part is one parameter (style document-literal); rpc bindings give style
 * rpc-encoded with the parts as parameters. Packages come from the namespaces as JAX-WS derives them
 * (http://acme.com/calc gives com.acme.calc), or all from {@code -p}.
 * <p>
 * The sources are written into the {@code -d} folder (a temporary one without it) and compiled with the
 * javax.tools compiler (with debugging information and parameter names; class files that Axis 1.4's bytecode
 * reader can read); the classes go into the {@code -o} jar, or beside the sources without it.
 * <p>
 * <b>The WSDL of a service described by an AWSI service descriptor</b> ({@code -r <descriptor> -d <folder>
 * [-wo] [-o <jar>]}): the descriptor ({@link WSDescriptor}) names the service class (a POJO or an EJB remote
 * interface), the service and port type names, the namespaces, the style and per-operation invocation styles
 * (one-way operations have no output), namespace maps and type definitions. Its public methods become the
 * operations; the Java types of their parameters and results become XML schema types (beans by their
 * properties, or by the fields of their type definition; arrays and collections as repeated elements; enums
 * as string enumerations). The WSDL {@code <serviceName>.wsdl} is written into the folder; without
 * {@code -wo} and with {@code -o}, the client of that WSDL is generated as above.
 * <p>
 * Empty arguments are ignored. On failure main exits with status 1, or, when the system property
 * awsi.emitter.noExit is true, throws an IllegalStateException.
 */
public class WSBuilder {

    private static final Logger s_logger = Logger.getLogger(WSBuilder.class.getName());

    private static final String XSD_NS = XMLConstants.W3C_XML_SCHEMA_NS_URI;
    private static final String SOAP_ENC_NS = "http://schemas.xmlsoap.org/soap/encoding/";
    private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
    private static final String HTTP_TRANSPORT = "http://schemas.xmlsoap.org/soap/http";
    private static final String NO_EXIT_PROPERTY = "awsi.emitter.noExit";

    private static final String USAGE = "Usage: WSBuilder -w <wsdl> [-o <jar>] [-d <source folder>] [-nw] [-p <package>]\n"
            + "       WSBuilder -r <service descriptor> -d <folder> [-wo] [-o <jar>]";

    /** Runs the generator; see the class comment for the arguments. */
    public static void main(String[] args) {
        try {
            generate(parseArguments(args));
        } catch (Throwable t) {
            if (Boolean.getBoolean(NO_EXIT_PROPERTY)) {
                throw new IllegalStateException("AWSI generation failed: " + t, t);
            }
            System.err.println("AWSI generation failed: " + t);
            t.printStackTrace();
            System.exit(1);
        }
    }

    /** Reads the command line into parameters. */
    static WSGenerationParamDescriptor parseArguments(String[] args) {
        WSGenerationParamDescriptor params = new WSGenerationParamDescriptor();
        for (int i = 0; args != null && i < args.length; i++) {
            String arg = args[i] == null ? "" : args[i].trim();
            if (arg.length() == 0) {
                continue;
            }
            switch (arg) {
                case "-w":
                    params.setWsdlLocation(value(args, ++i, arg));
                    break;
                case "-o":
                    params.setOutputJar(value(args, ++i, arg));
                    break;
                case "-d":
                    params.setOutputDir(value(args, ++i, arg));
                    break;
                case "-r":
                    params.setDescriptorFile(value(args, ++i, arg));
                    break;
                case "-p":
                    params.setPackageName(value(args, ++i, arg));
                    break;
                case "-nw":
                    params.setNoWrap(true);
                    break;
                case "-wo":
                    params.setWsdlOnly(true);
                    break;
                default:
                    throw new IllegalArgumentException("unknown argument " + arg + "\n" + USAGE);
            }
        }
        return params;
    }

    private static String value(String[] args, int i, String option) {
        if (i >= args.length || args[i] == null || args[i].trim().length() == 0) {
            throw new IllegalArgumentException("missing value of " + option + "\n" + USAGE);
        }
        return args[i].trim();
    }

    /**
     * Generates what the parameters ask for: the client of a WSDL, or the WSDL (and client) of a service
     * descriptor.
     */
    public static void generate(WSGenerationParamDescriptor params) throws Exception {
        if (params.getDescriptorFile() != null) {
            if (params.getOutputDir() == null) {
                throw new IllegalArgumentException("-r needs the output folder -d\n" + USAGE);
            }
            File wsdl = new DescriptorWsdlWriter(WSDescriptor.loadDesc(params.getDescriptorFile()))
                    .write(new File(params.getOutputDir()));
            log("WSDL written: " + wsdl);
            if (!params.isWsdlOnly() && params.getOutputJar() != null) {
                generateClient(wsdl.toURI().toString(), params.getOutputJar(), null, params.isNoWrap(),
                        params.getPackageName());
            }
        } else if (params.getWsdlLocation() != null) {
            if (params.getOutputJar() == null && params.getOutputDir() == null) {
                throw new IllegalArgumentException("-w needs the jar -o or the source folder -d\n" + USAGE);
            }
            generateClient(params.getWsdlLocation(), params.getOutputJar(), params.getOutputDir(), params.isNoWrap(),
                    params.getPackageName());
        } else {
            throw new IllegalArgumentException("nothing to generate: give -w or -r\n" + USAGE);
        }
    }

    private static void generateClient(String wsdlLocation, String outputJar, String outputDir, boolean noWrap,
            String packageName) throws Exception {
        Definition def = readWsdl(wsdlLocation);
        ClientWriter writer = new ClientWriter(def, noWrap, packageName);
        Map<String, String> sources = writer.write();

        Path srcDir = outputDir != null ? new File(outputDir).toPath() : Files.createTempDirectory("AwsiEmitter_");
        Path classDir = outputJar != null ? Files.createTempDirectory("AwsiClasses_") : srcDir;
        try {
            List<File> files = new ArrayList<>();
            for (Map.Entry<String, String> source : sources.entrySet()) {
                Path file = srcDir.resolve(source.getKey().replace('.', File.separatorChar) + ".java");
                Files.createDirectories(file.getParent());
                Files.write(file, source.getValue().getBytes(StandardCharsets.UTF_8));
                files.add(file.toFile());
            }
            compile(files, classDir.toFile());
            if (outputJar != null) {
                File jar = new File(outputJar).getAbsoluteFile();
                writeJar(classDir, jar);
                log("AWSI client of " + wsdlLocation + " written: " + jar + " (" + sources.size() + " classes)");
            } else {
                log("AWSI client of " + wsdlLocation + " written into " + srcDir);
            }
        } finally {
            if (outputDir == null) {
                deleteTree(srcDir);
            }
            if (outputJar != null) {
                deleteTree(classDir);
            }
        }
    }

    private static Definition readWsdl(String location) throws Exception {
        String uri = location;
        File file = new File(location);
        if (location.indexOf(':') < 2 || file.isFile()) {
            // a path (a Windows drive letter is not a scheme)
            uri = file.getAbsoluteFile().toURI().toString();
        }
        WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", false);
        reader.setFeature("javax.wsdl.importDocuments", true);
        return reader.readWSDL(uri);
    }

    private static void log(String message) {
        s_logger.log(LogLevel.INFO, message);
    }

    // ---------------------------------------------------------------- compiling and packing

    /** Compiles the sources with the system compiler into the folder. */
    static void compile(List<File> sources, File classDir) throws IOException {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            throw new IllegalStateException("no Java compiler in this runtime (it must be a JDK)");
        }
        Files.createDirectories(classDir.toPath());
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        try (StandardJavaFileManager fm = compiler.getStandardFileManager(diagnostics, null, StandardCharsets.UTF_8)) {
            // -g and -parameters keep the parameter names; inline string concatenation keeps the class
            // files readable by bytecode readers that predate invokedynamic
            List<String> options = Arrays.asList("-d", classDir.getPath(), "-classpath", compileClasspath(), "-g",
                    "-parameters", "-XDstringConcat=inline", "-nowarn", "-encoding", "UTF-8");
            boolean ok = compiler.getTask(null, fm, diagnostics, options, null, fm.getJavaFileObjectsFromFiles(sources))
                    .call();
            if (!ok) {
                StringBuilder sb = new StringBuilder("compiling the generated client failed:");
                for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
                    if (d.getKind() == Diagnostic.Kind.ERROR) {
                        sb.append('\n').append(d);
                    }
                }
                throw new IllegalStateException(sb.toString());
            }
        }
    }

    /** The class path of this JVM, with the locations of the classes the generated code uses. */
    private static String compileClasspath() {
        Set<String> entries = new LinkedHashSet<>();
        String cp = System.getProperty("java.class.path");
        if (cp != null && cp.length() > 0) {
            entries.addAll(Arrays.asList(cp.split(File.pathSeparator)));
        }
        for (String name : new String[] {"mellano.awsi.common.WSProxy", "javax.xml.bind.annotation.XmlType",
                "javax.xml.ws.WebServiceException", "javax.xml.namespace.QName"}) {
            try {
                Class<?> cls = Class.forName(name, false, WSBuilder.class.getClassLoader());
                if (cls.getProtectionDomain().getCodeSource() != null) {
                    URL location = cls.getProtectionDomain().getCodeSource().getLocation();
                    entries.add(new File(location.toURI()).getPath());
                }
            } catch (ClassNotFoundException | URISyntaxException | IllegalArgumentException | SecurityException e) {
                // a class of the platform, or a location that isn't a file
            }
        }
        return String.join(File.pathSeparator, entries);
    }

    private static void writeJar(Path classDir, File jar) throws IOException {
        if (jar.getParentFile() != null) {
            Files.createDirectories(jar.getParentFile().toPath());
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Created-By", "AWSI WSBuilder");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(classDir)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (OutputStream out = new FileOutputStream(jar); JarOutputStream jos = new JarOutputStream(out, manifest)) {
            Set<String> dirs = new HashSet<>();
            for (Path file : files) {
                String name = classDir.relativize(file).toString().replace(File.separatorChar, '/');
                for (int i = name.indexOf('/'); i > 0; i = name.indexOf('/', i + 1)) {
                    String dir = name.substring(0, i + 1);
                    if (dirs.add(dir)) {
                        jos.putNextEntry(new JarEntry(dir));
                        jos.closeEntry();
                    }
                }
                jos.putNextEntry(new JarEntry(name));
                Files.copy(file, jos);
                jos.closeEntry();
            }
        }
    }

    private static void deleteTree(Path dir) {
        if (dir == null || !Files.exists(dir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            // a temporary folder left behind
        }
    }

    // ---------------------------------------------------------------- names

    private static final Set<String> JAVA_KEYWORDS = new HashSet<>(Arrays.asList("abstract", "assert", "boolean",
            "break", "byte", "case", "catch", "char", "class", "const", "continue", "default", "do", "double", "else",
            "enum", "extends", "final", "finally", "float", "for", "goto", "if", "implements", "import", "instanceof",
            "int", "interface", "long", "native", "new", "package", "private", "protected", "public", "return",
            "short", "static", "strictfp", "super", "switch", "synchronized", "this", "throw", "throws", "transient",
            "try", "void", "volatile", "while", "true", "false", "null", "var", "record", "yield"));

    /** A Java identifier for an XML name: words joined in camel case, upper- or lower-case first. */
    static String identifier(String xmlName, boolean upperFirst) {
        StringBuilder sb = new StringBuilder();
        boolean newWord = false;
        for (int i = 0; xmlName != null && i < xmlName.length(); i++) {
            char c = xmlName.charAt(i);
            if (Character.isJavaIdentifierPart(c) && c != '$') {
                sb.append(newWord && sb.length() > 0 ? Character.toUpperCase(c) : c);
                newWord = false;
            } else {
                newWord = true;
            }
        }
        if (sb.length() == 0) {
            sb.append("value");
        }
        sb.setCharAt(0, upperFirst ? Character.toUpperCase(sb.charAt(0)) : Character.toLowerCase(sb.charAt(0)));
        if (!Character.isJavaIdentifierStart(sb.charAt(0))) {
            sb.insert(0, '_');
        }
        String id = sb.toString();
        return JAVA_KEYWORDS.contains(id) ? "_" + id : id;
    }

    /** The Java package of an XML namespace, as JAX-WS derives it. */
    static String packageOf(String namespace) {
        if (namespace == null || namespace.trim().length() == 0) {
            return "awsi.generated";
        }
        String ns = namespace.trim();
        List<String> parts = new ArrayList<>();
        int scheme = ns.indexOf("://");
        if (scheme > 0) {
            String rest = ns.substring(scheme + 3);
            int slash = rest.indexOf('/');
            String host = slash < 0 ? rest : rest.substring(0, slash);
            String path = slash < 0 ? "" : rest.substring(slash + 1);
            int port = host.indexOf(':');
            if (port >= 0) {
                host = host.substring(0, port);
            }
            List<String> hostParts = new ArrayList<>(Arrays.asList(host.split("\\.")));
            if (hostParts.size() > 1 && hostParts.get(0).equalsIgnoreCase("www")) {
                hostParts.remove(0);
            }
            for (int i = hostParts.size() - 1; i >= 0; i--) {
                parts.add(hostParts.get(i));
            }
            String[] pathParts = path.split("/");
            for (int i = 0; i < pathParts.length; i++) {
                String p = pathParts[i];
                if (i == pathParts.length - 1) {
                    p = p.replaceFirst("(?i)\\.(xsd|wsdl|html?)$", "");
                }
                parts.addAll(Arrays.asList(p.split("\\.")));
            }
        } else {
            String rest = ns.toLowerCase(Locale.ROOT).startsWith("urn:") ? ns.substring(4) : ns;
            parts.addAll(Arrays.asList(rest.split("[:/.]")));
        }
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            String p = part.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
            if (p.length() == 0) {
                continue;
            }
            if (!Character.isJavaIdentifierStart(p.charAt(0))) {
                p = "_" + p;
            }
            if (JAVA_KEYWORDS.contains(p)) {
                p = p + "_";
            }
            sb.append(sb.length() == 0 ? "" : ".").append(p);
        }
        return sb.length() == 0 ? "awsi.generated" : sb.toString();
    }

    /** A Java string literal. */
    static String quote(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    private static String upperFirst(String s) {
        String t = s.startsWith("_") && s.length() > 1 ? s.substring(1) : s;
        return Character.toUpperCase(t.charAt(0)) + t.substring(1);
    }

    private static List<Element> children(Element parent) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static Element child(Element parent, String localName) {
        for (Element e : children(parent)) {
            if (localName.equals(e.getLocalName()) && XSD_NS.equals(e.getNamespaceURI())) {
                return e;
            }
        }
        return null;
    }

    private static boolean isXsd(Element e, String localName) {
        return e != null && XSD_NS.equals(e.getNamespaceURI()) && localName.equals(e.getLocalName());
    }

    // ---------------------------------------------------------------- WSDL to Java

    /** The XML schemas of a WSDL, indexed by the qualified names of their global components. */
    static final class SchemaIndex {

        final Map<QName, Element> elements = new HashMap<>();
        final Map<QName, Element> complexTypes = new HashMap<>();
        final Map<QName, Element> simpleTypes = new HashMap<>();
        final Map<QName, Element> groups = new HashMap<>();
        final Map<QName, Element> attributeGroups = new HashMap<>();
        private final Set<Object> m_seen = java.util.Collections.newSetFromMap(new IdentityHashMap<>());

        SchemaIndex(Definition def) {
            addDefinition(def);
        }

        private void addDefinition(Definition def) {
            if (def == null || !m_seen.add(def)) {
                return;
            }
            Types types = def.getTypes();
            if (types != null) {
                for (Object ext : types.getExtensibilityElements()) {
                    if (ext instanceof Schema) {
                        addSchema((Schema) ext);
                    } else if (ext instanceof javax.wsdl.extensions.UnknownExtensibilityElement) {
                        addSchemaElement(((javax.wsdl.extensions.UnknownExtensibilityElement) ext).getElement());
                    }
                }
            }
            for (Object imports : def.getImports().values()) {
                for (Object imp : (List<?>) imports) {
                    addDefinition(((Import) imp).getDefinition());
                }
            }
        }

        private void addSchema(Schema schema) {
            if (schema == null || !m_seen.add(schema)) {
                return;
            }
            addSchemaElement(schema.getElement());
            for (Object imports : schema.getImports().values()) {
                for (Object imp : (List<?>) imports) {
                    addSchema(((SchemaImport) imp).getReferencedSchema());
                }
            }
            for (Object ref : schema.getIncludes()) {
                addSchema(((SchemaReference) ref).getReferencedSchema());
            }
            for (Object ref : schema.getRedefines()) {
                addSchema(((SchemaReference) ref).getReferencedSchema());
            }
        }

        private void addSchemaElement(Element schema) {
            if (!isXsd(schema, "schema")) {
                return;
            }
            String tns = schema.getAttribute("targetNamespace");
            for (Element e : children(schema)) {
                String name = e.getAttribute("name");
                if (name.length() == 0 || !XSD_NS.equals(e.getNamespaceURI())) {
                    continue;
                }
                QName qn = new QName(tns, name);
                switch (e.getLocalName()) {
                    case "element": elements.put(qn, e); break;
                    case "complexType": complexTypes.put(qn, e); break;
                    case "simpleType": simpleTypes.put(qn, e); break;
                    case "group": groups.put(qn, e); break;
                    case "attributeGroup": attributeGroups.put(qn, e); break;
                    default: break;
                }
            }
        }

        /** The xsd:schema element around a schema component. */
        static Element schemaOf(Element e) {
            Node n = e;
            while (n != null && !(n instanceof Element && isXsd((Element) n, "schema"))) {
                n = n.getParentNode();
            }
            return (Element) n;
        }

        static String targetNamespace(Element e) {
            Element schema = schemaOf(e);
            return schema == null ? "" : schema.getAttribute("targetNamespace");
        }

        static String elementNamespace(Element e) {
            return declarationNamespace(e, "elementFormDefault");
        }

        static String attributeNamespace(Element e) {
            return declarationNamespace(e, "attributeFormDefault");
        }

        /** The namespace of a declaration: global ones are qualified, local ones by their form or the schema's default. */
        private static String declarationNamespace(Element e, String formDefault) {
            Element schema = schemaOf(e);
            if (schema == null) {
                return "";
            }
            boolean global = e.getParentNode() == schema;
            String form = e.getAttribute("form");
            if (form.length() == 0) {
                form = schema.getAttribute(formDefault);
            }
            return global || "qualified".equals(form) ? schema.getAttribute("targetNamespace") : "";
        }

        /** A QName written as prefix:local in an attribute of the element. */
        static QName resolve(Element context, String prefixed) {
            String value = prefixed.trim();
            int colon = value.indexOf(':');
            String prefix = colon < 0 ? null : value.substring(0, colon);
            String local = colon < 0 ? value : value.substring(colon + 1);
            String ns = context.lookupNamespaceURI(prefix);
            if (ns == null && "xsd".equals(prefix) || ns == null && "xs".equals(prefix)) {
                ns = XSD_NS;
            }
            return new QName(ns == null ? "" : ns, local);
        }
    }

    /** One parameter of a generated method. */
    private static final class Param {
        final String name;
        final String type;
        final String part;

        Param(String name, String type, String part) {
            this.name = name;
            this.type = type;
            this.part = part;
        }
    }

    /** One generated method: the operation, how it is called, its parameters and result. */
    private static final class Op {
        String method;
        String wire;
        String soapAction;
        final List<Param> params = new ArrayList<>();
        String returnType;
        String documentation;
    }

    /** One field of a generated bean. */
    private static final class Field {
        String name;
        String xmlName;
        String namespace;
        String type;
        boolean attribute;
        boolean value;
        boolean required;
        boolean nillable;
    }

    /** Writes the Java sources of the clients of a WSDL. */
    static final class ClientWriter {

        private final Definition m_def;
        private final boolean m_noWrap;
        private final String m_package;
        private final SchemaIndex m_schemas;
        private final Map<String, String> m_sources = new LinkedHashMap<>();
        private final Set<String> m_usedNames = new HashSet<>();
        private final Map<Object, String> m_beans = new HashMap<>();
        private final Map<QName, String> m_seis = new HashMap<>();

        ClientWriter(Definition def, boolean noWrap, String packageName) {
            m_def = def;
            m_noWrap = noWrap;
            m_package = packageName == null || packageName.trim().length() == 0 ? null : packageName.trim();
            m_schemas = new SchemaIndex(def);
        }

        /** The sources, by class name. */
        Map<String, String> write() {
            Map<QName, Service> services = new TreeMap<>(Comparator.comparing(QName::toString));
            for (Object s : m_def.getAllServices().values()) {
                services.put(((Service) s).getQName(), (Service) s);
            }
            int proxies = 0;
            for (Service service : services.values()) {
                Port port = soapPort(service);
                if (port == null) {
                    s_logger.log(LogLevel.WARNING, "service " + service.getQName() + " has no SOAP 1.1 port: skipped");
                    continue;
                }
                writeService(service, port);
                proxies++;
            }
            if (proxies == 0) {
                throw new IllegalArgumentException("the WSDL " + m_def.getDocumentBaseURI()
                        + " has no service with a SOAP 1.1 port");
            }
            return m_sources;
        }

        private static Port soapPort(Service service) {
            Map<String, Port> ports = new TreeMap<>();
            for (Object p : service.getPorts().values()) {
                ports.put(((Port) p).getName(), (Port) p);
            }
            for (Port port : ports.values()) {
                if (address(port) != null && port.getBinding() != null && port.getBinding().getPortType() != null) {
                    return port;
                }
            }
            return null;
        }

        private static String address(Port port) {
            for (Object ext : port.getExtensibilityElements()) {
                if (ext instanceof SOAPAddress) {
                    return ((SOAPAddress) ext).getLocationURI();
                }
            }
            return null;
        }

        private String packageFor(String namespace) {
            return m_package != null ? m_package : packageOf(namespace);
        }

        private boolean isTaken(String pkg, String simpleName) {
            return m_usedNames.contains((pkg + "." + simpleName).toLowerCase(Locale.ROOT));
        }

        /** A class name not used yet (compared without case, as file systems may). */
        private String uniqueClass(String pkg, String simpleName) {
            String name = simpleName;
            for (int i = 2; m_usedNames.contains((pkg + "." + name).toLowerCase(Locale.ROOT)); i++) {
                name = simpleName + i;
            }
            m_usedNames.add((pkg + "." + name).toLowerCase(Locale.ROOT));
            return pkg + "." + name;
        }

        private static String simpleName(String fqn) {
            return fqn.substring(fqn.lastIndexOf('.') + 1);
        }

        private static String packageName(String fqn) {
            return fqn.substring(0, fqn.lastIndexOf('.'));
        }

        private void writeService(Service service, Port port) {
            Binding binding = port.getBinding();
            PortType portType = binding.getPortType();
            String tns = service.getQName().getNamespaceURI();

            String bindingStyle = "document";
            for (Object ext : binding.getExtensibilityElements()) {
                if (ext instanceof javax.wsdl.extensions.soap.SOAPBinding
                        && ((javax.wsdl.extensions.soap.SOAPBinding) ext).getStyle() != null) {
                    bindingStyle = ((javax.wsdl.extensions.soap.SOAPBinding) ext).getStyle();
                }
            }
            boolean rpc = "rpc".equalsIgnoreCase(bindingStyle);
            List<BindingOperation> bops = new ArrayList<>();
            for (Object bop : binding.getBindingOperations()) {
                bops.add((BindingOperation) bop);
            }
            boolean wrapped = !rpc && !m_noWrap;
            for (BindingOperation bop : bops) {
                wrapped = wrapped && isWrappable(bop.getOperation());
            }
            ServiceInfo.ServiceStyle style = rpc ? ServiceInfo.ServiceStyle.RPC_ENCODED
                    : wrapped ? ServiceInfo.ServiceStyle.WRAPPED_DOCUMENT_LITERAL
                    : ServiceInfo.ServiceStyle.DOCUMENT_LITERAL;

            // one SEI per binding (its style shapes the methods), named after the port type
            String sei = m_seis.get(binding.getQName());
            if (sei == null) {
                sei = uniqueClass(packageFor(portType.getQName().getNamespaceURI()),
                        identifier(portType.getQName().getLocalPart(), true));
                m_seis.put(binding.getQName(), sei);
            }
            // the proxy, its service info and its locator share the service's name
            String pkg = packageFor(tns);
            String name = identifier(service.getQName().getLocalPart(), true);
            String base = name;
            for (int i = 2; isTaken(pkg, base + "_WSProxy") || isTaken(pkg, base + "Locator")
                    || isTaken(pkg, ServiceInfo.serviceInfoClassname(base + "_WSProxy")); i++) {
                base = name + i;
            }
            String proxy = uniqueClass(pkg, base + "_WSProxy");
            String info = uniqueClass(pkg, ServiceInfo.serviceInfoClassname(base + "_WSProxy"));
            String locator = uniqueClass(pkg, base + "Locator");
            List<Op> ops = new ArrayList<>();
            Set<String> methodNames = new HashSet<>();
            for (BindingOperation bop : bops) {
                Op op = rpc ? rpcOp(bop, tns) : wrapped ? wrappedOp(bop) : bareOp(bop);
                String method = op.method;
                for (int i = 2; !methodNames.add(op.method); i++) {
                    op.method = method + i;
                }
                op.soapAction = soapAction(bop);
                Element doc = bop.getOperation().getDocumentationElement();
                op.documentation = doc == null ? null : doc.getTextContent().trim();
                ops.add(op);
            }

            if (!m_sources.containsKey(sei)) {
                m_sources.put(sei, seiSource(sei, portType, ops));
            }
            m_sources.put(proxy, proxySource(proxy, sei, ops));
            m_sources.put(info, serviceInfoSource(info, service.getQName(), style));
            m_sources.put(locator, locatorSource(locator, proxy, sei, port));
        }

        private static String soapAction(BindingOperation bop) {
            for (Object ext : bop.getExtensibilityElements()) {
                if (ext instanceof SOAPOperation) {
                    return ((SOAPOperation) ext).getSoapActionURI();
                }
            }
            return null;
        }

        private static List<Part> parts(Message message) {
            List<Part> parts = new ArrayList<>();
            if (message != null) {
                for (Object p : message.getOrderedParts(null)) {
                    parts.add((Part) p);
                }
            }
            return parts;
        }

        private static Message inputMessage(Operation op) {
            Input in = op.getInput();
            return in == null ? null : in.getMessage();
        }

        private static Message outputMessage(Operation op) {
            Output out = op.getOutput();
            return out == null ? null : out.getMessage();
        }

        /** Whether an operation's messages follow the wrapper convention (see the class comment). */
        private boolean isWrappable(Operation op) {
            List<Part> in = parts(inputMessage(op));
            if (in.size() != 1 || in.get(0).getElementName() == null
                    || !in.get(0).getElementName().getLocalPart().equals(op.getName())) {
                return false;
            }
            List<Element> inChildren = wrapperChildren(in.get(0).getElementName());
            if (inChildren == null) {
                return false;
            }
            List<Part> out = parts(outputMessage(op));
            if (out.isEmpty()) {
                return true;
            }
            if (out.size() != 1 || out.get(0).getElementName() == null) {
                return false;
            }
            List<Element> outChildren = wrapperChildren(out.get(0).getElementName());
            return outChildren != null && outChildren.size() <= 1;
        }

        /** The single, non-repeated child elements of a wrapper element, or null when it is no wrapper. */
        private List<Element> wrapperChildren(QName elementName) {
            Element element = m_schemas.elements.get(elementName);
            if (element == null) {
                return null;
            }
            Element type = child(element, "complexType");
            if (type == null && element.getAttribute("type").length() > 0) {
                type = m_schemas.complexTypes.get(SchemaIndex.resolve(element, element.getAttribute("type")));
            }
            if (type == null) {
                return null;
            }
            List<Element> result = new ArrayList<>();
            for (Element c : children(type)) {
                if (isXsd(c, "annotation")) {
                    continue;
                }
                if (!isXsd(c, "sequence")) {
                    return null;
                }
                for (Element e : children(c)) {
                    if (isXsd(e, "annotation")) {
                        continue;
                    }
                    if (!isXsd(e, "element") || isRepeated(e)) {
                        return null;
                    }
                    result.add(e);
                }
            }
            return result;
        }

        private static boolean isRepeated(Element e) {
            String max = e.getAttribute("maxOccurs");
            return max.length() > 0 && !"0".equals(max) && !"1".equals(max);
        }

        private static boolean isOptional(Element e) {
            return "0".equals(e.getAttribute("minOccurs")) || "true".equals(e.getAttribute("nillable"));
        }

        private Op wrappedOp(BindingOperation bop) {
            Operation operation = bop.getOperation();
            Op op = new Op();
            op.method = identifier(operation.getName(), false);
            QName in = parts(inputMessage(operation)).get(0).getElementName();
            op.wire = "{" + in.getNamespaceURI() + "}" + in.getLocalPart();
            String hint = identifier(operation.getName(), true);
            Set<String> names = new HashSet<>();
            for (Element e : wrapperChildren(in)) {
                Element decl = declaration(e);
                String type = elementType(e, hint + identifier(decl.getAttribute("name"), true));
                if (isOptional(e)) {
                    type = box(type);
                }
                op.params.add(new Param(unique(names, identifier(decl.getAttribute("name"), false)), type,
                        "{" + SchemaIndex.elementNamespace(decl) + "}" + decl.getAttribute("name")));
            }
            List<Part> out = parts(outputMessage(operation));
            if (!out.isEmpty()) {
                List<Element> outChildren = wrapperChildren(out.get(0).getElementName());
                if (!outChildren.isEmpty()) {
                    Element e = outChildren.get(0);
                    String type = elementType(e, hint + "Result");
                    op.returnType = isOptional(e) ? box(type) : type;
                }
            }
            return op;
        }

        private Op bareOp(BindingOperation bop) {
            Operation operation = bop.getOperation();
            Op op = new Op();
            op.method = identifier(operation.getName(), false);
            op.wire = operation.getName();
            Set<String> names = new HashSet<>();
            for (Part part : parts(inputMessage(operation))) {
                op.params.add(new Param(unique(names, identifier(part.getName(), false)), partType(part),
                        partName(part)));
            }
            List<Part> out = parts(outputMessage(operation));
            if (!out.isEmpty()) {
                op.returnType = partType(out.get(0));
            }
            return op;
        }

        private Op rpcOp(BindingOperation bop, String tns) {
            Operation operation = bop.getOperation();
            Op op = new Op();
            op.method = identifier(operation.getName(), false);
            String ns = tns;
            if (bop.getBindingInput() != null) {
                for (Object ext : bop.getBindingInput().getExtensibilityElements()) {
                    if (ext instanceof SOAPBody && ((SOAPBody) ext).getNamespaceURI() != null
                            && ((SOAPBody) ext).getNamespaceURI().length() > 0) {
                        ns = ((SOAPBody) ext).getNamespaceURI();
                    }
                }
            }
            op.wire = "{" + ns + "}" + operation.getName();
            Set<String> names = new HashSet<>();
            for (Part part : parts(inputMessage(operation))) {
                op.params.add(new Param(unique(names, identifier(part.getName(), false)), partType(part),
                        part.getElementName() != null ? partName(part) : part.getName()));
            }
            List<Part> out = parts(outputMessage(operation));
            if (!out.isEmpty()) {
                op.returnType = partType(out.get(0));
            }
            return op;
        }

        private static String unique(Set<String> names, String name) {
            String result = name;
            for (int i = 2; !names.add(result); i++) {
                result = name + i;
            }
            return result;
        }

        private static String partName(Part part) {
            QName qn = part.getElementName();
            return qn != null ? "{" + qn.getNamespaceURI() + "}" + qn.getLocalPart() : "{}" + part.getName();
        }

        private String partType(Part part) {
            if (part.getElementName() != null) {
                Element element = m_schemas.elements.get(part.getElementName());
                if (element == null) {
                    s_logger.log(LogLevel.WARNING, "element " + part.getElementName() + " not found: mapped to String");
                    return "java.lang.String";
                }
                return elementType(element, identifier(part.getElementName().getLocalPart(), true));
            }
            if (part.getTypeName() != null) {
                return typeOf(part.getTypeName(), identifier(part.getName(), true));
            }
            return "java.lang.String";
        }

        /** The declaration an element particle stands for (itself, or the global element it refers to). */
        private Element declaration(Element e) {
            if (e.getAttribute("ref").length() > 0) {
                Element ref = m_schemas.elements.get(SchemaIndex.resolve(e, e.getAttribute("ref")));
                if (ref != null) {
                    return ref;
                }
            }
            return e;
        }

        /** The Java type of an element declaration or particle; hint names an anonymous type's class. */
        private String elementType(Element particle, String hint) {
            Element e = declaration(particle);
            if (e != particle) {
                hint = identifier(e.getAttribute("name"), true);
            }
            if (e.getAttribute("type").length() > 0) {
                return typeOf(SchemaIndex.resolve(e, e.getAttribute("type")), hint);
            }
            Element complex = child(e, "complexType");
            if (complex != null) {
                return bean(complex, null, hint);
            }
            Element simple = child(e, "simpleType");
            if (simple != null) {
                return simpleType(simple);
            }
            return "java.lang.String";
        }

        /** The Java type of a named XML type. */
        private String typeOf(QName type, String hint) {
            if (XSD_NS.equals(type.getNamespaceURI()) || SOAP_ENC_NS.equals(type.getNamespaceURI())) {
                return builtin(type.getLocalPart());
            }
            Element complex = m_schemas.complexTypes.get(type);
            if (complex != null) {
                return bean(complex, type, hint);
            }
            Element simple = m_schemas.simpleTypes.get(type);
            if (simple != null) {
                return simpleType(simple);
            }
            s_logger.log(LogLevel.WARNING, "type " + type + " not found: mapped to String");
            return "java.lang.String";
        }

        private String simpleType(Element simple) {
            Element restriction = child(simple, "restriction");
            if (restriction != null) {
                if (restriction.getAttribute("base").length() > 0) {
                    return typeOf(SchemaIndex.resolve(restriction, restriction.getAttribute("base")), null);
                }
                Element inner = child(restriction, "simpleType");
                if (inner != null) {
                    return simpleType(inner);
                }
            }
            return "java.lang.String";
        }

        private static String builtin(String local) {
            switch (local) {
                case "boolean": return "boolean";
                case "int": case "unsignedShort": return "int";
                case "long": case "unsignedInt": return "long";
                case "short": case "unsignedByte": return "short";
                case "byte": return "byte";
                case "float": return "float";
                case "double": return "double";
                case "decimal": return "java.math.BigDecimal";
                case "integer": case "nonNegativeInteger": case "positiveInteger": case "nonPositiveInteger":
                case "negativeInteger": case "unsignedLong": return "java.math.BigInteger";
                case "dateTime": case "date": case "time": return "java.util.Calendar";
                case "base64Binary": return "byte[]";
                default: return "java.lang.String";
            }
        }

        /** The bean class of a complex type (named, or anonymous with a class name hint), written once. */
        private String bean(Element complex, QName name, String hint) {
            Object key = name != null ? name : complex;
            String fqn = m_beans.get(key);
            if (fqn != null) {
                return fqn;
            }
            String ns = SchemaIndex.targetNamespace(complex);
            fqn = uniqueClass(packageFor(ns), identifier(name != null ? name.getLocalPart() : hint, true));
            m_beans.put(key, fqn);

            List<Field> fields = new ArrayList<>();
            String[] superclass = new String[1];
            walkType(complex, fields, superclass, fqn, false);
            Set<String> names = new HashSet<>();
            for (Field f : fields) {
                f.name = unique(names, f.name);
            }
            m_sources.put(fqn, beanSource(fqn, name, ns, superclass[0], fields));
            return fqn;
        }

        private void walkType(Element type, List<Field> fields, String[] superclass, String owner, boolean optional) {
            for (Element c : children(type)) {
                if (!XSD_NS.equals(c.getNamespaceURI())) {
                    continue;
                }
                switch (c.getLocalName()) {
                    case "sequence": case "all":
                        walkParticles(c, fields, owner, optional);
                        break;
                    case "choice":
                        walkParticles(c, fields, owner, true);
                        break;
                    case "group":
                        walkGroup(c, fields, owner, optional);
                        break;
                    case "attribute":
                        addAttribute(c, fields);
                        break;
                    case "attributeGroup":
                        Element group = m_schemas.attributeGroups.get(SchemaIndex.resolve(c, c.getAttribute("ref")));
                        if (group != null) {
                            walkType(group, fields, superclass, owner, optional);
                        }
                        break;
                    case "complexContent":
                        for (Element d : children(c)) {
                            if (isXsd(d, "extension") && d.getAttribute("base").length() > 0) {
                                QName base = SchemaIndex.resolve(d, d.getAttribute("base"));
                                Element baseType = m_schemas.complexTypes.get(base);
                                if (baseType != null) {
                                    superclass[0] = bean(baseType, base, null);
                                }
                            }
                            if (isXsd(d, "extension") || isXsd(d, "restriction")) {
                                walkType(d, fields, superclass, owner, optional);
                            }
                        }
                        break;
                    case "simpleContent":
                        for (Element d : children(c)) {
                            if (!(isXsd(d, "extension") || isXsd(d, "restriction"))) {
                                continue;
                            }
                            QName base = d.getAttribute("base").length() > 0
                                    ? SchemaIndex.resolve(d, d.getAttribute("base")) : null;
                            Element baseType = base == null ? null : m_schemas.complexTypes.get(base);
                            if (baseType != null && isXsd(d, "extension")) {
                                superclass[0] = bean(baseType, base, null);
                            } else {
                                Field f = new Field();
                                f.name = "value";
                                f.type = base == null ? "java.lang.String" : typeOf(base, null);
                                f.value = true;
                                fields.add(f);
                            }
                            walkType(d, fields, superclass, owner, optional);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        private void walkGroup(Element ref, List<Field> fields, String owner, boolean optional) {
            Element group = m_schemas.groups.get(SchemaIndex.resolve(ref, ref.getAttribute("ref")));
            for (Element c : children(group)) {
                if (isXsd(c, "sequence") || isXsd(c, "all")) {
                    walkParticles(c, fields, owner, optional);
                } else if (isXsd(c, "choice")) {
                    walkParticles(c, fields, owner, true);
                }
            }
        }

        private void walkParticles(Element compositor, List<Field> fields, String owner, boolean optional) {
            for (Element c : children(compositor)) {
                if (isXsd(c, "element")) {
                    Element decl = declaration(c);
                    Field f = new Field();
                    f.xmlName = decl.getAttribute("name");
                    f.name = identifier(f.xmlName, false);
                    f.namespace = SchemaIndex.elementNamespace(decl);
                    f.nillable = "true".equals(decl.getAttribute("nillable"));
                    f.required = !optional && !"0".equals(c.getAttribute("minOccurs"));
                    String type = elementType(c, simpleName(owner) + identifier(f.xmlName, true));
                    if (isRepeated(c)) {
                        type = type + "[]";
                    } else if (!f.required || f.nillable) {
                        type = box(type);
                    }
                    f.type = type;
                    fields.add(f);
                } else if (isXsd(c, "sequence") || isXsd(c, "all")) {
                    walkParticles(c, fields, owner, optional || "0".equals(c.getAttribute("minOccurs")));
                } else if (isXsd(c, "choice")) {
                    walkParticles(c, fields, owner, true);
                } else if (isXsd(c, "group")) {
                    walkGroup(c, fields, owner, optional);
                } else if (isXsd(c, "any")) {
                    s_logger.log(LogLevel.WARNING, "xsd:any in " + owner + " is not mapped");
                }
            }
        }

        private void addAttribute(Element a, List<Field> fields) {
            Element decl = a;
            if (a.getAttribute("ref").length() > 0) {
                QName ref = SchemaIndex.resolve(a, a.getAttribute("ref"));
                Field f = new Field();
                f.xmlName = ref.getLocalPart();
                f.name = identifier(f.xmlName, false);
                f.namespace = ref.getNamespaceURI();
                f.type = "java.lang.String";
                f.attribute = true;
                fields.add(f);
                return;
            }
            Field f = new Field();
            f.xmlName = decl.getAttribute("name");
            f.name = identifier(f.xmlName, false);
            f.namespace = SchemaIndex.attributeNamespace(decl);
            f.required = "required".equals(decl.getAttribute("use"));
            String type = "java.lang.String";
            if (decl.getAttribute("type").length() > 0) {
                type = typeOf(SchemaIndex.resolve(decl, decl.getAttribute("type")), null);
            } else if (child(decl, "simpleType") != null) {
                type = simpleType(child(decl, "simpleType"));
            }
            f.type = f.required ? type : box(type);
            f.attribute = true;
            fields.add(f);
        }

        // ------------------------------------------------------------ sources

        private static final Map<String, String> BOXES = new HashMap<>();
        static {
            BOXES.put("boolean", "java.lang.Boolean");
            BOXES.put("byte", "java.lang.Byte");
            BOXES.put("short", "java.lang.Short");
            BOXES.put("int", "java.lang.Integer");
            BOXES.put("long", "java.lang.Long");
            BOXES.put("float", "java.lang.Float");
            BOXES.put("double", "java.lang.Double");
            BOXES.put("char", "java.lang.Character");
        }

        private static String box(String type) {
            String boxed = BOXES.get(type);
            return boxed != null ? boxed : type;
        }

        private static String header(String pkg, String what) {
            return "// " + what + ", written by the AWSI generator (WSBuilder).\npackage " + pkg + ";\n\n";
        }

        private static void javadoc(StringBuilder sb, String indent, String text) {
            if (text != null && text.length() > 0) {
                sb.append(indent).append("/** ").append(text.replace("*/", "* /").replaceAll("\\s+", " "))
                        .append(" */\n");
            }
        }

        private String seiSource(String sei, PortType portType, List<Op> ops) {
            StringBuilder sb = new StringBuilder(header(packageName(sei), "Service endpoint interface of the port type "
                    + portType.getQName()));
            Element doc = portType.getDocumentationElement();
            javadoc(sb, "", doc == null ? null : doc.getTextContent().trim());
            sb.append("public interface ").append(simpleName(sei)).append(" {\n");
            for (Op op : ops) {
                sb.append('\n');
                javadoc(sb, "    ", op.documentation);
                sb.append("    ").append(signature(op)).append(";\n");
            }
            return sb.append("}\n").toString();
        }

        private static String signature(Op op) {
            StringBuilder sb = new StringBuilder();
            sb.append(op.returnType == null ? "void" : op.returnType).append(' ').append(op.method).append('(');
            for (int i = 0; i < op.params.size(); i++) {
                Param p = op.params.get(i);
                sb.append(i == 0 ? "" : ", ").append(p.type).append(' ').append(p.name);
            }
            return sb.append(')').toString();
        }

        private String proxySource(String proxy, String sei, List<Op> ops) {
            String name = simpleName(proxy);
            StringBuilder sb = new StringBuilder(header(packageName(proxy), "AWSI client proxy"));
            sb.append("public class ").append(name).append(" extends mellano.awsi.common.WSProxy implements ")
                    .append(sei).append(" {\n\n");
            sb.append("    public ").append(name).append("(java.net.URL endpoint) {\n        super(endpoint);\n    }\n\n");
            sb.append("    public ").append(name).append("(java.net.URL endpoint, ")
                    .append("mellano.awsi.common.enhancement.WSStarHeaders headers) {\n")
                    .append("        super(endpoint, headers);\n    }\n");
            for (Op op : ops) {
                sb.append("\n    public ").append(signature(op)).append(" {\n");
                sb.append("        try {\n            ");
                StringBuilder parts = new StringBuilder();
                StringBuilder args = new StringBuilder();
                for (int i = 0; i < op.params.size(); i++) {
                    parts.append(i == 0 ? "" : ", ").append(quote(op.params.get(i).part));
                    args.append(i == 0 ? "" : ", ").append(op.params.get(i).name);
                }
                String call = "invoke(" + quote(op.wire) + ", " + quote(op.soapAction) + ", new String[] {" + parts
                        + "}, new Object[] {" + args + "}, " + (op.returnType == null ? "void" : op.returnType)
                        + ".class)";
                if (op.returnType == null) {
                    sb.append(call).append(";\n");
                } else if (BOXES.containsKey(op.returnType)) {
                    String boxed = BOXES.get(op.returnType);
                    sb.append("Object result = ").append(call).append(";\n");
                    sb.append("            return result == null ? ")
                            .append("boolean".equals(op.returnType) ? "false" : "(" + op.returnType + ") 0")
                            .append(" : ((").append(boxed).append(") result).").append(op.returnType).append("Value();\n");
                } else {
                    sb.append("return (").append(op.returnType).append(") ").append(call).append(";\n");
                }
                sb.append("        } catch (RuntimeException e) {\n            throw e;\n")
                        .append("        } catch (Exception e) {\n")
                        .append("            throw new javax.xml.ws.WebServiceException(e);\n        }\n    }\n");
            }
            return sb.append("}\n").toString();
        }

        private static String serviceInfoSource(String info, QName service, ServiceInfo.ServiceStyle style) {
            String name = simpleName(info);
            return header(packageName(info), "Service information of the proxy " + name.replace("_ServiceInfo", ""))
                    + "public class " + name + " extends mellano.awsi.common.ServiceInfo {\n\n"
                    + "    public " + name + "() {\n"
                    + "        super(new javax.xml.namespace.QName(" + quote(service.getNamespaceURI()) + ", "
                    + quote(service.getLocalPart()) + "),\n"
                    + "                mellano.awsi.common.ServiceInfo.ServiceStyle." + style.name() + ");\n"
                    + "    }\n}\n";
        }

        private static String locatorSource(String locator, String proxy, String sei, Port port) {
            String name = simpleName(locator);
            String portName = identifier(port.getName(), true);
            return header(packageName(locator), "Locator of the port " + port.getName())
                    + "public class " + name + " {\n\n"
                    + "    /** The address of the port " + port.getName() + " given by the WSDL. */\n"
                    + "    public String get" + portName + "Address() {\n"
                    + "        return " + quote(address(port)) + ";\n    }\n\n"
                    + "    /** A proxy of the port " + port.getName() + " at its address. */\n"
                    + "    public " + sei + " get" + portName + "() throws java.net.MalformedURLException {\n"
                    + "        return new " + proxy + "(new java.net.URL(get" + portName + "Address()));\n    }\n}\n";
        }

        private static String beanSource(String fqn, QName name, String ns, String superclass, List<Field> fields) {
            String simple = simpleName(fqn);
            StringBuilder sb = new StringBuilder(header(packageName(fqn), "Bean of the XML type "
                    + (name != null ? name.toString() : "(anonymous) of " + simple)));
            StringBuilder order = new StringBuilder();
            for (Field f : fields) {
                if (!f.attribute && !f.value) {
                    order.append(order.length() == 0 ? "" : ", ").append(quote(f.name));
                }
            }
            sb.append("@javax.xml.bind.annotation.XmlAccessorType(javax.xml.bind.annotation.XmlAccessType.FIELD)\n");
            sb.append("@javax.xml.bind.annotation.XmlType(name = ").append(quote(name == null ? "" : name.getLocalPart()))
                    .append(", namespace = ").append(quote(ns)).append(", propOrder = {").append(order).append("})\n");
            sb.append("public class ").append(simple);
            if (superclass != null) {
                sb.append(" extends ").append(superclass);
            }
            sb.append(" implements java.io.Serializable {\n\n    private static final long serialVersionUID = 1L;\n");
            for (Field f : fields) {
                sb.append('\n');
                if (f.value) {
                    sb.append("    @javax.xml.bind.annotation.XmlValue\n");
                } else if (f.attribute) {
                    sb.append("    @javax.xml.bind.annotation.XmlAttribute(name = ").append(quote(f.xmlName))
                            .append(", namespace = ").append(quote(f.namespace)).append(", required = ")
                            .append(f.required).append(")\n");
                } else {
                    sb.append("    @javax.xml.bind.annotation.XmlElement(name = ").append(quote(f.xmlName))
                            .append(", namespace = ").append(quote(f.namespace)).append(", required = ")
                            .append(f.required).append(", nillable = ").append(f.nillable).append(")\n");
                }
                sb.append("    protected ").append(f.type).append(' ').append(f.name).append(";\n");
            }
            for (Field f : fields) {
                String prop = upperFirst(f.name);
                sb.append("\n    public ").append(f.type).append("boolean".equals(f.type) ? " is" : " get").append(prop)
                        .append("() {\n        return ").append(f.name).append(";\n    }\n");
                sb.append("\n    public void set").append(prop).append('(').append(f.type).append(" value) {\n")
                        .append("        this.").append(f.name).append(" = value;\n    }\n");
            }
            return sb.append("}\n").toString();
        }
    }

    // ---------------------------------------------------------------- descriptor to WSDL

    /** Writes the WSDL of a service described by an AWSI service descriptor. */
    static final class DescriptorWsdlWriter {

        private final WSDescriptor m_desc;
        private final Class<?> m_service;
        private final String m_tns;
        private final String m_typesNs;
        private final Document m_doc;
        private final Map<String, Element> m_schemas = new LinkedHashMap<>();
        private final Map<Class<?>, QName> m_types = new HashMap<>();
        private final Map<Class<?>, TypeDefDescriptor> m_typeDefs = new HashMap<>();

        DescriptorWsdlWriter(WSDescriptor desc) throws Exception {
            m_desc = desc;
            m_service = desc.getRemote() != null ? desc.getRemote() : desc.getJavaClass();
            if (m_service == null) {
                throw new IllegalArgumentException("the service descriptor names no javaClass or remote interface");
            }
            m_tns = nonEmpty(desc.getInterfaceTargetNS(), namespaceOf(m_service));
            m_typesNs = nonEmpty(desc.getTypesTargetNS(), m_tns);
            for (TypeDefDescriptor td : desc.getTypeDefs()) {
                m_typeDefs.put(td.getCls(), td);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            m_doc = factory.newDocumentBuilder().newDocument();
        }

        private static String nonEmpty(String value, String fallback) {
            return value == null || value.trim().length() == 0 ? fallback : value.trim();
        }

        /** The JAX-WS default namespace of a class: its package reversed, as http://c.b.a/. */
        private static String namespaceOf(Class<?> cls) {
            String pkg = cls.getPackage() == null ? "" : cls.getPackage().getName();
            List<String> parts = new ArrayList<>(Arrays.asList(pkg.split("\\.")));
            java.util.Collections.reverse(parts);
            return "http://" + String.join(".", parts) + "/";
        }

        File write(File outDir) throws Exception {
            String portTypeName = nonEmpty(m_desc.getPortType(), m_service.getSimpleName());
            String serviceName = nonEmpty(m_desc.getServiceName(), portTypeName + "Service");
            WSDescriptor.WSstyle style = m_desc.getWSstyle() == null ? WSDescriptor.WSstyle.DOC_LITERAL_WRAP
                    : m_desc.getWSstyle();
            boolean rpc = style == WSDescriptor.WSstyle.RPC_ENCODED || style == WSDescriptor.WSstyle.RPC_LITERAL;
            boolean encoded = style == WSDescriptor.WSstyle.RPC_ENCODED;

            WSDLFactory factory = WSDLFactory.newInstance();
            ExtensionRegistry registry = factory.newPopulatedExtensionRegistry();
            Definition def = factory.newDefinition();
            def.setExtensionRegistry(registry);
            def.setQName(new QName(m_tns, serviceName));
            def.setTargetNamespace(m_tns);
            def.addNamespace("tns", m_tns);
            def.addNamespace("soap", SOAP_NS);
            def.addNamespace("xsd", XSD_NS);
            def.addNamespace("wsdl", WSDL_NS);
            if (encoded) {
                def.addNamespace("soapenc", SOAP_ENC_NS);
            }

            PortType portType = def.createPortType();
            portType.setQName(new QName(m_tns, portTypeName));
            portType.setUndefined(false);
            Binding binding = def.createBinding();
            binding.setQName(new QName(m_tns, portTypeName + "Binding"));
            binding.setPortType(portType);
            binding.setUndefined(false);
            javax.wsdl.extensions.soap.SOAPBinding soapBinding = (javax.wsdl.extensions.soap.SOAPBinding) registry
                    .createExtension(Binding.class, new QName(SOAP_NS, "binding"));
            soapBinding.setStyle(rpc ? "rpc" : "document");
            soapBinding.setTransportURI(HTTP_TRANSPORT);
            binding.addExtensibilityElement(soapBinding);

            for (Method method : operations()) {
                OperationDescriptor od = m_desc.getOperationWS(method.getName());
                boolean oneWay = od != null && od.getInvocationStyle() == 2;
                Message in = def.createMessage();
                in.setQName(new QName(m_tns, method.getName()));
                in.setUndefined(false);
                Message out = null;
                if (!oneWay) {
                    out = def.createMessage();
                    out.setQName(new QName(m_tns, method.getName() + "Response"));
                    out.setUndefined(false);
                }
                String[] names = parameterNames(method);
                Class<?>[] types = method.getParameterTypes();
                if (rpc) {
                    for (int i = 0; i < types.length; i++) {
                        in.addPart(typePart(def, names[i], types[i]));
                    }
                    if (out != null && method.getReturnType() != void.class) {
                        out.addPart(typePart(def, "return", method.getReturnType()));
                    }
                } else if (style == WSDescriptor.WSstyle.DOC_LITERAL) {
                    for (int i = 0; i < types.length; i++) {
                        Element el = globalElement(method.getName() + upperFirst(names[i]));
                        addElementType(el, types[i], m_tns);
                        in.addPart(elementPart(def, names[i], el));
                    }
                    if (out != null && method.getReturnType() != void.class) {
                        Element el = globalElement(method.getName() + "Response");
                        addElementType(el, method.getReturnType(), m_tns);
                        out.addPart(elementPart(def, "return", el));
                    }
                } else {
                    Element wrapper = globalElement(method.getName());
                    Element seq = sequence(wrapper);
                    for (int i = 0; i < types.length; i++) {
                        seq.appendChild(localElement(names[i], types[i], m_tns));
                    }
                    in.addPart(elementPart(def, "parameters", wrapper));
                    if (out != null) {
                        Element response = globalElement(method.getName() + "Response");
                        Element rseq = sequence(response);
                        if (method.getReturnType() != void.class) {
                            rseq.appendChild(localElement("return", method.getReturnType(), m_tns));
                        }
                        out.addPart(elementPart(def, "parameters", response));
                    }
                }
                def.addMessage(in);
                Operation op = def.createOperation();
                op.setName(method.getName());
                op.setUndefined(false);
                Input input = def.createInput();
                input.setMessage(in);
                op.setInput(input);
                if (out != null) {
                    def.addMessage(out);
                    Output output = def.createOutput();
                    output.setMessage(out);
                    op.setOutput(output);
                }
                portType.addOperation(op);

                BindingOperation bop = def.createBindingOperation();
                bop.setName(method.getName());
                bop.setOperation(op);
                SOAPOperation soapOp = (SOAPOperation) registry.createExtension(BindingOperation.class,
                        new QName(SOAP_NS, "operation"));
                soapOp.setSoapActionURI("");
                bop.addExtensibilityElement(soapOp);
                javax.wsdl.BindingInput bin = def.createBindingInput();
                bin.addExtensibilityElement(soapBody(registry, javax.wsdl.BindingInput.class, rpc, encoded));
                bop.setBindingInput(bin);
                if (out != null) {
                    javax.wsdl.BindingOutput bout = def.createBindingOutput();
                    bout.addExtensibilityElement(soapBody(registry, javax.wsdl.BindingOutput.class, rpc, encoded));
                    bop.setBindingOutput(bout);
                }
                binding.addBindingOperation(bop);
            }
            def.addPortType(portType);
            def.addBinding(binding);

            Service service = def.createService();
            service.setQName(new QName(m_tns, serviceName));
            Port port = def.createPort();
            port.setName(portTypeName.endsWith("Port") ? portTypeName : portTypeName + "Port");
            port.setBinding(binding);
            SOAPAddress address = (SOAPAddress) registry.createExtension(Port.class, new QName(SOAP_NS, "address"));
            address.setLocationURI("REPLACE_WITH_ACTUAL_URL");
            port.addExtensibilityElement(address);
            service.addPort(port);
            def.addService(service);

            if (!m_schemas.isEmpty()) {
                int n = 1;
                for (String ns : m_schemas.keySet()) {
                    if (def.getPrefix(ns) == null) {
                        while (def.getNamespace("types" + n) != null) {
                            n++;
                        }
                        def.addNamespace("types" + n, ns);
                    }
                }
                Types types = def.createTypes();
                for (Element schema : m_schemas.values()) {
                    javax.wsdl.extensions.schema.Schema ext = (javax.wsdl.extensions.schema.Schema) registry
                            .createExtension(Types.class, new QName(XSD_NS, "schema"));
                    ext.setElement(schema);
                    types.addExtensibilityElement(ext);
                }
                def.setTypes(types);
            }

            Files.createDirectories(outDir.toPath());
            File file = new File(outDir, serviceName + ".wsdl");
            WSDLWriter writer = factory.newWSDLWriter();
            StringWriter text = new StringWriter();
            writer.writeWSDL(def, text);
            try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                w.write(text.toString());
            }
            return file;
        }

        private ExtensibilityElement soapBody(ExtensionRegistry registry, Class<?> parent, boolean rpc, boolean encoded)
                throws Exception {
            SOAPBody body = (SOAPBody) registry.createExtension(parent, new QName(SOAP_NS, "body"));
            body.setUse(encoded ? "encoded" : "literal");
            if (rpc) {
                body.setNamespaceURI(m_tns);
            }
            if (encoded) {
                body.setEncodingStyles(java.util.Collections.singletonList(SOAP_ENC_NS));
            }
            return body;
        }

        /** The public methods of the service that become operations, by name (the first of overloaded ones). */
        private List<Method> operations() {
            Map<String, Method> result = new TreeMap<>();
            Method[] methods = m_service.getMethods();
            Arrays.sort(methods, Comparator.comparing(Method::toGenericString));
            for (Method m : methods) {
                String owner = m.getDeclaringClass().getName();
                if (Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class
                        || owner.startsWith("java.") || owner.startsWith("javax.")) {
                    continue;
                }
                if (result.containsKey(m.getName())) {
                    s_logger.log(LogLevel.WARNING, "overloaded method " + m + " left out of the WSDL");
                    continue;
                }
                result.put(m.getName(), m);
            }
            return new ArrayList<>(result.values());
        }

        private static String[] parameterNames(Method method) {
            java.lang.reflect.Parameter[] params = method.getParameters();
            String[] names = new String[params.length];
            for (int i = 0; i < params.length; i++) {
                names[i] = params[i].isNamePresent() ? params[i].getName() : "arg" + i;
            }
            return names;
        }

        private Part typePart(Definition def, String name, Class<?> type) {
            Part part = def.createPart();
            part.setName(name);
            part.setTypeName(typeName(type));
            return part;
        }

        private Part elementPart(Definition def, String name, Element element) {
            Part part = def.createPart();
            part.setName(name);
            part.setElementName(new QName(m_tns, element.getAttribute("name")));
            return part;
        }

        // ------------------------------------------------------------ schemas

        private Element schema(String ns) {
            Element schema = m_schemas.get(ns);
            if (schema == null) {
                schema = m_doc.createElementNS(XSD_NS, "xsd:schema");
                schema.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsd", XSD_NS);
                schema.setAttribute("targetNamespace", ns);
                schema.setAttribute("elementFormDefault", "qualified");
                m_schemas.put(ns, schema);
                prefixFor(schema, ns);
            }
            return schema;
        }

        /** The prefix of a namespace in a schema, declared (and imported) there when new. */
        private String prefixFor(Element schema, String ns) {
            if (XSD_NS.equals(ns)) {
                return "xsd";
            }
            String prefix = schema.lookupPrefix(ns);
            if (prefix != null) {
                return prefix;
            }
            int n = 1;
            while (schema.hasAttribute("xmlns:ns" + n)) {
                n++;
            }
            prefix = "ns" + n;
            schema.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix, ns);
            if (!ns.equals(schema.getAttribute("targetNamespace"))) {
                Element imp = m_doc.createElementNS(XSD_NS, "xsd:import");
                imp.setAttribute("namespace", ns);
                schema.insertBefore(imp, schema.getFirstChild());
            }
            return prefix;
        }

        private Element globalElement(String name) {
            Element schema = schema(m_tns);
            Element el = m_doc.createElementNS(XSD_NS, "xsd:element");
            el.setAttribute("name", name);
            schema.appendChild(el);
            return el;
        }

        private Element sequence(Element element) {
            Element ct = m_doc.createElementNS(XSD_NS, "xsd:complexType");
            Element seq = m_doc.createElementNS(XSD_NS, "xsd:sequence");
            ct.appendChild(seq);
            element.appendChild(ct);
            return seq;
        }

        private void addElementType(Element el, Class<?> type, String inNs) {
            QName qn = typeName(type);
            el.setAttribute("type", prefixFor(schema(inNs), qn.getNamespaceURI()) + ":" + qn.getLocalPart());
        }

        /** A local element of a Java type in a schema of the namespace. */
        private Element localElement(String name, Class<?> type, String inNs) {
            Element el = m_doc.createElementNS(XSD_NS, "xsd:element");
            el.setAttribute("name", name);
            Class<?> itemType = itemType(type);
            if (itemType != null) {
                addElementType(el, itemType, inNs);
                el.setAttribute("minOccurs", "0");
                el.setAttribute("maxOccurs", "unbounded");
            } else {
                addElementType(el, type, inNs);
                if (!type.isPrimitive()) {
                    el.setAttribute("minOccurs", "0");
                }
            }
            if (!type.isPrimitive() && !m_desc.isNoNillable()) {
                el.setAttribute("nillable", "true");
            }
            return el;
        }

        /** The item type of an array (not byte[]) or collection type, or null. */
        private static Class<?> itemType(Class<?> type) {
            if (type.isArray() && type != byte[].class) {
                return type.getComponentType();
            }
            if (Collection.class.isAssignableFrom(type)) {
                return Object.class;
            }
            return null;
        }

        private static final Map<Class<?>, String> SIMPLE = new HashMap<>();
        static {
            SIMPLE.put(String.class, "string");
            SIMPLE.put(boolean.class, "boolean");
            SIMPLE.put(Boolean.class, "boolean");
            SIMPLE.put(byte.class, "byte");
            SIMPLE.put(Byte.class, "byte");
            SIMPLE.put(short.class, "short");
            SIMPLE.put(Short.class, "short");
            SIMPLE.put(int.class, "int");
            SIMPLE.put(Integer.class, "int");
            SIMPLE.put(long.class, "long");
            SIMPLE.put(Long.class, "long");
            SIMPLE.put(float.class, "float");
            SIMPLE.put(Float.class, "float");
            SIMPLE.put(double.class, "double");
            SIMPLE.put(Double.class, "double");
            SIMPLE.put(char.class, "string");
            SIMPLE.put(Character.class, "string");
            SIMPLE.put(BigDecimal.class, "decimal");
            SIMPLE.put(BigInteger.class, "integer");
            SIMPLE.put(byte[].class, "base64Binary");
            SIMPLE.put(Object.class, "anyType");
        }

        /** The XML type of a Java type, defined in the schemas when it is new. */
        private QName typeName(Class<?> type) {
            String simple = SIMPLE.get(type);
            if (simple != null) {
                return new QName(XSD_NS, simple);
            }
            if (Calendar.class.isAssignableFrom(type) || Date.class.isAssignableFrom(type)) {
                return new QName(XSD_NS, "dateTime");
            }
            QName qn = m_types.get(type);
            if (qn != null) {
                return qn;
            }
            Class<?> itemType = itemType(type);
            if (itemType != null) {
                QName item = typeName(itemType);
                qn = new QName(m_typesNs, "ArrayOf" + upperFirst(item.getLocalPart()));
                if (!m_types.containsValue(qn)) {
                    m_types.put(type, qn);
                    Element ct = complexType(qn);
                    Element seq = m_doc.createElementNS(XSD_NS, "xsd:sequence");
                    ct.appendChild(seq);
                    Element el = m_doc.createElementNS(XSD_NS, "xsd:element");
                    el.setAttribute("name", "item");
                    el.setAttribute("type", prefixFor(schema(m_typesNs), item.getNamespaceURI()) + ":"
                            + item.getLocalPart());
                    el.setAttribute("minOccurs", "0");
                    el.setAttribute("maxOccurs", "unbounded");
                    el.setAttribute("nillable", "true");
                    seq.appendChild(el);
                }
                m_types.put(type, qn);
                return qn;
            }
            String ns = namespaceOfType(type);
            qn = new QName(ns, type.getSimpleName().length() > 0 ? type.getSimpleName() : "Type" + m_types.size());
            m_types.put(type, qn);
            if (type.isEnum()) {
                Element st = m_doc.createElementNS(XSD_NS, "xsd:simpleType");
                st.setAttribute("name", qn.getLocalPart());
                Element restriction = m_doc.createElementNS(XSD_NS, "xsd:restriction");
                restriction.setAttribute("base", "xsd:string");
                for (Object constant : type.getEnumConstants()) {
                    Element e = m_doc.createElementNS(XSD_NS, "xsd:enumeration");
                    e.setAttribute("value", ((Enum<?>) constant).name());
                    restriction.appendChild(e);
                }
                st.appendChild(restriction);
                schema(ns).appendChild(st);
                return qn;
            }
            Element ct = complexType(qn);
            Element content = ct;
            Class<?> sup = type.getSuperclass();
            if (sup != null && sup != Object.class && !sup.getName().startsWith("java.") && !sup.isEnum()) {
                QName base = typeName(sup);
                Element cc = m_doc.createElementNS(XSD_NS, "xsd:complexContent");
                Element ext = m_doc.createElementNS(XSD_NS, "xsd:extension");
                ext.setAttribute("base", prefixFor(schema(ns), base.getNamespaceURI()) + ":" + base.getLocalPart());
                cc.appendChild(ext);
                ct.appendChild(cc);
                content = ext;
            }
            Element seq = m_doc.createElementNS(XSD_NS, "xsd:sequence");
            content.appendChild(seq);
            for (Map.Entry<String, Class<?>> property : properties(type).entrySet()) {
                Element el = localElement(property.getKey(), property.getValue(), ns);
                TypeDefDescriptor td = m_typeDefs.get(type);
                if (td != null) {
                    for (BaseFieldDescriptor fd : td.getFieldDescriptors()) {
                        if (fd.getFieldName().equals(property.getKey()) && fd.isRequired()) {
                            el.removeAttribute("minOccurs");
                            el.removeAttribute("nillable");
                        }
                    }
                }
                seq.appendChild(el);
            }
            return qn;
        }

        private Element complexType(QName qn) {
            Element ct = m_doc.createElementNS(XSD_NS, "xsd:complexType");
            ct.setAttribute("name", qn.getLocalPart());
            schema(qn.getNamespaceURI()).appendChild(ct);
            return ct;
        }

        /** The namespace of a class's XML type: class map, then package map, then the types namespace. */
        private String namespaceOfType(Class<?> type) {
            PackageMapDescriptor byClass = m_desc.getNamespaceMapsClassSpecific().get(type.getName().replace('$', '.'));
            if (byClass != null && byClass.getNamespace() != null) {
                return byClass.getNamespace();
            }
            String pkg = type.getPackage() == null ? "" : type.getPackage().getName();
            for (PackageMapDescriptor map : m_desc.getNamespaceMaps()) {
                if (pkg.equals(map.getPkg()) && map.getNamespace() != null) {
                    return map.getNamespace();
                }
            }
            return m_typesNs;
        }

        /**
         * The properties of a bean type declared by the type itself: the fields of its type definition when
         * the descriptor has one, else its read-and-write properties, else its public fields; by name.
         */
        private Map<String, Class<?>> properties(Class<?> type) {
            Map<String, Class<?>> result = new TreeMap<>();
            TypeDefDescriptor td = m_typeDefs.get(type);
            if (td != null) {
                for (BaseFieldDescriptor fd : td.getFieldDescriptors()) {
                    Class<?> t = Object.class;
                    if (fd instanceof FieldDescriptor) {
                        t = ((FieldDescriptor) fd).getFieldType();
                    } else if (fd instanceof ArrayFieldDescriptor) {
                        t = java.lang.reflect.Array.newInstance(((ArrayFieldDescriptor) fd).getElementType(), 0)
                                .getClass();
                    } else if (fd instanceof CollectionFieldDescriptor) {
                        t = java.lang.reflect.Array.newInstance(((CollectionFieldDescriptor) fd).getElementType(), 0)
                                .getClass();
                    }
                    result.put(fd.getFieldName(), t);
                }
                return result;
            }
            try {
                BeanInfo info = Introspector.getBeanInfo(type, type.getSuperclass() == null ? Object.class
                        : type.getSuperclass().getName().startsWith("java.") ? Object.class : type.getSuperclass());
                for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                    if (pd.getReadMethod() != null && pd.getWriteMethod() != null && pd.getPropertyType() != null) {
                        result.put(pd.getName(), pd.getPropertyType());
                    }
                }
            } catch (java.beans.IntrospectionException e) {
                throw new IllegalStateException("cannot introspect " + type.getName(), e);
            }
            if (result.isEmpty()) {
                for (java.lang.reflect.Field f : type.getDeclaredFields()) {
                    if (Modifier.isPublic(f.getModifiers()) && !Modifier.isStatic(f.getModifiers())) {
                        result.put(f.getName(), f.getType());
                    }
                }
            }
            return result;
        }
    }
}

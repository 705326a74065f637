/* Stand-in for the maker's library mellano.awsi.generator (not the real product): written from how AIF calls it. */
package mellano.awsi.generator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * An AWSI web-service descriptor (the file {@code <name>_descriptor.xml}), read by {@link #loadDesc(String)}.
 * <p>
 * Layout read by this stand-in (no namespace; every attribute and element is optional unless said otherwise;
 * class names are loaded at once through the thread's context class loader, or this class's loader when there
 * is none; primitive names and a trailing {@code []} are understood):
 * <pre>
 * &lt;ws-descriptor                                      root element (required name)
 *     style="wrapped-document-literal"              rpc-encoded | rpc-literal | document-literal |
 *                                                   wrapped-document-literal (the default)
 *     serviceName="AccountService" portType="AccountPort"
 *     interfaceTargetNS="urn:acme:intf" typesTargetNS="urn:acme:types"
 *     javaClass="com.acme.AccountPojo"              a POJO service (class), or an EJB service:
 *     remote="com.acme.AccountRemote"               remote interface (class)
 *     home="com.acme.AccountHome" jndi="ejb/Account"  home class name and JNDI name (text)
 *     impl="com.acme.AccountImpl"                   implementation class, loaded when getImpl() is called
 *     header="..." applicationId="..." implWriter="..." implFactory="..."   (text)
 *     noNillable="false"&gt;                             true | false
 *   &lt;extraClass&gt;com.acme.Extra&lt;/extraClass&gt;          any number
 *   &lt;hiddenClass&gt;com.acme.Internal&lt;/hiddenClass&gt;      any number
 *   &lt;operation name="deposit" invocationStyle="request-response"/&gt;   request-response | callback | one-way
 *                                                   (or 0 | 1 | 2); any number
 *   &lt;namespaceMap package="com.acme.types" namespace="urn:acme:types"/&gt;   package map
 *   &lt;namespaceMap class="com.acme.types.Special" namespace="urn:acme:special"/&gt;   class-specific map
 *                                                   (a nested class as p.Outer$Inner; the map's key has '.')
 *   &lt;customSerializer javaType="com.acme.Money" serializerFactory="com.acme.MoneySerFactory"
 *                     deserializerFactory="com.acme.MoneyDeserFactory"/&gt;   javaType required
 *   &lt;fieldSerializer javaClass="com.acme.Raw"/&gt;
 *   &lt;typeDef class="com.acme.Account"&gt;                  class required; fields in any order:
 *     &lt;field name="id" type="java.lang.String" required="true"/&gt;
 *     &lt;arrayField name="lines" elementType="com.acme.Line"/&gt;
 *     &lt;collectionField name="notes" elementType="java.lang.String"/&gt;
 *     &lt;mapField name="props" keyType="java.lang.String" valueType="java.lang.Integer"/&gt;
 *   &lt;/typeDef&gt;
 * &lt;/ws-descriptor&gt;
 * </pre>
 * A field's {@code name} is required; {@code required} defaults to false. hasCallback() is true when an
 * operation has the callback invocation style.
 */
public class WSDescriptor {

    /** Name of the root element. */
    private static final String ROOT = "ws-descriptor";

    /** The SOAP style and use of the service. */
    public enum WSstyle {
        RPC_ENCODED("rpc-encoded"),
        RPC_LITERAL("rpc-literal"),
        DOC_LITERAL("document-literal"),
        DOC_LITERAL_WRAP("wrapped-document-literal");

        private final String m_style;

        WSstyle(String style) {
            m_style = style;
        }

        public String getStyle() {
            return m_style;
        }

        static WSstyle fromText(String text) {
            for (WSstyle s : values()) {
                if (s.m_style.equalsIgnoreCase(text)) {
                    return s;
                }
            }
            throw new IllegalArgumentException("unknown web service style: " + text);
        }
    }

    private final ClassLoader m_loader;
    private WSstyle m_style = WSstyle.DOC_LITERAL_WRAP;
    private String m_serviceName;
    private String m_portType;
    private String m_interfaceTargetNS;
    private String m_typesTargetNS;
    private Class<?> m_javaClass;
    private Class<?> m_remote;
    private String m_home;
    private String m_jndi;
    private String m_impl;
    private String m_header;
    private String m_applicationId;
    private String m_implWriter;
    private String m_implFactory;
    private boolean m_noNillable;
    private final List<String> m_extraClasses = new ArrayList<>();
    private final List<String> m_hiddenClasses = new ArrayList<>();
    private final Map<String, OperationDescriptor> m_operations = new LinkedHashMap<>();
    private final List<PackageMapDescriptor> m_namespaceMaps = new ArrayList<>();
    private final Map<String, PackageMapDescriptor> m_classNamespaceMaps = new LinkedHashMap<>();
    private final List<CustomSerDescriptor> m_customSerializers = new ArrayList<>();
    private final List<FieldSerDescriptor> m_fieldSerializers = new ArrayList<>();
    private final List<TypeDefDescriptor> m_typeDefs = new ArrayList<>();

    private WSDescriptor(ClassLoader loader) {
        m_loader = loader;
    }

    /**
     * Reads the descriptor at the given path: a file, or else a resource of the context class loader.
     *
     * @throws IOException when it can't be found or isn't a well-formed descriptor
     * @throws ClassNotFoundException when a class it names can't be loaded
     */
    public static WSDescriptor loadDesc(String path) throws IOException, ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = WSDescriptor.class.getClassLoader();
        }
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            File file = new File(path);
            if (file.isFile()) {
                doc = builder.parse(file);
            } else {
                try (InputStream in = loader.getResourceAsStream(path)) {
                    if (in == null) {
                        throw new IOException("AWSI descriptor not found: " + path);
                    }
                    doc = builder.parse(in, path);
                }
            }
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("cannot read AWSI descriptor " + path + ": " + e.getMessage(), e);
        }
        Element root = doc.getDocumentElement();
        if (!ROOT.equals(root.getNodeName())) {
            throw new IOException("not an AWSI descriptor (root element is not " + ROOT + "): " + path);
        }
        WSDescriptor desc = new WSDescriptor(loader);
        desc.read(root);
        return desc;
    }

    private void read(Element root) throws ClassNotFoundException {
        String style = attr(root, "style");
        if (style != null) {
            m_style = WSstyle.fromText(style);
        }
        m_serviceName = attr(root, "serviceName");
        m_portType = attr(root, "portType");
        m_interfaceTargetNS = attr(root, "interfaceTargetNS");
        m_typesTargetNS = attr(root, "typesTargetNS");
        m_javaClass = classAttr(root, "javaClass");
        m_remote = classAttr(root, "remote");
        m_home = attr(root, "home");
        m_jndi = attr(root, "jndi");
        m_impl = attr(root, "impl");
        m_header = attr(root, "header");
        m_applicationId = attr(root, "applicationId");
        m_implWriter = attr(root, "implWriter");
        m_implFactory = attr(root, "implFactory");
        m_noNillable = Boolean.parseBoolean(attr(root, "noNillable"));

        for (Element e : children(root)) {
            switch (e.getNodeName()) {
                case "extraClass":
                    m_extraClasses.add(e.getTextContent().trim());
                    break;
                case "hiddenClass":
                    m_hiddenClasses.add(e.getTextContent().trim());
                    break;
                case "operation":
                    m_operations.put(required(e, "name"),
                            new OperationDescriptor(invocationStyle(attr(e, "invocationStyle"))));
                    break;
                case "namespaceMap":
                    readNamespaceMap(e);
                    break;
                case "customSerializer":
                    m_customSerializers.add(new CustomSerDescriptor(loadClass(required(e, "javaType")),
                            classAttr(e, "serializerFactory"), classAttr(e, "deserializerFactory")));
                    break;
                case "fieldSerializer":
                    m_fieldSerializers.add(new FieldSerDescriptor(loadClass(required(e, "javaClass"))));
                    break;
                case "typeDef":
                    m_typeDefs.add(readTypeDef(e));
                    break;
                default:
                    throw new IllegalArgumentException("unknown element in AWSI descriptor: " + e.getNodeName());
            }
        }
    }

    private void readNamespaceMap(Element e) {
        String ns = required(e, "namespace");
        String cls = attr(e, "class");
        if (cls != null) {
            int dot = cls.lastIndexOf('.');
            String pkg = dot < 0 ? "" : cls.substring(0, dot);
            m_classNamespaceMaps.put(cls.replace('$', '.'), new PackageMapDescriptor(pkg, ns));
        } else {
            m_namespaceMaps.add(new PackageMapDescriptor(required(e, "package"), ns));
        }
    }

    private TypeDefDescriptor readTypeDef(Element typeDef) throws ClassNotFoundException {
        List<BaseFieldDescriptor> fields = new ArrayList<>();
        for (Element f : children(typeDef)) {
            String name = required(f, "name");
            boolean req = Boolean.parseBoolean(attr(f, "required"));
            switch (f.getNodeName()) {
                case "field":
                    fields.add(new FieldDescriptor(name, req, classAttr(f, "type")));
                    break;
                case "arrayField":
                    fields.add(new ArrayFieldDescriptor(name, req, classAttr(f, "elementType")));
                    break;
                case "collectionField":
                    fields.add(new CollectionFieldDescriptor(name, req, classAttr(f, "elementType")));
                    break;
                case "mapField":
                    fields.add(new MapFieldDescriptor(name, req, classAttr(f, "keyType"), classAttr(f, "valueType")));
                    break;
                default:
                    throw new IllegalArgumentException("unknown element in typeDef: " + f.getNodeName());
            }
        }
        return new TypeDefDescriptor(loadClass(required(typeDef, "class")),
                fields.toArray(new BaseFieldDescriptor[0]));
    }

    private static int invocationStyle(String text) {
        if (text == null || text.equalsIgnoreCase("request-response") || text.equals("0")) {
            return 0;
        }
        if (text.equalsIgnoreCase("callback") || text.equals("1")) {
            return 1;
        }
        if (text.equalsIgnoreCase("one-way") || text.equals("2")) {
            return 2;
        }
        throw new IllegalArgumentException("unknown invocation style: " + text);
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }

    /** The attribute's trimmed value, or null when it is absent or empty. */
    private static String attr(Element e, String name) {
        String v = e.getAttribute(name).trim();
        return v.isEmpty() ? null : v;
    }

    private static String required(Element e, String name) {
        String v = attr(e, name);
        if (v == null) {
            throw new IllegalArgumentException("element " + e.getNodeName() + " needs the attribute " + name);
        }
        return v;
    }

    private Class<?> classAttr(Element e, String name) throws ClassNotFoundException {
        String v = attr(e, name);
        return v == null ? null : loadClass(v);
    }

    private Class<?> loadClass(String name) throws ClassNotFoundException {
        if (name.endsWith("[]")) {
            Class<?> component = loadClass(name.substring(0, name.length() - 2).trim());
            return java.lang.reflect.Array.newInstance(component, 0).getClass();
        }
        switch (name) {
            case "boolean": return boolean.class;
            case "byte": return byte.class;
            case "char": return char.class;
            case "short": return short.class;
            case "int": return int.class;
            case "long": return long.class;
            case "float": return float.class;
            case "double": return double.class;
            case "void": return void.class;
            default: return Class.forName(name, false, m_loader);
        }
    }

    public WSstyle getWSstyle() {
        return m_style;
    }

    public String getServiceName() {
        return m_serviceName;
    }

    public String getPortType() {
        return m_portType;
    }

    public String getInterfaceTargetNS() {
        return m_interfaceTargetNS;
    }

    public String getTypesTargetNS() {
        return m_typesTargetNS;
    }

    /** The POJO class of the service, or null for an EJB service. */
    public Class<?> getJavaClass() {
        return m_javaClass;
    }

    /** The EJB remote interface, or null. */
    public Class<?> getRemote() {
        return m_remote;
    }

    /** The EJB home class name, or null. */
    public String getHome() {
        return m_home;
    }

    /** The EJB JNDI name, or null. */
    public String getJndi() {
        return m_jndi;
    }

    /**
     * The implementation class, loaded now, or null when the descriptor names none.
     *
     * @throws IllegalStateException when the class can't be loaded
     */
    public Class<?> getImpl() {
        if (m_impl == null) {
            return null;
        }
        try {
            return loadClass(m_impl);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("implementation class not found: " + m_impl, e);
        }
    }

    public String getHeader() {
        return m_header;
    }

    public String getApplicationId() {
        return m_applicationId;
    }

    public String getImplWriter() {
        return m_implWriter;
    }

    public String getImplFactory() {
        return m_implFactory;
    }

    public boolean isNoNillable() {
        return m_noNillable;
    }

    /** True when some operation has the callback invocation style. */
    public boolean hasCallback() {
        for (OperationDescriptor op : m_operations.values()) {
            if (op.getInvocationStyle() == 1) {
                return true;
            }
        }
        return false;
    }

    public String[] getExtraClasses() {
        return m_extraClasses.toArray(new String[0]);
    }

    public String[] getHiddenClasses() {
        return m_hiddenClasses.toArray(new String[0]);
    }

    /** The operation of that name, or null when the descriptor doesn't describe it. */
    public OperationDescriptor getOperationWS(String name) {
        return m_operations.get(name);
    }

    /** The package-to-namespace maps. */
    public PackageMapDescriptor[] getNamespaceMaps() {
        return m_namespaceMaps.toArray(new PackageMapDescriptor[0]);
    }

    /** The class-specific namespace maps, keyed by class name (nested classes with '.'). */
    public Map<String, PackageMapDescriptor> getNamespaceMapsClassSpecific() {
        return Collections.unmodifiableMap(m_classNamespaceMaps);
    }

    public CustomSerDescriptor[] getCustomSerializers() {
        return m_customSerializers.toArray(new CustomSerDescriptor[0]);
    }

    public FieldSerDescriptor[] getFieldSerDescriptors() {
        return m_fieldSerializers.toArray(new FieldSerDescriptor[0]);
    }

    public TypeDefDescriptor[] getTypeDefs() {
        return m_typeDefs.toArray(new TypeDefDescriptor[0]);
    }
}

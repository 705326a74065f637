/* Stand-in for the maker's library mellano.jf.workenv.repository (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.repository.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import mellano.acmarch.exceptions.ACMException;
import mellano.jf.workenv.repository.BasicType;
import mellano.jf.workenv.repository.IElementMetaData;
import mellano.jf.workenv.repository.IUserFieldsMetaData;

/**
 * Reads user-fields metadata from XML Schema files (read as plain XML with the JDK's DOM parser).
 * <p>
 * Expected layout (prefix free, namespace <code>http://www.w3.org/2001/XMLSchema</code>):
 * <pre>
 * &lt;xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema"&gt;
 *   &lt;!-- one user-fields definition: a named complexType (or a top-level element with an inline
 *        complexType, or a top-level element whose type names a complexType); its name is the name asked for,
 *        e.g. "JAXWSInterfaceAttributes" = artifact type + level (Project, Interface, Operation,
 *        AuxInterface, AuxOperation) + "Attributes" --&gt;
 *   &lt;xs:complexType name="JAXWSInterfaceAttributes"&gt;
 *     &lt;xs:complexContent&gt;&lt;xs:extension base="CommonAttributes"&gt;   &lt;!-- optional: base fields first --&gt;
 *       &lt;xs:sequence&gt;                                           &lt;!-- or xs:all / xs:choice, may nest --&gt;
 *         &lt;xs:element name="splitWsdlFile" type="xs:boolean" default="false" minOccurs="0"&gt;
 *           &lt;xs:annotation&gt;
 *             &lt;xs:documentation&gt;description text&lt;/xs:documentation&gt;
 *             &lt;xs:appinfo&gt;                       &lt;!-- each child element: annotation key = local name, value = text --&gt;
 *               &lt;displayName&gt;Split WSDL file&lt;/displayName&gt;
 *               &lt;customizationPolicy&gt;ALWAYS_OVERRIDE&lt;/customizationPolicy&gt;
 *             &lt;/xs:appinfo&gt;
 *           &lt;/xs:annotation&gt;
 *         &lt;/xs:element&gt;
 *         &lt;xs:element name="style" fixed="document"&gt;
 *           &lt;xs:simpleType&gt;&lt;xs:restriction base="xs:string"&gt;
 *             &lt;xs:enumeration value="document"/&gt;&lt;xs:enumeration value="rpc"/&gt;
 *           &lt;/xs:restriction&gt;&lt;/xs:simpleType&gt;
 *         &lt;/xs:element&gt;
 *         &lt;xs:element name="services" type="xs:string" maxOccurs="unbounded"/&gt;
 *       &lt;/xs:sequence&gt;
 *       &lt;xs:attribute name="flag" type="xs:boolean" use="required"/&gt;  &lt;!-- attributes are fields too --&gt;
 *     &lt;/xs:extension&gt;&lt;/xs:complexContent&gt;
 *   &lt;/xs:complexType&gt;
 *   &lt;xs:simpleType name="StyleType"&gt;...&lt;/xs:simpleType&gt;   &lt;!-- named simple types may be used as type="StyleType" --&gt;
 * &lt;/xs:schema&gt;
 * </pre>
 * A field (xs:element with name, or ref to a top-level xs:element; or xs:attribute) gives: name; type
 * (builtin xs types map to {@link BasicType}: boolean; byte; short/unsignedByte; int/unsignedShort;
 * long/integer/unsignedInt and the other integer types; double/decimal; float; date; dateTime; all others STRING;
 * a field without type is STRING); default and fixed (kept as text); minOccurs/maxOccurs (XSD defaults 1/1,
 * "unbounded" = {@link IElementMetaData#UNBOUNDED}; an xs:attribute has minOccurs 1 if use="required", else 0,
 * and maxOccurs 1); description from xs:documentation; annotations from the child elements of xs:appinfo and
 * from attributes in a foreign namespace on the field (e.g. <code>jf:displayName="..."</code>). The annotations
 * "displayName" and "customizationPolicy" (a name of {@link mellano.jf.workenv.repository.ElementCustomizationPolicy})
 * set those properties. Valid values are the xs:enumeration values (converted to the basic type for boolean and
 * numbers), inherited from the base type if a restriction declares none. xs:include / xs:import with a
 * schemaLocation are read too (relative to the including file). Definitions and types of later files replace
 * those of the same name in earlier files.
 */
public class XsdUserFieldsReader {

    private static final String XSD_NS = XMLConstants.W3C_XML_SCHEMA_NS_URI;
    private static final int MAX_DEPTH = 64;
    private static final Map<String, BasicType> s_builtinTypes = new HashMap<>();

    static {
        s_builtinTypes.put("boolean", BasicType.BOOLEAN);
        s_builtinTypes.put("byte", BasicType.BYTE);
        s_builtinTypes.put("short", BasicType.SHORT);
        s_builtinTypes.put("unsignedByte", BasicType.SHORT);
        s_builtinTypes.put("int", BasicType.INT);
        s_builtinTypes.put("unsignedShort", BasicType.INT);
        for (String name : new String[] {"long", "integer", "unsignedInt", "unsignedLong", "nonNegativeInteger",
                "positiveInteger", "nonPositiveInteger", "negativeInteger"}) {
            s_builtinTypes.put(name, BasicType.LONG);
        }
        s_builtinTypes.put("double", BasicType.DOUBLE);
        s_builtinTypes.put("decimal", BasicType.DOUBLE);
        s_builtinTypes.put("float", BasicType.FLOAT);
        s_builtinTypes.put("date", BasicType.DATE);
        s_builtinTypes.put("dateTime", BasicType.DATETIME);
    }

    private final Set<String> m_readUrls = new HashSet<>();
    private final Map<String, Element> m_complexTypes = new LinkedHashMap<>();
    private final Map<String, Element> m_simpleTypes = new HashMap<>();
    private final Map<String, Element> m_topElements = new LinkedHashMap<>();

    /**
     * Reads one schema file (and the files it includes or imports). Call {@link #build()} when all are read.
     */
    public void read(URL url) throws ACMException {
        if (!m_readUrls.add(url.toExternalForm())) {
            return;
        }
        Document doc;
        try (InputStream in = url.openStream()) {
            doc = newBuilder().parse(in, url.toExternalForm());
        } catch (IOException | SAXException | ParserConfigurationException e) {
            throw new ACMException("Cannot read the metadata file " + url + ": " + e.getMessage(), e);
        }
        Element schema = doc.getDocumentElement();
        if (!isXsd(schema, "schema")) {
            throw new ACMException("The metadata file " + url + " is not an XML schema (root element "
                    + schema.getNodeName() + ")");
        }
        List<URL> included = new ArrayList<>();
        for (Element child : children(schema)) {
            String name = child.getAttribute("name");
            if (isXsd(child, "complexType") && !name.isEmpty()) {
                m_complexTypes.put(name, child);
            } else if (isXsd(child, "simpleType") && !name.isEmpty()) {
                m_simpleTypes.put(name, child);
            } else if (isXsd(child, "element") && !name.isEmpty()) {
                m_topElements.put(name, child);
            } else if ((isXsd(child, "include") || isXsd(child, "import"))
                    && !child.getAttribute("schemaLocation").isEmpty()) {
                try {
                    included.add(new URL(url, child.getAttribute("schemaLocation")));
                } catch (MalformedURLException e) {
                    throw new ACMException("Bad schemaLocation in " + url + ": " + e.getMessage(), e);
                }
            }
        }
        for (URL u : included) {
            read(u);
        }
    }

    /**
     * @return the user-fields definitions of all files read, by name.
     */
    public Map<String, IUserFieldsMetaData> build() throws ACMException {
        Map<String, IUserFieldsMetaData> result = new LinkedHashMap<>();
        for (Map.Entry<String, Element> e : m_complexTypes.entrySet()) {
            result.put(e.getKey(), definition(e.getKey(), e.getValue()));
        }
        for (Map.Entry<String, Element> e : m_topElements.entrySet()) {
            Element element = e.getValue();
            Element inline = firstXsdChild(element, "complexType");
            if (inline != null) {
                result.put(e.getKey(), definition(e.getKey(), inline));
            } else if (!element.getAttribute("type").isEmpty() && !result.containsKey(e.getKey())) {
                Element ct = m_complexTypes.get(localName(element.getAttribute("type")));
                if (ct != null) {
                    result.put(e.getKey(), definition(e.getKey(), ct));
                }
            }
        }
        return result;
    }

    private UserFieldsMetaDataImpl definition(String name, Element complexType) throws ACMException {
        UserFieldsMetaDataImpl def = new UserFieldsMetaDataImpl(name);
        for (ElementDefinitionImpl field : complexFields(complexType, 0)) {
            def.addField(field);
        }
        return def;
    }

    private List<ElementDefinitionImpl> complexFields(Element complexType, int depth) throws ACMException {
        checkDepth(depth, complexType);
        List<ElementDefinitionImpl> fields = new ArrayList<>();
        for (Element child : children(complexType)) {
            if (isXsd(child, "complexContent")) {
                for (Element derivation : children(child)) {
                    boolean extension = isXsd(derivation, "extension");
                    if (!extension && !isXsd(derivation, "restriction")) {
                        continue;
                    }
                    String base = derivation.getAttribute("base");
                    if (extension && !base.isEmpty() && !XSD_NS.equals(namespaceOf(derivation, base))) {
                        Element baseType = m_complexTypes.get(localName(base));
                        if (baseType == null) {
                            throw new ACMException("Unknown base type " + base + " of " + describe(complexType));
                        }
                        fields.addAll(complexFields(baseType, depth + 1));
                    }
                    fields.addAll(complexFields(derivation, depth + 1));
                }
            } else if (isXsd(child, "sequence") || isXsd(child, "all") || isXsd(child, "choice")) {
                particleFields(child, fields, depth + 1);
            } else if (isXsd(child, "attribute")) {
                fields.add(attributeField(child));
            }
        }
        return fields;
    }

    private void particleFields(Element group, List<ElementDefinitionImpl> fields, int depth) throws ACMException {
        checkDepth(depth, group);
        for (Element child : children(group)) {
            if (isXsd(child, "element")) {
                fields.add(elementField(child));
            } else if (isXsd(child, "sequence") || isXsd(child, "all") || isXsd(child, "choice")) {
                particleFields(child, fields, depth + 1);
            }
        }
    }

    private ElementDefinitionImpl elementField(Element e) throws ACMException {
        Element decl = e;
        if (e.getAttribute("name").isEmpty()) {
            String ref = e.getAttribute("ref");
            decl = ref.isEmpty() ? null : m_topElements.get(localName(ref));
            if (decl == null) {
                throw new ACMException("Field without name or with unknown ref: " + describe(e));
            }
        }
        ElementDefinitionImpl field = new ElementDefinitionImpl(decl.getAttribute("name"));
        field.setSimpleType(fieldType(decl));
        setValues(field, decl);
        field.setMinOccurs(parseOccurs(e, "minOccurs"));
        field.setMaxOccurs(parseOccurs(e, "maxOccurs"));
        annotate(field, decl);
        return field;
    }

    private ElementDefinitionImpl attributeField(Element a) throws ACMException {
        String name = a.getAttribute("name");
        if (name.isEmpty()) {
            throw new ACMException("Attribute field without name: " + describe(a));
        }
        ElementDefinitionImpl field = new ElementDefinitionImpl(name);
        field.setSimpleType(fieldType(a));
        setValues(field, a);
        field.setMinOccurs("required".equals(a.getAttribute("use")) ? 1 : 0);
        field.setMaxOccurs(1);
        annotate(field, a);
        return field;
    }

    private static void setValues(ElementDefinitionImpl field, Element decl) {
        if (decl.hasAttribute("default")) {
            field.setDefaultValue(decl.getAttribute("default"));
        }
        if (decl.hasAttribute("fixed")) {
            field.setFixedValue(decl.getAttribute("fixed"));
        }
    }

    private SimpleTypeImpl fieldType(Element decl) throws ACMException {
        String type = decl.getAttribute("type");
        if (!type.isEmpty()) {
            return namedType(decl, type, 0);
        }
        Element inline = firstXsdChild(decl, "simpleType");
        return inline != null ? simpleType(inline, 0) : new SimpleTypeImpl(BasicType.STRING, null);
    }

    private SimpleTypeImpl namedType(Element context, String qname, int depth) throws ACMException {
        checkDepth(depth, context);
        String local = localName(qname);
        String ns = namespaceOf(context, qname);
        if (XSD_NS.equals(ns)) {
            return new SimpleTypeImpl(s_builtinTypes.getOrDefault(local, BasicType.STRING), null);
        }
        Element st = m_simpleTypes.get(local);
        if (st != null) {
            return simpleType(st, depth + 1);
        }
        if (m_complexTypes.containsKey(local)) {
            throw new ACMException("Field type " + qname + " is a complex type: " + describe(context));
        }
        if (ns == null && s_builtinTypes.containsKey(local)) {
            return new SimpleTypeImpl(s_builtinTypes.get(local), null);
        }
        throw new ACMException("Unknown type " + qname + ": " + describe(context));
    }

    private SimpleTypeImpl simpleType(Element st, int depth) throws ACMException {
        checkDepth(depth, st);
        Element restriction = firstXsdChild(st, "restriction");
        if (restriction == null) {
            return new SimpleTypeImpl(BasicType.STRING, null);  // xs:list, xs:union
        }
        SimpleTypeImpl base;
        String baseName = restriction.getAttribute("base");
        if (!baseName.isEmpty()) {
            base = namedType(restriction, baseName, depth + 1);
        } else {
            Element inline = firstXsdChild(restriction, "simpleType");
            base = inline != null ? simpleType(inline, depth + 1) : new SimpleTypeImpl(BasicType.STRING, null);
        }
        List<Object> values = new ArrayList<>();
        for (Element child : children(restriction)) {
            if (isXsd(child, "enumeration")) {
                values.add(convert(base.getBasicType(), child.getAttribute("value"), child));
            }
        }
        return new SimpleTypeImpl(base.getBasicType(), values.isEmpty() ? base.getValidValues() : values.toArray());
    }

    private static Object convert(BasicType type, String text, Element where) throws ACMException {
        try {
            switch (type) {
                case BOOLEAN: return Boolean.valueOf(text.trim());
                case BYTE: return Byte.valueOf(text.trim());
                case SHORT: return Short.valueOf(text.trim());
                case INT: return Integer.valueOf(text.trim());
                case LONG: return Long.valueOf(text.trim());
                case DOUBLE: return Double.valueOf(text.trim());
                case FLOAT: return Float.valueOf(text.trim());
                default: return text;
            }
        } catch (NumberFormatException e) {
            throw new ACMException("Value '" + text + "' is not a " + type + ": " + describe(where), e);
        }
    }

    private static void annotate(ElementDefinitionImpl field, Element decl) throws ACMException {
        try {
            NamedNodeMap attrs = decl.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr attr = (Attr) attrs.item(i);
                String ns = attr.getNamespaceURI();
                if (ns != null && !ns.equals(XSD_NS) && !ns.equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) {
                    field.setAnnotation(attr.getLocalName(), attr.getValue());
                }
            }
            Element annotation = firstXsdChild(decl, "annotation");
            if (annotation == null) {
                return;
            }
            StringBuilder doc = new StringBuilder();
            for (Element child : children(annotation)) {
                if (isXsd(child, "documentation")) {
                    String text = child.getTextContent().trim();
                    if (!text.isEmpty()) {
                        doc.append(doc.length() > 0 ? "\n" : "").append(text);
                    }
                } else if (isXsd(child, "appinfo")) {
                    List<Element> entries = children(child);
                    if (entries.isEmpty() && !child.getAttribute("source").isEmpty()) {
                        field.setAnnotation(child.getAttribute("source"), child.getTextContent().trim());
                    }
                    for (Element entry : entries) {
                        String key = entry.getLocalName() != null ? entry.getLocalName() : entry.getNodeName();
                        field.setAnnotation(key, entry.getTextContent().trim());
                    }
                }
            }
            if (doc.length() > 0) {
                field.setDescription(doc.toString());
            }
        } catch (IllegalArgumentException e) {
            throw new ACMException("Bad annotation of field " + field.getName() + ": " + e.getMessage(), e);
        }
    }

    private static int parseOccurs(Element e, String attr) throws ACMException {
        String text = e.getAttribute(attr).trim();
        if (text.isEmpty()) {
            return 1;
        }
        if ("unbounded".equals(text)) {
            return IElementMetaData.UNBOUNDED;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ex) {
            throw new ACMException("Bad " + attr + " '" + text + "': " + describe(e), ex);
        }
    }

    private static DocumentBuilder newBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setExpandEntityReferences(false);
        try {
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // not supported by this parser: keep its default
        }
        return factory.newDocumentBuilder();
    }

    private static boolean isXsd(Element e, String localName) {
        return XSD_NS.equals(e.getNamespaceURI()) && localName.equals(e.getLocalName());
    }

    private static List<Element> children(Element parent) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    private static Element firstXsdChild(Element parent, String localName) {
        for (Element child : children(parent)) {
            if (isXsd(child, localName)) {
                return child;
            }
        }
        return null;
    }

    private static String localName(String qname) {
        int colon = qname.indexOf(':');
        return colon < 0 ? qname.trim() : qname.substring(colon + 1).trim();
    }

    private static String namespaceOf(Element context, String qname) {
        int colon = qname.indexOf(':');
        return context.lookupNamespaceURI(colon < 0 ? null : qname.substring(0, colon).trim());
    }

    private static void checkDepth(int depth, Element where) throws ACMException {
        if (depth > MAX_DEPTH) {
            throw new ACMException("Type definitions nest too deep (circular?): " + describe(where));
        }
    }

    private static String describe(Element e) {
        StringBuilder sb = new StringBuilder();
        for (Node n = e; n instanceof Element; n = n.getParentNode()) {
            Element el = (Element) n;
            String name = el.getAttribute("name");
            sb.insert(0, "/" + el.getLocalName() + (name.isEmpty() ? "" : "[" + name + "]"));
        }
        String uri = e.getOwnerDocument().getDocumentURI();
        return (uri != null ? uri : "") + sb;
    }
}

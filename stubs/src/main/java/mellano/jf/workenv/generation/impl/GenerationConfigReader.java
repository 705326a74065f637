/* Stand-in for the maker's library mellano.jf.workenv.generation (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.generation.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import mellano.acmarch.exceptions.ACMException;
import mellano.jf.workenv.generation.config.IDependencies;
import mellano.jf.workenv.generation.config.IGenerationCodes;
import mellano.jf.workenv.generation.config.IGenerationConfig;
import mellano.jf.workenv.generation.config.IGenerationTemplate;
import mellano.jf.workenv.generation.config.IGenerationTemplates;
import mellano.jf.workenv.generation.config.IProductType;
import mellano.jf.workenv.generation.config.IProductTypeDependency;
import mellano.jf.workenv.generation.config.IProductTypeGroup;
import mellano.jf.workenv.generation.config.IProductTypeGroups;
import mellano.jf.workenv.generation.config.IProductTypeProperties;
import mellano.jf.workenv.generation.config.IProductTypeProperty;
import mellano.jf.workenv.generation.config.IProductTypes;
import mellano.jf.workenv.repository.IElementMetaData;
import mellano.jf.workenv.repository.impl.ElementDefinitionImpl;

/**
 * Reads a generation configuration file (e.g. com/mellano/aif/genmodel/metadata/AIFGenerationConfig.xml).
 * Layout (element names are those of the config interfaces without the "I"; elements may be in any namespace):
 * <pre>
 * &lt;GenerationConfig provider="freemarker" templateRoot="..."&gt;           both attributes optional
 *   &lt;ProductTypeGroups&gt;
 *     &lt;ProductTypeGroup name="AIF" displayName="..." description="..."&gt;
 *       &lt;ProductTypes&gt;
 *         &lt;ProductType name="BusinessInterface" displayName="..." description="..."
 *                      sourceEntityType="Interface" isSkeleton="false"&gt;
 *           &lt;ProductTypeProperties&gt;
 *             &lt;ProductTypeProperty key="filter" value="..."/&gt;
 *           &lt;/ProductTypeProperties&gt;
 *           &lt;Dependencies&gt;
 *             &lt;ProductTypeDependency productType="ParamsBlockInputs"/&gt;
 *           &lt;/Dependencies&gt;
 *           &lt;GenerationTemplates&gt;
 *             &lt;GenerationTemplate template="ejb/Bean.ftl" outputFile="${interface.name}Bean.java"/&gt;
 *           &lt;/GenerationTemplates&gt;
 *           &lt;GenerationCodes&gt;
 *             &lt;GenerationCode className="com.mellano.aif.genmodel.WsdlArtifactGenerator"/&gt;
 *           &lt;/GenerationCodes&gt;
 *         &lt;/ProductType&gt;
 *       &lt;/ProductTypes&gt;
 *       &lt;SubGroups&gt;
 *         &lt;ProductTypeGroup ...&gt; (same layout) &lt;/ProductTypeGroup&gt;
 *       &lt;/SubGroups&gt;
 *     &lt;/ProductTypeGroup&gt;
 *   &lt;/ProductTypeGroups&gt;
 * &lt;/GenerationConfig&gt;
 * </pre>
 * Any attribute may instead be written as a child element of the same name holding the value as text
 * (e.g. <code>&lt;description&gt;...&lt;/description&gt;</code>); ProductTypeProperty may hold its value and
 * GenerationCode its class name as their own text. Required: name (groups, types), key (properties), productType
 * (dependencies), template and outputFile (templates), className (codes). Defaults: provider "freemarker",
 * displayName = name, isSkeleton false, property value "". Wrapper elements left out make the getter return null.
 * <p>
 * Templates: <code>template</code> is relative to the template root; <code>outputFile</code> is a FreeMarker
 * text evaluated with the generation data ("interface", "operation" or "aifproject", "ctx", "artifact",
 * "utilsObjAIF", ...) and is relative to the output directory. The template root is the folder of the
 * configuration file (a file system folder, or a class path folder for a configuration read from the class path);
 * <code>templateRoot</code> replaces it: for a configuration file it is relative to the file's folder, for a class
 * path configuration it is a class path folder from the class path root; an absolute path is a file system folder.
 * Generator classes implement ICodeBasedGenerator and are created with their public no-argument constructor.
 */
final class GenerationConfigReader {

    static final String DEFAULT_PROVIDER = "freemarker";

    private GenerationConfigReader() {
    }

    /**
     * @param in the configuration XML
     * @param source where it comes from (for messages)
     * @param folder the folder of the configuration: a file system folder if <code>isFile</code>, else a class
     *        path folder ("" for the class path root)
     */
    static Config read(InputStream in, String source, String folder, boolean isFile) throws ACMException {
        Document doc;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            doc = builder.parse(in, source);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new ACMException("Cannot read generation configuration " + source + ": " + e.getMessage(), e);
        }
        Element root = doc.getDocumentElement();
        if (!"GenerationConfig".equals(name(root))) {
            throw new ACMException("Generation configuration " + source + ": root element must be GenerationConfig, not "
                    + name(root));
        }
        String provider = value(root, "provider");
        String templateRoot = folder;
        String rootValue = value(root, "templateRoot");
        if (rootValue != null && !rootValue.isEmpty()) {
            if (new java.io.File(rootValue).isAbsolute()) {
                templateRoot = rootValue;
            } else if (isFile) {
                templateRoot = new java.io.File(folder, rootValue).getPath();
            } else {
                templateRoot = rootValue.replace('\\', '/');
            }
        }
        Config config = new Config(source, provider == null || provider.isEmpty() ? DEFAULT_PROVIDER : provider,
                templateRoot);
        Element groups = child(root, "ProductTypeGroups");
        config.m_groups = groups == null ? null : readGroups(groups, config);
        return config;
    }

    private static Groups readGroups(Element element, Config config) throws ACMException {
        Groups groups = new Groups();
        for (Element e : children(element, "ProductTypeGroup")) {
            Group group = new Group(required(e, "name", config), value(e, "displayName"), value(e, "description"));
            Element types = child(e, "ProductTypes");
            if (types != null) {
                group.m_types = new Types();
                for (Element t : children(types, "ProductType")) {
                    group.m_types.m_list.add(readType(t, config));
                }
            }
            Element subGroups = child(e, "SubGroups");
            group.m_subGroups = subGroups == null ? null : readGroups(subGroups, config);
            groups.m_list.add(group);
        }
        return groups;
    }

    private static ProductType readType(Element e, Config config) throws ACMException {
        ProductType type = new ProductType(config, required(e, "name", config), value(e, "displayName"),
                value(e, "description"));
        type.m_sourceEntityType = value(e, "sourceEntityType");
        type.m_isSkeleton = Boolean.parseBoolean(value(e, "isSkeleton"));
        Element props = child(e, "ProductTypeProperties");
        if (props != null) {
            type.m_properties = new Properties();
            for (Element p : children(props, "ProductTypeProperty")) {
                String value = value(p, "value");
                type.m_properties.m_list.add(new Property(required(p, "key", config),
                        value != null ? value : text(p).trim()));
            }
        }
        Element deps = child(e, "Dependencies");
        if (deps != null) {
            type.m_dependencies = new Dependencies();
            for (Element d : children(deps, "ProductTypeDependency")) {
                type.m_dependencies.m_list.add(new Dependency(required(d, "productType", config)));
            }
        }
        Element templates = child(e, "GenerationTemplates");
        if (templates != null) {
            type.m_templates = new Templates();
            for (Element t : children(templates, "GenerationTemplate")) {
                type.m_templates.m_list.add(new Template(required(t, "template", config),
                        required(t, "outputFile", config)));
            }
        }
        Element codes = child(e, "GenerationCodes");
        if (codes != null) {
            type.m_codes = new Codes();
            for (Element c : children(codes, "GenerationCode")) {
                String className = value(c, "className");
                if (className == null) {
                    className = text(c).trim();
                }
                if (className.isEmpty()) {
                    throw new ACMException("Generation configuration " + config.m_source + ": GenerationCode of "
                            + type.m_name + " has no className");
                }
                type.m_codes.m_list.add(className);
            }
        }
        return type;
    }

    // ---- DOM helpers ----

    private static String name(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(name(n))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    /** @return the text directly inside <code>element</code> (not that of child elements). */
    private static String text(Element element) {
        StringBuilder sb = new StringBuilder();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue());
            }
        }
        return sb.toString();
    }

    /** @return the attribute <code>name</code>, else the trimmed text of the child element <code>name</code>, else null. */
    private static String value(Element element, String name) {
        if (element.hasAttribute(name)) {
            return element.getAttribute(name);
        }
        Element child = child(element, name);
        return child == null ? null : text(child).trim();
    }

    private static String required(Element element, String name, Config config) throws ACMException {
        String value = value(element, name);
        if (value == null || value.trim().isEmpty()) {
            throw new ACMException("Generation configuration " + config.m_source + ": " + name(element)
                    + " without " + name);
        }
        return value.trim();
    }

    private static IElementMetaData metaData(String name, String displayName, String description) {
        ElementDefinitionImpl def = new ElementDefinitionImpl(name);
        def.setDisplayName(displayName);
        def.setDescription(description);
        return def;
    }

    // ---- the configuration objects ----

    static final class Config implements IGenerationConfig {
        final String m_source;
        final String m_provider;
        final String m_templateRoot;
        Groups m_groups;

        Config(String source, String provider, String templateRoot) {
            m_source = source;
            m_provider = provider;
            m_templateRoot = templateRoot;
        }

        @Override
        public String getProvider() {
            return m_provider;
        }

        @Override
        public IProductTypeGroups getProductTypeGroups() {
            return m_groups;
        }

        @Override
        public String toString() {
            return m_source;
        }
    }

    static final class Groups implements IProductTypeGroups {
        final List<IProductTypeGroup> m_list = new ArrayList<>();

        @Override
        public int getProductTypeGroupCount() {
            return m_list.size();
        }

        @Override
        public IProductTypeGroup getProductTypeGroup(int index) {
            return m_list.get(index);
        }

        @Override
        public List<IProductTypeGroup> getProductTypeGroupList() {
            return new ArrayList<>(m_list);
        }
    }

    static final class Group implements IProductTypeGroup {
        final String m_name;
        final String m_displayName;
        final String m_description;
        Types m_types;
        Groups m_subGroups;

        Group(String name, String displayName, String description) {
            m_name = name;
            m_displayName = displayName == null || displayName.isEmpty() ? name : displayName;
            m_description = description;
        }

        @Override
        public String getName() {
            return m_name;
        }

        @Override
        public String getDisplayName() {
            return m_displayName;
        }

        @Override
        public String getDescription() {
            return m_description;
        }

        @Override
        public IElementMetaData getMetaData() {
            return metaData(m_name, m_displayName, m_description);
        }

        @Override
        public IProductTypes getProductTypes() {
            return m_types;
        }

        @Override
        public IProductTypeGroups getSubGroups() {
            return m_subGroups;
        }
    }

    static final class Types implements IProductTypes {
        final List<ProductType> m_list = new ArrayList<>();

        @Override
        public int getProductTypeCount() {
            return m_list.size();
        }

        @Override
        public IProductType getProductType(int index) {
            return m_list.get(index);
        }
    }

    static final class ProductType implements IProductType {
        final Config m_config;
        final String m_name;
        final String m_displayName;
        final String m_description;
        String m_sourceEntityType;
        boolean m_isSkeleton;
        Properties m_properties;
        Dependencies m_dependencies;
        Templates m_templates;
        Codes m_codes;

        ProductType(Config config, String name, String displayName, String description) {
            m_config = config;
            m_name = name;
            m_displayName = displayName == null || displayName.isEmpty() ? name : displayName;
            m_description = description;
        }

        @Override
        public String getName() {
            return m_name;
        }

        @Override
        public String getDisplayName() {
            return m_displayName;
        }

        @Override
        public String getDescription() {
            return m_description;
        }

        @Override
        public IElementMetaData getMetaData() {
            return metaData(m_name, m_displayName, m_description);
        }

        @Override
        public String getSourceEntityType() {
            return m_sourceEntityType;
        }

        @Override
        public boolean getIsSkeleton() {
            return m_isSkeleton;
        }

        @Override
        public IProductTypeProperties getProductTypeProperties() {
            return m_properties;
        }

        @Override
        public IDependencies getDependencies() {
            return m_dependencies;
        }

        @Override
        public IGenerationTemplates getGenerationTemplates() {
            return m_templates;
        }

        @Override
        public IGenerationCodes getGenerationCodes() {
            return m_codes;
        }

        @Override
        public String toString() {
            return m_name;
        }
    }

    static final class Properties implements IProductTypeProperties {
        final List<Property> m_list = new ArrayList<>();

        @Override
        public int getPropertyCount() {
            return m_list.size();
        }

        @Override
        public IProductTypeProperty getProperty(int index) {
            return m_list.get(index);
        }
    }

    static final class Property implements IProductTypeProperty {
        final String m_key;
        final String m_value;

        Property(String key, String value) {
            m_key = key;
            m_value = value;
        }

        @Override
        public String getKey() {
            return m_key;
        }

        @Override
        public String getValue() {
            return m_value;
        }
    }

    static final class Dependencies implements IDependencies {
        final List<Dependency> m_list = new ArrayList<>();

        @Override
        public int getProductTypeDependencyCount() {
            return m_list.size();
        }

        @Override
        public IProductTypeDependency getProductTypeDependency(int index) {
            return m_list.get(index);
        }
    }

    static final class Dependency implements IProductTypeDependency {
        final String m_productType;

        Dependency(String productType) {
            m_productType = productType;
        }

        @Override
        public String getProductType() {
            return m_productType;
        }
    }

    static final class Templates implements IGenerationTemplates {
        final List<Template> m_list = new ArrayList<>();

        @Override
        public int getGenerationTemplateCount() {
            return m_list.size();
        }

        @Override
        public IGenerationTemplate getGenerationTemplate(int index) {
            return m_list.get(index);
        }
    }

    static final class Template implements IGenerationTemplate {
        final String m_template;
        final String m_outputFile;

        Template(String template, String outputFile) {
            m_template = template;
            m_outputFile = outputFile;
        }

        @Override
        public String getTemplate() {
            return m_template;
        }

        @Override
        public String getOutputFile() {
            return m_outputFile;
        }
    }

    static final class Codes implements IGenerationCodes {
        final List<String> m_list = new ArrayList<>();

        @Override
        public int getGenerationCodeCount() {
            return m_list.size();
        }

        @Override
        public String getGenerationCode(int index) {
            return m_list.get(index);
        }
    }
}

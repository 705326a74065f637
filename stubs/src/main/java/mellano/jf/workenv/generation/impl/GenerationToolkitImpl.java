/* Stand-in for the maker's library mellano.jf.workenv.generation (not the real product): written from how AIF calls it. */
package mellano.jf.workenv.generation.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mellano.acmarch.exceptions.ACMException;
import mellano.jf.common.environment.IProperties;
import mellano.jf.workenv.generation.ICodeBasedGenerator;
import mellano.jf.workenv.generation.IDataObject;
import mellano.jf.workenv.generation.IGenerationToolkit;
import mellano.jf.workenv.generation.config.IGenerationConfig;
import mellano.jf.workenv.generation.config.IProductTypeGroup;
import mellano.jf.workenv.generation.config.IProductTypeGroups;
import mellano.jf.workenv.generation.config.IProductTypes;
import mellano.jf.workenv.templateengine.ITemplateEngineToolkit;
import mellano.jf.workenv.templateengine.ITemplateEngineToolkitFactory;
import mellano.jf.workenv.templateengine.TemplateEngineToolkitFactoryBuilder;
import mellano.tools.generators.templateEngine.TemplateEngineException;

/**
 * The generation toolkit: reads the generation configurations named by the properties (layout: see
 * {@link GenerationConfigReader}) and generates a product type for a data object by rendering the type's templates
 * with the template engine provider of its configuration, then running its generator classes.
 * Product types are found by name over all configurations; of several with the same name the last one read counts.
 */
public class GenerationToolkitImpl implements IGenerationToolkit {

    public static final String PROP_CONFIG_FILES = "mellano.jf.generation.configFiles";
    public static final String PROP_USER_CLASS_PATH = "mellano.jf.generation.userClassPath";
    public static final String PROP_OUTPUT_DIR = "mellano.jf.generation.outputDir";
    public static final String PROP_CREATE_DIRECTORIES = "mellano.jf.generation.createDirectories";

    private final ClassLoader m_classLoader;
    private final String m_outputDir;
    private final boolean m_createDirectories;
    private final GenerationConfigReader.Config[] m_configs;
    private final Map<String, GenerationConfigReader.ProductType> m_productTypes = new HashMap<>();

    public GenerationToolkitImpl(IProperties properties) throws ACMException {
        if (properties == null) {
            throw new ACMException("No properties given to the generation toolkit");
        }
        m_classLoader = createClassLoader(split(properties.getProperty(PROP_USER_CLASS_PATH)));
        String outputDir = properties.getProperty(PROP_OUTPUT_DIR);
        m_outputDir = outputDir == null || outputDir.trim().isEmpty() ? "." : outputDir.trim();
        m_createDirectories = !"false".equalsIgnoreCase(properties.getProperty(PROP_CREATE_DIRECTORIES, "true").trim());
        List<String> files = split(properties.getProperty(PROP_CONFIG_FILES));
        if (files.isEmpty()) {
            throw new ACMException("No generation configuration given (property " + PROP_CONFIG_FILES + ")");
        }
        m_configs = new GenerationConfigReader.Config[files.size()];
        for (int i = 0; i < m_configs.length; i++) {
            m_configs[i] = readConfig(files.get(i));
            if (m_configs[i].m_groups != null) {
                collectTypes(m_configs[i].m_groups);
            }
        }
    }

    private static List<String> split(String list) {
        List<String> result = new ArrayList<>();
        if (list != null) {
            for (String s : list.split(";")) {
                if (!s.trim().isEmpty()) {
                    result.add(s.trim());
                }
            }
        }
        return result;
    }

    private static ClassLoader createClassLoader(List<String> classPath) {
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        if (parent == null) {
            parent = GenerationToolkitImpl.class.getClassLoader();
        }
        if (classPath.isEmpty()) {
            return parent;
        }
        List<URL> urls = new ArrayList<>();
        for (String entry : classPath) {
            try {
                urls.add(new File(entry).toURI().toURL());
            } catch (MalformedURLException e) {
                // an entry that is no path cannot hold classes: skipped
            }
        }
        return new URLClassLoader(urls.toArray(new URL[0]), parent);
    }

    /** Reads a configuration from a file, or else from a class path resource. */
    private GenerationConfigReader.Config readConfig(String location) throws ACMException {
        File file = new File(location);
        try {
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    return GenerationConfigReader.read(in, file.getPath(), file.getAbsoluteFile().getParent(), true);
                }
            }
            String resource = location.replace('\\', '/');
            while (resource.startsWith("/")) {
                resource = resource.substring(1);
            }
            URL url = m_classLoader.getResource(resource);
            if (url == null) {
                throw new ACMException("Generation configuration " + location
                        + " not found, neither as a file nor on the class path");
            }
            int slash = resource.lastIndexOf('/');
            try (InputStream in = url.openStream()) {
                return GenerationConfigReader.read(in, url.toString(), slash < 0 ? "" : resource.substring(0, slash),
                        false);
            }
        } catch (IOException e) {
            throw new ACMException("Cannot read generation configuration " + location + ": " + e.getMessage(), e);
        }
    }

    private void collectTypes(IProductTypeGroups groups) throws ACMException {
        for (int i = 0; i < groups.getProductTypeGroupCount(); i++) {
            IProductTypeGroup group = groups.getProductTypeGroup(i);
            IProductTypes types = group.getProductTypes();
            if (types != null) {
                for (int j = 0; j < types.getProductTypeCount(); j++) {
                    GenerationConfigReader.ProductType type = (GenerationConfigReader.ProductType) types.getProductType(j);
                    m_productTypes.put(type.getName(), type);
                }
            }
            if (group.getSubGroups() != null) {
                collectTypes(group.getSubGroups());
            }
        }
    }

    @Override
    public IGenerationConfig[] getConfigurations() {
        return m_configs.clone();
    }

    @Override
    public IDataObject createDataObject(String name, Map<String, Object> data) throws ACMException {
        return new DataObject(name, data != null ? data : new LinkedHashMap<>());
    }

    @Override
    public void generate(IDataObject dataObject, String productTypeName) throws ACMException {
        if (dataObject == null) {
            throw new ACMException("No data object given to generate " + productTypeName);
        }
        GenerationConfigReader.ProductType type = m_productTypes.get(productTypeName);
        if (type == null) {
            throw new ACMException("Unknown product type " + productTypeName + " (known: "
                    + new java.util.TreeSet<>(m_productTypes.keySet()) + ")");
        }
        Map<String, Object> data = dataObject.getData();
        if (type.m_templates != null && !type.m_templates.m_list.isEmpty()) {
            renderTemplates(type, data);
        }
        if (type.m_codes != null) {
            for (String className : type.m_codes.m_list) {
                createGenerator(type, className).generate(type, data);
            }
        }
    }

    private void renderTemplates(GenerationConfigReader.ProductType type, Map<String, Object> data)
            throws ACMException {
        GenerationConfigReader.Config config = type.m_config;
        ITemplateEngineToolkitFactory factory = TemplateEngineToolkitFactoryBuilder.getFactory(config.m_provider);
        if (factory == null) {
            throw new ACMException("Unknown template engine provider " + config.m_provider + " in " + config);
        }
        // the template engine finds class path templates through the context class loader: make it see the user class path
        ITemplateEngineToolkit toolkit;
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(m_classLoader);
        try {
            toolkit = factory.createToolkit(config.m_templateRoot, m_outputDir);
        } finally {
            thread.setContextClassLoader(previous);
        }
        for (GenerationConfigReader.Template template : type.m_templates.m_list) {
            String outputFile = toolkit.applyPattern(template.m_outputFile, data);
            outputFile = outputFile == null ? "" : outputFile.trim();
            if (outputFile.isEmpty()) {
                throw new ACMException("Product type " + type.m_name + ": the output file \"" + template.m_outputFile
                        + "\" of template " + template.m_template + " evaluates to nothing");
            }
            if (!m_createDirectories) {
                File file = new File(outputFile).isAbsolute() ? new File(outputFile) : new File(m_outputDir, outputFile);
                File dir = file.getAbsoluteFile().getParentFile();
                if (dir != null && !dir.isDirectory()) {
                    throw new ACMException("Product type " + type.m_name + ": directory " + dir
                            + " does not exist and creating directories is off");
                }
            }
            try {
                toolkit.generate(template.m_template, data, outputFile);
            } catch (TemplateEngineException e) {
                throw new ACMException("Product type " + type.m_name + ": " + e.getMessage(), e);
            }
        }
    }

    private ICodeBasedGenerator createGenerator(GenerationConfigReader.ProductType type, String className)
            throws ACMException {
        try {
            Class<?> cls = Class.forName(className, true, m_classLoader);
            if (!ICodeBasedGenerator.class.isAssignableFrom(cls)) {
                throw new ACMException("Product type " + type.m_name + ": generator class " + className
                        + " does not implement " + ICodeBasedGenerator.class.getName());
            }
            return (ICodeBasedGenerator) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new ACMException("Product type " + type.m_name + ": cannot create generator " + className + ": " + e,
                    e);
        }
    }

    /** A named data model. */
    private static final class DataObject implements IDataObject {
        private final String m_name;
        private final Map<String, Object> m_data;

        DataObject(String name, Map<String, Object> data) {
            m_name = name;
            m_data = data;
        }

        @Override
        public String getName() {
            return m_name;
        }

        @Override
        public Map<String, Object> getData() {
            return m_data;
        }

        @Override
        public String toString() {
            return m_name + m_data.keySet();
        }
    }
}

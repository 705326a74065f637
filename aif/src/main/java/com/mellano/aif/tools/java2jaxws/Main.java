/*
 * Command-line entry point that turns arguments into JaxwsDescriptor objects and passes them all
 * to one Java2Jaxws run. Arguments parses the flags into fields, then narrows four allowed flag
 * combinations (POJO class, EJB, single descriptor file, descriptor directory) to those matching
 * what was given, rejecting conflicts and missing required flags. main then either unmarshals
 * descriptor XML files with JAXB or builds one descriptor from the class names. Last, initImporter
 * sets up repository, output directory, configuration path and the overload flag before
 * generation.
 */
package com.mellano.aif.tools.java2jaxws;

import mellano.core.logging.ConsoleHandler;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.tools.ArgUtil;
import com.mellano.aif.tools.java2jaxws.descriptor.JaxwsDescriptor;
import com.mellano.aif.util.ClassUtil;
import com.mellano.aif.util.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;

public class Main {
    private static final Logger LOGGER = Logger.getLogger(Main.class.getName());

    /**
     * Resolved once when the class loads; reused by every UsageException so each argument error
     * also prints the usage text.
     */
    private static final String USAGE = LStr.make("msgJava2JaxwsUsage").toString();

    public static void main(String[] args) throws Exception {
        // Logging is set up first so the usage text and later messages reach the console.
        initLogging();
        // With no arguments only the usage is logged and nothing is generated.
        if (args.length == 0) {
            LOGGER.log(LogLevel.INFO, USAGE);
        }
        else {
            Arguments arguments = new Arguments(args);
            JaxwsDescriptor[] descriptors = null;
            // The -descdir path was already checked in validateArgs to exist and be a directory.
            if (arguments.descDir != null) {    // descriptors from dir.
                File descDir = new File(arguments.descDir);
                File[] descFiles = descDir.listFiles(new DescFileFilter());
                // An empty directory leaves descriptors null, which leads to the no-inputs warning
                // below rather than an error.
                if (descFiles.length == 0) {
                    LOGGER.log(LogLevel.WARNING, LStr.make("wrnNoDescFilesInDir", arguments.descDir));
                }
                else {
                    descriptors = new JaxwsDescriptor[descFiles.length];
                    for (int i = 0; i < descFiles.length; i++) {
                        descriptors[i] = loadJaxwsDescriptor(descFiles[i].getPath());
                    }
                }
            }
            else {
                JaxwsDescriptor descriptor;
                // Without -desc or -descdir, the surviving argument set is the POJO or EJB one, so
                // the descriptor is built from class names.
                if (arguments.descPath != null) { // descriptor from file
                    descriptor = loadJaxwsDescriptor(arguments.descPath);
                }
                else {   // descriptor from arguments
                    descriptor = createJaxwsDescriptor(arguments);
                }
                descriptors = new JaxwsDescriptor[]{descriptor};
            }
            if (descriptors != null) {
                Java2Jaxws java2Jaxws = initImporter(arguments);
                java2Jaxws.java2jaxws(descriptors);
                LOGGER.log(LogLevel.INFO, LStr.make("msgJava2JaxwsSuccess"));
            }
            else {
                LOGGER.log(LogLevel.WARNING, LStr.make("wrnJava2JaxwsNoInputs"));
            }
        }
    }

    /**
     * Values are passed as given; each is null when its flag was absent.
     */
    private static Java2Jaxws initImporter(Arguments arguments) throws AIFGenerationException {
        Java2Jaxws java2Jaxws = null;
        String repDir = arguments.repPath;
        String outDir = arguments.outPath;
        String confPath = arguments.confPath;
        boolean failOnOverloaded = arguments.failOnOverloaded;
        
        File outDirFile = FileUtil.createOutDirFile(outDir);
        FileRepository rep = FileUtil.createFileRepository(repDir, outDirFile);
        java2Jaxws = new Java2Jaxws(rep, outDirFile, confPath);
        java2Jaxws.setFailOnOverloaded(failOnOverloaded);
        return java2Jaxws;
    }

    /**
     * -class is only allowed in the POJO argument set, so its presence alone picks a POJO
     * descriptor over an EJB one.
     */
    private static JaxwsDescriptor createJaxwsDescriptor(Arguments arguments) throws ClassNotFoundException, UsageException {
        JaxwsDescriptor descriptor = new JaxwsDescriptor();
        // The implementation class is optional here; an empty name gives null.
        Class impl = getClassByName(arguments.implName, false, null);
        descriptor.setImplClass(impl);
        if (arguments.pojoName != null) {    // pojo descriptor
            Class pojo = getClassByName(arguments.pojoName, true, "POJO");
            descriptor.setJavaClass(pojo);
        }
        else {   // ejb descriptor
            JaxwsDescriptor.Ejb ejb = new JaxwsDescriptor.Ejb();
            ejb.setJndiName(arguments.jndiName);
            // The home interface is mandatory for EJB, while the remote interface may be left out.
            Class home = getClassByName(arguments.homeName, true, "Home interface");
            ejb.setHomeClass(home);
            Class remote = getClassByName(arguments.remoteName, false, null);
            ejb.setRemoteClass(remote);
            descriptor.setEjb(ejb);
        }
        return descriptor;
    }

    /**
     * Registers a root logger for this package and a console handler that passes INFO and above.
     */
    private static void initLogging() {
        Logger.addRootLogger(Main.class.getPackage().getName());
        ConsoleHandler ch = new ConsoleHandler();
        ch.setLevel(Level.INFO);
        Logger.addRootHandler(ch);
    }

    /**
     * Holds the parsed flag values; each value flag has a name constant paired with a field that
     * stays null when the flag is absent.
     */
    private static class Arguments {
        private static final String ARG_class = "-class";
        private String pojoName = null;
        private static final String ARG_jndi = "-jndi";
        private String jndiName = null;
        private static final String ARG_remote = "-remote";
        private String remoteName = null;
        private static final String ARG_home = "-home";
        private String homeName = null;
        private static final String ARG_impl = "-impl";
        private String implName = null;
        private static final String ARG_desc = "-desc";
        private String descPath = null;
        private static final String ARG_descdir = "-descdir";
        private String descDir = null;
        private static final String ARG_rep = "-rep";
        private String repPath = null;
        private static final String ARG_out = "-out";
        private String outPath = null;
        private static final String ARG_conf = "-conf";
        private String confPath = null;
        private static final String ARG_failOnOverloaded = "-failOnOverloaded";
        private boolean failOnOverloaded = false;

        /**
         * Each map lists the flags one usage form accepts, mapped to whether that flag is
         * required.
         */
        private List<Map<String, Boolean>> argsets;
        private Map<String, Boolean> argset_pojo = new HashMap<String, Boolean>();
        private Map<String, Boolean> argset_ejb = new HashMap<String, Boolean>();
        private Map<String, Boolean> argset_desc = new HashMap<String, Boolean>();
        private Map<String, Boolean> argset_descdir = new HashMap<String, Boolean>();

        /**
         * Rebuilds the four argument sets; selectOpset later removes entries from them, so they
         * must be filled before validation.
         */
        private void init() {
            argsets = new ArrayList<Map<String, Boolean>>(3);
            Map<String, Boolean> currentArgset = argset_pojo;
            currentArgset.put(ARG_class, true);
            currentArgset.put(ARG_impl,  false);
            currentArgset.put(ARG_rep,   false);
            currentArgset.put(ARG_out, false);
            currentArgset.put(ARG_conf, false);
            currentArgset.put(ARG_failOnOverloaded, false);
            argsets.add(currentArgset);

            currentArgset = argset_ejb;
            currentArgset.put(ARG_jndi,  true);
            currentArgset.put(ARG_remote,false);
            currentArgset.put(ARG_home,  true);
            currentArgset.put(ARG_impl,  false);
            currentArgset.put(ARG_rep,   false);
            currentArgset.put(ARG_out, false);
            currentArgset.put(ARG_conf, false);
            currentArgset.put(ARG_failOnOverloaded, false);
            argsets.add(currentArgset);

            currentArgset = argset_desc;
            currentArgset.put(ARG_desc,  true);
            currentArgset.put(ARG_rep,   false);
            currentArgset.put(ARG_out, false);
            currentArgset.put(ARG_conf, false);
            currentArgset.put(ARG_failOnOverloaded, false);
            argsets.add(currentArgset);

            currentArgset = argset_descdir;
            currentArgset.put(ARG_descdir, true);
            currentArgset.put(ARG_rep,   false);
            currentArgset.put(ARG_out, false);
            currentArgset.put(ARG_conf, false);
            currentArgset.put(ARG_failOnOverloaded, false);
            argsets.add(currentArgset);
        }

        /**
         * Parsing fills the fields; validation then checks that the given flags fit exactly one
         * usage form.
         */
        public Arguments(String[] args) throws UsageException {
            Map<String, String> argsMap = parseArgs(args);
            validateArgs(argsMap);
        }

        /**
         * Each value flag takes the next array element as its value and skips over it; any unknown
         * token aborts with a usage error.
         */
        private Map<String, String> parseArgs(String[] args) throws UsageException {
            Map<String, String> res = new HashMap<String, String>();
            for (int i = 0; i < args.length; i++) {
                if (ARG_class.equals(args[i])) {
                    pojoName = args[++i];
                    res.put(ARG_class, pojoName);
                }
                else if (ARG_jndi.equals(args[i])) {
                    jndiName = args[++i];
                    res.put(ARG_jndi, jndiName);
                }
                else if (ARG_remote.equals(args[i])) {
                    remoteName = args[++i];
                    res.put(ARG_remote, remoteName);
                }
                else if (ARG_home.equals(args[i])) {
                    homeName = args[++i];
                    res.put(ARG_home, homeName);
                }
                else if (ARG_impl.equals(args[i])) {
                    implName = args[++i];
                    res.put(ARG_impl, implName);
                }
                else if (ARG_desc.equals(args[i])) {
                    descPath = args[++i];
                    res.put(ARG_desc, descPath);
                }
                else if (ARG_descdir.equals(args[i])) {
                    descDir = args[++i];
                    res.put(ARG_descdir, descDir);
                }
                else if (ARG_rep.equals(args[i])) {
                    repPath = args[++i];
                    res.put(ARG_rep, repPath);
                }
                else if (ARG_out.equals(args[i])) {
                    outPath = args[++i];
                    res.put(ARG_out, outPath);
                }
                else if (ARG_conf.equals(args[i])) {
                    confPath = args[++i];
                    res.put(ARG_conf, confPath);
                }
                else if (ARG_failOnOverloaded.equals(args[i])) {
                    // This flag takes no value; the map entry only records that it was given.
                    failOnOverloaded = true;
                    res.put(ARG_failOnOverloaded, String.valueOf(failOnOverloaded));
                }
                else {
                    throw new UsageException(LStr.make("msgJava2JaxwsInvalidArg", args[i]).toString());
                }
            }
            return res;
        }

        /**
         * Example: "-class Foo -rep r": -class keeps only the POJO set, -rep keeps it, and the
         * leftover -impl, -out, -conf and -failOnOverloaded are all optional, so it passes.
         * "-class Foo -desc d" fails because no set holds both flags.
         */
        private void validateArgs(Map<String, String> argsMap) throws UsageException {
            init();
            // Shadows the field on purpose; this list shrinks with each flag checked.
            List<Map<String, Boolean>> argsets = this.argsets;
            for (String arg : argsMap.keySet()) {
                argsets = selectOpset(arg, argsets);
                if (argsets.size() == 0) {
                    throw new UsageException(LStr.make("msgInvalidOrConflictingArg", arg).toString());
                }
            }
            // Flags left in a surviving set were not given, so any of them marked required is an
            // error.
            checkRequired(argsets);
            if (descDir != null) {  // check whether specified descriptor directory is actually a directory.
                File f = new File(descDir);
                if (!f.exists()) {
                    throw new UsageException(LStr.make("errDescDirMustExist", descDir).toString());
                }
                else if (!f.isDirectory()) {
                    throw new UsageException(LStr.make("errDescDirNotDir", descDir).toString());
                }
            }
        }

        /**
         * Keeps only the sets that accept this flag and removes the flag from them, so their
         * remaining keys are the flags not yet seen.
         */
        private List<Map<String, Boolean>> selectOpset(String arg, List<Map<String, Boolean>> argsets) {
            List<Map<String, Boolean>> res = new ArrayList<Map<String, Boolean>>();
            for (Map<String, Boolean> argset : argsets) {
                Boolean value = argset.remove(arg);
                if (value != null) {
                    res.add(argset);
                }
            }
            return res;
        }

        /**
         * Fails on the first required flag left in any surviving set; with only "-rep" given, all
         * four sets survive and the POJO set's -class triggers the error.
         */
        private void checkRequired(List<Map<String, Boolean>> argsets) throws UsageException {
            for (Map<String, Boolean> argset : argsets) {
                for (String arg : argset.keySet()) {
                    boolean required = argset.get(arg).booleanValue();
                    if (required) {
                        throw new UsageException(LStr.make("expInstallerMissingArg", arg).toString());
                    }
                }
            }
        }
    }

    /**
     * Appends the usage text to every message after a newline.
     */
    private static class UsageException extends Exception {
        UsageException(String message) {
            super(message + "\n" + USAGE);
        }
    }

    /**
     * Accepts regular files whose name ends in ".xml" in any case, so "svc.XML" passes while a
     * directory named "a.xml" does not.
     */
    private static class DescFileFilter implements FileFilter {
        public boolean accept(File f) {
            if (!f.isFile()) return false;
            if (!f.getName().toLowerCase().endsWith(".xml")) return false;
            return true;
        }
    }


    /**
     * A null or empty name yields null; only when required is a missing class turned into a usage
     * error naming clsTitle.
     */
    private static Class getClassByName(String clsName, boolean required, String clsTitle) throws ClassNotFoundException, UsageException {
        Class res = null;
        if (!ArgUtil.isEmptyStr(clsName)) {
            res = ClassUtil.safeForName(clsName);
        }
        if(required && (res == null)) {
            throw new UsageException(LStr.make("msgClassNameIsMandatoryInput", clsTitle).toString());
        }
        return res;
    }

    /**
     * Unmarshals one descriptor XML file, temporarily forcing the JAXB context factory through a
     * system property.
     */
    private static JaxwsDescriptor loadJaxwsDescriptor(String descPath) throws JAXBException {
        LOGGER.log(LogLevel.INFO, LStr.make("msgLoadingJaxwsDescFrom", descPath));
        // Saved so the finally block can put back whatever factory setting was in place before.
        String oldJAXBFactory = System.getProperty(JAXBContext.class.getName());
        try {
            // Use the JAXB implementation shipped with the product; the previous setting is restored afterwards.
            System.setProperty(JAXBContext.class.getName(), "com.sun.xml.bind.v2.ContextFactory");
            JAXBContext jaxbContext = JAXBContext.newInstance(JaxwsDescriptor.class);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            // Returning false stops unmarshalling at the first validation event, so a malformed
            // descriptor raises an exception instead of giving a partial object.
            unmarshaller.setEventHandler(new ValidationEventHandler() {
                public boolean handleEvent(ValidationEvent event) {
                    return false;
                }
            });
            JaxwsDescriptor descriptor = (JaxwsDescriptor) unmarshaller.unmarshal(new File(descPath));
            return descriptor;
        }
        finally {
            // A property that was unset before is cleared rather than set to null, since
            // System.setProperty rejects null values.
            if (oldJAXBFactory == null) {
                System.clearProperty(JAXBContext.class.getName());
            }
            else {
                System.setProperty(JAXBContext.class.getName(), oldJAXBFactory);
            }
        }
    }
}

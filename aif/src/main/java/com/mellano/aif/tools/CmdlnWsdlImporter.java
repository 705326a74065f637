/*
 * Command-line front end that turns WSDL documents into AIF interfaces saved in a file repository.
 * validateArgs must run first: it fills the instance fields from the arguments. doProcess then
 * pairs each WSDL location with an interface id, either given or derived from the WSDL, runs
 * WsdlImporter with a JAX-WS context built from those fields, and saves the new interfaces and
 * operations through FileRepository. It reports a status line per WSDL and exits with status 1 if
 * any import failed. getPortTypeAndBindingByService parses a WSDL with AWSIEmitter, copies its
 * imported and included files into a temp folder under the repository, and maps each service name
 * to its port type.
 */
package com.mellano.aif.tools;

import mellano.awsi.generator.toJava.AWSIEmitter;
import mellano.awsi.util.DirUtils;
import mellano.core.CoreRuntimeException;
import mellano.core.logging.ConsoleHandler;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.consumer.jaxws.JaxWsProxy;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.genmodel.AIFGenerationUtils;
import com.mellano.aif.genmodel.GenerationModelProvider;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.importer.HandleWSDLLocationStep;
import com.mellano.aif.repository.importer.JaxWsWsdlImportingContext;
import com.mellano.aif.repository.importer.WsdlImporter;
import com.mellano.aif.repository.importer.WsdlImporterResult;
import com.mellano.aif.util.FileUtil;
import com.mellano.aif.util.WsdlTargetNamspaceParser;
import com.mellano.aif.util.WsdlUtil;
import com.ibm.wsdl.ImportImpl;
import com.ibm.wsdl.extensions.schema.SchemaImpl;
import com.ibm.wsdl.extensions.schema.SchemaImportImpl;
import com.ibm.wsdl.extensions.schema.SchemaReferenceImpl;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;

/**
 * The class handles the WSDL to AIF conversion providing access to this functionality from the command-line.
 */
public class CmdlnWsdlImporter {

  
  /**
   * Option names are compared case-insensitively in validateArgs. The -wsdl, -outdir, -rep, -intf,
   * -wsdldir, -prefix and -suffix names are also matched after trimming the argument; the rest are
   * not.
   */
  private static final String WSDL = "-wsdl";
  private static final String WSDL_DIR = "-wsdldir";
  private static final String PREFIX = "-prefix";
  private static final String SUFFIX = "-suffix";
  private static final String OUTPUT = "-outdir";
  private static final String FILE_REP = "-rep";
  private static final String INTERFACE = "-intf";

  private static final String NOWRAP = "-nowrap"; 
  private static final String OLD_HEADER_PARAM = "-oldheadername";
  private static final String VENDOR = "-vendor"; 
  private static final String JAX_WS_EXTENASION = "-extension";
  
  private static final String HELP = "-help"; 
  
  // if passed , verbose list of interfaces will displayed on console
  private static final String VERBOSE_INTERFACES = "-verboseinterfaces"; 
  
  // package name, if the jax ws procuder wishes to generate different package name.
  private static final String PACKAGE_NAME = "-packageName"; 
  
   // binding file , existence of this file will trigger jax ws to use the binding file
  private static final String JAX_WS_BINDING_FILE = "-b"; 
  
  /**
   * Holds the strings from -wsdl, split on ';', or the file URIs from -wsdldir. doProcess turns
   * each entry into a URI through toString. A repeated option replaces the list rather than adding
   * to it.
   */
  private List m_wsdlLocations = new ArrayList();     // list of WSDL file locations
  /**
   * Ids from -intf, matched by position to m_wsdlLocations when no directory is given.
   */
  private List m_interfaceIds = new ArrayList(); 
  private String m_prefix = "";
  private String m_suffix = "";
  private String m_outputFolder = "./";
  /**
   * Repository root for saved interfaces, and the parent of the "temp" folder used for copied
   * referenced files.
   */
  private String m_fileRep = "./";
  /**
   * Stays null unless -vendor is given, and is passed unchanged to the importer.
   */
  private List<JaxWsProxy.JaxWsVendor> vendors = null;
  /**
   * Grows with every referenced file copied by copyWsdlReferencedFile; nothing in this class
   * clears it.
   */
  private ArrayList<URI> m_IncludedImportedFilesURIArray = new ArrayList<URI>();
  /**
   * Set lazily by getIncludedImportedFilesTempFolder on first use.
   */
  private String m_IncludedImportedFilesTempFolder = null;
  /**
   * Set by -wsdldir; it makes doProcess derive interface ids instead of reading m_interfaceIds.
   */
  private boolean isWsdlDir = false;
  private boolean isIntfVerbose = false;
  private boolean isNoWrap = false;
  private boolean isOldHeaderName = false;

  
  private boolean isExtension = false;
  /**
   * One path per -b option. Each is checked for existence in validateArgs and copied into every
   * JAX-WS context.
   */
  private List<String> bindingFiles = new ArrayList<String>();
  
  /**
   * MessageFormat pattern applied to each saved interface id, with {0} being the id.
   */
  private String m_intfVerboseFmt = "{0}";
  private String packageName = null;
  
  private static final Logger LOGGER = Logger.getLogger(CmdlnWsdlImporter.class.getName());
  
  /**
   * Single pass over the arguments. Options that take a value advance i, so the value is not read
   * again as an option, and unknown arguments are ignored. Afterwards it requires at least one
   * WSDL location. It also requires either as many ids as locations, or, with -wsdldir and no ids,
   * a prefix or suffix. Every binding file must exist. For example, "-wsdl a.wsdl;b.wsdl -intf
   * x.A" gives two locations and one id, so a mismatch is logged and false is returned.
   */
  private boolean validateArgs(String[] args) {
    String msg;
    boolean valid = true;
    for (int i = 0; i < args.length; i++) {
      if (args[i].trim().equalsIgnoreCase(WSDL)) {
        // When -wsdl is the last argument, getParamValue returns "" and getListFromArgVal yields
        // null, which is reported below as a missing location.
        i++;
        m_wsdlLocations = getListFromArgVal(getParamValue(args, i));
      } else if (args[i].trim().equalsIgnoreCase(OUTPUT)) {
        i++;
        m_outputFolder = getParamValue(args, i);
      } else if (args[i].trim().equalsIgnoreCase(FILE_REP)) {
        i++;
        m_fileRep = getParamValue(args, i);
      } else if (args[i].trim().equalsIgnoreCase(INTERFACE)) {
        i++;
        m_interfaceIds = getListFromArgVal(getParamValue(args, i));
      } else if (args[i].trim().equalsIgnoreCase(WSDL_DIR)) {
        i++;
        // Replaces any earlier -wsdl list. isWsdlDir stays true even if a later -wsdl replaces the
        // list again.
        m_wsdlLocations = getWsdlFromDir(getParamValue(args, i));
        isWsdlDir = true;
      } else if (args[i].trim().equalsIgnoreCase(PREFIX)) {
        i++;
        m_prefix = getParamValue(args, i);
      } else if (args[i].trim().equalsIgnoreCase(SUFFIX)) {
        i++;
        m_suffix = getParamValue(args, i);
      } else if (args[i].equalsIgnoreCase(HELP)) {
       
       // Usage goes straight to standard output, not the logger. The JVM then exits with status 0
       // before the remaining arguments are read.
       System.out.println(getUsage());
        System.exit(0);
      } else if (args[i].equalsIgnoreCase(VERBOSE_INTERFACES)) {
        isIntfVerbose = true;
        i++;
        // The next argument is always taken as the format; an empty value keeps the default "{0}".
        String fmt = getParamValue(args, i);
        m_intfVerboseFmt = fmt == null || fmt.length() <= 0 ? m_intfVerboseFmt : fmt;
      } else if (args[i].equalsIgnoreCase(NOWRAP)) {
        isNoWrap = true;      
      } else if (args[i].equalsIgnoreCase(OLD_HEADER_PARAM)) {
        isOldHeaderName = true;
      } else if (args[i].equalsIgnoreCase(VENDOR)) {
        i++;
        // Each comma-separated token must be the exact name of a JaxWsVendor constant, since
        // Enum.valueOf throws IllegalArgumentException otherwise.
        parseVendors(getParamValue(args,i));
      } else if (args[i].equalsIgnoreCase(JAX_WS_EXTENASION)) {
        isExtension = true;
      } else if (args[i].equalsIgnoreCase(PACKAGE_NAME)) {
        i++;
        packageName = getParamValue(args,i);
      } else if (args[i].equalsIgnoreCase(JAX_WS_BINDING_FILE)) {
        i++;
        String bindingFile = getParamValue(args,i);
        // Repeated -b options add more binding files.
        bindingFiles.add(bindingFile);
      } 
    }
    // Collects the names of absent options, separated by spaces, into one message logged at the
    // end.
    String missing = "";
    // missing wsdl location
    if (m_wsdlLocations == null || m_wsdlLocations.size() <= 0) {
      missing = missing + " " + WSDL + " / " + WSDL_DIR;
    }

    // missing interface names
    if (m_interfaceIds != null && m_interfaceIds.size() > 0) {
      if (!isWsdlDir) {
        // With explicit lists the ids pair with locations by position in doProcess, so the two
        // counts must match.
        if (m_interfaceIds.size() != m_wsdlLocations.size()) {
          valid = false;
          println(LStr.make("msgWsdlIntfMisMatch").toString());
        }
      }
    } else if (isWsdlDir) {
      // With a directory and no ids, ids are derived from each WSDL, and at least one of prefix or
      // suffix is required.
      if (ArgUtil.isEmptyStr(m_prefix) && ArgUtil.isEmptyStr(m_suffix)) {
        missing = missing + " " + PREFIX + " / " + SUFFIX;
      }
    } else {
      missing = missing + " " + INTERFACE;
    }
    
    // Relative binding paths are checked against the working directory.
    for(String bindingFile:bindingFiles){
      File tempFile = new File(bindingFile);
      if (!tempFile.exists()){
        missing = missing +
        (LStr.make("msgMissingBindingFile", bindingFile)).toString();  
      }
    }

    if (missing.length() > 0) {
      valid = false;
      msg = (LStr.make("expInstallerMissingArg", missing)).toString();
      println(msg);
    }
    return valid;
  }
  
  /**
   * The method parses the vendor arguments into vendor values.
   * @param vendorsArg can be more than one vendor string separated by commas.
   */
  private void parseVendors(String vendorsArg) {
    // Tokens are used exactly as given, without trimming.
    StringTokenizer parser = new StringTokenizer(vendorsArg,",");
    // The list is created only on the first non-empty value, so several -vendor options add to the
    // same list.
    if(vendors ==null && parser.countTokens() > 0) {
    	vendors = new ArrayList<JaxWsProxy.JaxWsVendor>();
    }
    while(parser.hasMoreTokens()) {
      JaxWsProxy.JaxWsVendor vendor = JaxWsProxy.JaxWsVendor.valueOf(parser.nextToken());
      vendors.add(vendor);
    }    
  }
  
  /**
   * Returns the argument at paramIndex, or "" past the end. If that argument is -wsdl, -outdir,
   * -rep or -intf, the option before it had no value, so it logs that option's name and exits with
   * status 1. For example, in "-wsdl -intf x" index 1 is "-intf", the index steps back to 0, and
   * the message names "-wsdl" in lower case.
   */
  private String getParamValue(String[] params, int paramIndex) {

    String ret = "";
    // return empty value when is last param in list
    if (paramIndex < params.length) {
      ret = params[paramIndex];
    }

    // exit when the value is one of the other mandatory input options
    if (ret.equalsIgnoreCase(WSDL) || ret.equalsIgnoreCase(OUTPUT)
        || ret.equalsIgnoreCase(FILE_REP) || ret.equalsIgnoreCase(INTERFACE)) {
      ret = "";
      paramIndex--;
      println((LStr.make("expInstallerMissingArg", params[paramIndex])).toString().toLowerCase());
      System.exit(1);
    }

    return ret;
  }

  /**
   * Returns null for an empty or null value; otherwise it splits on ';'. For example,
   * "a.wsdl;b.wsdl" gives [a.wsdl, b.wsdl]. String.split drops trailing empty strings, so "a;b;"
   * also gives two entries, and the list from Arrays.asList has a fixed size.
   */
  private List getListFromArgVal(String arg) {
    List ret = null;

    if (!ArgUtil.isEmptyStr(arg)) {
      if (arg.indexOf(";") != -1) {
        ret = Arrays.asList(arg.split(";"));
      } else {
        ret = new ArrayList();
        ret.add(arg);
      }
    }

    return ret;
  }

  /**
   * Returns the direct children whose names end in ".wsdl" (case-sensitive) as file URIs. It
   * throws CoreRuntimeException if the path is not an existing directory or if nothing matches. A
   * blank value returns null, which validateArgs reports as a missing location.
   */
  private List getWsdlFromDir(String dir) {
    List ret = null;

    if (dir != null && dir.trim().length() > 0) {

      File folder = new File(dir);

      if (!folder.exists() || !folder.isDirectory()) {
        throw new CoreRuntimeException(LStr.make("expBadDirectory", dir));
      }

      ret = new ArrayList();
      File[] wsdlFiles = folder.listFiles(new FilenameFilter() {
        public boolean accept(File dir, String name) {
          return name.endsWith(".wsdl");
        }
      });
      // Matching entries that are directories are skipped, so the list can still be empty when
      // only such directories match.
      if (wsdlFiles.length > 0) {
      for (int i = 0; i < wsdlFiles.length; i++) {
        if (wsdlFiles[i].isFile()) {
          ret.add(wsdlFiles[i].toURI());
        }
      }
      } else{
        throw new CoreRuntimeException(LStr.make("errNoWsdlFileFound", dir));
      }
    }

    return ret;
  }

  /**
   * This method handles WSDL parsing and conversion to AIF model.
   *
   * @param wsdlURI Location of WSDL document. This may be a URL or a local file path.
   * @param aifOutFolder
   *
   * @param interfaceId
   */
  public WsdlImporterResult importInterfaceByURI (URI wsdlURI,
                                                  String aifOutFolder,
                                                  String interfaceId,
                                                  URL[] extClasspath,
                                                  String compilerClassName) {

   WsdlImporterResult result = null;
    
    try {
      // The context is built inside the try, so its failures are wrapped as well. Any Throwable,
      // including Errors, becomes a CoreRuntimeException with the errWsdlImpParsGen message. This
      // overload uses the vendors field.
      JaxWsWsdlImportingContext jaxwsContext = buildJaxWsContext();
      WsdlImporter importer = new WsdlImporter();
      result = importer.importInterfaceByURI(wsdlURI, aifOutFolder, null, interfaceId,
                                   extClasspath, compilerClassName, null, isNoWrap, isOldHeaderName, vendors, jaxwsContext);
    } catch (Throwable t) {
       throw new CoreRuntimeException ((LStr.make ("errWsdlImpParsGen")).toString(), t);
    }

    return result;
  }
  
  
    /**
   * This method handles WSDL parsing and conversion to AIF model.
   *
   * @param wsdlURI Location of WSDL document. This may be a URL or a local file path.
   * @param aifOutFolder
   *
   * @param interfaceId
   */
  public WsdlImporterResult importInterfaceByURI (URI wsdlURI,
                                                  String aifOutFolder,
                                                  String interfaceId,
                                                  URL[] extClasspath,
                                                  String compilerClassName ,
                                                  List<JaxWsProxy.JaxWsVendor> vendors) {

    WsdlImporterResult result = null;
    // Unlike the other overload, the context is built outside the try, so failures there propagate
    // unwrapped. The vendors parameter shadows the field.
    JaxWsWsdlImportingContext jaxwsContext = buildJaxWsContext();
    
    try {
      WsdlImporter importer = new WsdlImporter();
      result = importer.importInterfaceByURI(wsdlURI, aifOutFolder, null, interfaceId,
                                   extClasspath, compilerClassName, null, 
                                   isNoWrap, isOldHeaderName, vendors, jaxwsContext);
    } catch (Throwable t) {
      throw new CoreRuntimeException ((LStr.make ("errWsdlImpParsGen")).toString(), t);
    }

    return result;

  }

  /**
   * The method builds the jax ws context holder object from the input values passed
   * 
   * @return
   */
  private JaxWsWsdlImportingContext buildJaxWsContext() {
    
    // A new context is built on each call from the current field values, so command-line settings
    // apply only after validateArgs has run.
    JaxWsWsdlImportingContext jaxwsContext = new JaxWsWsdlImportingContext();
    jaxwsContext.setUseJaxWsExtension(isExtension);
    jaxwsContext.setPackageName(packageName);
    for(String bindingFile:bindingFiles) {
      jaxwsContext.addBindingFile(bindingFile);
    }
    return jaxwsContext;
  }

  /**
   * Returns null when either argument is null. Otherwise it returns the ids of the interfaces
   * newly saved, as an Object[]. An interface whose base file already exists in the repository is
   * logged and skipped. An empty array therefore means nothing new was saved, and doProcess counts
   * that as a failure.
   */
  private Object[] createAifFiles(Interface[] intf, URI wsdlLocation) throws Exception {
    ArrayList<String> lst = new ArrayList<String>();
    if (intf == null || wsdlLocation == null) {
      return null;
    }

    // A new repository rooted at m_fileRep is opened on each call.
    FileRepository repository = new FileRepository(m_fileRep);

    // Set the importer's generation model provider into the repository before saving.
    GenerationModelProvider generationModelProvider = WsdlImporter.getGenModelProvider();
    // The provider is set before any save so the repository has it while writing.
    repository.setGenerationModelProvider(generationModelProvider);

    for (int i = 0; i < intf.length; i++) {
      Operation[] operations = intf[i].getOperations();
      File intfFile = repository.getBaseInterfaceFile(intf[i].getId());
      if (intfFile != null && intfFile.exists()) {
        String msg = (LStr.make("msgIntFileAlreadyExists",
                               intfFile.toString())).toString();
        println(msg);
        continue;
      }

      repository.save(intf[i]);
      repository.save(operations);
      // The WSDL is copied for each saved interface only, not for skipped ones.
      HandleWSDLLocationStep.copyWsdlFile(intf[i], repository, wsdlLocation);
      lst.add(intf[i].getId());
    }

    // The temporary source WSDL is removed after the loop, even when every interface was skipped.
    HandleWSDLLocationStep.removeTempSourceWsdlFile(wsdlLocation);

    return lst.toArray();
  }

  private String getNormalizedFileName(URI location) throws MalformedURLException {
    File dummy = new File(location.toURL().getFile());
    return dummy.getName().replace('?', '.');
  }

  private String getDefaultIntfFullName(URI wsdlLocation) {
    String defIntfName = null;

    WsdlTargetNamspaceParser parser = new WsdlTargetNamspaceParser();
    parser.setWsdlLocation(wsdlLocation);

    // The full name is the parsed package and service joined by a dot, for example "com.acme" and
    // "Quote" give "com.acme.Quote"; a failed parse yields null.
    if (parser.parse()) {
      String pkgName = parser.getParsedValues().getPkgName();
      String svcName = parser.getParsedValues().getSvcName();
      defIntfName = pkgName + "." + svcName;
    } else {
      defIntfName = null;
    }

    return defIntfName;
  }

  /**
   * For each location it picks or derives the interface id, imports it, and saves the result
   * through createAifFiles. It tallies successes and failures into completeStatus. A
   * CoreRuntimeException from importInterfaceByURI is not caught here, so it ends the whole run.
   * Exceptions from saving are caught and recorded per WSDL.
   */
  private void doProcess() {
    String intfId = "";
    int successCount = 0;
    int failCount = 0;
    StringBuffer completeStatus = new StringBuffer();
    StringBuffer interfaceList = null;
    Iterator intfIter = null;
    if (!isWsdlDir) {
      // This iterator advances in step with the location iterator; validateArgs made both lists
      // the same size.
      intfIter = m_interfaceIds.iterator();
    }
    for (Iterator wsdlIter = m_wsdlLocations.iterator();
         wsdlIter.hasNext(); ) {

      interfaceList = new StringBuffer();
      URI wsdl = URI.create(wsdlIter.next().toString());

      if (!isWsdlDir) {
        intfId = intfIter.next().toString();
      } else {
        // Derived id example: parsed "pkg.Svc" with prefix "p" and suffix "Impl" gives
        // "p.pkg.SvcImpl". The prefix is joined with a dot, the suffix is appended directly.
        intfId = getDefaultIntfFullName(wsdl);
        if (m_prefix != null && m_prefix.trim().length() > 0) {
          intfId = m_prefix + "." + intfId;
        }

        if (m_suffix != null && m_suffix.trim().length() > 0) {
          intfId = intfId + m_suffix;
        }
      }
    
      WsdlImporterResult result =
        importInterfaceByURI(wsdl, m_outputFolder , intfId , null, null);

      if (result != null) {
        try {
          Object[] obj = createAifFiles(result.getModelInterfaceArray(), wsdl);
          if (obj != null) {
            for(int i = 0; i < obj.length; i++) {
              // Only non-null ids are formatted. For example, the pattern "intf: {0}" with id
              // "a.B" appends "intf: a.B" and a line separator.
              if(isIntfVerbose && obj[i] != null){
                MessageFormat fmt = new MessageFormat(m_intfVerboseFmt);
                interfaceList.append(fmt.format(new Object[]{obj[i]}));
                interfaceList.append(System.getProperty("line.separator"));
              }
            }
          }
          // A WSDL counts as a success only when at least one new interface was saved for it.
          if (obj.length > 0) {
            successCount++;
            completeStatus.append(wsdl + " - " +
                                  (LStr.make("msgWsdlImportSuccess")).toString()+
                                   System.getProperty("line.separator"));
          } else {
            completeStatus.append(wsdl + " - " +
                                  (LStr.make("msgWsdlImportFailed")).toString()+
                                   System.getProperty("line.separator"));           
            failCount++;
          }
        } catch (Exception e) {
          completeStatus.append(wsdl + " - " +
                                (LStr.make("msgWsdlImportFailed")).toString()+
                                 System.getProperty("line.separator"));
          // The full stack trace is added to the status for that WSDL, and the loop continues with
          // the next location.
          completeStatus.append(exception2string(e)).append(System.getProperty("line.separator"));
          failCount++;

        }
      } else {

        completeStatus.append(wsdl + " - " +
                              (LStr.make("msgWsdlImportFailed")).toString() +
                               System.getProperty("line.separator"));
        failCount++;

      }
      // Any verbose interface list is placed right after its WSDL's status line.
      completeStatus.append(interfaceList.toString());
    }

    // The summary and details both go through the logger. Any failure also ends the JVM with exit
    // status 1.
    if (failCount <= 0) {
      println((LStr.make("msgWsdlImportSuccess")).toString());
      println(completeStatus.toString());
    } else {
      println((LStr.make("msgWsdlImportFailed")).toString());
      println(completeStatus.toString());
      System.exit(1);
    }

  }

  private void println(String str) {
    // Output reaches the console only through the ConsoleHandler that main registers on the root
    // logger.
    LOGGER.log(LogLevel.INFO, str);
  }

  private String exception2string (Throwable t) {

    if (t == null)
      return "";

    // Captures the stack trace as text in memory; a null throwable gives "".
    CharArrayWriter caw = new CharArrayWriter();
    PrintWriter pw = new PrintWriter(caw);
    t.printStackTrace(pw);
    pw.flush();
    return caw.toString();

  }

  private String getUsage() {
    String msg;
    String fileSeparator = System.getProperty("file.separator");
    // A "/" separator selects sh and $VAR syntax; any other selects bat and %VAR% syntax. These
    // values and the separator fill the usage message.
    boolean isUnix = "/".equals(fileSeparator);
    String scriptEnding = isUnix ? "sh" : "bat";
    String envVarBegin  = isUnix ? "$"  : "%";
    String envVarEnd    = isUnix ? ""    : "%";

    msg = (LStr.make ("msgWsdlImporterUsage", scriptEnding, envVarBegin, envVarEnd, fileSeparator)).toString();

    return msg;
  }

/**
 * Returns null for a null location or when no definition with services is parsed. Otherwise it
 * copies the referenced files, then, for each service with ports, looks at the first port from the
 * ports map. It maps the service's local name to "_" plus the port type's local name. For example,
 * service "StockService" with port type "StockPT" gives "StockService" -> "_StockPT".
 */
protected Map getPortTypeAndBindingByService(URI wsdlLocation, String interfaceId, boolean isVerbose) {

    Map portTypeAndBindingBySvc = null;
    
    if(wsdlLocation != null) {
      
	    Definition def = retrieveImportedWsdlDefinition(wsdlLocation);
        
        if((def != null) && (def.getServices() != null)) {
          
            // Copies imports and includes into the repository temp folder, adding their URIs to
            // m_IncludedImportedFilesURIArray, before the map is built.
            parseIncludedImportedTypes(def, wsdlLocation);
            
            portTypeAndBindingBySvc = new HashMap();
            
            for (Iterator itr = def.getServices().values().iterator(); itr.hasNext();) {
                
                Service service = (Service) itr.next();
                
                Map portTypes = service.getPorts();
                
                if((portTypes != null) && (portTypes.size() > 0)){
                    
                    // Only the first port in the map's iteration order is used for each service.
                    Port port = (Port) portTypes.values().iterator().next();
                    
                    if(port != null) {
                        
                        String serviceName = service.getQName().getLocalPart();
                        String portTypeName = "";
                        
                        Binding binding = port.getBinding();
                        PortType portType = binding.getPortType();
                        
                        if((binding != null) && (portType != null)){
                            
                            portTypeName = portType.getQName().getLocalPart();
                            
                            String bindingAndPortType = "_" + portTypeName ;
                            
                            portTypeAndBindingBySvc.put( serviceName, bindingAndPortType);
                        }
                    
                    }
                
                }
            
            }
        
        }
    
    }
    
    // Deletes the folder that retrieveImportedWsdlDefinition gave the emitter as its output
    // directory. This runs on every normal return, including the null-location case.
    FileUtil.deleteTempFile(FileUtil.getTempFolder());
    
    return portTypeAndBindingBySvc;
    
}  

  /**
   * Registers a console handler at INFO, then validates and processes the arguments; with no
   * arguments it prints usage. Invalid arguments end with an IllegalArgumentException after the
   * reasons have been logged.
   */
  public static void main (String[] args) {
    
    // Registering a console handler.
    Logger.addRootLogger(CmdlnWsdlImporter.class.getName());
    ConsoleHandler ch = new ConsoleHandler();
    ch.setLevel(Level.INFO);
    Logger.addRootHandler(ch);
    AIFGenerationUtils.keepContextClassPath();
    
    CmdlnWsdlImporter wsImp = new CmdlnWsdlImporter();

    // if args length nor -help, validate the input params.
    if (args.length > 0) {
      if (!wsImp.validateArgs(args)) {
        String msg = (LStr.make("msgWsdlImportFailed")).toString();
        throw new IllegalArgumentException(msg);
      }
      wsImp.doProcess();
    } else {
      System.out.println (wsImp.getUsage());
    }

  }
  /**
   * Configures the emitter's wsdl location URI and output directory and returns the parsed definition object
   * @param wsdlLocation
   * @return
   */
  private Definition retrieveImportedWsdlDefinition(URI wsdlLocation) {
      boolean isLocalFile = (wsdlLocation.getAuthority() == null) && (wsdlLocation.getHost() == null);
      AWSIEmitter emitter = new AWSIEmitter();
      emitter.setOutputDir(FileUtil.getTempFolder());
      emitter.setTimeout(0L);
      URL locationURL = null;
      if(isLocalFile){
          // new File(URI) accepts only absolute file URIs, so any other local form fails here and
          // is rethrown as errWsdlImpUriArg.
          try {
            // Find out the URL.
              locationURL = new File(wsdlLocation).toURL();
            
          } catch(Throwable t) {
              throw new IllegalArgumentException((LStr.make("errWsdlImpUriArg", wsdlLocation)).toString());
          }
      } else {
          try {
            // Find out the URL.
            locationURL = wsdlLocation.toURL();
          } catch(Throwable t) {
              throw new IllegalArgumentException((LStr.make("errWsdlImpUriArg", wsdlLocation)).toString());  
          }
      }
      // Start the parsing
      try {
          String temp = locationURL.toExternalForm();
          // Any failure while the emitter runs is printed and rethrown as IllegalArgumentException
          // with errWsdlImpParse.
          emitter.run(temp);
      } catch(Throwable t) {
          t.printStackTrace();
          throw new IllegalArgumentException((LStr.make("errWsdlImpParse", wsdlLocation)).toString());
      } 
      // Returns null when the emitter produced no symbol table or no definition.
      if(emitter.getSymbolTable() != null && emitter.getSymbolTable().getDefinition() != null) {
          return emitter.getSymbolTable().getDefinition();
      }
      return null;
  }
  /**
   *  The method parses the imported and included wsdl and xsd files and adds the resource URIs to an instance
   *  of the array list structure. 
   * @param def
   * @param wsdlLocation
   */
  private void parseIncludedImportedTypes(Definition def, URI wsdlLocation) {
      // WSDL-level imports may point to further WSDLs, so they are followed with hasNestedWsdl
      // true. Imports and includes inside inline schemas are copied without following nested
      // WSDLs.
      if(def.getImports() != null){
          copyIncludedImportedFiles(def.getImports().values(), wsdlLocation, true);
      }
      Types types = def.getTypes();
      if ((types != null) && (types.getExtensibilityElements() != null)) {
          List wsdlTypesElement = def.getTypes().getExtensibilityElements();
          Iterator typesIter = wsdlTypesElement.iterator();
          SchemaImpl typesSchema;
          while (typesIter.hasNext()) {
              Object obj = typesIter.next();
              // Only SchemaImpl elements are examined; other extensibility elements in types are
              // ignored.
              if (obj instanceof com.ibm.wsdl.extensions.schema.SchemaImpl) {
                  typesSchema = (com.ibm.wsdl.extensions.schema.SchemaImpl) obj;
                  Map importsMap = typesSchema.getImports();
                  if (importsMap != null && importsMap.size() > 0) {
                      copyIncludedImportedFiles(importsMap.values(), wsdlLocation, false);
                  }
                  List includesList = typesSchema.getIncludes();
                  if (includesList != null && includesList.size() > 0) {
                      copyIncludedImportedFiles(includesList, wsdlLocation, false);
                  }
              }
          }
      
      }
      
  }
  
  /**
   * Elements are either SchemaReferenceImpl, such as schema includes, or collections, such as the
   * per-namespace lists in an imports map. Each non-empty location is copied. A WSDL import whose
   * location contains ".wsdl", when hasNestedWsdl is true, is parsed and walked recursively before
   * the file itself is copied.
   */
  private void copyIncludedImportedFiles(Collection importsOrIncludesCol, URI impWsdlSrcLocation, boolean hasNestedWsdl) {
      Iterator importsOrIncludesIter = importsOrIncludesCol.iterator();
      String schemaLocationFromWsdl = null ;
      Object obj;
      while (importsOrIncludesIter.hasNext()) {
          
          // Will cover the schema file.
          obj = importsOrIncludesIter.next();
          if (obj instanceof SchemaReferenceImpl) {
              schemaLocationFromWsdl = ((SchemaReferenceImpl)obj).getSchemaLocationURI();
              if (schemaLocationFromWsdl != null && !schemaLocationFromWsdl.equals("")) {
                  copyWsdlReferencedFile(schemaLocationFromWsdl, impWsdlSrcLocation);
              }
          } else if (obj instanceof java.util.Collection) {
            
              // This is to cover the lists of files
              Object obj1 ;
              Iterator importIter = ((java.util.Collection) obj).iterator();
              while (importIter.hasNext()) {
                  obj1 = importIter.next();
                  
                  // if it is a schema file...
                  if (obj1 instanceof com.ibm.wsdl.extensions.schema.SchemaImportImpl) {
                      schemaLocationFromWsdl = ((com.ibm.wsdl.extensions.schema.SchemaImportImpl)obj1).getSchemaLocationURI();
                      if (schemaLocationFromWsdl != null && !schemaLocationFromWsdl.equals("")) {
                          copyWsdlReferencedFile(schemaLocationFromWsdl, impWsdlSrcLocation);
                      }
                  
                  // if it is a referenced wsdl file...
                  } else if (obj1 instanceof com.ibm.wsdl.ImportImpl) {
                      schemaLocationFromWsdl = ((com.ibm.wsdl.ImportImpl)obj1).getLocationURI();

                      // if there is another wsdl file referenced, parse that too... 
                      if (hasNestedWsdl && (schemaLocationFromWsdl != null) && (schemaLocationFromWsdl.indexOf(".wsdl") != -1)){
                          URI uri = null;
                          if (pathIsLocal(schemaLocationFromWsdl)) {
                              // The relative location is resolved against the importing WSDL's
                              // directory. The variable is reassigned, so the copy below receives
                              // the full path.
                              schemaLocationFromWsdl = getFullPathToSourceFileLocation(schemaLocationFromWsdl, impWsdlSrcLocation);
                              uri  = new File(schemaLocationFromWsdl).toURI();
                          }
                          else {
                              try {
                                  // URL and URI errors are printed, not rethrown.
                                  uri = new URL(schemaLocationFromWsdl).toURI();
                              }
                              catch (URISyntaxException e) {
                                  e.printStackTrace();
                              }
                              catch (MalformedURLException e) {
                                  e.printStackTrace();
                              }   
                          }
                          WsdlTargetNamspaceParser parser = new WsdlTargetNamspaceParser();
                          parser.setWsdlLocation(uri);
                          parser.parse() ;
                          Definition def = parser.getMainWsdlDef();
                          if (def != null)
                              parseIncludedImportedTypes(def, uri);
                      }
                      
                      if (schemaLocationFromWsdl != null && !schemaLocationFromWsdl.equals("")) {
                          copyWsdlReferencedFile(schemaLocationFromWsdl, impWsdlSrcLocation);
                      }
                  }
              }
          }
      }
  }
  
  private void copyWsdlReferencedFile(String fileLoc, URI impWsdlSrcLocation) {
   File source = null;
    URL remote = null ;
    if (pathIsLocal(fileLoc) && pathIsLocal(impWsdlSrcLocation.toASCIIString())) {
    // file is local
        fileLoc = getFullPathToSourceFileLocation(fileLoc, impWsdlSrcLocation);
        source = new File(fileLoc); 
        File targetDir = null;
        targetDir = new File(getIncludedImportedFilesTempFolder());
        File targetFile = new File (targetDir + File.separator + getFileName(fileLoc));
          try {
              DirUtils.copy(source , targetDir);
          }
          catch (IOException e) {
              e.printStackTrace();
          }
          // add the Array List of included/imported wsdl/schema files
          m_IncludedImportedFilesURIArray.add(targetFile.toURI());
    } else {
        try {
            if (pathIsLocal(fileLoc)) {
                String wsdlUriString = impWsdlSrcLocation.toASCIIString();
                // The base directory is everything before the last '/' of the importing WSDL's
                // URI.
                String serviceLocation = wsdlUriString.substring(0, wsdlUriString.lastIndexOf("/"));
                String relativeFileLocation = serviceLocation + "/" + fileLoc;
                relativeFileLocation = WsdlUtil.normalize(relativeFileLocation);
                remote = WsdlUtil.getURIFromString(relativeFileLocation).toURL();
            }
            else {
                remote = new URL(fileLoc);
            }
        
            // The local name is the text after the last '/', or the whole location if it has no
            // '/'.
            String fileName = fileLoc.substring(fileLoc.lastIndexOf('/') + 1);
            File targetDir = null;
            targetDir = new File(getIncludedImportedFilesTempFolder());
            File localFile = new File (targetDir + File.separator + fileName);
            
            InputStream in = remote.openStream();
            FileOutputStream out = new FileOutputStream(localFile);
            int oneChar;
            // Copies one byte at a time until read returns -1.
            while ((oneChar = in.read()) != -1) {
                out.write(oneChar);
            }
            in.close();
            out.close();
            // Reached only when the download completed, since any exception skips it.
            m_IncludedImportedFilesURIArray.add(localFile.toURI());
            
        }
           catch(MalformedURLException e) {
               e.printStackTrace();
           }
           catch(IOException e) {
               e.printStackTrace();
           }
    }
                                
               
  }
  
  private boolean pathIsLocal(String path) {
  
      if (path.indexOf("://") != -1) {
          return false ;
      }
      else {
          return true ;
      }
  
  }
  
  private String getFullPathToSourceFileLocation(String currPath, URI impWsdlSrcLocation) {
  
      String parentDirPath= "";
      // A path without ':' is relative and is prefixed with the importing file's parent directory.
      // Anything containing ':', such as "C:\x.xsd" or "file:/x.xsd", is returned unchanged. new
      // File(URI) requires a file URI here.
      if (currPath.indexOf(':') == -1) {
          File file = new File(impWsdlSrcLocation);
          parentDirPath =  file.getParent() == null ? "" : file.getParent();
          return parentDirPath + File.separator + currPath;
      }
      else {
          return currPath;
      }
  
  }
  
  private String getIncludedImportedFilesTempFolder() {
  
      // Creates <rep>/temp once per instance; later calls reuse the same path even if m_fileRep
      // changes.
      if (m_IncludedImportedFilesTempFolder == null) {
          m_IncludedImportedFilesTempFolder = m_fileRep + File.separator +"temp";
          File f = new File(m_IncludedImportedFilesTempFolder);
          if (!f.exists()) f.mkdirs();
      }
      
      return m_IncludedImportedFilesTempFolder;
      
  }
  
  private String  getFileName(String path) {
      // Returns the text after the last platform separator, or the whole string if there is none.
      return path.substring(path.lastIndexOf(File.separatorChar)+1) ;
  }
}

/*
 * Migrates web services from the command line, taking them either from descriptor files or from
 * interfaces stored in a file repository, and hands each one to an InterfaceMigrator. main parses
 * the arguments into local settings and copies them into the migrator. It then tries to set up the
 * configuration output path and the repository, and runs one of two migrate paths: descriptors if
 * -awsiDesc was given, otherwise repository interfaces filtered by -intf. All messages go to one
 * static file-backed reporter, whose grouped buffer is written out at the end. The repository is
 * created lazily and cached in m_rep, so later calls reuse it.
 */
package com.mellano.aif.tools.awsi2jaxws;

import mellano.awsi.generator.WSDescriptor;

import com.mellano.aif.configuration.AifNonpersistentConfigurationAdapter;
import com.mellano.aif.configuration.ConfigurationAdapter;
import com.mellano.aif.configuration.ConfigurationItemSupport;
import com.mellano.aif.configuration.ConfigurationManager;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.GenerationConfiguration;
import com.mellano.aif.genmodel.GenerationModelProvider;
import com.mellano.aif.genmodel.GenerationModelProviderFactory;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;
import com.mellano.aif.tools.awsi2jaxws.report.FileReporter;
import com.mellano.aif.tools.awsi2jaxws.report.Message;
import com.mellano.aif.tools.awsi2jaxws.report.Reporter;
import com.mellano.aif.tools.awsi2jaxws.report.SimpleReporter;
import com.mellano.aif.tools.awsi2jaxws.save.IModelObjectSaver;
import com.mellano.aif.tools.awsi2jaxws.save.ModelObjectSaverFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * This class contains the main Migration methods. It also defines key names.
 * The Main class delegates all migration work to the <code>InterfaceMigrator<code> instance.
 *
 */
public class Main
{
   private static final String SEPARATOR = ":";

   public static final String DEF_REP_PATH = "rep";
   public static final String DEF_SRC_PATH = "src";
   /**
    * Option names are matched case-insensitively. Options that take a value consume the next
    * argument, and list values are split on File.pathSeparator (':' on Unix, ';' on Windows).
    */
   public static final String ARG_AWSI_DESC = "-awsiDesc";
   public static final String ARG_IGNORE_UNSUPPORTED_ELEMENTS = "-ignoreUnsupported";
   public static final String ARG_REP_PATH = "-rep";
   public static final String ARG_OUT_PATH = "-out";
   public static final String ARG_INTF_LIST = "-intf";
   public static final String ARG_HELP = "-help";


   /**
    * Static, so it is shared by every Main instance and by the static initWSDescriptors, which
    * runs before any settings are applied.
    */
   private final static Reporter m_reporter = new FileReporter(new SimpleReporter());
   private InterfaceMigrator m_interfaceMigrator = new InterfaceMigrator();

   /**
    * Cached repository, filled by initFileRepository or setFileRepository and reused by
    * getRepositoryIntfs.
    */
   private FileRepository m_rep = null;

   /**
    * Early returns for help, invalid arguments or a failed descriptor load skip the success
    * message. An exception is reported through the migrator and then rethrown.
    */
   public static void main(String[] args) throws Exception {

      Main main = new Main();

      try {
         WSDescriptor[] descs = null;
         String repPath = DEF_REP_PATH;
         String[] intfIds = null;
         String outPath = DEF_SRC_PATH;
         boolean ignoreUnsupported = false;
         boolean analyzeOnly = false;

         //0. Argument processing
         for (int i = 0; i < args.length; i++) {
            // Help wins as soon as it is reached; the remaining arguments are not checked.
            if (args[i].equalsIgnoreCase(ARG_HELP)) {
               System.out.println(getUsage());
               return;
            }
            if (args[i].equalsIgnoreCase(ARG_AWSI_DESC)) {
               // If a value option is the last argument, args[i] throws
               // ArrayIndexOutOfBoundsException, which the outer catch reports and rethrows.
               i++;
               // Example: "a.xml:b.xml" on Unix loads two descriptors. A second -awsiDesc replaces
               // the first, and a null result means some file failed to load and was already
               // reported.
               descs = initWSDescriptors(args[i].split(File.pathSeparator));
               if (descs == null)
                  return;
            } else if (args[i].equalsIgnoreCase(ARG_IGNORE_UNSUPPORTED_ELEMENTS)){
               ignoreUnsupported = true;
            }  else if (args[i].equalsIgnoreCase(ARG_REP_PATH)){
               i++;
               repPath = args[i];
            } else if (args[i].equalsIgnoreCase(ARG_OUT_PATH)){
               i++;
               outPath = args[i];
            } else if (args[i].equalsIgnoreCase(ARG_INTF_LIST)) {
               i++;
               // These ids are later matched against Interface.getId in getRepositoryIntfs.
               intfIds = args[i].split(File.pathSeparator);
            } else {
               // Any unrecognised token ends the run after printing the error and the usage text,
               // including a stray value after a flag that takes none.
               System.err.println(LStr.make("errInvalidArg", args[i].toString()).toString());
               System.err.println(getUsage());
               return;
            }
         }

         // Settings are applied only after the whole loop, so the order of options on the command
         // line does not matter. analyzeOnly is always passed as false.
         main.m_interfaceMigrator.setRepositoryPath(repPath);
         main.m_interfaceMigrator.setSrcOutPath(outPath);
         main.m_interfaceMigrator.setIgnoreUnsupported(ignoreUnsupported);
         main.m_interfaceMigrator.setAnalyzeOnly(analyzeOnly);
         main.m_interfaceMigrator.setReporter(m_reporter);
         main.m_interfaceMigrator.setMoSaver(ModelObjectSaverFactory.getDefaultSaver());

         // Every exception from configuration or repository setup is swallowed here, so the
         // repository may still be unset. The repository path then retries the setup through
         // getRepositoryIntfs, which throws a fatal exception if it fails.
         try {
            ConfigurationManager mgr = ConfigurationManager.getAifConfigurationManager();
            mgr.setAifConfigurationAdapter(new AifNonpersistentConfigurationAdapter());
            ConfigurationAdapter adapter = mgr.getConfigurationAdapter();

            // The output path is written only when the adapter declares it read-write.
            if (adapter.getOutputPathSupport() == ConfigurationItemSupport.ReadWrite) {
               adapter.setOutputPath(outPath);
            }

            FileRepository rep = main.initFileRepository(repPath);
            main.m_interfaceMigrator.setRepository(rep);

         }catch(Exception e)
         {
            // configuration failures are ignored; migration continues without them
         }

         //1. Migrate all wsdl-descriptors input (if any)
         if (descs != null) {
            //1.1 Migrate Web Services defined by WSDL descriptors (if any)
            main.migrate(descs, repPath, outPath);
         }
         else {
            //1.2. Migrate Web Services defined in LDM repository (if any).
            Interface[] filteredInterfaces = null;
            filteredInterfaces = main.getRepositoryIntfs(intfIds);
            // getRepositoryIntfs never returns null, so this branch is reached with an empty array
            // when no -intf id matches. The error is reported, but the run still ends with the
            // success message.
            if(filteredInterfaces == null || filteredInterfaces.length == 0) {
               m_reporter.reportMessage(new Message(Message.Level.Error, "", LStr.make("errNoInterfacesFound").toString(), null, null));
            } else {
               main.migrate(filteredInterfaces);
            }
         }

         // Buffered grouped messages are written only on this normal path. The exception path
         // rethrows before reaching it.
         if(m_reporter instanceof FileReporter) {
            ((FileReporter)m_reporter).reportGroupedBuff();
         }
      }
      catch(Exception e)
      {
         // reportError goes through the migrator's reporter, which main set to the same static
         // m_reporter.
         main.m_interfaceMigrator.reportError(e.toString(), null, e);
         throw e;
      }

      String msgSuccess = LStr.make("msgMigrationSuccess").toString();
      Message message = new Message(Message.Level.Info, "", msgSuccess, null, null);
      System.out.println(msgSuccess);
      m_reporter.reportMessage(message);
   }

   /**
    * A model provider is built from an empty anonymous GenerationConfiguration on every call. Once
    * m_rep exists, it is returned whatever repPath is passed in.
    */
   private FileRepository initFileRepository(String repPath) throws AIFGenerationException
   {
      GenerationConfiguration config = new GenerationConfiguration()
      {
      };
      GenerationModelProvider modelProvider = GenerationModelProviderFactory.getInstance()
         .createGenerationModelProvider(config);

      if(m_rep == null) {
         m_rep = new FileRepository(repPath, modelProvider);
      }
      return m_rep;
   }

   /**
    * Loads all interfaces from the repository. If the migrator has no repository path, intfs stays
    * null and a fatal exception is thrown. With no ids, everything is returned. Otherwise the
    * result keeps repository order, ignores duplicate ids and drops unknown ones; for example, ids
    * {"A","C"} against [A,B,C] give [A,C].
    */
   protected Interface[] getRepositoryIntfs(String[] interfaceIds) throws AwsiMigrationFatalException {
      Interface[] intfs = null;
      if(m_interfaceMigrator != null && m_interfaceMigrator.getRepositoryPath() != null) {
         if(m_rep == null) {
            try {
               initFileRepository(m_interfaceMigrator.getRepositoryPath());
            } catch(AIFGenerationException e) {
               throw new AwsiMigrationFatalException(e);
            }
         }
         intfs = m_rep.loadAllInterfaces();
      }
      if(intfs == null) {
         throw new AwsiMigrationFatalException(LStr.make("errNoInterfaceFoundInRep").toString());
      }
      if(interfaceIds == null || interfaceIds.length == 0) {
         return intfs;
      }
      HashSet<String> interfaceIdsSet = new HashSet<String>( );
      for (String id : interfaceIds) {
         interfaceIdsSet.add(id);
      }
      List<Interface> retList = new ArrayList<Interface>();
      for (Interface intf : intfs) {
         if(interfaceIdsSet.contains(intf.getId())) {
            retList.add(intf);
         }
      }
      return retList.toArray(Interface.EMPTY_ARRAY);
   }

   /**
    * The repository path also serves as the source output path.
    */
   public void migrate(WSDescriptor[] wsDescs, String repPath) throws RepositoryException, AwsiMigrationException, AIFGenerationException, IOException {
      migrate(wsDescs, repPath, repPath);

   }
   /**
    * Descriptors are migrated in array order with a null interface. The first exception stops the
    * loop and propagates, so later descriptors are not migrated.
    */
   public void migrate(WSDescriptor[] wsDescs, String repPath, String outPath) throws RepositoryException, AwsiMigrationException, AIFGenerationException, IOException {

      m_interfaceMigrator.setSrcOutPath(outPath);
      //For all WSDescriptors - WebServices to migrate
      for(WSDescriptor desc : wsDescs)
      {
         //Migrate (setting repository path to find and to push all migrated objects to)
         m_interfaceMigrator.migrate(desc, null, repPath, m_reporter);
      }
   }

   /**
    * Passes a null descriptor and a null repository path. The first failing interface is reported
    * with that interface and its repository, then wrapped and thrown, which skips the rest.
    */
   public void migrate(Interface[] intfs) throws AwsiMigrationException {
      for(Interface intf : intfs) {
         try {
            m_interfaceMigrator.migrate(null, intf, null, m_reporter);
         }
         catch(Exception e)
         {
            m_reporter.reportMessage(new Message(Message.Level.Error, null, e.toString(), intf, intf.getRepository(), e));
            throw new AwsiMigrationException(e);
         }
      }
   }

   /**
    * Only the migrator's reporter changes. The migrate methods here still pass the static
    * m_reporter explicitly.
    */
   public void setReporter(Reporter reporter)
   {
      m_interfaceMigrator.setReporter(reporter);
   }

   public Reporter getMessageReporter()
   {
      return m_interfaceMigrator.getReporter();
   }

   /**
    * All or nothing: the first file that fails to load is reported and null is returned,
    * discarding descriptors already loaded.
    */
   private static WSDescriptor[] initWSDescriptors(String[] wsdesc_files) {
      WSDescriptor[] wsDescs = new WSDescriptor[wsdesc_files.length];
      for(int i = 0; i < wsdesc_files.length; i++) {
         try {
            wsDescs[i] = WSDescriptor.loadDesc(wsdesc_files[i]);
         } catch (Exception e) {
            m_reporter.reportMessage(new Message(Message.Level.Error, null, e.toString(), null, null, e));
            return null;
         }
      }
      return wsDescs;
   }

   /**
    * Always empty; the matching setter ignores its argument.
    */
   public String getProfileName() {
      return "";
   }

   @Deprecated
   public void setProfileName(String profileName) {
   }


   private static String getUsage()
   {
      return LStr.make("msgAwsi2JAXWSMigrationUsage").toString();
   }

   public void setIgnoreUnsupported(boolean ignore)
   {
      if(m_interfaceMigrator != null) {
         m_interfaceMigrator.setIgnoreUnsupported(ignore);
      }
   }

   public void setMoSaver(IModelObjectSaver modelObjectSaver) {
      if(m_interfaceMigrator != null) {
         m_interfaceMigrator.setMoSaver(modelObjectSaver);
      }
   }

   public void setRepositoryPath(String repRoot) throws IOException {
      if(m_interfaceMigrator != null) {
         m_interfaceMigrator.setRepositoryPath(repRoot);
      }
   }

   /**
    * Also caches the repository in m_rep, so initFileRepository and getRepositoryIntfs reuse it
    * rather than opening a new one.
    */
   public void setFileRepository(FileRepository rep) {
      m_rep = rep;
      if(m_interfaceMigrator != null) {
         m_interfaceMigrator.setRepository(rep);
      }
   }
}

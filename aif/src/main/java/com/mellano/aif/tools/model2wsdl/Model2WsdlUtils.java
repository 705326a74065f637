/*
 * Turns repository interfaces into WSDL files. initFileRep and initIntfArr load interfaces from a
 * file repository whose generation output goes to tmpGenDir, and compileGenCode compiles the .java
 * sources found there. prepareSeiArr yields a versioned SEI class name per interface, and
 * generateWsdl runs WsGen on each name. WsGen writes into a per-interface folder under
 * wsdlsTmpGenDir, from which .wsdl and .xsd files are moved to a folder of the same id under
 * wsdlsGenDir, and that folder is recorded in generatedWsdlDirs. setVersioningHelper has to be
 * called before prepareSeiArr for the helper to reach the generation contexts.
 */
package com.mellano.aif.tools.model2wsdl;

import mellano.core.logging.LogLevel;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.AIFGenerationUtils;
import com.mellano.aif.genmodel.GenerationConfiguration;
import com.mellano.aif.genmodel.GenerationContext;
import com.mellano.aif.genmodel.GenerationMode;
import com.mellano.aif.genmodel.GenerationModelProvider;
import com.mellano.aif.genmodel.GenerationModelProviderFactory;
import com.mellano.aif.genmodel.InterfaceGenerationWrapper;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;
import com.mellano.aif.repository.VersioningHelper;
import com.mellano.aif.util.ClassUtil;
import com.mellano.aif.util.FileUtil;
import com.sun.tools.ws.WsGen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides utility functionality for Model2Wsdl class.
 */
class Model2WsdlUtils {

    /**
     * Command-line flags passed to WsGen: -cp is the class path used to load the SEI, -d the
     * directory for generated output, -r the directory for WSDL and schema resources, -wsdl
     * requests WSDL generation and -verbose adds detailed output.
     */
    public final String ARG_CP =            "-cp";
    public final String ARG_VERBOSE=        "-verbose";
    public final String ARG_SRC_OUT_DIR =   "-d";
    public final String ARG_RESOURCE_OUT_DIR = "-r";
    public final String ARG_WSDL =          "-wsdl";

    /**
     * Parent of the per-interface folders WsGen writes into before their files are moved.
     */
    private File wsdlsTmpGenDir = null;
    /**
     * Final destination, with one subfolder per interface id.
     */
    private File wsdlsGenDir = null;
    /**
     * Holds the generated Java sources and their classes, and serves as both the WsGen class path
     * and its -d output.
     */
    private File tmpGenDir = null;
    /**
     * A file that was copied but could not be deleted; the next move retries the delete before
     * listing files.
     */
    private File fileNotDeleted = null;
    private boolean generateWsdlDoc = false;
    private VersioningHelper versioningHelper = null;
    /**
     * Absolute paths of wsdlsGenDir subfolders, added only after a WsGen run and the move both
     * succeed.
     */
    protected List<String> generatedWsdlDirs = new ArrayList<String>();

    public Model2WsdlUtils (File wsdl_tmp_gen_dir, File wsdls_gen_dir, File tmp_gen_dir) {
        this.wsdlsGenDir = wsdls_gen_dir;
        this.tmpGenDir = tmp_gen_dir;
        this.wsdlsTmpGenDir = wsdl_tmp_gen_dir;
    }

    protected String[] getGeneratedWsdlDirs() {
        return generatedWsdlDirs.toArray(new String[0]);
    }

    protected void setVersioningHelper(VersioningHelper versioningHelper) {
        this.versioningHelper = versioningHelper;
    }

    /**
     * Gathers every .java file under tmpGenDir, recursively, and compiles them, returning the
     * outcome of the last compile run; the result is false when intf_arr is null or empty. An
     * IOException from the scan is logged and rethrown.
     */
    protected boolean compileGenCode(Interface[] intf_arr) throws IOException{

        List<String> srcFilesList = new ArrayList<String>();
        File foundFiles[] = null;
        boolean successfulComp = false;
        if(intf_arr != null){
            for(Interface intf : intf_arr){
                try {
                    foundFiles = ClassUtil.deepScanOfDir(tmpGenDir, ".java");
                } catch (IOException e) {
                    Model2Wsdl.LOGGER.log(LogLevel.SEVERE, e.getMessage(), e);
                    Model2Wsdl.LOGGER.log(LogLevel.SEVERE, LStr.make("expDirReadProblem").toString());
                    throw e;
                }
                if(foundFiles != null){
                    for(File file : foundFiles){
                        srcFilesList.add(file.getAbsolutePath());
                    }
                    String[] srcFiles = srcFilesList.toArray(new String[0]);
                    successfulComp = ClassUtil.compileGeneratedArtifacts(srcFiles);
                }
            }
        }
        return successfulComp;
    }

    /**
     * Extracts the short name of the SEI class which was generated from passed intf
     * argument. In case package segments separated by dots ('.') are
     * included in sei class name, only the part after the last dot is returned,
     * e.g. SimpleCalculatorSei, otherwise, the SEI class
     * short and full name will be the same.
     * @param intf Interface object expressing the Interface for which class name
     * is extracted
     * @return The short name of the SEI class for passed intf.
     */
    private String getSeiShortClsName(Interface intf) {
        String seiSourceName;
        InterfaceGenerationWrapper intfGenWrapper = new InterfaceGenerationWrapper(intf, null);
        GenerationContext ctx = new GenerationContext(null);
        seiSourceName = AIFGenerationUtils.getSeiClassName(intfGenWrapper, ctx);
        // With no dot, lastIndexOf gives -1, so substring(0) keeps the whole name; for
        // a.b.SimpleCalculatorSei the last dot is at index 3 and SimpleCalculatorSei is kept.
        int lastDot = seiSourceName.lastIndexOf(".");
        seiSourceName = seiSourceName.substring(lastDot + 1);
        return seiSourceName;
    }
    protected void cleanup(String dir_path) {
        FileUtil.deleteTempFile(dir_path);
    }

    /**
     * Returns one SEI class name per interface, in the order of intf_arr, which must not be null.
     * Each name is computed in versioned mode with the helper last passed to setVersioningHelper,
     * or with null if none was set.
     */
    protected String[] prepareSeiArr(Interface[] intf_arr) {

        ArrayList<String> jwsArrList = new ArrayList<String>();
        InterfaceGenerationWrapper intfGenWrapper = null;
        GenerationContext ctx = null;
        String jwsClsName = null;

        for(Interface intf : intf_arr){
            intfGenWrapper = new InterfaceGenerationWrapper(intf, null);
            ctx = new GenerationContext(null);
            ctx.setGenerationMode (GenerationMode.VERSIONED);
            ctx.setVersioningHelper(versioningHelper);
            jwsClsName = AIFGenerationUtils.getSeiClassName(intfGenWrapper, ctx);
            jwsArrList.add(jwsClsName);
        }
        return jwsArrList.toArray(new String[0]);
    }

    /**
     * Runs WsGen in-process for one SEI class and publishes its output under wsdlsGenDir/intf_id.
     * For intf_id Calc with verbose off, the arguments are -cp T -d T -r W/Calc -wsdl sei_class,
     * where T is tmpGenDir and W is wsdlsTmpGenDir, so the SEI must already be compiled into
     * tmpGenDir. Any Throwable from WsGen or the move is logged and rethrown, and the folder is
     * then not added to generatedWsdlDirs.
     */
    protected void generateWsdl(String sei_class, String intf_id, boolean verbose) throws Throwable{
        ArrayList<String> argsList = new ArrayList<String>();
        String[] args = null;
        String tmpWsdlGenDirIntfIdPath = wsdlsTmpGenDir.getAbsolutePath()+ File.separator + intf_id;
        File wsdlsTmpGenDirIntfId = new File(tmpWsdlGenDirIntfIdPath);

        // Created up front so that the -r target exists and the later listFiles on it does not
        // return null.
        wsdlsTmpGenDirIntfId.mkdirs();

        argsList.add(ARG_CP);
        argsList.add(tmpGenDir.getAbsolutePath());
        argsList.add(ARG_SRC_OUT_DIR);
        argsList.add(tmpGenDir.getAbsolutePath());
        argsList.add(ARG_RESOURCE_OUT_DIR);
        argsList.add(tmpWsdlGenDirIntfIdPath);
        argsList.add(ARG_WSDL);
        if(verbose){
            argsList.add(ARG_VERBOSE);
        }
        argsList.add(sei_class);
        args = argsList.toArray(new String[0]);
        Model2Wsdl.LOGGER.log(LogLevel.DEBUG, "Executing WsGen with following arguments: " + arrayToString(args, " "));
        try {
            WsGen.doMain(args);
            moveWsdlAndSchema(intf_id, wsdlsTmpGenDirIntfId);
            String wsdlDirPath = wsdlsGenDir.getAbsolutePath() + File.separator + intf_id;
            Model2Wsdl.LOGGER.log(LogLevel.INFO, LStr.make("msgWsdlGenDir", wsdlDirPath, intf_id).toString());
            generatedWsdlDirs.add(wsdlDirPath);
        } catch(Throwable e) {
            Model2Wsdl.LOGGER.log(LogLevel.SEVERE, e.getMessage(), e);
            Model2Wsdl.LOGGER.log(LogLevel.SEVERE, LStr.make("expWsdlGenFailed").toString());
            throw e;
        }
    }

    /**
     * Copies every .wsdl file and then every .xsd file from tmp_wsdl_gen_dir into
     * wsdlsGenDir/intf_id, deleting each source after its copy. When a delete fails, the file is
     * kept in fileNotDeleted; only the latest such file is kept.
     */
    private void moveWsdlAndSchema(String intf_id, File tmp_wsdl_gen_dir) throws IOException {
        File newDir = new File(wsdlsGenDir, intf_id);
        // mkdir creates only the last level, so wsdlsGenDir itself has to exist already.
        newDir.mkdir();
        if(fileNotDeleted != null){
            fileNotDeleted.delete();
        }
        File[] wsdlArr = tmp_wsdl_gen_dir.listFiles(new WsdlFilenameFilterImpl());
        File[] schemaArr = tmp_wsdl_gen_dir.listFiles(new SchemaFilenameFilterImpl());
        File newFile = null;
        for(File file : wsdlArr){
            newFile = new File(newDir.getAbsoluteFile() + File.separator + file.getName());
            if(!moveFile(file, newFile)){
                fileNotDeleted = file;
            }
        }
        for(File file : schemaArr){
            newFile = new File(newDir.getAbsoluteFile() + File.separator + file.getName());
            if(!moveFile(file, newFile)){
                fileNotDeleted = file;
            }
        }
    }

    /**
     * Joins the elements with the delimiter and adds none at the end: {"-cp", "/tmp"} with " "
     * gives "-cp /tmp", and an empty array gives an empty string.
     */
    private String arrayToString(String [] array, String delimiter) {
        StringBuilder arTostr = new StringBuilder();
        if(array.length > 0){
             arTostr.append(array[0]);
             for (int i=1; i < array.length; i++){
                arTostr.append(delimiter);
                arTostr.append(array[i]);
             }
        }
        return arTostr.toString();
    }

    protected FileRepository initFileRep(String rep_dir) throws AIFGenerationException {

        FileRepository fileRepository = null;

        GenerationConfiguration config = new GenerationConfiguration () {

        };
        config.setOutputDir(tmpGenDir.getAbsolutePath());
        GenerationModelProvider modelProvider = GenerationModelProviderFactory.getInstance()
                .createGenerationModelProvider(config);
        fileRepository = new FileRepository(rep_dir, modelProvider);
        // The repository is attached to the configuration only after the provider has been created
        // from it, because the repository constructor needs that provider.
        config.setRepository(fileRepository);
        return fileRepository;
    }


    /**
     * A null intf_ids loads every interface; otherwise each id is loaded in order, so duplicate
     * ids give duplicate entries. A null file_rep yields an empty array, and a RepositoryException
     * from any load ends the whole call.
     */
    protected Interface[] initIntfArr(FileRepository file_rep, String[] intf_ids)
            throws RepositoryException {

        Interface[] intfArr = null;
        if (intf_ids == null && file_rep != null) {
            intfArr = file_rep.loadAllInterfaces();
        } else {
            ArrayList<Interface> intfList = new ArrayList<Interface>();
            if (intf_ids != null && file_rep != null) {
                for(String intfID : intf_ids){
                    intfList.add(file_rep.loadInterface(intfID));
                }
            }
            intfArr = intfList.toArray(new Interface[0]);
        }
        return intfArr;
    }

    private class WsdlFilenameFilterImpl implements FilenameFilter{

        public boolean accept(File dir, String name) {

            if (name.endsWith(".wsdl")) {
                return true;
            } else {
                return false;
            }
        }
    }

    private class SchemaFilenameFilterImpl implements FilenameFilter{

        public boolean accept(File dir, String name) {

            if (name.endsWith(".xsd")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Copies source_file to dest_file, then deletes source_file and returns whether that delete
     * worked. FileOutputStream truncates an existing destination, so a file of the same name is
     * overwritten. Both channels are closed in finally, and an IOException during the copy
     * propagates before the delete, which leaves the source in place.
     */
    private boolean moveFile(File source_file, File dest_file) throws IOException {

        FileChannel source = null;
        FileChannel destination = null;
        if (!dest_file.exists()) {
            dest_file.createNewFile();
        }
        try {
            source = new FileInputStream(source_file).getChannel();
            destination = new FileOutputStream(dest_file).getChannel();
            destination.transferFrom(source, 0, source.size());
        }
        finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
        boolean success = source_file.delete();
        return success;
    }
}

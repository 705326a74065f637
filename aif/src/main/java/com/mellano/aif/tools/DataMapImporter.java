package com.mellano.aif.tools;

import mellano.core.logging.ConsoleHandler;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.DataMapReader;
import com.mellano.aif.datamodel.DataMapWriter;
import com.mellano.aif.datamodel.OmdObject;
import com.mellano.aif.datamodel.SOM;
import com.mellano.aif.datamodel.postmapping.SnapDataMap;
import com.mellano.aif.event.ProgressEventDispatcher;
import com.mellano.aif.repository.FileRepository;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class imports .dat data map files into a file repository.
 * From the command line, one or more .dat files (-dat) and the target
 * repository (-rep) are mandatory, a package name (-package) is optional.
 * Furthermore this class supports a dispatcher for progress events.
 */
public class DataMapImporter extends ProgressEventDispatcher {

    // directory with .dat files
    private File m_directory = null;

    // target repository where to store the .dat files
    private FileRepository m_rep = null;

    // optional package name to be included in the DataMap names
    private String m_packageName = null;

    // units to be used for progress events
    private int m_progressUnits = 0;

    // alternative to m_directory: used if the .dat files are contained in
    //    different locations
    private File[] datFiles = null;

    /**
     * parses command line arguments and imports all .dat files
     *
     * @param args String[] the command line arguments
     */
    public static void main(String[] args) {

        List<File> datFileList = new ArrayList<File>();
        String pkgName = null;
        FileRepository rep = null;

        // add console handler as root handler
        Logger.addRootHandler(new ConsoleHandler());

        // parse command line args and ensure that all mandatory args exist
        for (int i = 0; i < args.length; i++) {
            File datFile = null;
            // A switch given as the last argument, with no value after it, is ignored, and so are
            // unknown arguments. A missing .dat file is only a warning; it is left out of the
            // import.
            if ("-dat".equals(args[i]) && i + 1 < args.length) {
                datFile = new File(args[i + 1]);
                if (!datFile.exists()) {
                    log(LStr.make("wrnDatNotExist",
                            datFile.toString()).toString());
                } else {
                    datFileList.add(datFile);
                }
                // Skip the value that was just used so it is not read as a switch.
                i = i + 1;
            } else if ("-rep".equals(args[i]) && i + 1 < args.length) {
                // -dat can be repeated and adds files, while a later -rep or -package replaces the
                // earlier one.
                rep = new FileRepository(args[i + 1]);
                i = i + 1;
            } else if ("-package".equals(args[i]) && i + 1 < args.length) {
                pkgName = args[i + 1];
                i = i + 1;
            }
        }

        // an invalid package name parameter stops import
        if (pkgName != null && pkgName.length() > 0 &&
            !pkgName.matches("[a-zA-Z0-9_\\.]*")) {
                // usage() exits the process, so the checks below and the import never run with bad
                // arguments. An empty package name passes and means no prefix.
                log(LStr.make("errInvPackageName", pkgName).toString());
                usage();
        }

        if (rep == null) {
            log(LStr.make("errNoFileRep").toString());
            usage();
        }

        if (datFileList.isEmpty()) {
            log(LStr.make("errNoDatFile").toString());
            usage();
        }

        // import .dat files into repository using optional package name
        DataMapImporter importer = new DataMapImporter(null, pkgName, rep);
        // With an explicit file list the null directory is never listed.
        importer.setDatFiles(datFileList.toArray(new File[datFileList.size()]));

        try {
            String msg = importer.importMaps();
            log(msg);
        } catch (Exception e) {
            log(LStr.make("errImportFailed").toString());
            e.printStackTrace();
            // A failed import also ends with status 1, after the stack trace is printed.
            System.exit(1);
        }
    }

    /**
     * instantiates a new data map importer
     *
     * @param directory File directory where the .dat files are stored
     * @param packageName String optional package name as part of the DataMap
     *   name
     * @param rep FileRepository the target repository to store the DataMaps
     */
    public DataMapImporter(File directory, String packageName,
                                                     FileRepository rep) {
        m_directory = directory;
        m_rep = rep;
        m_packageName = packageName;
    }

    /**
     * Returns the number of units used for progress events
     * @return  int 10 units for each .dat file
     */
    public int getProgressUnits() {
        // This call also sets m_progressUnits, which importMaps splits into phases. If it is not
        // called first, every progress step is 0. For example, 3 files give 30 units: reading gets
        // 30/5=6, so 2 per file, and writing gets (30/10)*8=24.
        m_progressUnits = getDatFilesToImport().length * 10;
        return m_progressUnits;
    }

    /**
     * performs the file import
     *
     * @return String a summary message of the import
     * @throws Exception if import fails
     */
    public String importMaps() throws Exception {

        String msg = "";

        // import only .dat files directly contained in import directory
        //  do not search through the directory hierarchy
        File[] datFiles = getDatFilesToImport();
        int numDatFiles = datFiles.length;

        // 20% of the progress units are used for loading
        int readUnits = m_progressUnits / 5;

        DataMapReader reader = new DataMapReader(true, m_rep, true);
        Map<String, String> apmDatFiles = new HashMap<String, String>();
        Map<String, String> invalidDatFiles = new HashMap<String, String>();
        List<String> duplicateDMapFiles = new ArrayList<String>();

        // first load all .dat files into som
        int filesProcessed = 0;
        DataMapReader.InvalidObject obj;

        for (File file : datFiles) {
            // The loop body only runs when numDatFiles > 0, so this never divides by zero. Integer
            // division drops remainders: 20 units over 3 files gives 4/3=1 per file.
            setProgress(readUnits / numDatFiles,
                    LStr.make("msgDMImportLoadFile",
                            file.getName()).toString());
            // Auto-conversion files are copied unchanged as .avmp into the repository root. They
            // are not loaded, so the package prefix and the write step do not apply to them.
            if (reader.isAutoConversion(file.getAbsolutePath())) {
                String fileName = file.getName();
                if (fileName.length() > 4) {
                    int extIndex = fileName.lastIndexOf(".dat");
                    String avmpFileName = fileName.substring(0, extIndex)
                        + ".avmp";
                    File toFile = new File(m_rep.getRoot(), avmpFileName);
                    // An existing .avmp is never overwritten; it is only reported as a duplicate.
                    if (toFile.exists()) {
                        duplicateDMapFiles.add(toFile.getName());
                    } else {
                        copyFile(file, toFile);
                        filesProcessed++;
                    }
                }
            } else {
                // Files holding an invalid object are not loaded. Only the NOT_SUPPORTED ones are
                // listed in the summary message.
                obj = reader.searchInvalidObject(file.getAbsolutePath());
                if (obj != null) {
                    if (obj.getType() == DataMapReader.InvalidObject.EnumType.NOT_SUPPORTED) {
                        apmDatFiles.put(file.getName(), obj.getClassName());
                    } else if (obj.getType()
                            == DataMapReader.InvalidObject.EnumType.NOT_VALID) {
                        invalidDatFiles.put(file.getName(), obj.getClassName());
                    }
                } else {
                    // The count covers loaded and copied files only; skipped and invalid files are
                    // excluded.
                    reader.load(file);
                    filesProcessed++;
                }
            }

        }

        // get all snap DataMaps and prepend package name, if it was supplied
        SOM som = reader.getSOM();
        List<OmdObject> allDataMaps = som.getObjects(SnapDataMap.class);

        if (m_packageName != null && m_packageName.length() > 0) {
            for (int i = 0; i < allDataMaps.size(); i++) {
                SnapDataMap dMap = (SnapDataMap) allDataMaps.get(i);
                String oldName = dMap.getObjName();
                // Renaming happens before the write loop, so the written maps carry the prefix.
                // For example, package "a.b" and map "Order" become "a.b.Order", and the directory
                // a/b is created under the root.
                String newName = m_packageName + "." + oldName;
                dMap.setObjName(newName);
            }
            File packageDir = new File(m_rep.getRoot(),
                m_packageName.replace('.', File.separatorChar));
            if (!packageDir.exists()) {
                packageDir.mkdirs();
            }
        }

        // now write all gathered snap DataMaps again as .dat files in the
        //    target repository; uses 80% of total units
        int writeUnits = (m_progressUnits / 10) * 8;
        for (int i = 0; i < allDataMaps.size(); i++) {
            SnapDataMap dMap = (SnapDataMap) allDataMaps.get(i);
            setProgress(writeUnits / allDataMaps.size(),
                LStr.make("msgDMImportWriteDataMap",
                          dMap.getName()).toString());
            File dMapFile = m_rep.getBaseDataMapFile(dMap.getId());
            // Existing data map files are kept as they are and reported as duplicates instead of
            // being replaced.
            if (dMapFile.exists()) {
                duplicateDMapFiles.add(dMapFile.getName());
            } else {
                DataMapWriter datWriter = new DataMapWriter();
                datWriter.saveDatFile(dMap, dMapFile);
            }
        }

        msg += LStr.make("msgNumDatFilesImported",
                         Integer.valueOf(filesProcessed));

        // assemble info message
        // list files containing APM DataMaps
        if (apmDatFiles.size() > 0) {
            msg += LStr.make("msgDMImportAPMFiles1").toString();
            Set<String> fileNames = apmDatFiles.keySet();
            Iterator<String> it = fileNames.iterator();
            while (it.hasNext()) {
                String fileName = it.next();
                String objectName = apmDatFiles.get(fileName);
                msg += "  - " + fileName + " (" + objectName + ")\n";
            }
            msg += LStr.make("msgDMImportAPMFiles2").toString();
        }
        // list existing DataMaps
        if (duplicateDMapFiles.size() > 0) {
            msg += LStr.make("msgDMImportDuplicates").toString();
            Iterator<String> it = duplicateDMapFiles.iterator();
            while (it.hasNext()) {
                String dMapName = it.next();
                msg += "  - " + dMapName + "\n";
            }
        }

        return msg;
    }

    /**
     * This function allows to set the list of .dat files to import. If this is
     * not called, the list is fetched by the .dat files in the directory
     * supplied to the constructor (not searching subdirectories).
     * @param files File[] the .dat files to import
     */
    public void setDatFiles(File[] files) {
        datFiles = files;
    }

    /**
     * returns all .dat files contained directly in the directory
     *  supplied to the constructor (not searching subdirectories)
     * @return File[]
     */
    private File[] getDatFilesToImport() {
        if (datFiles == null) {
            // The list is built lazily and cached in datFiles, so later calls and importMaps see
            // the same array.
            datFiles = m_directory.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // Accepts names ending in ".dat" and longer than four characters, so a bare
                    // ".dat" is excluded. The match is case-sensitive, so ".DAT" is excluded too.
                    return ((name.length() > 4) && (name.lastIndexOf(".dat")
                            + 4 == name.length()));
                }
            });
        }
        return datFiles;
    }

    /**
     * copies a file
     *
     * @param fromFile File
     * @param toFile File
     * @throws Exception
     */
    private void copyFile(File fromFile, File toFile)
                                    throws Exception {
        BufferedInputStream in =
                new BufferedInputStream(new FileInputStream(fromFile));
        BufferedOutputStream out =
                new BufferedOutputStream(new FileOutputStream(toFile));
        byte[] buffer = new byte[4060];
        int b = in.read(buffer);
        // read returns -1 at end of stream; only the b bytes actually read are written.
        while (b >= 0) {
            out.write(buffer, 0, b);
            b = in.read(buffer);
        }

        in.close();
        out.close();
    }

    /**
     * prints out command line usage message and terminates
     */
    private static void usage() {
        log(LStr.make("wrnDMImportUsage").toString());
        // Exit status 1 stops main here, so no import runs after a usage message.
        System.exit(1);
    }

    /**
     * logging function
     *
     * @param msg the message to log
     */
    private static void log(String msg) {
        System.out.println(msg);
    }
}

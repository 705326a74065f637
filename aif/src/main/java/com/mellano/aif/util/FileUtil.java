/*
 * Filesystem helpers for the generation tooling: recursive delete, copy and zip of files and
 * directory trees, regex-based scanning of directories and zip archives, and building output,
 * repository, temporary and consumer-library locations. Deletion rests on contentSet, which
 * gathers a sorted set of the files and, optionally, the directories under a root; rm then retries
 * non-empty directories until their children are gone. copyDir walks a tree breadth-first and
 * hands each file to the channel-based copyFile, while zipFile recurses through zipFile0 to write
 * entries with slash-separated relative paths. The scanning methods share one FilenameFilter from
 * getNameFilter, in which an include pattern takes precedence over an exclude pattern.
 * createFileRepository ties default directories to a generation configuration and provider before
 * returning a FileRepository.
 */
package com.mellano.aif.util;

import com.mellano.aif.consumer.jaxws.JaxWsProxy;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.GenerationConfiguration;
import com.mellano.aif.genmodel.GenerationModelProvider;
import com.mellano.aif.genmodel.GenerationModelProviderFactory;
import com.mellano.aif.repository.FileRepository;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.axis.utils.ClassUtils;

public class FileUtil {

    /**
     * Name of the tools archive that loadToolsClass looks up under the JDK lib directory; it can
     * be overridden through the tools.jar system property.
     */
    public final static String TOOLS_JAR = System.getProperty("tools.jar", "tools.jar");
    public final static String TMP_DIR = System.getProperty("java.io.tmpdir");

    /**
     * Folder under the output directory that holds generated consumer jars, with one subfolder per
     * vendor, or AWSI_LIB when no vendor is given.
     */
    public final static String CONSUMER_GEN_LIB = "ws_consumer_libs";

    public final static String AWSI_LIB = "awsi";

    /**
     * Jar name prefixes chosen by getConsumerJarPrefix: awsi_ for no vendor, and wls_ and was_ for
     * the matching JaxWsVendor values.
     */
    public final static String AWSI_JAR_PREFIX = "awsi_";

    public final static String WLS_JAR_PREFIX = "wls_";

    public final static String WAS_JAR_PREFIX = "was_";
    
    /**
     * Folder names that createDefaultDir appends to user.dir when no explicit output or repository
     * path is supplied; these statics are not final, so changing them affects every later call.
     */
    public static String DEFAULT_OUT_FOLDER_NAME = "gen";

    public static String DEFAULT_REP_FOLDER_NAME = "rep";
    
    /**
     * Deletes a file or a whole directory tree and returns true only if every delete call
     * succeeded; a missing target counts as success. Entries come from contentSet in sorted path
     * order, so a parent comes before its children; a non-empty directory is moved to the back of
     * the work list and retried after its contents are removed. The loop stops at the first failed
     * delete and leaves the remaining entries in place.
     */
    public static boolean rm(File target) throws IOException
    {
        if (!target.exists()) {
            return true;
        }
        
        SortedSet allFilesSet = FileUtil.contentSet(target, true);
        ArrayList all = new ArrayList();
        all.addAll(allFilesSet);
        
        boolean canBeCompleted = true;
        while (!all.isEmpty() && canBeCompleted) {
            File entry = (File)all.remove(0);
            // A directory that still has children is requeued, so at this point only files and
            // empty directories reach delete().
            if (!entry.isFile() && 
                (!entry.isDirectory() || entry.list().length != 0)) {
                // Directory non empty, need to delete the leaves first
                all.add(entry);
                continue;
            }

            // delete this entry and finilize the status
            canBeCompleted &= entry.delete();
        }
        
        return canBeCompleted;
    }

    /**
     * Recursively collects the target and everything beneath it into a TreeSet ordered by File's
     * natural path comparison, so /a sorts before /a/b. A non-directory yields a one-element set
     * if it exists and an empty set otherwise; directories are added only when dirsIncluded is
     * true. A null listing, as for an unreadable directory, is treated as empty.
     */
    public static SortedSet contentSet(File target, boolean dirsIncluded)
        throws IOException {
        SortedSet set = new TreeSet();

        if (!target.isDirectory()) {
            if (target.exists()) {
                set.add(target);
            }

            return set;
        }

        if (dirsIncluded) {
            set.add(target);
        }

        File[] entries = target.listFiles();
        int len = entries == null ? 0 : entries.length;

        for (int i = 0; i < len; i++) {
            set.addAll(contentSet(entries[i], dirsIncluded));
        }

        return set;
    }
    
    /**
     * Best-effort removal of a temporary folder: any exception from rm is swallowed, and if the
     * tree was not fully removed, the root is registered with deleteOnExit instead.
     */
    public static void deleteTempFile(String tmpFolder) {
        boolean deleted = false;
        File f = new File(tmpFolder);
        if (f != null && f.exists()) {
            try {
                deleted = FileUtil.rm(f);
            } catch (Throwable th) {
            }

            if (!deleted) {
                f.deleteOnExit();
            }
        }
    }

    /**
     * Loads a class from the JDK tools archive through a new URLClassLoader whose parent is Axis's
     * default class loader. java.home is normalised by dropping one trailing separator and then a
     * trailing jre segment, so a java.home of /opt/jdk/jre resolves the archive in the lib folder
     * under /opt/jdk.
     */
    public static Class loadToolsClass(String clazzName) throws Exception {
        Class clazz = null;

        String jHome = System.getProperty("java.home");
        if (jHome.charAt(jHome.length() - 1) == File.separatorChar) {
            jHome = jHome.substring(0, jHome.length() - 1);
        }
        if (jHome.endsWith("jre")) {
            jHome = jHome.substring(0, jHome.length() - 3);
        }
        
        String toolsJar = jHome + File.separatorChar +
                                  "lib" + File.separatorChar +
                                  FileUtil.TOOLS_JAR;

        File toolsJarFile = new File(toolsJar);
        URLClassLoader ucl = new URLClassLoader(new URL[] {toolsJarFile.toURL()},
                                                ClassUtils.getDefaultClassLoader());

        clazz = ucl.loadClass(clazzName);

        return clazz;
    }

    public static File copyFileInto(URI sourceFileName, String targetDirName)
        throws IOException {
        // - create target file name
        
        File dummyFile = 
            new File(sourceFileName.toURL().getFile());    
        String fileName = dummyFile.getName();
        fileName = fileName.replace('?', '.');

        File targetFile = new File(targetDirName, fileName);

        copyFile(sourceFileName.toURL().openStream(), targetFile);
        
        return targetFile;
    }
        
    /**
     * Streams all bytes from the given input into targetFile, creating missing parent directories
     * first; the output is flushed and closed and the given input stream is closed once the last
     * read returns.
     */
    public static void copyFile(InputStream sourceFileIS, File targetFile) 
        throws IOException {
        File targetParent = targetFile.getParentFile();
        if (targetParent != null) {
            targetParent.mkdirs();
        }
        else {
            // Our targetFile has no parent, let's get
            // absolute file path
            targetFile = targetFile.getCanonicalFile();
        }

        BufferedInputStream bis = new BufferedInputStream(sourceFileIS);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(targetFile));
        byte[] buffer = new byte[8192];
        int hasBeingRead = -1;
        while ((hasBeingRead = bis.read(buffer)) > 0) {
            bos.write(buffer, 0, hasBeingRead);
        }
        bos.flush();
        bos.close();
        bis.close();
    }

    /**
     * Copies one file into another with a single FileChannel.transferFrom of the source's full
     * size; copyDir uses it for each file it meets, and a null source or target returns without
     * doing anything.
     */
    public static void copyFile(File sourceFile, File targetFile) 
        throws IOException
    {
        if (sourceFile == null || targetFile == null) {
            return; // nothing to do
        }
        
        // We suppose that it's a file to a file,
        // so we don't consider the case when the targetFile is a
        // directory and so on
        targetFile.getParentFile().mkdirs();
        
        FileInputStream fis = null;
        FileOutputStream fos = null;
        
        try {
            FileChannel in = (fis = new FileInputStream(sourceFile)).getChannel();
            FileChannel out = (fos = new FileOutputStream(targetFile)).getChannel();
            
            // NIO
            out.transferFrom(in, 0, in.size());
        }
        finally {
            // Each close is wrapped on its own, so a failure closing the input still lets the
            // output be closed.
            try {
                fis.close();
            } catch (Throwable th) {}
            
            try {
                fos.close();
            } catch (Throwable th) {}
        }
    }
    
    
    /**
     * Copies a directory tree breadth-first. leftToHandle is a FIFO queue of canonical source
     * paths, and sourceToTargetMap maps each source directory to its target directory; the entry
     * is added when the parent directory is expanded. A file is dequeued only after its parent was
     * expanded, so its parent's target is already in the map when the file is copied.
     */
    public static void copyDir(File sourceDir, File targetDir) 
        throws IOException {
        // create target directory
        targetDir.mkdirs();
        
        ArrayList<File> leftToHandle = new ArrayList<File>();
        Map<File, File> sourceToTargetMap = new HashMap<File, File>(); 
        File source = sourceDir.getCanonicalFile();
        // We suppose that the initial pair of directories exist
        sourceToTargetMap.put(source, targetDir);
        do {
            if (source.isDirectory()) {
                // retrieve the counterpart
                File counterPart = sourceToTargetMap.get(source);
                // get all children
                File[] sons = source.listFiles();
                int len = sons == null ? 0 : sons.length;
                for (int i = 0; i < len; i++) {
                    // Canonical paths keep the map keys consistent with the canonical parent
                    // lookup used when a file is copied.
                    File son = sons[i].getCanonicalFile();
                    leftToHandle.add(son);
                    // for directory creates a new counterpart
                    if (son.isDirectory()) {
                        File sonsCounterpart = new File (counterPart, son.getName());
                        sourceToTargetMap.put(son, sonsCounterpart);
                    }
                }
            }
            else {
                // It is a  file, let's get its parent as we suppose
                // that alle other hierarhy has been processed
                File counterPartDir = 
                    sourceToTargetMap.get(source.getParentFile().getCanonicalFile());
                // Target subdirectories are created only here, when a file inside them is copied,
                // so empty source subdirectories are not recreated.
                counterPartDir.mkdirs();
                File targetFile = 
                    new File(counterPartDir, source.getName());
                copyFile(source, targetFile);
            }
            
            // Get the next one from the queue
            source = !leftToHandle.isEmpty() ? 
                leftToHandle.remove(0) : null;
        }
        while (source != null);
    }
    
    /**
     * Creates and returns outFolder/ws_consumer_libs/<vendor enum name>, or
     * outFolder/ws_consumer_libs/awsi when vendorType is null.
     */
    public static File createConsumerGenLib(File outFolder, JaxWsProxy.JaxWsVendor vendorType) {
        File target = null;
        
        File lib = new File(outFolder, CONSUMER_GEN_LIB);
        if (vendorType != null) {
            target = new File(lib, vendorType.name());
        }
        else {
            target = new File(lib, AWSI_LIB);
        }
        
        target.mkdirs();
        
        return target;
    }

    /**
     * Returns dirPath as a File, or user.dir joined with suffix when dirPath is null; nothing is
     * created on disk.
     */
    public static File createDefaultDir(String dirPath, String suffix) {
        if (dirPath == null) {
            dirPath = System.getProperty("user.dir") + 
                File.separatorChar + suffix; 
        }
        
        File retFile = new File(dirPath);
        
        return retFile;
    }
    
    /**
     * Builds a FileRepository rooted at repDir (or user.dir/rep) and makes sure that directory and
     * the output directory (or user.dir/gen) exist. The configuration gets the output path before
     * the provider is created from it, and gets the repository only afterwards, because the
     * repository needs that provider to be constructed.
     */
    public static FileRepository createFileRepository(String repDir, File outDirFile)
        throws AIFGenerationException {
        File repDirFile = FileUtil.createDefaultDir(repDir, DEFAULT_REP_FOLDER_NAME);

        if (outDirFile == null) {
            outDirFile = FileUtil.createDefaultDir(null, DEFAULT_OUT_FOLDER_NAME);
        }

        // Create directories if needed
        repDirFile.mkdirs();
        outDirFile.mkdirs();

        GenerationConfiguration config = new GenerationConfiguration() {};
        config.setOutputDir(outDirFile.getPath());

        // Get instance of factory
        GenerationModelProviderFactory genModelProviderFac =
            GenerationModelProviderFactory.getInstance();

        //Get instance of generation model provider
        GenerationModelProvider genModelProvider =
            genModelProviderFac.createGenerationModelProvider(config);
        FileRepository rep = new FileRepository(repDirFile.getPath(), genModelProvider);
        config.setRepository(rep);
        
        return rep;
    }

    public static File createOutDirFile(String outDir) {
        File outDirFile = FileUtil.
            createDefaultDir(outDir, DEFAULT_OUT_FOLDER_NAME);
        return outDirFile;
    }
    
    
    /**
     * Cuts the name at the first dot, so archive.tar.gz gives archive; a name that starts with a
     * dot, such as .profile, is returned whole because pos must be above 0.
     */
    public static String getFileNameNoExt(File f) {
        String name = f.getName();
        int pos = name.indexOf('.');
        if (pos > 0) {
            name = name.substring(0, pos);
        }
        return name;
    }
    
    /**
     * Returns destDir/<prefix><intf_id>_consumer.jar, for example wls_Order_consumer.jar for
     * vendor WLS and id Order; the vendor folder is created, but the jar file is not.
     */
    public static File createConsumerJarFile(
        String intf_id, File outFolder, JaxWsProxy.JaxWsVendor vendorType) {
        File destDir = FileUtil.createConsumerGenLib(outFolder, vendorType);
        String prefix = getConsumerJarPrefix(vendorType);
        String name = prefix + intf_id + "_consumer.jar";
        File jarFile = new File(destDir, name);
        return jarFile;
    }

    private static String getConsumerJarPrefix(JaxWsProxy.JaxWsVendor vendorType) {
        if (vendorType == null) {
            return AWSI_JAR_PREFIX;
        }
        else if (vendorType.equals(JaxWsProxy.JaxWsVendor.WLS)) {
            return WLS_JAR_PREFIX;    
        }
        else if (vendorType.equals(JaxWsProxy.JaxWsVendor.WAS)) {
            return WAS_JAR_PREFIX;    
        }
        // Any other vendor gets no prefix.
        return "";
    }
    
    public static File createTempFolder() {
        File tmp = new File(getTempFolder());
        tmp.mkdirs();
        return tmp;
    }
    
    public static String getTempFolder() {
        // String.valueOf turns a missing java.io.tmpdir property into the text null rather than a
        // null reference.
        return getTempFolder(String.valueOf(System.getProperty("java.io.tmpdir")));
    }

    
    /**
     * Removes one trailing separator and appends tmp_aif_<currentTimeMillis>, so /tmp/ and /tmp
     * both give /tmp/tmp_aif_<millis>; two calls in the same millisecond return the same path.
     */
    public static String getTempFolder(String parent) {
        if (parent.charAt(parent.length()-1) == File.separatorChar) {
            parent = parent.substring(0, parent.length()-1);
        }
        
        return new StringBuilder(parent).append(
               File.separatorChar + "tmp_aif_")
               .append(System.currentTimeMillis()).toString();
    }

    /**
     * Recursively lists the canonical paths under dir whose simple names pass the include/exclude
     * filter; returns null when dir is null or not a directory.
     */
    public static String[] scanDir(
        File dir, String includes, String excludes) {
        return scanDirInner(
                dir, null, includes, excludes);
    }
    
    /**
     * Returns the full names of non-directory zip entries whose last path segment passes the
     * shared name filter, or null when the archive cannot be opened. Only the simple name is
     * matched; the parent part is passed to the filter just as a File.
     */
    public static String[] scanArchive(
            File archive, String includes, String excludes) {
            ZipFile zip = null;
            try {
                zip = new ZipFile(archive);
            }
            catch (Throwable th) {
            }
            
            if (zip == null) return null;
            
            ArrayList<String> matchechingEntriesList = new ArrayList<String>();
            Enumeration<?extends ZipEntry> entries = zip.entries();
            FilenameFilter filter = getNameFilter(includes, excludes);
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry)entries.nextElement();
                if (entry.isDirectory()) continue;
                String entryPath = entry.getName();
                File entryFile = new File(entryPath);
                File dir = entryFile.getParentFile();
                String name = entryFile.getName();
                if (filter.accept(dir, name)) {
                    matchechingEntriesList.add(entryPath);
                }
            }
            try {
                zip.close();
            }
            catch (Throwable th) {
            }
            
            String[] result = matchechingEntriesList.toArray(new String[0]);
            return result;
        }
    
    private static String[] scanDirInner(
        File dir, List<String> list, String includes, String excludes) {
        FilenameFilter javaFilter = getNameFilter(includes, excludes);
        return scanDirInner(dir, list, excludes, javaFilter);
    }

    /**
     * Builds the filter shared by the scan methods. Each pattern is a whole-name regular
     * expression tested with String.matches. A non-empty includes wins and excludes is then
     * ignored; excludes alone accepts the names that do not match it; with neither pattern,
     * nothing is accepted. For example, includes .*\.java accepts Foo.java but not Foo.javax.
     */
    protected static FilenameFilter getNameFilter(final String includes, final String excludes) {
        FilenameFilter javaFilter = new FilenameFilter() {

            public boolean accept(File f, String name) {
                if (includes != null && 
                    includes.length() > 0) {    
                    return name.matches(includes);
                }
                else if (excludes != null && 
                         excludes.length() > 0) {
                    return !name.matches(excludes);
                }

                return false;
            }
        };
        return javaFilter;
    }

    /**
     * Adds the canonical paths of the entries in dir accepted by filter to list, then recurses
     * into each entry passed by dirFilter, sharing one list so the returned array covers the whole
     * tree. Directories whose names pass filter are listed too. Returns null when dir is null or
     * not a directory, and skips paths whose canonicalisation throws.
     */
    public static String[] scanDirInner(final File dir, List<String> list, final String excludes,
                                         FilenameFilter filter) {
        if (dir == null || !dir.isDirectory()) {
            return null;
        }
        if (list == null) {
            list = new ArrayList<String>();
        }
        FilenameFilter dirFilter =
            new FilenameFilter() {
            public boolean accept(File f, String name) {
                if (excludes != null) {
                    // f is the directory being listed, not the entry, so this accepts every entry
                    // whose name does not match excludes; file entries handed to the recursive
                    // call return null at its first check and add nothing.
                    return !name.matches(excludes) && f.isDirectory();
                }
                
                return f.isDirectory();
            }
        };
        
        File[] matchedSources = dir.listFiles(filter);
        if (matchedSources != null) {
            for (File srcFile : matchedSources) {
                try {
                    list.add(srcFile.getCanonicalPath());
                } catch (Exception ignore) {
                    // Ignore
                }
            }
        }
        
        File[] subDirs = dir.listFiles(dirFilter);
        int size = (subDirs != null) ? subDirs.length : 0;
        for (int i = 0; i < size; i++) {
            scanDirInner(subDirs[i], list, excludes, filter);
        }
        
        return list.toArray(new String[0]);
    }    
    
    /**
     * Writes source into a new zip at dest, creating dest's parent folders. A single file becomes
     * one entry named after the file; for a directory, the root name is left out, so dir/a.txt and
     * dir/sub/b.txt become the entries a.txt and sub/b.txt.
     */
    public static void zipFile(File source, File dest) throws IOException {

        File parent = dest.getParentFile();
        if (parent != null) parent.mkdirs();
        
        ZipOutputStream out = 
            new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dest))); 
        
        try {
            zipFile0(source.isDirectory() ? null : source.getName(), source, out);
        }
        finally {
            out.flush();
            out.close();
        }
    }
    
    /**
     * Walks the tree depth-first and joins entry names with '/' whatever the platform separator.
     * Each file is copied through a 1024-byte buffer, and its entry is closed even if reading
     * fails; empty directories produce no entries.
     */
    private static void zipFile0(String path, File source, ZipOutputStream out) 
        throws IOException {
        if (source.isDirectory()) {
            File[] files = source.listFiles();
            for (int i = 0; i < files.length; i++) {
                String path0 = files[i].getName();
                if (path != null) {
                    path0 = path + '/' + path0;
                }
                zipFile0(path0, files[i], out); // recursive
            }
        } 
        else {
            BufferedInputStream in = null;
            byte[] data = new byte[1024];
            in = new BufferedInputStream(new FileInputStream(source), data.length);
            out.putNextEntry(new ZipEntry(path));   
            try {
                int count;
                while ((count = in.read(data, 0, data.length)) != -1) {
                    out.write(data, 0, count);
                }
            }
            finally {
                out.closeEntry();
                in.close();
            }
        }
    }
}

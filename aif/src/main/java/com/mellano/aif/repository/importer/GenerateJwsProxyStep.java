/*
 * Builds JAX-WS proxy classes for each vendor in the importing context and bundles them into that
 * vendor's consumer jar. For each vendor, process finds the service-side and client-side stub
 * classes in the temporary consumer jar by annotation and has the generator write proxy sources
 * for each model interface into the shared temporary generation folder. It then compiles those
 * sources with the in-process JDK compiler and appends the resulting files to the temporary jar.
 * The patched jar is moved to its final location and registered on the context. move and copy
 * handle the file replacement, and move keeps a backup so that a failed copy can restore the
 * previous target.
 */
package com.mellano.aif.repository.importer;

import com.mellano.aif.LStr;
import com.mellano.aif.consumer.jaxws.JaxWsProxy;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.exception.CodeGenerationException;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.AIFGenerationUtils;
import com.mellano.aif.genmodel.GenerationConfiguration;
import com.mellano.aif.genmodel.GenerationContext;
import com.mellano.aif.genmodel.WSProxyJaxWSGenerator;
import com.mellano.aif.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import javax.jws.WebService;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;
import javax.xml.ws.WebServiceClient;

/**
 * Holds no fields; every input and output passes through the WSDLImportingContext handed to
 * process.
 */
public class GenerateJwsProxyStep implements ImporterStep
{
    /**
     * Handles vendors one at a time and stops at the first failure. Each check throws, so a
     * missing jar or folder, a missing stub, or a failed generation, compile or pack ends the
     * whole step and leaves later vendors unprocessed. Vendors handled earlier keep their final
     * jars registered on the context.
     */
    @Override
    public void process(WSDLImportingContext ctx) throws AIFGenerationException, CodeGenerationException
    {
        List<JaxWsProxy.JaxWsVendor> vendors = ctx.getVendorList();
        Iterator<JaxWsProxy.JaxWsVendor> iterator = vendors.iterator();
        while (iterator.hasNext())
        {
            JaxWsProxy.JaxWsVendor vendor = iterator.next();
            // The temporary jar must come from an earlier step. After a successful move it has
            // already been deleted by move; if packing fails, the finally block below deletes it.
            File consumerJar = ctx.getTempConsumerGeneratedJar(vendor);
            if (consumerJar == null) 
            {
                throw new CodeGenerationException(LStr.make(
                        "errVendorConsumerJarMissing", vendor.toString()).toString());
            }

            // Checked per vendor because generation, compilation and packing all read and write
            // this folder.
            if (ctx.getTempGenFolder() == null ||
                    !ctx.getTempGenFolder().exists()) 
            {
                throw new CodeGenerationException(
                        LStr.make("errWsdlImpInvFoldLoc",
                                ctx.getTempGenFolder() == null ? "null"
                                        : ctx.getTempGenFolder()).toString());
            }

            Class serviceStub = null, clientStub = null;
            try 
            {
                // In JAX-WS generated code, @WebService marks the port interface and
                // @WebServiceClient the Service subclass. Each scan returns the first match in jar
                // order, so a jar with several ports yields only the first.
                serviceStub = findServiceStub(consumerJar, WebService.class);
                clientStub = findServiceStub(consumerJar, WebServiceClient.class);
            } 
            catch (MalformedURLException e) 
            {
                throw new CodeGenerationException(LStr.make(
                        "errVendorStubClassIsNotFound", vendor.toString())
                        .toString(), e);
            } 
            catch (IOException e) 
            {
                throw new CodeGenerationException(LStr.make(
                        "errVendorStubClassIsNotFound", vendor.toString())
                        .toString(), e);
            }
            // findServiceStub returns null rather than throwing when no class carries the
            // annotation, so absence is checked here.
            if (serviceStub == null || clientStub == null) 
            {
                throw new CodeGenerationException(LStr.make(
                        "errVendorStubClassIsNotFound", vendor.toString())
                        .toString());
            }

            List<String> generatedProxies = new ArrayList<String>();
            // Proxies for all model interfaces go into the same folder. An IOException, such as
            // failing to resolve the canonical path, aborts the vendor with a
            // CodeGenerationException that carries only the exception text.
            Interface[] interfaces = ctx.getResult().getModelInterfaceArray();
            for (Interface intf : interfaces)
            {
                try
                {
                    final String outDir = ctx.getTempGenFolder().getCanonicalPath();
                    String generatedProxy = generateWsProxy(intf, outDir, serviceStub, vendor, clientStub);
                    if (generatedProxy == null || generatedProxy.length() == 0)
                    {
                        throw new AIFGenerationException(LStr.make("errWsProxyClassIsNull").toString());
                    }
                    generatedProxies.add(generatedProxy);
                }
                catch(IOException e)
                {
                    throw new CodeGenerationException(e.toString());
                }
            }

            // Must run before packing, because packGeneratedProxyClass only collects the _WSProxy
            // files already on disk; without compilation the jar would get sources but no class
            // files.
            compileGeneratedArtifacts(ctx.getTempGenFolder(), consumerJar, vendor);
            try
            {
                packGeneratedProxyClass(consumerJar, ctx.getTempGenFolder(), ctx, vendor);
                // FileUtil derives the final location from the interface id, the AIF root folder
                // and the vendor. move then replaces any existing file there, keeping a backup
                // until the copy succeeds.
                File finalConsumerJar = FileUtil.createConsumerJarFile(ctx.getInterfaceId(), ctx.getAifRootFolder(), vendor);
                move(consumerJar, finalConsumerJar);
                ctx.addConsumerGeneratedJar(vendor, finalConsumerJar);
            }
            catch (FileNotFoundException e)
            {
                throw new AIFGenerationException(LStr.make("errWsProxyClassPacking").toString());                
            } 
            catch (IOException e)
            {
                throw new AIFGenerationException(LStr.make("errWsProxyClassPacking").toString());                
            }
            finally
            {
                if (consumerJar != null && consumerJar.exists()) 
                {
                    try 
                    {
                        consumerJar.delete();
                    } catch (Throwable ignore) 
                    {
                    }
                }
            }
        }

        // Sets no successor step, so the context carries no further step after this one.
        ctx.setNextStep(null);
    }

    /**
     * Wraps outDir in an anonymous GenerationConfiguration that overrides only getOutputDir, runs
     * the generator and returns the first path it reports. A generator with no output throws here,
     * so callers never receive null from this method.
     */
    protected String generateWsProxy(final Interface intf, final String outDir, Class stub, 
            JaxWsProxy.JaxWsVendor vendor, Class clientStub) throws AIFGenerationException
    {
        final GenerationContext genContext = new GenerationContext(new GenerationConfiguration()
        {
            @Override
            public String getOutputDir()
            {
                return outDir;
            }
        });
        final WSProxyJaxWSGenerator generator = new WSProxyJaxWSGenerator(vendor, genContext, intf, stub, clientStub);
        generator.generate();
        
        if (generator.getOutputFiles() != null && generator.getOutputFiles().length > 0)
        {
            return generator.getOutputFiles()[0];
        }
        
        throw new AIFGenerationException(LStr.make("errWsProxyClassIsNull").toString());
    }

    /** Scans the consumer jar file for a class carrying the given annotation.
     */
    protected Class findServiceStub(File consumerJar, Class annotationClass) throws MalformedURLException, IOException
    {
        // With parent delegation, lookups go to this class's own loader first, then to each
        // context classpath entry in order, and to the consumer jar last, so stub classes can
        // resolve the JAX-WS and vendor types they reference.
        final URL consumerJarURL = consumerJar.toURI().toURL();
        ClassLoader currentLodaer = getClass().getClassLoader();
        AIFGenerationUtils.keepContextClassPath();
        String[] classpath = AIFGenerationUtils.getContextClassPath();
        List<URL> urls = new ArrayList<URL>();
        for (String path : classpath)
        {
            // A classpath element that cannot be turned into a URL is skipped silently instead of
            // ending the scan.
            try
            {
                urls.add(new File(path).toURI().toURL());
            }
            catch(Throwable e)
            {
            }
        }
        urls.add(consumerJarURL);
        URLClassLoader urlClassLoader = new URLClassLoader(urls.toArray(new URL[0]), currentLodaer);

        final JarInputStream jarInputStream = new JarInputStream(new FileInputStream(consumerJar));
        for (JarEntry entry = jarInputStream.getNextJarEntry(); entry != null; entry = jarInputStream.getNextJarEntry())
        {
            final String entryName = entry.getName();
            // Both separator styles become dots. For example, pkg/sub/Foo.class becomes
            // pkg.sub.Foo.class and then pkg.sub.Foo once the suffix is dropped. Entries not
            // ending in .class, such as resources, are skipped.
            String className = entryName.replace("/", ".").replace("\\", ".");
            try
            {
                if (className.endsWith(".class"))
                {
                    className = className.replace(".class", "");
                }
                else
                {
                    continue;
                }
                // A class the loader cannot find only skips that entry; the loop then goes on with
                // the next entry in stored order.
                final Class cls = urlClassLoader.loadClass(className);
                Annotation webServiceAnnotation = cls.getAnnotation(annotationClass);
                if (webServiceAnnotation == null)
                {
                    continue;
                }
                return cls;
            }
            catch(ClassNotFoundException ignore)
            {
            }
        }
        // Reached when no class entry carries the annotation; process turns this into
        // errVendorStubClassIsNotFound.
        return null;
    }
    
    /**
     * Collects, recursively under outFolder, every file whose name contains _WSProxy, which covers
     * the compiled classes and also the .java sources beside them. These are appended to the
     * consumer jar in place. Entry names are paths relative to outFolder, so the folder layout
     * must mirror the package layout.
     */
    protected void packGeneratedProxyClass(final File consumerJar, File outFolder, WSDLImportingContext ctx, JaxWsProxy.JaxWsVendor vendor) 
            throws FileNotFoundException, IOException, AIFGenerationException
    {
        final String[] classFilesStr = scanJavaSources(outFolder, null, "_WSProxy", null);
        WsdlImporter.logInfo(LStr.make("msgWsdlImportAddingClassesToJar", 
                (Object[])classFilesStr).toString());
        
        final File[] classFiles = new File[classFilesStr.length];
        int index = 0;
        for (String classFile : classFilesStr)
        {
            classFiles[index] = new File(classFile);
            index++;
        }
        
        try
        {
            // scanJavaSources returns canonical paths, so the canonical folder path is a prefix of
            // each one and stripping its length leaves the relative path.
            addFilesToJar(classFiles, outFolder.getCanonicalPath(), consumerJar, ctx, vendor);
        }
        catch(FileNotFoundException e)
        {
            throw new AIFGenerationException(LStr.make("errWsProxyClassIsNull").toString(), e);
        }
        catch(IOException e)
        {
            throw new AIFGenerationException(LStr.make("errWsProxyClassIsNull").toString(), e);
        }
    }
    
    /**
     * Rebuilds the jar in a sibling file named after it plus .tmp. Existing entries are copied
     * first, then each file is appended, and the temporary file replaces the original only after
     * every stream has closed. A failure before that move leaves the original jar as it was.
     */
    private void addFilesToJar(final File[] filesArray, final String outDirStr, final File consumerJar, 
            WSDLImportingContext ctx, JaxWsProxy.JaxWsVendor vendor) throws FileNotFoundException, IOException
    {
        final File tempJarFile = new File(consumerJar.getCanonicalFile() + ".tmp");
        final JarOutputStream tempStream = new JarOutputStream(new FileOutputStream(tempJarFile));
        final JarFile jarFile = new JarFile(consumerJar); 
        // Stays true until every close in the try has succeeded. The finally block closes
        // resources only while it is true, so a failure inside move does not close them a second
        // time.
        boolean exceptionWasThrownOnStreamsClose = true;
        // Holds file streams from the add loop that are still open, so the finally block can close
        // any that an exception left behind.
        List<FileInputStream> nonClosedStreams = new ArrayList<FileInputStream>();
        try
        {
            byte buffer[] = new byte[1024];
            int len = 0;
            
            // copy all existing entries
            Enumeration<JarEntry> entries = jarFile.entries();
            while(entries.hasMoreElements())
            {
                JarEntry currentEntry = entries.nextElement();
                // The entry read from the original jar still records its old compressed size.
                // Resetting it to -1 lets JarOutputStream compute the size afresh, because
                // recompression can give a different value, and a mismatch makes the stream reject
                // the entry.
                currentEntry.setCompressedSize(-1);
                tempStream.putNextEntry(currentEntry);
                InputStream currentEntryStream = jarFile.getInputStream(currentEntry);
                while ((len = currentEntryStream.read(buffer)) != -1)
                {
                    tempStream.write(buffer, 0, len);
                }
                currentEntryStream.close();
                currentEntryStream = null;
            }
            
            FileInputStream fileAddIns = null;
            for (File fileToAdd : filesArray)
            {
                try
                {
                    // open the file
                    fileAddIns = new FileInputStream(fileToAdd);
                    nonClosedStreams.add(fileAddIns);
                    String fullProxyPath = fileToAdd.getPath();
                    // With outDirStr /tmp/gen and file /tmp/gen/pkg/Foo_WSProxy.class, the
                    // substring is /pkg/Foo_WSProxy.class. Separators become / (this matters on
                    // Windows), and the leading slash is dropped, giving the entry
                    // pkg/Foo_WSProxy.class.
                    String releativeProxyPath = 
                            fullProxyPath.substring(outDirStr.length())
                            .replace(File.separatorChar, '/');
                    if (releativeProxyPath.startsWith("/"))
                    {
                        releativeProxyPath = releativeProxyPath.substring(1);
                    }
                    JarEntry proxyEntry = new JarEntry(releativeProxyPath);
                    // Add archive entry to the jar file
                    tempStream.putNextEntry(proxyEntry);

                    len = fileAddIns.read(buffer);
                    while (len != -1)
                    {
                        tempStream.write(buffer, 0, len);
                        len = fileAddIns.read(buffer);
                    }
                    fileAddIns.close();
                    nonClosedStreams.remove(fileAddIns);
                } 
                catch (Exception e)
                {
                    // A failure on one file goes to WsdlImporter.handleError, and the loop moves
                    // on to the next file. This includes a name already present in the jar, which
                    // makes putNextEntry throw.
                    WsdlImporter.handleError(e);
                } 
            }
            // finish writes the jar's central directory. jarFile is closed before move overwrites
            // the original it was reading from.
            tempStream.finish();
            tempStream.flush();
            tempStream.close();
            jarFile.close();
            exceptionWasThrownOnStreamsClose = false;
            move(tempJarFile, consumerJar);
        }
        finally
        {
            if (exceptionWasThrownOnStreamsClose)
            {
                jarFile.close();
                tempStream.close();
                for (FileInputStream fis : nonClosedStreams) 
                {
                    if (fis != null)
                    {
                        fis.close();
                    }    
                }
            }
        }
    }

    /**
     * Copies the content of from into to and then deletes from. If to exists, it is first copied
     * to a temporary backup in the same folder. If the copy fails, the backup is copied back,
     * removed, and the failure rethrown: Errors, RuntimeExceptions and IOExceptions as they are,
     * anything else wrapped in an IOException.
     */
    protected void move(File from, File to) throws IOException 
    {
        File bakFile = null;
        if (to.exists()) 
        {
            bakFile = File.createTempFile(to.getName(), "", to
                    .getParentFile());
            copy(to, bakFile);
        }
        try
        {
            copy(from, to);
            from.delete();
        } 
        catch (Throwable th) 
        {
            // try to restore the previous state
            try
            {
                // Failures of the restore are ignored so that the original failure is the one
                // reported.
                copy(bakFile, to);
            }
            catch (Throwable ignore) 
            {
            }
            if (bakFile != null) 
            {
                bakFile.delete();
            }
            if (th instanceof Error) 
            {
                throw (Error)th;
            }
            else if (th instanceof RuntimeException) 
            {
                throw (RuntimeException)th;
            }
            else if (th instanceof IOException)
            {
                throw (IOException)th;
            }
            throw new IOException(th);
        } 
        finally 
        {
            // The backup is deleted on every outcome, and errors from this cleanup are ignored.
            try
            {
                bakFile.delete();
            }
            catch (Throwable ignore) 
            {
            }
        }        
    }

    /**
     * Transfers from.length() bytes starting at offset 0 through file channels. FileOutputStream
     * opens to without append, so existing content is truncated. force(true) writes content and
     * metadata to disk before closing.
     */
    protected void copy(File from, File to) throws IOException 
    {
        WsdlImporter.logInfo(LStr.make("msgWsdlImportCopyFile", 
                from, to).toString());
        FileChannel inCh = null, ouCh = null;
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try 
        {
            inputStream = new FileInputStream(from);
            inCh = inputStream.getChannel();
            outputStream = new FileOutputStream(to);
            ouCh = outputStream.getChannel();
            inCh.transferTo(0, from.length(), ouCh);
            ouCh.force(true);
            inCh.close();
            ouCh.close();
        } 
        finally 
        {
            // Closing a stream also closes its channel. Errors here are ignored so they cannot
            // hide an exception from the try block.
            try 
            {
                inputStream.close();
            } catch (Throwable ignore) 
            {
            }
            try
            {
                outputStream.close();
            } catch (Throwable ignore) 
            {
            }
        }
    }
    
    /**
     * Compiles every source under outdirFile whose name contains _WSProxy.java with the system JDK
     * compiler, passing only file names, so each class file lands next to its source, where
     * packGeneratedProxyClass looks for it. CLASSPATH and java.class.path are swapped during the
     * run and restored in the finally block, to an empty string where none was set.
     */
    protected void compileGeneratedArtifacts(File outdirFile, File consumerJar, JaxWsProxy.JaxWsVendor vendor) throws CodeGenerationException 
    {
        AIFGenerationUtils.keepContextClassPath();
        String classpath = System.getProperty("aif.artifactgen.cp");
        final String oldClasspath = System.getProperty("CLASSPATH", "");
        final String oldJavaClasspath = System.getProperty("java.class.path", "");
        String consumerJarUrl = null;
        try
        {
            consumerJarUrl = consumerJar.getCanonicalPath();
        } 
        catch (IOException e1)
        {
            throw new CodeGenerationException(LStr.make(
                    "errVendorConsumerJarMissing", vendor.toString()).toString(), e1);                  
        }
        // For example, with aif.artifactgen.cp set to a.jar and the consumer jar at /tmp/c.jar,
        // the value becomes a.jar:/tmp/c.jar on Unix-like systems, with ; as the separator on
        // Windows.
        classpath += File.pathSeparatorChar + consumerJarUrl;
        System.setProperty("CLASSPATH", classpath);
        System.setProperty("java.class.path", classpath);
        try
        {
            JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
            String[] srcFiles = scanJavaSources(outdirFile, null, "_WSProxy.java", "");
            WsdlImporter.logInfo(LStr.make("msgWsdlImportCompileSources", (Object[])srcFiles).toString());
            // A null result (outdirFile is not a directory) and an empty one both mean there is
            // nothing to compile.
            boolean hasSources = (srcFiles != null) ? srcFiles.length > 0 : false;
            if (!hasSources)
            {
                throw new CodeGenerationException(LStr.make("errWsProxyClassIsNull").toString());                               
            }
            // run returns 0 on success. With null streams, compiler diagnostics go to the standard
            // output and error streams.
            boolean compilationOk = compiler.run(null, null, null, srcFiles) == 0;
            if (!compilationOk)
            {
                throw new CodeGenerationException(LStr.make("errWsProxyClassCompilationFailed", 
                        (Object[])srcFiles).toString());                               
            }
        }
        finally
        {
            System.setProperty("CLASSPATH", oldClasspath);
            System.setProperty("java.class.path", oldJavaClasspath);
        }
    }
    
    /**
     * Walks dir depth first, adding to the shared list the canonical path of each entry whose name
     * contains includes, and returns the whole list as an array. Returns null when dir is null or
     * not a directory; otherwise the array may be empty. Paths that fail to canonicalize are
     * dropped.
     */
    private String[] scanJavaSources(final File dir, List<String> list, final String includes, final String excludes) {
        if (dir != null && dir.isDirectory()) 
        {
            if (list == null)
            {
                list = new ArrayList<String>();
            }
            final FilenameFilter javaFilter = new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String name)
                {
                    // This is a substring test, not a suffix test. _WSProxy.java matches
                    // Foo_WSProxy.java only, while _WSProxy matches both Foo_WSProxy.java and
                    // Foo_WSProxy.class.
                    if (name.contains(includes)) 
                    {
                        return true;
                    }
                    return false;
                }
            };
            final FilenameFilter dirFilter = new FilenameFilter() 
            {
                @Override
                public boolean accept(File f, String name) 
                {
                    return f.isDirectory();
                }
            };
            File matchedSources[] = dir.listFiles(javaFilter);
            if (matchedSources != null)
            {
                for (File srcFile : matchedSources) 
                {
                    try
                    {
                        list.add(srcFile.getCanonicalPath());
                    }
                    catch (Exception ignore)
                    {
                        
                    }
                }
            }
            File subDirs[] = dir.listFiles(dirFilter);
            int size = (subDirs != null) ? subDirs.length : 0;
            for (int i = 0; i < size ; i++) 
            {
                // The recursive call fills the same list, so its return value is not needed. A
                // call on an entry that is not a directory returns null and leaves the list
                // unchanged.
                scanJavaSources(subDirs[i], list, includes, excludes);
            }
            return list.toArray(new String[0]);
        }
        return null;
    }
    
}

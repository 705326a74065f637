/*
 * Static helpers for class loading, class path handling, file scanning and in-process compilation.
 * getCombinedLoader turns the context class path from AIFGenerationUtils, plus tools.jar on
 * request, into a URLClassLoader, and getCombinedClasspath flattens that loader's URLs back into a
 * path string. deepScanOfDir finds files by extension, and compileGeneratedArtifacts compiles such
 * files with the system Java compiler after setting class path properties from aif.artifactgen.cp.
 * setSystemClasspath and compileGeneratedArtifacts change JVM-wide system properties, which every
 * other reader of those properties in the process then sees.
 */
package com.mellano.aif.util;

import com.mellano.aif.genmodel.AIFGenerationUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

public class ClassUtil {
    
    private static final String         SYSPROP_JAVA_CLASS_PATH             = "java.class.path";
    
    /** 
     * Locates and returned the class identified by className argument. The method will use 
     * the loader which was used to load this class,
     * if it fails then it will use the  current Thread loader.
     * 
     * @param className the name of the class to locate
     * @return a class identified by className argument
     * @throws ClassNotFoundException in case the class cannot be found.
     */
    public static Class<?> safeForName ( String className
            
    ) throws ClassNotFoundException {
        
        Class cls = null;
        
        ClassLoader currentCl = ClassUtil.class.getClassLoader();
        
        try{
            
            // initialize is false, so the class's static initializers do not run here; a
            // ClassNotFoundException from the context loader attempt propagates to the caller.
            cls = Class.forName(className, false, currentCl );
            
        }catch(ClassNotFoundException e){
            
            currentCl = Thread.currentThread().getContextClassLoader();

            cls = Class.forName(className, false, currentCl );
        }
        
        return cls;
    }
    
    /**
     * Sets java.class.path and returns its previous value so the caller can restore it. With
     * append, a current value of a.jar and a classpath of b.jar give a.jar:b.jar on Unix; a null
     * or empty current value means classpath is set as given.
     */
    public static final String setSystemClasspath(String classpath, boolean append) {
        String currentCp = System.getProperty(SYSPROP_JAVA_CLASS_PATH);
        if(append && currentCp != null && !currentCp.isEmpty() ) {
        classpath = currentCp + File.pathSeparatorChar + classpath;
        }
        System.setProperty(SYSPROP_JAVA_CLASS_PATH, classpath);
        return currentCp;
    }
    
    public static boolean isVoid(Class cls) {
        // A null class counts as void.
        return cls == null || cls == void.class || cls == Void.class;
    }

    /**
     * Converts a type to its class: a class is returned as is, a
     * parameterized type is converted to its raw class.
     * 
     * @param type
     *            the type to be converted
     * @return the class or raw class, or null if neither can be determined
     */
    public static Class toClass(final Type type) {
        if (type instanceof Class) {
            return (Class)type;
        }
        else if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType)type;
            Type rt = pt.getRawType();
            // A raw type that is not a Class, and types such as type variables, wildcards or
            // generic arrays, fall through to null.
            if (rt instanceof Class) {
                return (Class)rt;
            }
        }
        return null;
    }

    /**
     * Null or empty entries are skipped, a failed canonicalization keeps the raw path, and an
     * entry whose URL cannot be built is dropped. The new loader has ClassUtil's own loader as its
     * parent and asks it first.
     */
    public static URLClassLoader getCombinedLoader(boolean addToolsJar) {
        String[] path = AIFGenerationUtils.getContextClassPath();
        ArrayList<URL> urlsList = new ArrayList<URL>();
        URLClassLoader ucl;
        int len = path == null ? 0 : path.length;
        for(int i=0; i < len; i++) {
            String entryPath = path[i];
            if(entryPath == null || "".equals(entryPath)) {
                continue;
            }
            File pathFile = new File(entryPath);
            try {
                pathFile = pathFile.getCanonicalFile();
            }
            catch(Throwable ex) {
                // ignored ...
            }
            URL url = null;
            try {
                url = pathFile.toURI().toURL();
            }
            catch(Throwable ex) {
                // ignored
            }
            if(url != null) {
                urlsList.add(url);
            }
        }
        
        if(addToolsJar) {
            try {
                String javaHome = System.getProperty("java.home");
                File javaHome_dir = new File(javaHome).getCanonicalFile();
                // When java.home is a jre folder inside a JDK, tools.jar sits in the JDK's lib, so
                // /opt/jdk/jre leads to /opt/jdk/lib/tools.jar. A missing jar or any error leaves
                // it out.
                if("jre".equals(javaHome_dir.getName())) {
                    javaHome_dir = javaHome_dir.getParentFile();
                }
                File libsDir = new File(javaHome_dir, "lib");
                File toolsJar = new File(libsDir, "tools.jar");
                if(toolsJar.exists()) {
                    URL toolsJarURL = toolsJar.toURI().toURL();
                    urlsList.add(toolsJarURL);
                }
            }
            catch(Throwable e) {
                // tools jar could not be added
            }
        }
        
        URL[] urlsArr = urlsList.toArray(new URL[0]);

        ClassLoader localCL = ClassUtil.class.getClassLoader();
        ucl = URLClassLoader.newInstance(urlsArr, localCL);
        return ucl;
    }

    public static String getCombinedClasspath(boolean addToolsJar) {
        
        URLClassLoader urlCl = getCombinedLoader(addToolsJar);
        
        if(urlCl == null) {
            return "";
        }
        
        URL[] cpUrls = urlCl.getURLs();
        String res = toString(cpUrls);

        return res;
    }

    /**
     * Each URL becomes a path followed by the path separator, the last one included, so two
     * existing files give /a.jar:/b.jar: on Unix. File URLs to existing files become absolute
     * paths, other URLs keep their external form, and null URLs are skipped.
     */
    private static String toString(URL[] urls) {
        int len = urls == null ? 0 : urls.length;
        StringBuilder sb = new StringBuilder();
        for(int i=0; i < len; i++) {
            URL url = urls[i];
            if(url == null) {
                continue;
            }
            String protocol = url.getProtocol();
            String path = null;
            try {
                // prefer the local file path when the URL points to an existing file
                if("file".equalsIgnoreCase(protocol)) {
                    File f = new File(url.toURI());
                    if(f != null && f.exists()) {
                        path = f.getAbsolutePath();
                    }
                }
                
                if(path == null) {
                    path = url.toExternalForm();
                    if(!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                        path = url.toExternalForm();
                        if(path == null) {
                            path = URLDecoder.decode(path, "UTF-8");
                        }
                    }
                }
            }
            catch(Throwable ex) {
                System.err.println("Warning: failed to decode: " + path);
            }
            sb.append(path).append(File.pathSeparator);
        }
        return sb.toString();
    }

    /**
     * Returns all the .jar files under the given directory, including those
     * in nested sub directories.
     *
     * @param dir A File pointing to a directory (required).
     */
    public static File[] deepScanOfDir(final File dir) throws IOException {
        return deepScanOfDir(dir, ".jar");
    }

    /**
     * Breadth-first search: the loop index walks leftToScan while subfolders are appended to it,
     * so files come out level by level. The filter keeps directories and files whose names end
     * with ext, compared case-sensitively. A folder whose listFiles returns null, such as a plain
     * file passed as dir, adds nothing.
     */
    public static File[] deepScanOfDir(final File dir, final String ext) throws IOException {
        
        FileFilter filter = new FileFilter(){

            public boolean accept(File pathname) {
                if(!pathname.isDirectory() && !pathname.getName().endsWith(ext)){
                    return false;
                }
                return true;
            }
        };

        // (the leftToScan list acts as a fifo queue)
        ArrayList<File> leftToScan = new ArrayList<File>();
        ArrayList<File> found = new ArrayList<File>();
        
        leftToScan.add(dir);
        
        for (int i = 0; i < leftToScan.size(); i++) {
            
            File next = leftToScan.get(i);
            
            File[] children = next.listFiles(filter);
            
            int len = children == null ? 0 : children.length;
            
            for (int j = 0; j < len; j++) {
                final File file = children[j];
                if (file.isDirectory()) {
                	leftToScan.add(file);
                } else {
           			found.add(file);
                }
            }
        }
        
        File[] res = found.toArray(new File[0]);
        
        return res;
    }
    /**
     * Returns true only when the compiler exits with 0; null or empty srcFiles return false
     * without compiling. The class path is read from the aif.artifactgen.cp system property and
     * written to CLASSPATH and java.class.path before the run, and both properties stay changed
     * afterwards. The null streams make the compiler use System.in, System.out and System.err.
     */
    public static boolean compileGeneratedArtifacts(String[] srcFiles) {
        
        boolean compilationStatus = false;
        
        // Runs before java.class.path is overwritten below.
        AIFGenerationUtils.keepContextClassPath();
        
        String classpath = System.getProperty("aif.artifactgen.cp");
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (srcFiles != null && srcFiles.length > 0) {
            System.setProperty("CLASSPATH", classpath);
            System.setProperty("java.class.path", classpath);
            compilationStatus = compiler.run(null, null, null, srcFiles) == 0;
        }

        return compilationStatus;
    }

}

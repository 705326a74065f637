/*
 * Produces WSDL artifacts for an interface by running an external builder's main method on a web
 * service descriptor. generate reads the wrapper and the context from the data map and derives the
 * descriptor name and the ws output directories. If the interface class cannot yet be loaded, it
 * compiles the interface's source file first, then runs the builder through
 * LocalSecurityManager.exec. exec installs a security manager that turns System.exit into
 * CheckExitException and captures console output, restoring both afterwards. On failure, builder
 * temp directories under the ws output directory are removed. Operation wrappers are only logged.
 */
package com.mellano.aif.genmodel;

import mellano.acmarch.exceptions.ACMException;
import mellano.core.CoreRuntimeException;
import mellano.jf.workenv.generation.ICodeBasedGenerator;
import mellano.jf.workenv.generation.config.IProductType;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Str;
import com.mellano.aif.util.ClassUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class WsdlArtifactGenerator implements ICodeBasedGenerator {
  public static final String GEN_DIR = "ws";
  public static final String DESCRIPTOR_END = "_descriptor.xml";
  /**
   * The option strings carry surrounding spaces and are trimmed before being used as separate
   * builder arguments.
   */
  public static final String DESCRIPTOR_OPTION = " -r ";    
  public static final String OUT_DIR_OPTION = " -d ";
  public static final String WSDL_ONLY_OPTION = " -wo";
  /**
   * The builder is loaded by name through the context class loader; its static main(String[]) is
   * the entry point.
   */
  public static final String AWSI_BUILDER_CLASS_NAME = "mellano.awsi.generator.WSBuilder";
  public static final String BUILDER_METHOD_NAME = "main";
  
  // metadata attributes
  public static final String ATTRIBUTE_USE_WS_NAME = "useWsDescriptor";
  /**
   * Interface wrapper attributes: a boolean flag and the name of a custom descriptor file to use
   * instead of the default one.
   */
  public static final String ATTRIBUTE_WS_FILE_NAME = "wsDescriptor";

  /**
   * Path of the interface's source file. generate sets it before compilePojo reads it.
   */
  private String pojoFileName;

  // used for deleting the temp directories
  private String wsOutputDir;

  /**
   * ACMException passes through unchanged. Any other exception triggers temp cleanup and is
   * wrapped in CoreRuntimeException.
   */
  public void generate(IProductType productType, Object data)
      throws ACMException {
    // data is a Map holding the generation context under "ctx" and the wrapper under "interface"
    try {

      System.out.println("=> " + WsdlArtifactGenerator.class.getSimpleName()
          + ".generate(" + productType.getName() + ", " + data + ')');
      
      Map map = (Map) data;
      final BasicGenerationWrapper genobj = (BasicGenerationWrapper) map.get("interface");
      if (genobj instanceof InterfaceGenerationWrapper) {
        Map<String, Object> attributes = genobj.getAttributes();
        final InterfaceGenerationWrapper intf = (InterfaceGenerationWrapper) genobj;

        // Only Boolean.TRUE selects the custom name; a missing or non-Boolean value falls back to
        // the id plus DESCRIPTOR_END, so id a.b.Svc gives a.b.Svc_descriptor.xml.
        final boolean useWSDescriptor = Boolean.TRUE.equals(attributes.get(ATTRIBUTE_USE_WS_NAME));
        final String descName = useWSDescriptor == true 
            ? Str.safe(attributes.get(ATTRIBUTE_WS_FILE_NAME).toString())
            : intf.getId() + DESCRIPTOR_END;
        
        final GenerationContext ctx = (GenerationContext)map.get("ctx");
        // outDir is the context dir plus /ws, where the descriptor must exist and the builder
        // writes. wsOutputDir below also includes the package path.
        final String outDir = ctx.getOutputDir() + File.separator + GEN_DIR;

        // With id a.b.Svc and output dir /out this gives /out/a/b/ws and source
        // /out/a/b/ws/Svc.java. An id with no dot makes substring(0, -1) throw, which the outer
        // catch wraps.
        wsOutputDir = ctx.getOutputDir() + File.separator + intf.getId().substring(0, intf.getId().lastIndexOf(".")).replace(".", File.separator) + File.separator + GEN_DIR;
        pojoFileName = wsOutputDir + File.separator + intf.getId().substring(intf.getId().lastIndexOf(".") + 1) + ".java";
        
        try {
          ClassLoader loader = AIFGenerationUtils.getContextClassLoader();
          // Only ClassNotFoundException leads to compiling; an already loadable class is used as
          // is.
          loader.loadClass(intf.getId());
        } catch (ClassNotFoundException ex) {
          compilePojo();
        }
        
        PrivilegedExceptionAction action = new PrivilegedExceptionAction() {          
          @Override
          public Object run() throws Exception {
            String descFileName = outDir + File.separator + descName;
            File descFile = new File(descFileName);
            // The descriptor is checked before the builder is invoked, so a missing file produces
            // a localized message naming its path.
            if (!descFile.exists()) {
              String msg = LStr.make("excWsDescFileNotExists",descFileName).toString();
              AIFGenerationException exc = new AIFGenerationException(msg);
              exc.initCause(new Exception(msg));
              throw exc;
            }

            // These are the builder arguments: -r descriptor -d outDir -wo.
            String[] args = new String[] { DESCRIPTOR_OPTION.trim(), descFileName,
                OUT_DIR_OPTION.trim(), outDir, WSDL_ONLY_OPTION.trim() };
            ClassLoader loader = AIFGenerationUtils.getContextClassLoader();          
            Class cls = loader.loadClass(AWSI_BUILDER_CLASS_NAME);
            Method method = cls.getMethod(BUILDER_METHOD_NAME, String[].class);
            // The receiver is null because main is static. The args array is wrapped in Object[]
            // so it is passed as the single String[] parameter rather than spread as varargs.
            method.invoke(null, new Object[] { args });
            return null;
          }          
        };
        // end of inner class -------------------------------------------------

        LocalSecurityManager.exec(action);
      } else if (genobj instanceof OperationGenerationWrapper) {
        OperationGenerationWrapper oper = (OperationGenerationWrapper) genobj;
        System.out.println("=> Operation name: " + oper.getName());
      }
    } catch (ACMException e) {
      throw e;
    } catch (Exception e) {
      deleteAwsiTempFiles();
      throw new CoreRuntimeException(e);
    }
  }

  /**
   * Removes only direct children of wsOutputDir named AwsiClasses_* or AwsiEmitter_*, plus the
   * entries directly inside them. Delete results are ignored, and failures are printed, not
   * thrown.
   */
  private void deleteAwsiTempFiles() {
    try {
      File genDir = new File(wsOutputDir);
      if (genDir.isDirectory()) {
        File[] generatedFiles = genDir.listFiles();
        for (File file :generatedFiles) {
          if (file.isDirectory() && (file.getName().startsWith("AwsiClasses_") || file.getName().startsWith("AwsiEmitter_"))) {
            for(File insideFile : file.listFiles()) {
              insideFile.delete();
            }
            file.delete();
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void compilePojo() {
    JavaCompiler compiler = null;
    StandardJavaFileManager fileManager = null;

    try {
      File pojoFile = new File(pojoFileName);
      // With no source file there is nothing to compile, and the method returns without error.
      if(!pojoFile.exists()) {
			  return;
		  }

		  compiler = ToolProvider.getSystemJavaCompiler();
		  // getSystemJavaCompiler returns null when no compiler is available. The fallback loads
		  // the javac tool class by name, and any failure there leaves compiler null.
		  if(compiler == null){
			  try{
				  Class clz = ClassUtil.safeForName("com.sun.tools.javac.api.JavacTool");
				  compiler = (JavaCompiler) clz.newInstance();
			  }catch(Exception e){}
		  }

		  if(compiler==null){
			  return;
		  }
		  DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector();
		  fileManager = compiler.getStandardFileManager(diagnostics, null, null);

    
		  List<String> optionList = new ArrayList<String>();
		  // The class path comes from the system property aif.artifactgen.cp. Class files go to
		  // the first entry of the context class path.
		  optionList.addAll(Arrays.asList("-classpath", System.getProperty("aif.artifactgen.cp"), "-d", AIFGenerationUtils.getContextClassPath()[0]));

		  Iterable<? extends JavaFileObject> compilationUnits = fileManager.getJavaFileObjectsFromStrings(Arrays.asList(pojoFileName));

		  JavaCompiler.CompilationTask task = compiler.getTask(null, fileManager, diagnostics, optionList, null, compilationUnits);
		  boolean success = task.call();

		  // Compile errors are only printed. The caller carries on and relies on the builder to
		  // fail if the class is still missing.
		  if(!success) {
        System.out.println(diagnostics.getDiagnostics().toString());
      }

		  fileManager.close();

	  }catch(IOException e){
	    if(fileManager != null){
        try{
          fileManager.close();
        }catch(IOException e1){
          e1.printStackTrace();
        }
      }
      e.printStackTrace();
	  }
  }

  /**
   * Every permission check is accepted; only exit is intercepted.
   */
  public static class LocalSecurityManager extends SecurityManager {
    @Override
    public void checkPermission(Permission perm) {
    }
  
    @Override
    public void checkExit(int status) {
      // Throwing here makes System.exit inside the builder's main unwind as an exception instead
      // of ending the JVM. Method.invoke wraps it in InvocationTargetException, which exec
      // unwraps.
      throw new CheckExitException(status);
    }

    @Override
    public void checkPackageAccess(String pkg) {
    }

    public static void exec( PrivilegedExceptionAction action ) throws AIFGenerationException {
      SecurityManager origSM = System.getSecurityManager();
      PrintStream stdout     = System.out;
      PrintStream stderr     = System.err;
      ByteArrayOutputStream buff = new ByteArrayOutputStream();
  
      PrintStream os = new PrintStream(buff);
      // Console output from the action goes into buff until the finally block restores the real
      // streams.
      System.setErr(os);
      System.setOut(os);
  
      try {
        SecurityManager localSM = new LocalSecurityManager();
        System.setSecurityManager(localSM);
        try {
          // Outcomes are as follows. Exit status 0 counts as success. A nonzero status, any other
          // reflective target, or a direct exception from the action (such as a missing
          // descriptor) becomes AIFGenerationException.
          AccessController.doPrivileged(action);
        } catch (PrivilegedActionException e) {
            Exception exp = (Exception)e.getException();
            if(exp != null && exp instanceof InvocationTargetException) {
              Throwable target = ((InvocationTargetException)exp).getTargetException();
              if(target != null && target instanceof CheckExitException) {
                CheckExitException exitExp = (CheckExitException)target;
                if(exitExp.getStatus() != 0) {
                  throw new AIFGenerationException(e.getMessage());
                }
              } else {
                AIFGenerationException exc = new AIFGenerationException(String.valueOf(target));
                exc.initCause(target);
                throw exc;
              }
            } else {
                exp.printStackTrace();
                AIFGenerationException exc = new AIFGenerationException(String.valueOf(exp.getMessage()));
                exc.initCause(exp);
                throw exc;
            }
        }
      } finally {
        // The streams are flushed and restored before buff is printed, so captured output reaches
        // the real stdout even on failure. The original security manager is restored last.
        System.err.flush();
        System.out.flush();
        System.setErr(stderr);
        System.setOut(stdout);
        System.out.println(buff);
  
        System.setSecurityManager(origSM);
      }
    }
  }

  /**
   * Carries the exit status from checkExit to exec, which decides between success and failure.
   */
  public static class CheckExitException extends SecurityException {

    private int status;
  
    public CheckExitException(int status) {
      super();
      this.status = status;
    }
  
    public int getStatus() {
      return status;
    }
  }
}

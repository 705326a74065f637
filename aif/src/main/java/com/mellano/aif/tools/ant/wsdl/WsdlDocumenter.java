/*
 * Rewrites WSDL files using interface data looked up in a repository, as an Ant task or from the
 * command line. `main` turns flags into setter calls and then calls `execute`, which needs a
 * repository directory. With no `Filter` set, it handles one WSDL. With a `Filter`, it scans a
 * root directory, writes each matching file into a temp folder, and copies that folder to the
 * output directory. `processWSDL` gets a processor class by name through reflection and passes it
 * each port's repository interface. From the combined change results it decides whether the WSDL
 * and schema are written.
 */
package com.mellano.aif.tools.ant.wsdl;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.EnumSet;

import javax.xml.namespace.QName;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class WsdlDocumenter extends Task {
   public static final String HELP_FLAG="-help";
   
   public static final String REPOSITORY_FLAG = "-rep";
   
   public static final String VERBOSE_FLAG="-verbose";
   
   
   public static final  String INPUT_FLAG = "-inWsdl";
   public static final  String INPUT_DIR_FLAG = "-inDir";   
   public static final String FAIL_ON_EMPTY_FLAG = "-failOnEmpty";
   public static final String OUTPUT_FLAG = "-outWsdl";
   public static final String OUTPUT_DIR_FLAG = "-gen";
   public static final String PRESERVE_PATH_FLAG = "-preservePath";
   public static final String COPY_ANYWAY_FLAG = "-copyAnyway";
   
   public static final String PROCESSOR_CLASS_FLAG="-handler";


   /**
    * Input WSDL, used only by the single-file flow; if it is null, `processWSDL` throws a
    * `BuildException`.
    */
   protected File wsdl=null;
   /**
    * Explicit output file; in `processWSDL` it takes precedence over `outDir`.
    */
   protected File  outputWsdlName=null;
   /**
    * In the single-file flow, the target directory, keeping the input's file name; in the filter
    * flow it is required and receives the copied results.
    */
   protected File  outDir=null;
   protected File aifRepository=null;
   protected boolean useGlobalCache=false;
   
   protected String wsdlProcessorClass=null;
   /**
    * A non-null value switches `execute` from single-file processing to the directory-scan flow.
    */
   protected Filter filter= null; 
   protected boolean copyAnyway=false; 
   protected boolean verbose=false;
   
   /**
    * Flags may come in any order, and unknown arguments are ignored. A value flag as the last
    * argument has no value to take, so it is skipped. With zero arguments, usage is printed and an
    * exception thrown; `-help` is recognised only as the first argument.
    */
   public static void main(String[] args) throws Exception {
      int len = args==null ? 0 : args.length;
      if ( len == 0  ){
         String usage=LStr.make("msgDocumenterUsage").toString();
         System.out.println(usage);
         throw new IllegalArgumentException(usage);
      }
      
      if ( HELP_FLAG.equals(args[0])){
         String usage=LStr.make("msgDocumenterUsage").toString();
         System.out.println(usage);
         return;
      }
      
      String repository=null;
      
      
      String inFile=null;
      String inDir=null;
      
      String outFile=null;
      String outDir=null;
      
      
      Boolean failOnEmpty = null;
      Boolean preservePath = null;
      Boolean verbose=null;
      Boolean copyAnyway=null;
      String wsdlProcessor=null;
      
      for (int i = 0; i < len; i++) {
         String flag = args[i];
         
         // `++i` consumes the value, so the loop's own increment moves past it; for example `-rep
         // r -gen o` sets the repository to `r` and the output directory to `o`.
         if (  REPOSITORY_FLAG.equals(flag) &&  i + 1 < len ){ repository=args[++i]; }
         
         
         if ( INPUT_FLAG.equals(flag)&&  i + 1 < len ) { inFile=args[++i]; }
         if ( INPUT_DIR_FLAG.equals(flag) &&  i + 1 < len) { inDir=args[++i];   }  

         if ( FAIL_ON_EMPTY_FLAG.equals(flag) ){
            failOnEmpty=Boolean.TRUE;
         }
         
         if (  OUTPUT_FLAG.equals(flag)&&  i + 1 < len ) {   outFile=args[++i]; }
         if (   OUTPUT_DIR_FLAG.equals(flag)&&  i + 1 < len ) {   outDir=args[++i];   } 

         if ( PRESERVE_PATH_FLAG.equals(flag) ){
            preservePath=Boolean.TRUE;
         }
         
         if (COPY_ANYWAY_FLAG.equals(flag)){
            copyAnyway=Boolean.TRUE;
         }
         if ( VERBOSE_FLAG.equals(flag)){
            verbose=Boolean.TRUE;
            
         }
         
         if (PROCESSOR_CLASS_FLAG.equals(flag) && i + 1 < len){
        	 wsdlProcessor=args[++i];
         }
      }
      
      WsdlDocumenter documenter = new WsdlDocumenter();
      Filter filter = new Filter();
      
      // The filter is attached only when `-inDir`, `-failOnEmpty` or `-preservePath` appears; the
      // filter flow then also needs a root, which `filterBasedFlow` checks.
      boolean filtered=false;
      
      if ( repository!=null ){
         File f=new File(repository);
         documenter.setRepositoryDir(f);
      }
      
      
      if ( inFile!=null ){
         File f = new File(inFile);
         documenter.setWsdl(f);
      }
      if ( inDir!=null ){
         File f = new File(inDir);
         filter.setRoot(f);
         filtered=true;
      }

      if ( failOnEmpty!=null){
         filter.setFailOnEmpty(failOnEmpty.booleanValue());
         filtered=true;
      }
      
      
      if ( outFile!=null ){
         File f = new File(outFile);
         documenter.setOutputWsdl(f);
      }
      if ( outDir!=null ){
         File f = new File(outDir);
         documenter.setGenDir(f);
      }
      
      if ( preservePath!=null ){
         filter.setPreservePath(preservePath.booleanValue());
         filtered=true;
      }
      if ( copyAnyway!=null ){
         documenter.setCopyAnyway(copyAnyway.booleanValue());
      }
      
      if ( verbose!=null){
         documenter.setVerbose(verbose.booleanValue());
      }
      
      if (wsdlProcessor!=null){
    	  documenter.setWsdlProcessorClass(wsdlProcessor);
      }
      
      if (filtered) {
         documenter.setFilter(filter);
      }
      
      documenter.execute();
      
       
   }


   /**
    * Class name loaded reflectively when no processor class is configured or the configured one is
    * blank.
    */
   protected String getDefaultWsdlProcessor(){
	   return "com.mellano.aif.tools.ant.wsdl.Wsdl4JWsdlProcessor";
   }
   
	protected String getDefaultFilteringProcessor(){
		return FilteringProcessor.class.getName();
	}

   
   public void setWsdl(File wsdl) {
      this.wsdl = wsdl;
   }
   
   public void setOutputWsdl(File outputWsdl) {
      this.outputWsdlName = outputWsdl;
   }

   public void setGenDir(File outDir) {
      this.outDir = outDir;
   }
   
   public void setCopyAnyway(boolean copyAnyway) {
      this.copyAnyway = copyAnyway;
   }
   

   public void setRepositoryDir(File aifRepository) {
      this.aifRepository = aifRepository;
   }

   public void setUseGlobalCache(boolean useCache) {
      this.useGlobalCache = useCache;
   }
   
   /**
    * Ant creates a nested filter element through this method and configures the returned instance,
    * which is kept as the active filter.
    */
   public Filter createFilter(){
      return (this.filter=new Filter());
   }
   
   protected void setFilter(Filter filter){
      this.filter=filter;
   }
   
   public void setVerbose(boolean verbose){
      this.verbose=verbose;
   }
   

   /**
    * The repository path is made canonical and must exist before either flow runs. Any other
    * exception is wrapped in a `BuildException` so Ant reports the failure; an existing
    * `BuildException` is rethrown unchanged.
    */
   @Override
   public void execute() throws BuildException {
       if (this.aifRepository == null) {
           throw new BuildException("aifRepository definition is missing");
           
       }
 
       try {
           this.aifRepository=aifRepository.getCanonicalFile();
           if(! this.aifRepository.exists() ){
              throw new FileNotFoundException(this.aifRepository.getAbsolutePath());
           }
           
           if ( this.filter==null ){
              this.processWSDL(this.wsdl, this.outDir,this.outputWsdlName);
           }else{
              this.filterBasedFlow();
           }
           
       } catch (Exception ex) {
           if (ex instanceof BuildException) {
               throw (BuildException) ex;
               
           }

           throw new BuildException(ex);
           
       }

       
   }
   
   
   /**
    * Returns every setting to its field default so the instance can be configured again from
    * scratch.
    */
   public  void reset(){
      this.wsdl=null;
      this.outputWsdlName=null;
      this.outDir=null;
      this.aifRepository=null;
      this.useGlobalCache=false;
      this.wsdlProcessorClass =null; 
      
      
      this.filter=null;
      
      this.copyAnyway=false;
      
      this.verbose=false;
      
   }
   
   /**
    * Results go to a temp folder first. `outDir` receives files only after every matching WSDL was
    * processed and the empty check passed. The temp folder is removed in `finally`, including on
    * failure.
    */
   protected void filterBasedFlow() throws Exception{
      
      if (this.filter==null){
         throw new IllegalArgumentException("filter is not set");
      }
      
      if ( this.filter.root==null){
         throw new IllegalArgumentException("root is not set");
      }
      
      File rootDir=this.filter.root.getCanonicalFile();
      
      if (! rootDir.exists() ){
         throw new FileNotFoundException("root dir is not found: "+rootDir);
      }
      
      File outDir=this.outDir;
      
      if ( outDir==null ){
         throw new FileNotFoundException("output dir is not set");
      }
      
      outDir=outDir.getCanonicalFile();
      
      //create output dir
      outDir.mkdirs();
      
      String filteringClass=this.normalize(this.filter.filterProcessor);
      if ( filteringClass==null ){
         filteringClass=this.getDefaultFilteringProcessor();
      }
      // The filtering class is loaded by name and created through its no-argument constructor. The
      // cast is unchecked, so a class that is not a `FilteringProcessor` fails only at the
      // assignment.
      Class<FilteringProcessor> clazz=(Class<FilteringProcessor>)Class.forName(filteringClass);
      FilteringProcessor filterProcessor=clazz.newInstance();

      File tmpDir=FileUtil.createTempFolder();
      try{
         int processed=0;
         
         // Entries are handled as path strings, and directories among them are skipped below.
         String[] files = FileUtil.scanDir(rootDir, ".*",null);
         
         int len=files==null ? 0 : files.length;
         for ( int i=0;i<len;i++){
            String infileName=files[i];
            File infile = (new File(infileName)).getCanonicalFile();
            if ( infile.isDirectory() ){
               continue;
            }
            if ( !filterProcessor.shouldBeProcessed(infile) ) {
               continue;
            }
            
            
            // For example, with root `/a`, input `/a/x/s.wsdl` and `preservePath` on, this gives
            // `tmp/x/s.wsdl`; with it off, `tmp/s.wsdl`.
            File outFile = filterProcessor.
               outputFile(rootDir, infile,tmpDir, this.filter.preservePath);
            
            // Passing a concrete output file means the `outDir` argument is not used for this
            // call.
            this.processWSDL(infile, null, outFile);
            
            processed++;
         }
         
         if ( verbose ){
            System.out.println("Found for processing: "+processed+" files");
         }
         
         // Checked before the copy, so an empty scan with `failOnEmpty` set leaves `outDir`
         // untouched.
         if ( processed==0 && this.filter.failOnEmpty ){
            
            throw new FileNotFoundException(" no wsdls found in directory "
            +rootDir.getCanonicalPath());
         }
         FileUtil.copyDir(tmpDir, outDir);
         
      }finally{
         // clean 
         FileUtil.rm(tmpDir);
      }
      
   }
   
   
   
   /**
    * The output is the explicit file if given, else `outDir` plus the input's name, else the input
    * itself. For example, `/w/a.wsdl` with `outDir` `/o` becomes `/o/a.wsdl`; with neither option
    * set, the input is rewritten in place.
    */
   protected void processWSDL(File inputWsdl, File outDir, File outputWsdl) throws Exception {
       if (inputWsdl == null) {
           throw new BuildException("inputWsdl definition is missing");
           
       }

       inputWsdl = inputWsdl.getCanonicalFile();
       if ( outputWsdl!=null ){
          outputWsdl=outputWsdl.getCanonicalFile();
       }else if ( outDir!=null ){
          outputWsdl = new File(outDir,inputWsdl.getName() );
       }else{
          // inline processing
          outputWsdl=inputWsdl;
       }
       
       // Union of the change flags reported by every port, used for the flush decisions.
       EnumSet<AbstractWsdlProcessor.ChangeResults> cumulativeRes = EnumSet.noneOf(AbstractWsdlProcessor.ChangeResults.class);
       
       
       AifInterfaceLoader loader = this.createLoader();
     
       if (verbose){
          System.out.println("Goind to process "+ inputWsdl+" to "+outputWsdl );
       }
       
       AbstractWsdlProcessor processor
          = this.createWsdlProcessor(inputWsdl,outputWsdl);
       
       QName[] portQNames=processor.getPortQNames();
       
       // gather result
       for (int i = 0, len = portQNames==null ? 0 : portQNames.length;  i < len; i++) {
          
          QName portQ = portQNames[i];
          // The loader may find no interface, and the `null` is still passed to `process` and
          // shown as `null` in verbose output.
          Interface intf = loader.getInterface(portQ);
          if ( verbose ){
             System.out.println("PortType "+portQ.toString()+" found as  " + (intf!=null?intf.getId():"null"));       
          }
          EnumSet<AbstractWsdlProcessor.ChangeResults> changes =processor.process(intf);
          cumulativeRes.addAll(changes);
       }
       
       if (verbose){
          System.out.println("processing result:  "+cumulativeRes );
       }
       
       boolean wsdlFlush = this.saveWsdl(inputWsdl,outputWsdl,cumulativeRes);
       if (verbose){
          System.out.println("wsdl flush required:  "+wsdlFlush );
       }
       
       // Nothing is written unless `saveWsdl` says so, so an unchanged in-place WSDL is left as it
       // is.
       if ( wsdlFlush ){
          boolean schemaFlush=this.saveSchema(inputWsdl, outputWsdl, cumulativeRes);
          if (verbose){
             System.out.println("schema flush required:  "+schemaFlush );
          }
          boolean schemaUpdateFailed=
             cumulativeRes.contains(AbstractWsdlProcessor.ChangeResults.SchemaFail);
          if (verbose){
             if ( schemaUpdateFailed ){
             System.out.println("schema update failed" );
             }
          }
          // Fails only when the schema must be written and some port reported `SchemaFail`. If the
          // schema need not be written, a failed schema update does not stop the WSDL flush.
          if (schemaFlush && schemaUpdateFailed ){
             //cannot write schema 
             throw new Exception("Can't save schema due to update failure");
          }
          
          processor.flush(schemaFlush);
       }
   }


   
   
   /**
    * For example, in-place processing with no `Wsdl` flag returns false. Any different output file
    * returns true, so the WSDL is always written when it is copied elsewhere.
    */
   protected boolean saveWsdl(File inputWsdl, File outputWsdl, 
      EnumSet<AbstractWsdlProcessor.ChangeResults> changes) {
      
      boolean wsdlChanged= changes.contains(AbstractWsdlProcessor.ChangeResults.Wsdl);
      
      // flush if the output is a different file than the input one, or the wsdl changed
      boolean isSame=inputWsdl.equals(outputWsdl);
      
      boolean res=(!isSame)||  wsdlChanged;
      
      return res;
   }
   
   /**
    * The schema is written when the output lies in another directory, or when a port reported a
    * `Schema` change. For example, `/w/a.wsdl` to `/o/a.wsdl` returns true even with no schema
    * change.
    */
   protected boolean saveSchema( File inputWsdl, File outputWsdl, 
      EnumSet<AbstractWsdlProcessor.ChangeResults> changes){
      
      // schema was changed
      boolean schemaChanged=changes.contains(AbstractWsdlProcessor.ChangeResults.Schema);
      
      // schema should be save if wsdl is not in the same directory 
      boolean siblingsWsdls = inputWsdl.getParentFile().equals(outputWsdl.getParentFile());
      
      boolean res= ( !siblingsWsdls ) || schemaChanged;
      
      return res;
   }
   
   
   /**
    * Trims the value and maps blank to null, so an empty setting falls back to the default class.
    */
   protected String normalize(String val) {
      String res = val != null ? val.trim() : null;
      if ("".equals(res)) {
         res = null;
         
      }

      return res;
      
   }

   
   public void setWsdlProcessorClass(String wsdlProcessorClass) {
      this.wsdlProcessorClass = wsdlProcessorClass;
   }

   protected AifInterfaceLoader createLoader() throws Exception{
      return new AifInterfaceLoader(this.aifRepository, this.useGlobalCache);
   }
      
   /**
    * The normalised or default class name is stored back into the field, so later calls reuse it.
    * The class needs a public constructor taking the canonical input and output paths as two
    * `String`s.
    */
   protected AbstractWsdlProcessor createWsdlProcessor(File wsdlIn,File wsdlOut) 
      throws Exception {
      
      this.wsdlProcessorClass=this.normalize(this.wsdlProcessorClass);
      if(this.wsdlProcessorClass==null ){
         this.wsdlProcessorClass=this.getDefaultWsdlProcessor();
      }
      
      if ( verbose ){
         System.out.println("WsdlProcessor : "+wsdlProcessorClass);
      }
      
      Class processorClass = Class.forName(this.wsdlProcessorClass);
      
      Constructor<AbstractWsdlProcessor> ctor = 
         processorClass.getConstructor(String.class,String.class);
      
      AbstractWsdlProcessor processor =ctor.newInstance(wsdlIn.getCanonicalPath()
         ,wsdlOut.getCanonicalPath());
      
      return processor;
   }
   
   
   
   /**
    * Settings for the directory-scan flow; `root` must be set for that flow to run.
    */
   public static class Filter{
      protected File root=null;
      protected boolean preservePath=false;
      protected boolean failOnEmpty=false;
      
      /**
       * Class name of the `FilteringProcessor` used; null or blank selects `FilteringProcessor`
       * itself.
       */
      protected String filterProcessor;
      
      public void setRoot(File root) {
         this.root = root;
      }

      public void setPreservePath(boolean preservePath) {
         this.preservePath = preservePath;
      }
      
      public void setFailOnEmpty(boolean failOnEmpty){
         this.failOnEmpty=failOnEmpty;
      }
      
      public void setFilterProcessor(String filterProcessor){
         this.filterProcessor=filterProcessor;
      }
      
   }
   
   /**
    * Default selection and output mapping for the directory scan; another class can be named in
    * the filter instead.
    */
   protected static  class FilteringProcessor{
      /**
       * Compares the text from the last dot onward, ignoring case. For example, `A.WSDL` matches,
       * `a.wsdl.bak` does not, and a name without a dot gives a null extension, which never
       * matches.
       */
      public boolean shouldBeProcessed(File file){
         if ( file==null ){
            return false;
         }
         
         String name=file.getName();
         
         int inx=name.lastIndexOf('.');
         String extension=inx!=-1 ? name.substring(inx) : null;
         boolean res=".wsdl".equalsIgnoreCase(extension);
         return res;
      }
      
      /**
       * With `preservePath`, the path relative to the root is kept under `outputDir`; otherwise
       * only the file name is used. An input whose canonical path does not start with the root's
       * canonical path raises an `IOException`.
       */
      public File outputFile(File inputRoot, File inputFile, 
         File outputDir, boolean preservePath) throws IOException{

         File outFile=null;
         
         if ( preservePath ){
            String rootPath = inputRoot.getCanonicalPath();
            String  inputPath = inputFile.getCanonicalPath();
            
            if ( !inputPath.startsWith(rootPath)) {
               throw new IOException(rootPath+" is not a root path for "+inputPath);
            }
            // The remainder keeps its leading separator; for example, root `/a` and `/a/x/s.wsdl`
            // give `/x/s.wsdl`, which `File(parent, child)` resolves under `outputDir`.
            String relative=inputPath.substring(rootPath.length());
            outFile = new File(outputDir,relative);
            
         }else{
            outFile = new File(outputDir,inputFile.getName());
         }
         
         return outFile;
      }
   }
   
}

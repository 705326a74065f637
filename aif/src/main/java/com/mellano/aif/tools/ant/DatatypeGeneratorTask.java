/*
 * Ant task that checks its required attributes and the customization level, then calls
 * AdtGenerator.generate with the project, repository and output directories, the required project
 * directories, the customization path entries and a Java compliance level. Both paths are passed
 * as plain string arrays, or null when unset.
 */
package com.mellano.aif.tools.ant;

import com.mellano.aif.LStr;
import com.mellano.aif.tools.AdtGenerator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

public class DatatypeGeneratorTask extends Task {

   private String mProjDir;
   private String mFileRepDir;
   private String mOutDir;
   private int  mCustLevel;
   private Path mCustPath;
   private Path mReqProjDir;
   private String mJavaComp;
   
   
   /**
    * The compliance level defaults to "5.0" unless setJavaCompLevel is called.
    */
   public DatatypeGeneratorTask() { 
      mJavaComp = "5.0";
   }
   
   public String getProjectDir() {
      return mProjDir;
   }
   
   public void setProjectDir(String projDir) {
      mProjDir = projDir;
   }
   
   public String getFileRepositoryDir() {
      return mFileRepDir;
   }
   
   public void setFileRepositoryDir(String rep) {
      mFileRepDir = rep;
   }
   
   public String getOutDir() {
      return mOutDir;
   }
   
   public void setOutDir(String outDir) {
      mOutDir = outDir;
   }
   
   public int getCustomizationLevel() {
      return mCustLevel;
   }
   
   public void setCustomizationLevel(int custLevel) {
      mCustLevel = custLevel;
   }
   
   /**
    * A later nested element replaces the earlier one; addReqProjectDir behaves the same way.
    */
   public void addCustomizationPath(Path path) {
      mCustPath = path;
   }
   
   public void addReqProjectDir(Path path) {
      mReqProjDir = path;
   }
   
   public String getJavaCompLevel() {
      return mJavaComp; 
   }
   
   public void setJavaCompLevel(String javaComp) {
       mJavaComp = javaComp;
   }
   
   /**
    * These checks run outside the try, so their BuildExceptions reach Ant directly without being
    * wrapped again.
    */
   public void execute() throws BuildException {
      validate(mProjDir,"projectDir");
      validate(mFileRepDir,"fileRepositoryDir");
      validate(mOutDir,"outDir");
      
        // Zero is allowed; a negative level fails with a localized message that includes the
        // value.
        if (mCustLevel < 0) { 
            throw new BuildException(
               LStr.make("msgInvalidCustLevel", new Integer(mCustLevel)).toString());
         }
      AdtGenerator adtGen = new AdtGenerator();
      try { 
         String[] cPaths = null; 
         if (mCustPath != null)
            cPaths = mCustPath.list();
         String[] rPaths = null;
         if (mReqProjDir != null) {
             rPaths = mReqProjDir.list();
         }
         adtGen.generate(
               mProjDir,mFileRepDir,mOutDir,rPaths,
               mCustLevel,cPaths,mJavaComp);
      } catch (Exception exc) { 
         // Generator failures are wrapped without being printed first.
         throw new BuildException(exc);
      }
   }
   private void validate(String val, String name) { 
      if (isStrNull(val)) { 
         throw new BuildException("Required attribute not set: " + name);
      }
   }
   /**
    * Treats null, empty and whitespace-only values such as "  " as unset, so validate rejects all
    * three.
    */
   private boolean isStrNull(String str) { 
      if (str == null || str.trim().length() <= 0) 
         return true;
      return false;
   }
}

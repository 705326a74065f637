package com.mellano.aif.tools.ant;

import com.mellano.aif.LStr;
import com.mellano.aif.tools.AifModelImporter;
import com.mellano.aif.tools.ArgUtil;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * 
 * Provides handling of scenarios where an interface that is already in the 
 * file repository is re-imported.
 * 
 * ant task
 */
public class AifModelImporterTask extends Task {

  // Task parameters

  private String mImportFile;
  private String mFileRepDir;
  private String mBackupFile;
  /**
   * All three flags default to false when the build file omits them.
   */
  private boolean mDelExisting;
  private boolean mExistingOnly;
  private boolean mVerbose;


  /**
   * Get the name of the model import file.
   * @return the importFile name
   */
  public String getImportFile() {
    return mImportFile;
  }

  /**
   * Set the name of the model import file.
   * @param aImportFile the importFile to set
   */
  public void setImportFile(String aImportFile) {
    mImportFile = aImportFile;
  }

  /**
   * Get the name of the file repository directory.
   * @return the file repository dir
   */
  public String getFileRepositoryDir() {
    return mFileRepDir;
  }

  /**
   * Set the name of the file repository directory.
   * @param aFileRepDir the fileRepositoryDir to set
   */
  public void setFileRepositoryDir(String aFileRepDir) {
    mFileRepDir = aFileRepDir;
  }

  /**
   * Get the name of the backup file for the file repository
   * @return the backupFile name
   */
  public String getBackupFile() {
    return mBackupFile;
  }

  /**
   * Set the name of the backup file for the file repository
   * @param aBackupFile the backupFile name to set
   */
  public void setBackupFile(String aBackupFile) {
    mBackupFile = aBackupFile;
  }

  /**
   * Get the delete existing flag
   * 
   * If set to true, deletes an already existing interface in the
   * file repository whose version and name match that of the 
   * imported interface.
   * @return the deleteExisting
   */
  public boolean isDeleteExisting() {
    return mDelExisting;
  }

  /**
   * Set the delete existing flag.
   * @param aDelExisting value to set
   */
  public void setDeleteExisting(boolean aDelExisting) {
    mDelExisting = aDelExisting;
  }

  /**
   * Get the existing only flag.
   * If true, the interface is imported only if it already
   * exists in the file repository.
   * @return the existingOnly flag
   */
  public boolean isExistingOnly() {
    return mExistingOnly;
  }

  /**
   * Set the existinOnly flag. 
   * @param existingOnly the value to set
   */
  public void setExistingOnly(boolean existingOnly) {
    this.mExistingOnly = existingOnly;
  }

  /**
   * Get the verbose flag.
   * If set to true, prints extra reporting messages
   * about the imports being imported.
   * @return the verbose flag
   */
  public boolean isVerbose() {
    return mVerbose;
  }

  /**
   * Set the verbose flag.
   * @param verbose the value to set
   */
  public void setVerbose(boolean verbose) {
    this.mVerbose = verbose;
  }

  /**
   * Execute the ant task.
   *
   * @throws BuildException if task fails
   */
  public void execute() throws BuildException {

    // The import file and the repository directory are required. The backup file is optional and
    // may be passed on as null.
    validate(mImportFile, "importfile");
    validate(mFileRepDir, "filerepositorydir");

    AifModelImporter aifImp = new AifModelImporter();
    // set the existing-only flag.
    // if set to true, will cause interfaces to be imported if
    // and only if they already exist in the current file repository
    aifImp.setExistingOnly(mExistingOnly);
    aifImp.setVerbose(mVerbose);
    
    // verify the versions of the model and the repositories
    if (! aifImp.validateReps(mImportFile, mFileRepDir, mBackupFile, mDelExisting)) {
      throw new BuildException(aifImp.getReport().toString());
    }

    // import the model
    try {
      // The argument order differs from validateReps: the delete flag comes before the backup file
      // here.
      aifImp.importModel(mImportFile, mFileRepDir, mDelExisting, mBackupFile);
      if (mVerbose) {
        // On success the report is logged only in verbose mode. On failure it is always logged
        // before the build fails.
        log(aifImp.getReport().toString());
      }
    } catch (Exception e) {
      log(aifImp.getReport().toString());
      throw new BuildException(e);
    }

  }

  private void validate(String val, String name) {
    // The attribute name is passed in lowercase, as it is written in the build file.
    if (ArgUtil.isEmptyStr(val)) {
      throw new BuildException(LStr.make("msgMdlAntValid", name).toString());
    }
  }
  
}

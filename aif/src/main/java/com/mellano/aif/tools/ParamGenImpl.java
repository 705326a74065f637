package com.mellano.aif.tools;

import mellano.core.CoreRuntimeException;
import mellano.core.strings.LocalizableString;
import mellano.core.util.CodeGen;
import mellano.core.util.CodeGenUtil;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Parameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 *  Implementation of Parameter Class Generator tool
 */
class ParamGenImpl extends CodeGen
{
  // vars
  private int      m_nMode = 0;

  // templates for class generation
  private String     m_strPBlockTemplate = "com/mellano/aif/tools/ParamGen.vm"; 

  /**
   * The tool name and start time are passed to CodeGen. The log file name and the DateTime
   * template value are built from its timestamp strings.
   */
  ParamGenImpl(int nMode, long nStartTimeMSec)
  {
    super("ParamGen", nStartTimeMSec);
    m_nMode = nMode;
  }

  void init()
  {
    // Repeated init() calls do nothing once the Velocity setup flag is set.
    if (m_bVelInitDone)
      return;

    Properties  props = null;
    try
    {
      props = loadProperties("com/mellano/aif/tools/velocity.properties");
    }
    catch (IOException ioe)
    {
      // ignore
    }

    // A missing or unreadable velocity.properties is not fatal. An empty set is used, so only the
    // mode-based settings below apply.
    if (props == null)
    {
      props = new Properties();
    }

    // mode based dynamic configuration v/w Velocity
    // if mode is in-proc, override whatever value for disabling the logging, or setting the log file
    if (m_nMode == ParamGen.MODE_INPROC)
    {
      // In-process runs drop all Velocity logging and any configured log file, whatever the
      // properties file said.
      props.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogSystem");
      // remove log property
      props.remove("runtime.log");
    }
    else
    {
      // if log property not specified explicitly
      String str = props.getProperty("runtime.log");
      // A missing or empty runtime.log gets a per-run name, "ParamGen.<terse start time>.log".
      if ((str == null) || (str.length() < 1))
      {
        // then give it a dynamically computed value
        str = "ParamGen." + m_strStartTimeTerse + ".log";
        props.setProperty("runtime.log", str);
      }
    }

    try
    {
      // Checked failures from Velocity setup reach callers as CoreRuntimeException.
      super.init(props);
    }
    catch (Exception e)
    {
      // convert to CoreRuntimeException, as there is no point in providing a method level throws clause for this
      throw new CoreRuntimeException(e);
    }

  }

  // Generator entry points
  void generateParamBlocks(Interface intf, String strDestDir)
    throws InvalidOperException
  {
    Operation[]  opers = intf.getOperations();
    // A null operation array would throw a NullPointerException in the loop below.
    generateParamBlocks(opers, strDestDir);
  }

  void generateParamBlocks(Operation[] opers, String strDestDir)
    throws InvalidOperException
  {
    for (int i = 0; i < opers.length; i++)
    {
      // Generation stops at the first invalid operation. Files for the earlier operations stay
      // written.
      generateParamBlocks(opers[i], strDestDir);
    }
  }

  // The main API of this class
  void generateParamBlocks(Operation oper, String strDestDir)
    throws InvalidOperException
  {
    // check and generate parameter blocks, per oper

    // check out the operation inputs class name and input parameter details
    boolean bGenInputs = checkOperationParams(oper, true);
    // check out the operation results class name and output parameter details
    boolean bGenOutputs = checkOperationParams(oper, false);

    // Both sides are validated before either file is written, so an invalid results definition
    // also blocks the inputs class. A side with no parameters produces no file.
    if (bGenInputs)
    {
      generateParamBlock(oper, true, strDestDir);
    }

    if (bGenOutputs)
    {
      generateParamBlock(oper, false, strDestDir);
    }
  }

  /**
   * Returns false for a null operation or an empty parameter list. Throws InvalidOperException for
   * an illegal class name, parameter name or parameter type.
   */
  private boolean checkOperationParams(Operation oper, boolean bCheckInputs)
   throws InvalidOperException
  {
    if (oper == null)
    {
      return false;
    }

    // get the operation inputs/results class name
    String clsName = (bCheckInputs ?
                      oper.getOperationInputsClassName() :
                      oper.getOperationResultsClassName() ) ;
    // The class name is checked before the parameter count. An operation with no inputs still
    // needs a legal inputs class name.
    if (!CodeGenUtil.isLegalJavaClassName(clsName))
    {
      LocalizableString str = LStr.make("expInvalidParamClsName",
                                        (bCheckInputs ? "inputs" : "results"),
                                        clsName);
      throw new InvalidOperException(oper.getId(), str);
    }

    // check out the number of parameters
    Parameter[] params;
    if (bCheckInputs)
    {
      params = oper.getInputParameters();
    }
    else
    {
      params = oper.getOutputParameters();
    }

    if ((params == null) || (params.length < 1))
    {
      return false;
    }

    // check out each parameter
    for (int i = 0; i < params.length; i++)
    {
      // check parameter name
      String strPName = params[i].getName();
      String strPType = params[i].getDataType();

      // we'll be naming private members of the generated classes with an 'm_' prefix, 
      // hence prepend it here, for verifying that the parameter name is fine
      if (!CodeGenUtil.isJavaIdentifier("m_" + strPName))
      {
        LocalizableString str = LStr.make("expInvalidParamName",
                                          strPName);
        throw new InvalidOperException(oper.getId(), str);
      }

      // check parameter type
      if (!(CodeGenUtil.isJavaPrimitiveType(strPType) ||
        CodeGenUtil.isLegalJavaClassName(strPType) || 
        CodeGenUtil.isLegalJavaArrayName(strPType)
        ))
      {
        // A type passes if it is a primitive, a legal class name or a legal array type name.
        LocalizableString str = LStr.make("expInvalidParamType",
                                          strPName, strPType);
        throw new InvalidOperException(oper.getId(), str);
      }
    }

    return true;
  }

  /**
   * This assumes checkOperationParams passed for the same side. A null parameter array would throw
   * here.
   */
  String generateParamBlock(Operation oper, boolean bGenInputs, String strDestDir)
  {
    String      clsName   = null;
    Parameter[] params    = null;

    // get the operation inputs/results class name and individual parameter details
    if (bGenInputs)
    {
      clsName = oper.getOperationInputsClassName();
      params = oper.getInputParameters();
    }
    else
    {
      clsName = oper.getOperationResultsClassName();
      params = oper.getOutputParameters();
    }

    // create a ParamBlockInfo object, using which, we'll generate the Java file for this class
    ParamBlockInfo pBlock = new ParamBlockInfo(clsName, bGenInputs);
    // The UID generator takes only the class name as input.
    pBlock.setSerialVersionUID(CodeGenUtil.generateSerialVerUid(clsName));
    pBlock.setOperName(oper.getId());
    // add in a ParamInfo object in the ParamBlockInfo object, per parameter
    for (int i = 0; i < params.length; i++)
    {
      Parameter param     = params[i];
      ParamInfo paramInfo = new ParamInfo(param);
      paramInfo.setDescription(param.getDescription());
      pBlock.addParameter(paramInfo);
    }

    // generate the Java file
    cleanupContext();
    // The context is cleared just above, so values from the previously generated block do not
    // carry over.
    addToContext("DateTime", m_strStartTimeVerbose);
    ArrayList<String> imports = new ArrayList<String>();
    imports.add("java.util.Map");
    imports.add("java.util.HashMap");
    imports.add("java.io.Serializable");
    imports.add("mellano.core.mapping.Mappable");
    
    // Only the base type matching this side is imported: OperationInputs for inputs,
    // OperationResults for results.
    if(bGenInputs) {
    	imports.add("com.mellano.aif.consumer.OperationInputs");
    } else {
    	imports.add("com.mellano.aif.consumer.OperationResults");
    }
    
  addToContext("Imports", imports);
    addToContext("ParamBlock", pBlock);
    return createJavaFile(clsName, strDestDir, m_strPBlockTemplate);
  }

}

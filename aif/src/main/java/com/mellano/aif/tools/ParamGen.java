package com.mellano.aif.tools;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;

import org.apache.tools.ant.Task;

/**
 * An Ant task for auto-generation of operation parameter classes for the new consumer API
 */
public class ParamGen extends Task
{

  // default constructor
  public ParamGen()
  {
    // mode = ANT
    m_nMode = 2;

    // no other initialization is needed over here
    // call init() later
  }

  // constructor that can be used when run as a command-line application
  public ParamGen(String [] args)
  {
    // mode = Java Application
    m_nMode = 1;
    // other initialization can be done later, in main() before calling init()
  }

  // constructor that can be used when run in-process
  public ParamGen(int nMode)
  {
    // mode = in-process
    m_nMode = 3;
    // initialize and so on
    m_PGenImpl = new ParamGenImpl(m_nMode, System.currentTimeMillis());
    // The nMode argument is not used; this constructor always runs in-process. It initializes the
    // generator right away because init() refuses in-process instances.
    m_PGenImpl.init();
  }

  /**
  * Tool execution entry point when run as a command-line program
  */
  public static void main(String[] args) throws Exception 
  {
    ParamGen  pgTool = new ParamGen(args);
    // This only sets up the generator. No parameter blocks are generated from the command line.
    pgTool.init();
  }

  /**
  * initialization entry point to be called externally after the new().
  */
  public void init()
  {
    // do not allow if the class was created in-proc
    if (m_nMode == MODE_INPROC)
    {
      // An in-process instance was already initialized by its constructor, so a second init() is
      // rejected.
      throw new CoreRuntimeException("ParamGen tool methods being invoked incorrectly.");
    }

    // Since it can be run as a command-line program as well, 
    // init has been separated out from the base class's execute
    m_PGenImpl = new ParamGenImpl(m_nMode, System.currentTimeMillis());

    m_PGenImpl.init();
  }

  // execute
  public void execute()
  {
  }

  // ant task example method
  public void setProperty1(String prop1)
  {
    // allow only when run as Ant task
    checkMode(MODE_ANTTASK);
  }


  public void generateParamBlocks(Interface intf, String strDestDir)
    throws InvalidOperException
  {
    // m_PGenImpl is set only by init() or the in-process constructor. Calling any
    // generateParamBlocks before that throws a NullPointerException.
    m_PGenImpl.generateParamBlocks(intf, strDestDir);
  }

  public void generateParamBlocks(Operation[] opers, String strDestDir)
    throws InvalidOperException
  {
    m_PGenImpl.generateParamBlocks(opers, strDestDir);
  }

  public void generateParamBlocks(Operation oper, String strDestDir)
    throws InvalidOperException
  {
    m_PGenImpl.generateParamBlocks(oper, strDestDir);
  }

  // internal functions
  private String getModeAsStr(int nMode)
  {
    String ret = "";

    switch (nMode)
    {
      case MODE_JAVAAPP:
        ret = "JAVA_APPLICATION";
        break;

      case MODE_ANTTASK:
        ret = "ANT_TASK";
        break;

      case MODE_INPROC:
        ret = "INPROC";
        break;

      default:
        // An unknown value also resets this tool's own mode to MODE_INVALID, so any later
        // checkMode call fails.
        m_nMode = MODE_INVALID;
        ret = "INVALID_MODE";
        break;
    }

    return ret;
  }
  private boolean checkMode(int mode)
  {
    // A mismatch throws instead of returning false, so the method only ever returns true.
    if (m_nMode != mode)
    {
      throw new CoreRuntimeException("ParamGen tool methods being invoked incorrectly."
         + " Current mode = "  + getModeAsStr(m_nMode)
         + ". Expected mode = " + getModeAsStr(mode), null);
    }
    return true;
  }


  // vars
  private int  m_nMode = MODE_INVALID;

  // modes
  static final int  MODE_INVALID    = 0;
  static final int  MODE_JAVAAPP    = 1;
  static final int  MODE_ANTTASK    = 2;
  public static final int  MODE_INPROC = 3;

  private ParamGenImpl m_PGenImpl;

}

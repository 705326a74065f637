/*
 * Wraps a BusIntGenImpl that does the actual business interface generation, and can run as an Ant
 * task, a standalone application or in process. The constructor used fixes the mode: no arguments
 * gives Ant task mode, a String array gives application mode, and an int gives in-process mode.
 * In-process mode creates and initializes the implementation in the constructor. The other modes
 * need init() before any generateBusinessInterface call. Subclasses choose the implementation
 * class by overriding createGenImpl.
 */
package com.mellano.aif.tools;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;

import org.apache.tools.ant.Task;

public class BusinessInterfaceGen extends Task
{    
    public BusinessInterfaceGen()
    {
        this.m_nMode = MODE_ANTTASK;
    }

    public BusinessInterfaceGen(String[] args)
    {
        this.m_nMode = MODE_JAVAAPP;
    }
    
    public BusinessInterfaceGen(int nMode)
    {
        // The nMode argument is not stored; this constructor always selects in-process mode
        // whatever value is passed.
        this.m_nMode = MODE_INPROC;
        
        // inproc mode creates and initializes the implementation right away
        m_BiGenImpl = createGenImpl(m_nMode);
        m_BiGenImpl.init();
    }

    public static void main(String args[]) throws Exception
    {
        BusinessInterfaceGen biTool = new BusinessInterfaceGen(args);
        // The String arguments are not read. main only builds the tool in application mode and
        // initializes its implementation.
        biTool.init();
    }

    public void init()
    {
        // Rejected in in-process mode because the constructor has already created and initialized
        // the implementation there.
        if (m_nMode == MODE_INPROC) // this method should not be called during inproc mode
        {
            throw new CoreRuntimeException("BusinessInterfaceGen tool methods being invoked incorrectly.");
        }
        m_BiGenImpl = createGenImpl(m_nMode);
        m_BiGenImpl.init();
    }
    
    public void execute()
    {
    }

    public void setProperty1(String prop1)
    {
        // The argument is ignored; the call only checks the mode and throws outside Ant task mode.
        checkMode(MODE_ANTTASK);
    }

    public void generateBusinessInterface(String strBIClsName,
                                          Interface intf,
                                          String strDestDir)
        throws InvalidBusIntException
    {
        m_BiGenImpl.generateBusinessInterface(strBIClsName, intf, strDestDir);
    }

    public void generateBusinessInterface(String strBIClsName,
                                          Interface intf,
                                          Operation[] opers,
                                          String strDestDir)
        throws InvalidBusIntException
    {
        // Passes a null description to the implementation, unlike the Service path, which passes
        // the interface's description.
        m_BiGenImpl.generateBusinessInterface(strBIClsName, intf, opers, strDestDir, null);
    }
    
    private String getModeAsStr(int nMode)
    {
        String ret = "";
        switch (nMode)
        {
        case MODE_ANTTASK:
            ret = "ANT_TASK";
            break;
        case MODE_JAVAAPP:
            ret = "JAVA_APPLICATION";
            break;
        case MODE_INPROC:
            ret = "INPROC";
            break;
        default:
            // An unrecognized mode value also resets the tool's current mode to invalid as a side
            // effect of building the message.
            m_nMode = MODE_INVALID;
            ret = "INVALID_MODE";
            break;
        }
        
        return ret;
    }
    
    private boolean checkMode(int mode)
    {
        if (m_nMode != mode)
        {
            // The message names both the current and expected modes, e.g. "Current mode =
            // JAVA_APPLICATION. Expected mode = ANT_TASK".
            throw new CoreRuntimeException("BusinessInterfaceGen tool methods being invoked incorrectly." +
                                           " Current mode = " + getModeAsStr(m_nMode) + ". Expected mode = " + getModeAsStr(mode), null);
        }
        return true;
    }

    protected BusIntGenImpl createGenImpl(int nMode)
    {
        // The implementation receives the current time as its start time at the moment it is
        // created.
        return new BusIntGenImpl(nMode, System.currentTimeMillis());
    }
    
  
    /** Mode in which bus int gen is run - invalid/java app/ant task/inproc */
    private int m_nMode = MODE_INVALID;
    /* package */ static final int MODE_INVALID = 0;
    /* package */ static final int MODE_JAVAAPP = 1;
    /* package */ static final int MODE_ANTTASK = 2;
    /**
     * The only mode constant visible outside the package.
     */
    public static final int MODE_INPROC = 3;
    /** Implementation this class is a wrapper class for */
    protected BusIntGenImpl m_BiGenImpl;
}

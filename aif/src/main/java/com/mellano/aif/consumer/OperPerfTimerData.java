package com.mellano.aif.consumer;

import com.mellano.aif.management.SystemStatsHelper;

/** 
 * Class to hold perf data for performance testing
 */
public class OperPerfTimerData
{

    // Time for each step in operation invocation 
    // aif oper execution time
    private long m_AifOpExecTime;
    // db fetch time for metadata 
    private long m_DbOpFetchTime;
    // time to substitute defaults 
    private long m_DefSubTime;
    // Time taken for presenting the signature for Biz consumption, default is 0
    private long m_BizSigTime = 0;
    
    // Binding handler time
    private long m_BindingHandlerTime;
    
    // ejb method bind time - obj + home obj creation
    private long m_EjbHomeObjCreationTime;
    /**
     * Object and login-context creation are timed apart from the home object, and each is printed
     * under its own label.
     */
    private long m_EjbObjCreationTime;
    private long m_LoginCtxCreationTime;
    // ejb method run time
    private long m_EjbMethodRunTime;
    
    /**
     * Set through setCustAdapterTime and printed as "CustAdapter".
     */
    private long m_CustOpExecTime;
      
    // Adapter time    
    private long m_AdptInputDMTime;
    /**
     * Input mapping, the concrete call and output mapping are timed separately and printed in that
     * order.
     */
    private long m_AdptConcreteOpTime;
    private long m_AdptOuputDMTime;

    private long m_TuxConnTime;
    private long m_TuxOpTime;
    
    private long m_WsOpTime;

    private long m_JmsConCreationTime;
    private long m_JmsOpTime;

    /**
     * Package-private, so only code in this package creates timers. Every field starts at zero,
     * which toString treats as "not measured" and leaves out.
     */
    OperPerfTimerData() 
    {
        m_DefSubTime = 0;
        m_DbOpFetchTime = 0; 
        m_AifOpExecTime = 0;        
        m_EjbObjCreationTime = 0;
        m_EjbHomeObjCreationTime = 0;
        m_BindingHandlerTime = 0;
        m_CustOpExecTime = 0;
        m_EjbMethodRunTime = 0; 
        m_LoginCtxCreationTime = 0; 
        m_AdptOuputDMTime = 0;
        m_AdptConcreteOpTime = 0;
        m_AdptInputDMTime = 0;
        m_JmsOpTime = 0;
        m_JmsConCreationTime = 0;
        m_WsOpTime = 0;
        m_TuxOpTime = 0;
        m_TuxConnTime = 0;
    }
    /**
     * Time for the whole sequence of oper exec
     * @param val
     */
    void setAifOpExecTime(long val)
    {
        // Setters overwrite rather than add, so a second call replaces the earlier time. This one
        // also forwards the value to the static SystemStatsHelper.
        m_AifOpExecTime = val;
        // set the values in the SystemStatsHelper
        SystemStatsHelper.setAifOpExecTime(val);
        // The last-execution stamp is the wall-clock time of this call, not of the operation's
        // end, so it is only accurate when this is called right after the run finishes.
        SystemStatsHelper.setAifOpLastExecTime(System.currentTimeMillis());
    }
    /**
     * Time to fetch from db
     * @param val
     */
    void setDbFetchTime(long val)
    {
        m_DbOpFetchTime = val;
    }
    /**
     * Time for defaulting sub
     * @param val
     */
    void setDefSubTime(long val)
    {
        m_DefSubTime = val;
    }
    /**
     * Time for converting to bizsig
     * @param val
     */
    void setBizSigTime(long val) 
    {
        m_BizSigTime = val;
    }
    /**
     * Binding handling runtime
     * @param val
     */
    void setBindingHandlerTime(long val)
    {
        m_BindingHandlerTime = val;
    }
    /**
     * Ejb home object creation time
     * @param val
     */
    void setEjbHomeTime(long val)
    {
        m_EjbHomeObjCreationTime = val;
    }
    /**
     * Ejb object creation time
     * @param val
     */
    void setEjbObjTime(long val)
    {
        m_EjbObjCreationTime = val;
    }

    void setLoginCtxTime(long val)
    {
        m_LoginCtxCreationTime = val;
    }
    
    void setEjbMethodTime(long val)
    {
        m_EjbMethodRunTime = val;
    }
    /**
     * Custom adapter time
     * @param val
     */
    void setCustAdapterTime(long val) {
        m_CustOpExecTime = val;
    }
    /**
     * Input DM Time
     * @param val
     */
    void setAdapterInputDMTime(long val) 
    {
        m_AdptInputDMTime = val;
    }
    /**
     * Time taken by adapter for op
     * @param val
     */
    void setAdapterConcreteOpTime(long val) 
    {
        m_AdptConcreteOpTime = val;
    }
    
    /**
     * Output DM Time
     * @param val
     */
    void setAdapterDMOuputTime(long val)
    {
        m_AdptOuputDMTime = val;
    }
    /**
     * Time taken to create JMS connection
     * @param val
     */
    void setJmsConnCreationTime(long val) 
    {
        m_JmsConCreationTime = val;
    }
    /**
     * Time taken by the JMS operation
     * @param val
     */
    void setJmsOpTime(long val)
    {
        m_JmsOpTime = val;
    }
    /**
     * Each non-zero perf stat is appended with its label
     */
    @Override
    public String toString()
    {
        // Only values above zero are printed, each led by a space, so the text starts with a space
        // and is empty when nothing was recorded. For example, exec 120 and db 15 give "
        // ExecTime:120 DBFetch:15". Labels always appear in this fixed order, whatever order the
        // setters ran in.
        StringBuffer buf = new StringBuffer();
        if (m_BizSigTime > 0)
        {
            buf.append(" BizSig ExecTime:");
            buf.append(m_BizSigTime);
        }
        if (m_AifOpExecTime > 0)
        {
            buf.append(" ExecTime:");
            buf.append(m_AifOpExecTime);
        }
        if (m_DbOpFetchTime > 0)
        {
            buf.append(" DBFetch:");
            buf.append(m_DbOpFetchTime);
        }
        if (m_DefSubTime > 0)
        {
            buf.append(" Defsub:");
            buf.append(m_DefSubTime);
        }
        if (m_BindingHandlerTime > 0)
        {
            buf.append(" BindingHandler:");
            buf.append(m_BindingHandlerTime);
        }
        if (m_EjbHomeObjCreationTime > 0)
        {
            buf.append(" EjbHomeObject:");
            buf.append(m_EjbHomeObjCreationTime);
        }
        if (m_EjbObjCreationTime > 0)
        {
            buf.append(" EjbObject:");
            buf.append(m_EjbObjCreationTime);            
        }
        if (m_LoginCtxCreationTime > 0)
        {
            buf.append(" LoginContext:");
            buf.append(m_LoginCtxCreationTime);
        }
        if (m_EjbMethodRunTime > 0)
        {
            buf.append(" Ejb method:");
            buf.append(m_EjbMethodRunTime);
        }
        if (m_CustOpExecTime > 0)
        {
            buf.append(" CustAdapter:");
            buf.append(m_CustOpExecTime);
        }
        if (m_AdptInputDMTime > 0)
        {
            buf.append(" Adpt InputDM:");
            buf.append(m_AdptInputDMTime);
        }
        if (m_AdptConcreteOpTime > 0)
        {
            buf.append(" Concrete Op:");
            buf.append(m_AdptConcreteOpTime);
        }
        if (m_AdptOuputDMTime > 0)
        {
            buf.append(" Adpt OutputDM:");
            buf.append(m_AdptOuputDMTime);
        }
        if(m_TuxConnTime > 0) 
        {
            buf.append(" Tux conn:");
            buf.append(m_TuxConnTime);        
        }
        if(m_TuxOpTime > 0) 
        {
            buf.append(" Tux:");
            buf.append(m_TuxOpTime);        
        }
        if(m_WsOpTime > 0) 
        {
            buf.append(" WS:");
            buf.append(m_WsOpTime);        
        }
        if(m_JmsConCreationTime > 0) 
        {
            buf.append(" JMS conn:");
            buf.append(m_JmsConCreationTime);        
        }
        if(m_JmsOpTime > 0) 
        {
            buf.append(" JMS:");
            buf.append(m_JmsOpTime);        
        }
    
        return buf.toString();
    }
}

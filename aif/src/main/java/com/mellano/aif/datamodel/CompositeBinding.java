/*
 * Binding of type COMPOSITE that targets a process: a process name, a use-latest-version flag with
 * an explicit version, and an execution service name. Each setter stores its value and then calls
 * change(). isComplete checks only the process name.
 */
package com.mellano.aif.datamodel;

/**
 * Composite Service Binding
 */
public class CompositeBinding
        extends Binding
{
    private static final long serialVersionUID = 1L;

 
    private String m_ProcessName;
    private boolean m_UseLatestVersion;
    private String m_Version;
    private String m_SvcName;


    public CompositeBinding()
    {
        super();
        m_ProcessName = "";
        // By default the binding uses the latest version and has an empty version string.
        m_UseLatestVersion = true;
        m_Version = "";
        m_SvcName = "";
        m_Type = BindingType.COMPOSITE;
    }


    public String getProcessName()
    {
        return m_ProcessName;
    }


    /**
     * Null becomes "" and surrounding spaces are removed, so "  Orders " is stored as "Orders". A
     * blank name leaves the binding incomplete.
     */
    public void setProcessName( String processName )
    {
        if ( null == processName )
        {
            processName = "";
        }

        m_ProcessName = processName.trim();
        change();
    }


    public boolean useLatestVersion()
    {
        return m_UseLatestVersion;
    }


    public void setUseLatestVersion( boolean useLatestVersion )
    {
        m_UseLatestVersion = useLatestVersion;
        change();
    }

 
    public String getVersion()
    {
        return m_Version;
    }


    public void setVersion( String version )
    {
        m_Version = version;
        change();
    }


    public String getExecutionServiceName()
    {
        return m_SvcName;
    }


    public void setExecutionServiceName( String svcName )
    {
        if ( null == svcName )
        {
            svcName = "";
        }

        m_SvcName = svcName.trim();
        change();
    }


    /**
     * Version and service name may stay empty. A process name alone, such as "Orders", makes the
     * binding complete.
     */
    public boolean isComplete()
    {
        if ( m_ProcessName.equals( "" ) )
        {
            return false;
        }

        return true;
    }


    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append( "CompositeBinding( " + super.toString() );
        sb.append( " ProcessName = " + m_ProcessName );
        sb.append( " UseLatestVersion = " + m_UseLatestVersion );
        sb.append( " Version = " + m_Version );
        sb.append( " Service Name = " + m_SvcName );
        sb.append( ")\n" );
        return sb.toString();
    }

}

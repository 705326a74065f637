package com.mellano.aif.consumer;

import com.mellano.aif.mapping.DatamapInfo;

import java.io.Serializable;
import java.net.URL;

/**
 * OperationInfo.java This class holds details for an operation. These
 * details are further used by a binding handler to identify user
 * defined resource in the configuration settings.
 */

public class OperationInfo implements Serializable
{
    /**
     * Serializable, so any ApplicationInfo, DatamapInfo, common header or URL held here must also
     * be serializable, or writing the object fails.
     */
    private static final long serialVersionUID = 261427257809915889L;
    private ApplicationInfo m_ApplicationInfo;
    private String m_ServiceName;
    private DatamapInfo m_DatamapInfo;
    private String m_ResNameSuffix;
    /**
     * Held as a plain Object with no type check; callers must agree on its type.
     */
    private Object m_CommonHeader;
    private URL m_soapMonitorUrl;
    // Version of the service to call
    private String m_Version;
	private boolean m_UseLatestVersion;

    /**
     * Every field starts empty: references are null and the use-latest flag is false.
     */
    public OperationInfo()
    {
        this.m_ApplicationInfo = null;
        this.m_ServiceName = null;
        this.m_DatamapInfo = null;
        this.m_ResNameSuffix = null;
        this.m_CommonHeader = null;
    }


    /**
     * The resource name suffix, monitor URL and version stay null until set.
     */
    public OperationInfo(String serviceName, ApplicationInfo appInfo)
    {
        this.m_ServiceName = serviceName;
        this.m_ApplicationInfo = appInfo;
        this.m_DatamapInfo = null;
        this.m_CommonHeader = null;
    }

    public void setServiceName(String serviceName)
    {
        this.m_ServiceName = serviceName;
    }


    public String getServiceName()
    {
        return m_ServiceName;
    }


    public void setApplicationInfo(ApplicationInfo applicationInfo)
    {
        this.m_ApplicationInfo = applicationInfo;
    }


    public ApplicationInfo getApplicationInfo()
    {
        return m_ApplicationInfo;
    }

    /**
     * Setter for the DatamapInfo. This is used to identify datamap that should be
     * used for message mapping.
     * 
     * @param pDatamapInfo
     */

    public void setDatamapInfo(DatamapInfo pDatamapInfo)
    {
        this.m_DatamapInfo = pDatamapInfo;
    }

    /**
     * Getter for DatamapInfo
     * 
     * @return the datamap info
     */

    public DatamapInfo getDatamapInfo()
    {
        return m_DatamapInfo;
    }

    public Object getCommonHeader()
    {
        return m_CommonHeader;
    }

    public void setCommonHeader(Object pCommonHeader)
    {
        this.m_CommonHeader = pCommonHeader;
    }


    public void setResourceNameSuffix(String pResNameSuffix)
    {
        this.m_ResNameSuffix = pResNameSuffix;
    }


    public String getResourceNameSuffix()
    {
        return m_ResNameSuffix;
    }


    public URL getSoapMonitorUrl()
    {
        return m_soapMonitorUrl;
    }


    public void setSoapMonitorUrl(URL soapMonitorUrl)
    {
        this.m_soapMonitorUrl = soapMonitorUrl;
    }

    
    public void setVersion(String version) {
        this.m_Version = version;
    }
    
    /**
     * Independent of the version string; setting one never clears the other.
     */
    public void setUseLatestVersion(boolean useLatest) 
    {
    	this.m_UseLatestVersion = useLatest;
    }

    public String getVersion() {
        return this.m_Version;
    }

    public boolean isUseLatestVersion()
    {
        return m_UseLatestVersion;
    }
}

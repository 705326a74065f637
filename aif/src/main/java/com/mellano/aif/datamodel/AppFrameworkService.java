package com.mellano.aif.datamodel;

import mellano.core.AppFramework;
import mellano.core.CoreRuntimeException;

import com.mellano.aif.AifInitializer;
import com.mellano.aif.LStr;

/**
 * A service that is implemented by an application framework.
 */
public class AppFrameworkService extends Service
{
	private static final long serialVersionUID = 1L;

	/**
	 * UNKNOWN marks an unset framework, and setAppFramework maps null to it.
	 */
	private AppFramework m_AppFramework = AppFramework.UNKNOWN;
	private String m_AppFrameworkName = null;
	private boolean m_definedByProfile = false;

	public AppFrameworkService(String name)
	{
		super(name, ServiceType.APP_FRAMEWORK_SERVICE);
	}

	public AppFramework getAppFramework()
	{
		// if application framework was not set yet and we are not at generation time
		// the user will be notified
		if (!AifInitializer.isGenerationTime() && m_AppFrameworkName != null)
		{
			// Outside generation time, a name left by setAppFrameworkName makes every read fail,
			// and the message carries that name.
			throw new CoreRuntimeException(LStr.make("expBadAppFramework",m_AppFrameworkName));
		}
		return m_AppFramework;
	}
	public void setAppFramework(AppFramework appFramework)
	{
		// Clearing the name lets getAppFramework succeed again outside generation time.
		m_AppFrameworkName = null;
		if (appFramework == null)
			appFramework = AppFramework.UNKNOWN;
		m_AppFramework = appFramework;
		change();
	}

	public String getAppFrameworkName()
	{
		return m_AppFrameworkName;
	}
	/**
	 * Caution: do not use this method instead use setAppFramework
	 * use at gen time only. this method load the AppFramework w/o its name.
	 * @param appFramework application framework Name usually from disk
	 */
	public void setAppFrameworkName(String appFramework)
	{
		// Sets only the name, with no change() call, unlike setAppFramework.
		m_AppFrameworkName = appFramework;
	}

	/**
	 * @return true if the resource is defined by setting, false if the resource is
	 * defined by user direcly.
	 */
	public boolean isDefinedByProfile ()
	{
		return m_definedByProfile;
	}

	/**
	 * set the flag representing if the resource is defined by the user directly
	 * or by profile setting
	 * @param definedByProfile
	 */
	public void setIsDefinedByProfile (boolean definedByProfile)
	{
		// Unlike setAppFrameworkName, this flag change is signalled to listeners.
		m_definedByProfile = definedByProfile;
		change();
	}

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("AppFrameworkService( " + super.toString());
    sb.append(", AppFramework = " + m_AppFramework);
    sb.append(")");
    return sb.toString();
  }
}

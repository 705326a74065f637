package com.mellano.aif.datamodel;

import mellano.core.AppFramework;
import mellano.core.CoreRuntimeException;

import com.mellano.aif.AifInitializer;
import com.mellano.aif.LStr;

/**
 * Represents an consumable service that is being implemented by an application framework<BR>
 * default value is AppFramework.UNKNOWN.
 */
public class AppFrameworkBinding extends Binding
{
	private static final long serialVersionUID = 1L;

	private String m_ClassName = "";
	/**
	 * UNKNOWN marks an unset framework. isComplete treats it as incomplete, and setAppFramework
	 * maps null to it.
	 */
	private AppFramework m_AppFramework = AppFramework.UNKNOWN;
	/**
	 * Non-null only after setAppFrameworkName; setAppFramework clears it again.
	 */
	private String m_AppFrameworkName = null;

	public AppFrameworkBinding()
	{
		m_Type = BindingType.APP_FRAMEWORK;
	}

	/**
	 * Getter for the Java Class Name
	 * @return the ClassName
	 */
	public String getClassName()
	{
		return m_ClassName;
	}
	/**
	 * Setter for the Java Class Name
	 * @param className the ClassName
	 */
	public void setClassName(String className)
	{
		if (className == null)
			className = "";
		// Stored trimmed and never null.
		m_ClassName = className.trim();
		change();
	}
	/**
	 * Getter for the AppFramework
	 * @return the AppFramework
	 */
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
	/**
	 * Setter for the AppFramework
	 * @param appFramework the AppFramework
	 */
	public void setAppFramework(AppFramework appFramework)
	{
		// Clearing the name lets getAppFramework succeed again outside generation time.
		m_AppFrameworkName = null;
		if (appFramework == null)
			appFramework = AppFramework.UNKNOWN;
		m_AppFramework = appFramework;
		change();
	}

	/**
	 *
	 * @return the Application Framework Name
	 */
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
	 * Returns true if the binding has all required attributes present.
	 */
	public boolean isComplete()
	{
		if (m_AppFramework == AppFramework.UNKNOWN)
	 		return false;
	 	else
	 		return true;
	}

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("AppFrameworkBinding( " + super.toString());
    sb.append(" ClassName = " + m_ClassName);
    sb.append(", AppFramework = " + m_AppFramework);
    sb.append(")\n");
    return sb.toString();
  }
}

package com.mellano.aif.management;

import com.mellano.aif.LStr;
import com.mellano.aif.consumer.ConnectionBase;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.Date;

/**
 * Exposes the statistics of one connection as a dynamic MBean. Each attribute name registered in
 * buildInfo matches a getter in this class, e.g. ConnectionPoolSize and getConnectionPoolSize.
 */
public class ResourceStatistics extends GenericDynamicMBean
	implements Serializable {
	private static final long serialVersionUID = 1l;
	// MBean Configuration Information
	private int    m_nCurPoolSize      = 0;
	private int    m_nConnectErrorCount = 0;
	private int    m_UseCount          = 0;
	private long   m_nInitializedAt    = 0l;
	private long   m_LastAccessTime     = 0l;
	private long   m_lastExceptionTime = 0l;
	private String m_ConnType          = null;
	private String m_ConnName          = null;
	// MbeanAttributes
	private String m_exception         = "";

	/**
	 * Constructs an ResourceStatistics instance
	 */
	public ResourceStatistics() {
		setMBeanInfoName(getClass().getName());

		setDescription(LStr.make("msgDescRes").toString());

		buildInfo();
	} //ResourceStatistics()

	/**
	 * A getter method.
	 * 
	 * @return int.
	 */
	public int getConnectionPoolSize() {
		return m_nCurPoolSize;
	} //getConnectionPoolSize()

	/**
	 * A setter method.
	 * 
	 * @return void.
	 */
	public void setConnectionPoolSize(int connSize) {
		m_nCurPoolSize = connSize;
	} //setConnectionPoolSize()

	/**
	 * A getter method.
	 * 
	 * @return Date.
	 */
	public Date getConnectionCreationTime() {
		// An unset time of zero yields a Date at the epoch, never null.
		return new Date(m_nInitializedAt);
	} //getConnectionCreationTime()

	/**
	 * A setter method.
	 * 
	 * @return void.
	 */
	public void setConnectionCreationTime(long initTime) {
		m_nInitializedAt = initTime;
	} //setConnectionCreationTime()

	/**
	 * A getter method.
	 * 
	 * @return String.
	 */
	public String getConnType() {
		return m_ConnType;
	} //getConnType()

	/**
	 * A setter method.
	 * 
	 * @return void.
	 */
	public void setConnType(String connType) {
		m_ConnType = connType;
	} //setConnType()

	/**
	 * A getter method.
	 * 
	 * @return int.
	 */
	public int getConnectionErrorCount() {
		return m_nConnectErrorCount;
	} //getConnectionErrorCount()

	/**
	 * A setter method.
	 * 
	 * @return void.
	 */
	public void setConnectionErrorCount(int errCount) {
		m_nConnectErrorCount = errCount;
	} //setConnectionErrorCount()

	/**
	 * A getter method.
	 * 
	 * @return Date.
	 */
	public Date getLastExceptionTime() {
		return new Date(m_lastExceptionTime);
	} //getLastExceptionTime()

	/**
	 * A getter method.
	 * 
	 * @return String.
	 */
	public String getConnName() {
		return m_ConnName;
	} //getConnName()

	/**
	 * A setter method.
	 * 
	 * @return void.
	 */
	public void setConnName(String connName) {
		m_ConnName = connName;
	} //setConnName()

	/**
	 * A setter method.
	 * 
	 * @return void.
	 */
	public void setConnBase(ConnectionBase connBase) {
		// A null connection resets both access time and usage count to zero instead of keeping the
		// old values.
		if (connBase != null) {
			setLastAccessTime(connBase.getLastAccessTime());

			setConnectionUsageCount(connBase.getUseCount());
		} else {
			setLastAccessTime(0l);

			setConnectionUsageCount(0);
		} //if-else
	} //setConnBase()

	/**
	 * A getter method.
	 * 
	 * @return Date.
	 */
	public Date getLastAccessTime() {
		return new Date(m_LastAccessTime);
	} //getLastAccessTime()

	/**
	 * A setter method.
	 * 
	 * @return void.
	 */
	public void setLastAccessTime(long lastAccessTime) {
		m_LastAccessTime = lastAccessTime;
	} //setLastAccessTime()

	/**
	 * A getter method.
	 * 
	 * @return int.
	 */
	public int getConnectionUsageCount() {
		return m_UseCount;
	} //getConnectionUsageCount()

	/**
	 * A setter method.
	 * 
	 * @return void.
	 */
	public void setConnectionUsageCount(int useCount) {
		m_UseCount = useCount;
	} //setConnectionUsageCount()

	/**
	 * A setter method.
	 * 
	 * @return void.
	 */
	public void setExceptionStacktrace(Object obj) {
		// The time is stamped before the cast. A null argument or a non-Throwable therefore still
		// updates LastExceptionTime, then throws and keeps the previous trace.
		m_lastExceptionTime = System.currentTimeMillis();
		Throwable cause = (Throwable) obj;
		StringWriter strWr = new StringWriter();
		PrintWriter prnWr = new PrintWriter(strWr);
		cause.printStackTrace(prnWr);
		prnWr.flush();

		m_exception = strWr.toString();
	} //setExceptionStacktrace()

	/**
	 * A getter method.
	 * 
	 * @return String.
	 */
	public String getExceptionStacktrace() {
		return m_exception;
	} //getExceptionStacktrace()

	/**
	 * Build all the attributes, operations and constructors of the DynamicMBean
	 * 
	 * @return void.
	 */
	private void buildInfo() {
        addMBeanAttribute("ConnectionPoolSize", 
        	"java.lang.Integer",
            LStr.make("msgDescResConnPoolSize").toString(),
            true, false, false);

        addMBeanAttribute("ConnectionCreationTime", 
        	"java.util.Date",
            LStr.make("msgDescResConnCreateTime").toString(),
            true, false, false);

        addMBeanAttribute("ConnType", 
        	"java.lang.String",
            LStr.make("msgDescResConnType").toString(),
            true, false, false);

        addMBeanAttribute("ConnectionErrorCount", 
        	"java.lang.Integer",
        	LStr.make("msgDescResConnErrCount").toString(),
            true, false, false);

        addMBeanAttribute("LastAccessTime", 
        	"java.util.Date",
            LStr.make("msgDescResLastAcsTime").toString(),
            true, false, false);

        addMBeanAttribute("ConnectionUsageCount", 
        	"java.lang.Integer",
            LStr.make("msgDescResConnUseCount").toString(),
            true, false, false);

        // The type is Object to match setExceptionStacktrace(Object), although the getter returns
        // the formatted trace as a String.
        addMBeanAttribute("ExceptionStacktrace", 
        	"java.lang.Object",
        	LStr.make("msgDescResLastExpTrace").toString(),
            true, true, false);

	    addMBeanAttribute("LastExceptionTime", 
	    	"java.util.Date",
        	LStr.make("msgDescResLastExpTime").toString(),
            true, false, false);

        // Registers every public constructor; this class declares only the no-argument one.
        Constructor[] constructors = this.getClass().getConstructors();
        for (int i = 0; i < constructors.length; i++) {
            addMBeanConstructor(constructors[i], LStr.make(
            	"msgDescConstructor",
            	constructors[i].getName()).toString());
        } //for

        getMBeanInfo();
    } //buildInfo()
} //class

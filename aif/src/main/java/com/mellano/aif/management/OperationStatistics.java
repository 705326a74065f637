/*
 * Collects per-operation statistics and exposes them as a dynamic MBean: execution count, minimum,
 * maximum and average duration, last execution and exception times, the last exception's stack
 * trace, and the last reset time. The constructor sets the MBean name and description, derives
 * interface and operation names from the operation id, then registers attributes, constructors and
 * the reset operation through the GenericDynamicMBean helpers. Callers feed it through the inc,
 * set and update methods. Timestamps are epoch milliseconds, so a value never set reads as
 * Date(0).
 */
package com.mellano.aif.management;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Str;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.Date;

import javax.management.MBeanOperationInfo;

public class OperationStatistics extends GenericDynamicMBean {
	private long   m_numberOfExecutions  = 0l;
	private long   m_cacheLastUpdateTime = 0l;
	private long   m_AVGTimeToExecute    = 0l;
	private long   m_MINTimeToExecute    = 0l;
	private long   m_MAXTimeToExecute    = 0l;
	/**
	 * These hold the sum and count of positive timings only, kept apart from m_numberOfExecutions,
	 * which only incNumberOfExecutions advances.
	 */
	private long   m_totalTimeToExecute  = 0l;
	private long   m_timedExecutions     = 0l;
	private long   m_lastExecutionTime   = 0l;
	private long   m_lastExceptionTime   = 0l;
	/**
	 * This is not cleared by reset, which instead sets it to the moment of the reset.
	 */
	private long   m_resetTime           = 0l;
	private String m_interfaceName       = "";
	private String m_operationName       = "";
	private String m_exception           = "";

	/**
	 * Constructs an OperationStatistics instance
	 */
	public OperationStatistics(String operId) {
		// Name and description are set before buildInfo, which ends by calling getMBeanInfo.
		setMBeanInfoName(getClass().getName());

		setDescription(LStr.make("msgDescOpr").toString());

		setNames(operId);

		buildInfo();
	} //OperationStatistics()

	public void setNames(String operId) {
		// A null or blank id leaves both names empty; an id without a dot sets only the operation
		// name, and the interface name stays empty.
		if (operId != null && operId.trim().length() > 0) {
			m_operationName = Str.suffix(operId, ".");

			if (operId.indexOf(".") != -1)
				m_interfaceName = Str.prefix(operId, ".");
		} //if
	} //setNames()

	public String getInterfaceName() {
		return m_interfaceName;
	} //getInterfaceName()

	public String getOperationName() {
		return m_operationName;
	} //getOperationName()

	public void incNumberOfExecutions() {
		m_numberOfExecutions++;
	} //incNumberOfExecutions()

	public long getNumberOfExecutions() {
		return m_numberOfExecutions;
	} //getNumberOfExecutions()

	public void updateLastCacheTime() {
		m_cacheLastUpdateTime = System.currentTimeMillis();
	} //updateLastCacheTime()

	public Date getCacheLastUpdateTime() {
		return new Date(m_cacheLastUpdateTime);
	} //getCacheLastUpdateTime()

	public void setTimeToExecute(long execTime) {
		// Non-positive times are ignored. A zero min or max means no sample yet, so the first
		// positive time sets both. Example: 40, 10, 70 give min 10, max 70, total 120, count 3 and
		// average 40; integer division truncates, so 10 and 15 average 12.
		if (execTime > 0) {
			if ((execTime < m_MINTimeToExecute) || (m_MINTimeToExecute == 0))
				m_MINTimeToExecute = execTime;

			if ((execTime > m_MAXTimeToExecute) || (m_MAXTimeToExecute == 0))
				m_MAXTimeToExecute = execTime;

			m_totalTimeToExecute += execTime;
			m_timedExecutions++;
			m_AVGTimeToExecute = m_totalTimeToExecute / m_timedExecutions;
		} //if
	} //setTimeToExecute()

	public long getAverageTimeToExecute() {
		return m_AVGTimeToExecute;
	} //getAverageTimeToExecute()

	public long getMinimumTimeToExecute() {
		return m_MINTimeToExecute;
	} //getMinimumTimeToExecute()

	public long getMaximumTimeToExecute() {
		return m_MAXTimeToExecute;
	} //getMaximumTimeToExecute()

	public void updateLastExecutionTime() {
		m_lastExecutionTime = System.currentTimeMillis();
	} //updateLastExecutionTime()

	public Date getLastExecutionTime() {
		return new Date(m_lastExecutionTime);
	} //getLastExecutionTime()

	/**
	 * A setter method.
	 * 
	 * @return void.
	 */
	public void setExceptionStacktrace(Object obj) {
		// The time is stamped before the cast, so it changes even when the cast throws
		// ClassCastException; obj must be a non-null Throwable.
		m_lastExceptionTime = System.currentTimeMillis();
		Throwable cause = (Throwable) obj;
		StringWriter strWr = new StringWriter();
		PrintWriter prnWr = new PrintWriter(strWr);
		cause.printStackTrace(prnWr);
		// Flushing the PrintWriter before reading the StringWriter makes sure the whole trace is
		// in the buffer.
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
	 * @return Date.
	 */
	public Date getLastAllAttributeResetTime() {
		return new Date(m_resetTime);
	} //getLastAllAttributeResetTime()

	/**
	 * Resets all the attributes of the MBean.
	 * 
	 * @return void
	 */
	public void reset() {
		// Interface and operation names are kept; all counters, times and the stored trace go back
		// to their initial values.
		m_numberOfExecutions = 0l;
		m_cacheLastUpdateTime = 0l;
		m_AVGTimeToExecute = 0l;
		m_MINTimeToExecute = 0l;
		m_MAXTimeToExecute = 0l;
		m_totalTimeToExecute = 0l;
		m_timedExecutions = 0l;
		m_lastExecutionTime = 0l;
		m_exception = "";
		m_lastExceptionTime = 0l;

		m_resetTime = System.currentTimeMillis();
	} //reset()

	/**
	 * Build all the attributes, operations and constructors of the DynamicMBean
	 * 
	 * @return void
	 */
	private void buildInfo() {
        addMBeanAttribute("NumberOfExecutions",
        	"java.lang.Long",
            "Number of AIF operations executed",
            true, false, false);

        addMBeanAttribute("CacheLastUpdateTime",
        	"java.util.Date",
            "Operation definition cache last update time",
            true, false, false);
	
	    addMBeanAttribute("AverageTimeToExecute",
	    	"java.lang.Long",
            "Average time taken to execute this operation in milliseconds",
            true, false, false);

	    addMBeanAttribute("MinimumTimeToExecute",
	    	"java.lang.Long",
            "Minimum time taken to execute this operation in milliseconds",
            true, false, false);

	    addMBeanAttribute("MaximumTimeToExecute",
	    	"java.lang.Long",
            "Maximum time taken to execute this operation in milliseconds",
            true, false, false);

        addMBeanAttribute("LastExecutionTime",
        	"java.util.Date",
            "Last execution time",
            true, false, false);

        // ExceptionStacktrace is the only attribute here with a setter, and the only one
        // registered with its second flag true.
        addMBeanAttribute("ExceptionStacktrace",
        	"java.lang.Object",
            "Last exception stacktrace for this operation",
            true, true, false);

        addMBeanAttribute("LastExceptionTime",
        	"java.util.Date",
            "Last time an exception was thrown for this operation",
            true, false, false);

        addMBeanAttribute("LastAllAttributeResetTime",
        	"java.util.Date",
            "Last time all the attributes was reset",
            true, false, false);

        // This registers each public constructor; this class declares one, which takes the
        // operation id.
        Constructor[] constructors = this.getClass().getConstructors();
        for (int i = 0; i < constructors.length; i++) {
            addMBeanConstructor(constructors[i], LStr.make(
            	"msgDescConstructor",
            	constructors[i].getName()).toString());
        } //for

        // reset is exposed as an ACTION_INFO operation with no parameters and a void return.
        addMBeanOperation("reset", null, null, null,
        	LStr.make("msgDescOprAttrReset").toString(),
        	"void",
        	MBeanOperationInfo.ACTION_INFO);

        getMBeanInfo();
	} //buildInfo()
} //class

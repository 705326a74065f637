package com.mellano.aif.management;

import com.mellano.aif.LStr;
import com.mellano.aif.repository.OperationStore;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Date;

/**
 * Reports process-wide figures read live from OperationStore and the static SystemStatsHelper
 * values. Every instance shows the same numbers.
 */
public class SystemStatistics extends GenericDynamicMBean
	implements Serializable {
	private static final long serialVersionUID = 1l;
	private int m_CacheSize = 0;
	private OperationStore m_OperStore;

	/**
	 * Constructs an SystemStatistics instance
	 */
	public SystemStatistics() {
		setMBeanInfoName(getClass().getName());

		setDescription(LStr.make("msgDescSys").toString());

		// m_OperStore is still null while buildInfo runs, so nothing reached from it may read the
		// store-backed getters.
		buildInfo();
		m_OperStore = OperationStore.get();
		setCacheSize(m_OperStore.getCacheSize());
	} // SystemStatistics()

	/**
	 * A getter method.
	 * 
	 * @return Date.
	 */
	public Date getCacheLastUpdateTime() {
		return new Date(m_OperStore.getCacheUpdateTime());
	} // getCacheLastUpdateTime()

	/**
	 * A getter method.
	 * 
	 * @return int.
	 */
	public int getCacheSize() {
		// The field is refreshed on every read, so the reported size always follows the store.
		m_CacheSize = m_OperStore.getCacheSize();
		return m_CacheSize;
	} // getCacheSize()

	/**
	 * Does nothing; the cache size is always read from the operation store.
	 * 
	 * @return void.
	 */
	public void setCacheSize(int cSize) {
	} // setCacheSize()

	/**
	 * A getter method.
	 * 
	 * @return long.
	 */
	public long getExceptionCount() {
		return SystemStatsHelper.getExceptionCount();
	} // getExceptionCount()

	/**
	 * A getter method.
	 * 
	 * @return Date.
	 */
	public Date getLastExceptionTime() {
		// Returns a Date at the epoch until an exception time has been recorded.
		return new Date(SystemStatsHelper.getLastExceptionTime());
	} // getLastExceptionTime()

	/**
	 * A getter method.
	 * 
	 * @return long.
	 */
	public long getNumberOfExecutions() {
		return SystemStatsHelper.getOperCount();
	} // getNumberOfExecutions()

	/**
	 * A getter method.
	 * 
	 * @return long.
	 */
	public long getTimeToExecuteLastOper() {
		return SystemStatsHelper.getAifOpExecTime();
	} // getTimeToExecuteLastOper()

	/**
	 * A getter method.
	 * 
	 * @return Date.
	 */
	public Date getLastExecutionTime() {
		return new Date(SystemStatsHelper.getAifOpLastExecTime());
	} // getLastExecutionTime()

	/**
	 * Build all the attributes, operations and constructors of the DynamicMBean
	 * 
	 * @return void
	 */
	private void buildInfo() {
        addMBeanAttribute("NumberOfExecutions",
        	"java.lang.Long",
            LStr.make("msgDescSysNoOperExec").toString(),
            true, false, false);

        addMBeanAttribute("CacheLastUpdateTime",
        	"java.util.Date",
            LStr.make("msgDescSysCacheUpdTime").toString(),
            true, false, false);

        addMBeanAttribute("CacheSize",
        	"java.lang.Integer",
            LStr.make("msgDescSysCacheSize").toString(),
            true, false, false);

        addMBeanAttribute("ExceptionCount",
        	"java.lang.Long",
            LStr.make("msgDescSysExpCount").toString(),
            true, false, false);

        addMBeanAttribute("LastExceptionTime",
        	"java.util.Date",
            LStr.make("msgDescSysLastExpTime").toString(),
            true, false, false);

        addMBeanAttribute("TimeToExecuteLastOper",
        	"java.lang.Long",
            LStr.make("msgDescSysExecTime").toString(),
            true, false, false);

        addMBeanAttribute("LastExecutionTime",
        	"java.util.Date",
            LStr.make("msgDescSysLastExecTime").toString(),
            true, false, false);

        Constructor[] constructors = this.getClass().getConstructors();
        // Only the first public constructor is registered. That is enough while the no-argument
        // constructor is the only public one.
        addMBeanConstructor(constructors[0], LStr.make(
        	"msgDescConstructor",
        	constructors[0].getName()).toString());

        getMBeanInfo();
    } //buildInfo()
} //class

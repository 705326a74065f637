/*
 * Holds process-wide operation and exception figures in static fields; callers write them through
 * the setters, and SystemStatistics reads them through the getters for its MBean attributes.
 */
package com.mellano.aif.management;

public class SystemStatsHelper
//Helper for SystemStatistics class
{
	/**
	 * Duration of the latest operation, exposed as TimeToExecuteLastOper.
	 */
	private static long s_ExecTime	        = 0l;
	private static long s_LastExecTime      = 0l;
	private static long s_LastExceptionTime = 0l;
	private static long s_OperCount         = 0l;
	private static long s_ExceptionCount    = 0l;
	public static void setAifOpExecTime(long execTime)
	{
		s_ExecTime = execTime;
	}
	
	public static long getAifOpExecTime()
	{
		return s_ExecTime;
	}

	public static void setAifOpLastExecTime(long lastExecTime)
	{
		s_LastExecTime = lastExecTime;
	}

	public static long getAifOpLastExecTime()
	{
		return s_LastExecTime;
	}	

	public static void setLastExceptionTime(long lastExceptionTime)
	{
		s_LastExceptionTime = lastExceptionTime;
	}

	public static long getLastExceptionTime()
	{
		return s_LastExceptionTime;
	}

	/**
	 * Each setter overwrites rather than adds, so callers pass running totals for the two counts.
	 */
	public static void setOperCount(long operCount)
	{
		s_OperCount = operCount;
	}

	public static long getOperCount()
	{
		return s_OperCount;
	}
	
	public static void setExceptionCount(long exceptionCount)
	{
		s_ExceptionCount = exceptionCount;
	}

	public static long getExceptionCount()
	{
		return s_ExceptionCount;
	}
} //class

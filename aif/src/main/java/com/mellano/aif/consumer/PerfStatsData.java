/*
 * Keeps process-wide static counters and accumulated times for consumer operations, split by
 * binding kind, plus exception and connection-error counts. incOpCount and incExceptionsCount also
 * push their new totals to SystemStatsHelper. printStats is meant to be called often, but it
 * writes the toStringStats summary to a dedicated logger only at FINEST level and only once per
 * interval.
 */
package com.mellano.aif.consumer;

import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.management.SystemStatsHelper;

class PerfStatsData {

	private static final String CONSUMER_PERF_STATS_LOGGER_NAME = "com.mellano.aif.perf.consumer.stats";

	private static final Logger CONSUMER_PERF_STATS_LOGGER = Logger
			.getLogger(CONSUMER_PERF_STATS_LOGGER_NAME);

	/**
	 * Time of the last summary. It starts at class load, so the first summary appears only after a
	 * full interval has passed.
	 */
	static long s_LastAccessTimeForStats = System
			.currentTimeMillis();

	/**
	 * 5 * 60 * 1000 = 300000 milliseconds, or five minutes between summaries.
	 */
	static final long STATS_INTERVAL = 5 * 60 * 1000;

	private static long s_AdapterBindingOpCount = 0;

	private static long s_CustAdptOpCount = 0;

	private static long s_EjbOpCount = 0;

	private static long s_JmsOpCount = 0;

	private static long s_TuxOpCount = 0;

	private static long s_WsOpCount = 0;

	private static long s_BizSigCount = 0;
	
	private static long s_TotalAifTimeSpent = 0;

	private static long s_TotalOpCount = 0;

	private static long s_TotalAifDBOpFetchTime = 0;

	private static long s_AifOperationsInUse = 0;

	private static long s_ExceptionsCount = 0;

	private static long s_ConnectionErrorCount = 0;

	/**
	 * Publishes each new total to SystemStatsHelper so that it mirrors this counter.
	 */
	static void incOpCount() {
		s_TotalOpCount++;

		SystemStatsHelper.setOperCount(s_TotalOpCount);
	}

	static void incAdapterBindingOpCount() {
		s_AdapterBindingOpCount++;
	}

	static void incCustAdapterOpCount() {
		s_CustAdptOpCount++;
	}

	static void incEjbOpCount() {
		s_EjbOpCount++;
	}

	static void incJmsOpCount() {
		s_JmsOpCount++;
	}

	static void incTuxOpCount() {
		s_TuxOpCount++;
	}

	static void incWsOpCount() {
		s_WsOpCount++;
	}

	static void incBizSigCount() {
		s_BizSigCount++;
	}

	/**
	 * toStringStats prints this sum divided by 1000 as "secs", so 2500 is shown as 2 secs.
	 */
	static synchronized void addAifTime(long time) {
		s_TotalAifTimeSpent = s_TotalAifTimeSpent + time;
	}

	static synchronized void addAifDbTime(long time) {
		s_TotalAifDBOpFetchTime = s_TotalAifDBOpFetchTime + time;
	}

	static void incExceptionsCount() {

		s_ExceptionsCount++;

		// Reports the running count and the current time of this latest exception.
		SystemStatsHelper.setExceptionCount(s_ExceptionsCount);
		SystemStatsHelper.setLastExceptionTime(System.currentTimeMillis());
	}

	static void incConnectionErrors() {
		s_ConnectionErrorCount++;
	}

	static void printStats() {
		// The level is checked first, so the clock is not read and no string is built when FINEST
		// is off.
		if (CONSUMER_PERF_STATS_LOGGER.isLoggable(LogLevel.FINEST)) {
			long time = System.currentTimeMillis();

			if ((time - s_LastAccessTimeForStats) > STATS_INTERVAL) {
				// The timestamp moves forward before logging, so only the first call after the
				// interval gets through.
				s_LastAccessTimeForStats = time;
				CONSUMER_PERF_STATS_LOGGER.log(LogLevel.FINEST, toStringStats());
			}
		}
	}

	/**
	 * Skips every zero counter and returns an empty string when all are zero. For example, time
	 * 125000 with 2 EJB and 1 JMS operations gives " AIF:125 secs (Operations  EJB=2, JMS=1,)".
	 */
	private static String toStringStats() {
		StringBuffer buf = new StringBuffer();
		if (s_TotalAifTimeSpent > 0) {
			buf.append(" AIF:");
			buf.append(s_TotalAifTimeSpent / 1000);
			buf.append(" secs");
		}

		// The per-kind breakdown appears only when the overall operation total is positive. Each
		// kind is then printed only if its own count is positive.
		if (s_TotalOpCount > 0) {
			buf.append(" (Operations ");
			if (s_BizSigCount > 0) {
				buf.append(" BizSig=");
				buf.append(s_BizSigCount);
				buf.append(",");
			}
			if (s_AdapterBindingOpCount > 0) {
				buf.append(" AdapterBinding=");
				buf.append(s_AdapterBindingOpCount);
				buf.append(",");
			}
			if (s_CustAdptOpCount > 0) {
				buf.append(" CustAdptBinding=");
				buf.append(s_CustAdptOpCount);
				buf.append(",");
			}
			if (s_EjbOpCount > 0) {
				buf.append(" EJB=");
				buf.append(s_EjbOpCount);
				buf.append(",");
			}
			if (s_JmsOpCount > 0) {
				buf.append(" JMS=");
				buf.append(s_JmsOpCount);
				buf.append(",");
			}
			if (s_WsOpCount > 0) {
				buf.append(" WS=");
				buf.append(s_WsOpCount);
				buf.append(",");
			}
			buf.append(")");
		}
		if (s_ExceptionsCount > 0) {
			buf.append(" Exceptions:");
			buf.append(s_ExceptionsCount);
		}

		if (s_ConnectionErrorCount > 0) {
			buf.append(" ConnErrors:");
			buf.append(s_ConnectionErrorCount);
		}

		if (s_AifOperationsInUse > 0) {
			buf.append(" Aif Ops:");
			buf.append(s_AifOperationsInUse);
		}

		return buf.toString();
	}
}

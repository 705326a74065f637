package com.mellano.aif.ws.jaxws.adapters;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.bind.DatatypeConverter;

public class DateConverter {



	/**
	 *
	 * @param dateTime
	 * @return a xsd:dateTime formatted string
	 */
	public static String printXMLDateTime(Date dateTime) {
		if (dateTime == null
				) {
			return null;
		}
		// The calendar takes the JVM default time zone, so the printed string carries that zone's
		// offset.
		final GregorianCalendar cal = (GregorianCalendar) GregorianCalendar
				.getInstance();
		cal.setTime(dateTime);
		final String res = DatatypeConverter.printDateTime(cal);
		return res;
	}

	/**
	 *
	 * @param date
	 * @return a xsd:date formatted string
	 */
	public static String printXMLDate(Date date) {
		if (date == null
				) {
			return null;
		}
		final GregorianCalendar cal = (GregorianCalendar) GregorianCalendar
				.getInstance();
		cal.setTime(date);
		// Only the day and the zone offset are written; the time of day is dropped.
		final String res = DatatypeConverter.printDate(cal);
		return res;
	}

	/**
	 *
	 * @param time
	 * @return a xsd:time formatted string
	 */
	public static String printXMLTime(Date time) {
		if (time == null
				) {
			return null;
		}
		final GregorianCalendar cal = (GregorianCalendar) GregorianCalendar
				.getInstance();
		cal.setTime(time);
		// Only the time of day and the zone offset are written; the day is dropped.
		final String res = DatatypeConverter.printTime(cal);
		return res;
	}

	/**
	 * @param dateTime
	 *            a xsd:dateTime formatted string
	 * @return the parsed dateTime
	 */
	public static Date parseXMLDateTime(String dateTime) {
		Date res;
		if (dateTime == null) {
			return null;
		}
		// DatatypeConverter throws IllegalArgumentException on a malformed string, so only null
		// input yields null without a parse.
		final Calendar cal = DatatypeConverter.parseDateTime(dateTime);
		if (cal == null) {
			res = null;
		} else {
			res = cal.getTime();
		}
		return res;
	}

	/**
	 * @param date
	 *            a xsd:date formatted string
	 * @return the parsed date
	 */
	public static Date parseXMLDate(String date) {
		Date res;
		if (date == null) {
			return null;
		}
		// The result is midnight of that day, in the string's zone or the default zone when none
		// is given.
		final Calendar cal = DatatypeConverter.parseDate(date);
		if (cal == null) {
			res = null;
		} else {
			res = cal.getTime();
		}
		return res;
	}

	/**
	 * @param time
	 *            a xsd:time formatted string
	 * @return the parsed time
	 */
	public static Date parseXMLTime(String time) {
		Date res;
		if (time == null) {
			return null;
		}
		final Calendar cal = DatatypeConverter.parseTime(time);
		if (cal == null) {
			res = null;
		} else {
			res = cal.getTime();
		}
		return res;
	}


	/**
	 *
	 * @param date
	 * @return a xsd:dateTime formatted string
	 */
	public static String printXmlDate(Date date) {
		// Unlike printXMLDate, this writes a full xsd:dateTime, not an xsd:date.
		return printXMLDateTime(date);
	}

	/**
	 * @param date
	 *            a xsd:dateTime formatted string
	 * @return the parsed date
	 */
	public static Date parseXmlDate(String date) {
		// Parses a full xsd:dateTime, not an xsd:date like parseXMLDate.
		return parseXMLDateTime(date);
	}
}

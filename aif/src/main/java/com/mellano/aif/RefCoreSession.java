/*
 * A minimal CoreSession that holds only a ticket string. Listeners and data are ignored, and the
 * date and locale come from the JVM defaults.
 */
package com.mellano.aif;

import mellano.core.CoreSession;
import mellano.core.CoreSessionCloseListener;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class RefCoreSession implements CoreSession {

    private String m_strTicket;

    /**
     * With no argument the ticket is null, so getAsmTicket returns null.
     */
    public RefCoreSession() {
    	this(null);
    }

    public RefCoreSession(String strTicket) {
    	m_strTicket = strTicket;
    }


    public void registerSessionCloseListener(CoreSessionCloseListener ccListener) {
    }

    public void unregisterSessionCloseListener(CoreSessionCloseListener ccListener) {
    }
    public Calendar getCurrentDate()
    {
    	// Each call builds a fresh calendar set to the current time in the default time zone.
    	return new GregorianCalendar();
    }

    public Locale getLocale() {
    	return Locale.getDefault();
    }

	public void putData(String classNameBasedKey, Object value) {

	}

	/**
	 * Always null, because putData stores nothing.
	 */
	public Object getData(String classNameBasedKey) {
		return null;
	}

	public String getAsmTicket() {
		return m_strTicket;
	}
}

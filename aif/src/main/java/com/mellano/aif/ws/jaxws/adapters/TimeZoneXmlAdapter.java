/*
 * Binds TimeZone values for JAXB through XmlTimeZone, a TimeZone subclass that wraps another zone
 * and forwards each overridden method to it. marshal wraps a zone looked up by the source zone's
 * ID. unmarshal hands back a clone of the wrapped zone, so the caller never shares the adapter's
 * instance. TestTimeZone is a bean whose setter carries the adapter annotation.
 */
package com.mellano.aif.ws.jaxws.adapters;

import java.util.Date;
import java.util.TimeZone;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class TimeZoneXmlAdapter extends
		XmlAdapter<TimeZoneXmlAdapter.XmlTimeZone, TimeZone> {

	@Override
	public XmlTimeZone marshal(final TimeZone v) throws Exception {
		if (v == null) {
			return null;
		}
		// Only the ID is carried across, and TimeZone.getTimeZone returns GMT for an ID it cannot
		// understand.
		XmlTimeZone tz=new XmlTimeZone(v.getID());
		return tz;
	}

	@Override
	public TimeZone unmarshal(final XmlTimeZone v) throws Exception {
		return v.getTimeZone();
	}

	@XmlType(name = "TimeZone")
	public static class XmlTimeZone extends TimeZone {
		private TimeZone timeZoneImple;

		/**
		 * JAXB needs this no-argument constructor, which starts from the JVM default zone until
		 * the ID is bound.
		 */
		public XmlTimeZone() {
			this.timeZoneImple = TimeZone.getDefault();
		}

		public XmlTimeZone(final String ID) {
			this.timeZoneImple = TimeZone.getTimeZone(ID);

		}

		@Override
		public int getOffset(final int era, final int year, final int month,
				final int day, final int dayOfWeek, final int milliseconds) {
			return this.timeZoneImple.getOffset(era, year, month, day,
					dayOfWeek, milliseconds);
		}

		@Override
		public void setRawOffset(final int offsetMillis) {
			this.timeZoneImple.setRawOffset(offsetMillis);

		}

		@Override
		public int getRawOffset() {
			return this.timeZoneImple.getRawOffset();
		}

		@Override
		public boolean useDaylightTime() {
			return this.timeZoneImple.useDaylightTime();
		}

		@Override
		public boolean inDaylightTime(final Date date) {
			return this.timeZoneImple.inDaylightTime(date);
		}

		public TimeZone getTimeZone() {
			return (TimeZone) this.timeZoneImple.clone();
		}

	}

	public static class TestTimeZone {
		private TimeZone local;

		@XmlJavaTypeAdapter(value = TimeZoneXmlAdapter.class, type = TimeZone.class)
		public void setLocal(final TimeZone local) {
			this.local = local;
		}

		public TimeZone getLocal() {
			return local;
		}

	}
}
